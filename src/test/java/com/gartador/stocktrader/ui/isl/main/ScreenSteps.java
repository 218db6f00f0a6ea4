package com.gartador.stocktrader.ui.isl.main;

import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.gartador.stocktrader.Host;
import com.gartador.stocktrader.ui.utils.HelpScreenView;

import java.util.ArrayList;
import java.util.List;

import sg.com.utrade.androidapp.R;

/**
 * The screens as a user sees and uses them, for the tests of the watch-list, market and counter-information jobs:
 * logging in (again), finding the screen shown, reading its tables and action sheets.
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
        return enter(Host.declinePushOffer(Host.logIn(Host.logOut(main), "DEMO01", "pass1234")));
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

    /**
     * Fails unless each control of a bar (but those gone) lies whole within it and shows its word or picture whole: a
     * text on one line within the control's padding (a button's not empty), a picture within the control; a switch's
     * segments likewise within the switch, each word readable (4.5:1 or more) on its segment and the chosen segment
     * drawn apart from the others.
     */
    public static void assertWhole(ViewGroup bar) {
        for (int i = 0; i < bar.getChildCount(); i++) {
            View control = bar.getChildAt(i);
            boolean whole = control.getLeft() >= 0 && control.getRight() <= bar.getWidth();
            if (control instanceof com.gartador.stocktrader.ui.utils.SLSwitch && control.getVisibility() != View.GONE) {
                assertWhole((ViewGroup) control);
                com.gartador.stocktrader.ui.utils.SLSwitch choice = (com.gartador.stocktrader.ui.utils.SLSwitch) control;
                int chosen = backgroundColour(choice.buttons.get(choice.getSelectedIndex()));
                for (android.widget.ToggleButton segment : choice.buttons) {
                    int background = backgroundColour(segment);
                    double[] light = {luminance(segment.getCurrentTextColor()), luminance(background)};
                    assertTrue(segment.getText() + " readable", (Math.max(light[0], light[1]) + 0.05) / (Math.min(light[0], light[1]) + 0.05) >= 4.5);
                    assertTrue(segment.getText() + " apart", segment.isChecked() || background != chosen);
                }
            } else if (control instanceof TextView) {
                TextView text = (TextView) control;
                whole &= !(control instanceof Button && text.getText().length() == 0) && text.getLayout() != null
                        && text.getLayout().getLineCount() == 1
                        && text.getLayout().getLineWidth(0) <= text.getWidth() - text.getTotalPaddingLeft() - text.getTotalPaddingRight();
            } else if (control instanceof ImageView) {
                Drawable picture = ((ImageView) control).getDrawable();
                whole &= picture != null && picture.getIntrinsicWidth() <= control.getWidth();
            }
            assertTrue(control + " whole in a bar " + bar.getWidth() + " wide", whole || control.getVisibility() == View.GONE);
        }
    }

    /** The colour of a view's background at its middle, as drawn now. */
    private static int backgroundColour(View view) {
        android.graphics.Bitmap drawn = android.graphics.Bitmap.createBitmap(view.getWidth(), view.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        view.getBackground().draw(new android.graphics.Canvas(drawn));
        return drawn.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    /** A colour's relative luminance, as the contrast ratio of WCAG weighs it. */
    private static double luminance(int colour) {
        double sum = 0;
        int[] parts = {android.graphics.Color.red(colour), android.graphics.Color.green(colour), android.graphics.Color.blue(colour)};
        double[] weights = {0.2126, 0.7152, 0.0722};
        for (int i = 0; i < 3; i++) {
            double part = parts[i] / 255.0;
            sum += weights[i] * (part <= 0.03928 ? part / 12.92 : Math.pow((part + 0.055) / 1.055, 2.4));
        }
        return sum;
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

    /** Opens the trade reports from the drawer and taps LCB's row. */
    public static void tapTradeReportRow(MainController main) throws InterruptedException {
        Host.tapDrawer(main, "59");
        Host.waitForWithClock("the trade reports", 20000, () -> shownTable(main, SLTradeReportViewController.class) != null
                && codes(shownTable(main, SLTradeReportViewController.class)).contains("LCB"));
        SLTradeReportViewController reports = shownTable(main, SLTradeReportViewController.class);
        cell(reports, codes(reports).indexOf("LCB"), 0).performClick();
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
}
