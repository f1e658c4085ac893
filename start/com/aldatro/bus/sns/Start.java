/*
 * Runs the app under Robolectric as a manual start, with nothing asserted, so a run fails only on
 * an exception. The order matters. The stub server is started before any screen makes a call, and
 * the user is saved before the profile screen is built. The media store is registered before
 * videos are added, and the choose screen is built only after all of them are in. show renders
 * each screen at phone size, prints its visible texts and writes the PNG.
 */
package com.aldatro.bus.sns;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldatro.bus.sns.bean.UserCenterBean;
import com.aldatro.bus.sns.ui.activity.UserInfoActivity;
import com.aldatro.bus.sns.ui.activity.VideoChooseActivity;
import com.evvenix.base.AppManager;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The app's start here, with Robolectric as its host (the phone): the stub server for the network,
 * the profile screen for the user in -Dstart.user (a JSON file), and the video choose screen over
 * the videos in -Dstart.videos (a folder), registered as the device's media store. It prints what
 * each screen shows and saves a PNG of each under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        TestHost.startStub();
        // If -Dstart.user is not set, new File(null) throws NullPointerException here.
        String json = new String(Files.readAllBytes(new File(System.getProperty("start.user")).toPath()), StandardCharsets.UTF_8);
        UserCenterBean user = new Gson().fromJson(json, UserCenterBean.class);
        // The same user object is saved through the user manager and passed as the "user_info"
        // extra.
        AppManager.getInstance().getUserManager().saveUser(user);
        Activity profile = Robolectric.buildActivity(UserInfoActivity.class, new Intent().putExtra("user_info", user))
                .setup().get();
        show(profile, "user_info");

        TestHost.registerMediaStore();
        File thumbs = new File("target/screens/thumbnails");
        thumbs.mkdirs();
        // listFiles gives null when the path is not a folder, and the loop's null test then adds
        // no videos. Every entry, folders included, is handed to ffmpeg.
        File[] videos = new File(System.getProperty("start.videos")).listFiles();
        for (int i = 0; videos != null && i < videos.length; i++) {
            File thumb = new File(thumbs, videos[i].getName() + ".jpg");
            // Takes one frame scaled to 160x120 as the thumbnail; -y overwrites one left by an
            // earlier run.
            TestHost.run("ffmpeg", "-loglevel", "error", "-y", "-i", videos[i].getPath(), "-vframes", "1", "-s", "160x120", thumb.getPath());
            String seconds = TestHost.duration(videos[i]);
            // A file whose duration comes back empty is skipped, leaving a gap in the ids. Seconds
            // become milliseconds by truncation: 12.3456 s gives 12345.
            if (!seconds.isEmpty()) {
                TestHost.addVideo(i + 1, videos[i].getAbsolutePath(), thumb.getAbsolutePath(), (long) (Double.parseDouble(seconds) * 1000));
            }
        }
        final Activity choose = Robolectric.buildActivity(VideoChooseActivity.class).setup().get();
        // Waits until the screen hides its progress bar, as the choose-screen tests do, before
        // drawing it.
        TestHost.idleUntil(() -> choose.findViewById(R.id.progressbar).getVisibility() == View.GONE);
        show(choose, "choose_video");
    }

    /** Lays the screen out as a 1080x1920 phone, prints its texts and saves it as a PNG. */
    private static void show(Activity activity, String name) throws Exception {
        // The decor view holds the action bar and content together, so both are laid out, printed
        // and drawn.
        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        System.out.println("== " + name + ": " + activity.getActionBar().getTitle());
        print(screen);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screens/" + name + ".png");
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so Android ignores the quality argument of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved " + png);
    }

    /**
     * Walks depth first in child order, printing TextViews and their subclasses with non-empty
     * text. A view that is not VISIBLE is skipped together with its whole subtree.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
