package com.valleno.core.utils;

import com.valleno.core.utils.common.SP;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Global configuration: the server addresses that domain.xml sets, the user types, and the
 * helpers that turn the login reply into what the room keeps.
 */
public class ConstUtil {

    /** The server the user gave, e.g. "127.0.0.1:3004". */
    public static String DOMAIN = "";
    /** The site root, "https://host[:port]" once domain.xml is read. */
    public static String httpRoot = "";
    /** The proxy path from domain.xml, with or without its leading "/" (ProxyUtil copes). */
    public static String proxy = "";
    /** domain.xml's httpDomainip; when set it replaces the host of httpRoot. */
    public static String httpDomainip = "";
    /** Put before httpRoot in the share link; httpRoot already starts with "https://". */
    public static String https = "";
    /** "1" makes feedback usable whatever the room's limitFeedback says. */
    public static String appMall = "0";
    /** The login reply's userType values; the room also compares with these literals. */
    public static String isAdmin = "isAdmin";
    public static String isServer = "isServer";
    public static String isUser = "isUser";
    /** True only in a build that logs in without the server; this one always uses it. */
    public static boolean isLocalLogin = false;

    /** All-in-one meeting terminal; this build runs on phones and tablets. */
    public static boolean isAio() {
        return false;
    }

    /** Terminal with a PTZ camera; this build runs on phones and tablets. */
    public static boolean isPtz() {
        return false;
    }

    /** Terminal whose camera picture is mirrored; this build runs on phones and tablets. */
    public static boolean isReverse() {
        return false;
    }

    /** "" for null, otherwise the string trimmed. */
    public static String trimNull(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * A link's query "k=v&k2=v2" as JSON {k: v, k2: v2}. The query comes already decoded
     * (Uri.getQuery()), so the values are kept as they are ("+" and "%" included).
     */
    public static JSONObject urlObject(String query) {
        JSONObject object = new JSONObject();
        for (String pair : query.split("&")) {
            int i = pair.indexOf("=");
            try {
                object.put(i > -1 ? pair.substring(0, i) : pair, i > -1 ? pair.substring(i + 1) : "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return object;
    }

    /**
     * httpRoot with its host replaced by the domain ip, the port kept:
     * ("https://a.com:3004", "10.0.0.5") gives "https://10.0.0.5:3004".
     */
    public static String getProxyDomainip(String httpRoot, String domainIp) {
        String hostPort = httpRoot.substring(httpRoot.indexOf("//") + 2);
        int colon = hostPort.indexOf(":");
        String port = colon > -1 ? hostPort.substring(colon) : "";
        return "https://" + domainIp + (domainIp.contains(":") ? "" : port);
    }

    /**
     * The user as the room keeps it: a copy of the login reply's user, so what the room later
     * changes in it (onMic, pollingTime, mvs…) leaves the reply alone.
     */
    public static JSONObject userObject(JSONObject user) throws JSONException {
        return new JSONObject(user.toString());
    }

    /** The room JSON that JsonUtils.resJsonObject fills with every field of the roomInfo reply. */
    public static JSONObject roomObject() {
        return new JSONObject();
    }

    /**
     * Stores what the room reads from SP and nothing else writes: the user's id, name, type,
     * account and password, the room id, roomAdmin, and the publish flags (on unless "0").
     */
    public static void setSP(JSONObject jsonUser, JSONObject jsonRoom) {
        SP.saveUserId(jsonUser.optString("id"));
        SP.saveNikeName(jsonUser.optString("name"));
        SP.saveUserType(jsonUser.optString("userType"));
        SP.saveAccount(jsonUser.optString("account"));
        SP.savePassword(jsonUser.optString("password"));
        SP.saveRoomAdmin(jsonUser.optString("roomAdmin"));
        SP.savePublishVideo(!"0".equals(jsonUser.optString("publishVideo")));
        SP.savePublishAudio(!"0".equals(jsonUser.optString("publishAudio")));
        SP.saveRoomId(jsonRoom.optString("id"));
    }
}
