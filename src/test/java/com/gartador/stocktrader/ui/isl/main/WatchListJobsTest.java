/*
 * Robolectric job tests, rendered with native graphics, for watch lists and the market-data
 * screens. Each test logs in through ScreenSteps, opens a table or pop-up fragment and then polls
 * what it shows. Rows, streamed prices, saves and server answers arrive asynchronously, so checks
 * sit inside Host.waitForWithClock with a limit in milliseconds rather than being asserted at
 * once. The private helpers at the bottom cover recurring moves: checking a bid and ask, reading
 * headers, swiping a row, adding a list or a counter, and opening the editor. Whether the server
 * keeps a change is checked after logInAgain, and several tests delete what they added before they
 * end.
 */
package com.gartador.stocktrader.ui.isl.main;

import static com.gartador.stocktrader.ui.isl.main.ScreenSteps.actionSheet;
import static com.gartador.stocktrader.ui.isl.main.ScreenSteps.cellText;
import static com.gartador.stocktrader.ui.isl.main.ScreenSteps.codes;
import static com.gartador.stocktrader.ui.isl.main.ScreenSteps.openWatchList;
import static com.gartador.stocktrader.ui.isl.main.ScreenSteps.shownTable;
import static com.gartador.stocktrader.ui.isl.main.ScreenSteps.visible;
import static com.gartador.stocktrader.ui.isl.main.ScreenSteps.waitRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.gartador.stocktrader.AppTest;
import com.gartador.stocktrader.Host;
import com.gartador.stocktrader.ui.isl.Search.SLSearchCounterController;
import com.gartador.stocktrader.ui.isl.WatchList.WatchListEditorVC;
import com.gartador.stocktrader.ui.isl.WatchList.WatchListMainEditorVC;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import sg.com.utrade.androidapp.R;

