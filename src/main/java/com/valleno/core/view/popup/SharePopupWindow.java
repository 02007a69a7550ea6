/*
 * Shows a full-width bottom popup holding a room's title, note and link. The owner fills these
 * through the three setters. share() and copy() read the texts back from the TextViews, so they
 * send whatever the setters last set, or empty text if a setter was never called. Both actions
 * close the popup afterwards.
 */
package com.valleno.core.view.popup;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.valleno.core.R;

/**
 * Bottom panel sharing the room: its name, note and link, a share button (the system chooser,
 * shown only when the room's showAndroidShare is "1") and a copy-link button.
 */
public class SharePopupWindow extends PopupWindow {
    private Activity activity;
    private TextView tv_title;
    private TextView tv_content;
    private TextView tv_url;

    public SharePopupWindow(Activity activity, String showAndroidShare) {
        // The content view is inflated with no parent; the popup itself fixes the size to full
        // width and wrap-content height.
        super(LayoutInflater.from(activity).inflate(R.layout.mhd_popup_share, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.activity = activity;
        View v = getContentView();
        tv_title = v.findViewById(R.id.tv_title);
        tv_content = v.findViewById(R.id.tv_content);
        tv_url = v.findViewById(R.id.tv_url);
        View tv_share = v.findViewById(R.id.tv_share);
        // Any value other than exactly "1", including null, hides the share button, and only copy
        // and cancel remain.
        tv_share.setVisibility("1".equals(showAndroidShare) ? View.VISIBLE : View.GONE);
        tv_share.setOnClickListener(v1 -> share());
        v.findViewById(R.id.tv_copy).setOnClickListener(v1 -> copy());
        v.findViewById(R.id.tv_no).setOnClickListener(v1 -> dismiss());
    }

    public void setTitle(String title) {
        tv_title.setText(title);
    }

    public void setContent(String content) {
        tv_content.setText(content);
    }

    public void setUrl(String url) {
        tv_url.setText(url);
    }

    /**
     * Sends title, note and link as plain text through the system chooser.
     */
    private void share() {
        String title = tv_title.getText().toString();
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, title);
        // The three texts are joined by newlines. For example, title "Board Meeting", note
        // "Weekly" and a link become "Board Meeting\nWeekly\n" followed by the link.
        send.putExtra(Intent.EXTRA_TEXT, title + "\n" + tv_content.getText() + "\n" + tv_url.getText());
        // The room title also serves as the chooser's heading.
        activity.startActivity(Intent.createChooser(send, title));
        dismiss();
    }

    private void copy() {
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Only the link is copied, under the clip label "url", and a toast confirms it.
        cm.setPrimaryClip(ClipData.newPlainText("url", tv_url.getText()));
        Toast.makeText(activity, R.string.dlg_share_copied, Toast.LENGTH_SHORT).show();
        dismiss();
    }
}
