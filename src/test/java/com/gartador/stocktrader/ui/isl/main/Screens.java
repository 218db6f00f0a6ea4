package com.gartador.stocktrader.ui.isl.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Application.ActivityLifecycleCallbacks;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.platform.app.InstrumentationRegistry;

import app.core.WatchListItem;
import app.secure.TouchIdManagerProvider;

import com.gartador.stocktrader.Host;
import com.gartador.stocktrader.ui.entity.Menu;
import com.gartador.stocktrader.ui.utils.AlertViewDialog;
import com.gartador.stocktrader.ui.utils.LoadSpinnerDialog;
import com.gartador.stocktrader.user.SLEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sg.com.utrade.androidapp.R;

/**
 * What the second-factor and touch ID tests do on screen beside Host: read and answer the app's alert, follow the
 * activity a screen starts, and the parts of a new process that Host.newProcess leaves to the caller.
 */
public final class Screens {

    /** The application whose activities are tracked, and its activities in front. */
    private static Application tracked;
    private static final List<Activity> resumed = new ArrayList<>();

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
        if (tracked != RuntimeEnvironment.getApplication()) {
            tracked = RuntimeEnvironment.getApplication();
            tracked.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
                @Override public void onActivityResumed(Activity activity) {
                    resumed.add(activity);
                }
                @Override public void onActivityPaused(Activity activity) {
                    resumed.remove(activity);
                }
                @Override public void onActivityCreated(Activity activity, Bundle state) {
                }
                @Override public void onActivityStarted(Activity activity) {
                }
                @Override public void onActivityStopped(Activity activity) {
                }
                @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {
                }
                @Override public void onActivityDestroyed(Activity activity) {
                }
            });
            resumed.clear();
        }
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
     * Sends the app to the background at the end of a test, as the user leaving it does before the platform ends its
     * process: the activities in front are paused and stopped, and with them the screens' timers and streams, which
     * would otherwise run on into the next test's process.
     */
    public static void toBackground() {
        for (Activity activity : new ArrayList<>(resumed)) {
            Shadows.shadowOf(Looper.getMainLooper()).runPaused(() -> {
                InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
                InstrumentationRegistry.getInstrumentation().callActivityOnStop(activity);
            });
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Waits while the login screen's spinner covers the form until its start-up check (device link, 2FA and D2FA
     * switches) has answered.
     */
    private static Login startUpChecked(Login login) throws InterruptedException {
        Host.waitFor("the start-up check", 60000, () -> SLEnvironment.getInstance().isD2FAEnabled() != null && !LoadSpinnerDialog.getInstance().isShowing());
        return login;
    }

    /** The app's latest alert while it shows, else null. */
    public static AlertViewDialog alert() {
        AlertViewDialog shown = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertViewDialog && dialog.isShowing()) {
                shown = (AlertViewDialog) dialog;
            }
        }
        return shown;
    }

    /** Waits for the app's alert and returns its text. */
    public static String waitForAlert(String what) throws InterruptedException {
        Host.waitFor(what, 60000, () -> alert() != null && text(alert(), R.id.alertview_textFieldAlertMessage).length() > 0);
        return text(alert(), R.id.alertview_textFieldAlertMessage);
    }

    /**
     * Taps one of the alert's buttons (R.id.alertview_buttonAlertCenter, ...Left, ...Right) and waits until it closes
     * or shows the next message.
     */
    public static void tapAlert(int button) throws InterruptedException {
        AlertViewDialog shown = alert();
        String message = text(shown, R.id.alertview_textFieldAlertMessage);
        shown.findViewById(button).performClick();
        Host.waitFor("the alert to close", 10000, () -> !shown.isShowing() || !message.equals(text(shown, R.id.alertview_textFieldAlertMessage)));
    }

    /** The text a view of the dialog shows. */
    public static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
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
        waitForAlert("the push-alert offer");
        tapAlert(R.id.alertview_buttonAlertLeft);
        return logOutNow(main);
    }

    /** Logs out with the drawer's logout entry and returns the login screen that follows. */
    public static Login logOutNow(MainController main) throws InterruptedException {
        Login login = (Login) main.getActivity();
        tapDrawer(main, "Logout");
        waitForAlert("the logout question");
        // Yes logs out without closing the alert: the login screen that follows replaces the one it belongs to.
        alert().findViewById(R.id.alertview_buttonAlertRight).performClick();
        return startUpChecked(follow(login, Login.class));
    }

    /**
     * Taps the drawer entry of that menu id, opening its group first when it is a group's entry; then lets the
     * drawer's scroll to an opened group (200 ms later) run.
     */
    public static void tapDrawer(MainController main, String menuId) {
        ExpandableListView drawer = main.getView().findViewById(R.id.main_menulist);
        ExpandableListAdapter menus = drawer.getExpandableListAdapter();
        long at = -1;
        for (int group = 0; group < menus.getGroupCount() && at == -1; group++) {
            if (((Menu) menus.getGroup(group)).getMenuID().equals(menuId)) {
                at = ExpandableListView.getPackedPositionForGroup(group);
            }
            for (int child = 0; child < menus.getChildrenCount(group) && at == -1; child++) {
                if (((Menu) menus.getChild(group, child)).getMenuID().equals(menuId)) {
                    drawer.expandGroup(group);
                    at = ExpandableListView.getPackedPositionForChild(group, child);
                }
            }
        }
        assertTrue("a drawer entry " + menuId, at != -1);
        drawer.performItemClick(null, drawer.getFlatListPosition(at), 0);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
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
