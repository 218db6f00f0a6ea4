// Stand-in for the R8-renamed OkHttp CertificatePinner (h.h_2) and its Builder (h.h_2.a); wraps okhttp3.CertificatePinner.
package h;

import java.security.cert.Certificate;

import okhttp3.CertificatePinner;

public class h_2 {
    final CertificatePinner pinner;

    h_2(CertificatePinner pinner) {
        this.pinner = pinner;
    }

    /** pin */
    public static String e(Certificate certificate) {
        return CertificatePinner.pin(certificate);
    }

    public static class a {
        private final CertificatePinner.Builder builder = new CertificatePinner.Builder();

        /** add */
        public a a(String pattern, String... pins) {
            builder.add(pattern, pins);
            return this;
        }

        /** build */
        public h_2 b() {
            return new h_2(builder.build());
        }
    }
}
