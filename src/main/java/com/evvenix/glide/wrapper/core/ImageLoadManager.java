package com.evvenix.glide.wrapper.core;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.evvenix.ImageOptions;

/**
 * Loads images into views with Glide, showing the options' placeholder until the image is there.
 */
public class ImageLoadManager {
    private static final ImageLoadManager INSTANCE = new ImageLoadManager();

    public static ImageLoadManager getInstance() {
        return INSTANCE;
    }

    public void loadImage(Context context, String url, ImageView view, ImageOptions options) {
        Glide.with(context).load(url).placeholder(options.placeholder).error(options.placeholder).into(view);
    }
}
