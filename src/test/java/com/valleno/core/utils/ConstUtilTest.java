/*
 * Checks two ConstUtil string helpers: turning a link's query into a JSON object of its fields,
 * and replacing the host of a URL with a domain IP.
 */
package com.valleno.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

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
}
