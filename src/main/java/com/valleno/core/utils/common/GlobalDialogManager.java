package com.valleno.core.utils.common;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;

/**
 * The one loading dialog shown while the login runs. show() is called on the main thread;
 * dismiss() may be called from any thread, more than once, and when nothing shows.
 */
public class GlobalDialogManager {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LoadingDialog dialog;

    public static GlobalDialogManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        private static final GlobalDialogManager INSTANCE = new GlobalDialogManager();
    }

    private GlobalDialogManager() {
    }

    /** Shows the loading dialog over the screen that owns fragmentManager. */
    public void show(FragmentManager fragmentManager) {
        dismissNow();
        dialog = new LoadingDialog();
        fragmentManager.beginTransaction().add(dialog, "GlobalDialogManager").commitAllowingStateLoss();
    }

    public void dismiss() {
        mainHandler.post(this::dismissNow);
    }

    private void dismissNow() {
        if (dialog != null) {
            dialog.dismissAllowingStateLoss();
            dialog = null;
        }
    }

    /** A spinner in a plain dialog. */
    public static class LoadingDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = new Dialog(getActivity());
            dialog.setContentView(new ProgressBar(getActivity()));
            return dialog;
        }
    }
}
