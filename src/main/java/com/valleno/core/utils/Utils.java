package com.valleno.core.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.valleno.core.utils.common.SP;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * Small helpers: server address checks, file names and types, and the JSON bodies the room sends.
 */
public class Utils {

    /** Tiles shown by each layout row 0–7 (layouts 0 mixed, 1, 2, 3, 4, 6, 8, 10). */
    private static final int[] LAYOUT_TILES = {1, 1, 2, 3, 4, 6, 8, 10};

    /** A server address: "host[:port]" or "https://host[:port][/path]". */
    public static boolean isURL2(String url) {
        return url != null && url.trim().matches("(https?://)?[A-Za-z0-9.-]+(:\\d{1,5})?(/.*)?");
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The room's httpServer as a base URL: "host:port" or "https://host:port/" give "https://host:port". */
    public static String httpServer(String server) {
        String url = server.trim();
        if (!url.startsWith("http")) {
            url = "https://" + url;
        }
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    public static boolean isUnEmpty(String s) {
        return s != null && s.length() > 0;
    }

    /** A base64 image, with or without its "data:image/…;base64," head. */
    public static Bitmap base64ToBitmap(String base64) {
        byte[] bytes = Base64.decode(base64.substring(base64.indexOf(",") + 1), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** The payload of a "file" command that adds the file: the file's fields with act "add". */
    public static JSONObject add(JSONObject file) throws JSONException {
        return file.put("act", "add");
    }

    /** True for the types the whiteboard shows as they are (images); others are shown as "_1.png". */
    public static boolean checkWbType(String ext) {
        return ext.toLowerCase(Locale.ROOT).matches("png|jpg|jpeg|gif|bmp|webp");
    }

    /** The last path segment of a URL. */
    public static String getFileName(String url) {
        return url.substring(url.lastIndexOf("/") + 1);
    }

    /** The tile layout a monitoring host shows: [0] the saved layout row (4 when mixed), [1] its tiles. */
    public static int[] getHvCount() {
        int row = SP.getLayout(4);
        if (row <= 0 || row >= LAYOUT_TILES.length) {
            row = 4;
        }
        return new int[]{row, LAYOUT_TILES[row]};
    }

    /** The room's uploadType ("*.doc; .PDF,jpg") as plain suffixes: "doc,pdf,jpg". */
    public static String getSuffixs(String uploadType) {
        StringBuilder sb = new StringBuilder();
        for (String s : uploadType.split("[,;|\\s]+")) {
            String suffix = s.replace("*", "").replace(".", "").toLowerCase(Locale.ROOT);
            if (suffix.length() > 0) {
                sb.append(sb.length() > 0 ? "," : "").append(suffix);
            }
        }
        return sb.toString();
    }

    /** The "media" of a recording request: audio and video from the given stream. */
    public static JSONObject startJsonObject(String streamId) {
        JSONObject media = new JSONObject();
        try {
            media.put("audio", new JSONObject().put("from", streamId));
            media.put("video", new JSONObject().put("from", streamId));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return media;
    }
}
