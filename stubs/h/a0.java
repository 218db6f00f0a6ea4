// Stand-in for the R8-renamed JavaNetCookieJar of okhttp-urlconnection (h.a0); wraps okhttp3.JavaNetCookieJar.
package h;

import java.net.CookieHandler;

import okhttp3.JavaNetCookieJar;

public class a0 {
    final JavaNetCookieJar jar;

    public a0(CookieHandler cookieHandler) {
        this.jar = new JavaNetCookieJar(cookieHandler);
    }
}
