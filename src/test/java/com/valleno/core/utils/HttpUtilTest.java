/*
 * Checks that HttpUtil.domain fetches domain.xml from the stub HTTPS server and parses it into a
 * RootBean. It also checks that domain returns null for an unknown path and for a port where no
 * server listens.
 */
package com.valleno.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.valleno.tcmeeting.StubServer;
import com.valleno.vsdk.bean.RootBean;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** domain.xml as HttpUtil reads it from the (self-signed) server. */
@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {
    @ClassRule
    public static final StubServer server = new StubServer();

    @Test
    public void domainXmlIsReadAndAFailureGivesNull() {
        RootBean bean = HttpUtil.domain(server.url() + "/domain.xml");
        assertEquals("127.0.0.1", bean.getHttpRoot());
        assertEquals(server.address.split(":")[1], bean.getHttpPort());
        assertEquals("/proxy.jsp", bean.getHttpProxy());
        assertEquals("", bean.getHttpDomainip());
        assertFalse(bean.getApkBean().isUpgrade());
        assertEquals("Version 1.0.1 is available: smoother video and fixes.", bean.getApkBean().getRemark());

        // Both failure cases, an unknown file and an unreachable port 1, must yield null rather
        // than throw.
        assertNull(HttpUtil.domain(server.url() + "/no-such.xml"));
        assertNull(HttpUtil.domain("https://127.0.0.1:1/domain.xml"));
    }
}
