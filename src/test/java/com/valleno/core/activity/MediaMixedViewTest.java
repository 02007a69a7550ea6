/*
 * Tests the labels laid over the room's mixed video and the renderer for a SIP call. Helpers add a
 * stream to the mix through a PATCH on the room's REST API, find label n by its "mvn_" resource
 * name and read a label's left margin. The first test builds the mix from two published peer
 * streams and checks several label actions: placing, swapping by drag, zooming by double tap and
 * toggling the bars. The second feeds setMixedStreamLayouts directly to check the fraction
 * arithmetic. The third joins a second ConferenceClient as a SIP gateway and watches sipRenderer
 * while the gateway's stream comes and goes.
 */
package com.valleno.core.activity;

import static com.valleno.core.activity.InRoom.o;
import static com.valleno.core.activity.InRoom.stream;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.view.DragEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valleno.core.R;
import com.valleno.core.utils.HttpUtil;
import com.valleno.sdk.base.ActionCallback;
import com.valleno.sdk.base.LocalStream;
import com.valleno.sdk.base.MediaConstraints;
import com.valleno.sdk.base.OwtError;
import com.valleno.sdk.conference.ConferenceClient;
import com.valleno.sdk.conference.ConferenceClientConfiguration;
import com.valleno.sdk.conference.ConferenceInfo;
import com.valleno.sdk.conference.Publication;
import com.valleno.tcmeeting.AppDriver;
import com.valleno.tcmeeting.Peer;
import com.valleno.tcmeeting.StubServer;

import org.json.JSONArray;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.SurfaceViewRenderer;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** The mixed video with its name labels, and a SIP call's video. */
@RunWith(RobolectricTestRunner.class)
public class MediaMixedViewTest {
    @ClassRule
    public static final StubServer server = new StubServer();

    /** Puts a stream into the room's mix, as the publisher's app does after publishing. */
    static void mix(HomeActivity home, String id) {
        // A JSON Patch that adds "common" to the stream's inViews, the view the mix is built from.
        HttpUtil.request(home, home.httpsServer + "/rooms/" + home._id + "/streams/" + id, "PATCH",
                "[{\"op\":\"add\",\"path\":\"/info/inViews\",\"value\":\"common\"}]", true);
    }

    static TextView label(HomeActivity home, int n) {
        // Label n is looked up by name, so n matches the region id in the mixed stream's layout.
        return home.findViewById(home.getResources().getIdentifier("mvn_" + n, "id", home.getPackageName()));
    }

    static int left(TextView label) {
        return ((RelativeLayout.LayoutParams) label.getLayoutParams()).leftMargin;
    }

