package com.valleno.core.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.valleno.core.R;

/**
 * An incoming call: accept (yes) or refuse (no). Either button calls the listener and then closes
 * the dialog; it cannot be cancelled otherwise, so the caller always gets an answer and the ring
 * stops. Call builder() before the other methods.
 */
public class CallDialog {
    private Context context;
    private Dialog dialog;
    private TextView tv_message;

    private OnListCkListener onListCkListener;

    public CallDialog(Context context) {
        this.context = context;
    }

    public CallDialog builder() {
        View v = LayoutInflater.from(context).inflate(R.layout.mhd_dialog_call, null);
        tv_message = v.findViewById(R.id.tv_message);
        v.findViewById(R.id.tv_yes).setOnClickListener(v1 -> {
            if (onListCkListener != null) {
                onListCkListener.onYesListener();
            }
            dismiss();
        });
        v.findViewById(R.id.tv_no).setOnClickListener(v1 -> {
            if (onListCkListener != null) {
                onListCkListener.onNoListener();
            }
            dismiss();
        });

        dialog = new Dialog(context, R.style.matchDialog);
        dialog.setContentView(v);
        dialog.setCancelable(false);
        return this;
    }

    public CallDialog setMessage(String message) {
        tv_message.setText(message);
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
    }

    public interface OnListCkListener {
        void onYesListener();

        void onNoListener();
    }
}
