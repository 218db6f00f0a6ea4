/*
 * Drives the login's second-factor screens under Robolectric; every test starts from
 * Screens.launchLogin, enters a user and codes, and asserts either the main screen or an alert's
 * text with the screen kept. The helpers chain together. logInTo waits for the fragment the login
 * puts in its main layout. secureTokenLogin fills the form inside the secure-token container, and
 * chooseEmail and linkByEmail walk channel choice, code entry and result, each step found through
 * shown, which polls the container's fragments. Linking is checked in the "Login" shared
 * preferences and in SecureStore, and the digital-token test ties the shown code to OtpGenerator's
 * 30-second steps.
 */
package com.gartador.stocktrader.ui.isl.main.secureToken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.core.OtpGenerator;
import app.core.SecureStore;

import com.gartador.stocktrader.AppTest;
import com.gartador.stocktrader.Host;
import com.gartador.stocktrader.ui.isl.main.Login;
import com.gartador.stocktrader.ui.isl.main.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sg.com.utrade.androidapp.R;

/** The second factor at log-in: the login OTP, device 2FA, secure-token registration and the digital token. */
@RunWith(RobolectricTestRunner.class)
public class SecondFactorJobsTest extends AppTest {

    /** Logs in from the form and waits for the screen the login hands over to. */
    private static <T> T logInTo(Login login, String user, Class<T> screen) throws InterruptedException {
        // Every user here logs in with the same password, so in these tests the user id alone
        // decides which second-factor screen follows.
        Host.typeLogin(login, user, "pass1234");
        // Polls for up to 60 s until the fragment in layout_main is of the wanted class; the
        // lambda only yields a boolean, so the fragment is looked up again below to return it.
        Host.waitFor(screen.getSimpleName(), 60000, () -> screen.isInstance(login.getSupportFragmentManager().findFragmentById(R.id.layout_main)));
        return screen.cast(login.getSupportFragmentManager().findFragmentById(R.id.layout_main));
    }

    @Test
    public void loginOtpWithTheRightCodeOpensTheMainScreen() throws Exception {
        Login login = Screens.launchLogin();
        SLOTPViewController otp = logInTo(login, "OTP01", SLOTPViewController.class);
        assertEquals("This login needs a one-time password (OTP) from your token app.",
                ((TextView) otp.getView().findViewById(R.id.textViewMessage_optview)).getText().toString());
        // The terms of use, the token app and more about the OTP are links.
        for (int id : new int[]{R.id.txt_terms_of_use, R.id.txt_retrieve_otp_token, R.id.txt_retrieve_otp_learnmore}) {
            CharSequence link = ((TextView) otp.getView().findViewById(id)).getText();
            // A link must be a Spanned carrying exactly one URLSpan; plain text, no span or
            // several spans fail with the text as the message.
            assertTrue(link.toString(), link instanceof Spanned && ((Spanned) link).getSpans(0, link.length(), URLSpan.class).length == 1);
        }
        ((EditText) otp.getView().findViewById(R.id.otpview_otptextfield)).setText("246810");
        otp.getView().findViewById(R.id.button_otpview_submit).performClick();
        // Success is the main screen holding main_layout; a wrong screen or none fails here.
        assertNotNull(Host.mainScreen(login).getView().findViewById(R.id.main_layout));
    }

    @Test
    public void loginOtpRefusesAnEmptyAShortAndAWrongCode() throws Exception {
        Login login = Screens.launchLogin();
        SLOTPViewController otp = logInTo(login, "OTP01", SLOTPViewController.class);
        EditText code = otp.getView().findViewById(R.id.otpview_otptextfield);
        // Each pair is the typed code and the alert expected: empty, four digits, then a full
        // six-digit code that is still refused.
        String[][] cases = {{"", "Please enter the code."}, {"2468", "Please enter all digits of the code."},
                {"135791", "The one-time password is wrong or has expired."}};
        for (String[] entered : cases) {
            code.setText(entered[0]);
            otp.getView().findViewById(R.id.button_otpview_submit).performClick();
            // The alert's text must match exactly, and it is dismissed before the next case types
            // into the same field.
            assertEquals(entered[1], Host.waitForAlert("the answer to " + entered[0]));
            Host.tapAlert(R.id.alertview_buttonAlertCenter);
            // The OTP fragment must still be added after each refusal, so the loop keeps using the
            // same screen.
            assertTrue(otp.isAdded());
        }
    }

