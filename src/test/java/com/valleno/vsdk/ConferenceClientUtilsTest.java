/*
 * Drives the ConferenceClientUtils wrapper end to end against the node stub server. Three Peers
 * log into the room, and two of them publish a screen and a camera. The wrapper then joins with a
 * token from POST /createToken/, and each of its observer reports lands in Heard as a line. The
 * test checks the first three reports and their order, waits for the third peer's stream,
 * publishes and unpublishes through onMic and downMic while asking the server over HTTP, and then
 * leaves. SDK callbacks arrive off the test thread, so every expectation is polled with await.
 */
package com.valleno.vsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.valleno.core.utils.HttpUtil;
import com.valleno.sdk.base.ActionCallback;
import com.valleno.sdk.base.MediaCodecs;
import com.valleno.sdk.base.OwtError;
import com.valleno.sdk.conference.ConferenceInfo;
import com.valleno.sdk.conference.Publication;
import com.valleno.sdk.conference.RemoteStream;
import com.valleno.tcmeeting.Peer;
import com.valleno.tcmeeting.StubServer;
import com.valleno.vsdk.Iinterface.IActionCallback;
import com.valleno.vsdk.Iinterface.IConferenceClientObserver;
import com.valleno.vsdk.Iinterface.IFlowObserver;
import com.valleno.vsdk.conference.ConferenceClientUtils;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ConferenceClientUtilsTest {
    /**
     * One node process serves every test of the class: before starts it and reads its address, and
     * after destroys it.
     */
    @ClassRule
    public static final StubServer server = new StubServer();

    @Test
    public void joinsSortsTheStreamsPublishesAndEnds() throws Exception {
        run(server.address, "1002", new Heard());
    }

    /** The wrapper's jobs in a visitors' room where two peers publish "s" and "v" (VsdkExample runs it too). */
    static void run(String server, String roomID, Heard heard) throws Exception {
        try (Peer cam = Peer.login(server, roomID, null, null).join();
             Peer screen = Peer.login(server, roomID, null, null).join();
             Peer late = Peer.login(server, roomID, null, null).join()) {
            String screenId = screen.publish("s"), camId = cam.publish("v"), room = cam.room.optString("_id");
            heard.say("peers published v " + camId + ", s " + screenId);
            Activity activity = Robolectric.setupActivity(Activity.class);
            // As HomeActivity does, first: HttpUtil's trust of the self-signed server, which the SDK then uses.
            String token = HttpUtil.request(activity, "https://" + server + "/createToken/", "POST", new JSONObject()
                    .put("role", "presenter").put("username", "user").put("room", room).toString(), true);
            ConferenceClientUtils utils = new ConferenceClientUtils(activity, "https://" + server, "", cam.user, cam.room);
            utils.setiFlowObserver(heard);
            utils.setiConferenceClientObserver(heard);
            // The SDK calls back on its event thread, where a thrown exception would not fail the
            // test, so a failure is recorded in heard instead and the size wait below then times
            // out.
            utils.getConferenceClient().join(token, new ActionCallback<ConferenceInfo>() {
                public void onSuccess(ConferenceInfo info) {
                    utils.onConnectSucceed();
                }

                public void onFailure(OwtError e) {
                    heard.add("join failed: " + e.errorMessage);
                }
            });
            // Only add counts toward size, and the peer narration above went through say, so this
            // waits for exactly three observer reports.
            await(() -> heard.size() == 3);
            // Heard compares element by element like any List. The mix is expected as the room's
            // _id with -common appended, and the camera list prints through List.toString, e.g.
            // [abc].
            assertEquals(Arrays.asList("confluence " + room + "-common", "screen " + screenId, "diversion [" + camId + "]"), heard);
            String lateId = late.publish("v");
            await(() -> heard.contains("added " + lateId));

            // The future carries the result to the test thread: the publication id on success, the
            // error text otherwise. get throws a timeout after 10 seconds.
            CompletableFuture<String> published = new CompletableFuture<>();
            utils.onMic(new HashMap<>(Collections.singletonMap("stype", "v")), MediaCodecs.VideoCodec.H264, new IActionCallback<Publication>() {
                public void onSuccess(Publication p) {
                    published.complete(p.id());
                }

                public void onFailure(String error) {
                    published.complete(error);
                }
            });
            String url = "https://" + server + "/rooms/" + room + "/streams/" + published.get(10, TimeUnit.SECONDS);
            String held = HttpUtil.request(null, url, "POST", "", true);
            heard.say("onMic: the server holds " + held);
            assertTrue(held.contains("\"forward\""));
            utils.downMic();
            await(() -> HttpUtil.request(null, url, "POST", "", true).contains("not found"));
            heard.say("downMic: the server no longer holds " + url);
            utils.onDestroy(); // tells the observer itself but does not leave; leave() makes the SDK tell it
            utils.getConferenceClient().leave();
            // Two disconnected lines are needed, one from onDestroy and one from leave. With a
            // single line at index 6, both lookups give 6; only a second one at 7 makes 7 > 6
            // true, and with none both give -1.
            await(() -> heard.lastIndexOf("disconnected") > heard.indexOf("disconnected"));
        }
    }

    /** What the wrapper tells its observers, a line each; printed too when print is set. */
    static class Heard extends CopyOnWriteArrayList<String> implements IFlowObserver, IConferenceClientObserver {
        boolean print;

        void say(String line) {
            if (print) {
                System.out.println("== " + line);
            }
        }

        /**
         * Each recorded report is also narrated, while say alone narrates without recording, which
         * keeps narration out of the size and equality checks.
         */
        @Override
        public boolean add(String line) {
            say(line);
            return super.add(line);
        }

        public void onScreen(RemoteStream s) {
            add("screen " + s.id());
        }

        public void onConfluence(RemoteStream s) {
            add("confluence " + s.id());
        }

        public void onDiversion(List<RemoteStream> list) {
            add("diversion " + list.stream().map(RemoteStream::id).collect(Collectors.toList()));
        }

        public void onStreamAdded(RemoteStream s) {
            add("added " + s.id());
        }

        public void onServerDisconnected() {
            add("disconnected");
        }

        public void onSuccess(ConferenceInfo info) {
        }

        public void onFailure(String error) {
        }
    }

    /**
     * Polls every 50 ms for at most 200 tries, about 10 seconds, then asserts once more, so a
     * condition met during the last sleep still passes.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }
}
