package com.valleno.core.utils;

import java.net.URISyntaxException;

import io.socket.client.IO;
import io.socket.client.Socket;
import okhttp3.OkHttpClient;

/**
 * Opens the room's socket.io connection over HttpUtil's SSL settings, which trust the server's
 * self-signed certificate (HttpUtil.setUpINSECURESSLContext must have run).
 */
public class SocketUtils {

    /**
     * Closes the old socket and connects a new one to url; null when url is not a valid address.
     * The connect events come after the caller has added its listeners (the handshake takes a
     * round trip).
     */
    public static Socket getSocket(Socket old, String url) {
        closeSocket(old);
        OkHttpClient client = new OkHttpClient.Builder()
                .sslSocketFactory(HttpUtil.sslContext.getSocketFactory(), HttpUtil.TRUST_ALL)
                .hostnameVerifier(HttpUtil.hostnameVerifier)
                .build();
        IO.Options options = new IO.Options();
        options.callFactory = client;
        options.webSocketFactory = client;
        options.forceNew = true;
        Socket socket;
        try {
            socket = IO.socket(url, options);
        } catch (URISyntaxException | RuntimeException e) {
            return null;
        }
        socket.connect();
        return socket;
    }

    public static void closeSocket(Socket socket) {
        if (socket != null) {
            socket.disconnect();
        }
    }
}
