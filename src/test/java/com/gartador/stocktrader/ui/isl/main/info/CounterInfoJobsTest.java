package com.gartador.stocktrader.ui.isl.main.info;

import static com.gartador.stocktrader.ui.isl.main.ScreenSteps.cellText;
import static com.gartador.stocktrader.ui.isl.main.ScreenSteps.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.gartador.stocktrader.Host;
import com.gartador.stocktrader.ui.isl.main.MainController;
import com.gartador.stocktrader.ui.isl.main.ScreenSteps;
import com.gartador.stocktrader.ui.isl.main.SLWatchListViewController;

import java.util.Arrays;
import java.util.List;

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

    @Test
    public void aWatchListRowOpensCounterInfoWithALiveQuote() throws Exception {
        MainController main = ScreenSteps.logIn();
        View info = openCounterInfo(main, 0);
        assertTrue(texts(info).contains("LCB:SGX"));
        View quote = tab(main, "Quote", SLCounterDetailVC.class);
        ScreenSteps.waitFor("the quote", 10000, () -> !last(quote).equals("--"));
        assertTrue(texts(quote).get(0).startsWith("Lion City Bank"));
        String first = last(quote);
        ScreenSteps.waitFor("a streamed price", 20000, () -> !last(quote).equals(first));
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
