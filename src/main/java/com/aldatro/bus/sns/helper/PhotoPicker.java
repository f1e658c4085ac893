package com.aldatro.bus.sns.helper;

import android.app.Activity;

import com.evvenix.utils.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the photos the user picked and hands them to its callback.
 */
public class PhotoPicker {
    private final Activity activity;
    private final PhotoPickerCallback callback;
    private final List<String> imagePaths = new ArrayList<>();

    public PhotoPicker(Activity activity, PhotoPickerCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Keeps the picked paths and hands them on. No size limit is applied here, so
     * reachSizeLimit is false.
     */
    public void handleImages(List<String> paths) {
        imagePaths.clear();
        imagePaths.addAll(paths);
        if (callback != null) {
            callback.onImagesReady(new ArrayList<>(imagePaths), false);
        }
    }

    /**
     * The i-th picked photo.
     */
    public File getImageFile(int i) {
        return new File(imagePaths.get(i));
    }

    /**
     * Tells the user that the picked photo is gone, and forgets the picks.
     */
    public void handleMissingFile() {
        imagePaths.clear();
        ToastUtil.show(activity, "图片不存在，请重新选择");
    }

    public interface PhotoPickerCallback {
        void onImagesReady(List<String> imagePathList, boolean reachSizeLimit);
    }
}
