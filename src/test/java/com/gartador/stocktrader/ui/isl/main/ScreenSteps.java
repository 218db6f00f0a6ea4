package com.gartador.stocktrader.ui.isl.main;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.gartador.stocktrader.Host;
import com.gartador.stocktrader.ui.utils.HelpScreenView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import sg.com.utrade.androidapp.R;

/**
 * The screens as a user sees and uses them, for the tests of the watch-list, market and counter-information jobs:
 * waiting that lets the app's timers run, finding the screen shown, tapping drawer rows, reading texts and alerts.
 */
public final class ScreenSteps {

    private ScreenSteps() {
    }

    /** Starts the launcher, logs in as DEMO01 and waits for the main screen, its first-use help tapped away. */
    public static MainController logIn() throws Exception {
        return logIn("DEMO01");
    }

    /** The same for another user of the stand-in (password pass1234). */
    public static MainController logIn(String user) throws Exception {
        return enter(Host.logIn(user));
    }

    /** Logs out from the drawer and logs in again as DEMO01 on the login screen that follows. */
    public static MainController logInAgain(MainController main) throws Exception {
        Login login = (Login) main.getActivity();
        tapMenu(main, "Log Out");
        Host.waitForWithClock("the logout question", 5000, () -> Host.alert() != null);
        // Yes logs out; the app then starts a new login screen in place of this one.
        ShadowDialog.getLatestDialog().findViewById(R.id.alertview_buttonAlertRight).performClick();
        android.content.Intent[] next = new android.content.Intent[1];
        Host.waitForWithClock("the new login screen", 20000, () -> (next[0] = Shadows.shadowOf(login).getNextStartedActivity()) != null);
        // The old screen also asks to be recreated before it finishes; the platform drops that for a finishing
        // activity, the host here does not: let it run before the new screen takes over.
        Host.pause(500);
        Login again = org.robolectric.Robolectric.buildActivity(Login.class, next[0]).setup().get();
        return enter(Host.declinePushOffer(Host.logIn(again, "DEMO01", "pass1234")));
    }

    private static MainController enter(MainController main) throws Exception {
        dismissHelp(main.getActivity());
        return main;
    }

    /** Taps away the first-use help picture when it covers the screen. */
    public static void dismissHelp(FragmentActivity activity) throws InterruptedException {
        Host.pause(200);
        View help = find(activity.findViewById(R.id.layout_main), HelpScreenView.class);
        if (help != null) {
            help.performClick();
        }
    }

    /** The first fragment of a type below parent (at any depth), or null. */
    public static <T extends Fragment> T find(Fragment parent, Class<T> type) {
        return first(parent.getChildFragmentManager().getFragments(), type);
    }

    /** The first fragment of a type anywhere in the activity (the main screen and the screens laid over it). */
    public static <T extends Fragment> T find(FragmentActivity activity, Class<T> type) {
        return first(activity.getSupportFragmentManager().getFragments(), type);
    }

