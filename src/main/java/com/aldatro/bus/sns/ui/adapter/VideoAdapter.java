package com.aldatro.bus.sns.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldatro.bus.sns.R;
import com.evvenix.ImageOptions;
import com.evvenix.bean.VideoInfo;
import com.evvenix.glide.wrapper.core.ImageLoadManager;

import java.util.Locale;

import me.drakeet.multitype.ItemViewBinder;

/**
 * Shows a video's thumbnail, its duration as m:ss and a check mark; a tap selects it.
 */
public class VideoAdapter extends ItemViewBinder<VideoInfo, VideoAdapter.VideoViewHolder> {
    private OnVideoSelectListener listener;

    public void setOnVideoSelectListener(OnVideoSelectListener listener) {
        this.listener = listener;
    }

    @Override
    protected VideoViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return new VideoViewHolder(inflater.inflate(R.layout.item_media, parent, false));
    }

    @Override
    protected void onBindViewHolder(final VideoViewHolder holder, final VideoInfo video) {
        ImageLoadManager.getInstance().loadImage(holder.itemView.getContext(), video.getVideoImagePath(),
                holder.imageView, ImageOptions.avatar);
        long seconds = video.getVideoDuration() / 1000;
        holder.durationView.setText(String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
        holder.checkView.setImageResource(R.drawable.album_photo_unselect);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onVideoSelected(video, holder);
                }
            }
        });
    }

    public static class VideoViewHolder extends RecyclerView.ViewHolder {
        public final ImageView checkView;
        final ImageView imageView;
        final TextView durationView;

        VideoViewHolder(View itemView) {
            super(itemView);
            checkView = itemView.findViewById(R.id.media_check);
            imageView = itemView.findViewById(R.id.media_image);
            durationView = itemView.findViewById(R.id.media_duration);
        }
    }

    public interface OnVideoSelectListener {
        void onVideoSelected(VideoInfo video, VideoViewHolder holder);
    }
}
