/*
 * Serves the media store's tables from rows that tests put in static maps. It also bundles helpers
 * that make real clips with ffmpeg, read them back with ffprobe and pump the main looper.
 * registerMediaStore clears the rows and installs this provider under the media authority.
 * addVideo and addImage then fill tables keyed by content URI, and query serves them as a
 * MatrixCursor. The maps are static, so rows last across tests until the next registerMediaStore.
 * ffmpeg and ffprobe must be on the path.
 */
package com.aldatro.bus.sns;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.aldatro.bus.stub.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for tests and the start: the device's media store, the stub server, ffmpeg
 * clips, and waiting on the main looper.
 */
public class TestHost extends ContentProvider {
    /**
     * Rows per table URI in the order added; query returns them in that order.
     */
    private static final Map<Uri, List<Object[]>> ROWS = new HashMap<>();
    /**
     * Column names per table; the last add for a URI sets them, and registerMediaStore leaves them
     * in place.
     */
    private static final Map<Uri, String[]> COLUMNS = new HashMap<>();

    /** Registers an empty media store as the device's. */
    public static void registerMediaStore() {
        ROWS.clear();
        Robolectric.setupContentProvider(TestHost.class, MediaStore.AUTHORITY);
    }

    public static void addVideo(long id, String path, String thumbnail, long duration) {
        // The video row and the thumbnail row share the id, which is how LocalVideoLoader pairs
        // them: id 7 with thumbnail t.jpg gives that video the thumbnail t.jpg.
        add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{"_id", "_data", "duration"}, id, path, duration);
        add(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, new String[]{"video_id", "_data"}, id, thumbnail);
    }

    public static void addImage(String path) {
        add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_data"}, path);
    }

    private static void add(Uri table, String[] columns, Object... row) {
        COLUMNS.put(table, columns);
        if (!ROWS.containsKey(table)) {
            ROWS.put(table, new ArrayList<Object[]>());
        }
        ROWS.get(table).add(row);
    }

    public static void startStub() throws Exception {
        // The port comes from the stub.port system property.
        StubServer.start(Integer.getInteger("stub.port"));
    }

    /** Makes a clip of the given length and size with ffmpeg. */
    public static File makeClip(File file, int seconds, String size) throws Exception {
        file.getParentFile().mkdirs();
        // lavfi's testsrc draws a test pattern, so no input file is needed: 3 seconds at rate 30
        // give 90 frames. -g 1 makes every frame a keyframe, so a cut can start on any frame, and
        // -y overwrites an old file.
        Process process = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i",
                "testsrc=duration=" + seconds + ":size=" + size + ":rate=30", "-g", "1", "-pix_fmt", "yuv420p", file.getPath())
                .redirectInput(new File("/dev/null")).redirectErrorStream(true).redirectOutput(new File("/dev/null")).start();
        // A non-zero exit fails the calling test here.
        assertTrue(process.waitFor() == 0);
        return file;
    }

    /** Tells the host's media retriever, which reads no file, the clip's size and rotation 0. */
    public static void addMetadata(File clip, String width, String height) {
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, width);
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, height);
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
    }

    /** Runs a command with stdin closed and gives what it printed, trimmed. */
    public static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectInput(new File("/dev/null")).start();
        // The \A delimiter makes the whole output one token; no output at all gives an empty
        // string.
        java.util.Scanner out = new java.util.Scanner(process.getInputStream()).useDelimiter("\\A");
        String text = out.hasNext() ? out.next().trim() : "";
        // Output is read to its end before waiting, so a full pipe cannot stall the process; the
        // exit code is not checked.
        process.waitFor();
        return text;
    }

    /** The first video stream's width, height and frame rate, as ffprobe gives them. */
    public static String probe(File file) throws Exception {
        // csv=p=0 prints only the values, e.g. "320,240,30/1" for a 320x240 clip at 30 fps.
        return run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                "stream=width,height,r_frame_rate", "-of", "csv=p=0", file.getPath());
    }

    /** The file's duration in seconds as ffprobe gives it; "" for no media file. */
    public static String duration(File file) throws Exception {
        return run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", file.getPath());
    }

    /** Runs the main looper until done is true, for at most 60 s. */
    public static void idleUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        // done is checked before each pass, so a condition that is already true returns without
        // idling.
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs posted main-thread work such as AsyncTask results; the short sleep gives
            // background threads time to move on.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up; returning true marks the provider as loaded.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Registered columns take precedence over the caller's projection, and selection and sort
        // order are ignored. An unknown URI gives an empty cursor with the projection's columns.
        MatrixCursor cursor = new MatrixCursor(COLUMNS.containsKey(uri) ? COLUMNS.get(uri) : projection);
        if (ROWS.containsKey(uri)) {
            for (Object[] row : ROWS.get(uri)) {
                // MatrixCursor.addRow throws if a row's length differs from the column count.
                cursor.addRow(row);
            }
        }
        return cursor;
    }

    /**
     * The store is read-only here: nothing is typed, inserted, deleted or updated.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
