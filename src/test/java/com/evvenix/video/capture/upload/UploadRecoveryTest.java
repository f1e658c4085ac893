/*
 * Seeds the stored upload list under "VideoUpLoadManager.key" before the manager singleton exists,
 * then reads it back through INSTANCE. The first load must turn state 1 back to 0 and state 2 into
 * 3, and an entry in state 3 must not count as under upload.
 */
package com.evvenix.video.capture.upload;

import com.aldatro.bus.storage.ObjectStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * A new start of the app: its own graphics mode gives this class a sandbox of its own, where
 * VideoUpLoadManager.INSTANCE is built for the first time.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadRecoveryTest {

    @Test
    public void interruptedStatesComeBackOnANewStart() throws Exception {
        UpLoadVideoInfo putting = new UpLoadVideoInfo("/videos/a.mp4", "a", null, "");
        putting.setUploadState(1);
        UpLoadVideoInfo reporting = new UpLoadVideoInfo("/videos/b.mp4", "b", null, "");
        reporting.setUploadState(2);
        // The put has to come before the first use of INSTANCE, since the test expects the list to
        // be read when the manager is built.
        ObjectStore.put("VideoUpLoadManager.key", Arrays.asList(putting, reporting));

        List<UpLoadVideoInfo> videos = VideoUpLoadManager.INSTANCE.getAllUploadVideo();
        assertEquals(0, videos.get(0).getUploadState());
        assertEquals(3, videos.get(1).getUploadState());
        assertEquals(false, VideoUpLoadManager.INSTANCE.isUnderUpLoad("b"));
    }
}
