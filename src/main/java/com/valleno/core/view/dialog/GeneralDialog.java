/*
 * A two-step dialog. The constructor only stores the context; builder() inflates the layout named
 * by layout() and wires both buttons; setMessage and show then use what builder() made. A subclass
 * changes the look by overriding layout(), and that layout must contain tv_message, tv_yes and
 * tv_no. The listener is read when a button is clicked, so it may be set before or after
 * builder().
 */
package com.valleno.core.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.valleno.core.R;

/**
 * A yes/no question. Either button calls the listener and then closes the dialog. Call builder()
 * before the other methods.
 */
public class GeneralDialog {
    private Context context;
    /**
     * Package-private so that a subclass's builder() can change it after calling super.builder(),
     * as CallDialog does with setCancelable(false).
     */
    Dialog dialog;
    private TextView tv_message;

    private OnListCkListener onListCkListener;

    public GeneralDialog(Context context) {
        this.context = context;
    }

    public GeneralDialog builder() {
        View v = LayoutInflater.from(context).inflate(layout(), null);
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
        return this;
    }

    int layout() {
        return R.layout.mhd_dialog_general;
    }

    public GeneralDialog setMessage(String message) {
        // tv_message is set only in builder(), so calling this first throws a
        // NullPointerException.
        tv_message.setText(message);
        return this;
    }

    public void setOnListCkListener(OnListCkListener l) {
        this.onListCkListener = l;
    }

    public void show() {
        // Before builder() has run, both show and dismiss quietly do nothing.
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
