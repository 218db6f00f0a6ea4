// Stand-in for the R8-renamed OkHttp Request (h.f0) and Request.Builder (h.f0.a); wraps okhttp3.Request.
package h;

import okhttp3.Request;

public class f0 {
    final Request request;

    f0(Request request) {
        this.request = request;
    }

    public static class a {
        private final Request.Builder builder = new Request.Builder();

        /** url */
        public a i(String url) {
            builder.url(url);
            return this;
        }

        /** post */
        public a g(v body) {
            builder.post(body.body);
            return this;
        }

        /** addHeader */
        public a a(String name, String value) {
            builder.addHeader(name, value);
            return this;
        }

        /** build */
        public f0 b() {
            return new f0(builder.build());
        }
    }
}
