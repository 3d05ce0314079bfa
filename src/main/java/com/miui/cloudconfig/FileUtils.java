/*
 * Static file helpers: one empties an existing file without creating a missing one, and the other
 * reports whether a path is a regular file holding at least one byte.
 */
package com.miui.cloudconfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * File helpers for the NFC config file.
 */
public abstract class FileUtils {

    /**
     * Truncates the file to zero bytes when it exists; a missing file stays missing.
     */
    public static void clearFileContentIfExist(String path) throws IOException {
        File file = new File(path);
        if (file.exists()) {
            // Opening a FileOutputStream without append truncates the file to zero bytes, and
            // closing it at once writes nothing.
            new FileOutputStream(file).close();
        }
    }

    public static boolean isFileExistsAndNotEmpty(String path) {
        File file = new File(path);
        // isFile is false for a directory, so a directory path gives false whatever its length.
        return file.isFile() && file.length() > 0;
    }
}
