/*
 * The dialog is used in three steps. builder() inflates the layout, gives the list a vertical
 * layout manager and makes the clear icon close the dialog. initAdapter(bean) then writes the
 * title and a new list adapter from bean.getO(). show() displays the result. initAdapter must come
 * after builder(), because it writes to the views that builder() looked up; show and dismiss do
 * nothing before then.
 */
package com.valleno.core.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.valleno.core.R;
import com.valleno.core.bean.RemotePipeBean;

import java.util.List;

/**
 * Shows the pipes a remote user reported (cmdUser getRemotePipe): the sender's name and one
 * "name: port" row per pipe. Call builder() before the other methods.
 */
public class RemotePipeDialog {
    private Activity context;
    private Dialog dialog;
    private TextView tv_title;
    private RecyclerView rv;

    public RemotePipeDialog(Activity context) {
        this.context = context;
    }

    public RemotePipeDialog builder() {
        View v = LayoutInflater.from(context).inflate(R.layout.mhd_dialog_remote_pipe, null);
        tv_title = v.findViewById(R.id.tv_title);
        rv = v.findViewById(R.id.rv);
        // A RecyclerView with no layout manager draws no rows.
        rv.setLayoutManager(new LinearLayoutManager(context));
        v.findViewById(R.id.iv_clear).setOnClickListener(v1 -> dismiss());

        dialog = new Dialog(context, R.style.matchDialog);
        dialog.setContentView(v);
        return this;
    }

    public void initAdapter(RemotePipeBean bean) {
        // The title string takes the sender's user name as its format argument.
        tv_title.setText(context.getString(R.string.dlg_remote_pipe_title, bean.getO().getUserName()));
        // A new adapter is set on each call, so calling initAdapter again shows only the new
        // bean's pipes instead of adding them to the old list.
        rv.setAdapter(new PipeAdapter(bean.getO().getPipes()));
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

    /**
     * Being static, the adapter keeps no reference to the dialog or its activity.
     */
    private static class PipeAdapter extends BaseQuickAdapter<RemotePipeBean.PipeBean, BaseViewHolder> {

        PipeAdapter(List<RemotePipeBean.PipeBean> data) {
            super(R.layout.mhd_dialog_remote_pipe_item, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, RemotePipeBean.PipeBean item) {
            // One row per PipeBean: a pipe named "ssh" on port 22 reads "ssh: 22".
            helper.setText(R.id.tv_content, item.getName() + ": " + item.getPort());
        }
    }
}
