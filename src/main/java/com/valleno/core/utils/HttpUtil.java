package com.valleno.core.utils;

import android.content.Context;

import com.valleno.vsdk.bean.RootBean;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Blocking HTTPS calls to the meeting server, which has a self-signed certificate: the SSL
 * context and hostname verifier here trust it, and the socket and the conference client use them
 * too. Call off the main thread.
 */
public class HttpUtil {

    public static SSLContext sslContext;
    public static HostnameVerifier hostnameVerifier;

    /** Trusts every certificate; the trust manager behind sslContext. */
    static final X509TrustManager TRUST_ALL = new X509TrustManager() {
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
    };

    /**
     * Fills sslContext and hostnameVerifier with ones that trust any certificate and host, and
     * makes them HttpsURLConnection's defaults.
     */
    public static synchronized void setUpINSECURESSLContext() {
        if (sslContext != null) {
            return;
        }
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{TRUST_ALL}, new java.security.SecureRandom());
            hostnameVerifier = (hostname, session) -> true;
            sslContext = context;
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sends body (JSON) with the method and returns the reply body, "" when the server cannot be
     * reached. trust: use the trusting SSL setup (every caller does).
     */
    public static String request(Context context, String url, String method, String body, boolean trust) {
        try {
            return read(open(url, method, "application/json; charset=utf-8", body, trust));
        } catch (IOException e) {
            LogUtils.i("request " + method + " " + url + " failed: " + e);
            return "";
        }
    }

    /** GETs domain.xml and reads it into a RootBean; null when it cannot be loaded or parsed. */
    public static RootBean domain(String url) {
        try {
            HttpURLConnection connection = open(url, "GET", null, null, true);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(read(connection))));
            RootBean bean = new RootBean();
            bean.setHttpRoot(text(doc, "httpRoot"));
            bean.setHttpPort(text(doc, "httpPort"));
            bean.setHttpProxy(text(doc, "httpProxy"));
            bean.setHttpDomainip(text(doc, "httpDomainip"));
            if (doc.getElementsByTagName("apk").getLength() > 0) {
                RootBean.ApkBean apk = new RootBean.ApkBean();
                String upgrade = text(doc, "upgrade");
                apk.setUpgrade("true".equalsIgnoreCase(upgrade) || "1".equals(upgrade));
                apk.setVersion(text(doc, "version"));
                apk.setLatestVersion(text(doc, "latestVersion"));
                apk.setRemark(text(doc, "remark"));
                bean.setApkBean(apk);
            }
            return bean;
        } catch (Exception e) {
            LogUtils.i("domain " + url + " failed: " + e);
            return null;
        }
    }

    private static String text(Document doc, String tag) {
        NodeList nodes = doc.getElementsByTagName(tag);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : null;
    }

    /**
     * Opens url and sends body (when not empty) with contentType; the reply then waits on the
     * connection. The JVM's HttpURLConnection (the Robolectric host) knows no PATCH: there it is
     * sent as POST with X-HTTP-Method-Override, which the server honours.
     */
    static HttpURLConnection open(String url, String method, String contentType, String body, boolean trust) throws IOException {
        if (trust) {
            setUpINSECURESSLContext();
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (trust && connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
            ((HttpsURLConnection) connection).setHostnameVerifier(hostnameVerifier);
        }
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        try {
            connection.setRequestMethod(method);
        } catch (ProtocolException e) {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("X-HTTP-Method-Override", method);
        }
        if (body != null && body.length() > 0 && !"GET".equals(method)) {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            connection.setDoOutput(true);
            if (contentType != null) {
                connection.setRequestProperty("Content-Type", contentType);
            }
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }
        }
        return connection;
    }

    /** The reply body as text, from the error stream when the status is an error. */
    static String read(HttpURLConnection connection) throws IOException {
        InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toString("UTF-8");
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        try (InputStream input = in) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }
}
