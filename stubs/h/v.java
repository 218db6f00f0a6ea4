// Stand-in for the R8-renamed OkHttp FormBody (h.v) and FormBody.Builder (h.v.a); wraps okhttp3.FormBody.
package h;

import okhttp3.FormBody;

public class v {
    final FormBody body;

    v(FormBody body) {
        this.body = body;
    }

    public static class a {
        private final FormBody.Builder builder = new FormBody.Builder();

        /** add */
        public a a(String name, String value) {
            builder.add(name, value);
            return this;
        }

        /** build */
        public v b() {
            return new v(builder.build());
        }
    }
}
