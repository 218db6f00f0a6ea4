/*
 * Robolectric tests that drive the app's fingerprint log-in from end to end. Before each test, the
 * shadowed fingerprint manager reports a sensor and one enrolled finger, and every test then walks
 * real screens through the Host and Screens helpers. The shared sensor shadow stands in for the
 * user's finger. Every finger action in the file comes only after prompt has found the
 * FingerprintDialog fragment resumed. The log-in and order tests all start with registration
 * through registerFromTheLoginForm. Tests judge whether the device counts as registered by whether
 * TouchIdManagerProvider's manager holds a stored token.
 */
package com.gartador.stocktrader.ui.isl.main;

import static com.gartador.stocktrader.ui.isl.order.Screens.shows;
import static com.gartador.stocktrader.ui.isl.order.Screens.tap;
import static com.gartador.stocktrader.ui.isl.order.Screens.text;
import static com.gartador.stocktrader.ui.isl.order.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.hardware.fingerprint.FingerprintManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.secure.FingerprintDialogFragment;
import app.secure.TouchIdManagerProvider;

import com.gartador.stocktrader.AppTest;
import com.gartador.stocktrader.Host;
import com.gartador.stocktrader.ui.isl.order.OrderJobsTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowFingerprintManager;

import androidx.fragment.app.FragmentActivity;

import sg.com.utrade.androidapp.R;

/**
 * Biometric log-in: registering a fingerprint, logging in with it and turning it off; orders confirmed with it.
 */
@RunWith(RobolectricTestRunner.class)
public class TouchIdJobsTest extends AppTest {

    /**
     * Re-extracted before each test. Tests change its hardware flag and enrolled-finger count, and
     * use it to report a matching or non-matching touch to the prompt that is showing.
     */
    private ShadowFingerprintManager sensor;

    /** A device with a fingerprint sensor and an enrolled finger. */
    @Before
    public void sensor() {
        // Shadow.extract returns the Robolectric shadow behind the application's
        // FingerprintManager, so whatever is set on it is what the app sees when it queries that
        // system service.
        sensor = org.robolectric.shadow.api.Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        // One enrolled finger by default. The last test sets this to zero to reach the enrolment
        // notice instead of a prompt.
        sensor.setDefaultFingerprints(1);
    }

