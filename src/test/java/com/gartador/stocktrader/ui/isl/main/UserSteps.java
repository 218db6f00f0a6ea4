package com.gartador.stocktrader.ui.isl.main;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.gartador.stocktrader.Host;
import com.gartador.stocktrader.ui.entity.Menu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import sg.com.utrade.androidapp.R;

/** What a user does on the main screen in the job tests: the drawer, pop-up lists, reading what a screen shows. */
public final class UserSteps {

    private UserSteps() {
    }

    /**
     * The launcher started in a new process, logged in as the demo user, who declines the offer of push notifications
     * the main screen opens with (this host's device has no push token yet); returns the main screen.
     */
    public static MainController logIn() throws Exception {
        return logIn("DEMO01");
    }

    /** The launcher started in a new process, logged in as this seed user (password pass1234), push offer declined. */
    public static MainController logIn(String user) throws Exception {
        return declinePush(Host.logIn(Host.launchLogin(), user, "pass1234"));
    }

    /** Declines the offer of push notifications the main screen opens with; returns the main screen. */
    private static MainController declinePush(MainController main) throws Exception {
        String offer = app.core.LanguageManager.getInstance().translate("PUSH_NOTIF_REG");
        waitFor("the push notification offer", 20000, () -> alert().contains(offer));
        answerAlert(main.getString(R.string.button_cancel));
        return main;
    }

    /**
     * Runs the main looper with its clock going on (the screens post work with delays) and draws the screen as the
     * device's frames do (drawing moves the drawers' slides on) until the condition holds.
     */
    public static void waitFor(String what, long timeoutMillis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            android.app.Activity activity = app.core.WatchListItem.getInstance().getActivity();
            View screen = activity == null ? null : activity.getWindow().getDecorView();
            if (screen != null && screen.getWidth() > 0 && screen.getHeight() > 0) {
                if (frame == null || frame.getWidth() != screen.getWidth() || frame.getHeight() != screen.getHeight()) {
                    frame = android.graphics.Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                            android.graphics.Bitmap.Config.ARGB_8888);
                }
                screen.draw(new android.graphics.Canvas(frame));
            }
            Thread.sleep(20);
        }
    }

    private static android.graphics.Bitmap frame;

    /** Taps the drawer entry of a menu id (a group, or a child of a group, which is opened first). */
    public static void openMenu(MainController main, String menuId) {
        ExpandableListView list = main.getView().findViewById(R.id.main_menulist);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int group = 0; group < adapter.getGroupCount(); group++) {
            if (((Menu) adapter.getGroup(group)).getMenuID().equals(menuId)) {
                list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)),
                        adapter.getGroupId(group));
                return;
            }
            for (int child = 0; child < adapter.getChildrenCount(group); child++) {
                if (((Menu) adapter.getChild(group, child)).getMenuID().equals(menuId)) {
                    list.expandGroup(group);
                    list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)),
                            adapter.getChildId(group, child));
                    return;
                }
            }
        }
        throw new AssertionError("No drawer entry " + menuId);
    }

    /** The texts of the visible text views under a view, in screen order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The texts the activity's window shows. */
    public static List<String> screen(MainController main) {
        return texts(main.requireActivity().getWindow().getDecorView());
    }

    /** Whether the window shows a text view with exactly this text. */
    public static boolean shows(MainController main, String text) {
        return screen(main).contains(text);
    }

    /** The visible view with exactly this text under root, or null. */
    public static View withText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens a pop-up list by its button and taps the entry with this text. */
    public static void pick(ToggleButton button, String item) {
        button.performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = ScreenSteps.find(popup.getContentView(), ListView.class);
        Adapter adapter = list.getAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (item.equals(String.valueOf(adapter.getItem(i)))) {
                adapter.getView(i, null, list).performClick();
                return;
            }
            items.add(String.valueOf(adapter.getItem(i)));
        }
        throw new AssertionError("No entry " + item + " in " + items);
    }

    /** The texts of the showing alert dialog (the app's AlertViewDialog), empty when none shows. */
    public static List<String> alert() {
        android.app.Dialog dialog = com.gartador.stocktrader.ui.utils.AlertViewDialog.getInstance();
        if (!dialog.isShowing()) {
            return new ArrayList<>();
        }
        return texts(dialog.getWindow().getDecorView());
    }

    /** Taps the button of the showing alert dialog with this text and waits for that alert to go. */
    public static void answerAlert(String button) throws InterruptedException {
        List<String> answered = alert();
        View view = withText(com.gartador.stocktrader.ui.utils.AlertViewDialog.getInstance().getWindow().getDecorView(), button);
        if (view == null) {
            throw new AssertionError("No " + button + " in the alert " + answered);
        }
        view.performClick();
        waitFor("the alert to close", 5000, () -> !alert().equals(answered));
    }

    /** Types into a counter search field and taps the result of that code. */
    public static void searchCounter(com.gartador.stocktrader.ui.isl.Search.SLSearchCounterController search, String code) {
        android.widget.EditText field = ScreenSteps.find(search, android.widget.EditText.class);
        field.setText(code);
        ListView list = ScreenSteps.find(search.popupWindow.getContentView(), ListView.class);
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            String[] item = String.valueOf(adapter.getItem(i)).split("\n");
            if (item.length > 1 && item[1].startsWith(code + ":")) {
                adapter.getView(i, null, list).performClick();
                return;
            }
        }
        throw new AssertionError("No search result " + code);
    }

    /** What the push platform does when it issues the app a token: hands it to the app's messaging service. */
    public static void issuePushToken(String token) {
        org.robolectric.Robolectric.buildService(com.gartador.stocktrader.services.SLFirebaseMessagingService.class)
                .create().get().onNewToken(token);
    }

    /**
     * Ends the test's app process as the platform does: the streaming connection's heart beat timer (a thread of its
     * own) stops with it, so that it does not run on into the next test's process (whose databases are not there yet).
     */
    public static void closeApp() throws Exception {
        com.gartador.stocktrader.Host.stopHeartbeat();
    }
}
