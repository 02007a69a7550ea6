/*
 * Offers a grid of eight video layouts and marks the one whose position is stored through SP. On a
 * tap it stores the new position and reports it to the listener as a layout code. builder()
 * inflates the views and runs initData, which builds the items and the adapter. limitMixedStream
 * can block the first item, and both the row binding and the tap handler read that block through
 * islimited. Positions 0 to 4 map to codes of the same value, and positions 5, 6 and 7 map to
 * codes 6, 8 and 10.
 */
package com.valleno.core.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.valleno.core.R;
import com.valleno.core.bean.VideoLayoutBean;
import com.valleno.core.utils.LogUtils;
import com.valleno.core.utils.common.SP;

import java.util.ArrayList;
import java.util.List;

public class VideoLayoutDialog implements View.OnClickListener, OnItemChildClickListener {
    private Activity context;
    private Dialog dialog;
    private RadioButton iv_clear;
    private RecyclerView rv;

    private VideoLayoutAdapter adapter;
    private List<VideoLayoutBean> beanList = new ArrayList<>();

    private Display display;
    // When set, the first layout (mixed stream) cannot be chosen
    public boolean islimited = false;

    /**
     * The order of this array fixes each list position. Names come from the layout_auto string
     * array by the same index, so that array needs at least as many entries.
     */
    private int[] layoutImages = {R.drawable.mhd_layout_0, R.drawable.mhd_layout_1, R.drawable.mhd_layout_2,
            R.drawable.mhd_layout_3, R.drawable.mhd_layout_4, R.drawable.mhd_layout_6,
            R.drawable.mhd_layout_8, R.drawable.mhd_layout_10};

    private OnListCkListener onListCkListener;

    public VideoLayoutDialog(Activity context) {
        this.context = context;
        display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

    }

    private void initData() {
        VideoLayoutBean bean;
        for (int i = 0; i < layoutImages.length; i++) {
            bean = new VideoLayoutBean();
            bean.setImage(layoutImages[i]);
            bean.setName(context.getResources().getStringArray(R.array.layout_auto)[i]);
            bean.setSelect(false);
            beanList.add(bean);
        }

        // A stored position above 7 would index past the eight items, so it is reset to 0 before
        // being used.
        if (SP.getLayout(4) > 7) {
            SP.saveLayout(0);
        }

        LogUtils.i(" getLayout    " + SP.getLayout(4));
        // Only the stored position starts selected; every other item was created unselected.
        beanList.get(SP.getLayout(4)).setSelect(true);


        // Four columns, so the eight items fill two rows.
        rv.setLayoutManager(new GridLayoutManager(context, 4));
        adapter = new VideoLayoutAdapter(beanList);
        rv.setAdapter(adapter);
        adapter.setOnItemChildClickListener(this);
    }


    /**
     * Redraws on the activity's UI thread, so callers on other threads can use it. It does nothing
     * before builder() has created the adapter.
     */
    public void notifyData() {
        context.runOnUiThread(() -> {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Only the exact string 1 blocks the first layout; any other value, null included, lifts the
     * block. Rows are then redrawn so the notice on the first row follows.
     */
    public void limitMixedStream(String status) {
        if ("1".equals(status)) {
            islimited = true;
        } else {
            islimited = false;
        }
        notifyData();
    }


    public VideoLayoutDialog builder() {
        View v = LayoutInflater.from(context).inflate(R.layout.mhd_dialog_video_layout, null);
        iv_clear = v.findViewById(R.id.iv_clear);
        rv = v.findViewById(R.id.rv);

        iv_clear.setOnClickListener(this);

        initData();

        dialog = new Dialog(context, R.style.matchDialog);
        dialog.setContentView(v);
        return this;
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_clear || v.getId() == R.id.tv_no) {
            dismiss();
        }
    }

    class VideoLayoutAdapter extends BaseQuickAdapter<VideoLayoutBean, BaseViewHolder> {

        public VideoLayoutAdapter(List<VideoLayoutBean> data) {
            super(R.layout.mhd_item_video_layout, data);
            addChildClickViewIds(R.id.rb_content);
        }

        @Override
        protected void convert(BaseViewHolder helper, VideoLayoutBean item) {
            helper.setText(R.id.rb_content, item.getName());

            RadioButton radioButton = helper.getView(R.id.rb_content);
            // The layout image is drawn above the label, and setCompoundDrawables needs explicit
            // bounds, so it is sized to the drawable's minimum size.
            Drawable drawable = getContext().getResources().getDrawable(item.getImage());
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            radioButton.setCompoundDrawables(null, drawable, null, null);

            if (item.isSelect()) {
                helper.setVisible(R.id.iv_cb, true);
            } else {
                helper.setVisible(R.id.iv_cb, false);
            }

            // The limited notice appears on the first row only, and only while islimited is set.
            if (helper.getLayoutPosition() == 0) {
                if (islimited) {
                    helper.setGone(R.id.tv_limited, false);
                } else {
                    helper.setGone(R.id.tv_limited, true);
                }
            } else {
                helper.setGone(R.id.tv_limited, true);
            }
        }
    }


    @Override
    public void onItemChildClick(@NonNull BaseQuickAdapter adapter, @NonNull View view, int position) {

        if (view.getId() == R.id.rb_content) {

            LogUtils.i("====onItemClick　　" + position + "  " + islimited);
            // When the first layout is blocked, a tap on it is ignored entirely: the selection,
            // the stored position and the open dialog all stay as they are.
            if (position == 0 && islimited) {
                return;
            }

            for (int i = 0; i < beanList.size(); i++) {
                beanList.get(i).setSelect(false);
            }
            beanList.get(position).setSelect(true);

            this.adapter.notifyDataSetChanged();

            if (onListCkListener != null) {
                // Converts the list position to the layout code; position 6, for example, becomes
                // 8.
                int layout = position;
                if (layout == 5) {
                    layout = 6;
                } else if (layout == 6) {
                    layout = 8;
                } else if (layout == 7) {
                    layout = 10;
                }

                // Tapping the layout already stored does not notify. Otherwise the new position is
                // saved, and the listener gets the code plus the previous stored position, not its
                // code: moving from position 2 to 6 calls onCkListener(8, 2). Nothing is saved
                // when no listener is set.
                if (position != SP.getLayout(4)) {
                    int last = SP.getLayout(4);
                    SP.saveLayout(position);
                    onListCkListener.onCkListener(layout, last);
                }

            }

            // Closes after any accepted tap, whether or not the layout changed.
            dismiss();
        }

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

    public VideoLayoutDialog setClear(boolean isCan) {
        dialog.setCancelable(isCan);
        return this;
    }

    public interface OnListCkListener {
        void onCkListener(int layout, int lastPosition);
    }
}
