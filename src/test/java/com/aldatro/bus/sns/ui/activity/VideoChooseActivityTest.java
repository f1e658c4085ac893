/*
 * Drives the video choose screen under Robolectric over four media-store videos that are 30000,
 * 60000, 60001 and 0 ms long. It checks the grid, the one-minute upload limit, the selection
 * overlay, posting the chosen video, and the hand-off to the editor and back. The test object
 * itself subscribes on the default EventBus, so every VideoEvent and VideoCutEvent posted during a
 * test lands in events in the order it was posted. setUp registers it and tearDown unregisters it,
 * because the default bus is process-wide and would otherwise keep delivering to earlier test
 * instances.
 */
package com.aldatro.bus.sns.ui.activity;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldatro.bus.sns.R;
import com.aldatro.bus.sns.TestHost;
import com.evvenix.video.capture.event.VideoCutEvent;
import com.evvenix.video.capture.event.VideoEvent;
import com.evvenix.video.capture.ui.activity.VideoEditActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoChooseActivityTest {
    /**
     * Filled by the two subscribers and read by index, so the first event posted in a test is
     * events.get(0).
     */
    private final List<Object> events = new ArrayList<>();
    private VideoChooseActivity activity;
    private RecyclerView list;

    @Subscribe
    public void onVideoEvent(VideoEvent event) {
        events.add(event);
    }

    @Subscribe
    public void onVideoCutEvent(VideoCutEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() throws Exception {
        EventBus.getDefault().register(this);
        TestHost.registerMediaStore();
        // The lengths sit around the limit: 60000 ms is exactly one minute, 60001 is one
        // millisecond over, and 0 has no length. The tests take list position i to be the video
        // added as id i+1.
        TestHost.addVideo(1, "/videos/a.mp4", "/videos/a.jpg", 30000);
        TestHost.addVideo(2, "/videos/b.mp4", "/videos/b.jpg", 60000);
        TestHost.addVideo(3, "/videos/c.mp4", "/videos/c.jpg", 60001);
        TestHost.addVideo(4, "/videos/d.mp4", "/videos/d.jpg", 0);
        activity = Robolectric.buildActivity(VideoChooseActivity.class).setup().get();
        // The tests treat the progress bar turning GONE as the end of loading, so the list is not
        // laid out while it is still empty.
        TestHost.idleUntil(() -> activity.findViewById(R.id.progressbar).getVisibility() == View.GONE);
        list = (RecyclerView) activity.findViewById(R.id.video_list);
        // An explicit measure and layout at 1080x1920 makes the RecyclerView attach item views,
        // which select, check and the grid test reach through getChildAt.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Clicks the child at a view index. This equals the adapter position only while nothing is
     * scrolled off, as holds with four items at this size.
     */
    private View select(int position) {
        View item = list.getChildAt(position);
        item.performClick();
        return item;
    }

    /**
     * Gives the resource id that the tick ImageView's current drawable was created from, read
     * through the Robolectric shadow. Tests compare it with album_photo_select or
     * album_photo_unselect.
     */
    private int check(View item) {
        return shadowOf(((ImageView) item.findViewById(R.id.media_check)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsTheVideosInFourColumns() {
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("0:30", ((TextView) list.getChildAt(0).findViewById(R.id.media_duration)).getText().toString());
        // Equal tops for the first and fourth child put all four in one row, which needs at least
        // four columns. The label shows 30000 ms as "0:30".
        assertEquals(list.getChildAt(0).getTop(), list.getChildAt(3).getTop());
    }

    @Test
    public void uploadIsEnabledOnlyUpToOneMinute() {
        View upload = activity.findViewById(R.id.uploadText);
        boolean[] enabled = {true, true, false, false};
        // Each click moves the selection, so after the loop only the last video is ticked. Upload
        // follows the latest pick: 30000 and 60000 ms enable it, while 60001 and 0 ms disable it.
        for (int i = 0; i < 4; i++) {
            select(i);
            assertEquals("video " + i, enabled[i], upload.isEnabled());
        }
        assertEquals(R.drawable.album_photo_select, check(list.getChildAt(3)));
        assertEquals(R.drawable.album_photo_unselect, check(list.getChildAt(2)));
    }

    @Test
    public void overlayTapHidesItAndClearsTheMark() {
        View item = select(0);
        View overlay = activity.findViewById(R.id.update_view);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // Tapping the overlay that a selection shows must hide it and untick the item it was shown
        // for.
        overlay.performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(R.drawable.album_photo_unselect, check(item));
    }

    @Test
    public void uploadPostsTheChosenVideoAndCloses() {
        // With nothing chosen, calling the handler directly with a null view must post nothing.
        // The real click after select(1) then posts one VideoEvent carrying b's video and
        // thumbnail paths and finishes the screen.
        activity.onUpLoadClick(null);
        assertTrue(events.isEmpty());
        select(1);
        activity.findViewById(R.id.uploadText).performClick();
        VideoEvent event = (VideoEvent) events.get(0);
        assertEquals("/videos/b.mp4", event.getUrl());
        assertEquals("/videos/b.jpg", event.getImageUrl());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void editOpensTheEditorAndACutClosesTheScreen() {
        select(0);
        activity.findViewById(R.id.edit_text).performClick();
        // The editor is not really launched; the shadow only records the intent, whose
        // "video_path" extra carries the selected file. The screen stays open until any
        // VideoCutEvent is posted on the bus, whatever VideoEvent it wraps.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoEditActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("/videos/a.mp4", started.getStringExtra("video_path"));
        assertFalse(activity.isFinishing());
        EventBus.getDefault().post(new VideoCutEvent(new VideoEvent()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void editorCutsAClipAndPostsIt() throws Exception {
        File video = TestHost.makeClip(new File(activity.getCacheDir(), "long.mp4"), 4, "320x240");
        VideoEditActivity editor = Robolectric.buildActivity(VideoEditActivity.class,
                VideoEditActivity.createIntent(activity, 0, video.getPath())).setup().get();
        ((TextView) editor.findViewById(R.id.edit_start)).setText("1");
        ((TextView) editor.findViewById(R.id.edit_duration)).setText("2");
        // Cutting with start "1" and duration "2" completes asynchronously, so the test idles
        // until the cut event arrives. The wrapped event must be flagged as from the editor and
        // point at non-empty video and thumbnail files, and the editor must finish.
        editor.findViewById(R.id.edit_cut).performClick();
        TestHost.idleUntil(() -> !events.isEmpty());
        VideoEvent clip = ((VideoCutEvent) events.get(0)).getVideoEvent();
        assertTrue(clip.isFromEdit());
        assertTrue(new File(clip.getUrl()).length() > 0);
        assertTrue(new File(clip.getImageUrl()).length() > 0);
        assertTrue(editor.isFinishing());
    }

    @Test
    public void failedCutIsToldAndTheEditorStays() throws Exception {
        VideoEditActivity editor = Robolectric.buildActivity(VideoEditActivity.class,
                VideoEditActivity.createIntent(activity, 0, "/videos/missing.mp4")).setup().get();
        // A path with no file behind it must make the cut fail. The failure shows only as a toast
        // with the expected text, and the editor must not finish.
        editor.findViewById(R.id.edit_cut).performClick();
        TestHost.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("剪辑失败", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
    }
}
