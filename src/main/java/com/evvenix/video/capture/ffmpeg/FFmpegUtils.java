/*
 * Builds FFmpeg command lines for compressing, cutting and filtering videos and for grabbing one
 * frame as a thumbnail, passes each to FFmpegBridge and treats a zero return as success. The
 * public do* methods queue work on one shared static pool. Each task validates and prepares the
 * paths with checkParams, runs the matching step and reports through an OperationCallback on the
 * pool thread. The clip and filter steps clear .jpg files in CACHE_DIR and write a fresh thumbnail
 * there, returning a VideoEvent with the output and thumbnail paths. initialize passes log
 * settings to the native bridge, and release shuts down and nulls the pool before native release,
 * so no do* call may follow it.
 */
package com.evvenix.video.capture.ffmpeg;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.evvenix.base.ContextHolder;
import com.evvenix.AppPaths;
import com.evvenix.utils.FileUtils;
import com.evvenix.video.capture.event.VideoEvent;
import com.mabeijianxi.smallvideorecord2.jniinterface.FFmpegBridge;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FFmpegUtils {

    private static final String TAG = FFmpegUtils.class.getSimpleName();
    /**
     * Working folder for thumbnails; clip and filter remove every .jpg here before writing a new
     * one.
     */
    public static final String CACHE_DIR = AppPaths.CACHE_ROOT + "video/";
    /**
     * newScheduledThreadPool(5) keeps five core threads, so up to five operations run at once
     * while later ones wait in the queue.
     */
    public static ExecutorService mExecutorService = Executors.newScheduledThreadPool(5);

    /**
     * The log path matters only when isUnicode is true, where an empty one defaults to ffmpeg.log
     * under the log root; when isUnicode is false the native init gets null.
     */
    public static void initialize(boolean isUnicode, String ffmpegLogPath) {
        if (isUnicode && TextUtils.isEmpty(ffmpegLogPath)) {
            ffmpegLogPath = AppPaths.LOG_ROOT + "ffmpeg.log";
        } else if (!isUnicode) {
            ffmpegLogPath = null;
        }
        FFmpegBridge.initJXFFmpeg(isUnicode, ffmpegLogPath);
    }

    /**
     * shutdownNow interrupts running tasks and drops queued ones; a second call skips the pool
     * step because the field is already null.
     */
    public static void release() {
        if (mExecutorService != null) {
            mExecutorService.shutdownNow();
            mExecutorService = null;
        }
        FFmpegBridge.nativeRelease();
    }

    /**
     * Rejected options reach the callback as success false with an IllegalArgumentException, and
     * unreadable size or rotation metadata as success false with its exception. After a run, the
     * exception is null and the event is always null.
     */
    public static void doCompress(final FFMpegOptions options, final OperationCallback callback) {
        // The whole task, including validation, runs on a pool thread, so the callback fires there
        // and not on the caller's thread.
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                if (!checkParams(options)) {
                    if (callback != null) {
                        callback.onComplete(false, new IllegalArgumentException(), null);
                    }
                    return;
                }
                Log.e(TAG, "FFmpegUtils doCompress begin");
                boolean success = false;
                Exception error = null;
                try {
                    // A nonzero native return gives success false with a null error.
                    success = videoCompress(options);
                } catch (RuntimeException e) {
                    error = e;
                }
                if (callback != null) {
                    callback.onComplete(success, error, null);
                }
                Log.e(TAG, "FFmpegUtils doCompress end");
            }
        });
    }

    public static void doClip(final FFMpegOptions options, final OperationCallback callback) {
        // Unlike doCompress, nothing is caught here, so an exception thrown inside videoClip ends
        // the task without calling the callback.
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                if (!checkParams(options)) {
                    if (callback != null) {
                        callback.onComplete(false, new IllegalArgumentException(), null);
                    }
                    return;
                }
                Log.e(TAG, "FFmpegUtils doClip begin");
                VideoEvent videoEvent = videoClip(options);
                if (callback != null) {
                    // Success means only that an event came back; the error slot is null on this
                    // path.
                    callback.onComplete(videoEvent != null, null, videoEvent);
                }
                Log.e(TAG, "FFmpegUtils doClip end");
            }
        });
    }

    public static void doFilter(final FFMpegOptions options, final OperationCallback callback) {
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                if (!checkParams(options)) {
                    if (callback != null) {
                        callback.onComplete(false, new IllegalArgumentException(), null);
                    }
                    return;
                }
                Log.e(TAG, "FFmpegUtils doFilter begin");
                    // The result can be non-null with a null imageUrl when only the thumbnail step
                    // failed.
                    VideoEvent videoEvent = videoFilter(options);
                if (callback != null) {
                    callback.onComplete(videoEvent != null, null, videoEvent);
                }
                Log.e(TAG, "FFmpegUtils doFilter end");
            }
        });
    }

    /**
     * 检查参数是否合理, input!=null && output!=null && inputFile exist
     *
     * @param options
     * @return boolean
     */
    private static boolean checkParams(final FFMpegOptions options) {
        boolean checked = false;
        try {
            // Validation also mutates options: the input path may be rewritten and the old output
            // file removed.
            if (options == null || options.getInputFile() == null || options.getOutputFile() == null)
                return false;
            File inputFile = new File(options.getInputFile());
            if (inputFile == null || !inputFile.exists() || !inputFile.canRead()) return false;
            String fileName = inputFile.getName();
            // Spaces are removed from the input file name first. If the rename fails, the options
            // are rejected. If it succeeds, options take the new path and a media scan is
            // requested for it.
            if (fileName.contains(" ")) {
                String newName = inputFile.getParent() + File.separator
                        + fileName.replace(" ", "");
                File newFile = new File(newName);
                if (inputFile.renameTo(newFile)) {
                    options.setInputFile(newName);
                    final Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    intent.setData(Uri.fromFile(newFile));
                    // This needs ContextHolder to hold a context; an exception here is swallowed
                    // by the catch below and turns the result into false.
                    ContextHolder.getInstance().getContext().sendBroadcast(intent);
                } else {
                    return false;
                }
            }
            File outputFile = new File(options.getOutputFile());
            if (outputFile == null) return false;
            // Any earlier output is removed up front, and the result of delete is not checked.
            if (outputFile.exists()) outputFile.delete();
            File parentFile = outputFile.getParentFile();
            // A failed mkdirs is not checked either, so the options still pass.
            if (parentFile != null && !parentFile.exists()) parentFile.mkdirs();
            // This is reached only when every check passed; any exception above leaves checked
            // false.
            checked = true;
        } catch (Exception e) {
        }
        return checked;
    }

    private static boolean videoCompress(final FFMpegOptions options) {
        // Mode 2 is forced with bitrate 500 and buffer 166, so the mode command becomes "
        // -x264opts bitrate=500:vbv-bufsize=166:nal_hrd=cbr ". Because crf is honoured only in
        // mode 3, the crf part falls back to "-crf 28".
        options.setMode(2);
        options.setBitrate(500);
        options.setBufSize(166);
        // This is empty when the mode reads back as 2, and " -vbr 4 " otherwise.
        String vbrCMD = options != null && options.getMode() == 2 ? ""
                : " -vbr 4 ";
        // With no frame rate set, the output is fixed at 24 frames per second.
        String frameRateCMD = (options.getFrameRate() != null ? " -r "
                + options.getFrameRate() : " -r 24");
        // scale
        String scaleCMD = getScaleWH(options.getInputFile());
        // An empty scale, as for an unlisted rotation, adds no -s, so the output keeps the input
        // size.
        scaleCMD = (!TextUtils.isEmpty(scaleCMD) ? "-s " + scaleCMD : "");
        // SIZE*****
        String sizeCMD = getBitrateCrfSize(options, "-crf 28", false);
        // MODE*****
        String modeCMD = getBitrateModeCommand(options, "", false);
        // Velocity
        String velocityCMD = getBitrateVelocity(options, "-preset ultrafast", false);
        // When options carry no velocity or frame rate, this reads roughly: ffmpeg -threads 16 -i
        // "in" -c:v libx264 -x264opts bitrate=500:vbv-bufsize=166:nal_hrd=cbr -crf 28 -preset
        // ultrafast -c:a copy -r 24 -s 640x360 "out". Audio is copied without re-encoding.
        String compressCMD = String.format(
                "ffmpeg -threads 16 -i \"%s\" -c:v libx264 %s %s %s -c:a copy %s %s %s \"%s\"",
                options.getInputFile(), modeCMD, sizeCMD, velocityCMD, vbrCMD, frameRateCMD, scaleCMD,
                options.getOutputFile());
        return FFmpegBridge.a(compressCMD) == 0;
    }

    /**
     * get bitrate mode String command
     *
     * @param options
     * @param defaultCommand
     * @param containQuote
     * @return
     */
    protected static String getBitrateModeCommand(FFMpegOptions options, String defaultCommand,
                                                  boolean containQuote) {
        // Mode 1 gives bitrate with vbv-maxrate, mode 2 gives bitrate with vbv-bufsize and
        // nal_hrd=cbr, and any other mode keeps the default. containQuote only wraps the option
        // value in double quotes. Example: mode 1, bitrate 800 and max 1000 give " -x264opts
        // bitrate=800:vbv-maxrate=1000 ".
        String mCMD = TextUtils.isEmpty(defaultCommand) ? "" : defaultCommand;
        if (null != options) {
            if (options.getMode() == 1) {
                mCMD = containQuote ? String.format(
                        " -x264opts \"bitrate=%d:vbv-maxrate=%d\" ", options.getBitrate(),
                        options.getMaxBitrate()) : String.format(" -x264opts bitrate=%d:vbv-maxrate=%d ",
                        options.getBitrate(), options.getMaxBitrate());
            } else if (options.getMode() == 2) {
                mCMD = containQuote ? String.format(
                        " -x264opts \"bitrate=%d:vbv-bufsize=%d:nal_hrd=cbr\" ",
                        options.getBitrate(), options.getBufSize()) : String.format(
                        " -x264opts bitrate=%d:vbv-bufsize=%d:nal_hrd=cbr ", options.getBitrate(),
                        options.getBufSize());
            }
        }
        return mCMD;
    }

    /**
     * get crf size else set a default
     *
     * @param options options
     * @param defaultCommand default command when fail
     * @param containQuote if string contain quotes""
     * @return
     */
    protected static String getBitrateCrfSize(FFMpegOptions options, String defaultCommand,
                                              boolean containQuote) {
        // A crf value is emitted only in mode 3 with a positive size; otherwise the default is
        // kept. Example: mode 3 with size 23 gives "-crf 23 ", and size 0 keeps the default.
        String crfCMD = TextUtils.isEmpty(defaultCommand) ? "" : defaultCommand;
        if (null != options && options.getMode() == 3
                && options.getCrfSize() > 0) {
            crfCMD = containQuote ? String.format("-crf \"%d\" ", options.getCrfSize()) : String
                    .format("-crf %d ", options.getCrfSize());
        }
        return crfCMD;
    }

    private static String getBitrateVelocity(FFMpegOptions options, String defaultCommand,
                                             boolean containQuote) {
        // Any non-empty velocity is used as the x264 preset exactly as given. An empty one keeps
        // the default, which videoCompress passes as "-preset ultrafast".
        String mCMD = TextUtils.isEmpty(defaultCommand) ? "" : defaultCommand;
        if (null != options && !TextUtils.isEmpty(options.getVelocity())) {
            mCMD = containQuote ? String.format("-preset \"%s\" ", options.getVelocity()) : String
                    .format("-preset %s ", options.getVelocity());
        }
        return mCMD;
    }

    /**
     * Fits the longer side to 640, with even sides, and swaps width and height for rotation 90 or
     * 270. Example: 1920x1080 at rotation 90 gives a scale of 640/1920, so 640x360 becomes
     * "360x640"; 854x480 gives 640x358. A rotation not listed here returns "", and then no -s is
     * added.
     */
    private static String getScaleWH(String inputFile) {
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        media.setDataSource(inputFile);
        // Metadata comes back as strings and may be null when absent, so both parsing and equals
        // below depend on these keys being present.
        String rotation = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        String videoWidth = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        String videoHeight = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        try {
            // A failed release is ignored because every needed value has already been read.
            media.release();
        } catch (IOException e) {
        }
        int width = Integer.valueOf(videoWidth);
        int height = Integer.valueOf(videoHeight);
        // A video no larger than 640 on both sides keeps its original size, odd sides included.
        if (width > 640 || height > 640) {
            float scale = 1;
            // Equal sides take the else branch, so 1000x1000 scales by 0.64 to 640x640.
            if (width > height) {
                scale = 640f / width;
            } else {
                scale = 640f / height;
            }
            // libx264 takes only even sides, so an odd one is rounded down.
            height = (int) (scale * height) / 2 * 2;
            width = (int) (scale * width) / 2 * 2;
        }
        if (rotation.equals("90") || rotation.equals("270")) {
            return String.format("%dx%d", height, width);
        } else if (rotation.equals("0") || rotation.equals("180") || rotation.equals("360")) {
            return String.format("%dx%d", width, height);
        }
        return "";
    }

    public static VideoEvent videoClip(final FFMpegOptions options) {
        // cut
        String cutCMD = String.format(
                "ffmpeg -threads 16 -ss %s -t %s -accurate_seek -i \"%s\" -c:v libx264 -preset ultrafast -avoid_negative_ts 1 -codec copy \"%s\"",
                options.getClipStartTime(), options.getClipDuration(), options.getInputFile(),
                options.getOutputFile());
        boolean cutSucc = FFmpegBridge.a(cutCMD) == 0;
        // The cache is cleared even when the cut failed, and this removes every .jpg there,
        // including thumbnails of earlier events.
        deleteCacheFile(FFmpegUtils.CACHE_DIR);
        // thumbnails
        String thumbFilename = FFmpegUtils.CACHE_DIR + "temp_" + System.currentTimeMillis() + ".jpg";
        // The grab offset becomes "-ss 1" after -i, so the frame comes from about one second into
        // the cut file.
        final String captureCMD = "1";
        // The thumbnail is attempted whether or not the cut succeeded; an event is built only when
        // both steps return true.
        boolean captureSucc = captureThumbnails(options.getOutputFile(), thumbFilename, captureCMD);
        VideoEvent event = null;
        if (cutSucc && captureSucc) {
            event = new VideoEvent();
            event.setUrl(options.getOutputFile());
            event.setImageUrl(thumbFilename);
        }
        return event;
    }

    /**
     * The event starts non-null and is dropped only when the filter command fails.
     */
    public static VideoEvent videoFilter(final FFMpegOptions options) {
        VideoEvent videoEvent = new VideoEvent();
        String filterCMD = FilterUtils.getFilterCommand(options.getFilterType());
        // An empty filter command adds no -vf, so the video is only re-encoded with the fast
        // preset.
        filterCMD = (!TextUtils.isEmpty(filterCMD) ? "-vf " + filterCMD
                : filterCMD);
        String filterCommand = String.format(
                "ffmpeg -threads 16 -i \"%s\" %s -c:v libx264 -preset ultrafast -c:a copy \"%s\"",
                options.getInputFile(), filterCMD, options.getOutputFile());
        boolean result = (FFmpegBridge.a(filterCommand) == 0);
        if (result) {
            videoEvent.setUrl(options.getOutputFile());
            deleteCacheFile(FFmpegUtils.CACHE_DIR);
            // thumbnails
            String thumbFilename = FFmpegUtils.CACHE_DIR + "temp_" + System.currentTimeMillis() + ".jpg";
            final String captureCMD = "1";
            boolean captureSucc = captureThumbnails(options.getOutputFile(), thumbFilename, captureCMD);
            // A failed thumbnail keeps the event but leaves its imageUrl null.
            if (captureSucc) {
                videoEvent.setImageUrl(thumbFilename);
            }
        } else {
            videoEvent = null;
        }
        return videoEvent;
    }

    /**
     * Prepares the target file through FileUtils and then runs the one-frame command built below.
     * The frame keeps the size FFmpeg chooses, because no -s is passed.
     */
    public static boolean captureThumbnails(final String videoFile, final String filename,
                                            final String captureCMD) {
        Log.e(TAG, "FFMpegUtils captureThumbnails begin");
        FileUtils.prepareFile(filename);
        final String cmd = getCaptureThumbnailsCMD(videoFile, filename, captureCMD);
        final boolean result = (FFmpegBridge.a(cmd) == 0);
        Log.e(TAG, "FFMpegUtils captureThumbnails end");
        return result;
    }

    private static String getCaptureThumbnailsCMD(final String videoFile,
                                                  final String filename, final String captureCMD) {
        // A null captureCMD drops -ss, so the first frame is taken. With "1" the command becomes
        // ffmpeg -i "v" -ss 1 -vframes 1 "f", with extra spaces around the parts.
        return String.format("ffmpeg  -i  \"%s\"  %s  -vframes 1  \"%s\" ", videoFile,
                captureCMD == null ? "" : " -ss " + captureCMD, filename);
    }

    /**
     * capture thumbnails
     *
     * @param videoFile  videoFile
     * @param filename   save filename
     * @param outputSize sample:640x480
     */
    public static boolean captureThumbnails(final String videoFile, final String filename,
                                            final String outputSize, final String captureCMD) {
        // Unlike the three-argument form, this one sets the output size.
        FileUtils.prepareFile(filename);
        // -s forces the frame to outputSize and the log options ask for verbose output. The
        // optional " -ss " text follows the input path directly, relying on its own leading space.
        final String cmd = String.format(
                "ffmpeg -d stdout -loglevel verbose -i \"%s\"%s -s %s -vframes 1 \"%s\"", videoFile,
                captureCMD == null ? "" : " -ss " + captureCMD, outputSize, filename);
        return (FFmpegBridge.a(cmd) == 0);
    }


    /**
     * 删除某个目录下的所有 jpg 文件
     *
     * @param directoryPath 文件夹目录
     */
    public static void deleteCacheFile(String directoryPath) {
        // A null or empty path does nothing.
        if (directoryPath == null || directoryPath.length() <= 0)
            return;

        File dir = new File(directoryPath);
        if (!dir.exists() || !dir.isDirectory())
            return;

        for (File file : dir.listFiles()) {
            if (file.isDirectory())
                continue;
            // Any name containing .jpg matches, so "a.jpg.bak" is removed too. Subfolders are not
            // entered, and failed deletes are ignored.
            if (file.getName().contains(".jpg")) {
                file.delete();
            }
        }
    }
}
