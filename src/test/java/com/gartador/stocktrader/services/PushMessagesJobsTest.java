package com.gartador.stocktrader.services;

import static com.gartador.stocktrader.ui.isl.main.UserSteps.issuePushToken;
import static com.gartador.stocktrader.ui.isl.main.UserSteps.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gartador.stocktrader.AppTest;
import com.gartador.stocktrader.Host;
import com.gartador.stocktrader.ui.isl.main.Login;
import com.gartador.stocktrader.ui.isl.main.MainController;
import com.google.firebase.messaging.RemoteMessage;

import app.core.LanguageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import sg.com.utrade.androidapp.R;

/** Push messages arriving: delivered to the app's messaging service the way the platform does. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesJobsTest extends AppTest {

    /** A notification message with the data the broker adds (the addressee's pid), as the platform builds it. */
    private static RemoteMessage message(String pid, String title, String body) {
        Bundle data = new Bundle();
        data.putString("pid", pid);
        data.putString("gcm.n.e", "1");
        data.putString("gcm.n.title", title);
        data.putString("gcm.n.body", body);
        return new RemoteMessage(data);
    }

    /** Hands a message to the app's messaging service on a thread of its own, as the platform does. */
    private static void deliver(RemoteMessage message) throws InterruptedException {
        SLFirebaseMessagingService service = Robolectric.buildService(SLFirebaseMessagingService.class).create().get();
        Thread thread = new Thread(() -> service.onMessageReceived(message));
        thread.start();
        thread.join();
    }

    /** The texts of the push toasts shown above the screens. */
    private static java.util.List<String> toastTexts(MainController main) {
        java.util.List<String> found = new java.util.ArrayList<>();
        ViewGroup top = main.requireActivity().findViewById(R.id.layout_top_main);
        for (int i = 0; i < top.getChildCount(); i++) {
            if (top.getChildAt(i).findViewById(R.id.toast_textFieldTitle) != null) {
                found.addAll(Host.texts(top.getChildAt(i)));
            }
        }
        return found;
    }

    @Test
    public void aMessageForTheUserShowsAToastThatOpensTheMailbox() throws Exception {
        MainController main = Host.logIn("DEMO01");
        // Frames come as the clock moves, as on a device, so the toast's ten-second fade is not over at once
        ShadowChoreographer.setPaused(true);
        deliver(message("P100001", "Order filled", "Bought 100 LCB at 13.20."));
        Host.waitForWithClock("the toast", 5000, () -> toastTexts(main).contains("Order filled") && toastTexts(main).contains("Bought 100 LCB at 13.20."));
        ViewGroup top = main.requireActivity().findViewById(R.id.layout_top_main);
        top.getChildAt(top.getChildCount() - 1).performClick();
        Host.waitForWithClock("the mailbox", 20000, () -> ((TextView) main.getView().findViewById(R.id.main_textview_menuheader)).getText()
                .toString().equals(LanguageManager.getInstance().translate("MENU_MAILBOX")) && shows(main, "Welcome"));
    }

    @Test
    public void aToastLeavesNoViewOnceItHasFaded() throws Exception {
        MainController main = Host.logIn("DEMO01");
        ShadowChoreographer.setPaused(true);
        deliver(message("P100001", "Order filled", "Bought 100 LCB at 13.20."));
        Host.waitForWithClock("the toast", 5000, () -> toastTexts(main).contains("Order filled"));
        // It fades out over ten seconds, then is taken off the screen (an invisible toast would still open the mailbox)
        Host.waitForWithClock("the toast to go", 40000, () -> toastTexts(main).isEmpty());
    }

    @Test
    public void aMessageForAnotherUserIsNotShown() throws Exception {
        MainController main = Host.logIn("DEMO01");
        ShadowChoreographer.setPaused(true);
        deliver(message("P999999", "Not yours", "For another account."));
        deliver(message("P100001", "Yours", "For this account."));
        Host.waitForWithClock("the toast of this user's message", 5000, () -> toastTexts(main).contains("Yours"));
        assertFalse(toastTexts(main).contains("Not yours"));
        assertFalse("For another account.".equals(Host.alert()));
    }

    @Test
    public void aMessageBeforeLoginIsShownAfterLogin() throws Exception {
        Login login = Host.launchLogin();
        // This device's token, registered with the broker before
        issuePushToken("phone-demo01");
        deliver(message("P100001", "Price alert", "LCB rose above 13.50."));
        MainController main = Host.logIn(login, "DEMO01", "pass1234");
        Host.waitForWithClock("the message", 20000, () -> "LCB rose above 13.50.".equals(Host.alert()));
        assertEquals("Price alert", ((TextView) Host.alertDialog().findViewById(R.id.alertview_textFieldTitle)).getText().toString());
    }

    @Test
    public void aTappedMessageForAnotherUserWarnsAfterLogin() throws Exception {
        // The app ran before (its databases are installed); later the launcher is started from the system's
        // notification of a message for another user.
        Host.launchLogin().finish();
        Bundle notification = new Bundle();
        notification.putString("title", "Not yours");
        notification.putString("body", "For another account.");
        notification.putString("pid", "P999999");
        notification.putString("background", "Y");
        notification.putString("prelogin", "Y");
        android.content.Intent intent = new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), Login.class)
                .setAction(android.content.Intent.ACTION_MAIN).addCategory(android.content.Intent.CATEGORY_LAUNCHER)
                .putExtra("Notification", notification);
        Host.newProcess();
        Login login = Robolectric.buildActivity(Login.class, intent).setup().get();
        Host.waitForWithClock("the splash to end", 20000, () -> login.findViewById(R.id.login_splash_layout).getVisibility() == android.view.View.GONE);
        Host.logIn(login, "DEMO01", "pass1234");
        Host.waitForWithClock("the warning", 20000, () -> LanguageManager.getInstance().translate("NOTIF_MSG_PID_MISMATCH_WARNING").equals(Host.alert()));
        assertFalse("For another account.".equals(Host.alert()));
    }

    @Test
    public void registeringWithoutATokenFails() throws Exception {
        // No token issued: the platform has not given this device one yet
        MainController main = Host.logIn(Host.launchLogin(), "DEMO01", "pass1234");
        Host.waitForWithClock("the offer", 20000, () -> LanguageManager.getInstance().translate("PUSH_NOTIF_REG").equals(Host.alert()));
        Host.tapAlert(R.id.alertview_buttonAlertRight);
        Host.waitForWithClock("the app's message", 5000, () -> LanguageManager.getInstance().translate("PUSH_NOTIF_ERR").equals(Host.alert()));
    }

    @Test
    public void aNewTokenReplacesTheRegisteredOne() throws Exception {
        Login login = Host.launchLogin();
        MainController main = Host.logIn(login, "DEMO01", "pass1234");
        Host.waitForWithClock("the offer", 20000, () -> LanguageManager.getInstance().translate("PUSH_NOTIF_REG").equals(Host.alert()));
        issuePushToken("phone-old-" + System.nanoTime());
        Host.tapAlert(R.id.alertview_buttonAlertRight);
        Host.waitForWithClock("the registration", 20000, () -> LanguageManager.getInstance().translate("PUSH_NOTIF_REG_SUCCESS").equals(Host.alert()));
        Host.tapAlert(R.id.alertview_buttonAlertCenter);

        // Log out; the launcher starts again in the same process (the registered token stays stored)
        MainController second = logInAgain(Host.logOut(main));
        // The platform gives the app a new token: the stored one is replaced at the broker
        issuePushToken("phone-new-" + System.nanoTime());
        Host.tapDrawer(second, "65");
        Host.waitForWithClock("this device registered under the new token", 20000,
                () -> com.gartador.stocktrader.ui.isl.main.UserSteps.screen(second).stream().anyMatch(text -> text.endsWith("(Registered)")));
    }

    /** Logs in on a launcher started again and declines the push offer the main screen opens with. */
    private static MainController logInAgain(Login login) throws Exception {
        Host.waitForWithClock("the login form", 20000, () -> login.findViewById(R.id.login_splash_layout).getVisibility() == android.view.View.GONE);
        return Host.declinePushOffer(Host.logIn(login, "DEMO01", "pass1234"));
    }
}
