/*
 * Shows a sign-in prompt with a confirm button, two close controls and an optional countdown that
 * closes the dialog when it runs out. Callers chain builder(), then optionally setClear() and
 * initTime(), then show(). builder() must come first because it creates the dialog and the views
 * the other calls touch. Confirming notifies the registered listener before closing.
 */
package com.valleno.core.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.CountDownTimer;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.TextView;

import com.valleno.core.R;

public class SignInDialog implements View.OnClickListener {
    private Context context;
    private Dialog dialog;
    private RadioButton tv_yes;
    private RadioButton iv_clear;
    private RadioButton tv_no;
    private TextView tv_time;
    private CountDownTimer timer;
    private Display display;
    private TextView tv_countdown;

    /**
     * Notified only by the confirm button, never by the close controls or the timer.
     */
    private OnListCkListener onListCkListener;

    public SignInDialog(Context context) {
        this.context = context;
        display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
    }

    public SignInDialog builder() {
        View v = LayoutInflater.from(context).inflate(R.layout.mhd_dialog_sign_in, null);
        tv_yes = v.findViewById(R.id.tv_sign_in);
        iv_clear = v.findViewById(R.id.iv_clear);
        tv_no = v.findViewById(R.id.tv_no);
        tv_time = v.findViewById(R.id.tv_time);
        tv_countdown = v.findViewById(R.id.tv_countdown);

        // Appends a full-width colon so the label reads as a prefix to the seconds shown in
        // tv_time.
        tv_countdown.setText(context.getString(R.string.countdown)+"：");

        tv_no.setOnClickListener(this);
        iv_clear.setOnClickListener(this);

        tv_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onListCkListener != null) {
                    onListCkListener.onCkListener();
                }
                // Goes through dismiss() rather than dialog.dismiss(), so a running countdown is
                // also cancelled.
                dismiss();
            }
        });

        dialog = new Dialog(context, R.style.matchDialog);
        dialog.setContentView(v);
        return this;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_no) {
            dialog.dismiss();
        } else if (v.getId() == R.id.iv_clear) {
            dialog.dismiss();
        }

    }

    /**
     * Takes seconds, not milliseconds: a time of 30 runs a 30000 ms timer that ticks every 1000
     * ms. Ticks write to tv_time, so builder() must have run first.
     */
    public SignInDialog initTime(long time) {
        timer = new CountDownTimer(time * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, so 9500 ms left shows as 9.
                tv_time.setText(millisUntilFinished / 1000 + "");
            }

            @Override
            public void onFinish() {
                dismiss();
            }
        };
        // Starts counting at once, not when show() is called.
        timer.start();
        return this;
    }

    public void setOnListCkListener(OnListCkListener l) {
        this.onListCkListener = l;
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

        if (timer != null) {
            timer.cancel();
        }
    }

    public SignInDialog setClear(boolean isCan) {
        dialog.setCancelable(isCan);
        return this;
    }

    public interface OnListCkListener {
        void onCkListener();
    }
}
