/*
 * Lays out a real RecyclerView with five typed items and reads back the insets each decoration
 * gives. Left, right and bottom are checked in place, and tops are compared as a list. TYPES fixes
 * the view type of each position, so the list's adapter and the decoration's own adapter agree on
 * it.
 */
package com.aldatro.bus.sns.ui.activity;

import android.app.Activity;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.aldatro.bus.sns.ui.adapter.HeaderAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SpacingDecorationTest {
    /**
     * View type per position: 0 at the head, then 4, 4, 1, 4.
     */
    private static final int[] TYPES = {0, 4, 4, 1, 4};

    /**
     * Each item is a fixed 100 by 10 view, so all five fit in the 1000-pixel-high list and child
     * index equals adapter position.
     */
    private static class TypedAdapter extends HeaderAdapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = new View(parent.getContext());
            view.setLayoutParams(new RecyclerView.LayoutParams(100, 10));
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return TYPES.length;
        }

        @Override
        public int getItemViewType(int position) {
            return TYPES[position];
        }
    }

    /** The tops that a laid-out list gives its items. */
    private static int[] tops(RecyclerView.ItemDecoration decoration, int[] sides) {
        // A fresh activity for each call, so the two lists in one test share nothing.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new TypedAdapter());
        list.addItemDecoration(decoration);
        activity.setContentView(list);
        // Explicit measure and layout make the list place its children without a frame loop.
        list.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 500, 1000);
        int[] tops = new int[TYPES.length];
        Rect rect = new Rect();
        for (int i = 0; i < tops.length; i++) {
            // Fills rect with the summed insets of every decoration for that child.
            list.getLayoutManager().calculateItemDecorationsForChild(list.getChildAt(i), rect);
            tops[i] = rect.top;
            assertEquals(sides[0], rect.left);
            assertEquals(sides[1], rect.right);
            // sides holds left, right, the bottom for position 0, and the bottom for the rest.
            assertEquals(i == 0 ? sides[2] : sides[3], rect.bottom);
        }
        return tops;
    }

    private static AdapterSpacingDecoration adapterSpacing(boolean includeHeader) {
        AdapterSpacingDecoration decoration = new AdapterSpacingDecoration(1, 2, 3, 4);
        // The decoration reads view types from its own adapter, here another TypedAdapter over the
        // same TYPES.
        decoration.setAdapter(new TypedAdapter());
        decoration.setDivider(null, 7);
        decoration.setIncludeHeader(includeHeader);
        return decoration;
    }

    @Test
    public void adapterSpacingTopsFollowPositionAndType() {
        int[] sides = {1, 3, 4, 4};
        // With includeHeader set, the tops move one position down: 2 and 7 go from positions 1 and
        // 2 to positions 2 and 3, and position 1 gets 0.
        assertEquals("[0, 2, 7, 2, 2]", java.util.Arrays.toString(tops(adapterSpacing(false), sides)));
        assertEquals("[0, 0, 2, 7, 2]", java.util.Arrays.toString(tops(adapterSpacing(true), sides)));
    }

    @Test
    public void spacingItemBottomIsZeroAtPositionZeroOnly() {
        // Every item gets top, left and right 5; bottom is 0 at position 0 and 5 elsewhere.
        assertEquals("[5, 5, 5, 5, 5]", java.util.Arrays.toString(tops(new SpacingItemDecoration(5), new int[]{5, 5, 0, 5})));
    }
}
