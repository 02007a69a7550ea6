/*
 * Click handler for a stream's name label in the mixed view. A double click records the view's
 * transition name as the stream to zoom, stores this user's name and asks the video fragment to
 * show the zoomed subscription. A single click shows the control bar.
 */
package com.valleno.core.activity;

import android.view.View;

import com.valleno.core.utils.DoubleClickListener;

class MixedStreamNameClickListener extends DoubleClickListener {
    final HomeActivity activity;
    final String userName;

    MixedStreamNameClickListener(HomeActivity activity, String userName) {
        this.activity = activity;
        this.userName = userName;
    }

    @Override
    public void onDoubleClick(View view) {
        if (this.activity.videoFragment != null) {
            this.activity.zoomStreamID = view.getTransitionName();
            this.activity.zoomUserName = this.userName;
            this.activity.videoFragment.showZoomSubscribe();
        }

    }

    @Override
    public void onSingleClick(View view) {
        this.activity.showControlBar();
    }
}
