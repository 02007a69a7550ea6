/*
 * Resolves a meeting server's settings, logs a user into a room and then opens HomeActivity.
 * getDomainXml checks its inputs and builds the server URL with getRoomUrl. On a background thread
 * it then reads domain.xml to derive httpRoot, httpPort and httpProxy, copying them into
 * ConstUtil. Two proxy requests follow in a chain: roomInfo fills jsonRoom, and only if that
 * succeeds does login fill objectUser, after which loginSuccess stores the user and room and
 * starts HomeActivity. The singleton keeps all of this state between calls, so each new
 * getDomainXml call overwrites the previous room, account and URLs, and outcomes are reported
 * through the stored OnResult listener with the codes listed on it.
 */
package com.valleno.core.utils;

import android.app.Activity;
import android.app.FragmentManager;
import android.util.Log;

import com.valleno.core.Iinterface.IBeanCallback;
import com.valleno.core.R;
import com.valleno.core.activity.HomeActivity;
import com.valleno.vsdk.bean.RootBean;
import com.valleno.core.utils.common.GlobalDialogManager;
import com.valleno.core.utils.common.SP;
import com.valleno.sdk.conference.ConferenceClientConfiguration;

import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @描述 config配置
 */
public class DomainManger {
    /**
     * Parsed domain.xml from the most recent fetch; null when that fetch returned nothing.
     */
    private RootBean rootBean;
    public String httpRoot = "";
    private String domain;
    private String httpServer = "";
    /**
     * Holds either an empty string (port 443 or no port given) or a colon plus the port, such as
     * ":8443", ready to append to a host.
     */
    private String httpPort = "";
    /**
     * Holds only a path until the domain.xml step finishes, then the full proxy URL, httpRoot plus
     * that path; checkRoom posts to it.
     */
    private String httpProxy = "";

    private JSONObject objectUser;//登录返回的对象
    private JSONObject jsonUser;//本地构建的
    private JSONObject jsonRoom;//room接口的json
    private String roomID;
    private String password;
    private String account;
    private String roomPwd;
    private String wbDomain;
    private String httpRoom = "";
    /**
     * Set only by the eight-argument getDomainXml, so the seven-argument form reports to whatever
     * listener an earlier call left here, or to none.
     */
    private OnResult onResult;

