/*
 * Plain settings object passed to FFmpegUtils: files, mode, rates and sizes, clip bounds and
 * filter type. Values come either from the setters or from the nested Builder, which writes the
 * private fields directly, so some fields can be given only through it. Unset ints stay 0 and
 * unset strings stay null.
 */
package com.evvenix.video.capture.ffmpeg;

/**
 * What FFmpegUtils works on: the files and the encoding, clip and filter settings.
 */
public class FFMpegOptions {
    private String inputFile;
    private String outputFile;
    private int mode;
    private int bitrate;
    private int maxBitrate;
    private int bufSize;
    private int crfSize;
    private String velocity;
    private String frameRate;
    private String clipStartTime;
    private String clipDuration;
    /**
     * One of the FilterUtils constants; 0, the default, is FILTER_NONE.
     */
    private int filterType;

    public String getInputFile() {
        return inputFile;
    }

    public void setInputFile(String inputFile) {
        this.inputFile = inputFile;
    }

    public String getOutputFile() {
        return outputFile;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public int getMaxBitrate() {
        return maxBitrate;
    }

    public int getBufSize() {
        return bufSize;
    }

    public void setBufSize(int bufSize) {
        this.bufSize = bufSize;
    }

    public int getCrfSize() {
        return crfSize;
    }

    public String getVelocity() {
        return velocity;
    }

    public String getFrameRate() {
        return frameRate;
    }

    public String getClipStartTime() {
        return clipStartTime;
    }

    public String getClipDuration() {
        return clipDuration;
    }

    public int getFilterType() {
        return filterType;
    }

    public static class Builder {
        private final FFMpegOptions options = new FFMpegOptions();

        public Builder setInputFile(String inputFile) {
            options.inputFile = inputFile;
            return this;
        }

        public Builder setOutputFile(String outputFile) {
            options.outputFile = outputFile;
            return this;
        }

        /**
         * The part to keep: its start and its length, in seconds.
         */
        public Builder setClip(String clipStartTime, String clipDuration) {
            // Both are stored as given, e.g. "2" and "5" to keep seconds 2 to 7; nothing is parsed
            // or checked here.
            options.clipStartTime = clipStartTime;
            options.clipDuration = clipDuration;
            return this;
        }

        public Builder setFilterType(int filterType) {
            options.filterType = filterType;
            return this;
        }

        /**
         * Returns the one instance the builder filled, not a copy: a setter called after build
         * changes options already handed out, and a second build gives the same object.
         */
        public FFMpegOptions build() {
            return options;
        }
    }
}
