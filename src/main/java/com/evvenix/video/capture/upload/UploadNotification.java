/*
 * All calls update one notification under a fixed id through one shared builder, so each call
 * changes only what it sets and keeps the rest; for example, updateProgress keeps the text that
 * show set. show starts an ongoing notification with an indeterminate bar, and updateProgress
 * turns it into a percent bar. complete and showFailed end it, and cancel removes it.
 */
package com.evvenix.video.capture.upload;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * The notification that shows how a video upload goes.
 */
public class UploadNotification {
    private static final String CHANNEL = "video_upload";
    private static final int ID = 1001;
    private final NotificationManager manager;
    private final Notification.Builder builder;

    public UploadNotification(Context context) {
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From API 26 a notification needs a channel, so one is made at low importance, which
        // gives no sound, before the builder is bound to it.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "视频上传", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(android.R.drawable.stat_sys_upload).setContentTitle("视频上传");
    }

    public void show(String text) {
        builder.setContentText(text).setOngoing(true).setProgress(0, 0, true);
        manager.notify(ID, builder.build());
    }

    public void updateProgress(int percent) {
        // The maximum is 100, so a percent of 40 fills two fifths of the bar; the value is not
        // clamped here.
        builder.setProgress(100, percent, false);
        manager.notify(ID, builder.build());
    }

    public void complete() {
        end("上传完成");
    }

    public void showFailed(String text) {
        end(text);
    }

    private void end(String text) {
        // Ongoing false lets the user dismiss it, and a 0 maximum that is not indeterminate
        // removes the bar.
        builder.setContentText(text).setOngoing(false).setProgress(0, 0, false)
                .setSmallIcon(android.R.drawable.stat_sys_upload_done);
        manager.notify(ID, builder.build());
    }

    public void cancel() {
        manager.cancel(ID);
    }
}
