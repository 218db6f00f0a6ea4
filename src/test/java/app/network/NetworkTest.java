/*
 * Tests the network layer through HttpController, with Host.post waiting on the main looper for
 * each reply. Before each test an app is installed and the controller reset, and every test that
 * needs a session logs in first. The tests cover: the session reaching later requests and its
 * expiry after logoff, a wrong password coming back as the server's message, and LgConnection
 * delivering a subscribed counter's updates as local broadcasts under the subscription's name.
 */
package app.network;

import static com.gartador.stocktrader.Host.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.core.Trading;
import app.core.WatchListItem;

import com.gartador.stocktrader.AppTest;
import com.gartador.stocktrader.Host;
import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.ui.utils.AlertViewDialog;
import com.gartador.stocktrader.user.SLEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The network layer against the stand-in broker: form posts with the session cookie, streaming, server errors. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest extends AppTest {

    @Before
    public void install() {
        Host.installedApp();
        // Reset after install, so each test's requests start from this controller state rather
        // than one a previous test left.
        HttpController.reset();
    }

    /**
     * Posts the fields the login form sends; the raw reply is returned, and a successful login
     * contains "<login V=0>".
     */
    private static String logIn(String id, String password) throws InterruptedException {
        Map<String, String> params = new HashMap<>();
        params.put("id", id);
        params.put("password", password);
        params.put("at", "CL");
        params.put("tid", "N");
        return post(Trading.mobileLoginUrl, params);
    }

    private static Map<String, String> form(String key, String value) {
        Map<String, String> params = new HashMap<>();
        params.put(key, value);
        return params;
    }

    @Test
    public void sessionCookieCarriesTheLoginToLaterRequests() throws Exception {
        // The pre-login is asked for before the login, as the login form does.
        JSONObject preLogin = new JSONObject(post(Trading.preLoginInfoUrl, form("tid", "N")));
        assertTrue(preLogin.has("pwd_min_size"));

        assertTrue(logIn("DEMO01", "pass1234").contains("<login V=0>"));
        String watchLists = post(Trading.watchListCounterUrl, form("wId", ""));
        // parseAndShow gives null for a reply without an error, so a null here means the session
        // cookie was accepted.
        assertNull(ServerError.parseAndShow(watchLists, false));
        assertTrue(watchLists.contains("WatchList_CTR"));

        // Logoff takes no form fields, so null params are passed.
        post(Trading.mobileLogoffUrl, null);
        // The same request after logoff must fail with code 1091; parsing it marks the session
        // expired and puts up the app's alert, which the next two asserts check.
        ServerError expired = ServerError.parse(post(Trading.watchListCounterUrl, form("wId", "")));
        assertEquals("1091", expired.getErrorCode());
        assertTrue(SLEnvironment.getInstance().isSessionExpired());
        assertTrue(AlertViewDialog.getInstance().isShowing());
    }

    @Test
    public void wrongPasswordComesBackAsTheServersMessage() throws Exception {
        // The server's own message is what the user sees, not a generic text.
        ServerError error = ServerError.parseAndShow(logIn("DEMO01", "wrong"), false);
        assertNotNull(error);
        assertEquals("Invalid user ID or password.", error.getErrorMessage());
    }

    @Test
    public void streamDeliversUpdatesOfASubscribedCounter() throws Exception {
        assertTrue(logIn("DEMO01", "pass1234").contains("<login V=0>"));
        final ArrayList<String> lines = new ArrayList<>();
        // The receiver listens on the action named by nCI1 below, so each streamed update arrives
        // as an intent whose "data" extra holds the update text.
        Context context = WatchListItem.getInstance().getAppContext();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                lines.add(intent.getStringExtra("data"));
            }
        }, new IntentFilter("NetworkTestQuote"));

        LgConnection connection = new LgConnection();
        // The connection is started before the subscriptions, which is why the loop below
        // subscribes while the stream is not yet up.
        connection.start2();
        // One subscription (nNS 1): the fields ending in 1 name it, give its asset class, info
        // type, exchange and symbol.
        Map<String, String> params = new HashMap<>();
        params.put("oNCI", "0");
        params.put("nNS", "1");
        params.put("nCI1", "NetworkTestQuote");
        params.put("nAS1", "EQUITY");
        params.put("nIT1", "QUOTE");
        params.put("nE1", "SGX");
        params.put("nS1", "LCB");
        params.put("nDT1", "2");
        // A screen that subscribes twice before the stream is up: the latest request of a name is sent.
        for (int i = 0; i < 2; i++) {
            ArrayList<LgRequest> request = new ArrayList<>();
            request.add(new LgRequest("NetworkTestQuote", new HashMap<>(params)));
            // Subscriptions reach the connection as a local broadcast carrying the request list;
            // each round sends a copy of params, so the two requests do not share one map.
            LocalBroadcastManager.getInstance(context).sendBroadcast(
                    new Intent("com.gartador.stocktrader.mobile.islsubscribe.lg.update").putExtra("request", request));
        }

        // Broadcasts land on the main looper, which waitFor runs; 15 seconds bounds the wait for
        // the first update.
        Host.waitFor("a streamed quote", 15000, () -> !lines.isEmpty());
        assertTrue(connection.subscribed);
        // The first update must carry the LCB symbol's tag; the line itself is the failure
        // message.
        assertTrue(lines.get(0), lines.get(0).contains("<2001 V=LCB>"));
        // Stopped here so that the connection does not run on into the next test.
        connection.stop();
    }
}
