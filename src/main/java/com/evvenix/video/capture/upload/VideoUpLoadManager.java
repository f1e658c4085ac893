/*
 * Keeps a stored list of video upload jobs and an in-memory queue whose head is the job being
 * worked on. A new job is built and saved on an AsyncTask, then startUpload compresses the source
 * with FFmpeg if no compressed file exists yet. doNext then puts the file into the OSS bucket and
 * reportUpload tells the app server. finishUpload or uploadError takes the head off the queue and
 * starts the next job. OSS credentials come from a provider that blocks while it waits for
 * fetchOssAuth. Results go out on EventBus as VideoUploadEvent, and progress is shown through
 * UploadNotification.
 */
package com.evvenix.video.capture.upload;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.evvenix.AppInstance;
import com.evvenix.video.capture.bean.OssBean;
import com.evvenix.video.capture.event.VideoEvent;
import com.evvenix.video.capture.ffmpeg.FFMpegOptions;
import com.evvenix.video.capture.ffmpeg.FFmpegUtils;
import com.evvenix.video.capture.ffmpeg.OperationCallback;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.aldatro.bus.storage.ObjectStore;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.greenrobot.eventbus.EventBus;

/**
 * 描述：文件上传管理，核心
 */
public enum VideoUpLoadManager {
    /**
     * Single enum instance, so the constructor runs once, on first access; it loads the stored
     * jobs and builds the OSS client.
     */
    INSTANCE;
    public static final String bucketName = "default-video";
    public static final String endPoint = "oss-cn-hangzhou.aliyuncs.com";
    /**
     * ObjectStore key under which allVideo is rewritten on every change and read back by the
     * constructor.
     */
    private String saveKey = "VideoUpLoadManager.key";

    /**
     * The head is the only job startUpload acts on. Entries are the same objects held in allVideo,
     * so state changes show in both.
     */
    private Queue<UpLoadVideoInfo> queue;
    /**
     * Newest first, because new jobs go in at index 0. Finished jobs are removed; failed ones stay
     * here with state 0 or 3 so they can be retried.
     */
    private List<UpLoadVideoInfo> allVideo;

    private OSS oss;

    /**
     * Holds only the most recent put, which onAppExit cancels.
     */
    private OSSAsyncTask ossTask;

    /**
     * Replaced at every startUpload on the head. doNext, finishUpload and uploadError use it, so
     * they must run after startUpload has set it.
     */
    private UploadNotification uploadNotification;

    /**
     * Written by the fetchOssAuth callbacks and read by the token provider, both under the
     * provider's lock.
     */
    private String ossResult;

    private UploadListener listener;

    private AddVideoTask task;


    /**
     * A job stored in state 1 had its compression or put cut off, so it goes back to 0 and the put
     * is redone. A job in state 2 had reached storage but the report was not confirmed, so it
     * becomes 3 and a retry only repeats the report. These changes are saved only at the next
     * updateAllVideo.
     */
    VideoUpLoadManager() {
        queue = new LinkedList<>();
        allVideo = getAllVideo();
        for (UpLoadVideoInfo video : allVideo) {
            if (video.getUploadState() == 1) {
                video.setUploadState(0);
            }
            if (video.getUploadState() == 2) {
                video.setUploadState(3);
            }
        }
        OSSFederationCredentialProvider federationCredentialProvider = new OSSFederationCredentialProvider() {
            @Override
            public OSSFederationToken getFederationToken() {
                // The SDK asks for a token when it needs one, and the call blocks for up to 10 s.
                // The lock is held while the request is sent and is released only by wait. The
                // callbacks must take the same lock, so their notifyAll cannot come before the
                // wait starts.
                OSSFederationToken token = null;
                final Object lock = this;
                // 等待鉴权接口回调，最多10秒
                synchronized (lock) {
                    UploadApi.fetchOssAuth(new UploadApi.UploadCallback() {
                        @Override
                        public void onSuccess(String result) {
                            synchronized (lock) {
                                ossResult = result;
                                lock.notifyAll();
                            }
                        }

                        @Override
                        public void onError() {
                            synchronized (lock) {
                                ossResult = null;
                                lock.notifyAll();
                            }
                        }
                    });
                    try {
                        // 10 * 1000 = 10000 ms. On interruption the result is cleared, so no token
                        // is built.
                        lock.wait(10 * 1000);
                    } catch (InterruptedException e) {
                        ossResult = null;
                    }
                }
                // A null or empty result yields a null token from this provider.
                if (ossResult == null || ossResult.isEmpty()) {
                    Log.d("aaaaa", "获取token失败");
                } else {
                    OssBean ossBean = new Gson().fromJson(ossResult, OssBean.class);
                    Log.d("aaaaa", "获取token成功");
                    String ak = ossBean.getData().getAccessKeyId();
                    String sk = ossBean.getData().getAccessKeySecret();
                    String td = ossBean.getData().getSecurityToken();
                    String ex = ossBean.getData().getExpiration();
                    // All four values come from the data section of the auth reply.
                    token = new OSSFederationToken(ak, sk, td, ex);
                }
                return token;
            }
        };
        // The provider is handed to the client, which calls getFederationToken itself whenever it
        // needs credentials.
        oss = new OSSClient(AppInstance.getInstance().getContext(), endPoint, federationCredentialProvider);

    }

