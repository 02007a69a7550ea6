package com.valleno.core.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.valleno.core.R;
import com.valleno.core.activity.HomeActivity;
import com.valleno.core.activity.PasswordActivity;
import com.valleno.core.base.BaseActivity;
import com.valleno.core.bean.VideoMoreBean;
import com.valleno.core.fragment.VideoFragment;
import com.valleno.core.utils.common.SP;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The room's "more" menu: a grid of the items HomeActivity built from back[], in that order. A
 * tap runs the item's action on HomeActivity; an item of type 1 is disabled and does nothing.
 * Call builder() before the other methods.
 */
public class VideoMoreDialog {
    private Activity context;
    private Dialog dialog;
    private TextView tv_countdown;
    private RecyclerView rv;
    private VideoMoreAdapter adapter;
    private List<VideoMoreBean> beanList = new ArrayList<>();
    private String jsonUser;
    private CountDownTimer timer;

    private OnListCkListener onListCkListener;

    public VideoMoreDialog(Activity context) {
        this.context = context;
    }

    public VideoMoreDialog builder() {
        View v = LayoutInflater.from(context).inflate(R.layout.mhd_dialog_more, null);
        tv_countdown = v.findViewById(R.id.tv_countdown);
        rv = v.findViewById(R.id.rv);
        v.findViewById(R.id.iv_clear).setOnClickListener(v1 -> dismiss());
        rv.setLayoutManager(new GridLayoutManager(context, 4));

        dialog = new Dialog(context, R.style.matchDialog);
        dialog.setContentView(v);
        return this;
    }

    /**
     * The list is kept as it is, not copied, so a position is also the item's index in the
     * caller's list (startRecord/stopRecord use it), and later changes show after notifyData().
     */
    public void initData(List<VideoMoreBean> list) {
        beanList = list;
        adapter = new VideoMoreAdapter(beanList);
        adapter.setOnItemClickListener((a, view, position) -> onItem(position));
        rv.setAdapter(adapter);
    }

    /**
     * Only jsonUser and countDownCall are used: the user for the password and user-info items,
     * and the seconds left of a running roll call, counted down in the header.
     */
    public void initContent(String jsonRoom, String jsonUser, String callTheRollTime, String timeSecond, long countDownCall) {
        this.jsonUser = jsonUser;
        if (countDownCall > 0) {
            tv_countdown.setVisibility(View.VISIBLE);
            timer = new CountDownTimer(countDownCall * 1000, 1000) {
                @Override
                public void onTick(long ms) {
                    tv_countdown.setText(context.getString(R.string.dlg_more_rollcall_countdown, ms / 1000));
                }

                @Override
                public void onFinish() {
                    tv_countdown.setVisibility(View.GONE);
                }
            };
            timer.start();
        }
    }

    /**
     * Posts to the UI thread, so it may be called from any thread. Before initData() it does
     * nothing.
     */
    public void notifyData() {
        context.runOnUiThread(() -> {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void onItem(int position) {
        VideoMoreBean item = beanList.get(position);
        if (item.getType() == 1) {
            return;
        }
        HomeActivity home = (HomeActivity) context;
        switch (item.getUrl()) {
            case "whiteboard":
                home.initWhiteBoard();
                break;
            case "chat":
                onListCkListener.chat();
                // The control bars would cover the chat's send box: hide them as "file" does.
                home.initSendView(1);
                break;
            case "file":
                VideoFragment videoFragment = (VideoFragment) ((BaseActivity) context).getFragmentByTag("VideoFragment");
                videoFragment.switchFragment(true, 8, "file");
                // Hides the control bars, as the other panel openers do.
                home.initSendView(1);
                break;
            case "roomSetting":
                onListCkListener.roomSettings();
                break;
            case "setting":
                new SettingDialog(context).builder(jsonUser).show();
                break;
            case "sipSetting":
                home.initSipSetting();
                break;
            case "note":
                home.initNote();
                break;
            case "userInfo":
                new UserInfoDialog(context).builder(jsonUser).show();
                break;
            case "password":
                PasswordActivity.start(context, jsonUser);
                break;
            case "rollcall":
                home.initRollcall();
                break;
            case "vote":
                onListCkListener.vote();
                break;
            case "polling":
                onListCkListener.polling();
                break;
            case "pull":
                home.initPull();
                break;
            case "push":
                home.initPush();
                break;
            case "ss":
                home.initShareScreen();
                break;
            case "photograph":
                home.initPhotograph();
                break;
            case "hw":
                home.initHandwrite();
                break;
            case "pl":
                home.initPlayer();
                break;
            case "direct":
                // The menu stays open; the new host arrives as editRoom and refreshes it.
                direct(home, item);
                return;
            case "horn":
                home.initHorn();
                break;
            case "limitFeedback":
                home.initFeedback(item.getName());
                break;
            case "reviewMeetingURL":
                home.initReviewMeeting();
                break;
            case "appRecord":
                // select true means idle (HomeActivity sets it back when a recording stops). The
                // menu stays open and shows the running time as the item's name.
                if (item.isSelect()) {
                    item.setSelect(false);
                    home.startRecord(position);
                } else {
                    home.stopRecord(position);
                }
                notifyData();
                return;
            case "group":
                home.initGroup();
                break;
            case "mvs":
                // The monitoring layout, entered as HomeActivity.checkMonitorVideos(…, 1) does.
                home.mixedStop();
                ((VideoFragment) ((BaseActivity) context).getFragmentByTag("VideoFragment")).initVideosLayout("monitoring");
                break;
        }
        dismiss();
    }

    /**
     * Takes the host seat, or gives it up when this user holds it. Nothing happens while the
     * room locks the seat (limitHost "1").
     */
    private void direct(HomeActivity home, VideoMoreBean item) {
        if ("1".equals(item.getLimitHost())) {
            return;
        }
        JSONObject object = new JSONObject();
        try {
            object.put("userID", SP.getUserId());
            object.put("hostID", isHost() ? "" : SP.getUserId());
            home.sendCmd("editRoom", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private boolean isHost() {
        return SP.getHostId() != null && SP.getUserId().equals(SP.getHostId());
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

    class VideoMoreAdapter extends BaseQuickAdapter<VideoMoreBean, BaseViewHolder> {

        public VideoMoreAdapter(List<VideoMoreBean> data) {
            super(R.layout.mhd_dialog_more_item, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, VideoMoreBean item) {
            String name = item.getName();
            // A stopped recording shows the item's own name again instead of the last time.
            if ("appRecord".equals(item.getUrl()) && item.isSelect()) {
                name = context.getResources().getStringArray(R.array.more)[helper.getLayoutPosition()];
            }
            helper.setText(R.id.tv_name, name);
            helper.setImageResource(R.id.iv_image, item.getImage());
            // Highlighted: this user holds the host seat, or a recording is running.
            boolean on = ("direct".equals(item.getUrl()) && isHost())
                    || ("appRecord".equals(item.getUrl()) && !item.isSelect());
            helper.setTextColor(R.id.tv_name, on ? 0xFF1565C0 : 0xFF212121);
            helper.itemView.setAlpha(item.getType() == 1 ? 0.3f : 1f);
        }
    }

    /**
     * The items HomeActivity handles itself.
     */
    public interface OnListCkListener {
        void chat();

        void roomSettings();

        void vote();

        void polling();
    }
}
