/*
 * Plays a vote end to end: alice joins room 1001 in the app while a Peer logged in as host sends
 * createVote over signalling. The test waits for the vote dialog and checks that submitting
 * without a choice keeps it open. It then picks the second option and checks that the host
 * receives exactly one okVote for it. Finally it checks the tally shown in the VideoFragment and
 * the results dialog that follows endVote.
 */
package com.valleno.core.view.dialog;

import static com.valleno.core.activity.InRoom.o;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.RadioGroup;

import com.valleno.core.R;
import com.valleno.core.activity.HomeActivity;
import com.valleno.core.activity.InRoom;
import com.valleno.core.fragment.VideoFragment;
import com.valleno.tcmeeting.AppDriver;
import com.valleno.tcmeeting.Peer;
import com.valleno.tcmeeting.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** A vote another participant runs: VoteDialog through HomeActivity.initVote. */
@RunWith(RobolectricTestRunner.class)
public class VoteDialogTest {
    @ClassRule
    public static final StubServer server = new StubServer();

    @Test
    public void aVoteFromTheHostIsAnsweredAndItsResultShown() throws Exception {
        AppDriver driver = new AppDriver();
        HomeActivity home = InRoom.join(driver, server, "1001", "alice", "alice123");
        VideoFragment videoFragment = (VideoFragment) home.getFragmentByTag("VideoFragment");
        // try-with-resources closes the host's socket when the test ends, even if an assertion
        // fails.
        try (Peer host = Peer.login(server.address, "1001", "host", "host123").join()) {
            JSONObject vote = o("id", "v1", "title", "Lunch?", "voteUserID", "201", "options", new JSONArray().put("Pizza").put("Salad"));
            host.sendCmd("vote", o("act", "createVote", "vote", vote));
            // The command arrives on a socket thread, so the looper is turned until a dialog
            // shows.
            assertTrue(driver.runUntil(10000, () -> driver.dialog() != null));
            Dialog dialog = driver.dialog();
            assertEquals(Arrays.asList("Vote", "Lunch?", "Pizza", "Salad", "Submit"), AppDriver.texts(dialog.getWindow().getDecorView()));

            // Submitting before any option is chosen must leave the dialog open.
            dialog.findViewById(R.id.tv_yes).performClick();
            assertTrue(dialog.isShowing());
            ((RadioGroup) dialog.findViewById(R.id.rg_options)).getChildAt(1).performClick();
            // Child 1 of the radio group is Salad, so the okVote must carry voteOption Salad.
            dialog.findViewById(R.id.tv_yes).performClick();
            assertTrue(driver.runUntil(10000, () -> host.got("\"cmd\":\"vote\"", "\"act\":\"okVote\"", "\"voteID\":\"v1\"", "\"voteOption\":\"Salad\"")));
            assertFalse(dialog.isShowing());
            // Exactly one okVote event shows that the first, empty submit sent nothing.
            assertEquals(1, host.events.stream().filter(e -> e.contains("okVote")).count());
            home.vote();
            // With one vote cast for Salad, the tally must read "Salad: 1" under the vote's title.
            assertTrue(driver.runUntil(10000, () -> AppDriver.texts(videoFragment.isImmobilization()).equals(Arrays.asList("Lunch?", "Salad: 1"))));

            // The copy is made from the vote's JSON text, so the original vote object stays
            // unchanged. The results 0 and 1 pair by index with Pizza and Salad.
            host.sendCmd("vote", o("act", "endVote", "votingResults", "1",
                    "vote", new JSONObject(vote.toString()).put("results", new JSONArray().put(0).put(1))));
            // The results dialog must be a new one, not the vote dialog still held in the
            // variable.
            assertTrue(driver.runUntil(10000, () -> driver.dialog() != null && driver.dialog() != dialog));
            assertEquals(Arrays.asList("Vote", "Lunch?", "Pizza: 0\nSalad: 1", "Close"), AppDriver.texts(driver.dialog().getWindow().getDecorView()));
        }
    }
}
