package com.evvenix;

import com.aldatro.bus.sns.R;

/**
 * How an image is shown: the drawable that stands in until it is loaded, or when it fails.
 */
public class ImageOptions {
    public static final ImageOptions avatar = new ImageOptions(R.drawable.avatar_default);

    public final int placeholder;

    public ImageOptions(int placeholder) {
        this.placeholder = placeholder;
    }
}