    /**
     * The holder class is initialised on the first getInstance call, and the JVM runs that
     * initialisation once, so a single instance is built lazily.
     */
    public static DomainManger getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        private static DomainManger INSTANCE = new DomainManger();
    }


    /**
     * Runs once per process; initHttp builds a ConferenceClientConfiguration with the platform
     * default SSL context and hostname verifier.
     */
    private DomainManger() {
        init();
        initHttp();

    }

    public void init() {

    }

    /**
     * Result codes: 1000 means the user was logged in and HomeActivity started; -1000 means
     * domain.xml failed; -1002 means an empty server; -1003 means the room was rejected; -1004
     * means the roomInfo or login reply could not be parsed; -1005 and -1007 are network errors;
     * -1006 means the login was rejected.
     */
    public interface OnResult {
        public void result(int code, String result);
    }

    /**
     * The listener is stored before delegating so the background thread and the proxy callbacks
     * can report into it.
     */
    public void getDomainXml(Activity activity, FragmentManager fragmentManager, String domain, String visitorFlag, String roomID, String account, String password, OnResult onResult) {
        this.onResult = onResult;
        getDomainXml(activity, fragmentManager, domain, visitorFlag, roomID, account, password);
    }

    /**
     * Each null or empty required argument makes the method return at once, with no dialog and no
     * callback; account and password are required unless visitorFlag is "1".
     */
    public void getDomainXml(Activity activity, FragmentManager fragmentManager, String domain, String visitorFlag, String roomID, String account, String password) {
        if (activity == null) {

            return;
        }
        if (fragmentManager == null) {

            return;
        }
        if ("".equals(domain) || domain == null) {

            return;
        }

        if ("".equals(roomID) || roomID == null) {

            return;
        }
        if (!"1".equals(visitorFlag)) {
            if (account == null || "".equals(account)) {
                return;
            }
            if (password == null || "".equals(password)) {
                return;
            }
        }

        // These are saved before the background work because loginSuccess later reads roomID and
        // password from the fields.
        this.roomID = roomID;
        this.password = password;
        this.account = account;
        this.domain = domain;


        // A domain that fails Utils.isURL2 shows a toast and logs a stack trace, and the method
        // still goes on to the request.
        if (!Utils.isURL2(domain)) {
            Log.e("TAG", "-----" + domain);
            ToolUtil.show(activity, activity.getString(R.string.etServerCorrect));
            try {
                throw new Exception(activity.getString(R.string.etServerCorrect));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The progress dialog opened here is dismissed on each failure path and after the roomInfo
        // reply arrives.
        GlobalDialogManager.getInstance().show(fragmentManager);
        ConstUtil.DOMAIN = domain;//当前domain

        // getRoomUrl also sets httpServer, wbDomain, httpRoom and ConstUtil.httpRoot before the
        // thread starts.
        String urlServer = getRoomUrl(domain);
        // The fetch runs off the calling thread, and both the -1000 callback and login are invoked
        // from this thread.
        new Thread(() -> {
            rootBean = HttpUtil.domain(urlServer + "/domain.xml");

            if (null != rootBean) {

                if (rootBean.getHttpRoot().length() > 0) {
                    httpRoot = rootBean.getHttpRoot().toLowerCase().trim();
                } else {
                    httpRoot = "";
                }
                // With no port in domain.xml, httpPort is empty.
                if (rootBean.getHttpPort().length() > 0) {
                    httpPort = rootBean.getHttpPort().toLowerCase().trim();
                    LogUtils.i(" httpPort  " + httpPort + "   ");
                    // Port 443 is left off because it is the https default; for example "8443"
                    // becomes ":8443".
                    if ("443".equals(httpPort)) {
                        httpPort = "";
                    } else {
                        httpPort = ":" + httpPort;
                    }
                } else {
                    httpPort = "";
                }

                if (rootBean.getHttpProxy().length() > 0) {
                    httpProxy = rootBean.getHttpProxy().toLowerCase().trim();
                } else {
                    // When domain.xml names no proxy, the path defaults to "/proxy.jsp".
                    httpProxy = "/proxy.jsp";
                }

                if (rootBean.getHttpDomainip().length() > 0) {
                    ConstUtil.httpDomainip = rootBean.getHttpDomainip().toLowerCase().trim();
                } else {
                    ConstUtil.httpDomainip = "";
                }

                if ("".equals(httpRoot)) {
                    httpRoot = (getHttpsDomain(ConstUtil.DOMAIN) + httpPort);

                } else {
                    httpRoot = getHttpsDomain(httpRoot) + httpPort;
                }

                // A non-empty domain ip replaces the root computed just above: the root is rebuilt
                // from DOMAIN and passed through ConstUtil.getProxyDomainip.
                if (!"".equals(ConstUtil.httpDomainip)) {
                    httpRoot = (getHttpsDomain(ConstUtil.DOMAIN) + httpPort);
                    httpRoot = ConstUtil.getProxyDomainip(httpRoot, ConstUtil.httpDomainip);
                }


                httpProxy = httpRoot + httpProxy;

                ConstUtil.httpRoot = httpRoot;
                // ConstUtil.proxy keeps the path in its original case, while httpProxy above was
                // lowercased.
                ConstUtil.proxy = rootBean.getHttpProxy().length() > 0 ? rootBean.getHttpProxy().trim() : "/proxy.jsp";
                LogUtils.i(" 请求  " + ConstUtil.DOMAIN + " https  " + ConstUtil.httpRoot + " == domain== " + ConstUtil.proxy + "  httpProxy " + httpProxy + "  " + httpRoot);

                login(activity, visitorFlag, roomID, account, password, urlServer);
            } else {    //联网失败 直接执行返回失败
                httpRoot = (getHttpsDomain(ConstUtil.httpRoot) + httpPort);
                ConstUtil.httpRoot = httpRoot;
                httpProxy = httpRoot + "/proxy.jsp";
                ConstUtil.proxy = "proxy.jsp";
                LogUtils.i("=======失败  " + httpRoot + "　　" + httpPort + "  " + httpProxy);
                GlobalDialogManager.getInstance().dismiss();
                if (onResult != null) {
                    onResult.result(-1000, "domain xml error");
                }
            }

        }).start();


    }

    private String getDomainPort(String domainStr) {
        if (domainStr == null) {
            return "";
        }
        String httpDomain = domainStr;
        String[] splitStr = httpDomain.split("//");
        if (splitStr.length > 1) {
            httpDomain = splitStr[1];
        }
        splitStr = httpDomain.split("\\/");
        if (splitStr.length > 0) {
            httpDomain = splitStr[0];
        }
        return httpDomain;
    }

    private String getHttpsDomain(String domainStr) {
        String httpDomain = getDomainPort(domainStr);
        LogUtils.i("-----获取https域名   " + httpDomain);
        String[] splitStr = httpDomain.split("\\:");
        httpDomain = "https://";
        if (splitStr.length > 0) {
            httpDomain += splitStr[0];
        } else {
            httpDomain += getDomainPort(domainStr);
        }
        return httpDomain;
    }

    public String getRoomUrl(String domain) {
        if ("".equals(domain)) {
            return "";
        }
        if (domain.trim().equals("")) {
            return "";
        }

        String hostPort = domain.trim().replace("https://", "");
        if (hostPort.split("\\:").length == 1) {
            hostPort = hostPort + ":3004";
        }


        httpServer = "https://" + hostPort;
        // hostPort always contains a colon at this point, so the substring is the text before its
        // first colon.
        wbDomain = hostPort.substring(0, hostPort.indexOf(":"));
        ConstUtil.httpRoot = hostPort;

        httpRoom = httpServer + "/#/web/room?";
        return httpServer;
    }

    /**
     * Reached only after both the room reply and the login reply report "Success", so jsonRoom is
     * already filled. It saves the room id and password to SP, adds the app version to the user
     * object, and calls ConstUtil.setSP before HomeActivity.start, then reports 1000. A
     * JSONException is only logged and sends no callback.
     */
    private void loginSuccess(Activity activity) {
        try {
            jsonUser = objectUser.optJSONObject("user");//登录接口的用户信息
            SP.saveRoomId(roomID);
            SP.savePassword_login(password);

            jsonUser.put("version", Utils.getAppVersionName(activity));

            jsonUser = ConstUtil.userObject(jsonUser);
            LogUtils.i("     jsonUser   " + jsonUser.toString() + "  jsonRoom " + jsonRoom.toString() + " httpServer " + httpServer + "   httpProxy " + httpProxy);
            // When the room reply carries its own httpServer, the value from Utils.httpServer
            // replaces the one getRoomUrl built and is the one passed to HomeActivity.
            if (!"".equals(jsonRoom.optString("httpServer")) && jsonRoom.optString("httpServer") != null) {
                httpServer = Utils.httpServer(jsonRoom.optString("httpServer"));
            }


            ConstUtil.setSP(jsonUser, jsonRoom);
            HomeActivity.start(activity, jsonUser.toString(), jsonRoom.toString(), httpServer, httpProxy, false, -1);
            if (onResult != null) {
                onResult.result(1000, "true");
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * First network step: posts action roomInfo through ProxyUtil; etServer is the server URL that
     * getRoomUrl built.
     */
    private void login(Activity activity, String visitorFlag, String roomID, String account, String password, String etServer) {
        if ("".equals(roomID)) {
            return;
        }
        LogUtils.i("login---------->roomID:" + roomID + " account:" + account + " password:******" + "  etServer " + etServer + "  1111  " + ConstUtil.httpRoot);
        String server = etServer.trim();
        if (server.equals("")) {
            ToolUtil.show(activity, activity.getResources().getString(R.string.etServer));
            GlobalDialogManager.getInstance().dismiss();
            if (onResult != null) {
                onResult.result(-1002, "login--->error:" + activity.getResources().getString(R.string.etServer));
            }
            return;
        }

        // The login data is saved through ToolUtil.setLoginData before the request; a JSON error
        // here dismisses the dialog, but the request is still sent.
        JSONObject object = new JSONObject();
        try {
            object.put("roomID", roomID);
            object.put("account", account);
            object.put("password", password);
            object.put("server", server);
            object.put("lang", "");
            object.put("visitorFlag", visitorFlag);
            ToolUtil.setLoginData(activity, object);
        } catch (JSONException e) {
            e.printStackTrace();
            GlobalDialogManager.getInstance().dismiss();
        }
        LogUtils.i("login---------->httpsServer:" + httpProxy + "  " + httpServer + "  " + ConstUtil.httpRoot);

        ProxyUtil proxyUtil = new ProxyUtil();
        Map<String, String> map = proxyUtil.getMap(activity);
        map.put("action", "roomInfo");
        map.put("roomID", roomID.trim());
        proxyUtil.proxy("", map, new IBeanCallback() {
            @Override
            public void Success(Object response) {
                try {
                    JSONObject object = new JSONObject(response.toString());
                    String result = object.optString("result");
                    //房间存在
                    if ("Success".equals(result)) {
                        //房间信息
                        jsonRoom = ConstUtil.roomObject();
                        // Starts from the ConstUtil.roomObject template and merges in the reply's
                        // room through JsonUtils.resJsonObject; loginSuccess reads this field
                        // later.
                        jsonRoom = JsonUtils.resJsonObject(jsonRoom, object.optJSONObject("room"));
                        roomPwd = jsonRoom.optString("roomPwd");
                        initLogin(activity, visitorFlag, proxyUtil, roomID, account, password);
                    } else {
                        ToolUtil.show(activity, object.optString("resultInfo"));
                        GlobalDialogManager.getInstance().dismiss();
                        if (onResult != null) {
                            onResult.result(-1003, "login--->error:" + object.optString("resultInfo"));
                        }
                    }

                    // Runs on both the success and the rejected paths, so the dialog closes once
                    // initLogin has sent its request, before the login reply arrives.
                    GlobalDialogManager.getInstance().dismiss();
                } catch (JSONException e) {
                    e.printStackTrace();
                    GlobalDialogManager.getInstance().dismiss();
                    if (onResult != null) {
                        onResult.result(-1004, "login--->error:" + e.toString());
                    }
                }
            }

            @Override
            public void onError(String error) {
                ToolUtil.show(activity, error);
                GlobalDialogManager.getInstance().dismiss();

                if (onResult != null) {
                    onResult.result(-1005, "login--->error:" + error);
                }

            }
        });


    }

    /**
     * Second step: sends action login with account and password passed through ConstUtil.trimNull,
     * plus visitorFlag. The reply is kept in objectUser; "Success" leads to loginSuccess, and any
     * other result reports -1006.
     */
    private void initLogin(Activity activity, String visitorFlag, ProxyUtil proxyUtil, String roomID, String account, String password) {
        Map<String, String> map = proxyUtil.getMap(activity);
        map.put("action", "login");
        map.put("roomID", roomID.trim());
        map.put("account", ConstUtil.trimNull(account));
        map.put("password", ConstUtil.trimNull(password));
        map.put("visitorFlag", visitorFlag);
        proxyUtil.proxy("", map, new IBeanCallback() {
            @Override
            public void Success(Object response) {
                try {
                    objectUser = new JSONObject(response.toString());
                    String res = objectUser.optString("result");

                    if ("Success".equals(res)) {
                        loginSuccess(activity);
                    } else {
                        ToolUtil.show(activity, objectUser.optString("resultInfo"));
                        GlobalDialogManager.getInstance().dismiss();
                        if (onResult != null) {
                            onResult.result(-1006, "login--->error:" + objectUser.optString("resultInfo"));
                        }
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    if (onResult != null) {
                        onResult.result(-1004, "login--->error:" + e.toString());
                    }
                }

            }

            @Override
            public void onError(String error) {
                ToolUtil.show(activity, error);
                GlobalDialogManager.getInstance().dismiss();
                if (onResult != null) {
                    onResult.result(-1007, "login--->error:" + error);
                }
            }
        });

    }

    /**
     * Sends its own roomInfo query straight to httpProxy on a new thread and parses the reply on
     * the UI thread. It sends nothing while httpProxy is still empty, which is the case before the
     * domain.xml step runs. Parse errors are ignored.
     */
    private void checkRoom(String roomID, Activity activity) {
        if ("".equals(roomID)) {
            return;
        }

        JSONObject jo = new JSONObject();
        try {
            jo.put("action", "roomInfo");
            jo.put("roomID", roomID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (httpProxy.equals("")) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String jsonStr = HttpUtil.request(activity, httpProxy, "POST", jo.toString(), true);
                Log.i(this.toString(), "checkRoom---------->room jsonStr:" + jsonStr);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jo = new JSONObject(jsonStr);
                            String result = jo.optString("result");
                            if ("Success".equals(result)) {
                                JSONObject room = jo.getJSONObject("room");
                                if (room != null) {
                                    boolean isVisitor = "1".equals(room.optString("visitor"));
                                }
                            }
                        } catch (JSONException e) {

                        }

                    }
                });
            }
        }).start();
    }

    /**
     * A NoSuchAlgorithmException is rethrown as an IllegalStateException, so building the
     * singleton fails instead of continuing without TLS settings.
     */
    private void initHttp() {
        SSLContext sslContext;
        try {
            sslContext = SSLContext.getDefault();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        ConferenceClientConfiguration.builder()
                .setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier())
                .setSSLContext(sslContext)
                .build();
    }


}
