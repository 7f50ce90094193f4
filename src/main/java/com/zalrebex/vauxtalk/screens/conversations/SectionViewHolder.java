/*
 * Finds the section title view of a RecyclerView header row once, by id, when the holder is built.
 */
package com.zalrebex.vauxtalk.screens.conversations;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zalrebex.vauxtalk.R;

/**
 * ViewHolder that represents a section element of RecyclerView.
 */

public class SectionViewHolder extends RecyclerView.ViewHolder {
    public TextView sectionName;

    public SectionViewHolder(View v) {
        super(v);
        sectionName = (TextView)v.findViewById(R.id.section_name);
    }
}
