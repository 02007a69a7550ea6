package com.valleno.core.utils;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Click listener that tells one tap from two: a second tap within 300 ms is a double click,
 * otherwise the single click fires 300 ms after the tap.
 */
public abstract class DoubleClickListener implements View.OnClickListener {

    private static final long DOUBLE_CLICK_TIME = 300;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pendingSingleClick;

    public abstract void onSingleClick(View view);

    public abstract void onDoubleClick(View view);

    @Override
    public void onClick(View view) {
        if (pendingSingleClick != null) {
            handler.removeCallbacks(pendingSingleClick);
            pendingSingleClick = null;
            onDoubleClick(view);
        } else {
            pendingSingleClick = () -> {
                pendingSingleClick = null;
                onSingleClick(view);
            };
            handler.postDelayed(pendingSingleClick, DOUBLE_CLICK_TIME);
        }
    }
}
