/*
 * Works in two stages. startRecording opens the microphone and starts a worker thread that writes
 * PCM to rawPath and keeps a rough peak level for getAmplitude. stopRecordingAndConvertFile stops
 * and joins that worker, releases the recorder, then reads rawPath in encoder-sized chunks and
 * writes MP3 frames to mpath. Encoding reads whatever raw file exists, so the stages must run in
 * that order. isRecording and amplitude are volatile because the worker and the calling threads
 * share them.
 */
package com.briroza.braun.util;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records the microphone as 16 kHz mono 16-bit PCM into the raw file, then encodes that file to
 * the MP3 file with the Java LAME encoder. getFilePath/cleanFile take 1 for the raw file and 2
 * for the MP3 file.
 */
public class Audio2Mp3Utils {
    private static final int SAMPLE_RATE = 16000;
    private final String rawPath;
    private final String mp3Path;
    private AudioRecord audioRecord;
    private Thread recordThread;
    /**
     * Cleared by stopRecordingAndConvertFile or close; the worker loop ends after its current
     * read.
     */
    private volatile boolean isRecording;
    /**
     * Peak of the latest buffer divided by 100, from 0 to 327.
     */
    private volatile int amplitude;

    public Audio2Mp3Utils(Context context, String rawPath, String mp3Path) {
        this.rawPath = rawPath;
        this.mp3Path = mp3Path;
    }

    public boolean startRecording() {
        if (isRecording) {
            return false;
        }
        final int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        // A recorder that failed to initialise is released at once and false is returned, with
        // isRecording still false.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            close();
            return false;
        }
        // isRecording must be true before the thread starts, or writeRaw's loop would exit
        // immediately.
        audioRecord.startRecording();
        isRecording = true;
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                writeRaw(bufferSize);
            }
        });
        recordThread.start();
        return true;
    }

    private void writeRaw(int bufferSize) {
        byte[] buf = new byte[bufferSize];
        // Opening rawPath truncates any earlier raw file.
        try (OutputStream out = new FileOutputStream(rawPath)) {
            while (isRecording) {
                int n = audioRecord.read(buf, 0, buf.length);
                if (n > 0) {
                    out.write(buf, 0, n);
                    int peak = 0;
                    // Samples are 16-bit little-endian: the low byte is masked, the high byte
                    // shifted, and the short cast restores the sign, e.g. bytes 0x10, 0xFF give
                    // -240, abs 240.
                    for (int i = 0; i + 1 < n; i += 2) {
                        peak = Math.max(peak, Math.abs((short) ((buf[i] & 0xff) | (buf[i + 1] << 8))));
                    }
                    // A full-scale peak of 32767 gives 327; a silent buffer gives 0.
                    amplitude = peak / 100;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends a running recording, then encodes the raw file to MP3. False when encoding fails.
     */
    public boolean stopRecordingAndConvertFile() {
        if (audioRecord != null) {
            // The flag is cleared first so the worker leaves its loop; join then waits until the
            // raw file is fully written and closed before encoding reads it.
            isRecording = false;
            audioRecord.stop();
            try {
                recordThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            close();
        }
        // The input format matches the recording: 16000 Hz, 16 bits, 1 channel, signed, not
        // big-endian; the output is 32 kbps mono at constant bitrate.
        LameEncoder encoder = new LameEncoder(new javax.sound.sampled.AudioFormat(SAMPLE_RATE, 16, 1, true, false),
                32, LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
        // A missing raw file makes FileInputStream throw, and the method returns false.
        try (InputStream in = new FileInputStream(rawPath); OutputStream out = new FileOutputStream(mp3Path)) {
            byte[] pcm = new byte[encoder.getPCMBufferSize()];
            byte[] mp3 = new byte[encoder.getMP3BufferSize()];
            int n;
            while ((n = in.read(pcm)) > 0) {
                // n & ~1 keeps whole 16-bit samples only, e.g. 4095 bytes become 4094.
                out.write(mp3, 0, encoder.encodeBuffer(pcm, 0, n & ~1, mp3));
            }
            // encodeFinish flushes the frames still buffered in the encoder.
            out.write(mp3, 0, encoder.encodeFinish(mp3));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            encoder.close();
        }
    }

    /**
     * Any type other than 1 gives the MP3 path.
     */
    public String getFilePath(int type) {
        return type == 1 ? rawPath : mp3Path;
    }

    /**
     * delete's result is ignored, so a file that is already missing is no error.
     */
    public void cleanFile(int type) {
        new File(getFilePath(type)).delete();
    }

    public void close() {
        isRecording = false;
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    }

    public int getAmplitude() {
        return amplitude;
    }
}
