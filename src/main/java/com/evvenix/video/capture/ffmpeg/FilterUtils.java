/*
 * Maps the filter type constants to ffmpeg video filter strings. Gray sets hue saturation to 0,
 * and negative inverts the colors.
 */
package com.evvenix.video.capture.ffmpeg;

/**
 * The filters the module offers, as ffmpeg -vf filters.
 */
public class FilterUtils {
    public static final int FILTER_NONE = 0;
    public static final int FILTER_GRAY = 1;
    public static final int FILTER_NEGATIVE = 2;

    /**
     * The -vf filter for the type; "" for no filter or an unknown type.
     */
    public static String getFilterCommand(int filterType) {
        switch (filterType) {
            case FILTER_GRAY:
                return "hue=s=0";
            case FILTER_NEGATIVE:
                return "negate";
            default:
                return "";
        }
    }
}