    @Test
    public void deviceOtpIsSentWaitedForAndVerified() throws Exception {
        Login login = Screens.launchLogin();
        SLD2FAOTPViewController d2fa = logInTo(login, "D2FA01", SLD2FAOTPViewController.class);
        assertEquals("A one-time password has been sent to your mobile phone number ****5432.",
                ((TextView) d2fa.getView().findViewById(R.id.txt_retrieve_otp)).getText().toString());
        TextView wait = d2fa.getView().findViewById(R.id.txt_wait_msg);
        // The pattern accepts 50 to 59 seconds only, so this passes only while the countdown
        // stands in that window within 10 s.
        Host.waitFor("the wait time", 10000, () -> wait.getText().toString().matches("You can ask for a new code in 5\\d seconds\\."));
        // Resend stays disabled while that countdown runs.
        assertFalse(d2fa.getView().findViewById(R.id.txt_resend).isEnabled());
        ((EditText) d2fa.getView().findViewById(R.id.et_otp)).setText("135790");
        d2fa.getView().findViewById(R.id.button_otpview_submit).performClick();
        assertNotNull(Host.mainScreen(login).getView().findViewById(R.id.main_layout));
    }

    @Test
    public void deviceOtpRefusesAWrongCodeWithTheServersMessage() throws Exception {
        Login login = Screens.launchLogin();
        SLD2FAOTPViewController d2fa = logInTo(login, "D2FA01", SLD2FAOTPViewController.class);
        ((EditText) d2fa.getView().findViewById(R.id.et_otp)).setText("135791");
        d2fa.getView().findViewById(R.id.button_otpview_submit).performClick();
        assertEquals("The one-time password is wrong or has expired.", Host.waitForAlert("the refusal"));
        Host.tapAlert(R.id.alertview_buttonAlertCenter);
        // A refused code keeps the device-OTP screen.
        assertTrue(d2fa.isAdded());
        d2fa.getView().findViewById(R.id.button_otpview_logout).performClick();
        // Logout ends the login activity, seen as isFinishing.
        Host.waitFor("the login to be abandoned", 10000, login::isFinishing);
    }

    /** On the channel selection of a secure-token container: picks e-mail and returns the screen asking for its code. */
    private static SLSecureTokenOTPVC chooseEmail(SLSecureTokenContainer container, String email) throws InterruptedException {
        SLSecureTokenAuthSelection selection = shown(container, SLSecureTokenAuthSelection.class);
        RadioButton option = selection.getView().findViewById(R.id.rb_email);
        // The e-mail option stays hidden until the channels have loaded, hence the wait before
        // reading its text.
        Host.waitFor("the channels", 20000, () -> option.getVisibility() == View.VISIBLE);
        // The masked address must match the one the caller gives exactly.
        assertEquals("Email: " + email, option.getText().toString());
        option.performClick();
        // The choice takes effect only on btn_action; the next screen is then awaited in the
        // container.
        selection.getView().findViewById(R.id.btn_action).performClick();
        return shown(container, SLSecureTokenOTPVC.class);
    }

    /**
     * On the channel selection of a secure-token container: picks e-mail, enters the code sent there, and returns the
     * result screen.
     */
    private static SLSecureTokenAuthResult linkByEmail(SLSecureTokenContainer container, String email, String code) throws InterruptedException {
        SLSecureTokenOTPVC otp = chooseEmail(container, email);
        ((EditText) otp.getView().findViewById(R.id.et_otp)).setText(code);
        otp.getView().findViewById(R.id.securetoken_button_verifyOTP).performClick();
        return shown(container, SLSecureTokenAuthResult.class);
    }

