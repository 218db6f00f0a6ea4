// Stand-in for the R8-renamed OkHttp Response (h.h0); wraps okhttp3.Response.
package h;

import okhttp3.Response;

public class h0 {
    private final Response response;

    h0(Response response) {
        this.response = response;
    }

    /** isSuccessful */
    public boolean R() {
        return response.isSuccessful();
    }

    /** code */
    public int o() {
        return response.code();
    }

    /** message */
    public String T() {
        return response.message();
    }

    /** header */
    public String y(String name) {
        return response.header(name);
    }

    /** close */
    public void close() {
        response.close();
    }

    /** body */
    public i0 a() {
        return response.body() == null ? null : new i0(response.body());
    }
}
