package com.gartador.stocktrader.ui.isl.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.EditText;
import android.widget.TextView;

import com.gartador.stocktrader.Host;
import com.gartador.stocktrader.ui.utils.AlertViewDialog;

import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import sg.com.utrade.androidapp.R;

/**
 * Log-in and change of password for users whose PINs the stand-in broker reads only encrypted: E2E01 and E2E02 by
 * the OBM E2EE (E2E_PWD), DE2E01 by the dE2E envelope (pdata).
 */
@RunWith(RobolectricTestRunner.class)
public class E2eeJobsTest {

    @BeforeClass
    public static void startHost() throws Exception {
        Host.start();
    }

    @Test
    public void e2eeUserGetsInWithTheRightPinOnly() throws Exception {
        refusedThenLetIn("E2E01");
    }

    @Test
    public void de2eUserGetsInWithTheRightPinOnly() throws Exception {
        refusedThenLetIn("DE2E01");
    }

    @Test
    public void e2eeUserChangesThePassword() throws Exception {
        Login login = Host.launchLogin();
        MainController main = Host.logIn(login, "E2E02", "pass1234");
        // A new user on this device is first asked about push alerts.
        assertEquals("Receive alerts on this device?", alert());
        AlertViewDialog.getInstance().findViewById(R.id.alertview_buttonAlertLeft).performClick();
        Host.waitFor("the prompt to close", 5000, () -> !AlertViewDialog.getInstance().isShowing());
        Host.tapDrawerChild(main, "63");
        // The drawer closes and the screen comes in on the clock.
        Host.waitFor("the change password form", 10000, () -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return login.findViewById(R.id.txtOldPassword) != null;
        });
        changePassword(login, "pass9999", "newpass56");
        assertEquals("The current password is incorrect.", alert());
        AlertViewDialog.getInstance().findViewById(R.id.alertview_buttonAlertCenter).performClick();
        Host.waitFor("the alert to close", 5000, () -> !AlertViewDialog.getInstance().isShowing());
        changePassword(login, "pass1234", "newpass56");
        assertEquals("Your password has been changed.", alert());
    }

    @Test
    public void e2eeUserChangesTheLoginIdWithTheRightPinOnly() throws Exception {
        Login login = Host.launchLogin();
        MainController main = Host.logIn(login, "E2E01", "pass1234");
        assertEquals("Receive alerts on this device?", alert());
        AlertViewDialog.getInstance().findViewById(R.id.alertview_buttonAlertLeft).performClick();
        Host.waitFor("the prompt to close", 5000, () -> !AlertViewDialog.getInstance().isShowing());
        Host.tapDrawerChild(main, "64");
        Host.waitFor("the change login ID form", 10000, () -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return login.findViewById(R.id.txtUserID) != null;
        });
        assertEquals("The password is incorrect.", changeLoginId(login, "WONGKM01", "pass9999"));
        assertEquals("Your user ID is now WONGKM01.", changeLoginId(login, "WONGKM01", "pass1234"));
        // Back, as the log-in test uses it
        assertEquals("Your user ID is now E2E01.", changeLoginId(login, "E2E01", "pass1234"));
    }

    /** Fills in the change login ID form, taps Update; the alert's message, once its OK is tapped. */
    private static String changeLoginId(Login login, String id, String pin) throws InterruptedException {
        ((EditText) login.findViewById(R.id.txtUserID)).setText(id);
        ((EditText) login.findViewById(R.id.txtReTypeUserID)).setText(id);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(pin);
        login.findViewById(R.id.btnUpdateUserID).performClick();
        String message = alert();
        AlertViewDialog.getInstance().findViewById(R.id.alertview_buttonAlertCenter).performClick();
        Host.waitFor("the alert to close", 5000, () -> !AlertViewDialog.getInstance().isShowing());
        return message;
    }

    /** Fills in the change password form and taps Update. */
    private static void changePassword(Login login, String current, String changed) {
        ((EditText) login.findViewById(R.id.txtOldPassword)).setText(current);
        ((EditText) login.findViewById(R.id.txtNewPassword)).setText(changed);
        ((EditText) login.findViewById(R.id.txtConfirmPassword)).setText(changed);
        login.findViewById(R.id.btnCPUpdate).performClick();
    }

    /** A wrong PIN shows the broker's refusal; after it, the right one opens the main screen. */
    private static void refusedThenLetIn(String user) throws Exception {
        Login login = Host.launchLogin();
        Host.typeLogin(login, user, "wrong99");
        assertEquals("Invalid user ID or password.", alert());
        assertNotNull(Host.logIn(afterAlert(login), user, "pass1234").getView());
    }

    /** The message of the alert the app shows, once it shows. */
    static String alert() throws InterruptedException {
        Host.waitFor("an alert", 20000, () -> AlertViewDialog.getInstance().isShowing());
        return ((TextView) AlertViewDialog.getInstance().findViewById(R.id.alertview_textFieldAlertMessage)).getText().toString();
    }

    /** Taps OK on a refused log-in's alert: the app starts the login form again; returns it. */
    static Login afterAlert(Login login) throws InterruptedException {
        AlertViewDialog.getInstance().findViewById(R.id.alertview_buttonAlertCenter).performClick();
        Host.waitFor("the login form again", 10000, () -> Shadows.shadowOf(login).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(Login.class, Shadows.shadowOf(login).getNextStartedActivity()).setup().get();
    }
}
