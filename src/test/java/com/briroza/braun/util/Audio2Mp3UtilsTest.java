/*
 * Checks that converting a raw PCM file yields a file made only of MPEG-2 layer III frames at 16
 * kHz whose samples cover the input. The test writes a sine tone to a temporary file and runs the
 * converter. It then walks the output one frame at a time, taking each frame's length from its
 * header bits.
 */
package com.briroza.braun.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class Audio2Mp3UtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Two seconds of 16 kHz mono PCM become MPEG-2 layer III frames of 576 samples covering them. */
    @Test
    public void convertsRawPcmToMp3OfTheSameLength() throws Exception {
        // 2 s at 16000 samples per second gives 32000 samples, and at 2 bytes each the buffer
        // below holds 64000 bytes.
        int samples = 2 * 16000;
        byte[] pcm = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            // A 440 Hz tone at amplitude 8000 stays well inside the signed 16-bit range of ±32767.
            short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000));
            // Each sample is written little-endian, with the low byte before the high byte.
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        File raw = tmp.newFile("a.raw");
        try (FileOutputStream out = new FileOutputStream(raw)) {
            out.write(pcm);
        }
        String mp3Path = new File(tmp.getRoot(), "a.mp3").getPath();
        Audio2Mp3Utils utils = new Audio2Mp3Utils(null, raw.getPath(), mp3Path);
        assertTrue(utils.stopRecordingAndConvertFile());

        byte[] mp3 = Files.readAllBytes(new File(mp3Path).toPath());
        // Bitrates in kbps for MPEG-2 layer III, indexed by the header's 4 bitrate bits; index 0
        // gives 0, and index 15 has no entry.
        int[] mpeg2Kbps = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
        int frames = 0;
        int pos = 0;
        while (pos < mp3.length) {
            assertEquals("frame sync", 0xFF, mp3[pos] & 0xff);
            // Masking with 0xFE drops the protection bit, so 0xF2 checks the remaining sync bits,
            // version bits 10 (MPEG-2) and layer bits 01 (layer III).
            assertEquals("MPEG-2 layer III", 0xF2, mp3[pos + 1] & 0xFE);
            assertEquals("16 kHz", 2, (mp3[pos + 2] >> 2) & 3);
            int kbps = mpeg2Kbps[(mp3[pos + 2] >> 4) & 0x0f];
            // An MPEG-2 layer III frame holds 576 samples, so its length in bytes is 72 × bitrate
            // / sample rate plus the padding bit. For example, 32 kbps gives 72 × 32000 / 16000 =
            // 144 bytes, or 145 when padded.
            pos += 72 * kbps * 1000 / 16000 + ((mp3[pos + 2] >> 1) & 1);
            frames++;
        }
        // The walk must land exactly on the end of the file, so there can be no partial frame or
        // trailing data.
        assertEquals(mp3.length, pos);
        // LAME adds its encoder delay and pads the last frame: at most a few frames beyond the input.
        assertTrue("frames " + frames, frames * 576 >= samples && frames * 576 <= samples + 4 * 576);
    }
}
