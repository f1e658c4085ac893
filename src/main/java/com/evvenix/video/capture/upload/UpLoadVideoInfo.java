/*
 * Holds one queued upload: the original video path, its compressed copy once made, the dynamic it
 * belongs to, a thumbnail, text, a state code and byte progress. The name the video is stored
 * under is made once per instance from a random UUID. Two infos for the same file therefore still
 * get different names.
 */
package com.evvenix.video.capture.upload;

import java.util.UUID;

/**
 * One video in the upload queue, kept in the ObjectStore.
 */
public class UpLoadVideoInfo {
    /**
     * The compressed copy; null until it is made.
     */
    private String videoUrl;
    /**
     * Path of the video as picked; set once in the constructor.
     */
    private final String realVideoUrl;
    private final String dynamicId;
    private final String thumbUrl;
    private final String content;
    /**
     * State code; 0 until set.
     */
    private int uploadState;
    private final String videoName = UUID.randomUUID() + ".mp4";
    /**
     * Bytes sent and bytes in all; both start at 0 and have only setters here.
     */
    private long currentSize;
    private long totalSize;

    public UpLoadVideoInfo(String realVideoUrl, String dynamicId, String thumbUrl, String content) {
        this.realVideoUrl = realVideoUrl;
        this.dynamicId = dynamicId;
        this.thumbUrl = thumbUrl;
        this.content = content;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getRealVideoUrl() {
        return realVideoUrl;
    }

    public String getDynamicId() {
        return dynamicId;
    }

    public int getUploadState() {
        return uploadState;
    }

    public void setUploadState(int uploadState) {
        this.uploadState = uploadState;
    }

    public String getVideoName() {
        return videoName;
    }

    public void setCurrentSize(long currentSize) {
        this.currentSize = currentSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }
}
