package com.valleno.core.view.dialog;

import android.content.Context;

import com.valleno.core.R;

/**
 * An incoming call: accept (yes) or refuse (no). Either button calls the listener and then closes
 * the dialog; it cannot be cancelled otherwise, so the caller always gets an answer and the ring
 * stops. Call builder() before the other methods.
 */
public class CallDialog extends GeneralDialog {

    public CallDialog(Context context) {
        super(context);
    }

    @Override
    public CallDialog builder() {
        super.builder();
        dialog.setCancelable(false);
        return this;
    }

    @Override
    int layout() {
        return R.layout.mhd_dialog_call;
    }

    public interface OnListCkListener extends GeneralDialog.OnListCkListener {
    }
}
