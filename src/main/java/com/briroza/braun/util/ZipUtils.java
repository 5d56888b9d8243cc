/*
 * Extracts a ZIP archive onto disk with java.util.zip, streaming each entry's bytes through
 * FileUtils.copy.
 */
package com.briroza.braun.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtils {

    /** Unpacks every entry of zipFile under folderPath, keeping the entries' paths. */
    public static void upZipFile(File zipFile, String folderPath) throws IOException {
        try (ZipFile zip = new ZipFile(zipFile)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Entry names are resolved against folderPath, so a name such as a/b.txt recreates
                // its folder.
                File target = new File(folderPath, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // The parent folders are made here too, because an archive may list a file with no
                // separate entry for its folder.
                target.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
                    FileUtils.copy(in, out);
                }
            }
        }
    }
}
