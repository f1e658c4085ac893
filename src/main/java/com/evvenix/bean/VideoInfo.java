package com.evvenix.bean;

/**
 * A video on the device: its file, its thumbnail file and its duration in milliseconds.
 */
public class VideoInfo {
    private final String videoPath;
    private final String videoImagePath;
    private final long videoDuration;

    public VideoInfo(String videoPath, String videoImagePath, long videoDuration) {
        this.videoPath = videoPath;
        this.videoImagePath = videoImagePath;
        this.videoDuration = videoDuration;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public String getVideoImagePath() {
        return videoImagePath;
    }

    public long getVideoDuration() {
        return videoDuration;
    }
}
