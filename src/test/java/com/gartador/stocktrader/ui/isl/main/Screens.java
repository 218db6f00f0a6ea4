package com.gartador.stocktrader.ui.isl.main;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.core.WatchListItem;
import app.secure.TouchIdManagerProvider;

import com.gartador.stocktrader.Host;
import com.gartador.stocktrader.ui.utils.AlertViewDialog;
import com.gartador.stocktrader.ui.utils.LoadSpinnerDialog;
import com.gartador.stocktrader.user.SLEnvironment;

/**
 * What the second-factor and touch ID tests do on screen beside Host: wait for the login screen's start-up check
 * (after a launch and a log-out), and the parts of a new process that Host.newProcess leaves to the caller.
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

    /**
     * Declines the push-alert offer the main screen opens with, logs out with the drawer's logout entry and returns
     * the login screen that follows.
     */
    public static Login logOut(MainController main) throws InterruptedException {
        return logOutNow(Host.declinePushOffer(main));
    }

    /** Logs out with the drawer's logout entry and returns the login screen that follows, once its start-up check has answered. */
    public static Login logOutNow(MainController main) throws InterruptedException {
        return startUpChecked(Host.logOut(main));
    }
}
