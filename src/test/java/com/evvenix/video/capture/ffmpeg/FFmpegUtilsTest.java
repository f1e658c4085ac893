/*
 * Exercises FFmpegUtils' asynchronous compress, clip and filter operations on clips made in the
 * cache, and checks their output through TestHost's probes. It also covers the synchronous
 * thumbnail capture with and without logging, and the cache cleanup. Each operation goes through
 * run, which blocks on a latch until OperationCallback.onComplete fires and copies its three
 * arguments into success, error and event. Tests read those fields only after run returns.
 */
package com.evvenix.video.capture.ffmpeg;

import com.aldatro.bus.sns.TestHost;
import com.evvenix.AppPaths;
import com.evvenix.video.capture.event.VideoEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FFmpegUtilsTest {
    private File dir;
    /**
     * Overwritten by every run, so a test that makes several calls has to check each result before
     * the next call.
     */
    private boolean success;
    private Exception error;
    private VideoEvent event;

    @Before
    public void setUp() {
        dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ffmpeg");
        dir.mkdirs();
    }

    private interface Operation {
        void run(FFMpegOptions options, OperationCallback callback);
    }

    /**
     * The latch lets the callback arrive on any thread, and writing the fields before countDown
     * makes them visible after await returns. await gives false after 60 s, so an operation that
     * never calls back fails the test instead of hanging it.
     */
    private void run(Operation operation, FFMpegOptions options) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        operation.run(options, new OperationCallback() {
            @Override
            public void onComplete(boolean success, Exception e, VideoEvent event) {
                FFmpegUtilsTest.this.success = success;
                error = e;
                FFmpegUtilsTest.this.event = event;
                done.countDown();
            }
        });
        assertTrue(done.await(60, TimeUnit.SECONDS));
    }

    /**
     * A builder preset with the input path and an output named inside dir; callers add clip or
     * filter settings before build.
     */
    private FFMpegOptions.Builder options(File input, String output) {
        return new FFMpegOptions.Builder().setInputFile(input.getPath()).setOutputFile(new File(dir, output).getPath());
    }

    @Test
    public void compressScalesTo640EvenSidesAt24Fps() throws Exception {
        File input = TestHost.makeClip(new File(dir, "wide.mp4"), 1, "854x480");
        // Compress takes width and height from the clip's metadata; the last test shows that
        // without it the operation fails. The expected width is 640, and 480·640/854 ≈ 359.7
        // becomes the even height 358. The frame rate must be 24/1, and compress must report no
        // VideoEvent.
        TestHost.addMetadata(input, "854", "480");
        run(FFmpegUtils::doCompress, options(input, "small.mp4").build());
        assertTrue(success);
        assertNull(event);
        assertEquals("640,358,24/1", TestHost.probe(new File(dir, "small.mp4")));
    }

    @Test
    public void clipCutsThePartAndMakesItsThumbnail() throws Exception {
        File input = TestHost.makeClip(new File(dir, "four.mp4"), 4, "320x240");
        run(FFmpegUtils::doClip, options(input, "part.mp4").setClip("1", "2").build());
        assertTrue(success);
        assertEquals(new File(dir, "part.mp4").getPath(), event.getUrl());
        assertTrue(new File(event.getImageUrl()).length() > 0);
        // A 2 s cut from a 4 s clip is accepted from 1.9 to 2.2 s, allowing for the cut not ending
        // exactly at 2.000 s.
        double seconds = Double.parseDouble(TestHost.duration(new File(event.getUrl())));
        assertTrue(String.valueOf(seconds), seconds >= 1.9 && seconds <= 2.2);
    }

    @Test
    public void filterMakesTheOutputAndARenamedInputHasNoSpace() throws Exception {
        // The space in the input name matters. doFilter is expected to rename the input to
        // "myclip.mp4", store that path back into the same options object, and leave no file under
        // the old name. FILTER_NONE maps to an empty filter command.
        File input = TestHost.makeClip(new File(dir, "my clip.mp4"), 2, "320x240");
        FFMpegOptions options = options(input, "gray.mp4").setFilterType(FilterUtils.FILTER_GRAY).build();
        run(FFmpegUtils::doFilter, options);
        assertTrue(success);
        assertEquals(new File(dir, "myclip.mp4").getPath(), options.getInputFile());
        assertFalse(input.exists());
        assertTrue(new File(event.getUrl()).length() > 0);
        assertTrue(new File(event.getImageUrl()).exists());
        assertEquals("", FilterUtils.getFilterCommand(FilterUtils.FILTER_NONE));
    }

    @Test
    public void rejectedOptionsReachTheCallback() throws Exception {
        // Bad options must reach the callback as an IllegalArgumentException, not be thrown: a
        // clip with no clip range and a missing input, and a compress with no paths at all. A real
        // clip without added metadata must also fail, with some error.
        run(FFmpegUtils::doClip, options(new File(dir, "none.mp4"), "out.mp4").build());
        assertFalse(success);
        assertTrue(error instanceof IllegalArgumentException);
        run(FFmpegUtils::doCompress, new FFMpegOptions.Builder().build());
        assertTrue(error instanceof IllegalArgumentException);
        File noMetadata = TestHost.makeClip(new File(dir, "bare.mp4"), 1, "320x240");
        run(FFmpegUtils::doCompress, options(noMetadata, "bare-small.mp4").build());
        assertFalse(success);
        assertNotNull(error);
    }

    @Test
    public void thumbnailsInBothFormsAndTheLog() throws Exception {
        File input = TestHost.makeClip(new File(dir, "thumb.mp4"), 2, "320x240");
        File log = new File(AppPaths.LOG_ROOT + "ffmpeg.log");
        // Deleting the log first lets its length show whether the capture wrote to it.
        log.delete();
        // With true the test expects log output under AppPaths.LOG_ROOT even though the path given
        // is empty. With false, nothing more may be written, even though the log path is passed.
        FFmpegUtils.initialize(true, "");
        File first = new File(dir, "first.jpg");
        assertTrue(FFmpegUtils.captureThumbnails(input.getPath(), first.getPath(), "1"));
        assertTrue(first.length() > 0 && log.length() > 0);
        FFmpegUtils.initialize(false, log.getPath());
        long logged = log.length();
        // "sub dir" does not exist yet and has a space in it, so the four-argument capture must
        // create the parent folder itself.
        File sized = new File(dir, "sub dir/sized.jpg");
        assertTrue(FFmpegUtils.captureThumbnails(input.getPath(), sized.getPath(), "160x120", null));
        assertTrue(sized.length() > 0);
        assertEquals(logged, log.length());
    }

    @Test
    public void deleteCacheFileRemovesOnlyJpgFiles() throws Exception {
        File cache = new File(dir, "cache");
        // mkdirs makes sub.jpg a folder. deleteCacheFile must then remove only regular .jpg files,
        // keeping other files and folders whose names end in .jpg.
        new File(cache, "sub.jpg").mkdirs();
        assertTrue(new File(cache, "a.jpg").createNewFile());
        assertTrue(new File(cache, "b.mp4").createNewFile());
        FFmpegUtils.deleteCacheFile(cache.getPath());
        assertFalse(new File(cache, "a.jpg").exists());
        assertTrue(new File(cache, "b.mp4").exists());
        assertTrue(new File(cache, "sub.jpg").exists());
    }
}
