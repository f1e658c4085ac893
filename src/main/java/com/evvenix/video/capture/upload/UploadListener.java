/*
 * Called on the main thread when a new job is stored, just before its upload starts.
 */
package com.evvenix.video.capture.upload;

/**
 * 描述：上传监听器，回调
 */
public interface UploadListener {
    void onReady();
}
