/*
 * The screen reads the source path from its intent extra and builds FFMpegOptions with a new
 * output file in the cache folder and the two trimmed field values. It hands them to
 * FFmpegUtils.doClip. The callback's result is moved to the main thread, where success marks the
 * returned VideoEvent and posts it on the default EventBus before the screen closes.
 */
package com.evvenix.video.capture.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.aldatro.bus.sns.R;
import com.evvenix.ui.BaseActivity;
import com.evvenix.utils.ToastUtil;
import com.evvenix.video.capture.event.VideoCutEvent;
import com.evvenix.video.capture.event.VideoEvent;
import com.evvenix.video.capture.ffmpeg.FFMpegOptions;
import com.evvenix.video.capture.ffmpeg.FFmpegUtils;
import com.evvenix.video.capture.ffmpeg.OperationCallback;

import org.greenrobot.eventbus.EventBus;

/**
 * Cuts a part of a video: the user gives its start and its length in seconds. The clip is posted
 * as a VideoCutEvent and the screen closes; a failed cut is told and the screen stays.
 */
public class VideoEditActivity extends BaseActivity {
    /**
     * The one extra the screen reads; createIntent and cut must use the same key.
     */
    private static final String EXTRA_VIDEO_PATH = "video_path";

    public static Intent createIntent(Context context, int type, String videoPath) {
        return new Intent(context, VideoEditActivity.class).putExtra(EXTRA_VIDEO_PATH, videoPath);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_edit);
        setActionBar();
        mActionBar.setTitle("剪辑");
        findViewById(R.id.edit_cut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cut();
            }
        });
    }

    private void cut() {
        // The output name carries the current time in milliseconds, so repeated cuts write
        // distinct files of the form clip_<millis>.mp4 in FFmpegUtils.CACHE_DIR.
        FFMpegOptions options = new FFMpegOptions.Builder()
                .setInputFile(getIntent().getStringExtra(EXTRA_VIDEO_PATH))
                .setOutputFile(FFmpegUtils.CACHE_DIR + "clip_" + System.currentTimeMillis() + ".mp4")
                .setClip(text(R.id.edit_start), text(R.id.edit_duration))
                .build();
        FFmpegUtils.doClip(options, new OperationCallback() {
            @Override
            public void onComplete(final boolean success, Exception e, final VideoEvent event) {
                // runOnUiThread makes the post, finish and toast happen on the main thread,
                // whatever thread doClip calls back on.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // event is read only on success; on failure neither it nor e is used.
                        if (success) {
                            // Set before posting, so subscribers see the event already marked as
                            // from edit.
                            event.setFromEdit(true);
                            EventBus.getDefault().post(new VideoCutEvent(event));
                            finish();
                        } else {
                            ToastUtil.show(VideoEditActivity.this, "剪辑失败");
                        }
                    }
                });
            }
        });
    }

    private String text(int id) {
        // Outer spaces are trimmed, so " 3 " becomes "3"; an empty field gives an empty string.
        return ((TextView) findViewById(id)).getText().toString().trim();
    }
}
