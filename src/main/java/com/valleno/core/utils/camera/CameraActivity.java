package com.valleno.core.utils.camera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import com.valleno.core.R;
import com.valleno.core.base.BaseActivity;
import com.valleno.core.event.EventUserList;
import com.valleno.core.utils.HttpUtil;
import com.valleno.core.utils.Utils;
import com.valleno.core.utils.common.SP;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * The photograph screen: takes one picture with the system camera (ACTION_IMAGE_CAPTURE, which
 * returns a thumbnail), uploads it as a JPEG to uploadUrl (the raw body, its name in
 * X-File-Name), announces it to the room as a file (EventUserList 9 "add", its url being the
 * reply's path under uploadRoot) and finishes.
 */
public class CameraActivity extends BaseActivity {
    private static final int REQUEST_CAPTURE = 1;
    private String uploadUrl;
    private String uploadRoot;
    private ImageView iv_photo;
    private TextView tv_status;

    /**
     * Any context will do (the room passes its base context).
     */
    public static void start(Context context, String uploadUrl, String uploadRoot) {
        Intent intent = new Intent(context, CameraActivity.class);
        intent.putExtra("uploadUrl", uploadUrl);
        intent.putExtra("uploadRoot", uploadRoot);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void initWindow() {
        window();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.mhd_activity_camera;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        iv_photo = findViewById(R.id.iv_photo);
        tv_status = findViewById(R.id.tv_status);
        uploadUrl = getIntent().getStringExtra("uploadUrl");
        uploadRoot = getIntent().getStringExtra("uploadRoot");
    }

    @Override
    protected void initData() {
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAPTURE);
    }

    /**
     * No picture (cancelled) closes the screen at once.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) {
            finish();
            return;
        }
        Bitmap bitmap = (Bitmap) data.getExtras().get("data");
        iv_photo.setImageBitmap(bitmap);
        tv_status.setText(R.string.dlg_camera_uploading);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        new Thread(() -> upload(jpeg.toByteArray())).start();
    }

    /**
     * Runs on a worker thread. A failed upload shows a toast; either way the screen closes.
     */
    private void upload(byte[] jpeg) {
        String fileName = "photo_" + System.currentTimeMillis() + ".jpg";
        try {
            HttpUtil.setUpINSECURESSLContext();
            HttpURLConnection conn = (HttpURLConnection) new URL(uploadUrl).openConnection();
            if (conn instanceof HttpsURLConnection) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(HttpUtil.sslContext.getSocketFactory());
                ((HttpsURLConnection) conn).setHostnameVerifier(HttpUtil.hostnameVerifier);
            }
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "image/jpeg");
            conn.setRequestProperty("X-File-Name", fileName);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(jpeg);
            }
            StringBuilder body = new StringBuilder();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = in.readLine()) != null) {
                    body.append(line);
                }
            }
            // The reply names the stored file and its path; the keys are those of a recording.
            JSONObject reply = new JSONObject(body.toString());
            JSONObject jo = new JSONObject();
            jo.put("fileType", "jpg");
            jo.put("fileSize", jpeg.length);
            jo.put("count", 1);
            jo.put("url", uploadRoot + reply.optString("path"));
            jo.put("fileName", fileName);
            jo.put("id", reply.optString("fileName"));
            jo.put("userID", SP.getUserId());
            EventBus.getDefault().post(new EventUserList(9, "add", Utils.add(jo)));
        } catch (Exception e) {
            e.printStackTrace();
            showToast(getString(R.string.dlg_camera_upload_fail));
        }
        runOnUiThread(this::finish);
    }
}
