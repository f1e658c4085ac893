/*
 * Wraps one VideoEvent, so subscribers can tell a cut clip from other video events by type.
 */
package com.evvenix.video.capture.event;

/**
 * Posted when the edit screen has cut a video: the clip, marked as from edit.
 */
public class VideoCutEvent {
    private final VideoEvent videoEvent;

    public VideoCutEvent(VideoEvent videoEvent) {
        this.videoEvent = videoEvent;
    }

    public VideoEvent getVideoEvent() {
        return videoEvent;
    }
}
