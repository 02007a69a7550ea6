package com.valleno.core.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.valleno.core.Iinterface.IBeanCallback;
import com.valleno.core.R;
import com.valleno.core.utils.common.EglBaseUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Calls the site proxy (ConstUtil.httpRoot + ConstUtil.proxy): posts the parameters
 * form-encoded on a worker thread and hands the reply body to the callback on the main thread.
 */
public class ProxyUtil {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** A fresh map for one call; the caller puts "action" and the call's fields. */
    public Map<String, String> getMap(Context context) {
        return new HashMap<>();
    }

    /**
     * Posts map to url, or to the site proxy when url is "" (as every caller passes).
     * Success gets the reply body; onError a message when the server cannot be reached.
     */
    public void proxy(String url, Map<String, String> map, IBeanCallback callback) {
        String address = "".equals(url) ? proxyUrl() : url;
        new Thread(() -> {
            try {
                String body = HttpUtil.read(HttpUtil.open(address, "POST", "application/x-www-form-urlencoded; charset=utf-8", encode(map), true));
                mainHandler.post(() -> callback.Success(body));
            } catch (IOException e) {
                LogUtils.i("proxy " + address + " failed: " + e);
                String msg = EglBaseUtils.getInstance().getContext().getString(R.string.util_network_error);
                mainHandler.post(() -> callback.onError(msg));
            }
        }).start();
    }

    /** httpRoot and proxy with exactly one "/" between ("proxy.jsp" and "/proxy.jsp" both occur). */
    private static String proxyUrl() {
        String root = ConstUtil.httpRoot.endsWith("/") ? ConstUtil.httpRoot.substring(0, ConstUtil.httpRoot.length() - 1) : ConstUtil.httpRoot;
        String path = ConstUtil.proxy.startsWith("/") ? ConstUtil.proxy.substring(1) : ConstUtil.proxy;
        return root + "/" + path;
    }

    private static String encode(Map<String, String> map) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : map.entrySet()) {
            sb.append(sb.length() > 0 ? "&" : "")
                    .append(URLEncoder.encode(e.getKey(), "UTF-8")).append("=")
                    .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
        }
        return sb.toString();
    }
}
