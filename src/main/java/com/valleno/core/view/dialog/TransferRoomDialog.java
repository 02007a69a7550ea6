/*
 * Lets the user pick one room from a list and confirm it. Tapping a row marks it as the only
 * selected room and reveals the confirm panel. Confirming hands the selected room's name and id to
 * the listener and closes the dialog. The rows and their selection state live in the shared data
 * list, which both the adapter and the click handlers read.
 */
package com.valleno.core.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.valleno.core.R;
import com.valleno.core.bean.TransferRoomBean;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TransferRoomDialog {
    private Context context;
    private Dialog dialog;
    private RadioButton tv_yes;
    private RadioButton iv_clear;
    private RadioButton tv_no;
    private Display display;
    private RecyclerView rv;
    private MoveAwayAdapter adapter;
    /**
     * Shared by the adapter and the click handlers; each item's select flag is the selection
     * state.
     */
    private List<TransferRoomBean.RoomListBean> data = new ArrayList<>();
    private RelativeLayout rl_room;

    private OnClickListener onClickListener;

    public TransferRoomDialog(Context context) {
        this.context = context;
        display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    /**
     * Can be called before or after builder(). Before, the list is handed to the adapter when
     * builder() creates it; after, the adapter is switched to it and redrawn. The items' select
     * flags are kept as given.
     */
    public TransferRoomDialog setList(List<TransferRoomBean.RoomListBean> list) {
        data = list;
        if (adapter != null) {
            adapter.setNewInstance(data);
            adapter.notifyDataSetChanged();
        }
        return this;
    }

    public TransferRoomDialog builder() {
        View v = LayoutInflater.from(context).inflate(R.layout.mhd_dialog_transfer_room, null);
        rl_room = v.findViewById(R.id.rl_room);
        iv_clear = v.findViewById(R.id.iv_clear);
        tv_yes = v.findViewById(R.id.tv_yes);
        tv_no = v.findViewById(R.id.tv_no);
        rv = v.findViewById(R.id.rv);

        iv_clear.setOnClickListener(view -> dismiss());

        // Only hides the confirm panel; the row's select flag is left set.
        tv_no.setOnClickListener(view -> rl_room.setVisibility(View.GONE));

        adapter = new MoveAwayAdapter(data);
        rv.setLayoutManager(new LinearLayoutManager(context));
        rv.setAdapter(adapter);
        adapter.setOnItemClickListener((adapter1, view, position) -> {
            rl_room.setVisibility(View.VISIBLE);

            // Clears every flag before setting the tapped one, so at most one room is selected at
            // a time.
            for (int i = 0; i < data.size(); i++) {
                data.get(i).setSelect(false);
            }
            data.get(position).setSelect(true);
            adapter.notifyDataSetChanged();
        });

        tv_yes.setOnClickListener(view -> {
            // Uses the first selected item and stops. With nothing selected, the button does
            // nothing and the dialog stays open.
            for (int i = 0; i < data.size(); i++) {
                if (data.get(i).isSelect()) {
                    if (onClickListener != null) {
                        onClickListener.onClickYes(data.get(i).getName(), data.get(i).getId());
                    }
                    dismiss();
                    break;
                }
            }
        });

        dialog = new Dialog(context, R.style.matchDialog);
        dialog.setContentView(v);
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

    public void setOnClickListener(OnClickListener listener) {
        this.onClickListener = listener;
    }

    public interface OnClickListener {
        void onClickYes(String roomName, int id);
    }

    /**
     * Binds each room's name and selection image into mhd_item_transfer_room rows.
     */
    private class MoveAwayAdapter extends BaseQuickAdapter<TransferRoomBean.RoomListBean, BaseViewHolder> {

        public MoveAwayAdapter(@Nullable List<TransferRoomBean.RoomListBean> data) {
            super(R.layout.mhd_item_transfer_room, data);
        }

        @Override
        protected void convert(@NotNull BaseViewHolder helper, TransferRoomBean.RoomListBean item) {
            helper.setText(R.id.tv_content, item.getName());

            // The image reflects the item's select flag, so the list must be redrawn after flags
            // change.
            if (item.isSelect()) {
                helper.setImageResource(R.id.iv_image, R.drawable.mhd_wb_arc_1);
            } else {
                helper.setImageResource(R.id.iv_image, R.drawable.mhd_wb_arc_0);
            }
        }
    }

}
