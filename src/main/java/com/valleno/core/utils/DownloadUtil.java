/*
 * Starts a worker thread that fetches url over HttpUtil's trusting connection and streams it to
 * files/Download/fileName, then toasts the saved path or a failure; the caller returns at once.
 */
package com.valleno.core.utils;

import android.content.Context;

import com.valleno.core.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Downloads a file from the meeting server into the app's files/Download dir on a worker thread,
 * then toasts where it went (or that it failed).
 */
public class DownloadUtil {

    public static void initDownload(Context context, String url, String fileName) {
        // The application context is kept so the thread holds no Activity that may close before
        // the download ends.
        Context app = context.getApplicationContext();
        new Thread(() -> {
            File dir = new File(app.getFilesDir(), "Download");
            File file = new File(dir, fileName);
            try {
                HttpURLConnection connection = HttpUtil.open(url, "GET", null, null, true);
                // An error status becomes an IOException, so it reaches the failure toast before
                // any directory or file is created.
                if (connection.getResponseCode() >= 400) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                dir.mkdirs();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    HttpUtil.copy(connection.getInputStream(), out);
                }
                ToolUtil.show(app, app.getString(R.string.util_download_saved, file.getPath()));
            } catch (IOException e) {
                LogUtils.i("download " + url + " failed: " + e);
                ToolUtil.show(app, app.getString(R.string.util_download_failed));
            }
        }).start();
    }
}
