// Stand-in for the R8-renamed OkHttp ResponseBody (returned by h.h0.a(), never named by the app); wraps okhttp3.ResponseBody.
package h;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.ResponseBody;

public class i0 {
    private final ResponseBody body;

    i0(ResponseBody body) {
        this.body = body;
    }

    /** byteStream */
    public InputStream a() {
        return body.byteStream();
    }

    /** string */
    public String r() throws IOException {
        return body.string();
    }
}
