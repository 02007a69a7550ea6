// Stand-in for PhotoView 2.x (not served): the tap callback of PhotoView.
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

public interface OnPhotoTapListener {
    /** x and y are relative to the view, 0..1. */
    void onPhotoTap(ImageView view, float x, float y);
}
