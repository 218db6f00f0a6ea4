package com.gartador.stocktrader.ui.isl.main.secureToken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.gartador.stocktrader.Host;
import com.gartador.stocktrader.ui.isl.main.Login;
import com.gartador.stocktrader.ui.isl.main.MainController;
import com.gartador.stocktrader.ui.isl.main.Screens;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import sg.com.utrade.androidapp.R;

/** The second factor at log-in: the login OTP, device 2FA, secure-token registration and the digital token (issue 6). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SecondFactorJobsTest {

    @BeforeClass
    public static void startHost() throws Exception {
        Host.start();
    }

    @Before
    public void newProcess() throws Exception {
        Screens.newProcess();
    }

    /** Logs in from the form and waits for the screen the login hands over to. */
    private static <T> T logInTo(Login login, String user, Class<T> screen) throws InterruptedException {
        Host.typeLogin(login, user, "pass1234");
        Host.waitFor(screen.getSimpleName(), 60000, () -> screen.isInstance(login.getSupportFragmentManager().findFragmentById(R.id.layout_main)));
        return screen.cast(login.getSupportFragmentManager().findFragmentById(R.id.layout_main));
    }

    private static MainController mainScreen(Login login) throws InterruptedException {
        Host.waitFor("the main screen", 60000, () -> login.getSupportFragmentManager().findFragmentById(R.id.layout_main) instanceof MainController);
        return (MainController) login.getSupportFragmentManager().findFragmentById(R.id.layout_main);
    }

    @Test
    public void loginOtpWithTheRightCodeOpensTheMainScreen() throws Exception {
        Login login = Host.launchLogin();
        SLOTPViewController otp = logInTo(login, "OTP01", SLOTPViewController.class);
        ((EditText) otp.getView().findViewById(R.id.otpview_otptextfield)).setText("246810");
        otp.getView().findViewById(R.id.button_otpview_submit).performClick();
        assertNotNull(mainScreen(login).getView().findViewById(R.id.main_layout));
    }

    @Test
    public void loginOtpRefusesAnEmptyAShortAndAWrongCode() throws Exception {
        Login login = Host.launchLogin();
        SLOTPViewController otp = logInTo(login, "OTP01", SLOTPViewController.class);
        EditText code = otp.getView().findViewById(R.id.otpview_otptextfield);
        String[][] cases = {{"", "Please enter the code."}, {"2468", "Please enter all digits of the code."},
                {"135791", "The one-time password is wrong or has expired."}};
        for (String[] entered : cases) {
            code.setText(entered[0]);
            otp.getView().findViewById(R.id.button_otpview_submit).performClick();
            assertEquals(entered[1], Screens.waitForAlert("the answer to " + entered[0]));
            Screens.tapAlert(R.id.alertview_buttonAlertCenter);
            assertTrue(otp.isAdded());
        }
    }
}