    /** Waits until the container shows a fragment of that class. */
    private static <T extends Fragment> T shown(SLSecureTokenContainer container, Class<T> type) throws InterruptedException {
        // A one-element array, because the lambda cannot assign a local; it carries the match out
        // of the poll.
        Object[] found = new Object[1];
        Host.waitFor(type.getSimpleName(), 60000, () -> {
            for (Fragment fragment : container.getSupportFragmentManager().getFragments()) {
                // Only visible fragments count, so hidden ones on the back stack are skipped; if
                // several match, the last in the manager's list wins.
                if (type.isInstance(fragment) && fragment.isVisible()) {
                    found[0] = fragment;
                }
            }
            // found[0] is never cleared, so once a match is seen the wait ends on the next check.
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    @Test
    public void forcedRegistrationLinksTheDeviceAndGoesOn() throws Exception {
        Login login = Screens.launchLogin();
        Host.typeLogin(login, "REG01", "pass1234");
        // This user is told to link before the login goes on; the alert must be dismissed before
        // the container opens.
        assertEquals("Please link this device to continue.", Host.waitForAlert("the forced registration"));
        Host.tapAlert(R.id.alertview_buttonAlertCenter);
        SLSecureTokenContainer container = Host.follow(login, SLSecureTokenContainer.class);
        View result = linkByEmail(container, "m***@example.com", "112233").getView();
        assertTrue(Host.texts(result).contains("This device is now linked as your secure token."));
        result.findViewById(R.id.btn_continue).performClick();
        // Mode 0 is the private mode; the default false makes a missing key fail just as an
        // unlinked device does.
        assertTrue(container.getSharedPreferences("Login", 0).getBoolean("linkedStatus", false));
        // Continue hands back to a Login activity, whose main screen proves the login went on.
        assertNotNull(Host.mainScreen(Host.follow(container, Login.class)).getView().findViewById(R.id.main_layout));
    }

    /** From the login form's secure-token button: logs in inside the container and returns the container. */
    private static SLSecureTokenContainer secureTokenLogin(Login login, String user) throws InterruptedException {
        login.findViewById(R.id.login_secure_token_container).performClick();
        SLSecureTokenContainer container = Host.follow(login, SLSecureTokenContainer.class);
        SLSecureTokenLoginVC form = shown(container, SLSecureTokenLoginVC.class);
        // The terms check-mark label is asserted before the form is filled.
        assertEquals("I accept the secure token terms of use",
                ((TextView) form.getView().findViewById(R.id.securetoken_button_check_mark)).getText().toString());
        ((EditText) form.getView().findViewById(R.id.securetoken_textFieldUsername)).setText(user);
        ((EditText) form.getView().findViewById(R.id.securetoken_textFieldPassword)).setText("pass1234");
        form.getView().findViewById(R.id.securetoken_button_login).performClick();
        // Returns right after the tap without waiting; callers wait through shown for whatever the
        // container shows next.
        return container;
    }

    /** From the login form's secure-token button: logs in inside the container and links the device by e-mail. */
    private static Login registerSecureToken(Login login, String user, String email, String code) throws InterruptedException {
        SLSecureTokenContainer container = secureTokenLogin(login, user);
        linkByEmail(container, email, code).getView().findViewById(R.id.btn_continue).performClick();
        return Host.follow(container, Login.class);
    }

    @Test
    public void registerASecureTokenFromTheLoginForm() throws Exception {
        Login login = registerSecureToken(Screens.launchLogin(), "REG02", "t***@example.com", "224466");
        // SecureStore is built on the login activity, whose context it reads the linked pid and
        // device UUID from.
        SecureStore store = new SecureStore(login);
        assertTrue(login.getSharedPreferences("Login", 0).getBoolean("linkedStatus", false));
        assertEquals("P100007", store.loadLinkedPid());
        // The device id in preferences must equal the stored UUID; a null in preferences fails
        // unless the UUID is null too.
        assertEquals(store.loadUuid(), login.getSharedPreferences("Login", 0).getString("apiDeviceID", null));
        assertNotNull(Host.mainScreen(login).getView().findViewById(R.id.main_layout));
    }

    @Test
    public void linkingRefusesAnEmptyAndAWrongCode() throws Exception {
        SLSecureTokenContainer container = secureTokenLogin(Screens.launchLogin(), "REG04");
        SLSecureTokenOTPVC otp = chooseEmail(container, "s***@example.com");
        String[][] cases = {{"", "Please enter the code."}, {"552212", "The one-time password is wrong or has expired."}};
        for (String[] entered : cases) {
            ((EditText) otp.getView().findViewById(R.id.et_otp)).setText(entered[0]);
            otp.getView().findViewById(R.id.securetoken_button_verifyOTP).performClick();
            assertEquals(entered[1], Host.waitForAlert("the answer to " + entered[0]));
            Host.tapAlert(R.id.alertview_buttonAlertCenter);
            // The next case clicks verify again, so the loop waits until the button is enabled.
            Host.waitFor("verify again", 10000, () -> otp.getView().findViewById(R.id.securetoken_button_verifyOTP).isEnabled());
        }
        assertTrue(otp.isVisible());
        // After both refusals the code screen is still visible and the device is not marked
        // linked.
        assertFalse(container.getSharedPreferences("Login", 0).getBoolean("linkedStatus", false));
    }

    @Test
    public void theDigitalTokenShowsTheCodeTheServerTakes() throws Exception {
        // Registers REG03 first, then logs out, so the login form opens the digital token of a
        // linked device.
        Login login = Screens.logOut(Host.mainScreen(registerSecureToken(Screens.launchLogin(), "REG03", "k***@example.com", "336699")));
        login.findViewById(R.id.login_secure_token_container).performClick();
        SLSecureTokenContainer container = Host.follow(login, SLSecureTokenContainer.class);
        TextView shown = shown(container, SLSecureTokenDigitalTokenGenerator.class).getView().findViewById(R.id.txt_digital_token);
        // The code is shown as two groups of three digits with two spaces between; removing the
        // spaces gives the six digits typed later.
        Host.waitFor("a code", 10000, () -> shown.getText().toString().matches("\\d{3}  \\d{3}"));
        String code = shown.getText().toString().replace(" ", "");
        // The code is that of a 30 s step: the same through each of two steps, another from the next one on.
        OtpGenerator generator = new OtpGenerator(container);
        generator.initialize();
        // Rounds the time down to the start of its 30 s step: 1000 s gives 1000 / 30 = 33, then 33
        // * 30 = 990.
        long now = System.currentTimeMillis() / 1000 / 30 * 30;
        // Runs for two steps, now and now + 30; in each, second 0 and second 29 must give the same
        // code, and second 30 the next one.
        for (long step = now; step <= now + 30; step += 30) {
            assertEquals(generator.generateCode(step), generator.generateCode(step + 29));
            assertNotEquals(generator.generateCode(step + 29), generator.generateCode(step + 30));
        }
        // Back to the login, where REG03's login OTP must accept the code the token showed.
        container.findViewById(R.id.securetoken_backbutton).performClick();
        login = Host.follow(container, Login.class);
        SLOTPViewController otp = logInTo(login, "REG03", SLOTPViewController.class);
        ((EditText) otp.getView().findViewById(R.id.otpview_otptextfield)).setText(code);
        otp.getView().findViewById(R.id.button_otpview_submit).performClick();
        assertNotNull(Host.mainScreen(login).getView().findViewById(R.id.main_layout));
    }

    @Test
    public void aLoginOtpUserRegisteringGivesTheCodeOnce() throws Exception {
        SLSecureTokenContainer container = secureTokenLogin(Screens.launchLogin(), "OTP02");
        // OTP02 is a login-OTP user, so the container first asks for that OTP before the channel
        // choice.
        SLOTPViewController otp = shown(container, SLOTPViewController.class);
        ((EditText) otp.getView().findViewById(R.id.otpview_otptextfield)).setText("468024");
        otp.getView().findViewById(R.id.button_otpview_submit).performClick();
        // The same code is given again as the e-mail code, and a result screen must follow.
        assertNotNull(linkByEmail(container, "h***@example.com", "468024"));
        // After linking, no OTP fragment may remain in the container, so the login OTP is not
        // asked for a second time.
        for (Fragment fragment : container.getSupportFragmentManager().getFragments()) {
            assertFalse(fragment instanceof SLOTPViewController);
        }
    }
}
