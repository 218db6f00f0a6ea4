/*
 * Robolectric tests that log in, drive the trading screens by taps and check what they show:
 * counter info and its tabs, the share explorer's research, price alerts, and the position and
 * order details opened in the drawer. Every step taps a view and then calls Host.waitForWithClock,
 * which is given a description, a limit in milliseconds and a condition on the live views. The
 * helpers build on each other: openCounterInfo goes through the watch list and the action sheet to
 * the tab container, and tab and openAlerts then look that container up, so they work only after
 * counter info is open. The alert helpers chain newAlert, openAlerts, alertRow and save, and each
 * finds its rows again from the alert screen's view instead of keeping state between calls.
 */
package com.gartador.stocktrader.ui.isl.main.info;

import static com.gartador.stocktrader.Host.texts;
import static com.gartador.stocktrader.ui.isl.main.ScreenSteps.cellText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.gartador.stocktrader.AppTest;
import com.gartador.stocktrader.Host;
import com.gartador.stocktrader.ui.isl.main.MainController;
import com.gartador.stocktrader.ui.isl.main.ScreenSteps;
import com.gartador.stocktrader.ui.isl.main.SLSharexplorerVC;
import com.gartador.stocktrader.ui.isl.main.SLTradesViewController;
import com.gartador.stocktrader.ui.isl.main.SLWatchListViewController;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import sg.com.utrade.androidapp.R;