    //准备文件，向服务器发起请求，请求的回调中获取上传凭证
    public void addAndUpload(String dynamicId, String realVideoUrl, String thumbUrl, String content, UploadListener listener) {
        // Each task keeps the listener that was current when it was made.
        this.listener = listener;
        // A new task is made per call. The argument order (source path, dynamic id, thumbnail,
        // content) must match the params[0..3] order in addVideo.
        task = new AddVideoTask();
        task.execute(realVideoUrl, dynamicId, thumbUrl, content);
    }

    /**
     * doInBackground builds and saves the job off the main thread; onPostExecute then notifies the
     * listener and starts the upload on the main thread.
     */
    private class AddVideoTask extends AsyncTask<String, Void, UpLoadVideoInfo> {
        private UploadListener listener = VideoUpLoadManager.this.listener;

        @Override
        protected UpLoadVideoInfo doInBackground(String... params) {
            return addVideo(params);
        }

        @Override
        protected void onPostExecute(UpLoadVideoInfo info) {
            notifyListenerAndStart(info);
        }

        protected UpLoadVideoInfo addVideo(String... params) {
            UpLoadVideoInfo info = new UpLoadVideoInfo(params[0], params[1], params[2], params[3]);
            // The job is queued before startUpload runs. If another job is already the head,
            // startUpload ignores this one, and it waits until finishUpload or uploadError start
            // the next head.
            queue.offer(info);
            allVideo.add(0, info);
            // Saving here keeps the job across an app restart even before any upload begins.
            updateAllVideo();
            Log.d("aaaaa", "对象构建完成，开始真正的上传");
            return info;
        }

        protected void notifyListenerAndStart(UpLoadVideoInfo info) {
            // onReady and startUpload run only when a listener was given. Clearing it afterwards
            // means the notify-and-start happens at most once per task.
            if (listener != null) {
                listener.onReady();
                startUpload(info);
                Log.d("aaaaa", "开始回调");
                listener = null;
                cancel(true);
            }
        }
    }

    /**
     * Checks the compressed file once a compressed path is set, and the original capture before
     * that.
     */
    private boolean videoExists(UpLoadVideoInfo uploadInfo) {
        File video;
        //若不为null，表示视频已经被压缩过了，不需要重新压缩
        String videoUrl = uploadInfo.getVideoUrl();
        if (videoUrl == null) {
            //未压缩之前的视频
            video = new File(uploadInfo.getRealVideoUrl());
        } else {
            video = new File(uploadInfo.getVideoUrl());
        }
        return video.exists();
    }


    /**
     * Uses the first job with this id; an unknown id gives false.
     */
    public boolean isCanReupload(String id) {
        for (UpLoadVideoInfo uploadInfo : allVideo) {
            if (uploadInfo.getDynamicId().equals(id)) {
                return videoExists(uploadInfo);
            }
        }
        return false;
    }


    /**
     * Re-queues the stored job object with its saved state, so a state 3 job only repeats the
     * report. It saves the list, then startUpload begins the job at once only if it is now the
     * queue head.
     */
    public boolean reUpload(String id) {
        for (UpLoadVideoInfo uploadInfo : allVideo) {
            if (uploadInfo.getDynamicId().equals(id)) {
                if (!videoExists(uploadInfo)) {
                    return false;
                }
                queue.offer(uploadInfo);
                updateAllVideo();
                startUpload(uploadInfo);
                return true;
            }
        }
        return false;
    }

    /**
     * The loop does not break, so with duplicate ids the last match is removed. It leaves both the
     * stored list and the queue.
     */
    public void removeTask(String id) {
        UpLoadVideoInfo removeTask = null;
        for (UpLoadVideoInfo uploadInfo : allVideo) {
            if (uploadInfo.getDynamicId().equals(id)) {
                removeTask = uploadInfo;
            }
        }
        if (removeTask != null) {
            allVideo.remove(removeTask);
            updateAllVideo();
            queue.remove(removeTask);
        }
    }

