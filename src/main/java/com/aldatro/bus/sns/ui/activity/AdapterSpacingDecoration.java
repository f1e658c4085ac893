/*
 * Sets per-item spacing for a RecyclerView. Every item gets the configured left, right and bottom
 * offsets. The first item, or the first two when includeHeader is set, gets no top offset. Other
 * items get the configured top offset, except when the item and the one before it both have view
 * type 4 in the HeaderAdapter; then dividerHeight replaces the top offset.
 */
package com.aldatro.bus.sns.ui.activity;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.aldatro.bus.sns.ui.adapter.HeaderAdapter;

/**
 * <code>AdapterSpacingDecoration</code>通用适配器的元素间隔管理
 */
public class AdapterSpacingDecoration extends RecyclerView.ItemDecoration {
    private static final String TAG = AdapterSpacingDecoration.class.getSimpleName();

    /**
     * 分割线高度
     */
    private int dividerHeight;
    /**
     * 分割线Drawable
     */
    private Drawable divider;
    private int bottom;
    private int top;
    private int left;
    private int right;
    /**
     * Dereferenced for every item past the leading ones, so setAdapter has to be called before the
     * list is laid out.
     */
    private HeaderAdapter adapter;
    /**
     * When true, adapter positions are one ahead of the data positions passed to the adapter, and
     * position 1 is treated like the first item.
     */
    private boolean includeHeader;

    public AdapterSpacingDecoration(int space) {
        this.left = space;
        this.top = space;
        this.right = space;
        this.bottom = space;
    }

    public AdapterSpacingDecoration(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public void setAdapter(HeaderAdapter adapter) {
        this.adapter = adapter;
    }

    public void setIncludeHeader(boolean includeHeader) {
        this.includeHeader = includeHeader;
    }

    /**
     * The height becomes the whole top gap between two adjacent type-4 items, in place of the
     * normal top offset; zero or a negative value gives no gap.
     */
    public void setDivider(Drawable drawable, int height) {
        this.divider = drawable;
        dividerHeight = height;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        final int position = parent.getChildAdapterPosition(view);

        // && binds tighter than ||, so this reads as position 0, or includeHeader together with
        // position 1.
        if (position == 0 || includeHeader && position == 1) {
            outRect.left = left;
            outRect.top = 0;
            outRect.right = right;
            outRect.bottom = bottom;
        } else {
            outRect.left = left;
            outRect.top = top;
            outRect.right = right;
            outRect.bottom = bottom;

            // Example: with includeHeader set, adapter position 5 maps to data position 4, and
            // data positions 4 and 3 are then checked for type 4.
            int dataPosition = position;
            if (includeHeader) {
                dataPosition = position - 1;
            }
            // 相邻两个类型为4的元素之间使用分割线高度作为间隔
            if (adapter.getItemViewType(dataPosition) == 4) {
                if (adapter.getItemViewType(dataPosition - 1) == 4) {
                    // Example: with top 20 and dividerHeight 2, a type-4 item that follows another
                    // type-4 item gets a top offset of 2 rather than 20; with dividerHeight 0 it
                    // gets 0.
                    outRect.top = dividerHeight > 0 ? dividerHeight : 0;
                }
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
    }
}
