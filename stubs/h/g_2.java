// Stand-in for the R8-renamed OkHttp Callback interface (h.g_2), implemented by the app; f_2.r adapts it to okhttp3.Callback.
package h;

import java.io.IOException;

public interface g_2 {
    /** onResponse */
    void a(f_2 call, h0 response);

    /** onFailure */
    void b(f_2 call, IOException e);
}
