// Stand-in for the conference SDK: the conference client. It speaks the stub server's socket.io
// signalling (the /conference namespace of stubs/server); no media: nothing is captured, sent or played.
// Every callback (ActionCallback and observers) arrives on socket.io's event thread
// (io.socket.thread.EventThread), never inside the call that caused it.
package com.valleno.sdk.conference;

import com.valleno.sdk.base.ActionCallback;
import com.valleno.sdk.base.LocalStream;
import com.valleno.sdk.base.MediaConstraints;
import com.valleno.sdk.base.OwtError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.X509TrustManager;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.thread.EventThread;
import okhttp3.OkHttpClient;

public final class ConferenceClient {
    public interface ConferenceClientObserver {
        void onStreamAdded(RemoteStream remoteStream);

        void onParticipantJoined(Participant participant);

        void onMessageReceived(String message, String from, String to);

        /** The joined conference ended: the server went away or leave() was called. */
        void onServerDisconnected();
    }

    private final OkHttpClient http;
    private final List<ConferenceClientObserver> observers = new CopyOnWriteArrayList<>();
    /** The socket of the current join; null when not joining or joined. */
    private Socket socket;
    /** The join's callback until the login answers. */
    private ActionCallback<ConferenceInfo> joinCallback;
    /** Set once logged in; null otherwise. */
    private ConferenceInfo info;

