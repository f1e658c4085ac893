package com.aldatro.bus.sns.ui.adapter;

import android.support.v7.widget.RecyclerView;

/**
 * A RecyclerView adapter whose first item may be a header. AdapterSpacingDecoration reads its
 * view types.
 */
public abstract class HeaderAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
}
