/*
 * Acts as a second client of the back end in tests. login posts roomInfo and then login to
 * /proxy.jsp and keeps the room and user objects; join opens a socket.io connection, emits join
 * with them on connect and waits for onInit. After join, sendCmd and sendUserCmd emit commands in
 * the app's envelope, and got searches the recorded events. publish needs init, because it asks
 * for a token for init's _id before joining the conference and publishing a stream. Calls must go
 * login, join, then publish; close undoes whichever of these ran.
 */
package com.valleno.tcmeeting;

import com.valleno.sdk.base.ActionCallback;
import com.valleno.sdk.base.LocalStream;
import com.valleno.sdk.base.MediaConstraints;
import com.valleno.sdk.base.OwtError;
import com.valleno.sdk.conference.ConferenceClient;
import com.valleno.sdk.conference.ConferenceClientConfiguration;
import com.valleno.sdk.conference.ConferenceInfo;
import com.valleno.sdk.base.MediaCodecs;
import com.valleno.sdk.conference.Participant;
import com.valleno.sdk.conference.Publication;
import com.valleno.sdk.conference.PublishOptions;
import com.valleno.sdk.conference.RemoteStream;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import io.socket.client.IO;
import io.socket.client.Socket;
import okhttp3.OkHttpClient;

/**
 * A second participant for the tests: logs in through the proxy, joins the room's signalling
 * socket, sends commands in the app's envelope and publishes into the conference, as another
 * client of the same back end would.
 */
public class Peer implements Closeable {
    static final X509TrustManager TRUST_ALL = new X509TrustManager() {
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    };
    /**
     * One TLS context, built once in the static block, serves the socket, the conference client
     * and every post; a failure to build it fails class loading.
     */
    static final SSLContext SSL;

