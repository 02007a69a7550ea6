package com.valleno.core.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The room's scrolling subtitle: a one-line TextView whose text runs as a marquee.
 * setContent may be called from any thread.
 */
public class MarqueeUtil extends TextView {

    public MarqueeUtil(Context context) {
        super(context);
        init();
    }

    public MarqueeUtil(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        setMarqueeRepeatLimit(-1);
        setSelected(true);
    }

    public void setContent(String content) {
        new Handler(Looper.getMainLooper()).post(() -> {
            setText(content);
            setSelected(true);
        });
    }
}
