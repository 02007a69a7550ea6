// Stand-in for the conference SDK: how the client reaches the server (TLS trust); no media.
package com.valleno.sdk.conference;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

/**
 * Keeps just the SSL context and hostname verifier as set; unset ones stay null and build checks
 * nothing.
 */
public final class ConferenceClientConfiguration {
    final SSLContext sslContext;
    final HostnameVerifier hostnameVerifier;

    private ConferenceClientConfiguration(Builder builder) {
        this.sslContext = builder.sslContext;
        this.hostnameVerifier = builder.hostnameVerifier;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private SSLContext sslContext;
        private HostnameVerifier hostnameVerifier;

        private Builder() {
        }

        public Builder setHostnameVerifier(HostnameVerifier hostnameVerifier) {
            this.hostnameVerifier = hostnameVerifier;
            return this;
        }

        public Builder setSSLContext(SSLContext sslContext) {
            this.sslContext = sslContext;
            return this;
        }

        public ConferenceClientConfiguration build() {
            return new ConferenceClientConfiguration(this);
        }
    }
}
