package com.gartador.stocktrader;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import app.core.WatchListItem;
import app.core.db.DBController;

import com.gartador.stocktrader.user.SLEnvironment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * What the host gives the app here: the stand-in broker on this machine (the base-URL setting
 * points at it) and the device key store; plus screenshots of what an activity shows.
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
    }

    /**
     * What the platform does when it starts the app's process: a new process has none of the statics a previous
     * test left (Robolectric keeps them, but gives every test a new, empty data folder), and the manifest's Firebase
     * init provider runs before any activity.
     */
    public static void newProcess() throws Exception {
        stopHeartbeat();
        java.lang.reflect.Field firstLaunch = com.gartador.stocktrader.ui.isl.main.Login.class.getDeclaredField("firstLaunch");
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
        if (WatchListItem.getInstance().getActivity() instanceof com.gartador.stocktrader.ui.isl.main.Login) {
            Object main = ((com.gartador.stocktrader.ui.isl.main.Login) WatchListItem.getInstance().getActivity()).getMainController();
            java.lang.reflect.Field streaming = com.gartador.stocktrader.ui.isl.main.MainController.class.getDeclaredField("streamingService");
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
    public static com.gartador.stocktrader.ui.isl.main.Login launchLogin() throws Exception {
        newProcess();
        com.gartador.stocktrader.ui.isl.main.Login login =
                Robolectric.buildActivity(com.gartador.stocktrader.ui.isl.main.Login.class).setup().get();
        waitFor("the splash to end", 20000,
                () -> login.findViewById(sg.com.utrade.androidapp.R.id.login_splash_layout).getVisibility() == android.view.View.GONE);
        return login;
    }

    /** Types the user id and password into the login form and taps Login. */
    public static void typeLogin(com.gartador.stocktrader.ui.isl.main.Login login, String user, String password) {
        ((android.widget.EditText) login.findViewById(sg.com.utrade.androidapp.R.id.login_textFieldUsername)).setText(user);
        ((android.widget.EditText) login.findViewById(sg.com.utrade.androidapp.R.id.login_textFieldPassword)).setText(password);
        login.findViewById(sg.com.utrade.androidapp.R.id.login_buttonLogin).performClick();
    }

    /** Logs in from the login form and waits for the main screen; returns it. */
    public static com.gartador.stocktrader.ui.isl.main.MainController logIn(com.gartador.stocktrader.ui.isl.main.Login login,
            String user, String password) throws Exception {
        typeLogin(login, user, password);
        waitFor("the main screen", 60000, () -> login.getSupportFragmentManager()
                .findFragmentById(sg.com.utrade.androidapp.R.id.layout_main) instanceof com.gartador.stocktrader.ui.isl.main.MainController);
        return (com.gartador.stocktrader.ui.isl.main.MainController) login.getSupportFragmentManager()
                .findFragmentById(sg.com.utrade.androidapp.R.id.layout_main);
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

    /** Taps the drawer entry (a child of a group) with this menu id, the way a user taps it in the open drawer. */
    public static void tapDrawerChild(com.gartador.stocktrader.ui.isl.main.MainController main, String menuId) {
        android.widget.ExpandableListView list = main.getView().findViewById(sg.com.utrade.androidapp.R.id.main_menulist);
        android.widget.ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                if (((com.gartador.stocktrader.ui.entity.Menu) adapter.getChild(g, c)).getMenuID().equals(menuId)) {
                    list.expandGroup(g);
                    list.performItemClick(null, list.getFlatListPosition(android.widget.ExpandableListView.getPackedPositionForChild(g, c)),
                            adapter.getChildId(g, c));
                    return;
                }
            }
        }
        throw new AssertionError("No drawer entry " + menuId);
    }

    /**
     * Like waitFor, but the main looper's clock moves on with the time that passes and the app's window is drawn
     * each round, as on a device: delayed posts, drawer slides and other animations run.
     */
    public static void waitForWithClock(String what, long timeoutMillis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        long last = System.currentTimeMillis();
        while (true) {
            long now = System.currentTimeMillis();
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(now - last));
            last = now;
            drawFrame();
            if (condition.getAsBoolean()) {
                return;
            }
            if (now > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** Draws the current activity's window once (Robolectric's window never draws; scrolls settle in draw). */
    public static void drawFrame() {
        Activity activity = WatchListItem.getInstance().getActivity();
        View decor = activity == null ? null : activity.getWindow().getDecorView();
        if (decor != null && decor.getWidth() > 0 && decor.getHeight() > 0) {
            decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }
}