/** Watch lists and market information, from the launcher as DEMO01 against the stand-in broker. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchListJobsTest extends AppTest {

    @Test
    public void watchListShowsTheUsersCountersWithLivePricesSortAndLegends() throws Exception {
        MainController main = ScreenSteps.logIn();
        // The second argument is the number of rows the table must reach, here the three counters
        // of the user's first list.
        SLWatchListViewController table = openWatchList(main, 3);
        assertEquals(Arrays.asList("LCB", "HRT", "PRL"), codes(table));
        // Row 0 is LCB. The bid and ask check reads its columns 5 and 6.
        assertBidBelowAsk(table, 0);
        // The list's name, quick edit, Add, Info and Settings fit the screen's width; the sort switch and Legends too.
        ScreenSteps.assertWhole(main.getView().findViewById(R.id.wl_toolbar));
        ScreenSteps.assertWhole(main.getView().findViewById(R.id.wl_footer));

        // Column 1 holds the Last price. Waiting for it to change shows that the stream updates
        // cells after the first load.
        String first = cellText(table, 0, 1);
        Host.waitForWithClock("a streamed price", 20000, () -> !cellText(table, 0, 1).equals(first));

        // Sorting is on: a tap on the Last header orders the rows by price.
        Host.tapText(table.getView(), "Last");
        // The wait only needs the order to move away from the first one. The three Last prices are
        // then parsed with commas stripped, e.g. 1,234.50 becomes 1234.5.
        Host.waitForWithClock("the rows in price order", 5000, () -> !codes(table).equals(Arrays.asList("LCB", "HRT", "PRL")));
        List<Double> prices = new ArrayList<>();
        for (int row = 0; row < 3; row++) {
            prices.add(Double.parseDouble(cellText(table, row, 1).replace(",", "")));
        }
        List<Double> sorted = new ArrayList<>(prices);
        // The direction is read from the rows shown. If the first price is above the third, a
        // descending order is expected; otherwise null sorts in natural ascending order. For
        // example, 3.2, 1.1, 0.9 picks reverseOrder, and equal ends count as ascending.
        sorted.sort(prices.get(0) > prices.get(2) ? java.util.Collections.reverseOrder() : null);
        assertEquals(sorted, prices);
        // The sorted column keeps its title, its arrow at the start.
        TextView last = Host.withText(table.getView(), "Last");
        // The arrow sits in the same header cell as the title, so it is looked up from the title's
        // parent.
        android.widget.ImageView arrow = ((View) last.getParent()).findViewById(R.id.abstract_table_header_drawable);
        Host.waitForWithClock("the title and the arrow", 5000, () -> last.getWidth() > 0 && arrow.isShown() && arrow.getDrawable() != null);
        // On Toggle, a header tap leaves the order as it is; back on Sort, it sorts again.
        Host.tapText(main.getView().findViewById(R.id.wl_footer), "Toggle");
        // The header's grandparent is the view that takes taps. On Toggle it must not be
        // clickable.
        assertFalse("a header that does not sort takes no taps", ((View) Host.withText(table.getView(), "Last").getParent().getParent()).isClickable());
        List<String> order = codes(table);
        Host.tapText(table.getView(), "Last");
        // A fixed pause rather than a wait, because the check here is that nothing changes.
        Host.pause(1000);
        assertEquals(order, codes(table));
        Host.tapText(main.getView().findViewById(R.id.wl_footer), "Sort");
        Host.tapText(table.getView(), "Last");
        // Compared with the order held while on Toggle, so any re-sort after switching back
        // counts.
        Host.waitForWithClock("the rows sorted again", 5000, () -> !codes(table).equals(order));

        main.getView().findViewById(R.id.wl_button_legends).performClick();
        Host.pause(300);
        // The legend pop-up opened by the button must list the CIRB remark.
        assertTrue(Host.texts(Host.popup()).contains("CIRB"));
    }

    @Test
    public void circuitBreakerRemarkOpensItsPopUp() throws Exception {
        MainController main = ScreenSteps.logIn();
        openWatchList(main, 3);
        // Switches the list shown to Watch & Wait, whose table again holds three rows.
        Host.pick(main.getView().findViewById(R.id.wl_buttonlist), "Watch & Wait");
        SLWatchListViewController table = openWatchList(main, 3);
        // SHP opens far above its reference price: the stream marks it CIRB (cooling-off) from the first tick.
        Host.waitForWithClock("the circuit-breaker remark", 20000, () -> cellText(table, 2, 8).equals("CIRB"));
        ScreenSteps.cell(table, 2, 8).performClick();
        Host.waitForWithClock("the circuit-breaker pop-up", 5000, () -> ScreenSteps.find(main.getActivity(), SLCircuitBreaker.class) != null);
        // The pop-up's figures are filled in after it appears, hence the wait on its title before
        // checking the prices.
        View popUp = ScreenSteps.find(main.getActivity(), SLCircuitBreaker.class).getView();
        Host.waitForWithClock("its figures", 5000, () -> Host.texts(popUp).contains("SHP (Straits Shipping)"));
        assertTrue(Host.texts(popUp).contains("1.000"));
        assertTrue(Host.texts(popUp).contains("1.100"));
    }

    @Test
    public void editorAddsFillsRenamesAndDeletesAWatchListAndTheServerKeepsIt() throws Exception {
        MainController main = ScreenSteps.logIn();
        openWatchList(main, 3);
        View editor = openEditor(main);
        ((EditText) editor.findViewById(R.id.text_newwatchlist)).setText("Tech Picks");
        // The new list appears in the main_userwatchlist view once the add has gone through.
        editor.findViewById(R.id.button_addwatchlist).performClick();
        View lists = editor.findViewById(R.id.main_userwatchlist);
        Host.waitForWithClock("the new list", 10000, () -> Host.withText(lists, "Tech Picks") != null);

        // The list's own editor: two counters found by search, a drag, one more added and removed, a new name.
        Host.tapText(lists, "Tech Picks");
        Host.waitForWithClock("the list editor", 5000, () -> ScreenSteps.find(main.getActivity(), WatchListEditorVC.class) != null);
        View listEditor = ScreenSteps.find(main.getActivity(), WatchListEditorVC.class).getView();
        addCounter(listEditor, "LCB", "Lion City Bank");
        addCounter(listEditor, "KWT", "Kowloon Tech");
        DragSortListView counters = listEditor.findViewById(R.id.watchlistdetail_listview);
        // New counters go on top: after two adds the list reads KWT, LCB, and the move makes it
        // LCB, KWT. HRT is then added first, giving HRT, LCB, KWT as asserted.
        counters.moveItem(0, 1);
        addCounter(listEditor, "HRT", "Harbourfront Telecom");
        Host.pause(300);
        assertEquals(Arrays.asList("HRT", "LCB", "KWT"), editorCodes(listEditor));
        // Delete, then the confirm button, on row 0 removes HRT. This leaves LCB, KWT, which the
        // table shows again after the next log-in.
        counters.getChildAt(0).findViewById(R.id.delete_watchlistdetail_btn).performClick();
        counters.getChildAt(0).findViewById(R.id.deleteconfirm_watchlistdetail_btn).performClick();
        Host.pause(300);
        ((EditText) listEditor.findViewById(R.id.edittext_watchlistname)).setText("Tech & Co");
        // The new name and the counters are sent together by this save, whose success alert is
        // awaited next.
        listEditor.findViewById(R.id.watchlistdetail_button_save).performClick();
        Host.waitForWithClock("the save", 10000, () -> "Changes saved.".equals(Host.alert()));
        Host.tapAlert(R.id.alertview_buttonAlertCenter);

        // After logging out and in again the list shows as the server keeps it.
        MainController fresh = ScreenSteps.logInAgain(main);
        openWatchList(fresh, 3);
        Host.pick(fresh.getView().findViewById(R.id.wl_buttonlist), "Tech & Co");
        // Two rows are expected, in the order left in the editor.
        SLWatchListViewController table = openWatchList(fresh, 2);
        assertEquals(Arrays.asList("LCB", "KWT"), codes(table));

        View again = openEditor(fresh);
        // The delete and confirm buttons sit in the row that holds the list's name, so they are
        // found from the name's parent.
        View row = (View) Host.withText(again, "Tech & Co").getParent();
        row.findViewById(R.id.delete_watchlist_btn).performClick();
        row.findViewById(R.id.deleteconfirm_watchlistmain_btn).performClick();
        Host.waitForWithClock("the list deleted", 10000, () -> Host.withText(again, "Tech & Co") == null);
        // The user's other lists stay after the delete.
        assertTrue(Host.texts(again).containsAll(Arrays.asList("My Favourites", "Watch & Wait")));
    }

    @Test
    public void addButtonPutsAFoundCounterInTheListAndAQuickEditSwipeTakesItOut() throws Exception {
        // addBySearch adds MRP to the third list. The alert shows once the server has saved it.
        MainController main = addBySearch("MRP", "Merlion Property REIT");
        Host.waitForWithClock("the save", 10000, () -> "Changes saved.".equals(Host.alert()));
        Host.tapAlert(R.id.alertview_buttonAlertCenter);
        SLWatchListViewController table = openWatchList(main, 4);
        assertEquals(Arrays.asList("LCB", "HRT", "PRL", "MRP"), codes(table));

        // Quick edit: a swipe to the right removes the row, on the server too.
        main.getView().findViewById(R.id.quick_edit_container).performClick();
        Host.pause(500);
        // Row 3 of the fixed-column rows is MRP, the fourth counter. Quick edit is switched on
        // above before the swipe and off again after it.
        swipeRight(table.getView().findViewById(R.id.abstract_scroll_rows_fixed_recycler), 3);
        // The row count is read from the table visible now, which has three rows once the removal
        // shows.
        Host.waitForWithClock("the row removed", 10000, () -> codes(visible(main)).size() == 3);
        main.getView().findViewById(R.id.quick_edit_container).performClick();
        // Reopening with three rows confirms the removal held.
        assertEquals(Arrays.asList("LCB", "HRT", "PRL"), codes(openWatchList(main, 3)));
    }

    @Test
    public void actionSheetAddsTheCounterToAnotherWatchList() throws Exception {
        // WL01 has a first list of two rows and an Others list. Others reads MRP then LCB at the
        // end, so the counter is added after what it already held.
        MainController main = ScreenSteps.logIn("WL01");
        SLWatchListViewController table = openWatchList(main, 2);
        ScreenSteps.cell(table, 0, 0).performClick();
        actionSheet(main);
        Host.tapText(ScreenSteps.find(main.getActivity().findViewById(R.id.layout_main), app.ui.table.ActionSheetView.class), "+ Watchlist");
        Host.waitForWithClock("the watch-list choice", 5000, () -> ScreenSteps.find(main.getActivity(), SLAddToWL.class) != null);
        View choice = ScreenSteps.find(main.getActivity(), SLAddToWL.class).getView();
        // The header names the tapped counter with its exchange, showing that row 0 is LCB.
        assertEquals("LCB:SGX", ((TextView) choice.findViewById(R.id.addwl_header)).getText().toString());
        Host.tapText(choice, "Others");
        choice.findViewById(R.id.addwl_btn_save).performClick();
        Host.waitForWithClock("the save", 10000, () -> "Changes saved.".equals(Host.alert()));
        Host.tapAlert(R.id.alertview_buttonAlertCenter);

        Host.pick(main.getView().findViewById(R.id.wl_buttonlist), "Others");
        Host.waitForWithClock("the other list with it", 10000, () -> visible(main) != null
                && codes(visible(main)).equals(Arrays.asList("MRP", "LCB")));
    }

    @Test
    public void columnChoiceReordersTheTableAndStaysAfterTheNextLogIn() throws Exception {
        MainController main = ScreenSteps.logIn();
        SLWatchListViewController table = openWatchList(main, 3);
        // Column 0 is Counter, so Last at index 1 is the first price column.
        assertEquals("Last", headers(table).get(1));
        Host.pick(main.getView().findViewById(R.id.wl_button_settings), "Columns");
        Host.waitForWithClock("the column dialog", 5000, () -> ScreenSteps.find(main.getActivity(), SLChangeColumn.class) != null);
        View dialog = ScreenSteps.find(main.getActivity(), SLChangeColumn.class).getView();
        ((View) Host.withText(dialog, "Volume").getParent()).findViewById(R.id.view_changecolumn_top).performClick();
        Host.pause(300);
        dialog.findViewById(R.id.changecolumn_button_save).performClick();
        Host.waitForWithClock("the new column order", 5000, () -> headers(table).get(1).equals("Volume"));
        assertEquals("Last", headers(table).get(2));

        MainController fresh = ScreenSteps.logInAgain(main);
        // After a fresh log-in, the first three headers keep this order, so the server keeps the
        // choice.
        assertEquals(Arrays.asList("Counter", "Volume", "Last"), headers(openWatchList(fresh, 3)).subList(0, 3));
    }

    /** A quote table's row shows the bid and ask prices (their quantities below them), the bid under the ask. */
    private static void assertBidBelowAsk(app.ui.table.AbstractScrollTableFragment table, int row) {
        // Column 5 is the bid and column 6 the ask. Both must look like decimal prices with commas
        // allowed, e.g. 1,234.50, and the bid must be strictly below the ask once commas are
        // stripped. A dash or an empty cell fails the pattern, so parseDouble never sees it.
        String bid = cellText(table, row, 5), ask = cellText(table, row, 6);
        assertTrue(bid + " / " + ask, bid.matches("[\\d,]+\\.\\d+") && ask.matches("[\\d,]+\\.\\d+")
                && Double.parseDouble(bid.replace(",", "")) < Double.parseDouble(ask.replace(",", "")));
    }

    /** The column headers of a table as shown, left to right. */
    private static List<String> headers(app.ui.table.AbstractScrollTableFragment table) {
        // The fixed header part comes first and the sideways-scrolling part after it, so the
        // indexes follow the columns as shown.
        List<String> headers = new ArrayList<>(Host.texts(table.getView().findViewById(R.id.abstract_scroll_header_fixed_recycler)));
        headers.addAll(Host.texts(table.getView().findViewById(R.id.abstract_scroll_header_movable_recycler)));
        return headers;
    }

    /** Drags a finger from the left of a row of a list to its right edge. */
    private static void swipeRight(View list, int row) throws InterruptedException {
        // getChildAt counts laid-out children, so row is a position among the rows now on screen.
        View item = ((android.view.ViewGroup) list).getChildAt(row);
        // The touch runs along the row's vertical centre.
        float y = item.getTop() + item.getHeight() / 2f;
        long down = android.os.SystemClock.uptimeMillis();
        // Down at x=2, then ten moves 20 ms apart, each a tenth of the width further. On a 400 px
        // list, x goes 42, 82, up to 402, and the finger lifts at 400. All events share the down
        // time, so they form one gesture.
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, 2, y, 0));
        for (int step = 1; step <= 10; step++) {
            Host.pause(20);
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(),
                    android.view.MotionEvent.ACTION_MOVE, 2 + step * list.getWidth() / 10f, y, 0));
        }
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(),
                android.view.MotionEvent.ACTION_UP, list.getWidth(), y, 0));
        // Leaves a second for the row to be removed before the caller's wait.
        Host.pause(1000);
    }

    @Test
    public void newWatchListNamesAndTheNumberOfListsFollowTheRules() throws Exception {
        MainController main = ScreenSteps.logIn();
        openWatchList(main, 3);
        View editor = openEditor(main);
        View lists = editor.findViewById(R.id.main_userwatchlist);
        // Three refusals come first: a blank name, a special character, and a name matching My
        // Favourites regardless of case.
        assertEquals("Please enter a name.", addList(editor, "   "));
        assertEquals("Special characters are not allowed.", addList(editor, "Tech!"));
        assertEquals("This name is already used.", addList(editor, "my favourites"));
        for (String name : new String[]{"List A", "List B", "List C"}) {
            // null means no alert was up after the pause, i.e. the list was added.
            assertEquals(null, addList(editor, name));
            Host.waitForWithClock(name, 10000, () -> Host.withText(lists, name) != null);
        }
        // After the three new lists, a fourth add hits the limit on watch lists for this user.
        assertEquals("You have reached the maximum number of watch lists.", addList(editor, "List D"));

        // The three lists are deleted again, in the same way as in the editor test.
        for (String name : new String[]{"List A", "List B", "List C"}) {
            View row = (View) Host.withText(lists, name).getParent();
            row.findViewById(R.id.delete_watchlist_btn).performClick();
            row.findViewById(R.id.deleteconfirm_watchlistmain_btn).performClick();
            Host.waitForWithClock(name + " deleted", 10000, () -> Host.withText(lists, name) == null);
        }
    }

    @Test
    public void aCounterTheListHoldsIsNotAddedAgain() throws Exception {
        // The third list already holds LCB, so the pick brings a message instead of a save.
        addBySearch("LCB", "Lion City Bank");
        Host.waitForWithClock("the message", 5000, () -> Host.alert() != null);
        assertEquals("The counter is already in the list.", Host.alert());
    }

    /** Logs in, opens the third list, taps its add button and picks the counter found by code; returns the main screen. */
    private static MainController addBySearch(String code, String name) throws Exception {
        MainController main = ScreenSteps.logIn();
        openWatchList(main, 3);
        // The add button opens a search bar inside the main screen. Its popupWindow holds the
        // exchange choice and the results.
        main.getView().findViewById(R.id.btn_add_counter).performClick();
        SLSearchCounterController field = main.getView().findViewById(R.id.addct_searchbar);
        Host.searchCounter(field, code);
        // The exchange button shows the starting selection, all exchanges, before its drop-down is ever opened.
        assertEquals("All    >", ((TextView) field.popupWindow.getContentView().findViewById(R.id.choose_exchange)).getText().toString());
        Host.tapResult(field, name);
        return main;
    }

    /** Types a new list's name and taps Add; returns the message the app shows (tapped away), or null. */
    private static String addList(View editor, String name) throws InterruptedException {
        ((EditText) editor.findViewById(R.id.text_newwatchlist)).setText(name);
        editor.findViewById(R.id.button_addwatchlist).performClick();
        Host.pause(300);
        // The alert is read once, after a 300 ms pause. An alert that appears later than that is
        // missed, and null is returned.
        String message = Host.alert();
        if (message != null) {
            Host.tapAlert(R.id.alertview_buttonAlertCenter);
        }
        return message;
    }

    @Test
    public void marketSummaryByExchangeAndTop20ListsComeFromTheStream() throws Exception {
        MainController main = ScreenSteps.logIn();
        Host.tapDrawer(main, "Market Summary");
        SLMarketSumViewController summary = waitRows(main, SLMarketSumViewController.class, 4);
        // Four sectors arrive in stream order. After the Sector tap they read alphabetically: FIN,
        // IND, REI, TEL.
        assertEquals(Arrays.asList("FIN", "TEL", "REI", "IND"), codes(summary));
        // The sort switch's row must fit within the screen's width.
        ScreenSteps.assertWhole((android.view.ViewGroup) main.getView().findViewById(R.id.mktsum_segmentsort).getParent());
        // The switch starts on Sort: the first tap on the Sector header orders the rows.
        Host.tapText(summary.getView(), "Sector");
        Host.waitForWithClock("the rows in sector order", 5000, () -> codes(summary).equals(Arrays.asList("FIN", "IND", "REI", "TEL")));
        Host.pick(main.getView().findViewById(R.id.mktsum_button_exchange), "Hong Kong Exchange");
        // Changing the exchange replaces the rows with that market's sectors in the same table.
        Host.waitForWithClock("the Hong Kong sectors", 10000, () -> codes(summary).equals(Arrays.asList("FIN", "TEC")));

        Host.tapDrawer(main, "Top 20");
        // Top 20 must reach four rows, and its first row's bid must be below its ask.
        assertBidBelowAsk(waitRows(main, SLTop20ViewController.class, 4), 0);
        Host.pick(main.getView().findViewById(R.id.top20_button_submenu), "Top Gainers");
        Host.waitForWithClock("the gainers", 10000, () -> {
            SLTop20ViewController gainers = shownTable(main, SLTop20ViewController.class);
            // The view ID check keeps the wait from passing on the rows of the table shown before
            // the sub-menu pick.
            return gainers != null && gainers.getViewID().equals("11_0_2") && codes(gainers).size() == 4;
        });
        SLTop20ViewController gainers = shownTable(main, SLTop20ViewController.class);
        List<Double> changes = new ArrayList<>();
        for (int row = 0; row < 4; row++) {
            // Column 3 holds the change as a percentage. The % sign is dropped, e.g. 5.25% becomes
            // 5.25, and the four values must already be in descending order.
            changes.add(Double.parseDouble(cellText(gainers, row, 3).replace("%", "")));
        }
        List<Double> sorted = new ArrayList<>(changes);
        sorted.sort(java.util.Collections.reverseOrder());
        assertEquals(sorted, changes);

        // A row opens the action sheet of the counter.
        ScreenSteps.cell(gainers, 0, 0).performClick();
        // A tap on the code cell brings the counter's action sheet, whose texts are returned.
        assertTrue(actionSheet(main).containsAll(Arrays.asList("Quote", "Depth", "+ Watchlist")));
    }

    @Test
    public void top20OfAMarketWhoseTermsArePendingShowsThemFirst() throws Exception {
        // MKT01 has Hong Kong market-data terms still to accept, so picking that exchange first
        // shows the terms page.
        MainController main = ScreenSteps.logIn("MKT01");
        Host.tapDrawer(main, "Top 20");
        waitRows(main, SLTop20ViewController.class, 4);
        Host.pick(main.getView().findViewById(R.id.top20_button_exchange), "Hong Kong Exchange");
        assertTrue(Host.termsPage(main.getActivity()).contains("Hong Kong market data terms"));
        Host.acceptTerms(main.getActivity());
        Host.waitForWithClock("the Hong Kong movers", 10000, () -> {
            SLTop20ViewController movers = shownTable(main, SLTop20ViewController.class);
            return movers != null && codes(movers).containsAll(Arrays.asList("PRL", "KWT"));
        });
    }

    @Test
    public void sectorIndicesOfAMarketWhoseIndexAgreementIsPendingShowItFirst() throws Exception {
        // IDX01 has an index data agreement pending for Hong Kong. The Hong Kong rows follow only
        // after it is accepted.
        MainController main = ScreenSteps.logIn("IDX01");
        Host.tapDrawer(main, "Sector Indices");
        SLSectorialIndicesViewController sectors = waitRows(main, SLSectorialIndicesViewController.class, 2);
        Host.pick(main.getView().findViewById(R.id.indices_button_exchange), "Hong Kong Exchange");
        assertTrue(Host.termsPage(main.getActivity()).contains("Index data agreement"));
        Host.acceptTerms(main.getActivity());
        // The Hong Kong indices follow once the broker takes the answer.
        Host.waitForWithClock("the Hong Kong indices", 10000, () -> codes(sectors).equals(Arrays.asList("HRI")));
    }

    @Test
    public void screenerPagesAndWorldAndSectorIndices() throws Exception {
        MainController main = ScreenSteps.logIn();
        Host.tapDrawer(main, "Screener");
        DIScreenerViewController screener = waitRows(main, DIScreenerViewController.class, 2);
        assertBidBelowAsk(screener, 0);
        List<String> first = codes(screener);
        assertEquals("1", ((TextView) main.getView().findViewById(R.id.top20_text_page)).getText().toString());
        // The columns swiped sideways before the page changes: the header stays over the cells it names.
        screener.getView().findViewById(R.id.abstract_scroll_rows_movable_recycler).scrollBy(200, 0);
        main.getView().findViewById(R.id.top20_btn_next).performClick();
        Host.waitForWithClock("page 2", 10000, () -> codes(screener).size() == 2 && !codes(screener).equals(first)
                && !cellText(screener, 1, 1).equals("--"));
        int[] bid = new int[2], cell = new int[2];
        Host.waitForWithClock("Bid over the bids", 5000, () -> {
            Host.withText(screener.getView(), "Bid").getLocationOnScreen(bid);
            ScreenSteps.cell(screener, 0, 5).getLocationOnScreen(cell);
            // The Bid header and row 0's column 5 have the same x on screen, so header and cells
            // scrolled together.
            return bid[0] == cell[0];
        });
        assertEquals("2", ((TextView) main.getView().findViewById(R.id.top20_text_page)).getText().toString());
        // The four paging buttons and the page number fit beside Legends.
        ScreenSteps.assertWhole((android.view.ViewGroup) main.getView().findViewById(R.id.top20_btn_last).getParent());
        ScreenSteps.assertWhole((android.view.ViewGroup) main.getView().findViewById(R.id.topx_button_legends).getParent());

        Host.tapDrawer(main, "Indices");
        Host.waitForWithClock("the world indices", 10000, () -> {
            SLWorldIndicesViewController world = shownTable(main, SLWorldIndicesViewController.class);
            return world != null && Host.texts(world.getView()).containsAll(Arrays.asList("Straits Index", "Harbour Index"));
        });

        Host.tapDrawer(main, "Sector Indices");
        SLSectorialIndicesViewController sectors = waitRows(main, SLSectorialIndicesViewController.class, 2);
        // The default exchange lists two sector indices. After Hong Kong is picked, only HRI
        // remains, and its action sheet must offer a chart.
        assertEquals(Arrays.asList("STX", "SFI"), codes(sectors));
        Host.pick(main.getView().findViewById(R.id.indices_button_exchange), "Hong Kong Exchange");
        Host.waitForWithClock("the Hong Kong indices", 10000, () -> codes(sectors).equals(Arrays.asList("HRI")));
        ScreenSteps.cell(sectors, 0, 0).performClick();
        assertTrue(actionSheet(main).containsAll(Arrays.asList("Quote", "Chart")));
    }

    @Test
    public void newsListsByCountryAndDatesInPagesAndOpensAnItem() throws Exception {
        MainController main = ScreenSteps.logIn();
        Host.tapDrawer(main, "News");
        Host.waitForWithClock("the news", 10000, () -> ScreenSteps.find(main, SLNewsContainer.class) != null);
        View news = ScreenSteps.find(main, SLNewsContainer.class).getView();
        TextView page = news.findViewById(R.id.news_page_number);
        // Today's news of every country: six items, five a page.
        Host.waitForWithClock("page 1", 10000, () -> page.getText().toString().equals("1/2")
                && Host.texts(news).contains("Bank shares lift Straits Index"));
        news.findViewById(R.id.news_page_next).performClick();
        Host.waitForWithClock("page 2", 10000, () -> page.getText().toString().equals("2/2")
                && Host.texts(news).contains("Harbourfront Telecom wins 5G contract"));
        ScreenSteps.assertWhole((android.view.ViewGroup) page.getParent());

        Host.pick(news.findViewById(R.id.news_button_exchange), "Hong Kong");
        Host.waitForWithClock("the Hong Kong news", 10000, () -> page.getText().toString().equals("1/1")
                && Host.texts(news).contains("Pearl River Holdings sells port stake"));
        // The Hong Kong filter must also remove news from other countries.
        assertFalse(Host.texts(news).contains("REITs steady as rates hold"));

        // From three days ago: an older item joins.
        news.findViewById(R.id.news_button_from).performClick();
        Host.waitForWithClock("the date picker", 5000, () -> ScreenSteps.find(main.getActivity().findViewById(R.id.layout_main),
                com.gartador.stocktrader.ui.utils.DatePickerLayout.class) != null);
        View picker = ScreenSteps.find(main.getActivity().findViewById(R.id.layout_main), com.gartador.stocktrader.ui.utils.DatePickerLayout.class);
        // Three days back from the current date in the default time zone. DatePicker months start
        // at zero like Calendar's, so MONTH passes straight through.
        java.util.Calendar from = java.util.Calendar.getInstance();
        from.add(java.util.Calendar.DATE, -3);
        ((android.widget.DatePicker) picker.findViewById(R.id.datepicker)).updateDate(from.get(java.util.Calendar.YEAR),
                from.get(java.util.Calendar.MONTH), from.get(java.util.Calendar.DAY_OF_MONTH));
        picker.findViewById(R.id.datepicker_btn_select).performClick();
        Host.waitForWithClock("the older item", 10000, () -> Host.texts(news).contains("Kowloon Tech to raise capital"));

        Host.tapText(news.findViewById(R.id.newslist_layout_container), "Kowloon Tech to raise capital");
        Host.waitForWithClock("the item", 10000, () -> ScreenSteps.find(main.getActivity().findViewById(R.id.layout_main),
                com.gartador.stocktrader.ui.utils.WebPopupView.class) != null);
        View item = ScreenSteps.find(main.getActivity().findViewById(R.id.layout_main), com.gartador.stocktrader.ui.utils.WebPopupView.class);
        // Robolectric's WebView shadow records the last loadDataWithBaseURL call. Its data must
        // hold the item's body.
        assertTrue(org.robolectric.Shadows.shadowOf(ScreenSteps.find(item, android.webkit.WebView.class)).getLastLoadDataWithBaseURL().data
                .contains("The company plans a rights issue."));
    }

    @Test
    public void newsAlertsWidgetOpensWithTheUsersToken() throws Exception {
        MainController main = ScreenSteps.logIn();
        Host.tapDrawer(main, "News Alerts");
        Host.waitForWithClock("the widget", 10000, () -> ScreenSteps.find(main, SLNews.class) != null
                && org.robolectric.Shadows.shadowOf(ScreenSteps.find(ScreenSteps.find(main, SLNews.class).getView(), android.webkit.WebView.class))
                .getLastLoadedUrl() != null);
        String url = org.robolectric.Shadows.shadowOf(ScreenSteps.find(ScreenSteps.find(main, SLNews.class).getView(),
                android.webkit.WebView.class)).getLastLoadedUrl();
        // broker.baseUrl is a system property of the test run. Only the prefix is checked, since
        // the token is whatever the app made.
        assertTrue(url, url.startsWith(System.getProperty("broker.baseUrl") + "/brokerwidget/newsalert?token="));
        // The page loads as the web view would load it: the broker takes the token the app made for the user.
        assertEquals(200, ((java.net.HttpURLConnection) new java.net.URL(url).openConnection()).getResponseCode());
    }

    /** Opens the watch-list editor from the settings button; returns its view. */
    static View openEditor(MainController main) throws InterruptedException {
        // The settings button offers the editor as a named choice. The editor is a fragment found
        // in the activity.
        Host.pick(main.getView().findViewById(R.id.wl_button_settings), "Edit watch lists");
        Host.waitForWithClock("the editor", 5000, () -> ScreenSteps.find(main.getActivity(), WatchListMainEditorVC.class) != null);
        return ScreenSteps.find(main.getActivity(), WatchListMainEditorVC.class).getView();
    }

    /**
     * Searches by code and picks the result by name, then taps add. The pause lets the list redraw
     * before the next step reads it.
     */
    private static void addCounter(View listEditor, String code, String name) throws InterruptedException {
        Host.searchCounter(listEditor.findViewById(R.id.text_watchlist_searchfield), code, name);
        listEditor.findViewById(R.id.button_addcounter).performClick();
        Host.pause(300);
    }

    /**
     * Reads the code of each laid-out row in order, so only rows on screen are counted.
     */
    private static List<String> editorCodes(View listEditor) {
        DragSortListView counters = listEditor.findViewById(R.id.watchlistdetail_listview);
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < counters.getChildCount(); i++) {
            codes.add(((TextView) counters.getChildAt(i).findViewById(R.id.text_watchlistdetail_countercode)).getText().toString());
        }
        return codes;
    }

}
