/*
 * Checks that ProxyUtil sends a roomInfo request to the address built from ConstUtil.httpRoot and
 * ConstUtil.proxy, and that it delivers the reply through IBeanCallback on the main thread. The
 * helper sets the two static fields, sends the request and turns the main looper with AppDriver
 * until a callback has fired. The test then tries both slash placements and an unreachable server.
 */
package com.valleno.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.valleno.core.Iinterface.IBeanCallback;
import com.valleno.core.R;
import com.valleno.tcmeeting.AppDriver;
import com.valleno.tcmeeting.StubServer;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** The site proxy: httpRoot and proxy joined by one slash, answers on the main thread. */
@RunWith(RobolectricTestRunner.class)
public class ProxyUtilTest {
    @ClassRule
    public static final StubServer server = new StubServer();

    /** Asks for room 1001 and returns "ok: body" or "error: msg", as seen on the main thread. */
    private String roomInfo(String httpRoot, String proxy) {
        // These are static fields, so they must be set before proxy is called, and each call
        // overwrites what the previous one left.
        ConstUtil.httpRoot = httpRoot;
        ConstUtil.proxy = proxy;
        // A one-element array lets the anonymous callback write its result back; null means no
        // callback has fired yet.
        String[] seen = {null};
        ProxyUtil proxyUtil = new ProxyUtil();
        Map<String, String> map = proxyUtil.getMap(RuntimeEnvironment.getApplication());
        map.put("action", "roomInfo");
        map.put("roomID", "1001");
        proxyUtil.proxy("", map, new IBeanCallback() {
            @Override
            public void Success(Object response) {
                // A callback on any other thread is recorded with a "worker: " prefix, which fails
                // every prefix check in the test.
                seen[0] = (Looper.myLooper() == Looper.getMainLooper() ? "ok: " : "worker: ") + response;
            }

            @Override
            public void onError(String msg) {
                seen[0] = (Looper.myLooper() == Looper.getMainLooper() ? "error: " : "worker: ") + msg;
            }
        });
        // Turns the main looper for up to 10 s so that a reply posted to it is delivered; if none
        // arrives, null is returned.
        new AppDriver().runUntil(10000, () -> seen[0] != null);
        return seen[0];
    }

    @Test
    public void eitherSlashFormReachesTheProxyAndAFailureIsAMessage() {
        // A trailing slash on httpRoot or a leading slash on proxy must each give exactly one
        // slash. For example, url + "/" with "proxy.jsp" and url with "/proxy.jsp" both reach
        // url/proxy.jsp.
        assertTrue(roomInfo(server.url() + "/", "proxy.jsp").startsWith("ok: {\"result\":\"Success\""));
        assertTrue(roomInfo(server.url(), "/proxy.jsp").contains("Board Meeting"));
        // With no server on port 1, the callback gets the app's localized network-error string,
        // not the exception text.
        assertEquals("error: " + RuntimeEnvironment.getApplication().getString(R.string.util_network_error),
                roomInfo("https://127.0.0.1:1", "/proxy.jsp"));
    }
}
