/*
 * Lists local videos in a four-column grid and lets the user select one. Selection is tracked in
 * selectedVideo and selectedHolder, shows the updateView overlay, and enables the upload text only
 * for durations from 1 ms to 60 s. Uploading posts a VideoEvent and finishes; the edit action
 * opens VideoEditActivity instead. The activity stays registered on EventBus from onCreate to
 * onDestroy, so any VideoEvent or VideoCutEvent posted meanwhile closes it.
 */
package com.aldatro.bus.sns.ui.activity;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.drakeet.multitype.MultiTypeAdapter;

import com.evvenix.bean.VideoInfo;
import com.evvenix.ui.BaseActivity;
import com.evvenix.utils.ActivityLauncher;
import com.evvenix.utils.LocalVideoLoader;
import com.evvenix.video.capture.event.VideoCutEvent;
import com.evvenix.video.capture.event.VideoEvent;
import com.evvenix.video.capture.ui.activity.VideoEditActivity;
import com.aldatro.bus.sns.R;
import com.aldatro.bus.sns.ui.adapter.VideoAdapter;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VideoChooseActivity extends BaseActivity {

    private RelativeLayout updateView;
    private LocalVideoLoader videoLoader;
    private ProgressBar progressBar;
    private RecyclerView videoList;
    private MultiTypeAdapter adapter;

    private VideoInfo selectedVideo;
    /**
     * Kept so that the previous cell's check icon can be reset when another video is chosen or the
     * overlay is dismissed.
     */
    private VideoAdapter.VideoViewHolder selectedHolder;
    private TextView uploadText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_video);
        EventBus.getDefault().register(this);
        initViews();
        // Runs after initViews because the load callback uses progressBar and videoList.
        loadVideos();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The loader only exists once loadVideos has run, hence the null check before release.
        if (videoLoader != null) {
            videoLoader.release();
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * 加载视频
     */
    private void loadVideos() {
        videoLoader = new LocalVideoLoader(this);
        videoLoader.setOnLoadListener(new LocalVideoLoader.OnLoadListener() {
            @Override
            public void onLoaded(List<VideoInfo> videoList) {
                progressBar.setVisibility(View.GONE);
                showVideos(videoList);
            }
        });
        videoLoader.load();
    }

    /**
     * 初始化UI
     */
    private void initViews() {
        setActionBar();
        mActionBar.setTitle("相册");

        updateView = findViewById(R.id.update_view);
        progressBar = findViewById(R.id.progressbar);
        videoList = findViewById(R.id.video_list);
        uploadText = findViewById(R.id.uploadText);
        updateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the overlay and clears the check icon, but selectedVideo stays set, so the
                // upload actions still refer to it.
                view.setVisibility(View.GONE);
                if (selectedHolder != null) {
                    selectedHolder.checkView.setImageResource(com.evvenix.support.lib.album.R.drawable.album_photo_unselect);
                }
            }
        });
    }

    public void onChooseLayoutClick(View v) {
    }

    public void onUpLoadClickAfterEdit(View v) {
        if (selectedVideo != null) {
            // Does nothing until a video has been selected; the editor is started with 0 and the
            // video's path.
            ActivityLauncher.start(VideoChooseActivity.this, VideoEditActivity.createIntent(VideoChooseActivity.this, 0, selectedVideo.getVideoPath()));
        }
    }

    public void onUpLoadClick(View v) {
        if (selectedVideo != null) {
            // Subscribers receive the chosen video's path and thumbnail path; the screen closes
            // right after.
            final VideoEvent event = new VideoEvent(selectedVideo.getVideoPath(), null, selectedVideo.getVideoImagePath(), true);
            EventBus.getDefault().post(event);
            finish();
        }
    }

    /**
     * 显示视频
     *
     * @param videos
     */
    private void showVideos(List<VideoInfo> videos) {
        adapter = new MultiTypeAdapter();
        VideoAdapter videoAdapter = new VideoAdapter();
        videoAdapter.setOnVideoSelectListener(new VideoAdapter.OnVideoSelectListener() {
            @Override
            public void onVideoSelected(VideoInfo video, VideoAdapter.VideoViewHolder holder) {
                selectedVideo = video;
                updateView.setVisibility(View.VISIBLE);
                // Single selection: the earlier cell's icon is reset before the new cell is marked
                // and stored.
                if (selectedHolder != null) {
                    selectedHolder.checkView.setImageResource(com.evvenix.support.lib.album.R.drawable.album_photo_unselect);
                }
                holder.checkView.setImageResource(com.evvenix.support.lib.album.R.drawable.album_photo_select);
                selectedHolder = holder;

                Log.d("aaaaa", selectedVideo.getVideoDuration() + "      ");
                // Example: 45000 ms enables upload, 60000 ms still enables it, and 60001 ms or a
                // duration of 0 disables it.
                if (selectedVideo.getVideoDuration() > 60 * 1000 || selectedVideo.getVideoDuration() == 0) {
                    uploadText.setEnabled(false);
                } else {
                    uploadText.setEnabled(true);
                }
            }
        });
        adapter.register(VideoInfo.class, videoAdapter);
        videoList.setLayoutManager(new GridLayoutManager(VideoChooseActivity.this, 4));
        videoList.setAdapter(adapter);
        adapter.setItems(videos);
        adapter.notifyDataSetChanged();

    }

    /**
     * MAIN thread mode makes finish run on the UI thread whatever thread posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVideoEvent(final VideoEvent event) {
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVideoCutEvent(final VideoCutEvent event) {
        finish();
    }

}
