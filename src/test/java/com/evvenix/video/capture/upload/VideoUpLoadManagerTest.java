/*
 * Runs VideoUpLoadManager's upload end to end against StubServer. Each test queues a clip, waits
 * for the listener's onReady, then waits for the VideoUploadEvent that ends the chain of bucket
 * PUT and report call. The DOWN and REFUSED switches make one step fail, which leaves state 0
 * after a failed PUT and 3 after a failed report. The tests then check what reUpload and
 * removeTask do with those states. tearDown clears the switches because they are static sets
 * shared by every test in the process.
 */
package com.evvenix.video.capture.upload;

import android.app.NotificationManager;
import android.content.Context;

import com.aldatro.bus.sns.TestHost;
import com.aldatro.bus.stub.StubServer;
import com.evvenix.video.capture.ffmpeg.FFmpegUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoUpLoadManagerTest {
    private static final String BUCKET = "default-video.oss-cn-hangzhou.aliyuncs.com/fastbus/";
    /**
     * Synchronized because events can be posted from upload threads while the test thread removes
     * them.
     */
    private final List<VideoUploadEvent> events = Collections.synchronizedList(new ArrayList<VideoUploadEvent>());
    private final VideoUpLoadManager manager = VideoUpLoadManager.INSTANCE;

    @Subscribe
    public void onUploadEvent(VideoUploadEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() throws Exception {
        TestHost.startStub();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        StubServer.DOWN.clear();
        StubServer.REFUSED.clear();
    }

    /** Queues a real clip under the id and waits until it is ready; gives its entry. */
    private UpLoadVideoInfo upload(String id) throws Exception {
        File clip = TestHost.makeClip(new File(RuntimeEnvironment.getApplication().getCacheDir(), id + ".mp4"), 1, "320x240");
        TestHost.addMetadata(clip, "320", "240");
        // The one-element array gives the anonymous listener a flag that the idleUntil lambda can
        // read. The test then expects the new entry at index 0 of the manager's list.
        final boolean[] ready = {false};
        manager.addAndUpload(id, clip.getPath(), null, "content", new UploadListener() {
            @Override
            public void onReady() {
                ready[0] = true;
            }
        });
        TestHost.idleUntil(() -> ready[0]);
        UpLoadVideoInfo info = manager.getAllUploadVideo().get(0);
        assertEquals(id, info.getDynamicId());
        return info;
    }

    /**
     * Takes events in arrival order; removing the head leaves any later event for the next call.
     */
    private VideoUploadEvent awaitEvent() throws Exception {
        TestHost.idleUntil(() -> !events.isEmpty());
        return events.remove(0);
    }

    @Test
    public void uploadPutsTheVideoReportsItAndCleansUp() throws Exception {
        UpLoadVideoInfo info = upload("ok-1");
        // Right after onReady the task counts as under upload in both senses. After success the
        // local clip is deleted, the entry leaves the list and isUnderUploadVideo turns false. The
        // object key is the bucket host plus path, matching how StubServer keys FILES.
        assertTrue(manager.isUnderUploadVideo("ok-1"));
        assertTrue(manager.isUnderUpLoad("ok-1"));
        VideoUploadEvent event = awaitEvent();
        assertEquals("ok-1", event.getDynamicId());
        assertTrue(event.isSuccess());
        assertTrue(StubServer.FILES.containsKey(BUCKET + info.getVideoName()));
        assertTrue(StubServer.REPORTS.contains("ok-1"));
        assertFalse(new File(info.getVideoUrl()).exists());
        assertFalse(manager.getAllUploadVideo().contains(info));
        assertFalse(manager.isUnderUploadVideo("ok-1"));

        // onAppExit must leave no notification showing.
        manager.onAppExit();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void refusedPutLeavesState0AndTheTaskCanBeRemoved() throws Exception {
        // "bucket" in DOWN makes the stub refuse the PUT with 403. The manager must then leave
        // state 0, not be under upload, and allow a reupload. After removeTask the entry is gone
        // and reUpload returns false.
        StubServer.DOWN.add("bucket");
        UpLoadVideoInfo info = upload("refused-1");
        assertFalse(awaitEvent().isSuccess());
        assertEquals(0, info.getUploadState());
        assertFalse(manager.isUnderUpLoad("refused-1"));
        assertTrue(manager.isCanReupload("refused-1"));

        manager.removeTask("refused-1");
        assertFalse(manager.getAllUploadVideo().contains(info));
        assertFalse(manager.isCanReupload("refused-1"));
        assertFalse(manager.reUpload("refused-1"));
    }

    @Test
    public void failedReportLeavesState3AndReUploadOnlyReports() throws Exception {
        // Only the report answers 503, so the PUT succeeds and the task is left in state 3.
        StubServer.DOWN.add("trends.upload_report");
        UpLoadVideoInfo info = upload("report-1");
        assertFalse(awaitEvent().isSuccess());
        assertEquals(3, info.getUploadState());
        // The stub stores a fresh byte array on every PUT, so assertSame later proves reUpload
        // from state 3 did not PUT the video again.
        byte[] put = StubServer.FILES.get(BUCKET + info.getVideoName());
        assertNotNull(put);

        StubServer.DOWN.clear();
        // A code "500" inside a 200 reply must count as a failed report as well, keeping state 3.
        StubServer.REFUSED.add("trends.upload_report");
        assertTrue(manager.reUpload("report-1"));
        assertFalse(awaitEvent().isSuccess());
        assertEquals(3, info.getUploadState());

        StubServer.REFUSED.clear();
        assertTrue(manager.reUpload("report-1"));
        assertTrue(awaitEvent().isSuccess());
        assertSame(put, StubServer.FILES.get(BUCKET + info.getVideoName()));
        assertTrue(StubServer.REPORTS.contains("report-1"));
    }

    @Test
    public void removingTheRunningHeadLeavesTheNextToRun() throws Exception {
        // Five jobs that block on hold are queued on FFmpegUtils.mExecutorService before the
        // uploads and are released only after head-1 is removed. Removing head-1 must still yield
        // an event for it first, and then a successful upload of next-1, so the queue does not
        // stall.
        final CountDownLatch hold = new CountDownLatch(1);
        for (int i = 0; i < 5; i++) {
            FFmpegUtils.mExecutorService.execute(() -> {
                try {
                    hold.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
        }
        upload("head-1");
        upload("next-1");
        manager.removeTask("head-1");
        hold.countDown();
        assertEquals("head-1", awaitEvent().getDynamicId());
        VideoUploadEvent next = awaitEvent();
        assertEquals("next-1", next.getDynamicId());
        assertTrue(next.isSuccess());
    }
}
