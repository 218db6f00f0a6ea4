package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gartador.stocktrader.AppTest;
import com.gartador.stocktrader.Host;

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

    /** The pre-login reply, through the app's HttpController as the login form asks for it. */
    private static JSONObject preLogin() throws Exception {
        Host.installedApp();
        return new JSONObject(Host.post(Trading.preLoginInfoUrl, Map.of("tid", "N")));
    }
}
