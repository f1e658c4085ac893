/*
 * Declares the notifications a capture reports: its start, captured bitmaps, saved files with
 * thumbnails, and its end.
 */
package com.evvenix.video.capture.callback;

import android.graphics.Bitmap;

public interface CaptureCallback {
    void onStart();

    void onCaptured(Bitmap bitmap);

    void onSaved(String url, Bitmap thumbnails);

    void onEnd();

    void onSavedAs(String url, Bitmap bitmap);
}
