/*
 * One static helper that gets a path ready for a fresh write.
 */
package com.evvenix.utils;

import java.io.File;

public class FileUtils {

    /**
     * Makes the file's folder and removes an old file of that name, so that it can be written anew.
     */
    public static void prepareFile(String path) {
        File file = new File(path);
        File parent = file.getParentFile();
        // A bare name such as "a.mp4" has no parent, so no folder is made; mkdirs does nothing if
        // the folder already exists.
        if (parent != null) {
            parent.mkdirs();
        }
        file.delete();
    }
}
