/*
 * Runs DomainManger's login flow against stub servers and checks which code reaches the callback
 * and which toast appears for each failure. It also checks how values in a server's domain.xml set
 * ConstUtil's httpRoot and proxy. The login helper resets toasts, collects codes, and waits until
 * a code has arrived and the loading dialog is gone. serve starts extra stub servers whose domain
 * data is patched from the shared data file.
 */
package com.valleno.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.valleno.tcmeeting.AppDriver;
import com.valleno.tcmeeting.StubServer;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** What DomainManger reports to its callback and shows the user on each way a login fails; domain.xml's values. */
@RunWith(RobolectricTestRunner.class)
public class DomainMangerTest {
    @ClassRule
    public static final StubServer server = new StubServer();
    /**
     * A driver and a plain activity are made for each test instance; the activity gives the login
     * flow a fragment manager for its loading dialog.
     */
    private final AppDriver driver = new AppDriver();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Logs in and returns the first code reported, once the loading dialog is gone. */
    private int login(long ms, String domain, String visitorFlag, String roomID, String account, String password) {
        // A copy-on-write list lets the callback add from any thread while runUntil's condition
        // reads it.
        List<Integer> codes = new CopyOnWriteArrayList<>();
        // Clearing toasts first means the latest toast read afterwards can only come from this
        // login.
        ShadowToast.reset();
        DomainManger.getInstance().getDomainXml(activity, activity.getFragmentManager(), domain, visitorFlag,
                roomID, account, password, (code, result) -> codes.add(code));
        driver.runUntil(ms, () -> !codes.isEmpty()
                && activity.getFragmentManager().findFragmentByTag("GlobalDialogManager") == null);
        // 0 means that no code arrived within ms.
        return codes.isEmpty() ? 0 : codes.get(0);
    }

    @Test
    public void eachFailureReachesTheCallbackAndTheUser() throws Exception {
        // A missing field (no visitor, no password) returns at once: no callback, no toast.
        assertEquals(0, login(1000, server.address, "0", "1001", "alice", ""));
        assertNull(ShadowToast.getTextOfLatestToast());
        // Port 1 on localhost refuses, giving −1000; an unknown room gives −1003 with a "does not
        // exist" toast; a wrong password gives −1006.
        assertEquals(-1000, login(10000, "127.0.0.1:1", "0", "1001", "alice", "alice123"));
        assertEquals(-1003, login(10000, server.address, "0", "9999", "alice", "alice123"));
        assertEquals("Room 9999 does not exist", ShadowToast.getTextOfLatestToast());
        assertEquals(-1006, login(10000, server.address, "0", "1001", "alice", "wrong12"));
        assertEquals("Wrong account or password", ShadowToast.getTextOfLatestToast());

        // domain.xml's httpDomainip replaces the proxy's host: here one that refuses.
        try (StubServer other = serve("httpDomainip", "127.0.0.1:1")) {
            assertEquals(-1005, login(10000, other.address, "0", "1001", "alice", "alice123"));
            assertEquals(activity.getString(com.valleno.core.R.string.util_network_error), ShadowToast.getTextOfLatestToast());
            assertEquals("https://127.0.0.1:1", ConstUtil.httpRoot);
        }
    }

    @Test
    public void domainXmlIsTakenAsGivenAndAVisitorNeedsNoAccount() throws Exception {
        try (StubServer other = serve("httpProxy", "")) {
            // With httpProxy empty, the proxy is "/proxy.jsp" under an httpRoot built from the
            // address; a visitor flag with null account and password must still log in with 1000.
            ConstUtil.DOMAIN = other.address;
            assertTrue(DomainUtils.getInstance().isBean(other.address));
            assertEquals("https://" + other.address + " /proxy.jsp", ConstUtil.httpRoot + " " + ConstUtil.proxy);
            assertEquals(1000, login(10000, other.address, "1", "1002", null, null));
        }
        // No port (443) and a proxy given as a full URL.
        try (StubServer other = serve("httpPort", "", "httpProxy", "https://127.0.0.1/proxy.jsp")) {
            // An empty httpPort leaves the root without a port, and a proxy given as a full URL is
            // kept whole.
            assertTrue(DomainUtils.getInstance().isBean(other.address));
            assertEquals("https://127.0.0.1 https://127.0.0.1/proxy.jsp", ConstUtil.httpRoot + " " + ConstUtil.proxy);
        }
    }

    /** Another server whose domain.xml gives these values (name, value, ...). */
    private static StubServer serve(String... domain) throws Exception {
        // Reads the shared stub data, overwrites the given keys in its domain object, and writes
        // the result to a temp file deleted when the JVM exits. Arguments come in name, value
        // pairs; an odd count makes domain[i + 1] throw.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/data.json").toPath()), StandardCharsets.UTF_8));
        for (int i = 0; i < domain.length; i += 2) {
            data.getJSONObject("domain").put(domain[i], domain[i + 1]);
        }
        File file = File.createTempFile("data", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        return StubServer.start("--data", file.getPath());
    }
}
