/*
 * Shows an update prompt sized to three quarters of the screen width, with an update button and a
 * close icon. builder() must run before setMessage() or setCancelableNo(), since it creates the
 * dialog and finds the views they use. The update button notifies the listener and then closes.
 */
package com.valleno.core.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valleno.core.R;

public class UpdateDialog {
    private Context context;
    private Dialog dialog;
    TextView tv_message, tv_update;
    LinearLayout ll_update, lLayout_bg;
    ImageView iv_clear;

    private Display display;
    /**
     * Receives update taps only; closing by the icon or by cancelling is not reported.
     */
    private OnClickListener onClickListener;

    public UpdateDialog(Context context) {
        this.context = context;
        display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }


    public UpdateDialog builder() {
        View v = LayoutInflater.from(context).inflate(R.layout.mhd_dialog_update, null);
        ll_update = v.findViewById(R.id.ll_update);
        tv_update = v.findViewById(R.id.tv_update);
        tv_message = v.findViewById(R.id.tv_message);

        iv_clear = v.findViewById(R.id.iv_clear);

        tv_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickListener != null) {
                    onClickListener.onClickUpdate();
                }
                // Closes after notifying, so the listener runs while the dialog is still showing.
                dismiss();
            }
        });

        iv_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        lLayout_bg = v.findViewById(R.id.lLayout_bg);

        dialog = new Dialog(context, R.style.matchDialog);
        dialog.setContentView(v);
        /**如果希望从顶部弹出另外再加上如下代码 **/
        dialog.getWindow().setWindowAnimations(R.style.dialogStyleTopFade);

        // The content width is taken from the display: on a 1080-pixel-wide screen it becomes 810
        // pixels, and the height wraps the content.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                (int) (display.getWidth() * 0.75), FrameLayout.LayoutParams.WRAP_CONTENT);
        lLayout_bg.setLayoutParams(params);
        return this;
    }

    public void show() {
        if (dialog != null) {
            dialog.show();
        }
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }


    public UpdateDialog setMessage(String content) {
        // Needs builder() first, since tv_message is found there.
        tv_message.setText(content);
        return this;
    }

    /**
     * Sets whether the dialog can be cancelled and, when it can, shows the close icon. Passing
     * false leaves the icon's visibility as it was.
     */
    public UpdateDialog setCancelableNo(boolean isCan) {
        this.dialog.setCancelable(isCan);
        if (isCan) {
            iv_clear.setVisibility(View.VISIBLE);
        }
        return this;
    }

    public void setOnClickListener(OnClickListener listener) {
        this.onClickListener = listener;
    }

    public interface OnClickListener {
        void onClickUpdate();
    }

}
