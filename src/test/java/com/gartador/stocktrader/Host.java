package com.gartador.stocktrader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.core.WatchListItem;
import app.core.db.DBController;
import app.network.HttpController;
import app.network.ResponseCallback;

import com.gartador.stocktrader.ui.entity.Menu;
import com.gartador.stocktrader.ui.isl.Search.SLSearchCounterController;
import com.gartador.stocktrader.ui.isl.main.Login;
import com.gartador.stocktrader.ui.isl.main.MainController;
import com.gartador.stocktrader.ui.utils.AlertViewDialog;
import com.gartador.stocktrader.ui.utils.HelpScreenView;
import com.gartador.stocktrader.user.SLEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import sg.com.utrade.androidapp.R;

/**
 * What the host gives the app here: the stand-in broker on this machine (the base-URL setting
 * points at it) and the device key store, the start and end of the app's process; and what a user
 * does on any screen: wait while the app runs, log in and out, read texts and alerts, tap the drawer, a drop-down's
 * item or a counter search's result, accept terms; plus screenshots of what an activity shows.
 */
public final class Host {

    private Host() {
    }

    /** Starts the stand-in broker once per JVM and installs the key store; call before the app's classes load. */
    public static void start() throws Exception {
        if (System.getProperty("broker.port") == null) {
            // A free port, so that test runs side by side (or a server started by hand) do not collide.
            try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
                System.setProperty("broker.port", String.valueOf(socket.getLocalPort()));
            }
        }
        broker.BrokerServer.start();
        hostkeystore.AndroidKeyStoreProvider.install();
        // The platform's own handler of an exception no thread catches (a crash of the app), which the app's crash
        // reporter hands it on to; the JVM has none, and the reporter then ends the JVM with status 1. Here the crash
        // fails the test that caused it (close() reports it).
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            if (crash == null) {
                crash = new AssertionError("The app crashed: an exception on the thread " + thread.getName() + " that nothing caught", e);
            }
        });
    }

    /** The first crash of the app since the last close(). */
    private static volatile AssertionError crash;

    /**
     * What the platform does when it starts the app's process: a new process has none of the statics a previous
     * test left (Robolectric keeps them, but gives every test a new, empty data folder), and the manifest's Firebase
     * init provider runs before any activity.
     */
    public static void newProcess() throws Exception {
        stopHeartbeat();
        java.lang.reflect.Field firstLaunch = Login.class.getDeclaredField("firstLaunch");
        firstLaunch.setAccessible(true);
        firstLaunch.setInt(null, 0);
        if (com.google.firebase.FirebaseApp.getApps(org.robolectric.RuntimeEnvironment.getApplication()).isEmpty()) {
            Robolectric.setupContentProvider(com.google.firebase.provider.FirebaseInitProvider.class,
                    "sg.com.utrade.androidapp.firebaseinitprovider");
        }
    }

    /**
     * Stops the last process's streaming heartbeat (a timer thread of its own), which would fire into the next test's
     * process before its databases are there; a device ends it with its process.
     */
    public static void stopHeartbeat() throws Exception {
        if (WatchListItem.getInstance().getActivity() instanceof Login) {
            Object main = ((Login) WatchListItem.getInstance().getActivity()).getMainController();
            java.lang.reflect.Field streaming = MainController.class.getDeclaredField("streamingService");
            streaming.setAccessible(true);
            if (main != null && streaming.get(main) != null) {
                java.lang.reflect.Method stop = app.network.LgConnection.class.getDeclaredMethod("stopHeartbeat");
                stop.setAccessible(true);
                stop.invoke(streaming.get(main));
            }
        }
    }

    /**
     * An activity bound to the app's singletons, with the bundled databases installed in the app's "Org" folder the way
     * the launcher's splash installs them; for tests of the core below the screens.
     */
    public static Activity installedApp() {
        Activity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        WatchListItem.reset();
        WatchListItem.getInstance().setActivity(activity);
        DBController.closeAll();
        for (String name : new String[]{"sl_v2", "sl_tbc_v2"}) {
            DBController.copyRawResource(name, new File(activity.getDir("Org", 0), name));
        }
        SLEnvironment.resetInstance();
        return activity;
    }

    /** Starts the launcher in a new process and waits until its splash has installed the databases. */
    public static Login launchLogin() throws Exception {
        newProcess();
        Login login =
                Robolectric.buildActivity(Login.class).setup().get();
        waitFor("the splash to end", 20000,
                () -> login.findViewById(sg.com.utrade.androidapp.R.id.login_splash_layout).getVisibility() == android.view.View.GONE);
        return login;
    }

    /** Types the user id and password into the login form and taps Login. */
    public static void typeLogin(Login login, String user, String password) {
        ((android.widget.EditText) login.findViewById(sg.com.utrade.androidapp.R.id.login_textFieldUsername)).setText(user);
        ((android.widget.EditText) login.findViewById(sg.com.utrade.androidapp.R.id.login_textFieldPassword)).setText(password);
        login.findViewById(sg.com.utrade.androidapp.R.id.login_buttonLogin).performClick();
    }

    /** Logs in from the login form and waits for the main screen; returns it. */
    public static MainController logIn(Login login,
            String user, String password) throws Exception {
        typeLogin(login, user, password);
        return mainScreen(login);
    }

    /** Waits for the main screen the login goes on to; returns it. */
    public static MainController mainScreen(Login login) throws InterruptedException {
        waitFor("the main screen", 60000, () -> login.getSupportFragmentManager()
                .findFragmentById(sg.com.utrade.androidapp.R.id.layout_main) instanceof MainController);
        return (MainController) login.getSupportFragmentManager()
                .findFragmentById(sg.com.utrade.androidapp.R.id.layout_main);
    }

    /** Starts the activity that from last asked for, as the platform would, once it has asked for one of that class. */
    public static <T extends Activity> T follow(Activity from, Class<T> type) throws InterruptedException {
        Intent[] next = new Intent[1];
        waitFor(type.getSimpleName() + " to be started", 60000, () -> {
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
     * Logs out with the drawer's Logout entry and Yes; returns the login screen the app starts in place of this one.
     */
    public static Login logOut(MainController main) throws InterruptedException {
        Login login = (Login) main.getActivity();
        tapDrawer(main, "Logout");
        waitForAlert("the logout question");
        // The user reads the question before answering: the drawer's scroll to the tapped entry, due 200 ms after the
        // tap, has run by then.
        long asked = SystemClock.uptimeMillis();
        waitForWithClock("a user's pause", 5000, () -> SystemClock.uptimeMillis() > asked + 500);
        // Yes logs out without closing the alert: the login screen that follows replaces the one it belongs to.
        alertDialog().findViewById(R.id.alertview_buttonAlertRight).performClick();
        waitForWithClock("the logout", 20000, login::isFinishing);
        // The old screen also asks to be recreated before it finishes; the platform drops that for a finishing
        // activity, the host here does not: let it run before the new screen takes over.
        pause(500);
        return follow(login, Login.class);
    }

    /**
     * Runs the main looper (the app's callbacks from its network threads land there) until the condition holds;
     * fails after the timeout.
     */
    public static void waitFor(String what, long timeoutMillis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** Draws the activity's window into target/screenshots/NAME.png and returns the file. */
    public static File screenshot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        if (decor.getWidth() == 0) {
            int width = activity.getResources().getDisplayMetrics().widthPixels;
            int height = activity.getResources().getDisplayMetrics().heightPixels;
            decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, width, height);
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        File file = new File("target/screenshots", name + ".png").getAbsoluteFile();
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), png.toByteArray());
        return file;
    }

    /**
     * The one wait that lets the app's clock run: each round the main looper's clock moves on by 50 ms, so that delayed
     * posts, drawer slides and other animations run in the order a device's frames give them, and every window is
     * drawn (Robolectric's windows never draw; scrolls settle in draw); until the condition holds. On timeout it saves
     * a screenshot and fails with the texts the screen shows.
     */
    public static void waitForWithClock(String what, long timeoutMillis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            frame();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                List<String> shown = new ArrayList<>();
                for (View root : windows()) {
                    shown.addAll(texts(root));
                }
                try {
                    screenshot(WatchListItem.getInstance().getActivity(), "timeout-" + what.replaceAll("\\W+", "-"));
                } catch (Exception e) {
                    // the failure below says what went wrong
                }
                throw new AssertionError("Timed out waiting for " + what + "; the screen shows " + shown);
            }
            Thread.sleep(20);
        }
    }

    /** Lets the app run for a while of its clock (a tap's posted work, a few stream updates). */
    public static void pause(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        waitForWithClock("a pause", millis + 5000, () -> System.currentTimeMillis() >= end);
    }

    private static Bitmap frameBitmap;

    /** The app's clock moves on by 50 ms, then a frame is drawn of every window. */
    private static void frame() {
        ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        for (View root : windows()) {
            if (root.getWidth() > 0 && root.getHeight() > 0) {
                if (frameBitmap == null || frameBitmap.getWidth() < root.getWidth() || frameBitmap.getHeight() < root.getHeight()) {
                    frameBitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                }
                root.draw(new Canvas(frameBitmap));
            }
        }
    }

    /** The root views of the windows shown: activities', dialogs' and pop-ups', the top-most last. */
    @SuppressWarnings("unchecked")
    public static List<View> windows() {
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            java.lang.reflect.Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            return new ArrayList<>((List<View>) views.get(instance));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts of the visible text views below root (itself included), in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        if (root == null || root.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (root instanceof TextView) {
            out.add(((TextView) root).getText().toString());
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return out;
    }

    /** The visible text view with exactly this text below root (itself included), in layout order; null if none. */
    public static TextView withText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Taps a view as a finger would: the nearest view that reacts to a tap (itself or a parent), or the row of the list
     * that holds it.
     */
    public static void tap(View view) {
        View target = view;
        while (!target.hasOnClickListeners() && !(target instanceof android.widget.CompoundButton)) {
            if (target.getParent() instanceof android.widget.AdapterView) {
                // A row of a list: the list takes the tap for its row.
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) target.getParent();
                int position = list.getPositionForView(target);
                list.performItemClick(target, position, list.getItemIdAtPosition(position));
                return;
            }
            if (!(target.getParent() instanceof View)) {
                throw new AssertionError(texts(view) + " does not react to a tap");
            }
            target = (View) target.getParent();
        }
        target.performClick();
    }

    /**
     * The app's alert on screen (the latest shown; a login screen that replaced another may have released the one
     * still shown), or null.
     */
    public static AlertViewDialog alertDialog() {
        AlertViewDialog shown = null;
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertViewDialog && dialog.isShowing()) {
                shown = (AlertViewDialog) dialog;
            }
        }
        return shown;
    }

    /** The message of the app's alert on screen, or null. */
    public static String alert() {
        AlertViewDialog dialog = alertDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(R.id.alertview_textFieldAlertMessage)).getText().toString();
    }

    /** Waits for the app's alert with a message; returns the message. */
    public static String waitForAlert(String what) throws InterruptedException {
        waitForWithClock(what, 60000, () -> alert() != null && !alert().isEmpty());
        return alert();
    }

    /**
     * Taps a button of the app's alert (R.id.alertview_buttonAlertCenter, ...Left, ...Right) and waits until it closes
     * or shows the next message.
     */
    public static void tapAlert(int button) throws InterruptedException {
        AlertViewDialog dialog = alertDialog();
        String message = alert();
        dialog.findViewById(button).performClick();
        waitFor("the alert to close", 10000, () -> !dialog.isShowing() || !message.equals(alert()));
    }

    /** Logs this seed user (password pass1234) in from the launcher and declines the push-alert offer that follows. */
    public static MainController logIn(String user) throws Exception {
        return declinePushOffer(logIn(launchLogin(), user, "pass1234"));
    }

    /** Declines the offer of push alerts the main screen opens with (this device has no push token yet). */
    public static MainController declinePushOffer(MainController main) throws InterruptedException {
        waitForWithClock("the push alert offer", 20000, () -> "Receive alerts on this device?".equals(alert()));
        tapAlert(R.id.alertview_buttonAlertLeft);
        return main;
    }

    /** Opens the drawer from the bottom bar's Menu and waits until it is open. */
    public static void openDrawer(MainController main) throws InterruptedException {
        main.getView().findViewById(R.id.bottomNavMenu5).performClick();
        waitForWithClock("the drawer", 20000, () -> drawerOpen(main));
    }

    private static boolean drawerOpen(MainController main) {
        return ((DrawerLayout) main.getView().findViewById(R.id.main_layout)).isDrawerOpen(main.getView().findViewById(R.id.main_layout_menubar));
    }

    /**
     * Opens the drawer when it is shut and taps its entry of a menu id or of the title it shows (a group, or a child of
     * a group, which is opened first).
     */
    public static void tapDrawer(MainController main, String entry) throws InterruptedException {
        if (!drawerOpen(main)) {
            openDrawer(main);
        }
        ExpandableListView list = main.getView().findViewById(R.id.main_menulist);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int group = 0; group < adapter.getGroupCount(); group++) {
            if (is((Menu) adapter.getGroup(group), entry)) {
                list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)),
                        adapter.getGroupId(group));
                pause(300);
                return;
            }
            for (int child = 0; child < adapter.getChildrenCount(group); child++) {
                if (is((Menu) adapter.getChild(group, child), entry)) {
                    list.expandGroup(group);
                    list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)),
                            adapter.getChildId(group, child));
                    pause(300);
                    return;
                }
            }
        }
        throw new AssertionError("No drawer entry " + entry);
    }

    private static boolean is(Menu menu, String entry) {
        return menu.getMenuID().equals(entry) || entry.equals(menu.getDescription());
    }

    /** Types into a counter search field; returns the counter names its results show. */
    public static List<String> searchCounter(SLSearchCounterController field, String typed) throws InterruptedException {
        field.focusField();
        ((EditText) field.getChildAt(0)).setText(typed);
        waitForWithClock("the search results", 5000, () -> field.popupWindow != null && field.popupWindow.isShowing());
        ListView results = field.popupWindow.getContentView().findViewById(R.id.listView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < results.getAdapter().getCount(); i++) {
            TextView name = results.getAdapter().getView(i, null, results).findViewById(R.id.counter_name);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    /** Types into a counter search field and taps the result that shows this text (see tapResult). */
    public static void searchCounter(SLSearchCounterController field, String typed, String result) throws InterruptedException {
        searchCounter(field, typed);
        tapResult(field, result);
    }

    /** Taps the row of a counter search's results that shows this text: the counter's name, or its code:exchange. */
    public static void tapResult(SLSearchCounterController field, String text) throws InterruptedException {
        tapRow(field.popupWindow.getContentView().findViewById(R.id.listView), text);
    }

    /** Taps the row of a list (as its adapter builds it, on screen or not) that shows this text. */
    public static void tapRow(ListView list, String text) throws InterruptedException {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(text)) {
                row.performClick();
                pause(300);
                return;
            }
        }
        throw new AssertionError("No row " + text + " in the list");
    }

    /** The content of the pop-up window shown last. */
    public static View popup() {
        PopupWindow window = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (window == null || !window.isShowing()) {
            throw new AssertionError("No pop-up window is shown");
        }
        return window.getContentView();
    }

    /** Opens a drop-down button's list and picks the item that shows this text. */
    public static void pick(View dropDown, String item) throws InterruptedException {
        dropDown.performClick();
        pause(300);
        tapText(popup(), item);
    }

    /** Taps the shown view below root that shows exactly this text, as a finger would (tap). */
    public static void tapText(View root, String text) throws InterruptedException {
        View view = withText(root, text);
        if (view == null) {
            throw new AssertionError("Nothing shows " + text + " in " + texts(root));
        }
        tap(view);
        pause(300);
    }

    /** Waits for the terms view the app lays over the screen to have its page; returns the page's HTML. */
    public static String termsPage(Activity activity) throws InterruptedException {
        waitForWithClock("the terms page", 60000, () -> activity.findViewById(R.id.termcond_web) != null
                && Shadows.shadowOf((WebView) activity.findViewById(R.id.termcond_web)).getLastLoadData() != null);
        String data = Shadows.shadowOf((WebView) activity.findViewById(R.id.termcond_web)).getLastLoadData().data;
        return new String(java.util.Base64.getMimeDecoder().decode(data), java.nio.charset.StandardCharsets.UTF_8);
    }

    /**
     * Accepts a terms page the app shows in its TermsConditionView once the page has come. Plays the part of the web
     * engine, which the host lacks: finishes the page load and answers the Accept button's javascript:alert(checkTC())
     * with what the page's checkTC() returns, which the app answers itself, showing no dialog of the engine.
     */
    public static void acceptTerms(Activity activity) throws InterruptedException {
        Matcher checkTC = Pattern.compile("function checkTC\\(\\) \\{ return '([^']*)'; \\}").matcher(termsPage(activity));
        WebView page = activity.findViewById(R.id.termcond_web);
        ShadowWebView engine = Shadows.shadowOf(page);
        engine.performSuccessfulPageLoadClientCallbacks();
        activity.findViewById(R.id.termcond_btn_accept).performClick();
        assertEquals("javascript:alert(checkTC())", engine.getLastLoadedUrl());
        assertTrue(checkTC.find());
        JsResult answer = new JsResult(done -> { });
        assertTrue(engine.getWebChromeClient().onJsAlert(page, null, checkTC.group(1), answer));
        assertTrue(answer.getResult());
    }

    /** Steps a user takes while the stand-in broker traces the wire; they see the trace so far. */
    public interface TracedSteps {
        void run(java.io.ByteArrayOutputStream trace) throws Exception;
    }

    /** Runs these steps with the stand-in broker tracing each request and its reply on System.err; returns the trace. */
    public static String brokerTrace(TracedSteps steps) throws Exception {
        java.io.PrintStream err = System.err;
        java.io.ByteArrayOutputStream trace = new java.io.ByteArrayOutputStream();
        System.setErr(new java.io.PrintStream(trace, true));
        System.setProperty("broker.trace", "true");
        try {
            steps.run(trace);
        } finally {
            System.clearProperty("broker.trace");
            System.setErr(err);
        }
        return trace.toString();
    }

    /** Posts a form through the app's HttpController; returns what its success or its error callback got. */
    public static String post(String url, Map<String, String> params) throws InterruptedException {
        final String[] reply = new String[1];
        ResponseCallback callback = new ResponseCallback() {
            @Override
            protected void run(String data) {
                reply[0] = data;
            }
        };
        HttpController.getInstance().sendRequest(url, callback, callback, params, null, WatchListItem.getMainHandler());
        waitFor("a reply from " + url, 10000, () -> reply[0] != null);
        return reply[0];
    }

    /** The activities of this test's process not yet destroyed, and those of them started and resumed. */
    private static final List<Activity> living = new ArrayList<>(), started = new ArrayList<>(), resumed = new ArrayList<>();
    private static Application tracked;

    /** Follows the activities the test's process starts (Robolectric gives each test a new application). */
    public static void track() {
        if (tracked == RuntimeEnvironment.getApplication()) {
            return;
        }
        tracked = RuntimeEnvironment.getApplication();
        living.clear();
        started.clear();
        resumed.clear();
        tracked.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle state) {
                living.add(activity);
            }
            @Override public void onActivityStarted(Activity activity) {
                started.add(activity);
            }
            @Override public void onActivityResumed(Activity activity) {
                resumed.add(activity);
            }
            @Override public void onActivityPaused(Activity activity) {
                resumed.remove(activity);
            }
            @Override public void onActivityStopped(Activity activity) {
                started.remove(activity);
            }
            @Override public void onActivityDestroyed(Activity activity) {
                living.remove(activity);
            }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {
            }
        });
    }

    /**
     * Ends the test's app process: the answers under way land while its screens are up, as the user looks at them
     * before leaving; then its activities go to the background (paused and stopped, and with them their screens' live
     * prices, timers and polling), those of the bundled SDK are destroyed, the streaming heartbeat (a thread of its
     * own) stops, the requests under way and the background work they started end, and the statics a new process
     * would not have are dropped (broadcast receivers, help overlay), so that nothing runs on into the next test's
     * process. What the screens and the requests posted to the main thread after that dies with the process: the main
     * looper does not run again. A crash of the app during the test fails it here.
     */
    public static void close() throws Exception {
        if (!living.isEmpty()) {
            pause(1000);
        }
        stopHeartbeat();
        android.app.Instrumentation instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        for (Activity activity : new ArrayList<>(living)) {
            org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).runPaused(() -> {
                if (resumed.contains(activity)) {
                    instrumentation.callActivityOnPause(activity);
                }
                if (started.contains(activity)) {
                    instrumentation.callActivityOnStop(activity);
                }
                if (!(activity instanceof Login)) {
                    instrumentation.callActivityOnDestroy(activity);
                }
            });
        }
        // The requests under way end here, so that their replies land in this process's main queue, not the next one's.
        long requestsEnd = System.currentTimeMillis() + 60000;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getClassName().startsWith(HttpController.class.getName())) {
                    thread.join(Math.max(1, requestsEnd - System.currentTimeMillis()));
                    break;
                }
            }
        }
        java.util.concurrent.CountDownLatch drained = new java.util.concurrent.CountDownLatch(1);
        WatchListItem.getWorkerHandler().post(drained::countDown);
        boolean ended = drained.await(20, java.util.concurrent.TimeUnit.SECONDS);
        java.lang.reflect.Field receivers = LocalBroadcastManager.class.getDeclaredField("mInstance");
        receivers.setAccessible(true);
        receivers.set(null, null);
        HelpScreenView.release();
        AssertionError crashed = crash;
        crash = null;
        if (crashed != null) {
            throw crashed;
        }
        if (!ended) {
            throw new AssertionError("The app's background work did not end");
        }
    }
}