    private static <T extends Fragment> T first(List<Fragment> fragments, Class<T> type) {
        for (Fragment fragment : fragments) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
            T found = find(fragment, type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first view of a type below root (itself included), shown or not, or null. */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens the watch lists from the bottom bar and waits for the list shown to have its rows priced. */
    public static SLWatchListViewController openWatchList(MainController main, int rows) throws InterruptedException {
        main.getView().findViewById(R.id.bottomNavMenu4).performClick();
        Host.waitForWithClock("the watch list", 20000, () -> {
            SLWatchListViewController table = find(main, SLWatchListViewController.class);
            return table != null && table.isVisible() && codes(table).size() == rows && !cellText(table, rows - 1, 1).isEmpty()
                    && !cellText(table, rows - 1, 1).equals("--");
        });
        return visible(main);
    }

    public static SLWatchListViewController visible(MainController main) {
        for (androidx.fragment.app.Fragment f : find(main, SLWatchListContainer.class).getChildFragmentManager().getFragments()) {
            if (f instanceof SLWatchListViewController && f.isVisible()) {
                return (SLWatchListViewController) f;
            }
        }
        return null;
    }

    /** The counter codes of the rows shown, top to bottom. */
    public static List<String> codes(app.ui.table.AbstractScrollTableFragment table) {
        List<String> codes = new ArrayList<>();
        for (int row = 0; cell(table, row, 0) != null; row++) {
            codes.add(cellText(table, row, 0));
        }
        return codes;
    }

    /** Waits for the action sheet; returns its entries. */
    public static List<String> actionSheet(MainController main) throws InterruptedException {
        Host.waitForWithClock("the action sheet", 5000,
                () -> find(main.getActivity().findViewById(R.id.layout_main), app.ui.table.ActionSheetView.class) != null);
        return Host.texts(find(main.getActivity().findViewById(R.id.layout_main), app.ui.table.ActionSheetView.class));
    }

    /** The shown table of a type, or null. */
    public static <T extends androidx.fragment.app.Fragment> T shownTable(MainController main, Class<T> type) {
        T table = find(main, type);
        return table != null && table.isVisible() ? table : null;
    }

    /** Waits for the shown table of a type to have its rows, priced. */
    public static <T extends app.ui.table.AbstractScrollTableFragment> T waitRows(MainController main, Class<T> type, int rows)
            throws InterruptedException {
        Host.waitForWithClock(type.getSimpleName(), 20000, () -> {
            T table = shownTable(main, type);
            return table != null && codes(table).size() == rows && !cellText(table, rows - 1, 1).isEmpty()
                    && !cellText(table, rows - 1, 1).equals("--");
        });
        return shownTable(main, type);
    }

    /** Opens the drawer and taps the row (group or child) that shows this text. */
    public static void tapMenu(MainController main, String title) throws InterruptedException {
        main.getView().findViewById(R.id.bottomNavMenu5).performClick();
        Host.pause(300);
        ExpandableListView list = (ExpandableListView) main.getView().findViewById(R.id.main_menulist);
        for (int position = 0; position < list.getCount(); position++) {
            list.setSelection(position);
            Host.pause(50);
            View row = list.getChildAt(position - list.getFirstVisiblePosition());
            TextView text = row == null ? null : (TextView) row.findViewById(R.id.menu_text);
            if (text != null && text.getText().toString().equals(title)) {
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                Host.pause(300);
                return;
            }
        }
        throw new AssertionError("No drawer row " + title);
    }

    /** Taps the shown view below root that shows exactly this text, as a finger would (Host.tap). */
    public static void tapText(View root, String text) throws InterruptedException {
        View view = Host.withText(root, text);
        if (view == null) {
            throw new AssertionError("Nothing shows " + text + " in " + Host.texts(root));
        }
        Host.tap(view);
        Host.pause(300);
    }

    /** The cell of a scroll table at a row and column (0 = the fixed first column) as shown, or null. */
    public static app.ui.table.TableCell cell(Fragment table, int row, int column) {
        return cell(table.getView(), row, column);
    }

    private static app.ui.table.TableCell cell(View root, int row, int column) {
        if (root instanceof app.ui.table.TableCell) {
            app.ui.table.TableCell cell = (app.ui.table.TableCell) root;
            return cell.textColorCopy != null && cell.textColorCopy == column + 1 && cell.textColorSubCopy == row + 1
                    && cell.isShown() ? cell : null;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                app.ui.table.TableCell found = cell(((ViewGroup) root).getChildAt(i), row, column);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The main text of a table cell, "" when the cell is not shown. */
    public static String cellText(Fragment table, int row, int column) {
        app.ui.table.TableCell cell = cell(table, row, column);
        return cell == null ? "" : cell.getTextViewMain().getText().toString();
    }

    /** The content of the pop-up window shown last. */
    public static View popup() {
        android.widget.PopupWindow window = Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (window == null || !window.isShowing()) {
            throw new AssertionError("No pop-up window is shown");
        }
        return window.getContentView();
    }

    /** Opens a drop-down button's list and picks the item that shows this text. */
    public static void choose(View dropDown, String item) throws InterruptedException {
        dropDown.performClick();
        Host.pause(300);
        tapText(popup(), item);
    }

    /** Types into a counter search field and taps the result that shows this counter name. */
    public static void search(com.gartador.stocktrader.ui.isl.Search.SLSearchCounterController field, String typed, String name)
            throws InterruptedException {
        field.focusField();
        ((android.widget.EditText) field.getChildAt(0)).setText(typed);
        Host.waitForWithClock("the search results", 5000, () -> field.popupWindow != null && field.popupWindow.isShowing());
        android.widget.ListView results = field.popupWindow.getContentView().findViewById(R.id.listView);
        for (int i = 0; i < results.getAdapter().getCount(); i++) {
            View row = results.getAdapter().getView(i, null, results);
            TextView text = row.findViewById(R.id.counter_name);
            if (text != null && text.getText().toString().equals(name)) {
                row.performClick();
                Host.pause(300);
                return;
            }
        }
        throw new AssertionError("No result " + name);
    }

    /** Waits for the terms view the app lays over the screen to have its page; returns the page's HTML. */
    public static String termsPage(android.app.Activity activity) throws InterruptedException {
        Host.waitForWithClock("the terms page", 20000, () -> activity.findViewById(R.id.termcond_web) != null
                && Shadows.shadowOf((android.webkit.WebView) activity.findViewById(R.id.termcond_web)).getLastLoadData() != null);
        String data = Shadows.shadowOf((android.webkit.WebView) activity.findViewById(R.id.termcond_web)).getLastLoadData().data;
        return new String(java.util.Base64.getMimeDecoder().decode(data), java.nio.charset.StandardCharsets.UTF_8);
    }
}
