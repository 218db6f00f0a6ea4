package com.gartador.stocktrader.ui.isl.main.info;

import static com.gartador.stocktrader.ui.isl.main.ScreenSteps.cellText;
import static com.gartador.stocktrader.ui.isl.main.ScreenSteps.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.gartador.stocktrader.Host;
import com.gartador.stocktrader.ui.isl.main.MainController;
import com.gartador.stocktrader.ui.isl.main.ScreenSteps;
import com.gartador.stocktrader.ui.isl.main.SLSharexplorerVC;
import com.gartador.stocktrader.ui.isl.main.SLTradesViewController;
import com.gartador.stocktrader.ui.isl.main.SLWatchListViewController;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import sg.com.utrade.androidapp.R;

/** Counter information, company research and price alerts (issue 10), from the launcher against the stand-in broker. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CounterInfoJobsTest {

    @BeforeClass
    public static void startHost() throws Exception {
        Host.start();
    }

    @After
    public void leave() throws InterruptedException {
        ScreenSteps.leave();
    }

    @Test
    public void aWatchListRowOpensCounterInfoWithALiveQuote() throws Exception {
        MainController main = ScreenSteps.logIn();
        View info = openCounterInfo(main, 0);
        assertTrue(texts(info).contains("LCB:SGX"));
        // The broker queue is a Hong Kong tab only.
        View bar = ScreenSteps.find(main, SLTabContainer.class).getView().findViewById(R.id.tabcontainer_bar);
        assertTrue(texts(bar).contains("Depth") && !texts(bar).contains("Brokers"));
        View quote = tab(main, "Quote", SLCounterDetailVC.class);
        ScreenSteps.waitFor("the quote", 10000, () -> !last(quote).equals("--"));
        assertTrue(texts(quote).get(0).startsWith("Lion City Bank"));
        String first = last(quote);
        ScreenSteps.waitFor("a streamed price", 20000, () -> !last(quote).equals(first));
    }

    @Test
    public void counterInfoOfAMarketWhoseTermsArePendingShowsThemFirst() throws Exception {
        MainController main = quoteOfTheHongKongRow("MKT02");
        // Declined, the terms take the drawer away with them; the next try asks again.
        ScreenSteps.termsPage(main.getActivity());
        main.getActivity().findViewById(R.id.termcond_btn_decline).performClick();
        ScreenSteps.waitFor("the drawer closed", 5000, () -> main.getActivity().findViewById(R.id.termcond_web) == null
                && !main.isShowingReserved());
        assertTrue(ScreenSteps.find(main, SLTabContainer.class) == null);
        ScreenSteps.cell(ScreenSteps.visible(main), 1, 0).performClick();
        ScreenSteps.waitFor("a new action sheet", 5000, () -> lastSheet(main).getChildCount() > 0);
        ScreenSteps.tapText(lastSheet(main), "Quote");
        assertTrue(ScreenSteps.termsPage(main.getActivity()).contains("Hong Kong market data terms"));
        com.gartador.stocktrader.ui.isl.main.Screens.acceptTerms(main.getActivity());
        ScreenSteps.waitFor("counter info", 10000, () -> ScreenSteps.find(main, SLCounterInfoContainer.class) != null
                && texts(ScreenSteps.find(main, SLCounterInfoContainer.class).getView()).contains("PRL:HKG"));
    }

    @Test
    public void marketDepthShowsFiveLevelsAndTheirOrderQueues() throws Exception {
        MainController main = ScreenSteps.logIn();
        openCounterInfo(main, 0);
        tab(main, "Depth", BidAskViewController.class);
        BidAskViewController depth = ScreenSteps.find(main, BidAskViewController.class);
        ScreenSteps.waitFor("five levels", 10000, () -> cellText(depth, 4, 1).matches("\\d+\\.\\d+ \\(\\d+\\)"));
        // Bids fall and asks rise level by level.
        double bid1 = price(cellText(depth, 0, 1)), bid5 = price(cellText(depth, 4, 1));
        double ask1 = price(cellText(depth, 0, 2)), ask5 = price(cellText(depth, 4, 2));
        assertTrue(bid1 > bid5 && ask1 < ask5 && bid1 < ask1);

        depth.getView().findViewById(R.id.mdepth_bidask_queue).performClick();
        ScreenSteps.waitFor("the order queues", 5000, () -> ScreenSteps.find(main.getActivity(), DIBidAskQueueViewController.class) != null);
        View queues = ScreenSteps.find(main.getActivity(), DIBidAskQueueViewController.class).getView();
        ScreenSteps.waitFor("queued orders", 10000, () -> texts(queues).stream().anyMatch(text -> text.matches("[\\d,]+")));
    }

    @Test
    public void timeAndSalesQueueTrackingAndTradeSummaryOfTheDaysTrades() throws Exception {
        MainController main = ScreenSteps.logIn();
        openCounterInfo(main, 0);
        tab(main, "Time & Sales", SLTimeAndSaleVCLG.class);
        SLTimeAndSaleVCLG sales = ScreenSteps.find(main, SLTimeAndSaleVCLG.class);
        ScreenSteps.waitFor("the trades", 10000, () -> cellText(sales, 0, 0).matches("\\d\\d:\\d\\d:\\d\\d"));
        String newest = cellText(sales, 0, 0);
        ScreenSteps.waitFor("a streamed trade", 10000, () -> cellText(sales, 0, 0).compareTo(newest) > 0);

        View queue = tab(main, "Queue", SLQueueTrackVC.class);
        ScreenSteps.waitFor("the queue", 10000, () -> texts(queue).stream().anyMatch(text -> text.matches("\\(\\d+\\)[\\d,]+")));

        View summary = tab(main, "Trade Summary", TradeSummaryViewController.class);
        ScreenSteps.waitFor("the summary by price", 10000, () -> texts(summary).contains("Total"));
        ScreenSteps.choose(summary.findViewById(R.id.tradesummary_option), "By time");
        ScreenSteps.waitFor("the summary by hour", 10000, () -> texts(summary).stream().anyMatch(text -> text.matches("\\d\\d:00-\\d\\d:59")));
    }

    @Test
    public void brokerQueueOfAHongKongCounterNamesTheBrokers() throws Exception {
        MainController main = ScreenSteps.logIn();
        openCounterInfo(main, 2);
        View brokers = tab(main, "Brokers", SLBrokerQueueContainer.class);
        ScreenSteps.waitFor("the brokers", 20000, () -> texts(brokers).stream().anyMatch(text -> text.matches("\\d{4}")));
    }

    @Test
    public void companyResearchShowsSnapshotNewsFinancialsConsensusAndManagement() throws Exception {
        MainController main = ScreenSteps.logIn();
        ScreenSteps.tapMenu(main, "Share Explorer");
        ScreenSteps.waitFor("the share explorer", 10000, () -> ScreenSteps.find(main, SLSharexplorerVC.class) != null);
        ScreenSteps.search(ScreenSteps.find(main, SLSharexplorerVC.class).getView().findViewById(R.id.sharexplorer_searchbar),
                "LCB", "Lion City Bank");
        ScreenSteps.waitFor("the research tabs", 10000, () -> ScreenSteps.find(main, SLTabContainer.class) != null
                && ScreenSteps.find(main, SLTabContainer.class).getView() != null);

        View snapshot = tab(main, "Overview", SLSnapInfoVC.class);
        ScreenSteps.waitFor("the snapshot", 10000, () -> texts(snapshot).containsAll(Arrays.asList("44.2B", "3.35B", "11.8",
                "A retail and commercial bank serving Singapore and the region.")));

        View news = tab(main, "News", SLSharexplorerNewsVC.class);
        ScreenSteps.waitFor("the company news", 10000, () -> texts(news).contains("Lion City Bank opens new branch in Jurong"));
        ScreenSteps.tapText(news.findViewById(R.id.newslist_layout_container), "Lion City Bank opens new branch in Jurong");
        ScreenSteps.waitFor("the story", 10000, () -> ScreenSteps.find(main.getActivity(), SLSharexplorerNewsDetailVC.class) != null
                && org.robolectric.Shadows.shadowOf((android.webkit.WebView) ScreenSteps.find(main.getActivity(), SLSharexplorerNewsDetailVC.class)
                .getView().findViewById(R.id.sharexplorer_webView)).getLastLoadDataWithBaseURL() != null);
        assertTrue(org.robolectric.Shadows.shadowOf((android.webkit.WebView) ScreenSteps.find(main.getActivity(), SLSharexplorerNewsDetailVC.class)
                .getView().findViewById(R.id.sharexplorer_webView)).getLastLoadDataWithBaseURL().data.contains("its 40th branch"));
        ScreenSteps.find(main.getActivity(), SLSharexplorerNewsDetailVC.class).getView()
                .findViewById(R.id.sharexplorer_news_detail_button_close).performClick();

        View financials = tab(main, "Financials", SLSharexplorerFinancialVC.class);
        ScreenSteps.waitFor("the annual income statement", 10000, () -> texts(financials).containsAll(Arrays.asList("Revenue", "2023", "5490")));
        ScreenSteps.choose(financials.findViewById(R.id.period_type_dropdown), "Interim");
        ScreenSteps.waitFor("the interim statement", 10000, () -> texts(financials).containsAll(Arrays.asList("2024H1", "2860")));

        View consensus = tab(main, "Consensus", SLSharexplorerConsensusTVC.class);
        ScreenSteps.waitFor("the consensus", 10000, () -> texts(consensus).containsAll(Arrays.asList("14.200", "Hold", "9")));

        View management = tab(main, "Management", SLSharexplorerManagementTVC.class);
        ScreenSteps.waitFor("the management", 10000, () -> texts(management).containsAll(Arrays.asList("Sarah Lim", "Chief Executive Officer")));
    }

    @Test
    public void aCounterOfAnExchangeTheUserHasNoAccessToShowsTheMessage() throws Exception {
        MainController main = quoteOfTheHongKongRow("SGX01");
        ScreenSteps.waitFor("the message", 5000, () -> ScreenSteps.alert() != null);
        assertEquals("You have no access to this market.", ScreenSteps.alert());
    }

    @Test
    public void aPriceAlertIsSetChangedAndDeletedAndTheServerKeepsIt() throws Exception {
        MainController main = ScreenSteps.logIn();
        View alerts = newAlert(main, "14.00");
        ScreenSteps.waitFor("the added alert", 5000, () -> alertRow(alerts, "14.00") != null);
        ScreenSteps.choose(alertRow(alerts, "14.00").findViewById(R.id.dropdown_alertcriteria_item_type), "Price at or below");
        ScreenSteps.choose(alertRow(alerts, "14.00").findViewById(R.id.dropdown_alertcriteria_item_freq), "Everytime");
        save(alerts);

        View again = openAlerts(main);
        ScreenSteps.waitFor("the new alert", 10000, () -> alertRow(again, "14.00") != null);
        assertTrue(texts(alertRow(again, "14.00")).containsAll(Arrays.asList("Price at or below", "Everytime")));
        ((android.widget.EditText) alertRow(again, "14.00").findViewById(R.id.price_alertcriteria_item)).setText("14.20");
        save(again);

        View changed = openAlerts(main);
        ScreenSteps.waitFor("the changed alert", 10000, () -> alertRow(changed, "14.2") != null);
        View row = alertRow(changed, "14.2");
        row.findViewById(R.id.delete_alertcriteria_item_btn).performClick();
        row.findViewById(R.id.deleteconfirm_alertcriteria_btn).performClick();
        save(changed);

        View left = openAlerts(main);
        ScreenSteps.waitFor("the alerts as before", 10000, () -> alertRow(left, "13.50") != null && alertRow(left, "14.2") == null);
    }

    @Test
    public void anAlertValueOfZeroIsRefused() throws Exception {
        MainController main = ScreenSteps.logIn();
        newAlert(main, "0").findViewById(R.id.alertcriteria_button_save).performClick();
        ScreenSteps.waitFor("the message", 5000, () -> ScreenSteps.alert() != null);
        assertEquals("The price is not valid.", ScreenSteps.alert());
    }

    @Test
    public void aPositionOpensItsDetailInTheDrawer() throws Exception {
        MainController main = ScreenSteps.logIn();
        // The dashboard's top positions: a row opens counter info on its position.
        View dashboard = main.getView().findViewById(R.id.main_layout_content_container);
        ScreenSteps.waitFor("the positions", 20000, () -> ScreenSteps.withText(dashboard, "LCB") != null);
        ScreenSteps.tapText(dashboard, "LCB");
        ScreenSteps.waitFor("counter info", 10000, () -> ScreenSteps.find(main, SLTabContainer.class) != null
                && ScreenSteps.find(main, SLTabContainer.class).getView().findViewById(R.id.tabcontainer_bar).isShown());
        View position = tab(main, "Position", SLPortfolioDetailViewController.class);
        // The seed's contracts of LCB in the cash account: 1,000 and 500 bought, 300 sold.
        ScreenSteps.waitFor("the position", 10000, () -> texts(position).containsAll(Arrays.asList("Pay Mode: Cash",
                "C240304-0001", "C240513-0017", "C240620-0008")));
        List<String> shown = texts(position);
        assertEquals("Sell", shown.get(shown.indexOf("C240620-0008") + 1));
    }

    @Test
    public void anOrderOpensItsDetailAndActivityInTheDrawer() throws Exception {
        MainController main = ScreenSteps.logIn();
        ScreenSteps.tapMenu(main, "Order Book");
        ScreenSteps.choose(main.getView().findViewById(R.id.trades_btn_time), "Past");
        ScreenSteps.waitFor("the past orders", 20000, () -> ScreenSteps.shownTable(main, SLTradesViewController.class) != null
                && ScreenSteps.codes(ScreenSteps.shownTable(main, SLTradesViewController.class)).size() == 5);
        SLTradesViewController book = ScreenSteps.shownTable(main, SLTradesViewController.class);
        String code = cellText(book, 0, 0);
        ScreenSteps.cell(book, 0, 0).performClick();
        ScreenSteps.actionSheet(main);
        ScreenSteps.tapText(ScreenSteps.find(main.getActivity().findViewById(R.id.layout_main), app.ui.table.ActionSheetView.class), "Order");
        ScreenSteps.waitFor("the order's detail", 10000, () -> ScreenSteps.find(main, SLOrderDetailViewController.class) != null
                && ScreenSteps.find(main, SLOrderDetailViewController.class).isVisible()
                && ScreenSteps.find(main, SLOrderDetailViewController.class).getView().findViewById(R.id.orderdetail_btn_activity).isShown());
        View detail = ScreenSteps.find(main, SLOrderDetailViewController.class).getView();
        assertTrue(texts(ScreenSteps.find(main, SLCounterInfoContainer.class).getView()).stream().anyMatch(text -> text.startsWith(code + ":")));
        List<String> shown = texts(detail);
        assertTrue(shown.get(shown.indexOf("Order No.") + 1).matches("R\\d{7}"));

        // Its activity: the order received first.
        detail.findViewById(R.id.orderdetail_btn_activity).performClick();
        ScreenSteps.waitFor("the activity", 10000, () -> texts(detail.findViewById(R.id.orderdetail_tableview)).stream()
                .anyMatch(text -> text.startsWith("Order received")));
    }

    /** The action sheet laid over the screen last (one tapped away stays there, empty). */
    private static android.view.ViewGroup lastSheet(MainController main) {
        android.view.ViewGroup layout = main.getActivity().findViewById(R.id.layout_main);
        View last = layout.getChildAt(layout.getChildCount() - 1);
        return last instanceof app.ui.table.ActionSheetView ? (android.view.ViewGroup) last : new android.widget.FrameLayout(main.getActivity());
    }

    /** Logs in as a user whose list is LCB and PRL and taps Quote in PRL's action sheet; returns the main screen. */
    private static MainController quoteOfTheHongKongRow(String user) throws Exception {
        MainController main = ScreenSteps.logIn(user);
        SLWatchListViewController table = ScreenSteps.openWatchList(main, 2);
        ScreenSteps.cell(table, 1, 0).performClick();
        ScreenSteps.actionSheet(main);
        ScreenSteps.tapText(ScreenSteps.find(main.getActivity().findViewById(R.id.layout_main), app.ui.table.ActionSheetView.class), "Quote");
        return main;
    }

    /** Opens LCB's alerts from its counter info and adds a new alert at this value; returns the alert screen's view. */
    private static View newAlert(MainController main, String value) throws InterruptedException {
        openCounterInfo(main, 0);
        View alerts = openAlerts(main);
        ((android.widget.EditText) alerts.findViewById(R.id.edittext_alertcriteria_newprice)).setText(value);
        alerts.findViewById(R.id.button_addcounter).performClick();
        return alerts;
    }

    /** Taps counter info's alert button and waits for the counter's alerts; returns the alert screen's view. */
    private static View openAlerts(MainController main) throws InterruptedException {
        ScreenSteps.find(main, SLTabContainer.class).getView().findViewById(R.id.counterinfo_alertbutton).performClick();
        ScreenSteps.waitFor("the alerts", 10000, () -> ScreenSteps.find(main.getActivity(), com.gartador.stocktrader.ui.isl.main.SLAlertCriteria.class) != null
                && alertRow(ScreenSteps.find(main.getActivity(), com.gartador.stocktrader.ui.isl.main.SLAlertCriteria.class).getView(), "13.50") != null);
        return ScreenSteps.find(main.getActivity(), com.gartador.stocktrader.ui.isl.main.SLAlertCriteria.class).getView();
    }

    /** Taps Save and waits for the app's confirmation (the screen then closes). */
    private static void save(View alerts) throws InterruptedException {
        alerts.findViewById(R.id.alertcriteria_button_save).performClick();
        ScreenSteps.waitFor("the save", 10000, () -> "Changes saved.".equals(ScreenSteps.alert()));
        ScreenSteps.tapAlertButton(R.id.alertview_buttonAlertCenter);
    }

    /** The row of the alert list whose price field shows this value, or null. */
    private static View alertRow(View alerts, String value) {
        android.widget.ListView list = alerts.findViewById(R.id.alertcriteria_listview);
        for (int i = 0; i < list.getChildCount(); i++) {
            android.widget.EditText price = list.getChildAt(i).findViewById(R.id.price_alertcriteria_item);
            if (price.getText().toString().equals(value)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static double price(String cell) {
        return Double.parseDouble(cell.substring(0, cell.indexOf(' ')));
    }

    /** The value shown beside a label of a detail grid. */
    private static String last(View quote) {
        List<String> shown = texts(quote);
        int at = shown.indexOf("Last");
        return at < 0 ? "--" : shown.get(at + 1);
    }

    /** Opens the watch list, taps a row and picks Quote in its action sheet; returns counter info's view. */
    static View openCounterInfo(MainController main, int row) throws InterruptedException {
        SLWatchListViewController table = ScreenSteps.openWatchList(main, 3);
        ScreenSteps.cell(table, row, 0).performClick();
        ScreenSteps.actionSheet(main);
        ScreenSteps.tapText(ScreenSteps.find(main.getActivity().findViewById(R.id.layout_main), app.ui.table.ActionSheetView.class), "Quote");
        ScreenSteps.waitFor("counter info", 10000, () -> {
            SLTabContainer tabs = ScreenSteps.find(main, SLTabContainer.class);
            return tabs != null && tabs.getView() != null && tabs.getView().findViewById(R.id.tabcontainer_bar).isShown();
        });
        ScreenSteps.dismissHelp(main.getActivity());
        return ScreenSteps.find(main, SLCounterInfoContainer.class).getView();
    }

    /** Taps a tab of counter info; returns the view of the screen it shows. */
    static View tab(MainController main, String title, Class<? extends androidx.fragment.app.Fragment> type) throws InterruptedException {
        View bar = ScreenSteps.find(main, SLTabContainer.class).getView().findViewById(R.id.tabcontainer_bar);
        ScreenSteps.tapText(bar, title);
        ScreenSteps.waitFor(title, 10000, () -> ScreenSteps.find(main, type) != null && ScreenSteps.find(main, type).isVisible());
        return ScreenSteps.find(main, type).getView();
    }
}
