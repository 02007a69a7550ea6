package com.valleno.core.view.dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Example (README) of SwhLogDialog against a running stub server: with a log's minutes saved on the
 * server, the dialog shows the log's header lines and fills the record fields from the server's
 * saveSWHLog reply; prints the dialog's texts and the record the server now holds (the steps are
 * SwhLogDialogTest.run). Not part of the test run. Property: example.server (host:port).
 */
@RunWith(RobolectricTestRunner.class)
public class SwhLogExample {

    @Test
    public void run() throws Exception {
        SwhLogDialogTest.run(System.getProperty("example.server", "127.0.0.1:3004"), true);
    }
}
