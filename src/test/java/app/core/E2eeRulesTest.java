package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gartador.stocktrader.AppTest;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules of the PIN encryption: which fields the app's builders send for the keys the pre-login gives (the OBM
 * certificate date, the limits of the encryption).
 */
@RunWith(RobolectricTestRunner.class)
public class E2eeRulesTest extends AppTest {

    @Test
    public void obmFieldsFollowTheCertificateDateAndTheEncryptionsLimits() throws Exception {
        JSONObject keys = preLogin();
        // Before the certificate date the typed PIN goes along with the encrypted one: "SID,P:C", P a 16-byte label,
        // C as long as the 2048-bit key.
        Map<String, String> before = E2eeRequestBuilder.buildLoginParams("pass1234", "password", keys);
        assertEquals("pass1234", before.get("password"));
        assertTrue(before.get("E2E_PWD"), before.get("E2E_PWD").matches(keys.getString("SID") + ",[0-9a-f]{32}:[0-9a-f]{512}"));
        assertEquals(keys.getString("RN"), before.get("E2E_RN"));

        // After it, only the encrypted one; and a key set without its challenge is no use.
        keys.put("CD", "20200101");
        assertEquals("", E2eeRequestBuilder.buildLoginParams("pass1234", "password", keys).get("password"));
        JSONObject noChallenge = new JSONObject(keys.toString());
        noChallenge.remove("RN");
        assertNull(E2eeRequestBuilder.buildLoginParams("pass1234", "password", noChallenge));

        // A PIN the encryption refuses (longer than its 255-byte field) is sent as no PIN; a broken key fails the build.
        assertEquals("", E2eeRequestBuilder.buildLoginParams("x".repeat(256), "password", keys).get("E2E_PWD"));
        keys.put("PK", "not-hex,10001");
        assertNull(E2eeRequestBuilder.buildLoginParams("pass1234", "password", keys));
    }

    private static JSONObject preLogin() throws Exception {
        return new JSONObject(post("SLMT_GetPreLoginInfo_3.jsp", Map.of("tid", "N")));
    }

    private static String post(String name, Map<String, String> form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> field : form.entrySet()) {
            body.append(body.length() == 0 ? "" : "&").append(field.getKey()).append('=')
                    .append(URLEncoder.encode(field.getValue(), StandardCharsets.UTF_8));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("broker.baseUrl") + "/" + name).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
