package com.gartador.stocktrader.ui.isl.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.EditText;

import com.gartador.stocktrader.AppTest;
import com.gartador.stocktrader.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import sg.com.utrade.androidapp.R;

/**
 * Log-in and change of password for users whose PINs the stand-in broker reads only encrypted: E2E01 and E2E02 by
 * the OBM E2EE (E2E_PWD), DE2E01 by the dE2E envelope (pdata).
 */
@RunWith(RobolectricTestRunner.class)
public class E2eeJobsTest extends AppTest {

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
        MainController main = Host.logIn("E2E02");
        Login login = (Login) main.getActivity();
        Host.tapDrawer(main, "63");
        // The drawer closes and the screen comes in on the clock.
        Host.waitForWithClock("the change password form", 10000, () -> login.findViewById(R.id.txtOldPassword) != null);
        changePassword(login, "pass9999", "newpass56");
        assertEquals("The current password is incorrect.", Host.waitForAlert("the refusal"));
        Host.tapAlert(R.id.alertview_buttonAlertCenter);
        changePassword(login, "pass1234", "newpass56");
        assertEquals("Your password has been changed.", Host.waitForAlert("the change"));
    }

    @Test
    public void e2eeUserChangesTheLoginIdWithTheRightPinOnly() throws Exception {
        MainController main = Host.logIn("E2E01");
        Login login = (Login) main.getActivity();
        Host.tapDrawer(main, "64");
        // The drawer closes and the screen comes in on the clock.
        Host.waitForWithClock("the change login ID form", 10000, () -> login.findViewById(R.id.txtUserID) != null);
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
        String message = Host.waitForAlert("the answer");
        Host.tapAlert(R.id.alertview_buttonAlertCenter);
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
        assertEquals("Invalid user ID or password.", Host.waitForAlert("the refusal"));
        assertNotNull(Host.logIn(afterAlert(login), user, "pass1234").getView());
    }

    /** Taps OK on a refused log-in's alert: the app starts the login form again; returns it. */
    static Login afterAlert(Login login) throws InterruptedException {
        Host.alertDialog().findViewById(R.id.alertview_buttonAlertCenter).performClick();
        Host.waitFor("the login form again", 10000, () -> Shadows.shadowOf(login).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(Login.class, Shadows.shadowOf(login).getNextStartedActivity()).setup().get();
    }
}
