/*
 * Builds a list of the device's videos, each with its path, thumbnail path and duration, by
 * joining two media store tables on the video id. load starts an AsyncTask whose doInBackground
 * runs query and whose onPostExecute hands the list to the listener. release cancels that task.
 * The listener and the task are kept in fields, so each load replaces the task that release would
 * cancel, and the listener is read only when the result arrives.
 */
package com.evvenix.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.evvenix.bean.VideoInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the device's videos from the media store off the main thread, newest first, and reports
 * them on the main thread.
 */
public class LocalVideoLoader {
    private final ContentResolver resolver;
    private OnLoadListener listener;
    private LoadTask task;

    public LocalVideoLoader(Context context) {
        resolver = context.getContentResolver();
    }

    public void setOnLoadListener(OnLoadListener listener) {
        this.listener = listener;
    }

    public void load() {
        task = new LoadTask();
        task.execute();
    }

    /**
     * Stops a load that is still running: its result is not reported.
     */
    public void release() {
        // task is null before the first load, so release then does nothing.
        if (task != null) {
            task.cancel(true);
        }
    }

    private List<VideoInfo> query() {
        // Video id to thumbnail path; if a video has several thumbnail rows, the last one read
        // wins.
        Map<Long, String> thumbnails = new HashMap<>();
        Cursor cursor = resolver.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Thumbnails.VIDEO_ID, MediaStore.Video.Thumbnails.DATA}, null, null, null);
        // A null cursor leaves the map empty, and every video then gets a null thumbnail.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                thumbnails.put(cursor.getLong(0), cursor.getString(1));
            }
            cursor.close();
        }
        List<VideoInfo> videos = new ArrayList<>();
        cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION},
                null, null, MediaStore.Video.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Columns are read by index in projection order: 0 is the id, 1 the path, 2 the
                // duration. A video with no thumbnail row gets null from the map.
                videos.add(new VideoInfo(cursor.getString(1), thumbnails.get(cursor.getLong(0)), cursor.getLong(2)));
            }
            cursor.close();
        }
        return videos;
    }

    private class LoadTask extends AsyncTask<Void, Void, List<VideoInfo>> {
        @Override
        protected List<VideoInfo> doInBackground(Void... params) {
            return query();
        }

        @Override
        protected void onPostExecute(List<VideoInfo> videos) {
            // With no listener set, the list is dropped.
            if (listener != null) {
                listener.onLoaded(videos);
            }
        }
    }

    public interface OnLoadListener {
        void onLoaded(List<VideoInfo> videoList);
    }
}
