// Stand-in for the R8-renamed OkHttpClient (h.d0) and its Builder (h.d0.a); hands every call on to okhttp3 3.14.9.
package h;

import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public class d0 {
    final OkHttpClient client;

    d0(OkHttpClient client) {
        this.client = client;
    }

    /** newCall */
    public f_2 z(f0 request) {
        return new f_2(client.newCall(request.request));
    }

    public static class a {
        private final OkHttpClient.Builder builder = new OkHttpClient.Builder();

        /** connectTimeout */
        public a d(long timeout, TimeUnit unit) {
            builder.connectTimeout(timeout, unit);
            return this;
        }

        /** readTimeout */
        public a K(long timeout, TimeUnit unit) {
            builder.readTimeout(timeout, unit);
            return this;
        }

        /** sslSocketFactory */
        public a L(SSLSocketFactory factory, X509TrustManager trustManager) {
            builder.sslSocketFactory(factory, trustManager);
            return this;
        }

        /** cookieJar */
        public a e(a0 cookieJar) {
            builder.cookieJar(cookieJar.jar);
            return this;
        }

        /** certificatePinner */
        public a c(h_2 pinner) {
            builder.certificatePinner(pinner.pinner);
            return this;
        }

        /** build */
        public d0 a() {
            return new d0(builder.build());
        }
    }
}