    /**
     * True only for the queue head; jobs waiting behind it give false.
     */
    public boolean isUnderUploadVideo(String id) {
        if (queue.size() == 0) {
            return false;
        }
        return queue.element().getDynamicId().equals(id);
    }

    /**
     * Returns the live list itself, so changes a caller makes are written out at the next
     * updateAllVideo.
     */
    public List<UpLoadVideoInfo> getAllUploadVideo() {
        return allVideo;
    }

    /**
     * States 1 and 2 count as busy: 1 is set while compressing or putting, and 2 after the put
     * while reporting. Jobs in 0 or 3 are idle.
     */
    public boolean isUnderUpLoad(String dynamicId) {
        for (UpLoadVideoInfo uploadInfo : allVideo) {
            if (uploadInfo.getDynamicId().equals(dynamicId)) {
                return uploadInfo.getUploadState() == 2
                        || uploadInfo.getUploadState() == 1;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private List<UpLoadVideoInfo> getAllVideo() {
        // A TypeToken keeps the element type for Gson, which a plain List.class would lose.
        Type type = new TypeToken<List<UpLoadVideoInfo>>() {
        }.getType();
        List<UpLoadVideoInfo> videos = null;
        try {
            if (ObjectStore.contains(saveKey)) {
                videos = (List<UpLoadVideoInfo>) ObjectStore.get(saveKey, type);
            }
        } catch (IOException e) {
            videos = new ArrayList<>();
        }
        // Never returns null: a missing key, a failed read or a stored null all give an empty
        // list.
        if (videos == null) {
            return new ArrayList<>();
        }
        return videos;
    }


    /**
     * State 3 skips the put, moves to 2 and only repeats the report; a failed report puts it back
     * at 3. Any other state moves to 1 and puts the compressed file. A successful put moves to 2
     * and reports, a failed report gives 3, and a failed put gives 0.
     */
    private void doNext(final UpLoadVideoInfo video) {
        uploadNotification.show("上传中......");
        if (video.getUploadState() == 3) {
            video.setUploadState(2);
            UploadApi.reportUpload(video, new UploadApi.UploadCallback() {
                @Override
                public void onSuccess(String result) {
                    finishUpload(video);
                    uploadNotification.complete();
                }

                @Override
                public void onError() {
                    uploadError(video, 3);
                }
            });
        } else {
            video.setUploadState(1);
            // The object key is "fastbus/" plus the video name, and the local source is the
            // compressed path set by startUpload.
            PutObjectRequest put = new PutObjectRequest(bucketName, "fastbus/" + video.getVideoName(), video.getVideoUrl());
            put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
                // Kept per request, so every put starts counting from zero.
                int lastPercent = 0;

                @Override
                public void onProgress(PutObjectRequest putObjectRequest, long currentSize, long totalSize) {
                    video.setCurrentSize(currentSize);
                    video.setTotalSize(totalSize);
                    // Float division keeps the fraction, so 3,500,000 of 10,000,000 gives 0.35 *
                    // 100 = 35, where integer division would give 0.
                    int percent = (int) (((float) currentSize / totalSize) * 100);
                    // The notification is redrawn only when the value is at least 2 points above
                    // the last one shown: after 34, the value 35 is skipped and 36 is shown.
                    if (percent - lastPercent >= 2) {
                        uploadNotification.updateProgress(percent);
                        lastPercent = percent;
                        Log.d("aaaaaaaa", lastPercent + "");
                    }
                }
            });


            // The task is kept so onAppExit can cancel the put in flight.
            ossTask = oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {

                @Override
                public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                    Log.d("aaaaa", "上传成功，开始准备通知服务器");
                    // Setting 2 before reporting means a restart turns the job into 3, so the file
                    // is not put again.
                    video.setUploadState(2);
                    UploadApi.reportUpload(video, new UploadApi.UploadCallback() {
                        @Override
                        public void onSuccess(String result) {
                            Log.d("aaaaa", "上传成功，上传到自己服务器成功");
                            finishUpload(video);
                        }

                        @Override
                        public void onError() {
                            Log.d("aaaaa", "上传成功，上传到自己服务器失败");
                            uploadError(video, 3);
                        }
                    });
                }

                @Override
                public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                    // State 0 means a retry redoes the put; the compressed path is kept, so there
                    // is no second compression.
                    uploadError(video, 0);
                    Log.d("aaaaa", "上传到阿里服务器失败");
                    if (serviceException != null) {
                        // 服务异常
                        Log.e("ErrorCode", serviceException.getErrorCode());
                        Log.e("RequestId", serviceException.getRequestId());
                        Log.e("HostId", serviceException.getHostId());
                        Log.e("RawMessage", serviceException.getRawMessage());
                    }
                }
            });


        }
    }

    /**
     * Does nothing unless the given job is the queue head. element() throws when the queue is
     * empty, so callers offer the job first.
     */
    private void startUpload(final UpLoadVideoInfo video) {
        final UpLoadVideoInfo realVideo = queue.element();
        if (video.getDynamicId().equals(realVideo.getDynamicId())) {
            uploadNotification = new UploadNotification(AppInstance.getInstance().getContext());
            uploadNotification.show("压缩中.....");
            // State 3 stays, so doNext only repeats the report.
            if (realVideo.getUploadState() != 3) {
                realVideo.setUploadState(1);
            }
            // With no compressed path yet, FFmpeg writes to the app's external Movies directory
            // under the video name. On success the path is saved, so a later retry skips
            // compression. On failure the job goes to state 0.
            if (realVideo.getVideoUrl() == null) {
                //未压缩
                final String out = AppInstance.getInstance().getContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES) + "/" + realVideo.getVideoName();
                FFMpegOptions options = new FFMpegOptions.Builder()
                        .setInputFile(realVideo.getRealVideoUrl())
                        .setOutputFile(out)
                        .build();
                FFmpegUtils.doCompress(options, new OperationCallback() {
                    @Override
                    public void onComplete(boolean success, Exception error, VideoEvent videoEvent) {
                        if (success) {
                            realVideo.setVideoUrl(out);
                            updateAllVideo();
                            doNext(realVideo);
                        } else {
                            uploadError(realVideo, 0);
                        }
                    }
                });
            } else {
                //已经压缩
                doNext(realVideo);
            }
        }
    }

    /**
     * Writes the whole list each time. An IO failure is only printed, and the in-memory list stays
     * as it is.
     */
    private void updateAllVideo() {
        try {
            ObjectStore.put(saveKey, allVideo);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Posts success, then deletes the compressed file and its thumbnail. String.replace swaps
     * every "mp4" in the path, so "/m/a.mp4" becomes "/m/a.jpg". It then drops the job from the
     * queue and the list, saves, and starts the next head.
     */
    private void finishUpload(UpLoadVideoInfo video) {
        uploadNotification.complete();
        EventBus.getDefault().post(new VideoUploadEvent(video.getDynamicId(), true));
        File videoFile = new File(video.getVideoUrl());
        if (videoFile.exists()) {
            videoFile.delete();
        }
        File thumbFile = new File(video.getVideoUrl().replace("mp4", "jpg"));
        if (thumbFile.exists()) {
            thumbFile.delete();
        }
        // A task removed while it ran is no longer in the queue, so the next item stays.
        queue.remove(video);
        for (UpLoadVideoInfo info : allVideo) {
            // The loop stops right after the remove, so the iterator is not advanced after the
            // list changed.
            if (info.getDynamicId().equals(video.getDynamicId())) {
                allVideo.remove(info);
                break;
            }
        }
        updateAllVideo();
        if (queue.size() > 0) {
            startUpload(queue.element());
        }
    }

    /**
     * The failed job leaves the queue but stays in the list with errorState, 0 or 3, so reUpload
     * can retry it. The next queued job then starts.
     */
    private void uploadError(UpLoadVideoInfo uploadVideoInfo, int errorState) {
        uploadNotification.showFailed("上传失败");
        EventBus.getDefault().post(new VideoUploadEvent(uploadVideoInfo.getDynamicId(), false));
        queue.remove(uploadVideoInfo);
        for (UpLoadVideoInfo video : allVideo) {
            if (video.getDynamicId().equals(uploadVideoInfo.getDynamicId())) {
                video.setUploadState(errorState);
                break;
            }
        }
        updateAllVideo();
        if (queue.size() > 0) {
            startUpload(queue.element());
        }
    }

    /**
     * Cancels only the last put and removes the notification. Job states are not saved here; the
     * constructor fixes states 1 and 2 on the next launch.
     */
    public void onAppExit() {
        if (ossTask != null) {
            ossTask.cancel();
        }
        if (uploadNotification != null) {
            uploadNotification.cancel();
        }
    }


}
