/*
 * Robolectric tests of the avatar change on UserInfoActivity, run against the stub server. setUp
 * starts the stub, stores a cached user whose avatar is old.jpg and opens the screen on a user, so
 * each test can tell whether the avatar was replaced. pick plays the photo picker's round trip: it
 * taps the avatar, checks that the picker was asked for one photo, and hands a one-path result
 * back. The last test drives the picker screen itself over a test media store.
 */
package com.aldatro.bus.sns.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.GridView;

import com.aldatro.bus.sns.R;
import com.aldatro.bus.sns.TestHost;
import com.aldatro.bus.stub.StubServer;
import com.evvenix.base.AppManager;
import com.evvenix.bean.BusUserBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AvatarTest {
    private UserInfoActivity activity;

    @Before
    public void setUp() throws Exception {
        // Started for each test; its FILES map keeps what was uploaded.
        TestHost.startStub();
        BusUserBean.UserMasterBean cached = new BusUserBean.UserMasterBean();
        cached.setAvatar("old.jpg");
        AppManager.getInstance().getUserManager().saveUser(cached);
        activity = Robolectric.buildActivity(UserInfoActivity.class,
                new Intent().putExtra("user_info", UserInfoActivityTest.user("小明", "", 1))).setup().get();
    }

    /** Taps the avatar and hands back the photo screen's result. */
    private void pick(String path) {
        activity.findViewById(R.id.user_header).performClick();
        // The intent the tap passed to startActivityForResult.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PhotoChooseActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1, started.intent.getIntExtra("max_pic", 0));
        // receiveResult calls the screen's onActivityResult with the request code the tap used.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("image_path_array", new ArrayList<>(Arrays.asList(path))));
    }

    private File photo(byte[] bytes) throws Exception {
        // The same file name every time, so each call overwrites the previous photo.
        File photo = new File(activity.getCacheDir(), "photo.jpg");
        Files.write(photo.toPath(), bytes);
        return photo;
    }

    @Test
    public void pickedPhotoIsUploadedAndItsUrlSavedOnBack() throws Exception {
        byte[] bytes = "a picture".getBytes("UTF-8");
        pick(photo(bytes).getPath());
        // Pumps the main looper until the success toast appears, for up to 60 s.
        TestHost.idleUntil(() -> "头像上传成功".equals(ShadowToast.getTextOfLatestToast()));
        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String avatar = AppManager.getInstance().getUserManager().getUser().getAvatar();
        // The saved avatar must be a new URL on the stub's avatar path, and the stub must hold
        // exactly the picked bytes under that URL without its scheme.
        assertTrue(avatar, avatar.startsWith("http://api.aldatro-bus.local/avatar/"));
        assertArrayEquals(bytes, StubServer.FILES.get(avatar.substring("http://".length())));
    }

    @Test
    public void offlineTellsAndSendsNothing() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network makes the screen's connectivity check fail.
        shadowOf(manager).setActiveNetworkInfo(null);
        int stored = StubServer.FILES.size();
        pick(photo(new byte[]{1}).getPath());
        // Read without idling, so the toast must come during the result handling itself.
        assertEquals("网络连接已断开，头像上传失败", ShadowToast.getTextOfLatestToast());
        // Gives a background upload, had one started, time to reach the stub before the counts are
        // compared.
        Thread.sleep(500);
        assertEquals(stored, StubServer.FILES.size());
    }

    @Test
    public void missingFileGoesToThePicker() {
        pick(new File(activity.getCacheDir(), "gone.jpg").getPath());
        // A missing file is told at once, before any network step.
        assertEquals("图片不存在，请重新选择", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void answerOtherThan200ChangesNothing() throws Exception {
        // An empty photo; the test expects the avatar to stay as it was.
        pick(photo(new byte[0]).getPath());
        long end = System.currentTimeMillis() + 3000;
        // The condition turns true after three seconds, so this just runs the looper that long to
        // let the upload finish.
        TestHost.idleUntil(() -> System.currentTimeMillis() > end);
        activity.onBackPressed();
        // Nothing changed, so back reports cancel and the cached avatar stays old.jpg.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals("old.jpg", AppManager.getInstance().getUserManager().getUser().getAvatar());
    }

    @Test
    public void photoScreenReturnsAtMostMaxPicPaths() {
        // Three images in insertion order, since TestHost ignores sort order.
        TestHost.registerMediaStore();
        for (String name : new String[]{"a.jpg", "b.jpg", "c.jpg"}) {
            TestHost.addImage("/photos/" + name);
        }
        PhotoChooseActivity photos = Robolectric.buildActivity(PhotoChooseActivity.class,
                new Intent().putExtra("max_pic", 2)).setup().get();
        GridView grid = (GridView) photos.findViewById(R.id.photo_grid);
        for (int i = 0; i < 3; i++) {
            // The third click goes over max_pic 2 and is refused with a toast.
            grid.performItemClick(null, i, i);
        }
        assertEquals("最多选择2张", ShadowToast.getTextOfLatestToast());
        photos.findViewById(R.id.photo_confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(photos).getResultCode());
        // Paths come back in click order, with the refused one left out.
        assertEquals(Arrays.asList("/photos/a.jpg", "/photos/b.jpg"),
                shadowOf(photos).getResultIntent().getStringArrayListExtra("image_path_array"));
    }
}
