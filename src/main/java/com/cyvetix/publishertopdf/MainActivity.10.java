package com.cyvetix.publishertopdf;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MainActivity extends AppCompatActivity {

    // Binds the row views of the file list.
    class RecyclerViewHolder extends RecyclerView.ViewHolder {
        private TextView mFileNameTextView;
        private TextView mFileStatusTextView;
        private ProgressBar mProgressBar;
        private ProgressBar mProgressBar2;
        private ImageView mImageView;
        private RelativeLayout mRelativeLayout;
        private ImageView mDropDownMenuImageView;
        private ImageView mDropDownImageClicked;
        private LinearLayout mLinearLayoutDropDownMenu;
        private TextView mProgressBarText;
        private ImageView mTryAgain;

        public RecyclerViewHolder(View itemView) {
            super(itemView);
            mFileNameTextView = (TextView) itemView.findViewById(R.id.filename_textview);
            mFileStatusTextView = (TextView) itemView.findViewById(R.id.file_status_textview);
            mProgressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar3);
            mProgressBar2 = (ProgressBar) itemView.findViewById(R.id.progress_bar2);
            mImageView = (ImageView) itemView.findViewById(R.id.file_icon);
            mProgressBarText = (TextView) itemView.findViewById(R.id.progress_bar_text);
            mTryAgain = (ImageView) itemView.findViewById(R.id.try_again);

            mRelativeLayout = (RelativeLayout) itemView.findViewById(R.id.root_recycler_view);

            mDropDownMenuImageView = (ImageView) itemView.findViewById(R.id.drop_down_icon);
            mDropDownImageClicked = (ImageView) itemView.findViewById(R.id.clicked_drodown_menu);
            mLinearLayoutDropDownMenu = (LinearLayout) itemView.findViewById(R.id.drop_down_layout);

        }
    }

}
