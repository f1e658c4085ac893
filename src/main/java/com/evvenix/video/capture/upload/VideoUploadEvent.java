/*
 * Carries the id of the dynamic whose video upload ended and whether it succeeded, so subscribers
 * can match it to their own dynamic.
 */
package com.evvenix.video.capture.upload;

/**
 * Posted when the upload of a dynamic's video ended, well or not.
 */
public class VideoUploadEvent {
    private final String dynamicId;
    private final boolean success;

    public VideoUploadEvent(String dynamicId, boolean success) {
        this.dynamicId = dynamicId;
        this.success = success;
    }

    public String getDynamicId() {
        return dynamicId;
    }

    public boolean isSuccess() {
        return success;
    }
}
