package com.aldatro.bus.storage;

import com.evvenix.base.ContextHolder;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;

/**
 * Keeps objects as JSON under a key, one file a key in the app's private storage.
 */
public class ObjectStore {
    private static final Gson GSON = new Gson();

    private static File file(String key) {
        File dir = new File(ContextHolder.getInstance().getContext().getFilesDir(), "objects");
        dir.mkdirs();
        return new File(dir, key + ".json");
    }

    public static boolean contains(String key) {
        return file(key).exists();
    }

    public static Object get(String key, Type type) throws IOException {
        try (Reader reader = new InputStreamReader(new FileInputStream(file(key)), "UTF-8")) {
            return GSON.fromJson(reader, type);
        } catch (RuntimeException e) {
            throw new IOException(e);
        }
    }

    public static void put(String key, Object value) throws IOException {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file(key)), "UTF-8")) {
            GSON.toJson(value, writer);
        }
    }
}
