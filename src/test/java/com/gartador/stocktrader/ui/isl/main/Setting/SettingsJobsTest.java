/*
 * Drives the settings list opened from the drawer's Preference entry, reading and tapping rows
 * through its adapter, and then checks the effects elsewhere in the app. row() builds a row view
 * from the adapter on each call. choose() taps a settings row, which makes the list show that
 * setting's options through a new adapter, and then taps the option whose item equals the given
 * text. The tests depend on fixed row positions: 0, 2, 4, 5, 6 and 8. The effects are checked by
 * leaving and revisiting the settings, by tapping a trade report row, by the texts of the watch
 * list and order ticket, and by the reload alert.
 */
package com.gartador.stocktrader.ui.isl.main.Setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.gartador.stocktrader.AppTest;
import com.gartador.stocktrader.Host;
import com.gartador.stocktrader.ui.isl.main.MainController;
import com.gartador.stocktrader.ui.isl.main.ScreenSteps;
import com.gartador.stocktrader.ui.isl.main.UserSteps;
import com.gartador.stocktrader.ui.isl.main.info.SLCounterInfoContainer;

import app.core.LanguageManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sg.com.utrade.androidapp.R;

/** The settings jobs, from the drawer's Preference entry of the logged-in demo user. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest extends AppTest {

    private static ListView list(MainController main) {
        // Looked up on every call, since the screen may swap the list or its adapter.
        return main.getView().findViewById(R.id.listview_settings);
    }

    /** The row of the list the settings screen shows now (the settings, or a setting's options), as drawn. */
    private static View row(MainController main, int position) {
        ListAdapter adapter = list(main).getAdapter();
        // A null convertView makes the adapter build a fresh view for the position. A tap on it
        // works only through listeners the adapter set on that view; the ListView's item-click
        // listener is not called.
        return adapter.getView(position, null, list(main));
    }

    /** The texts of a settings row. */
    private static List<String> setting(MainController main, int position) {
        return Host.texts(row(main, position));
    }

    /** Taps a settings row, then the option with this text. */
    private static void choose(MainController main, int position, String option) {
        row(main, position).performClick();
        // Re-read after the tap, because the option list comes from a different adapter than the
        // settings list.
        ListAdapter options = list(main).getAdapter();
        for (int i = 0; i < options.getCount(); i++) {
            // Compares with the adapter's items, so the options must be their display strings. If
            // no option matches, the loop ends and an AssertionError is thrown.
            if (option.equals(options.getItem(i))) {
                options.getView(i, null, list(main)).performClick();
                return;
            }
        }
        throw new AssertionError("No option " + option);
    }

    private static MainController openSettings() throws Exception {
        MainController main = Host.logIn("DEMO01");
        Host.tapDrawer(main, "Preference");
        // Waits for a SettingListAdapter, not just for the list view, since the list is not ready
        // to read before that adapter is set.
        Host.waitForWithClock("the settings", 20000, () -> main.getView().findViewById(R.id.listview_settings) != null
                && list(main).getAdapter() instanceof SettingListAdapter);
        return main;
    }

    @Test
    public void choicesAreKeptAcrossVisitsOfTheSettings() throws Exception {
        MainController main = openSettings();
        String portfolio = LanguageManager.getInstance().translate("MENU_PORTFOLIO");
        choose(main, 0, portfolio);
        choose(main, 5, main.getString(R.string.S_SETTING_BS));
        choose(main, 8, main.getString(R.string.S_COUNTER_INFO_PANEL));
        View depth = row(main, 6).findViewById(R.id.radio_setting_item);
        // The radio in row 6 is tapped directly, and on return the row is expected to show
        // S_CB_OFF.
        depth.performClick();

        // Leaving through another drawer entry and coming back makes the row views get built
        // again, so the assertions read the kept values.
        Host.tapDrawer(main, "51");
        Host.tapDrawer(main, "Preference");
        Host.waitForWithClock("the settings again", 20000, () -> main.getView().findViewById(R.id.listview_settings) != null
                && list(main).getAdapter() instanceof SettingListAdapter);
        assertTrue(setting(main, 0).contains(portfolio));
        assertTrue(setting(main, 5).contains(main.getString(R.string.S_SETTING_BS)));
        assertTrue(setting(main, 6).contains(main.getString(R.string.S_CB_OFF)));
        assertTrue(setting(main, 8).toString(), setting(main, 8).contains(main.getString(R.string.S_COUNTER_INFO_PANEL)));
    }

    @Test
    public void withTheCounterInfoPanelATradeReportRowOpensItsCounter() throws Exception {
        MainController main = openSettings();
        choose(main, 8, main.getString(R.string.S_COUNTER_INFO_PANEL));
        ScreenSteps.tapTradeReportRow(main);
        Host.waitForWithClock("LCB's counter info", 20000, () -> main.isShowingReserved() && ScreenSteps.find(main, SLCounterInfoContainer.class) != null
                && Host.texts(ScreenSteps.find(main, SLCounterInfoContainer.class).getView()).contains("LCB:SGX"));
    }

    @Test
    public void anotherLanguageChangesTheTexts() throws Exception {
        MainController main = openSettings();
        choose(main, 2, "简体中文");
        // The language change applies at once: row 0's first text is checked without reopening the
        // settings.
        assertEquals("首页", setting(main, 0).get(0));
        Host.waitForWithClock("the bottom bar in Chinese", 5000, () -> UserSteps.shows(main, "投资组合"));
        // The layouts' words too: the watch list's sort switch and Legends.
        ScreenSteps.openWatchList(main, 3);
        // The Chinese words differ in length, so each footer control must still fit whole in the
        // bar.
        ScreenSteps.assertWhole(main.getView().findViewById(R.id.wl_footer));
        assertTrue(Host.texts(main.getView().findViewById(R.id.wl_footer)).containsAll(java.util.Arrays.asList("排序", "切换", "图例")));
        // The order ticket's account selector gives the account's Chinese description.
        main.getActivity().findViewById(R.id.bottomNavMenu3).performClick();
        Host.waitForWithClock("the empty ticket", 10000, () -> main.getActivity().findViewById(R.id.addct_searchbar) != null);
        Host.searchCounter(main.getActivity().findViewById(R.id.addct_searchbar), "LCB", "LCB:SGX");
        Host.waitForWithClock("the account selector", 10000, () -> main.getActivity().findViewById(R.id.op_btn_acct) != null);
        // The account selector appears only after a counter is chosen, and its text must carry the
        // account's description in Chinese.
        assertEquals("0123456 (现金账户)", ((android.widget.TextView) main.getActivity().findViewById(R.id.op_btn_acct)).getText().toString());
    }

    @Test
    public void inChineseThePopupStyleIsShownAndKeptByARowTap() throws Exception {
        MainController main = openSettings();
        choose(main, 2, "简体中文");
        assertTrue(setting(main, 8).toString(), setting(main, 8).contains("打开弹出菜单"));
        choose(main, 8, "打开弹出菜单");
        ScreenSteps.tapTradeReportRow(main);
        // actionSheet fails after 5 seconds without a sheet, so the row tap must open the popup
        // rather than the counter.
        ScreenSteps.actionSheet(main);
    }

    @Test
    public void reloadingTheMarketDataAsksFirst() throws Exception {
        MainController main = openSettings();
        // Finds the view showing the Apply text inside row 4.
        View apply = Host.withText(row(main, 4), main.getString(R.string.S_B_APPLY));
        apply.performClick();
        // Compares with the translated text, so the check holds in any language.
        Host.waitForWithClock("the question", 5000, () -> LanguageManager.getInstance().translate("RELOAD_CACHE_CONFIRM").equals(Host.alert()));
        // Yes is on the left of this question.
        Host.tapAlert(R.id.alertview_buttonAlertLeft);
        // Allows 30 seconds for the reload to finish and show its success alert.
        Host.waitForWithClock("the reload", 30000, () -> LanguageManager.getInstance().translate("RELOAD_CACHE_SUCCESS").equals(Host.alert()));
    }
}
