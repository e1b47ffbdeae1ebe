/*
 * Extracts zip archives entry by entry and deletes file trees recursively. unzip streams each
 * entry through one shared 8 KB buffer and creates folders as needed. After the archive is closed,
 * it reports a single result code through the optional callback. Any I/O error stops extraction
 * and leaves the entries already written in place.
 */
package com.tormetra.publiccode.util;

import com.tormetra.publiccode.interfaces.ResultCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Zip extraction and file removal.
 */
public class ZipUtils {

    /**
     * Extracts every entry of zipFile under destDir (which should end with "/"). The callback, if
     * any, gets 1 when all entries were written and -1 when extraction failed.
     */
    public static void unzip(File zipFile, String destDir, ResultCallback callback) {
        boolean ok = true;
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile))) {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            // getNextEntry positions the stream at the data of the next entry, so copy reads only
            // that entry until its end.
            while ((entry = zip.getNextEntry()) != null) {
                File out = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                File parent = out.getParentFile();
                // Parent folders are created even when the archive has no directory entry for
                // them.
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                // Each output file is closed before the next entry is read; a failure here jumps
                // to the outer catch and sets ok to false.
                try (OutputStream os = new FileOutputStream(out)) {
                    copy(zip, os, buffer);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            ok = false;
        }
        if (callback != null) {
            callback.onResult(ok ? 1 : -1);
        }
    }

    /** Deletes a file, or a folder with everything in it. */
    public static void delete(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        // listFiles returns null for a plain file, so a file skips the loop and is deleted
        // directly, while a folder is emptied first because a non-empty folder can't be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    private static void copy(InputStream in, OutputStream out, byte[] buffer) throws IOException {
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }
}
