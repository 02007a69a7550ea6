package com.valleno.core.utils;

import android.content.Context;
import android.util.Log;

import com.valleno.core.utils.common.EglBaseUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The connection log: each line goes to logcat (tag "LogUtil") and, with its time, to log.txt in
 * the app's files dir.
 */
public class LogUtil {

    public static synchronized void writeLog(String msg) {
        Log.i("LogUtil", msg);
        Context context = EglBaseUtils.getInstance().getContext();
        try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), "log.txt"), true)) {
            writer.write(DateUtils.getTimeString() + " " + msg + "\n");
        } catch (IOException e) {
            Log.e("LogUtil", "writeLog", e);
        }
    }
}