    static {
        try {
            SSL = SSLContext.getInstance("TLS");
            SSL.init(null, new TrustManager[]{TRUST_ALL}, null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public final String server;
    /**
     * Set by login from the roomInfo reply; its id and the whole object go into the join emit and
     * into every command.
     */
    public JSONObject room;
    /**
     * Set by login from the login reply; its id and name fill the command envelope and the stream
     * attributes.
     */
    public JSONObject user;
    /**
     * The onInit payload, set only by join; publish reads its _id as the conference room.
     */
    public JSONObject init;
    /** Every signalling event received, as "event json". */
    public final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Null until join runs; close checks for that.
     */
    private Socket socket;
    /**
     * Null until publish runs; close checks for that.
     */
    private ConferenceClient client;
    /**
     * Set by publish, so unpublish before publish throws NullPointerException.
     */
    private Publication publication;

    private Peer(String server) {
        this.server = server;
    }

    /** Logs in to the room as the account, or as a visitor when account is null. */
    public static Peer login(String server, String roomID, String account, String password) throws Exception {
        Peer peer = new Peer(server);
        Map<String, String> form = new HashMap<>();
        // The same form map is reused, so roomID is still in it when the login request is posted.
        form.put("action", "roomInfo");
        form.put("roomID", roomID);
        peer.room = new JSONObject(post(server, "/proxy.jsp", form)).getJSONObject("room");
        form.put("action", "login");
        // A null account is sent as empty strings with visitorFlag 1; any account is sent with
        // visitorFlag 0.
        form.put("account", account == null ? "" : account);
        form.put("password", password == null ? "" : password);
        form.put("visitorFlag", account == null ? "1" : "0");
        // A reply without a user object throws JSONException here.
        peer.user = new JSONObject(post(server, "/proxy.jsp", form)).getJSONObject("user");
        return peer;
    }

    public String id() {
        // optString gives "" when the user has no id.
        return user.optString("id");
    }

    /** Joins the room's signalling and waits for onInit. */
    public Peer join() throws Exception {
        // One OkHttpClient serves both socket.io's polling and its websocket transport, so both
        // use the shared TLS context and accept any host name.
        OkHttpClient http = new OkHttpClient.Builder().sslSocketFactory(SSL.getSocketFactory(), TRUST_ALL)
                .hostnameVerifier((h, s) -> true).build();
        IO.Options options = new IO.Options();
        options.callFactory = http;
        options.webSocketFactory = http;
        // forceNew gives each Peer its own connection rather than a shared manager, so two peers
        // in one test stay separate.
        options.forceNew = true;
        socket = IO.socket("https://" + server, options);
        CompletableFuture<JSONObject> inited = new CompletableFuture<>();
        // Listeners are registered before connect so that no early event is missed. Each event is
        // recorded as its name, a space and its first argument.
        for (String event : new String[]{"onInit", "onJoin", "onLeave", "onSendCmd"}) {
            socket.on(event, args -> {
                events.add(event + " " + args[0]);
                // Only onInit completes the future; its first argument is cast to JSONObject.
                if ("onInit".equals(event)) {
                    inited.complete((JSONObject) args[0]);
                }
            });
        }
        // join is emitted on every connect event, with the room and user from login.
        socket.on(Socket.EVENT_CONNECT, args -> socket.emit("join", room, user));
        socket.connect();
        // Blocks for up to 10 s; if onInit never comes, get throws TimeoutException.
        init = inited.get(10, TimeUnit.SECONDS);
        return this;
    }

    /** Sends a command as HomeActivity.sendCmd builds it. */
    public void sendCmd(String cmd, JSONObject o) throws Exception {
        // The envelope holds the room id from login, the sender as userID and userName, and the
        // payload under o.
        socket.emit("sendCmd", new JSONObject().put("cmd", cmd).put("roomID", room.optString("id"))
                .put("userID", id()).put("userName", user.optString("name")).put("o", o));
    }

    /** Sends a command to one user, as HomeActivity.sendUserObjectCmd builds it. */
    public void sendUserCmd(String cmd, String userID, JSONObject o) throws Exception {
        // Unlike sendCmd, userID here names the recipient, the sender goes in sendUserID, and no
        // userName is sent.
        socket.emit("sendCmd", new JSONObject().put("cmd", cmd).put("roomID", room.optString("id"))
                .put("sendUserID", id()).put("userID", userID).put("o", o));
    }

    /** The received events whose text contains all the parts. */
    public boolean got(String... parts) {
        // Parts must all appear in one event's text. For example, a check for cmd vote and act
        // okVote matches only an entry holding both.
        for (String e : events) {
            boolean all = true;
            for (String p : parts) {
                all &= e.contains(p);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    /** Joins the conference and publishes a camera stream with the app's attributes; returns its id. */
    public String publish(String stype) throws Exception {
        // The token names init's _id as the room, so join must have run first.
        JSONObject token = new JSONObject().put("role", "presenter").put("username", "user").put("room", init.optString("_id"));
        client = new ConferenceClient(ConferenceClientConfiguration.builder().setSSLContext(SSL)
                .setHostnameVerifier((h, s) -> true).build());
        // The observer's methods are empty, so conference events are not recorded; only the join
        // and publish results matter.
        client.addObserver(new ConferenceClient.ConferenceClientObserver() {
            public void onStreamAdded(RemoteStream remoteStream) {
            }

            public void onParticipantJoined(Participant participant) {
            }

            public void onMessageReceived(String message, String from, String to) {
            }

            public void onServerDisconnected() {
            }
        });
        CompletableFuture<ConferenceInfo> joined = new CompletableFuture<>();
        // The createToken body is JSON, and the reply text is handed straight to the SDK's join.
        client.join(post(server, "/createToken/", token.toString()), callback(joined));
        joined.get(10, TimeUnit.SECONDS);
        // The stream is built from audio constraints only.
        LocalStream stream = new LocalStream(new MediaConstraints.AudioTrackConstraints());
        HashMap<String, String> attributes = new HashMap<>();
        // stype, userID and userName tag the stream with the attributes the app's own streams
        // carry.
        attributes.put("stype", stype);
        attributes.put("userID", id());
        attributes.put("userName", user.optString("name"));
        stream.setAttributes(attributes);
        CompletableFuture<Publication> published = new CompletableFuture<>();
        // Publishes with H.264 at 500 kbps, then waits up to 10 s for the publication, whose id is
        // returned.
        client.publish(stream, new PublishOptions(MediaCodecs.VideoCodec.H264, 500), callback(published));
        publication = published.get(10, TimeUnit.SECONDS);
        return publication.id();
    }

    public void unpublish() {
        publication.stop();
    }

    /** An SDK callback that completes the future. */
    public static <T> ActionCallback<T> callback(CompletableFuture<T> future) {
        // Bridges the SDK's callbacks to a future so the caller can block with a timeout. A
        // failure surfaces from get as an ExecutionException wrapping IllegalStateException with
        // the SDK's message.
        return new ActionCallback<T>() {
            public void onSuccess(T result) {
                future.complete(result);
            }

            public void onFailure(OwtError error) {
                future.completeExceptionally(new IllegalStateException(error.errorMessage));
            }
        };
    }

    /** POSTs a form (a map) or a body (a string) to the stub server and returns the reply. */
    public static String post(String server, String path, Object body) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://" + server + path).openConnection();
        c.setSSLSocketFactory(SSL.getSocketFactory());
        c.setHostnameVerifier((h, s) -> true);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        String text;
        // A Map becomes a URL-encoded form joined with &, in the map's iteration order; e.g.
        // action roomInfo and roomID 1001 give action=roomInfo&roomID=1001 in some order. Anything
        // else is sent as its toString with a JSON content type.
        if (body instanceof Map) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) body).entrySet()) {
                sb.append(sb.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey().toString(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(e.getValue().toString(), "UTF-8"));
            }
            text = sb.toString();
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        } else {
            text = body.toString();
            c.setRequestProperty("Content-Type", "application/json");
        }
        // Closing the output stream completes the request body. getInputStream then throws
        // IOException for an HTTP error status, so failures reach the caller.
        try (OutputStream out = c.getOutputStream()) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            // The whole reply is buffered and decoded as UTF-8.
            in.transferTo(buf);
            return buf.toString("UTF-8");
        }
    }

    @Override
    public void close() {
        // Leaves the conference only if publish created a client, then emits leave and disconnects
        // only if join opened a socket; a Peer that only logged in closes without doing anything.
        if (client != null) {
            client.leave();
        }
        if (socket != null) {
            socket.emit("leave");
            socket.disconnect();
        }
    }
}
