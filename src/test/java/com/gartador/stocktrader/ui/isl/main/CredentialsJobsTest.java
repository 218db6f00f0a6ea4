/*
 * Drives the change-password and change-login-ID screens opened from the drawer, logged in as
 * DEMO01, by filling their fields and tapping Update. open logs in and waits for the form, hints
 * reads what each field asks for, and submit types values, taps and waits for an alert with the
 * expected text, then dismisses it. Tests that succeed submit a second time with the values
 * swapped, so the account ends with the credentials it began with.
 */
package com.gartador.stocktrader.ui.isl.main;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;

import com.gartador.stocktrader.AppTest;
import com.gartador.stocktrader.Host;
import com.gartador.stocktrader.ui.utils.LoadSpinnerDialog;

import app.core.LanguageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sg.com.utrade.androidapp.R;

/**
 * Changing the password and the login id from the drawer. The demo user's own credentials are
 * changed and changed back within each test, as later tests log in with them.
 */
@RunWith(RobolectricTestRunner.class)
public class CredentialsJobsTest extends AppTest {

    /** Fills the form's fields in order and taps its button; waits for the alert that answers. */
    private static void submit(MainController main, int button, String expected, int[] fields, String... values)
            throws Exception {
        // Fields and values pair by index, so values needs at least fields.length entries:
        // PASSWORD_FORM takes three, in the order current, new, confirm.
        View form = main.getView();
        for (int i = 0; i < fields.length; i++) {
            ((EditText) form.findViewById(fields[i])).setText(values[i]);
        }
        form.findViewById(button).performClick();
        // Polls for up to 20000 ms while advancing the clock; an alert with other text does not
        // end the wait. Tapping the centre button afterwards leaves no alert open for the next
        // submit.
        Host.waitForWithClock("the answer " + expected, 20000, () -> expected.equals(Host.alert()));
        Host.tapAlert(R.id.alertview_buttonAlertCenter);
    }

    private static final int[] PASSWORD_FORM = {R.id.txtOldPassword, R.id.txtNewPassword, R.id.txtConfirmPassword};
    private static final int[] LOGIN_ID_FORM = {R.id.txtUserID, R.id.txtReTypeUserID, R.id.txtPassword};

    /** What the form's fields ask for. */
    private static List<String> hints(MainController main, int[] fields) {
        List<String> hints = new ArrayList<>();
        for (int field : fields) {
            // Reads from the current view in the array's order, so the list lines up with the
            // expected list in the test.
            hints.add(((EditText) main.getView().findViewById(field)).getHint().toString());
        }
        return hints;
    }

    private static MainController open(String menu, int button) throws Exception {
        // Each test logs in afresh; the form only appears after the drawer tap, so the wait is for
        // the given button to exist.
        MainController main = Host.logIn("DEMO01");
        Host.tapDrawer(main, menu);
        Host.waitForWithClock("the form", 20000, () -> main.getView().findViewById(button) != null);
        return main;
    }

    @Test
    public void passwordIsChangedAndChangedBack() throws Exception {
        MainController main = open("63", R.id.btnCPUpdate);
        assertEquals(Arrays.asList("Current password", "New password", "Confirm new password"), hints(main, PASSWORD_FORM));
        // The expected text is looked up through LanguageManager, so the check follows whatever
        // language is active.
        String done = LanguageManager.getInstance().translate("CP0");
        submit(main, R.id.btnCPUpdate, done, PASSWORD_FORM, "pass1234", "pass5678", "pass5678");
        // Current and new are swapped against the line above, which returns the account to
        // pass1234.
        submit(main, R.id.btnCPUpdate, done, PASSWORD_FORM, "pass5678", "pass1234", "pass1234");
    }

    @Test
    public void aPasswordChangeNeedsAllFieldsAndTheRightCurrentPassword() throws Exception {
        MainController main = open("63", R.id.btnCPUpdate);
        // Blank new and confirm fields give one message; the next submit overwrites all three
        // fields, so nothing typed here carries over.
        submit(main, R.id.btnCPUpdate, LanguageManager.getInstance().translate("PASSWORD_CHANGE_EMPTY"), PASSWORD_FORM,
                "pass1234", "", "");
        submit(main, R.id.btnCPUpdate, LanguageManager.getInstance().translate("INVALID_CURRENT_PSWD"), PASSWORD_FORM,
                "wrong999", "pass5678", "pass5678");
    }

    @Test
    public void loginIdIsChangedAndChangedBack() throws Exception {
        MainController main = open("64", R.id.btnUpdateUserID);
        assertEquals(Arrays.asList("New login ID", "Confirm new login ID", "Password"), hints(main, LOGIN_ID_FORM));
        submit(main, R.id.btnUpdateUserID, "Your user ID is now MEILING8.", LOGIN_ID_FORM, "MEILING8", "MEILING8", "pass1234");
        // Switching back to DEMO01 right away keeps the log-in in open() working for the other
        // tests.
        submit(main, R.id.btnUpdateUserID, "Your user ID is now DEMO01.", LOGIN_ID_FORM, "DEMO01", "DEMO01", "pass1234");
    }

    @Test
    public void aLoginIdChangeWithAWrongPasswordShowsTheServersMessage() throws Exception {
        MainController main = open("64", R.id.btnUpdateUserID);
        submit(main, R.id.btnUpdateUserID, "The password is incorrect.", LOGIN_ID_FORM, "MEILING8", "MEILING8", "wrong999");

        // Leaving the screen before the answer comes: the answer finds no screen and is dropped.
        Host.brokerTrace(trace -> {
            // The tap is made before leaving for the bottom bar's first entry, so the request is
            // sent while the form is still shown.
            main.getView().findViewById(R.id.btnUpdateUserID).performClick();
            MainScreenJobsTest.tapBottomBar(main, R.id.bottomNavMenu1);
            // The wait ends only once the trace holds that marker and the spinner is gone, so the
            // late answer is handled within this test rather than in the next.
            Host.waitForWithClock("the answer", 20000, () -> trace.toString().contains("SLMT_ChangeUserID_3")
                    && !LoadSpinnerDialog.getInstance().isShowing());
        });
    }
}
