// Stand-in for the R8-renamed OkHttp Call (h.f_2); hands execute and enqueue on to okhttp3.Call.
package h;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class f_2 {
    private final Call call;

    f_2(Call call) {
        this.call = call;
    }

    /** execute */
    public h0 b() throws IOException {
        return new h0(call.execute());
    }

    /** enqueue: the callback sees this wrapper, not the okhttp3 call */
    public void r(final g_2 callback) {
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                callback.b(f_2.this, e);
            }

            @Override
            public void onResponse(Call c, Response response) throws IOException {
                callback.a(f_2.this, new h0(response));
            }
        });
    }
}
