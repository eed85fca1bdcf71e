/*
 * Unpacks a zip archive into a directory by streaming it entry by entry.
 */
package com.tw.beldelio.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {
    /**
     * Extracts every entry of the zip at zipPath, folders included, under outDir.
     */
    public static void UnZipFolder(String zipPath, String outDir) throws Exception {
        ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath));
        try {
            byte[] buf = new byte[2048];
            ZipEntry entry;
            // Entries are read in order. The inner read loop ends at -1, which marks the end of
            // the current entry, not of the archive.
            while ((entry = in.getNextEntry()) != null) {
                File file = new File(outDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parent folders are created even when the archive lists no directory entry for
                // them.
                file.getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(file);
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                out.close();
            }
        } finally {
            // The input stream is closed even when an entry fails to extract.
            in.close();
        }
    }
}
