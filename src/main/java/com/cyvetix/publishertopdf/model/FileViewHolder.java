/*
 * Caches the child views of one file row in a RecyclerView list so the adapter can bind them
 * without searching the layout again.
 */
package com.cyvetix.publishertopdf.model;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvetix.publishertopdf.R;

/**
 * The fields are public so the adapter can set text, icons, progress and visibility on them
 * directly.
 */
public class FileViewHolder extends RecyclerView.ViewHolder{

    public ImageView fileIcon;
    public TextView filenameTextView;
    public TextView statusTextView;
    public ProgressBar primaryProgressBar;
    public ProgressBar secondaryProgressBar;
    public ImageView tryAgainIcon;
    public RelativeLayout rootLayout;
    public ImageView dropDownIcon;
    public LinearLayout dropDownLayout;
    public TextView progressBarTextView;

    /**
     * Each view is looked up by id once, when the holder is created; if the inflated layout lacks
     * an id, that field is null.
     */
    public FileViewHolder(View v) {
        super(v);

        filenameTextView = v.findViewById(R.id.filename_textview);
        statusTextView = v.findViewById(R.id.file_status_textview);
        // The primary bar is bound to progress_bar3 and the secondary bar to progress_bar2, so the
        // field names do not follow the id numbers.
        primaryProgressBar = v.findViewById(R.id.progress_bar3);
        secondaryProgressBar = v.findViewById(R.id.progress_bar2);
        fileIcon = v.findViewById(R.id.file_icon);
        tryAgainIcon = v.findViewById(R.id.try_again);
        rootLayout = v.findViewById(R.id.root_recycler_view);
        dropDownIcon = v.findViewById(R.id.drop_down_icon);
        dropDownLayout = v.findViewById(R.id.drop_down_layout);
        progressBarTextView = v.findViewById(R.id.progress_bar_text);
    }
}
