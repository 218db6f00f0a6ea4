package com.gartador.stocktrader.ui.isl.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.core.WatchListItem;
import app.secure.TouchIdManagerProvider;

import com.gartador.stocktrader.Host;
import com.gartador.stocktrader.ui.utils.AlertViewDialog;
import com.gartador.stocktrader.ui.utils.LoadSpinnerDialog;
import com.gartador.stocktrader.user.SLEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sg.com.utrade.androidapp.R;

/**
 * What the second-factor and touch ID tests do on screen beside Host: follow the activity a screen starts, log out,
 * accept terms, and the parts of a new process that Host.newProcess leaves to the caller.
 */
public final class Screens {

    private Screens() {
    }

    /**
     * Host.launchLogin, in a process that has also none of the state a previous test's process left beside what
     * Host.newProcess drops: the app's flags of a touch ID or secure-token registration in progress (they would send
     * the login on), its alert and spinner (bound to a window of that process), its local broadcast receivers (screens
     * that never answered them would answer this test's broadcasts) and its touch ID provider. Returns once the
     * start-up check has answered.
     */
    public static Login launchLogin() throws Exception {
        return startUpChecked(launchLoginBeforeTheCheck());
    }

    /** Screens.launchLogin without the wait for the start-up check (which a rooted device never gets to). */
    public static Login launchLoginBeforeTheCheck() throws Exception {
        WatchListItem.getInstance().setLoaded(false);
        WatchListItem.getInstance().setRefreshing(false);
        WatchListItem.getInstance().setToken(null);
        AlertViewDialog.release();
        for (Class<?> type : new Class<?>[]{LoadSpinnerDialog.class, LocalBroadcastManager.class, TouchIdManagerProvider.class}) {
            java.lang.reflect.Field instance = type.getDeclaredField(type == LocalBroadcastManager.class ? "mInstance" : "instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        return Host.launchLogin();
    }

    /**
     * Waits while the login screen's spinner covers the form until its start-up check (device link, 2FA and D2FA
     * switches) has answered.
     */
    private static Login startUpChecked(Login login) throws InterruptedException {
        Host.waitFor("the start-up check", 60000, () -> SLEnvironment.getInstance().isD2FAEnabled() != null && !LoadSpinnerDialog.getInstance().isShowing());
        return login;
    }

    /** Starts the activity that from last asked for, as the platform would, once it has asked for one of that class. */
    public static <T extends Activity> T follow(Activity from, Class<T> type) throws InterruptedException {
        Intent[] next = new Intent[1];
        Host.waitFor(type.getSimpleName() + " to be started", 60000, () -> {
            Intent intent = Shadows.shadowOf(from).peekNextStartedActivity();
            if (intent == null || intent.getComponent() == null || !intent.getComponent().getClassName().equals(type.getName())) {
                Shadows.shadowOf(from).getNextStartedActivity();
                return false;
            }
            next[0] = Shadows.shadowOf(from).getNextStartedActivity();
            return true;
        });
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }

    /**
     * Declines the push-alert offer the main screen opens with, logs out with the drawer's logout entry and returns
     * the login screen that follows.
     */
    public static Login logOut(MainController main) throws InterruptedException {
        return logOutNow(Host.declinePushOffer(main));
    }

    /** Logs out with the drawer's logout entry and returns the login screen that follows. */
    public static Login logOutNow(MainController main) throws InterruptedException {
        Login login = (Login) main.getActivity();
        Host.tapDrawer(main, "Logout");
        Host.waitForAlert("the logout question");
        // Yes logs out without closing the alert: the login screen that follows replaces the one it belongs to.
        Host.alertDialog().findViewById(R.id.alertview_buttonAlertRight).performClick();
        return startUpChecked(follow(login, Login.class));
    }

    /**
     * Accepts a terms page the app shows in its TermsConditionView once the page has come. Plays the part of the web
     * engine, which the host lacks: finishes the page load and answers the Accept button's javascript:alert(checkTC())
     * with what the page's checkTC() returns.
     */
    public static void acceptTerms(Activity activity) throws InterruptedException {
        Host.waitFor("the terms page", 60000, () -> activity.findViewById(R.id.termcond_web) != null
                && ((ShadowWebView) Shadow.extract(activity.findViewById(R.id.termcond_web))).getLastLoadData() != null);
        WebView page = activity.findViewById(R.id.termcond_web);
        ShadowWebView engine = Shadow.extract(page);
        engine.performSuccessfulPageLoadClientCallbacks();
        activity.findViewById(R.id.termcond_btn_accept).performClick();
        assertEquals("javascript:alert(checkTC())", engine.getLastLoadedUrl());
        String html = new String(Base64.getMimeDecoder().decode(engine.getLastLoadData().data), StandardCharsets.UTF_8);
        Matcher checkTC = Pattern.compile("function checkTC\\(\\) \\{ return '([^']*)'; \\}").matcher(html);
        assertTrue(checkTC.find());
        engine.getWebChromeClient().onJsAlert(page, null, checkTC.group(1), null);
    }

    /** Waits for the main screen the login goes on to. */
    public static MainController mainScreen(Login login) throws InterruptedException {
        Host.waitFor("the main screen", 60000, () -> login.getSupportFragmentManager().findFragmentById(R.id.layout_main) instanceof MainController);
        return (MainController) login.getSupportFragmentManager().findFragmentById(R.id.layout_main);
    }
}
