package com.valleno.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.valleno.core.utils.common.SP;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConstUtilTest {

    @Test
    public void aLinksQueryKeepsEveryValueAsTyped() {
        // MainActivity hands over Uri.getQuery(), which is already decoded.
        JSONObject o = ConstUtil.urlObject(Uri.parse("tcmeeting://join?flag=1&server=h%3A3004"
                + "&account=%20ann%20&password=p%2Bw%2550%3Dx&visitorFlag").getQuery());
        assertEquals("1", o.optString("flag"));
        assertEquals("h:3004", o.optString("server"));
        assertEquals("p+w%50=x", o.optString("password"));
        assertEquals("ann", ConstUtil.trimNull(o.optString("account")));
        assertTrue(o.has("visitorFlag"));
        assertEquals("", ConstUtil.trimNull(null));
    }

    @Test
    public void theDomainIpReplacesTheHostAndKeepsThePort() {
        assertEquals("https://10.0.0.5:3004", ConstUtil.getProxyDomainip("https://a.com:3004", "10.0.0.5"));
        assertEquals("https://10.0.0.5", ConstUtil.getProxyDomainip("https://a.com", "10.0.0.5"));
        assertEquals("https://10.0.0.5:8443", ConstUtil.getProxyDomainip("https://a.com:3004", "10.0.0.5:8443"));
    }

    @Test
    public void setSpSavesWhatTheRoomReads() throws Exception {
        ConstUtil.setSP(new JSONObject().put("id", "202").put("name", "Alice").put("userType", "isUser")
                        .put("account", "alice").put("password", "alice123").put("roomAdmin", "0")
                        .put("publishVideo", "0").put("publishAudio", "1"),
                new JSONObject().put("id", "1001"));
        assertEquals("202", SP.getUserId());
        assertEquals("Alice", SP.getNikeName());
        assertEquals("isUser", SP.getUserType());
        assertEquals("alice", SP.getAccount());
        assertEquals("alice123", SP.getPassword());
        assertEquals("0", SP.getRoomAdmin());
        assertEquals("1001", SP.getRoomId());
        assertFalse(SP.getPublishVideo());
        assertTrue(SP.getPublishAudio());
    }
}
