package com.aldatro.bus.sns.ui.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.aldatro.bus.sns.R;
import com.evvenix.ImageOptions;
import com.evvenix.glide.wrapper.core.ImageLoadManager;
import com.evvenix.ui.BaseActivity;
import com.evvenix.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of the device's photos, newest first. At most the "max_pic" extra of them can be picked;
 * confirm returns their paths as "image_path_array".
 */
public class PhotoChooseActivity extends BaseActivity {
    private final List<String> photos = new ArrayList<>();
    private final ArrayList<String> selected = new ArrayList<>();
    private int maxPic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_photo);
        setActionBar();
        mActionBar.setTitle("选择照片");
        maxPic = getIntent().getIntExtra("max_pic", 1);
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                photos.add(cursor.getString(0));
            }
            cursor.close();
        }
        GridView grid = findViewById(R.id.photo_grid);
        grid.setAdapter(new PhotoAdapter());
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = photos.get(position);
                if (selected.contains(path)) {
                    selected.remove(path);
                } else if (selected.size() < maxPic) {
                    selected.add(path);
                } else {
                    ToastUtil.show(PhotoChooseActivity.this, "最多选择" + maxPic + "张");
                    return;
                }
                ((BaseAdapter) parent.getAdapter()).notifyDataSetChanged();
            }
        });
        findViewById(R.id.photo_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putStringArrayListExtra("image_path_array", selected));
                finish();
            }
        });
    }

    private class PhotoAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Object getItem(int position) {
            return photos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.item_media, parent, false);
                view.findViewById(R.id.media_duration).setVisibility(View.GONE);
            }
            String path = photos.get(position);
            ImageLoadManager.getInstance().loadImage(PhotoChooseActivity.this, path,
                    (ImageView) view.findViewById(R.id.media_image), ImageOptions.avatar);
            ((ImageView) view.findViewById(R.id.media_check)).setImageResource(selected.contains(path)
                    ? R.drawable.album_photo_select : R.drawable.album_photo_unselect);
            return view;
        }
    }
}
