package com.evvenix;

import android.os.Environment;

import java.io.File;

/**
 * The app's folders on the device's storage. Each ends in "/" and exists once this class is loaded.
 */
public class AppPaths {
    private static final String ROOT = Environment.getExternalStorageDirectory() + "/evvenix/";
    public static final String CACHE_ROOT = folder("cache/");
    public static final String LOG_ROOT = folder("log/");

    private static String folder(String name) {
        File dir = new File(ROOT + name);
        dir.mkdirs();
        return dir.getPath() + "/";
    }
}
