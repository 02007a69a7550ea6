package com.valleno.core.utils.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings and the logged-in user's state, in the SharedPreferences file "sp". Each
 * value has one key, which its save and get methods share (listed beside them).
 */
public class SP {

    private static SharedPreferences sp() {
        return EglBaseUtils.getInstance().getContext().getSharedPreferences("sp", Context.MODE_PRIVATE);
    }

    private static void put(String key, String value) {
        sp().edit().putString(key, value).apply();
    }

    private static void put(String key, boolean value) {
        sp().edit().putBoolean(key, value).apply();
    }

    /** The stored String under key, null when there is none ("rate", "hw", "screenHW", "pfbl"…). */
    public static String getString(String key) {
        return sp().getString(key, null);
    }

    // user ("userId", "nikeName", "userType", "account", "password", "roomAdmin")

    public static void saveUserId(String userId) {
        put("userId", userId);
    }

    public static String getUserId() {
        return sp().getString("userId", "");
    }

    public static void saveNikeName(String nikeName) {
        put("nikeName", nikeName);
    }

    public static String getNikeName() {
        return sp().getString("nikeName", "");
    }

    public static void saveUserType(String userType) {
        put("userType", userType);
    }

    public static String getUserType() {
        return sp().getString("userType", "");
    }

    public static void saveAccount(String account) {
        put("account", account);
    }

    public static String getAccount() {
        return sp().getString("account", "");
    }

    public static void savePassword(String password) {
        put("password", password);
    }

    public static String getPassword() {
        return sp().getString("password", "");
    }

    /** The password typed at the last login ("passwordLogin"). */
    public static void savePassword_login(String password) {
        put("passwordLogin", password);
    }

    public static void saveRoomAdmin(String roomAdmin) {
        put("roomAdmin", roomAdmin);
    }

    public static String getRoomAdmin() {
        return sp().getString("roomAdmin", "");
    }

    public static void saveJsonUser(String jsonUser) {
        put("jsonUser", jsonUser);
    }

    // room ("roomId", "hostId", "gid", "groupingFlag", "differTime", "sip", "wbAdmin", "jsonRoom")

    public static void saveRoomId(String roomId) {
        put("roomId", roomId);
    }

    public static String getRoomId() {
        return sp().getString("roomId", "");
    }

    /** The host's user id, null while the room has none saved. */
    public static void saveHostId(String hostId) {
        put("hostId", hostId);
    }

    public static String getHostId() {
        return sp().getString("hostId", null);
    }

    public static void saveGID(String gid) {
        put("gid", gid);
    }

    public static String getGID() {
        return sp().getString("gid", "");
    }

    public static void saveGroupingFlag(boolean groupingFlag) {
        put("groupingFlag", groupingFlag);
    }

    public static boolean getGroupingFlag() {
        return sp().getBoolean("groupingFlag", false);
    }

    /** Server time minus local time, in seconds, as a String. */
    public static void saveDifferTime(String differTime) {
        put("differTime", differTime);
    }

    public static String getDifferTime() {
        return sp().getString("differTime", "0");
    }

    public static void saveSip(String sip) {
        put("sip", sip);
    }

    public static String getSip() {
        return sp().getString("sip", "");
    }

    public static void saveWbAdmin(String wbAdmin) {
        put("wbAdmin", wbAdmin);
    }

    public static void saveJsonRoom(String jsonRoom) {
        put("jsonRoom", jsonRoom);
    }

    /** The layout row 0–7 ("layout"). */
    public static void saveLayout(int layout) {
        sp().edit().putInt("layout", layout).apply();
    }

    public static int getLayout(int def) {
        return sp().getInt("layout", def);
    }

    // media ("rate", "hw", "kb", "screenHW", "screenKB", "pfbl", "publishVideo", "publishAudio",
    // "video", "audio", "echo")

    public static void saveRate(String rate) {
        put("rate", rate);
    }

    public static String getRate() {
        return sp().getString("rate", "");
    }

    public static void saveHW(String hw) {
        put("hw", hw);
    }

    public static String getHW() {
        return sp().getString("hw", "");
    }

    /** The camera bitrate, e.g. "64KB/S". */
    public static void saveKB(String kb) {
        put("kb", kb);
    }

    public static String getKB() {
        return sp().getString("kb", "");
    }

    public static void saveScreenHW(String screenHW) {
        put("screenHW", screenHW);
    }

    public static String getScreenHW() {
        return sp().getString("screenHW", "");
    }

    public static void saveScreenKB(String screenKB) {
        put("screenKB", screenKB);
    }

    public static String getScreenKB() {
        return sp().getString("screenKB", "");
    }

    public static void savePfbl(String pfbl) {
        put("pfbl", pfbl);
    }

    public static void savePublishVideo(boolean publishVideo) {
        put("publishVideo", publishVideo);
    }

    public static boolean getPublishVideo() {
        return sp().getBoolean("publishVideo", true);
    }

    public static void savePublishAudio(boolean publishAudio) {
        put("publishAudio", publishAudio);
    }

    public static boolean getPublishAudio() {
        return sp().getBoolean("publishAudio", true);
    }

    /** The camera switch ("video"); on until turned off. */
    public static void saveVideo(boolean video) {
        put("video", video);
    }

    public static boolean getVideo() {
        return sp().getBoolean("video", true);
    }

    /** The microphone switch ("audio"); on until the room limits it. */
    public static void saveAudio(boolean audio) {
        put("audio", audio);
    }

    public static boolean getAudio() {
        return sp().getBoolean("audio", true);
    }

    /** Local echo capture ("echo"); off until a remote setting turns it on. */
    public static void saveEcho(boolean echo) {
        put("echo", echo);
    }

    public static boolean getEcho() {
        return sp().getBoolean("echo", false);
    }

    // read only: no code writes these, so they give their defaults

    /** The room socket's disconnect and error handling is on ("isSocket"). */
    public static boolean getIsSocket() {
        return sp().getBoolean("isSocket", true);
    }

    /** Horn broadcasts are spoken ("trumpet"). */
    public static boolean getTrumpet() {
        return sp().getBoolean("trumpet", true);
    }

    /** The language sent to the proxy ("language"), "" for the server's own. */
    public static String getLanguage() {
        return sp().getString("language", "");
    }
}
