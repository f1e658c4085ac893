/*
 * Applies fixed left, top and right offsets to every item, plus a bottom offset on every item
 * except the one at position 0.
 */
package com.aldatro.bus.sns.ui.activity;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private int bottom;
    private int top;
    private int left;
    private int right;

    public SpacingItemDecoration(int space) {
        this.left = space;
        this.top = space;
        this.right = space;
        this.bottom = space;
    }

    public SpacingItemDecoration(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public void getItemOffsets(Rect outRect, int position, RecyclerView parent) {
        outRect.left = left;
        outRect.top = top;
        outRect.right = right;
        if (position == 0) {
            outRect.bottom = 0;
        } else {
            outRect.bottom = bottom;
        }
    }
}