    @Test
    public void labelsFollowTheMixAndCanBeDraggedZoomedAndTapped() throws Exception {
        AppDriver driver = new AppDriver();
        HomeActivity home = InRoom.join(driver, server, "1001", "host", "host123");
        try (Peer alice = Peer.login(server.address, "1001", "alice", "alice123").join();
             Peer bob = Peer.login(server.address, "1001", "bob", "bob1234").join()) {
            // The mixed stream is "<room id>-common" and is what the private mixedRenderer shows,
            // read by reflection.
            assertTrue(driver.runUntil(10000, () -> home.mixedSubscription != null));
            assertEquals(home._id + "-common", home.mixedStream.id());
            assertEquals(home.mixedStream, ((SurfaceViewRenderer) ReflectionHelpers.getField(home, "mixedRenderer")).getStream());
            String a = alice.publish("v");
            String b = bob.publish("v");
            mix(home, a);
            mix(home, b);
            // Labels sit 30 px inside their region and lose 60 px of width. With screenWidth 1080,
            // for example, half is 540: label 1 starts at 30, label 2 at 570, and label 1's max
            // width is 480. Label 3, with no stream behind it, stays hidden.
            int half = home.screenWidth / 2;
            assertTrue(driver.runUntil(10000, () -> "Alice".contentEquals(label(home, 1).getText())
                    && "Bob".contentEquals(label(home, 2).getText()) && left(label(home, 2)) == half + 30));
            assertEquals(30, left(label(home, 1)));
            assertEquals(half - 60, label(home, 1).getMaxWidth());
            assertEquals(View.GONE, label(home, 3).getVisibility());

            // Dropping a clip whose "streamID" is label 2's transition name onto label 1 swaps the
            // two. The labels trade names, and the server's layout now puts Bob's stream in the
            // first region.
            DragEvent drop = DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP)
                    .setClipData(ClipData.newPlainText("streamID", label(home, 2).getTransitionName())).build();
            label(home, 2).performLongClick();
            label(home, 1).dispatchDragEvent(drop);
            assertTrue(driver.runUntil(10000, () -> "Bob".contentEquals(label(home, 1).getText())
                    && "Alice".contentEquals(label(home, 2).getText())));
            JSONArray layout = stream(server, home, home.mixedStream.id()).getJSONObject("info").getJSONArray("layout");
            assertEquals(b, layout.getJSONObject(0).getString("stream"));

            // Two taps on label 2 open the zoom view for the stream under it, now Alice's, and set
            // zoomStreamID.
            label(home, 2).performClick();
            label(home, 2).performClick();
            assertTrue(driver.runUntil(10000, () -> home.findViewById(R.id.mhd_frag_zoom).getVisibility() == View.VISIBLE));
            assertEquals("Alice", ((TextView) home.findViewById(R.id.mhd_frag_zoom_name)).getText().toString());
            assertEquals(a, home.zoomStreamID);

            View bars = home.findViewById(R.id.rl_content);
            int before = bars.getVisibility();
            // A single tap on label 1 only flips the visibility of rl_content.
            label(home, 1).performClick();
            assertTrue(driver.runUntil(10000, () -> bars.getVisibility() != before));
        }
    }

    @Test
    public void labelAreasAreFractionsOfTheScreenAndMalformedOnesGetNoLabel() throws Exception {
        AppDriver driver = new AppDriver();
        HomeActivity home = InRoom.join(driver, server, "1001", "alice", "alice123");
        try (Peer bob = Peer.login(server.address, "1001", "bob", "bob1234").join()) {
            String b = bob.publish("v");
            // The layout below names bob's stream, so the client must know that stream before the
            // layout is applied.
            assertTrue(driver.runUntil(10000, () -> home.getRemoteStreamByID(b) != null));
            JSONArray layout = new JSONArray();
            // Region 3 is well formed. Region 4 has a bare "0" top, and region 5 has a "0/2" left
            // and a "1/2/3" width; labels 4 and 5 are asserted hidden.
            String[][] areas = {{"2/3", "1/4", "1/3", "3/4"}, {"1/2", "0", "1/2", "1/2"}, {"0/2", "1/2", "1/2/3", "1/2"}};
            for (int i = 0; i < areas.length; i++) {
                layout.put(o("stream", b, "region", o("id", String.valueOf(i + 3), "area",
                        o("left", areas[i][0], "top", areas[i][1], "width", areas[i][2], "height", areas[i][3]))));
            }
            home.setMixedStreamLayouts(layout);
            TextView three = label(home, 3);
            assertEquals("Bob", three.getText().toString());
            RelativeLayout.LayoutParams at = (RelativeLayout.LayoutParams) three.getLayoutParams();
            // Each fraction is scaled by the screen side and then inset. With a width of 1080,
            // left is 720 + 30 = 750 and max width is 360 − 60 = 300.
            assertEquals((int) (2f / 3 * home.screenWidth) + 30, at.leftMargin);
            assertEquals((int) (home.screenHeight / 4f) + 30, at.topMargin);
            assertEquals((int) (home.screenWidth / 3f) - 60, three.getMaxWidth());
            assertEquals((int) (3f / 4 * home.screenHeight) - 60, three.getMaxHeight());
            assertEquals(View.GONE, label(home, 4).getVisibility());
            assertEquals(View.GONE, label(home, 5).getVisibility());
        }
    }

    @Test
    public void aSipCallShowsInTheSipRendererUntilItEnds() throws Exception {
        try (Peer guest = Peer.login(server.address, "1004", null, null).join()) {
            // SIP is switched on for room 1004 before the client joins.
            guest.sendCmd("editRoom", o("sip", "1"));
            AppDriver driver = new AppDriver();
            HomeActivity home = InRoom.join(driver, server, "1004", "Sam", null);
            SurfaceViewRenderer sip = ReflectionHelpers.getField(home, "sipRenderer");
            assertEquals(View.GONE, sip.getVisibility());

            // The gateway is a second ConferenceClient using HttpUtil's SSL context and hostname
            // verifier.
            ConferenceClient gateway = new ConferenceClient(ConferenceClientConfiguration.builder()
                    .setSSLContext(HttpUtil.sslContext).setHostnameVerifier(HttpUtil.hostnameVerifier).build());
            CompletableFuture<Publication> published = new CompletableFuture<>();
            // Its token comes from createToken with role "sip" and username "Sip-gateway".
            String token = HttpUtil.request(home, home.httpsServer + "/createToken/", "POST",
                    o("role", "sip", "username", "Sip-gateway", "room", home._id).toString(), true);
            // After joining, the gateway publishes an audio-only local stream. A join failure
            // completes the future exceptionally, so get throws at once instead of waiting out its
            // 10 s.
            gateway.join(token, new ActionCallback<ConferenceInfo>() {
                public void onSuccess(ConferenceInfo info) {
                    gateway.publish(new LocalStream(new MediaConstraints.AudioTrackConstraints()), null, Peer.callback(published));
                }

                public void onFailure(OwtError error) {
                    published.completeExceptionally(new IllegalStateException(error.errorMessage));
                }
            });
            Publication call = published.get(10, TimeUnit.SECONDS);
            assertTrue(driver.runUntil(10000, () -> sip.getVisibility() == View.VISIBLE));
            // The SIP renderer must show the gateway's publication, and sipStream's origin must
            // start with "Sip".
            assertEquals(call.id(), ((com.valleno.sdk.conference.RemoteStream) sip.getStream()).id());
            assertTrue(home.sipStream.origin().startsWith("Sip"));
            // Stopping the publication hides the renderer again; the gateway then leaves the room.
            call.stop();
            assertTrue(driver.runUntil(10000, () -> sip.getVisibility() == View.GONE));
            gateway.leave();
        }
    }
}
