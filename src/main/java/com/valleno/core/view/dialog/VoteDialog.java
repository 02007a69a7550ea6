package com.valleno.core.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.valleno.core.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A room vote. It reads a "vote" command, {o: {act, vote: {id, title, options: [text…],
 * voteUserID, results: [count…]}}}: initContent() offers the options (one may be chosen),
 * initResult() shows each option with its count instead. Submit hands the listener
 * {act: "okVote", voteID, voteOption: the chosen option's text} and the vote's options (a JSON
 * array); close (shown with the result) calls clear() and closes. Call builder() before the other
 * methods.
 */
public class VoteDialog {
    private Activity context;
    private Dialog dialog;
    private TextView tv_title;
    private RadioGroup rg_options;
    private TextView tv_result;
    private TextView tv_yes;
    private TextView tv_no;
    private JSONObject vote = new JSONObject();

    private OnListCkListener onListCkListener;

    public VoteDialog(Activity context) {
        this.context = context;
    }

    public VoteDialog builder() {
        View v = LayoutInflater.from(context).inflate(R.layout.mhd_dialog_vote, null);
        tv_title = v.findViewById(R.id.tv_title);
        rg_options = v.findViewById(R.id.rg_options);
        tv_result = v.findViewById(R.id.tv_result);
        tv_yes = v.findViewById(R.id.tv_yes);
        tv_no = v.findViewById(R.id.tv_no);

        // Nothing chosen: nothing happens and the dialog stays open.
        tv_yes.setOnClickListener(v1 -> {
            int index = rg_options.indexOfChild(rg_options.findViewById(rg_options.getCheckedRadioButtonId()));
            if (index < 0 || onListCkListener == null) {
                return;
            }
            JSONArray options = vote.optJSONArray("options");
            JSONObject data = new JSONObject();
            try {
                data.put("act", "okVote");
                data.put("voteID", vote.optString("id"));
                data.put("voteOption", options.optString(index));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            onListCkListener.confirm(data, options.toString());
        });
        tv_no.setOnClickListener(v1 -> {
            if (onListCkListener != null) {
                onListCkListener.clear();
            }
            dismiss();
        });

        dialog = new Dialog(context, R.style.matchDialog);
        dialog.setContentView(v);
        return this;
    }

    public void setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
    }

    /**
     * Shows the title and one choice per option of the message's vote.
     */
    public void initContent(String editRoom) {
        try {
            vote = new JSONObject(editRoom).getJSONObject("o").getJSONObject("vote");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        tv_title.setText(vote.optString("title"));
        rg_options.removeAllViews();
        JSONArray options = vote.optJSONArray("options");
        for (int i = 0; options != null && i < options.length(); i++) {
            RadioButton rb = new RadioButton(context);
            rb.setId(View.generateViewId());
            rb.setText(options.optString(i));
            rg_options.addView(rb);
        }
    }

    /**
     * Replaces the choices with "option: count" lines and the submit button with close. Call
     * after initContent() with the same message.
     */
    public void initResult(String editRoom) {
        StringBuilder sb = new StringBuilder();
        JSONArray options = vote.optJSONArray("options");
        JSONArray results = vote.optJSONArray("results");
        for (int i = 0; options != null && i < options.length(); i++) {
            if (i > 0) {
                sb.append('\n');
            }
            sb.append(context.getString(R.string.dlg_vote_count, options.optString(i),
                    results == null ? "0" : results.optString(i, "0")));
        }
        tv_result.setText(sb.toString());
        tv_result.setVisibility(View.VISIBLE);
        rg_options.setVisibility(View.GONE);
        tv_yes.setVisibility(View.GONE);
        tv_no.setVisibility(View.VISIBLE);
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
        /**
         * data is the "vote" command's payload (it has "voteOption"); options are all the vote's
         * options, as a JSON array.
         */
        void confirm(JSONObject data, String options);

        void clear();
    }
}
