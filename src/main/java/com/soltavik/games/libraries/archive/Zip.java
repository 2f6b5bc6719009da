/*
 * Streams a zip archive into files under a destination folder, reusing one 8 KB buffer for every
 * entry.
 */
package com.soltavik.games.libraries.archive;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import timber.log.Timber;

public class Zip {

    private static final String TAG = "Yoob_Zip";

    /**
     * Unzips a game's archive, folders included, into the destination folder, and closes the
     * stream.
     */
    public static void unzipGamePack(InputStream inputStream, File destination) throws IOException {
        byte[] buffer = new byte[8192];
        // Try-with-resources closes the zip stream, and with it the caller's stream, even when
        // unzipping fails.
        try (ZipInputStream zip = new ZipInputStream(inputStream)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Entry names resolve relative to the destination, so a/b.js lands in
                // destination/a/b.js.
                File file = new File(destination, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parent folders are created because an archive may list files without their
                // folder entries.
                file.getParentFile().mkdirs();
                try (OutputStream output = new FileOutputStream(file)) {
                    int count;
                    // read stops at the end of the current entry, not of the archive, so each file
                    // gets only its own bytes.
                    while ((count = zip.read(buffer)) != -1) {
                        output.write(buffer, 0, count);
                    }
                }
            }
        }
        Timber.tag(TAG).i("Unzipped into " + destination);
    }
}