/** Counter information, company research and price alerts, from the launcher against the stand-in broker. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CounterInfoJobsTest extends AppTest {

    @Test
    public void aWatchListRowOpensCounterInfoWithALiveQuote() throws Exception {
        // Row 0 of the watch list is LCB, so the container's texts include its code with the
        // exchange.
        MainController main = ScreenSteps.logIn();
        View info = openCounterInfo(main, 0);
        assertTrue(texts(info).contains("LCB:SGX"));
        // Buy, Sell, Alert and + Watchlist, each with its word.
        ScreenSteps.assertWhole(ScreenSteps.find(main, SLTabContainer.class).getView().findViewById(R.id.btn_container));
        // The broker queue is a Hong Kong tab only.
        View bar = ScreenSteps.find(main, SLTabContainer.class).getView().findViewById(R.id.tabcontainer_bar);
        // Checks the tab titles, not the tab screens, so a Singapore counter passes only if Depth
        // is offered and Brokers is not.
        assertTrue(texts(bar).contains("Depth") && !texts(bar).contains("Brokers"));
        View quote = tab(main, "Quote", SLCounterDetailVC.class);
        // last() gives "--" until a Last label has a value beside it, so this waits for the first
        // quote to arrive.
        Host.waitForWithClock("the quote", 10000, () -> !last(quote).equals("--"));
        assertTrue(texts(quote).get(0).startsWith("Lion City Bank"));
        // Stores the first price so the next wait passes only when the streamed quote changes the
        // Last value, not when it is drawn again.
        String first = last(quote);
        Host.waitForWithClock("a streamed price", 20000, () -> !last(quote).equals(first));
    }

    @Test
    public void counterInfoOfAMarketWhoseTermsArePendingShowsThemFirst() throws Exception {
        // User MKT02 has not yet accepted the Hong Kong data terms, so tapping Quote on PRL's row
        // shows the terms page instead of counter info.
        MainController main = quoteOfTheHongKongRow("MKT02");
        // Declined, the terms take the drawer away with them; the next try asks again.
        Host.termsPage(main.getActivity());
        // Declining must close both the terms web view and the reserved drawer; the next line then
        // checks that no tab container was built.
        main.getActivity().findViewById(R.id.termcond_btn_decline).performClick();
        Host.waitForWithClock("the drawer closed", 5000, () -> main.getActivity().findViewById(R.id.termcond_web) == null
                && !main.isShowingReserved());
        // A null container shows that declining left no counter info behind that a later try could
        // reuse.
        assertTrue(ScreenSteps.find(main, SLTabContainer.class) == null);
        // Taps row 1 (PRL) again; the sheet tapped away earlier stays in the layout with no
        // children, so lastSheet waits for a sheet that has some.
        ScreenSteps.cell(ScreenSteps.visible(main), 1, 0).performClick();
        Host.waitForWithClock("a new action sheet", 5000, () -> lastSheet(main).getChildCount() > 0);
        Host.tapText(lastSheet(main), "Quote");
        // The terms come back on the second try because the decline was not remembered.
        assertTrue(Host.termsPage(main.getActivity()).contains("Hong Kong market data terms"));
        Host.acceptTerms(main.getActivity());
        // After accepting, the wait needs PRL:HKG among the texts, which proves the pending quote
        // went on to the counter's info.
        Host.waitForWithClock("counter info", 10000, () -> ScreenSteps.find(main, SLCounterInfoContainer.class) != null
                && texts(ScreenSteps.find(main, SLCounterInfoContainer.class).getView()).contains("PRL:HKG"));
    }

    @Test
    public void marketDepthShowsFiveLevelsAndTheirOrderQueues() throws Exception {
        MainController main = ScreenSteps.logIn();
        openCounterInfo(main, 0);
        tab(main, "Depth", BidAskViewController.class);
        BidAskViewController depth = ScreenSteps.find(main, BidAskViewController.class);
        // Waits for row 4, the fifth level, to hold a value shaped like "12.30 (500)", a price
        // with its order count in brackets, so all five levels have arrived.
        Host.waitForWithClock("five levels", 10000, () -> cellText(depth, 4, 1).matches("\\d+\\.\\d+ \\(\\d+\\)"));
        // Bids fall and asks rise level by level.
        double bid1 = price(cellText(depth, 0, 1)), bid5 = price(cellText(depth, 4, 1));
        // Column 1 holds bids and column 2 asks; price() keeps the text before the space, so
        // "12.30 (500)" becomes 12.30.
        double ask1 = price(cellText(depth, 0, 2)), ask5 = price(cellText(depth, 4, 2));
        // Best bid above the fifth bid, best ask below the fifth ask, and the best bid under the
        // best ask: the book is ordered and not crossed.
        assertTrue(bid1 > bid5 && ask1 < ask5 && bid1 < ask1);

        // The queue button's parent row must lie wholly on screen before the button is tapped.
        ScreenSteps.assertWhole((android.view.ViewGroup) depth.getView().findViewById(R.id.mdepth_bidask_queue).getParent());
        depth.getView().findViewById(R.id.mdepth_bidask_queue).performClick();
        // The order queues open over the activity rather than inside main, so they are looked up
        // from the activity.
        Host.waitForWithClock("the order queues", 5000, () -> ScreenSteps.find(main.getActivity(), DIBidAskQueueViewController.class) != null);
        View queues = ScreenSteps.find(main.getActivity(), DIBidAskQueueViewController.class).getView();
        // A queued order shows as a grouped number such as "1,000", and that pattern tells loaded
        // queues apart from labels.
        Host.waitForWithClock("queued orders", 10000, () -> texts(queues).stream().anyMatch(text -> text.matches("[\\d,]+")));
    }

    @Test
    public void timeAndSalesQueueTrackingAndTradeSummaryOfTheDaysTrades() throws Exception {
        MainController main = ScreenSteps.logIn();
        openCounterInfo(main, 0);
        tab(main, "Time & Sales", SLTimeAndSaleVCLG.class);
        SLTimeAndSaleVCLG sales = ScreenSteps.find(main, SLTimeAndSaleVCLG.class);
        // Cell (0,0) is the newest trade's time; the pattern waits until it shows a real time such
        // as "09:15:02".
        Host.waitForWithClock("the trades", 10000, () -> cellText(sales, 0, 0).matches("\\d\\d:\\d\\d:\\d\\d"));
        String newest = cellText(sales, 0, 0);
        // Zero-padded HH:MM:SS strings sort as times, so "09:15:02".compareTo("09:14:59") > 0
        // means a newer trade streamed in at the top.
        Host.waitForWithClock("a streamed trade", 10000, () -> cellText(sales, 0, 0).compareTo(newest) > 0);
        ScreenSteps.assertWhole(sales.getView().findViewById(R.id.tlog_footer));

        View queue = tab(main, "Queue", SLQueueTrackVC.class);
        // A queue entry reads like "(3)1,000", a count in brackets and then a quantity.
        Host.waitForWithClock("the queue", 10000, () -> texts(queue).stream().anyMatch(text -> text.matches("\\(\\d+\\)[\\d,]+")));

        View summary = tab(main, "Trade Summary", TradeSummaryViewController.class);
        // The summary opens by price, and its total row uses the app's own X_L_TOTAL string, so
        // the check follows the app's wording.
        Host.waitForWithClock("the summary by price", 10000, () -> texts(summary).contains(main.getString(R.string.X_L_TOTAL)));
        Host.pick(summary.findViewById(R.id.tradesummary_option), "By time");
        // By time, rows are labelled by hour, such as "09:00-09:59".
        Host.waitForWithClock("the summary by hour", 10000, () -> texts(summary).stream().anyMatch(text -> text.matches("\\d\\d:00-\\d\\d:59")));
    }

    @Test
    public void brokerQueueOfAHongKongCounterShowsTheStreamedBrokersAndNamesOne() throws Exception {
        MainController main = ScreenSteps.logIn();
        // Row 2 of the watch list is the Hong Kong counter, the only kind that has a Brokers tab.
        openCounterInfo(main, 2);
        View brokers = tab(main, "Brokers", SLBrokerQueueContainer.class);
        // What the stream sends the queue: the updates on the container's caller id, "<D><BQB V=ids><BQA V=ids></D>".
        java.lang.reflect.Field caller = SLBrokerQueueContainer.class.getDeclaredField("lgCallerID");
        caller.setAccessible(true);
        // One-element array so the anonymous receiver can store the latest update while the
        // variable stays effectively final.
        String[] sent = new String[1];
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(main.requireContext()).registerReceiver(
                new android.content.BroadcastReceiver() {
                    @Override
                    public void onReceive(android.content.Context context, android.content.Intent intent) {
                        // Each broadcast replaces the last one, so the check always compares the
                        // grids with the most recent update.
                        sent[0] = intent.getStringExtra("data");
                    }
                }, new android.content.IntentFilter((String) caller.get(ScreenSteps.find(main, SLBrokerQueueContainer.class))));
        // Filled again on every poll, so an earlier, partly drawn grid leaves nothing behind.
        List<String> shown = new java.util.ArrayList<>();
        Host.waitForWithClock("the streamed brokers", 20000, () -> {
            shown.clear();
            shown.addAll(texts(brokers.findViewById(R.id.bid_queue_gridview)));
            shown.addAll(texts(brokers.findViewById(R.id.ask_queue_gridview)));
            java.util.Collections.sort(shown);
            // Passes only once an update has arrived and the sorted texts of both grids equal that
            // update's sorted ids, with "-" entries included.
            return sent[0] != null && shown.equals(brokerIds(sent[0]));
        });
        // "-" marks an empty slot, so the first real broker id is the one tapped; get() fails if
        // every slot was empty.
        String broker = shown.stream().filter(id -> !id.equals("-")).findFirst().get();
        Host.tapText(brokers, broker);
        // The alert must end in the tapped id in brackets, after some name, such as "Name (1234)".
        Host.waitForWithClock("the broker's name", 10000, () -> Host.alert() != null && Host.alert().matches(".+ \\(" + broker + "\\)"));
    }

    /** The broker ids of a queue update, sorted. */
    private static List<String> brokerIds(String data) {
        // The data must contain both "<D>" and "</D>"; only the text between them is searched.
        List<String> ids = new java.util.ArrayList<>();
        // Each " V=...>" attribute gives one side's ids; for "<D><BQB V=1234 5678><BQA V=-></D>"
        // the matches are "1234 5678" and "-".
        java.util.regex.Matcher field = java.util.regex.Pattern.compile(" V=([^<>]*)>").matcher(data.substring(data.indexOf("<D>"), data.indexOf("</D>")));
        while (field.find()) {
            // Ids are split on runs of whitespace after trimming, so padding or double spaces
            // never give empty ids.
            ids.addAll(Arrays.asList(field.group(1).trim().split("\\s+")));
        }
        // Sorted like the shown list, so the two are compared as sets with repeats counted; "-"
        // sorts before digits, giving [-, 1234, 5678].
        java.util.Collections.sort(ids);
        return ids;
    }

    @Test
    public void companyResearchShowsSnapshotNewsFinancialsConsensusAndManagement() throws Exception {
        MainController main = ScreenSteps.logIn();
        Host.tapDrawer(main, "Share Explorer");
        Host.waitForWithClock("the share explorer", 10000, () -> ScreenSteps.find(main, SLSharexplorerVC.class) != null);
        Host.searchCounter(ScreenSteps.find(main, SLSharexplorerVC.class).getView().findViewById(R.id.sharexplorer_searchbar),
                "LCB", "Lion City Bank");
        // The search lands in a tab container like counter info's, so the tab helper works here
        // too.
        Host.waitForWithClock("the research tabs", 10000, () -> ScreenSteps.find(main, SLTabContainer.class) != null
                && ScreenSteps.find(main, SLTabContainer.class).getView() != null);

        View snapshot = tab(main, "Overview", SLSnapInfoVC.class);
        // The overview must show the market figures and the description from the counter's data.
        Host.waitForWithClock("the snapshot", 10000, () -> texts(snapshot).containsAll(Arrays.asList("44.2B", "3.35B", "11.8",
                "A retail and commercial bank serving Singapore and the region.")));

        View news = tab(main, "News", SLSharexplorerNewsVC.class);
        Host.waitForWithClock("the company news", 10000, () -> texts(news).contains("Lion City Bank opens new branch in Jurong"));
        // The paging row is checked as a whole before the test asks which of its buttons are
        // shown.
        ScreenSteps.assertWhole((android.view.ViewGroup) news.findViewById(R.id.news_page_last).getParent());
        // All three stories came as one page, so there is no next or last page to go to.
        Host.waitForWithClock("the page number", 10000, () -> news.findViewById(R.id.news_page_number).isShown());
        assertEquals("1/1", ((android.widget.TextView) news.findViewById(R.id.news_page_number)).getText().toString());
        assertTrue(!news.findViewById(R.id.news_page_next).isShown() && !news.findViewById(R.id.news_page_last).isShown());
        Host.tapText(news.findViewById(R.id.newslist_layout_container), "Lion City Bank opens new branch in Jurong");
        // Robolectric's shadow records the HTML last loaded into the WebView; a non-null record
        // means the story's body has been loaded.
        Host.waitForWithClock("the story", 10000, () -> ScreenSteps.find(main.getActivity(), SLSharexplorerNewsDetailVC.class) != null
                && org.robolectric.Shadows.shadowOf((android.webkit.WebView) ScreenSteps.find(main.getActivity(), SLSharexplorerNewsDetailVC.class)
                .getView().findViewById(R.id.sharexplorer_webView)).getLastLoadDataWithBaseURL() != null);
        // The story's body must be in that loaded HTML, not in any other text.
        assertTrue(org.robolectric.Shadows.shadowOf((android.webkit.WebView) ScreenSteps.find(main.getActivity(), SLSharexplorerNewsDetailVC.class)
                .getView().findViewById(R.id.sharexplorer_webView)).getLastLoadDataWithBaseURL().data.contains("its 40th branch"));
        // Closing the story returns the tab bar so the Financials tab can be tapped.
        ScreenSteps.find(main.getActivity(), SLSharexplorerNewsDetailVC.class).getView()
                .findViewById(R.id.sharexplorer_news_detail_button_close).performClick();

        View financials = tab(main, "Financials", SLSharexplorerFinancialVC.class);
        // The annual statement comes first, so the interim check below passes only once the
        // dropdown has reloaded the data.
        Host.waitForWithClock("the annual income statement", 10000, () -> texts(financials).containsAll(Arrays.asList("Revenue", "2023", "5490")));
        Host.pick(financials.findViewById(R.id.period_type_dropdown), "Interim");
        // Interim periods are labelled by half year, such as "2024H1".
        Host.waitForWithClock("the interim statement", 10000, () -> texts(financials).containsAll(Arrays.asList("2024H1", "2860")));

        View consensus = tab(main, "Consensus", SLSharexplorerConsensusTVC.class);
        // The target price, rating and the count beside them must all show.
        Host.waitForWithClock("the consensus", 10000, () -> texts(consensus).containsAll(Arrays.asList("14.200", "Hold", "9")));

        View management = tab(main, "Management", SLSharexplorerManagementTVC.class);
        Host.waitForWithClock("the management", 10000, () -> texts(management).containsAll(Arrays.asList("Sarah Lim", "Chief Executive Officer")));
    }

    @Test
    public void everyShareExplorerSearchShowsItsCounter() throws Exception {
        MainController main = ScreenSteps.logIn();
        Host.tapDrawer(main, "Share Explorer");
        research(main, "PRL", "Pearl River Holdings", "HKG");
        research(main, "HRT", "Harbourfront Telecom", "SGX");
        // Away and back: the explorer still takes a new search.
        Host.tapDrawer(main, "News");
        Host.tapDrawer(main, "Share Explorer");
        research(main, "KWT", "Kowloon Tech", "HKG");
    }

    /** Searches the share explorer for a counter and waits for the overview of it. */
    private static void research(MainController main, String code, String name, String exchange) throws InterruptedException {
        // Waits for the explorer's table to be shown, not just its fragment, so the search bar can
        // take input.
        Host.waitForWithClock("the share explorer", 10000, () -> ScreenSteps.shownTable(main, SLSharexplorerVC.class) != null);
        Host.searchCounter(ScreenSteps.find(main, SLSharexplorerVC.class).getView().findViewById(R.id.sharexplorer_searchbar), code, name);
        // For code "PRL" and exchange "HKG" the overview's header is the name followed by
        // "(PRL:HKG)".
        String header = name + " (" + code + ":" + exchange + ")";
        Host.waitForWithClock(code + "'s overview", 10000, () -> ScreenSteps.find(main, SLSnapInfoVC.class) != null
                && texts(ScreenSteps.find(main, SLSnapInfoVC.class).getView()).contains(header));
    }

    @Test
    public void aCounterOfAnExchangeTheUserHasNoAccessToShowsTheMessage() throws Exception {
        // User SGX01 has no access to the Hong Kong market, so Quote on PRL gives an alert instead
        // of counter info.
        MainController main = quoteOfTheHongKongRow("SGX01");
        Host.waitForWithClock("the message", 5000, () -> Host.alert() != null);
        assertEquals("You have no access to this market.", Host.alert());
    }

    @Test
    public void aPriceAlertIsSetChangedAndDeletedAndTheServerKeepsIt() throws Exception {
        MainController main = ScreenSteps.logIn();
        // newAlert has only clicked Add, so the row is awaited before its dropdowns are set.
        View alerts = newAlert(main, "14.00");
        Host.waitForWithClock("the added alert", 5000, () -> alertRow(alerts, "14.00") != null);
        Host.pick(alertRow(alerts, "14.00").findViewById(R.id.dropdown_alertcriteria_item_type), "Price at or below");
        Host.pick(alertRow(alerts, "14.00").findViewById(R.id.dropdown_alertcriteria_item_freq), "Everytime");
        // save() waits for "Changes saved." and dismisses it; opening the alerts again reloads
        // them, which shows the server kept the change.
        save(alerts);

        View again = openAlerts(main);
        Host.waitForWithClock("the new alert", 10000, () -> alertRow(again, "14.00") != null);
        assertTrue(texts(alertRow(again, "14.00")).containsAll(Arrays.asList("Price at or below", "Everytime")));
        ((android.widget.EditText) alertRow(again, "14.00").findViewById(R.id.price_alertcriteria_item)).setText("14.20");
        save(again);

        View changed = openAlerts(main);
        // The reloaded price shows as "14.2", not "14.20" as typed; alertRow compares text
        // exactly, so the lookup uses that form.
        Host.waitForWithClock("the changed alert", 10000, () -> alertRow(changed, "14.2") != null);
        View row = alertRow(changed, "14.2");
        // Delete shows a confirm button in the same row, and both clicks are needed before saving.
        row.findViewById(R.id.delete_alertcriteria_item_btn).performClick();
        row.findViewById(R.id.deleteconfirm_alertcriteria_btn).performClick();
        save(changed);

        View left = openAlerts(main);
        // Only the seeded 13.50 alert is left, and the deleted one is gone after a reload.
        Host.waitForWithClock("the alerts as before", 10000, () -> alertRow(left, "13.50") != null && alertRow(left, "14.2") == null);
    }

    @Test
    public void anAlertValueOfZeroIsRefused() throws Exception {
        MainController main = ScreenSteps.logIn();
        // Save is clicked straight after Add, so the zero value is refused before any row is
        // edited.
        newAlert(main, "0").findViewById(R.id.alertcriteria_button_save).performClick();
        Host.waitForWithClock("the message", 5000, () -> Host.alert() != null);
        assertEquals("The price is not valid.", Host.alert());
    }

    @Test
    public void aRefusedAlertValueTypedOverInItsRowSaves() throws Exception {
        MainController main = ScreenSteps.logIn();
        View alerts = newAlert(main, "2..4");
        // "2..4" is not a number, yet Add puts it in the list as typed; Save is what refuses it.
        Host.waitForWithClock("the added alert", 5000, () -> alertRow(alerts, "2..4") != null);
        alerts.findViewById(R.id.alertcriteria_button_save).performClick();
        Host.waitForWithClock("the refusal", 5000, () -> "The price is not valid.".equals(Host.alert()));
        // Dismisses the refusal so the row can be edited and saved again.
        Host.tapAlert(R.id.alertview_buttonAlertCenter);
        ((android.widget.EditText) alertRow(alerts, "2..4").findViewById(R.id.price_alertcriteria_item)).setText("2.35");
        // A valid value typed over the refused one must save with "Changes saved.".
        save(alerts);
    }

    @Test
    public void aPositionOpensItsDetailInTheDrawer() throws Exception {
        MainController main = ScreenSteps.logIn();
        // The dashboard's top positions: a row opens counter info on its position.
        View dashboard = main.getView().findViewById(R.id.main_layout_content_container);
        // Dashboard positions come from the broker after login, hence the longer limit.
        Host.waitForWithClock("the positions", 20000, () -> Host.withText(dashboard, "LCB") != null);
        Host.tapText(dashboard, "LCB");
        Host.waitForWithClock("counter info", 10000, () -> ScreenSteps.find(main, SLTabContainer.class) != null
                && ScreenSteps.find(main, SLTabContainer.class).getView().findViewById(R.id.tabcontainer_bar).isShown());
        View position = tab(main, "Position", SLPortfolioDetailViewController.class);
        // The seed's contracts of LCB in the cash account: 1,000 and 500 bought, 300 sold.
        Host.waitForWithClock("the position", 10000, () -> texts(position).containsAll(Arrays.asList("Pay Mode: Cash",
                "C240304-0001", "C240513-0017", "C240620-0008")));
        List<String> shown = texts(position);
        // The cell after a contract number is its side, so the third contract was sold.
        assertEquals("Sell", shown.get(shown.indexOf("C240620-0008") + 1));
        // Net amounts: the bought ones negative, formatted as the sold one is.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("-12,800", "-6,525", "4,020")));
        // The table is as high as its rows: the third is on the screen too.
        Host.waitForWithClock("the third row shown", 5000,
                () -> Host.withText(position, "C240620-0008").getGlobalVisibleRect(new android.graphics.Rect()));
    }

    @Test
    public void anOrderOpensItsDetailAndActivityInTheDrawer() throws Exception {
        MainController main = ScreenSteps.logIn();
        Host.tapDrawer(main, "Order Book");
        // Waits for a width above zero so assertWhole measures bars that have been laid out.
        Host.waitForWithClock("the order book's bars", 5000, () -> main.getView().findViewById(R.id.trades_btn_legends) != null
                && main.getView().findViewById(R.id.trades_btn_legends).getWidth() > 0);
        // Today/Past, Search, Refresh and Settings fit the screen's width; the sort switch and Legends too.
        ScreenSteps.assertWhole((android.view.ViewGroup) main.getView().findViewById(R.id.trades_btn_time).getParent());
        ScreenSteps.assertWhole((android.view.ViewGroup) main.getView().findViewById(R.id.trades_btn_legends).getParent());
        Host.pick(main.getView().findViewById(R.id.trades_btn_time), "Past");
        // The Past view of this user has five orders; anything else means the list is still
        // loading or is wrong.
        Host.waitForWithClock("the past orders", 20000, () -> ScreenSteps.shownTable(main, SLTradesViewController.class) != null
                && ScreenSteps.codes(ScreenSteps.shownTable(main, SLTradesViewController.class)).size() == 5);
        SLTradesViewController book = ScreenSteps.shownTable(main, SLTradesViewController.class);
        // Its switch says Sort as it opens: a tap on the Counter header orders the rows.
        List<String> sorted = new java.util.ArrayList<>(ScreenSteps.codes(book));
        java.util.Collections.sort(sorted);
        Host.tapText(book.getView(), "Counter");
        Host.waitForWithClock("the rows in counter order", 5000, () -> ScreenSteps.codes(book).equals(sorted));
        // The first row's code after sorting, kept to check that the drawer opened on that
        // counter.
        String code = cellText(book, 0, 0);
        ScreenSteps.cell(book, 0, 0).performClick();
        ScreenSteps.actionSheet(main);
        Host.tapText(ScreenSteps.find(main.getActivity().findViewById(R.id.layout_main), app.ui.table.ActionSheetView.class), "Order");
        // The detail counts as open only when it is visible and its Activity button is shown, not
        // merely created.
        Host.waitForWithClock("the order's detail", 10000, () -> ScreenSteps.find(main, SLOrderDetailViewController.class) != null
                && ScreenSteps.find(main, SLOrderDetailViewController.class).isVisible()
                && ScreenSteps.find(main, SLOrderDetailViewController.class).getView().findViewById(R.id.orderdetail_btn_activity).isShown());
        View detail = ScreenSteps.find(main, SLOrderDetailViewController.class).getView();
        // Counter info in the drawer must be on the order's counter, shown as "<code>:<exchange>".
        assertTrue(texts(ScreenSteps.find(main, SLCounterInfoContainer.class).getView()).stream().anyMatch(text -> text.startsWith(code + ":")));
        List<String> shown = texts(detail);
        // The value after the "Order No." label has the form R followed by seven digits.
        assertTrue(shown.get(shown.indexOf("Order No.") + 1).matches("R\\d{7}"));

        // Its activity: the order received first.
        detail.findViewById(R.id.orderdetail_btn_activity).performClick();
        // Activity lists the order's events, and at least one row must start "Order received".
        Host.waitForWithClock("the activity", 10000, () -> texts(detail.findViewById(R.id.orderdetail_tableview)).stream()
                .anyMatch(text -> text.startsWith("Order received")));
    }

    /** The action sheet laid over the screen last (one tapped away stays there, empty). */
    private static android.view.ViewGroup lastSheet(MainController main) {
        // Action sheets are added to layout_main as its last child, so only that child can be the
        // newest one.
        android.view.ViewGroup layout = main.getActivity().findViewById(R.id.layout_main);
        View last = layout.getChildAt(layout.getChildCount() - 1);
        // Anything else becomes an empty FrameLayout, so getChildCount() > 0 stays false and the
        // wait keeps polling instead of failing on a cast or null.
        return last instanceof app.ui.table.ActionSheetView ? (android.view.ViewGroup) last : new android.widget.FrameLayout(main.getActivity());
    }

    /** Logs in as a user whose list is LCB and PRL and taps Quote in PRL's action sheet; returns the main screen. */
    private static MainController quoteOfTheHongKongRow(String user) throws Exception {
        MainController main = ScreenSteps.logIn(user);
        SLWatchListViewController table = ScreenSteps.openWatchList(main, 2);
        // Row 1 is PRL, the Hong Kong counter, for each user these tests log in with.
        ScreenSteps.cell(table, 1, 0).performClick();
        ScreenSteps.actionSheet(main);
        Host.tapText(ScreenSteps.find(main.getActivity().findViewById(R.id.layout_main), app.ui.table.ActionSheetView.class), "Quote");
        return main;
    }

    /** Opens LCB's alerts from its counter info and adds a new alert at this value; returns the alert screen's view. */
    private static View newAlert(MainController main, String value) throws InterruptedException {
        // Always opens row 0, so every alert these tests add is on LCB.
        openCounterInfo(main, 0);
        View alerts = openAlerts(main);
        ((android.widget.EditText) alerts.findViewById(R.id.edittext_alertcriteria_newprice)).setText(value);
        alerts.findViewById(R.id.button_addcounter).performClick();
        return alerts;
    }

    /** Taps counter info's alert button and waits for the counter's alerts; returns the alert screen's view. */
    private static View openAlerts(MainController main) throws InterruptedException {
        ScreenSteps.find(main, SLTabContainer.class).getView().findViewById(R.id.counterinfo_alertbutton).performClick();
        Host.waitForWithClock("the alerts", 10000, () -> ScreenSteps.find(main.getActivity(), com.gartador.stocktrader.ui.isl.main.SLAlertCriteria.class) != null
                && alertRow(ScreenSteps.find(main.getActivity(), com.gartador.stocktrader.ui.isl.main.SLAlertCriteria.class).getView(), "13.50") != null);
        return ScreenSteps.find(main.getActivity(), com.gartador.stocktrader.ui.isl.main.SLAlertCriteria.class).getView();
    }

    /** Taps Save and waits for the app's confirmation (the screen then closes). */
    private static void save(View alerts) throws InterruptedException {
        // Save's refusal tests look for other alert text, so this wait applies only where the
        // values are valid.
        alerts.findViewById(R.id.alertcriteria_button_save).performClick();
        Host.waitForWithClock("the save", 10000, () -> "Changes saved.".equals(Host.alert()));
        // Dismissing the confirmation lets the next step tap the screen below.
        Host.tapAlert(R.id.alertview_buttonAlertCenter);
    }

    /** The row of the alert list whose price field shows this value, or null. */
    private static View alertRow(View alerts, String value) {
        // Only rows the ListView has created are searched, so an alert scrolled out of view is
        // reported as null.
        android.widget.ListView list = alerts.findViewById(R.id.alertcriteria_listview);
        for (int i = 0; i < list.getChildCount(); i++) {
            android.widget.EditText price = list.getChildAt(i).findViewById(R.id.price_alertcriteria_item);
            // Exact text match: "14.20" does not find a field that shows "14.2".
            if (price.getText().toString().equals(value)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static double price(String cell) {
        // Keeps the text before the first space, so "12.30 (500)" gives 12.30; a cell with no
        // space makes substring throw.
        return Double.parseDouble(cell.substring(0, cell.indexOf(' ')));
    }

    /** The value shown beside a label of a detail grid. */
    private static String last(View quote) {
        // The view's texts in order, with each value right after its label, so for [..., "Last",
        // "12.30", ...] the result is "12.30".
        List<String> shown = texts(quote);
        int at = shown.indexOf("Last");
        // "--" stands for a missing label, so the callers' waits treat it as no quote yet.
        return at < 0 ? "--" : shown.get(at + 1);
    }

    /** Opens the watch list, taps a row and picks Quote in its action sheet; returns counter info's view. */
    static View openCounterInfo(MainController main, int row) throws InterruptedException {
        // The tab index given to openWatchList differs from quoteOfTheHongKongRow's, and the rows
        // are indexed within that list.
        SLWatchListViewController table = ScreenSteps.openWatchList(main, 3);
        ScreenSteps.cell(table, row, 0).performClick();
        ScreenSteps.actionSheet(main);
        Host.tapText(ScreenSteps.find(main.getActivity().findViewById(R.id.layout_main), app.ui.table.ActionSheetView.class), "Quote");
        // The container can exist before its view or its tab bar does, so all three are checked
        // before the bar is used.
        Host.waitForWithClock("counter info", 10000, () -> {
            SLTabContainer tabs = ScreenSteps.find(main, SLTabContainer.class);
            return tabs != null && tabs.getView() != null && tabs.getView().findViewById(R.id.tabcontainer_bar).isShown();
        });
        // The help is dismissed only after the bar is shown, and the container's view is returned
        // after that.
        ScreenSteps.dismissHelp(main.getActivity());
        return ScreenSteps.find(main, SLCounterInfoContainer.class).getView();
    }

    /** Taps a tab of counter info; returns the view of the screen it shows. */
    static View tab(MainController main, String title, Class<? extends androidx.fragment.app.Fragment> type) throws InterruptedException {
        // Looks the bar up on every call, so it depends on counter info or the share explorer's
        // tabs having been opened.
        View bar = ScreenSteps.find(main, SLTabContainer.class).getView().findViewById(R.id.tabcontainer_bar);
        Host.tapText(bar, title);
        // Tab fragments can exist while hidden, so isVisible makes sure the tapped one is in front
        // before its view is returned.
        Host.waitForWithClock(title, 10000, () -> ScreenSteps.find(main, type) != null && ScreenSteps.find(main, type).isVisible());
        return ScreenSteps.find(main, type).getView();
    }
}
