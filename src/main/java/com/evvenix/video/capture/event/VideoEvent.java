/*
 * Carries the result of a video operation: the output path, a thumbnail as a bitmap or a file
 * path, a file name, and flags for compression and for coming from an edit. The four-argument
 * constructor generates a random .mp4 name. The empty constructor leaves every field at its
 * default, so the name stays null until setVideoName is called. All fields are otherwise plain
 * settable values with no checks.
 */
package com.evvenix.video.capture.event;

import android.graphics.Bitmap;

import java.util.UUID;

public class VideoEvent {

    private boolean isFromEdit;
    private String url;
    private Bitmap image;
    private String imageUrl;
    private String videoName;
    private boolean isNeedCompress;

    public VideoEvent() {
    }

    public VideoEvent(String url, Bitmap image, String imageUrl, boolean isNeedCompress) {
        this.url = url;
        this.image = image;
        this.imageUrl = imageUrl;
        // A random UUID gives each event its own name, a 36-character id followed by .mp4.
        this.videoName = UUID.randomUUID() + ".mp4";
        this.isNeedCompress = isNeedCompress;
    }

    public boolean isNeedCompress() {
        return isNeedCompress;
    }

    public String getVideoName() {
        return videoName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getUrl() {
        return url;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setVideoName(String videoName) {
        this.videoName = videoName;
    }

    public void setNeedCompress(boolean isNeedCompress) {
        this.isNeedCompress = isNeedCompress;
    }

    public boolean isFromEdit() {
        return isFromEdit;
    }

    public void setFromEdit(boolean isFromEdit) {
        this.isFromEdit = isFromEdit;
    }


}
