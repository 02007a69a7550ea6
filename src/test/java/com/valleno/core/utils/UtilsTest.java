/*
 * Checks Utils's string helpers: URL validation, turning a server address into an https URL,
 * normalizing an upload-type list and the whiteboard file-type check.
 */
package com.valleno.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Server addresses as the login and the room's reply give them, and the room's upload types. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void serverAddresses() {
        assertTrue(Utils.isURL2("https://meet.example.com:8443/site"));
        // Stray characters after the port make the address invalid.
        assertFalse(Utils.isURL2("127.0.0.1:3004x"));
        assertEquals("https://127.0.0.1:3004", Utils.httpServer("127.0.0.1:3004"));
        assertEquals("https://h:1", Utils.httpServer(" https://h:1// "));
    }

    @Test
    public void uploadTypesAndWhiteboardFiles() {
        // Wildcards, dots, spaces and case are dropped: "*.doc; .PDF,jpg" becomes "doc,pdf,jpg".
        assertEquals("doc,pdf,jpg", Utils.getSuffixs("*.doc; .PDF,jpg"));
        assertTrue(Utils.checkWbType("JPG"));
        // JPG counts as a whiteboard type regardless of case, while pdf does not.
        assertFalse(Utils.checkWbType("pdf"));
        assertEquals("a.mp4", Utils.getFileName("https://h/rec/a.mp4"));
    }
}
