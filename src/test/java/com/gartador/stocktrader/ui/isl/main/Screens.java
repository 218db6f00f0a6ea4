package com.gartador.stocktrader.ui.isl.main;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.IBinder;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.secure.TouchIdManagerProvider;

import com.gartador.stocktrader.Host;
import com.gartador.stocktrader.ui.utils.AlertViewDialog;
import com.google.firebase.sessions.SessionLifecycleService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import sg.com.utrade.androidapp.R;

/**
 * What the second-factor and touch ID tests do on screen beside Host: read and answer the app's alert, follow the
 * activity a screen starts, and the parts of a new process that Host.newProcess leaves to the caller.
 */
public final class Screens {

    private Screens() {
    }

    /**
     * Binds the app's own Firebase session service the way the platform does (Robolectric hands a bound client no
     * binder, and the session client's failed send then ends the process through the crash handler), and drops
     * singletons a previous test's process left: its local broadcast receivers (screens that never answered them
     * would answer this test's broadcasts) and its touch ID provider. Call before Host.launchLogin.
     */
    public static void newProcess() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, SessionLifecycleService.class);
        IBinder binder = Robolectric.buildService(SessionLifecycleService.class, intent).create().get().onBind(intent);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), binder);
        for (Class<?> type : new Class<?>[]{LocalBroadcastManager.class, TouchIdManagerProvider.class}) {
            java.lang.reflect.Field instance = type.getDeclaredField(type == LocalBroadcastManager.class ? "mInstance" : "instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** The app's alert while it shows, else null. */
    public static AlertViewDialog alert() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertViewDialog && dialog.isShowing()) {
                return (AlertViewDialog) dialog;
            }
        }
        return null;
    }

    /** Waits for the app's alert and returns its text. */
    public static String waitForAlert(String what) throws InterruptedException {
        Host.waitFor(what, 60000, () -> alert() != null && text(alert(), R.id.alertview_textFieldAlertMessage).length() > 0);
        return text(alert(), R.id.alertview_textFieldAlertMessage);
    }

    /** Taps one of the alert's buttons (R.id.alertview_buttonAlertCenter, ...Left, ...Right) and waits until it closes. */
    public static void tapAlert(int button) throws InterruptedException {
        AlertViewDialog shown = alert();
        shown.findViewById(button).performClick();
        Host.waitFor("the alert to close", 10000, () -> !shown.isShowing());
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
     * Declines the push-alert offer the main screen opens with, logs out with the dashboard's logout button and returns
     * the login screen that follows.
     */
    public static Login logOut(MainController main) throws InterruptedException {
        Login login = (Login) main.getActivity();
        waitForAlert("the push-alert offer");
        tapAlert(R.id.alertview_buttonAlertLeft);
        Host.waitFor("the dashboard", 60000, () -> login.findViewById(R.id.dashboard_button_logout) != null);
        login.findViewById(R.id.dashboard_button_logout).performClick();
        waitForAlert("the logout question");
        // Yes logs out without closing the alert: the login screen that follows replaces the one it belongs to.
        alert().findViewById(R.id.alertview_buttonAlertRight).performClick();
        return follow(login, Login.class);
    }
}