    /** Waits for the app's fingerprint prompt over the activity. */
    private static FingerprintDialogFragment prompt(FragmentActivity activity) throws InterruptedException {
        // Polls for up to 60 seconds for a fragment tagged FingerprintDialog that is the app's
        // dialog type and is resumed. The instanceof test also covers the null case while no
        // dialog exists yet.
        Host.waitFor("the fingerprint prompt", 60000, () -> activity.getSupportFragmentManager().findFragmentByTag("FingerprintDialog") instanceof FingerprintDialogFragment
                && activity.getSupportFragmentManager().findFragmentByTag("FingerprintDialog").isResumed());
        return (FingerprintDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("FingerprintDialog");
    }

    /**
     * From the login form's touch ID button without a registered finger: enters the user's password on the
     * registration form, accepts the terms, lays the finger on the sensor and returns the login screen that follows.
     */
    private Login registerFromTheLoginForm(Login login, String user) throws InterruptedException {
        // With no finger registered yet, the touch ID button leads to the registration form rather
        // than straight to a prompt.
        login.findViewById(R.id.login_touch_id_container).performClick();
        SLTouchIDDataEntryVC form = Host.follow(login, SLTouchIDDataEntryVC.class);
        ((EditText) form.findViewById(R.id.touchid_textFieldUsername)).setText(user);
        ((EditText) form.findViewById(R.id.touchid_textFieldPassword)).setText("pass1234");
        ((ToggleButton) form.findViewById(R.id.touchid_button_check_mark)).setChecked(true);
        // The fingerprint prompt opens only after the user, a password and ticked terms are sent.
        // This password must be the account's own; the wrong-password case in the next test is
        // refused before any prompt.
        form.findViewById(R.id.touchid_button_login).performClick();
        prompt(form);
        // The finger is reported while the prompt is resumed. The registration then ends on a
        // login screen, which is returned.
        sensor.authenticationSucceeds();
        return Host.follow(form, Login.class);
    }

    @Test
    public void registerFromTheLoginFormAndGoOn() throws Exception {
        Login login = registerFromTheLoginForm(Screens.launchLogin(), "TID01");
        // The stored token shows the device is now registered. A main_layout view shows the log-in
        // itself went through.
        assertTrue(TouchIdManagerProvider.getInstance().getManager().hasStoredToken());
        assertNotNull(Host.mainScreen(login).getView().findViewById(R.id.main_layout));
    }

    @Test
    public void registrationRefusesAnEmptyPasswordUnacceptedTermsAndAWrongPassword() throws Exception {
        Login login = Screens.launchLogin();
        login.findViewById(R.id.login_touch_id_container).performClick();
        SLTouchIDDataEntryVC form = Host.follow(login, SLTouchIDDataEntryVC.class);
        ((EditText) form.findViewById(R.id.touchid_textFieldUsername)).setText("TID01");
        // Each row holds a password, whether the terms are ticked, and the expected alert. Each
        // row breaks one rule: an empty password, unticked terms with the right password, and a
        // wrong password with ticked terms.
        String[][] cases = {{"", "true", "Please enter your login ID and password."}, {"pass1234", "false", "Unable to record your acceptance."},
                {"pass4321", "true", "Invalid user ID or password."}};
        for (String[] entered : cases) {
            ((EditText) form.findViewById(R.id.touchid_textFieldPassword)).setText(entered[0]);
            ((ToggleButton) form.findViewById(R.id.touchid_button_check_mark)).setChecked(Boolean.parseBoolean(entered[1]));
            form.findViewById(R.id.touchid_button_login).performClick();
            // The alert must be closed and the login button enabled again before the next row.
            // Otherwise the next click would land on a disabled button.
            assertEquals(entered[2], Host.waitForAlert("the answer to " + entered[0]));
            Host.tapAlert(R.id.alertview_buttonAlertCenter);
            Host.waitFor("the button again", 10000, () -> form.findViewById(R.id.touchid_button_login).isEnabled());
        }
        // None of the three attempts reached the fingerprint prompt, and none stored a token.
        assertTrue(form.getSupportFragmentManager().findFragmentByTag("FingerprintDialog") == null);
        assertTrue(!TouchIdManagerProvider.getInstance().getManager().hasStoredToken());
    }

    /** The login screen's touch ID button, then the fingerprint prompt it opens for a registered finger. */
    private static FingerprintDialogFragment tapTouchId(Login login) throws InterruptedException {
        login.findViewById(R.id.login_touch_id_container).performClick();
        return prompt(login);
    }

    @Test
    public void logInWithARecognisedFinger() throws Exception {
        // Registers TID02, reaches the main screen and logs straight out. The login screen now has
        // a registered finger, so its touch ID button opens the prompt instead of the form.
        Login login = Screens.logOut(Host.mainScreen(registerFromTheLoginForm(Screens.launchLogin(), "TID02")));
        tapTouchId(login);
        sensor.authenticationSucceeds();
        assertNotNull(Host.mainScreen(login).getView().findViewById(R.id.main_layout));
    }

    @Test
    public void aRejectedFingerAsksAgainAndCancelGoesBackToThePassword() throws Exception {
        Login login = Screens.logOut(Host.mainScreen(registerFromTheLoginForm(Screens.launchLogin(), "TID03")));
        FingerprintDialogFragment prompt = tapTouchId(login);
        // A failed match keeps the same dialog up for another try. The checks below read that
        // state from its title and icon views.
        sensor.authenticationFails();
        Host.waitFor("the retry message", 10000, () -> "Try Again".equals(((TextView) prompt.getView().findViewById(R.id.fingerprint_title)).getText().toString()));
        assertEquals(View.VISIBLE, prompt.getView().findViewById(R.id.fingerprint_icon_failed).getVisibility());
        prompt.getView().findViewById(R.id.fingerprint_button_cancel).performClick();
        // Cancel must both take the dialog away and leave an enabled password login. An empty
        // layout_main shows that no main screen was opened.
        Host.waitFor("the password form", 10000, () -> !prompt.isAdded() && login.findViewById(R.id.login_buttonLogin).isEnabled());
        assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.layout_main) == null);
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_textFieldPassword).getVisibility());
    }

    /** The order confirmation's touch ID button, then the recognised finger on the sensor. */
    private void confirmWithTheFinger(FragmentActivity activity) throws InterruptedException {
        // The confirmation's touch ID button opens the same tagged prompt as log-in, so the same
        // wait and finger apply.
        tap(R.id.order_buttonTouchID);
        prompt(activity);
        sensor.authenticationSucceeds();
    }

    /**
     * The w400dp-h800dp qualifier fixes the screen width and height for this test only.
     */
    @Test
    @Config(qualifiers = "w400dp-h800dp")
    public void anOrderConfirmedWithTheFingerIsPlacedAmendedAndWithdrawn() throws Exception {
        // Registering first puts a finger on record, which every confirmation below takes in place
        // of a password.
        Login login = registerFromTheLoginForm(Screens.launchLogin(), "DEMO01");
        Host.declinePushOffer(Host.mainScreen(login));
        // A buy of 200 LCB at 12.00, below the market, from the bottom bar's ticket
        com.gartador.stocktrader.ui.isl.order.Screens.on(login);
        OrderJobsTest.searchTicket("LCB");
        tap("Buy");
        type(R.id.op_price_basic, "12.00");
        type(R.id.op_qty, "200");
        tap("Submit");
        Host.waitForWithClock("the confirmation", 10000, () -> shows("Please confirm your Order:"));
        confirmWithTheFinger(login);
        Host.waitForWithClock("the result", 10000, () -> shows("ORDER Result"));
        // Pulls the reference out of a message such as "Order R123 submitted." to give R123. If
        // the message has another form, replaceAll leaves it whole, and the next assertion fails
        // and prints it.
        String ref = text(R.id.orderinfo_message).replaceAll("Order (R\\d+) submitted\\.", "$1");
        assertTrue(ref, ref.matches("R\\d+"));
        tap("OK");
        // 12.000 showing means the new order is listed at its price, which the book shows with
        // three decimals.
        Host.waitForWithClock("the order book", 20000, () -> shows("12.000"));
        // Cut to 100, then withdrawn: the amend screen asks for the password, its confirmation takes the finger.
        for (String done : new String[]{"amended", "withdrawn"}) {
            tap("LCB");
            tap("Amend / Withdraw");
            // Waiting for ref as well makes sure the amend screen is on this order.
            Host.waitForWithClock("the amend screen", 20000, () -> shows("Amend Order") && shows(ref));
            if (done.equals("amended")) {
                type(R.id.orderupdate_field_qty, "100");
            } else {
                tap("Withdraw");
            }
            type(R.id.orderupdate_field_pwd, "pass1234");
            tap(R.id.orderupdate_btn_submit);
            // Whatever was changed on the amend screen, its confirmation still needs the finger.
            Host.waitForWithClock("the confirmation", 20000, () -> shows("Confirm"));
            confirmWithTheFinger(login);
            Host.waitForWithClock("the order " + done, 20000, () -> shows("Order " + ref + " " + done + "."));
            tap("OK");
        }
    }

    /** The touch ID option list of the settings screen (Enabled, Disabled). */
    private static ListView touchIdOptions(MainController main) throws InterruptedException {
        // Opens Preference from the drawer. The settings list can take up to a minute to show.
        Host.tapDrawer(main, "Preference");
        Host.waitFor("the settings", 60000, () -> main.getView().findViewById(R.id.listview_settings) != null);
        ListView settings = main.getView().findViewById(R.id.listview_settings);
        // getView with a null convert view builds a fresh row from the adapter. The click
        // therefore goes to whatever listener the adapter sets on that row, not to the ListView's
        // item click. Row 1 must be the fingerprint item, and the same list then serves Enabled at
        // 0 and Disabled at 1.
        assertEquals("Fingerprint login", ((TextView) settings.getAdapter().getView(1, null, settings).findViewById(R.id.text_setting_item)).getText().toString());
        settings.getAdapter().getView(1, null, settings).performClick();
        return settings;
    }

    @Test
    public void turnOnAndOffInTheSettings() throws Exception {
        Login login = Screens.launchLogin();
        MainController main = Host.declinePushOffer(Host.logIn(login, "TID04", "pass1234"));
        ListView options = touchIdOptions(main);
        // Enabled leads through the terms, a question and a notice in turn. The right-hand alert
        // button answers the question, and the centre button closes the notice.
        options.getAdapter().getView(0, null, options).performClick();
        Host.acceptTerms(login);
        assertEquals("Do you want to enable Touch ID for log-in?", Host.waitForAlert("the question"));
        Host.tapAlert(R.id.alertview_buttonAlertRight);
        assertEquals("Fingerprint log-in is now on for this device.", Host.waitForAlert("the registration"));
        Host.tapAlert(R.id.alertview_buttonAlertCenter);
        assertTrue(TouchIdManagerProvider.getInstance().getManager().hasStoredToken());

        // Disabled runs the same question-and-notice pair, ending with no further step on the
        // settings screen.
        options.getAdapter().getView(1, null, options).performClick();
        assertEquals("Turn off fingerprint log-in on this device?", Host.waitForAlert("the question"));
        Host.tapAlert(R.id.alertview_buttonAlertRight);
        assertEquals("Fingerprint log-in is now off for this device.", Host.waitForAlert("the unregistration"));
        Host.tapAlert(R.id.alertview_buttonAlertCenter);
        // The login screen then offers the registration, which the server takes as the user's first device.
        Host.mainScreen(registerFromTheLoginForm(Screens.logOutNow(main), "TID04"));
    }

    @Test
    public void touchIdNeedsASensorAnUnrootedDeviceAndAnEnrolledFinger() throws Exception {
        // Three launches check the three conditions in turn: with no sensor the button is gone,
        // test-keys in the build tags counts as rooted, and with no enrolled finger a tap brings a
        // notice.
        sensor.setIsHardwareDetected(false);
        assertEquals(View.GONE, Screens.launchLogin().findViewById(R.id.login_touch_id_container).getVisibility());

        sensor.setIsHardwareDetected(true);
        // ShadowBuild sets Build.TAGS for this run. This test relies on test-keys among them being
        // read as a rooted device.
        ShadowBuild.setTags("release-keys,test-keys");
        Login rooted = Screens.launchLoginBeforeTheCheck();
        assertEquals(rooted.getString(R.string.E_JAILBROKEN_DETAIL), Host.waitForAlert("the rooted-device notice"));
        assertEquals(View.GONE, rooted.findViewById(R.id.login_touch_id_container).getVisibility());

        // The tags go back to release-keys, so only the zero-finger setting differs from a normal
        // device.
        ShadowBuild.setTags("release-keys");
        sensor.setDefaultFingerprints(0);
        Login login = Screens.launchLogin();
        login.findViewById(R.id.login_touch_id_container).performClick();
        assertEquals("No fingerprint is enrolled. Please add one in the device settings.", Host.waitForAlert("the enrolment notice"));
        Host.tapAlert(R.id.alertview_buttonAlertCenter);
        // Closing the notice starts the system security settings. getNextStartedActivity reads the
        // intent Robolectric recorded for that start.
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, Shadows.shadowOf(login).getNextStartedActivity().getAction());
    }
}