    public ConferenceClient(ConferenceClientConfiguration configuration) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        if (configuration != null) {
            // The handshake is checked by the given SSLContext's own trust managers, without one by
            // the platform default's (HttpsURLConnection's, which HttpUtil sets to trust the
            // self-signed server); OkHttp only wants a trust manager object beside the socket
            // factory (it uses it for pinning, which is not used here).
            builder.sslSocketFactory(configuration.sslContext != null ? configuration.sslContext.getSocketFactory()
                    : HttpsURLConnection.getDefaultSSLSocketFactory(), new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            });
        }
        if (configuration != null && configuration.hostnameVerifier != null) {
            builder.hostnameVerifier(configuration.hostnameVerifier);
        }
        http = builder.build();
    }

    public void addObserver(ConferenceClientObserver observer) {
        if (observer != null) {
            observers.add(observer);
        }
    }

    /** The joined conference; null before join succeeds and after it ends. */
    public synchronized ConferenceInfo info() {
        return info;
    }

    /** The token is base64 JSON {host, secure, tokenId} as POST /createToken/ returns it. */
    public void join(String token, ActionCallback<ConferenceInfo> callback) {
        String t = token == null ? "" : token.trim();
        Socket s;
        try {
            JSONObject decoded = new JSONObject(new String(Base64.getMimeDecoder().decode(t), StandardCharsets.UTF_8));
            String url = (decoded.optBoolean("secure", true) ? "https://" : "http://") + decoded.getString("host") + "/conference";
            IO.Options options = new IO.Options();
            options.forceNew = true;
            options.reconnection = false;
            options.callFactory = http;
            options.webSocketFactory = http;
            s = IO.socket(url, options);
        } catch (Exception e) {
            fail(callback, "Invalid token: " + e.getMessage());
            return;
        }
        synchronized (this) {
            if (socket != null) {
                s.close();
                fail(callback, "Already joined");
                return;
            }
            socket = s;
            joinCallback = callback;
            info = null;
        }
        s.on(Socket.EVENT_CONNECT, args -> login(s, t));
        s.on(Socket.EVENT_CONNECT_ERROR, args -> end(s, "Cannot connect: " + arg(args, 0), false));
        s.on(Socket.EVENT_DISCONNECT, args -> end(s, "Disconnected: " + arg(args, 0), false));
        s.on("stream", args -> onStream(s, arg(args, 0)));
        s.on("participant", args -> onParticipant(s, arg(args, 0)));
        s.connect();
    }

    public void publish(LocalStream stream, PublishOptions options, ActionCallback<Publication> callback) {
        if (stream == null) {
            fail(callback, "No stream");
            return;
        }
        JSONObject media = json("audio", stream.hasAudio(), "video", stream.hasVideo());
        if (options != null) {
            put(media, "videoCodec", options.videoCodec == null ? null : options.videoCodec.name());
            put(media, "maxBitrate", options.maxBitrateKbps);
        }
        JSONObject data = json("media", media);
        if (stream.getAttributes() != null) {
            put(data, "attributes", new JSONObject(stream.getAttributes()));
        }
        // The publication succeeds as soon as the server acknowledges the publish message,
        // carrying only the id it returns; the SDK's own publish also negotiates a WebRTC
        // connection before succeeding.
        send("publish", data, callback == null ? null : new ActionCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                callback.onSuccess(new Publication(ConferenceClient.this, result.optString("id")));
            }

            @Override
            public void onFailure(OwtError error) {
                callback.onFailure(error);
            }
        });
    }

    /** options may be null: audio and video. */
    public void subscribe(RemoteStream stream, SubscribeOptions options, ActionCallback<Subscription> callback) {
        if (stream == null) {
            fail(callback, "No stream");
            return;
        }
        JSONObject media = options == null ? json("audio", true, "video", true)
                : json("audio", options.audio, "video", options.video, "width", options.width, "height", options.height);
        send("subscribe", json("streamId", stream.id(), "media", media), callback == null ? null : new ActionCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                callback.onSuccess(new Subscription(ConferenceClient.this, result.optString("id")));
            }

            @Override
            public void onFailure(OwtError error) {
                callback.onFailure(error);
            }
        });
    }

    /** Logs out and disconnects; a joined conference then reports onServerDisconnected. */
    public void leave() {
        Socket s;
        synchronized (this) {
            s = socket;
        }
        if (s != null) {
            end(s, "Left before the join finished", true);
        }
    }

    // ---- inside the stand-in ----

    private void login(Socket s, String token) {
        s.emit("login", new Object[]{json("token", token)}, (Ack) args -> {
            Object err = arg(args, 0);
            Object result = arg(args, 1);
            JSONObject room = result instanceof JSONObject ? ((JSONObject) result).optJSONObject("room") : null;
            if (err != null || room == null) {
                end(s, err != null ? err.toString() : "Bad login reply", false);
                return;
            }
            ConferenceInfo joined = new ConferenceInfo(room.optString("id"));
            JSONArray streams = room.optJSONArray("streams");
            for (int i = 0; streams != null && i < streams.length(); i++) {
                RemoteStream stream = toStream(streams.optJSONObject(i));
                if (stream != null) {
                    joined.getRemoteStreams().add(stream);
                }
            }
            ActionCallback<ConferenceInfo> callback;
            synchronized (this) {
                if (s != socket) {
                    return;
                }
                info = joined;
                callback = joinCallback;
                joinCallback = null;
            }
            if (callback != null) {
                callback.onSuccess(joined);
            }
        });
    }

    /** Ends the join of socket s (if still current): a join in progress fails, a joined one reports the disconnect. */
    private void end(Socket s, String reason, boolean logout) {
        ActionCallback<ConferenceInfo> pending;
        boolean wasJoined;
        synchronized (this) {
            if (s != socket) {
                return;
            }
            pending = joinCallback;
            wasJoined = info != null;
            socket = null;
            joinCallback = null;
            info = null;
        }
        if (logout) {
            s.emit("logout", new Object[]{new JSONObject()}, args -> {
            });
        }
        s.off();
        s.close();
        EventThread.nextTick(() -> {
            if (wasJoined) {
                for (ConferenceClientObserver observer : observers) {
                    observer.onServerDisconnected();
                }
            } else if (pending != null) {
                pending.onFailure(new OwtError(reason));
            }
        });
    }

    private synchronized ConferenceInfo joinedInfo(Socket s) {
        return s == socket ? info : null;
    }

    private void onStream(Socket s, Object message) {
        ConferenceInfo joined = joinedInfo(s);
        if (joined == null || !(message instanceof JSONObject)) {
            return;
        }
        JSONObject msg = (JSONObject) message;
        String status = msg.optString("status");
        if ("add".equals(status)) {
            RemoteStream stream = toStream(msg.optJSONObject("data"));
            if (stream == null || find(joined, stream.id()) != null) {
                return;
            }
            joined.getRemoteStreams().add(stream);
            for (ConferenceClientObserver observer : observers) {
                observer.onStreamAdded(stream);
            }
            return;
        }
        RemoteStream stream = find(joined, msg.optString("id"));
        if (stream == null) {
            return;
        }
        if ("remove".equals(status)) {
            joined.getRemoteStreams().remove(stream);
            stream.ended();
        } else if ("update".equals(status)) {
            JSONObject data = msg.optJSONObject("data");
            String field = data == null ? "" : data.optString("field");
            if (stream instanceof RemoteMixedStream && "video.layout".equals(field)) {
                ((RemoteMixedStream) stream).layoutChanged(toRegions(data.optJSONArray("value")));
            } else if (stream instanceof RemoteMixedStream && "activeInput".equals(field)) {
                ((RemoteMixedStream) stream).activeInputChanged(data.optString("value"));
            } else {
                stream.updated();
            }
        }
    }

    private void onParticipant(Socket s, Object message) {
        if (joinedInfo(s) == null || !(message instanceof JSONObject)) {
            return;
        }
        JSONObject data = ((JSONObject) message).optJSONObject("data");
        if (!"join".equals(((JSONObject) message).optString("action")) || data == null) {
            return;
        }
        Participant participant = new Participant(data.optString("id"), data.optString("role"), data.optString("user"));
        for (ConferenceClientObserver observer : observers) {
            observer.onParticipantJoined(participant);
        }
    }

    /** Sends a request of the joined conference; the callback gets the result object or the server's error. */
    void send(String event, JSONObject data, ActionCallback<JSONObject> callback) {
        Socket s;
        synchronized (this) {
            s = info != null ? socket : null;
        }
        if (s == null) {
            fail(callback, "Not in a conference");
            return;
        }
        s.emit(event, new Object[]{data}, args -> {
            if (callback == null) {
                return;
            }
            Object err = arg(args, 0);
            Object result = arg(args, 1);
            if (err != null) {
                callback.onFailure(new OwtError(err.toString()));
            } else {
                callback.onSuccess(result instanceof JSONObject ? (JSONObject) result : new JSONObject());
            }
        });
    }

    static JSONObject idData(String id) {
        return json("id", id);
    }

    static JSONObject controlData(String id, String operation, MediaConstraints.TrackKind kind) {
        return json("id", id, "operation", operation, "data", kind == MediaConstraints.TrackKind.AUDIO ? "audio" : "video");
    }

    static ActionCallback<JSONObject> voidCallback(ActionCallback<Void> callback) {
        return callback == null ? null : new ActionCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                callback.onSuccess(null);
            }

            @Override
            public void onFailure(OwtError error) {
                callback.onFailure(error);
            }
        };
    }

    private static <T> void fail(ActionCallback<T> callback, String message) {
        if (callback != null) {
            EventThread.nextTick(() -> callback.onFailure(new OwtError(message)));
        }
    }

    private static RemoteStream find(ConferenceInfo joined, String id) {
        for (RemoteStream stream : joined.getRemoteStreams()) {
            if (stream.id() != null && stream.id().equals(id)) {
                return stream;
            }
        }
        return null;
    }

    /** Stream JSON {id, type, origin, attributes} → RemoteMixedStream ("mixed") or RemoteStream. */
    private static RemoteStream toStream(JSONObject json) {
        if (json == null) {
            return null;
        }
        RemoteStream stream;
        if ("mixed".equals(json.optString("type"))) {
            stream = new RemoteMixedStream(json.optString("id"), json.optString("origin"));
        } else {
            stream = new RemoteStream(json.optString("id"), json.optString("origin"));
        }
        // No attributes (absent or empty) read as null, as the app expects of the mix and SIP streams.
        JSONObject attributes = json.optJSONObject("attributes");
        if (attributes != null && attributes.length() > 0) {
            HashMap<String, String> map = new HashMap<>();
            for (Iterator<?> it = attributes.keys(); it.hasNext(); ) {
                String key = String.valueOf(it.next());
                map.put(key, attributes.optString(key));
            }
            stream.setAttributes(map);
        }
        return stream;
    }

    /** Layout [{stream, region:{id, area:{left, top, width, height}}}] → Regions. */
    private static List<RemoteMixedStream.Region> toRegions(JSONArray layout) {
        List<RemoteMixedStream.Region> regions = new ArrayList<>();
        for (int i = 0; layout != null && i < layout.length(); i++) {
            JSONObject entry = layout.optJSONObject(i);
            JSONObject region = entry == null ? null : entry.optJSONObject("region");
            if (region == null) {
                continue;
            }
            RemoteMixedStream.Region r = new RemoteMixedStream.Region();
            r.regionId = region.optString("id");
            r.streamId = entry.optString("stream");
            r.parameters = new HashMap<>();
            JSONObject area = region.optJSONObject("area");
            for (String key : new String[]{"left", "top", "width", "height"}) {
                r.parameters.put(key, area == null ? "0" : area.optString(key, "0"));
            }
            regions.add(r);
        }
        return regions;
    }

    private static Object arg(Object[] args, int i) {
        Object value = args != null && args.length > i ? args[i] : null;
        return value == JSONObject.NULL ? null : value;
    }

    private static JSONObject json(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            put(object, (String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return object;
    }

    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
