/*
 * Shows one meeting log. The fields already held by the passed record are printed as labelled text
 * straight away. A request is then sent with those fields, and when its reply reports success, the
 * room attendees and three editable text blocks are filled in from the reply. builder(log) does
 * all of this, request included, before the dialog exists, so show() may happen before or after
 * the reply arrives. A request error leaves those views as the layout set them.
 */
package com.valleno.core.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.google.gson.Gson;
import com.valleno.core.Iinterface.IBeanCallback;
import com.valleno.core.R;
import com.valleno.core.bean.SwhLogBean;
import com.valleno.core.utils.ProxyUtil;

import java.util.Map;

public class SwhLogDialog implements View.OnClickListener, OnItemChildClickListener {
    private Activity context;
    private Dialog dialog;
    private Display display;

    TextView tv_swh_start_time, tv_swh_end_time, tv_swh_location, tv_swh_hostName, tv_swh_attendName, tv_swh_reportName, tv_swh_issue, tv_swh_roomMember;
    EditText et_swhRecord, et_swhYj, et_swhYzyj;

    /**
     * Supplies the base request parameters and sends the request; initData extends the map from
     * getMap on each call.
     */
    ProxyUtil proxyUtil = new ProxyUtil();
    Gson gson = new Gson();

    public SwhLogDialog(Activity context) {
        this.context = context;
        display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

    }

    public void notifyData() {
        context.runOnUiThread(() -> {
        });
    }

    /**
     * Must be called before show(), dismiss() or setClear(). It binds all views, starts loading
     * through initData, then creates the dialog around the inflated layout.
     */
    public SwhLogDialog builder(SwhLogBean.SwhLog log) {
        View v = LayoutInflater.from(context).inflate(R.layout.mhd_dialog_swh_log, null);
        tv_swh_start_time = v.findViewById(R.id.tv_swh_start_time);
        tv_swh_end_time = v.findViewById(R.id.tv_swh_end_time);
        tv_swh_location = v.findViewById(R.id.tv_swh_location);
        tv_swh_hostName = v.findViewById(R.id.tv_swh_hostName);

        tv_swh_attendName = v.findViewById(R.id.tv_swh_attendName);
        tv_swh_reportName = v.findViewById(R.id.tv_swh_reportName);
        tv_swh_roomMember = v.findViewById(R.id.tv_swh_roomMember);
        tv_swh_issue = v.findViewById(R.id.tv_swh_issue);

        et_swhRecord = v.findViewById(R.id.et_swhRecord);
        et_swhYj = v.findViewById(R.id.et_swhYj);
        et_swhYzyj = v.findViewById(R.id.et_swhYzyj);
        v.findViewById(R.id.tv_no).setOnClickListener(this);

        initData(log);

        dialog = new Dialog(context, R.style.matchDialog);
        dialog.setContentView(v);
        return this;
    }

    private void initData(SwhLogBean.SwhLog log) {
        // Each label is a fixed caption followed by the raw value, so a null getter result appears
        // as the text null.
        tv_swh_start_time.setText("会议开始时间:" + log.getStartTime());
        tv_swh_end_time.setText("会议结束时间:" + log.getEndTime());
        tv_swh_location.setText("地点:" + log.getLocation());
        tv_swh_hostName.setText("会议主持人:" + log.getHostName());

        tv_swh_attendName.setText("出席委员:" + log.getAttendName());
        tv_swh_reportName.setText("案件汇报人:" + log.getReportName());
        tv_swh_issue.setText("讨论议题:" + log.getIssue());

        Map<String, String> map = proxyUtil.getMap(context);
        // The request carries the record's id and the same fields already shown above.
        map.put("action", " saveSWHLog");
        map.put("id", log.getId());
        map.put("startTime", log.getStartTime());
        map.put("endTime", log.getEndTime());
        map.put("hostName", log.getHostName());
        map.put("attendName", log.getAttendName());
        map.put("reportName", log.getReportName());
        map.put("issue", log.getIssue());
        map.put("location", log.getLocation());
        // A fresh random number is added so no two requests carry identical parameters.
        map.put("rnd", Math.random() + "");

        proxyUtil.proxy("", map, new IBeanCallback() {
            @Override
            public void Success(Object obj) {
                Log.e("TAG", "====== " + obj);
                // The reply is parsed as a whole SwhLogBean, so obj's string form must be that
                // JSON; a malformed reply makes Gson throw here, inside the callback.
                SwhLogBean data = gson.fromJson(obj.toString(), SwhLogBean.class);

                // Any result other than exactly Success is ignored, and the reply-filled views are
                // left unset.
                if ("Success".equals(data.getResult())) {
                    // This log shadows the method parameter and refers to the record returned in
                    // the reply.
                    SwhLogBean.SwhLog log = data.getSwhLog();

                    tv_swh_roomMember.setText("列席人员:" + log.getRoomMember());

                    et_swhRecord.setText(log.getRecord());
                    et_swhYj.setText(log.getSwhYj());
                    et_swhYzyj.setText(log.getSwhYzyj());

                }
            }

            @Override
            public void onError(String str) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_no) {
            dismiss();
        }
    }


    @Override
    public void onItemChildClick(@NonNull BaseQuickAdapter adapter, @NonNull View view, int position) {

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

    public SwhLogDialog setClear(boolean isCan) {
        dialog.setCancelable(isCan);
        return this;
    }


}
