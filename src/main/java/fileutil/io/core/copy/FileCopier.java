/*
 * Copies a directory tree depth first. Each subdirectory is recreated under the destination, and
 * each file is streamed through an 8 KB buffer.
 */
package fileutil.io.core.copy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Copies files. */
public class FileCopier {

    /**
     * Copies a directory with everything in it into dest (created when missing); files already in
     * dest are overwritten.
     */
    public static void copyDirectory(File src, File dest) throws IOException {
        if (!src.isDirectory()) {
            throw new IOException("not a directory: " + src);
        }
        // An existing destination directory is used as it is, and files in it that src lacks are
        // kept.
        if (!dest.isDirectory() && !dest.mkdirs()) {
            throw new IOException("cannot create " + dest);
        }
        File[] children = src.listFiles();
        // listFiles gives null on an I/O error; that becomes an exception rather than a silently
        // empty copy.
        if (children == null) {
            throw new IOException("cannot list " + src);
        }
        for (File child : children) {
            File target = new File(dest, child.getName());
            if (child.isDirectory()) {
                copyDirectory(child, target);
            } else {
                copyFile(child, target);
            }
        }
    }

    private static void copyFile(File src, File dest) throws IOException {
        // FileOutputStream truncates a file that already exists. If a copy fails, the files copied
        // so far stay in dest. Try-with-resources closes both streams.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }
}
