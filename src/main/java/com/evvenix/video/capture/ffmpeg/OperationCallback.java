/*
 * Reports the outcome of an FFmpeg operation, with an optional error and a result event.
 */
package com.evvenix.video.capture.ffmpeg;

import com.evvenix.video.capture.event.VideoEvent;

public interface OperationCallback {

    void onComplete(boolean success, Exception e, VideoEvent event);

}
