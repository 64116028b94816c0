package com.zalratec.pip.utils;

import java.io.File;

public class PathUtils {

    /**
     * True when path is non-empty and names an existing file.
     */
    public static boolean isValidPath(String path) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        File file = new File(path);
        return file.exists() && file.isFile();
    }
}
