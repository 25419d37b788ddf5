/*
 * Wraps a header row view for a RecyclerView without looking up or binding any child views;
 * newInstance only calls the constructor.
 */
package com.syvolin.mobileapp.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ZoneHeaderViewHolder extends RecyclerView.ViewHolder{

    private View view;

    public ZoneHeaderViewHolder(View itemView) {
        super(itemView);
    }

    public static ZoneHeaderViewHolder newInstance(View itemView) {
        return new ZoneHeaderViewHolder(itemView);
    }
}
