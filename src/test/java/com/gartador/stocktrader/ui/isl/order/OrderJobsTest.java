package com.gartador.stocktrader.ui.isl.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gartador.stocktrader.Host;
import com.gartador.stocktrader.ui.isl.main.Login;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import sg.com.utrade.androidapp.R;

/**
 * The order jobs (issue 12), from the launcher against the stand-in broker: placing orders, the ticket's checks and
 * the server's refusals, the order book, amending and withdrawing, the fee calculator.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class OrderJobsTest extends AppTest {

    @Test
    public void buyFromCounterInfoIsConfirmedWithThePasswordAndQueuesInTheOrderBook() throws Exception {
        Login login = Screens.logIn();
        openTicket(login, "LCB", "Buy");
        // The account's limits as the server computes them (cash less open buys; holdings' value).
        assertTrue(Screens.text(R.id.buy_limit_value).matches("\\d+\\.\\d\\d"));
        assertTrue(Screens.text(R.id.sell_limit_value).matches("\\d+\\.\\d\\d"));
        Screens.type(R.id.op_price_basic, "12.50");
        Screens.type(R.id.op_qty, "200");
        Screens.tap("Submit");
        Screens.waitFor("the confirmation", 10000, () -> Screens.shows("Please confirm your Order:"));
        String confirm = Screens.texts(login.findViewById(R.id.orderinfo_grid));
        assertTrue(confirm, confirm.contains("LCB:SGX") && confirm.contains("Buy") && confirm.contains("12.50")
                && confirm.contains("200") && confirm.contains("2,500 (SGD)"));
        Screens.type(R.id.op_pwd, "pass1234");
        Screens.tap("Confirm");
        Screens.waitFor("the result", 10000, () -> Screens.shows("ORDER Result"));
        String ref = Screens.text(R.id.orderinfo_message).replaceAll("Order (R\\d+) submitted\\.", "$1");
        assertTrue(ref, ref.matches("R\\d+"));

        Screens.tap("OK");
        Screens.waitFor("the order book", 20000, () -> Screens.shows("12.500"));
        assertEquals("Order Book", Screens.text(R.id.main_textview_menuheader));
        assertTrue(Screens.shows("Q"));
        Host.screenshot(login, "OrderJobsTest-book");
    }

    @Test
    public void sellFromTheBottomBarGoodTillDateFillsAtTheMarket() throws Exception {
        Login login = Screens.logIn();
        login.findViewById(R.id.bottomNavMenu3).performClick();
        Screens.waitFor("the empty ticket", 10000, () -> Screens.shows("Order Ticket"));
        Screens.type(R.id.addct_searchbar, "LCB");
        Screens.waitFor("the search result", 10000, () -> Screens.shows("LCB:SGX"));
        Screens.tap("LCB:SGX");
        Screens.waitFor("the LCB ticket", 10000, () -> Screens.shows("Lion City Bank\nLCB:SGX") && Screens.shows("Submit"));
        Screens.tap("Sell");
        Screens.tap("Time in force");
        Screens.waitFor("the validities", 5000, () -> Screens.shows("Validity"));
        Screens.tap(R.id.op_btn_validity);
        Screens.tap("GTD");
        Screens.waitFor("the date", 5000, () -> Screens.text(R.id.op_btn_date) != null);
        // A limit below the market sells at once at the market's price.
        Screens.type(R.id.op_price_basic, "12.00");
        Screens.type(R.id.op_qty, "100");
        Screens.tap("Submit");
        Screens.waitFor("the confirmation", 10000, () -> Screens.shows("Please confirm your Order:"));
        String confirm = Screens.texts(login.findViewById(R.id.orderinfo_grid));
        assertTrue(confirm, confirm.contains("Sell") && confirm.contains("GTD (" + Screens.text(R.id.op_btn_date) + ")"));
        Screens.type(R.id.op_pwd, "pass1234");
        Screens.tap("Confirm");
        Screens.waitFor("the result", 10000, () -> Screens.shows("ORDER Result"));
        assertTrue(Screens.text(R.id.orderinfo_message), Screens.text(R.id.orderinfo_message).matches("Order R\\d+ submitted\\. Filled at 1\\d\\.\\d+\\."));
        Screens.tap("OK");
        Screens.waitFor("the order book", 20000, () -> Screens.shows("12.000"));
        assertTrue(Screens.shows("F") && Screens.shows("GTD"));
    }

    @Test
    public void depthPriceOpensTheTicketAtThatPriceAndSide() throws Exception {
        Login login = Screens.logIn();
        login.findViewById(R.id.bottomNavMenu4).performClick();
        Screens.waitFor("HRT", 20000, () -> Screens.shows("HRT"));
        Screens.tap("HRT");
        Screens.waitFor("the action sheet", 5000, () -> Screens.shows("Depth"));
        Screens.tap("Depth");
        Screens.waitFor("the depth", 20000, () -> Screens.shows("Bid Qty"));
        // The best ask: a buy at that price.
        Screens.waitFor("the depth's prices", 10000, () -> firstCellUnder(login.findViewById(R.id.main_reservedView), "Ask (Queue)") != null);
        android.widget.TextView ask = firstCellUnder(login.findViewById(R.id.main_reservedView), "Ask (Queue)");
        // The price, then the orders at that price in brackets.
        String price = ask.getText().toString().replaceAll(" \\(\\d+\\)$", "");
        Screens.tap(ask);
        Screens.waitFor("the order ticket", 20000, () -> Screens.shows("Submit"));
        assertEquals(Double.parseDouble(price), Double.parseDouble(Screens.text(R.id.op_price_basic)), 1e-9);
        assertTrue(((android.widget.CompoundButton) Screens.find("Buy")).isChecked());
    }

    @Test
    public void mistakesShowTheAppsOrTheServersMessageAndPlaceNothing() throws Exception {
        Login login = Screens.logIn();
        openTicket(login, "LCB", "Buy");
        // The ticket's own checks: an empty or zero quantity never reaches the server.
        for (String quantity : new String[]{"", "0"}) {
            Screens.type(R.id.op_price_basic, "12.50");
            Screens.type(R.id.op_qty, quantity);
            Screens.tap("Submit");
            assertEquals("The quantity is not valid.", alert());
            assertFalse(Screens.shows("Checking order..."));
        }
        // The server's entry check: a price off the 0.01 step, a quantity off the lot, a value over the buy limit.
        String[][] refused = {
                {"12.505", "100", "The price 12.505 is not a multiple of the price step 0.01."},
                {"12.50", "150", "The quantity must be a multiple of the lot size 100."},
                {"12.50", "10000", "The order value of 125000.00 SGD exceeds your buy limit of "}};
        for (String[] order : refused) {
            Screens.type(R.id.op_price_basic, order[0]);
            Screens.type(R.id.op_qty, order[1]);
            Screens.tap("Submit");
            String message = alert();
            assertTrue(message, message.startsWith(order[2]));
            assertFalse(Screens.shows("Please confirm your Order:"));
        }
        // Confirmation: an empty password is the app's to refuse, a wrong one the server's.
        Screens.type(R.id.op_price_basic, "12.50");
        Screens.type(R.id.op_qty, "100");
        Screens.tap("Submit");
        Screens.waitFor("the confirmation", 10000, () -> Screens.shows("Please confirm your Order:"));
        Screens.tap("Confirm");
        assertEquals("Please enter your password.", alert());
        Screens.type(R.id.op_pwd, "wrong99");
        Screens.tap("Confirm");
        assertEquals("The password is incorrect.", alert());
        // The result screen tells the same, with no order number.
        assertEquals("The password is incorrect.", Screens.text(R.id.orderinfo_message));
    }

    @Test
    public void orderBookFiltersAndPagesPastOrdersAndARowOpensItsActions() throws Exception {
        Login login = Screens.logIn();
        openOrderBook(login);
        // The server's pages of past orders, newest first.
        Screens.tap(R.id.trades_btn_time);
        Screens.tap("Past");
        Screens.waitFor("the first page", 20000, () -> "1".equals(Screens.text(R.id.trades_text_page)));
        assertEquals(5, rows(login));
        Screens.tap(R.id.trades_btn_next);
        Screens.waitFor("the second page", 20000, () -> "2".equals(Screens.text(R.id.trades_text_page)));
        assertTrue(rows(login) >= 1 && rows(login) <= 5);
        assertTrue(Screens.shown(R.id.trades_btn_prev).isShown());

        // Filter: from 1 January 2024, Hong Kong, filled.
        Screens.tap(R.id.trades_btn_search);
        Screens.tap(R.id.tradesfilter_startfrom);
        Screens.waitFor("the calendar", 5000, () -> Screens.text(R.id.datepicker_btn_select) != null);
        Screens.<android.widget.DatePicker>shown(R.id.datepicker).updateDate(2024, 0, 1);
        Screens.tap(R.id.datepicker_btn_select);
        Screens.tap(R.id.tradesfilter_exchange);
        Screens.tap("Hong Kong Exchange");
        Screens.tap(R.id.tradesfilter_status);
        Screens.tap("Filled");
        Screens.tap(R.id.tradesfilter_btn_search);
        Screens.waitFor("the filtered book", 20000, () -> rows(login) == 1);
        assertTrue(Screens.shows("PRL") && Screens.shows("F"));

        // A row opens the order's actions.
        Screens.tap("PRL");
        Screens.waitFor("the action sheet", 5000, () -> Screens.shows("Order") && Screens.shows("Cancel"));
        assertFalse("a filled order is not amended", Screens.shows("Amend / Withdraw"));
    }

    @Test
    public void anOpenOrderIsAmendedThenWithdrawn() throws Exception {
        Login login = Screens.logIn();
        openOrderBook(login);
        showQueuedPastOrders();
        // The open buy of 1,000 MRP at 0.800: 600 instead (SGX orders amend only down without advanced amendment).
        Screens.tap("MRP");
        Screens.tap("Amend / Withdraw");
        Screens.waitFor("the amend screen", 20000, () -> Screens.shows("Amend Order") && Screens.shows("R1000003"));
        assertFalse("no price to amend", Screens.shown(R.id.orderupdate_field_qty).getRootView().findViewById(R.id.orderupdate_field_price).isShown());
        Screens.type(R.id.orderupdate_field_qty, "600");
        Screens.type(R.id.orderupdate_field_pwd, "pass1234");
        Screens.tap(R.id.orderupdate_btn_submit);
        confirmUpdate(login, "Order R1000003 amended.");
        Screens.waitFor("the amended order", 20000, () -> Screens.shows("600"));

        Screens.tap("MRP");
        Screens.tap("Amend / Withdraw");
        Screens.waitFor("the amend screen", 20000, () -> Screens.shows("Amend Order"));
        Screens.tap("Withdraw");
        Screens.type(R.id.orderupdate_field_pwd, "pass1234");
        Screens.tap(R.id.orderupdate_btn_submit);
        confirmUpdate(login, "Order R1000003 withdrawn.");
        // No longer queued.
        Screens.waitFor("the book without it", 20000, () -> !Screens.shows("MRP"));
    }

    // --- the user's steps

    /** The order book's filter: past orders from 1 January 2024 that are queued. */
    static void showQueuedPastOrders() throws Exception {
        Screens.tap(R.id.trades_btn_time);
        Screens.tap("Past");
        Screens.tap(R.id.trades_btn_search);
        Screens.tap(R.id.tradesfilter_startfrom);
        Screens.waitFor("the calendar", 5000, () -> Screens.text(R.id.datepicker_btn_select) != null);
        Screens.<android.widget.DatePicker>shown(R.id.datepicker).updateDate(2024, 0, 1);
        Screens.tap(R.id.datepicker_btn_select);
        Screens.tap(R.id.tradesfilter_status);
        Screens.tap("Queued");
        Screens.tap(R.id.tradesfilter_btn_search);
        Screens.waitFor("the queued orders", 20000, () -> Screens.shows("MRP"));
    }

    /** The update's confirmation, by password again, then its result, which must be the message. */
    static void confirmUpdate(Login login, String result) throws Exception {
        Screens.waitFor("the confirmation", 20000, () -> Screens.shows("Confirm"));
        Screens.type(R.id.op_pwd, "pass1234");
        Screens.tap("Confirm");
        Screens.waitFor("the update's result", 20000, () -> Screens.shows(result));
        Screens.tap("OK");
    }

    /** Menu, then Order Book in the drawer. */
    static void openOrderBook(Login login) throws Exception {
        login.findViewById(R.id.bottomNavMenu5).performClick();
        Screens.tap("Order Book");
        Screens.waitFor("the order book", 20000, () -> Screens.text(R.id.trades_btn_time) != null);
    }

    /** The rows the order book shows (one counter cell a row). */
    static int rows(Login login) {
        android.view.ViewGroup fixed = (android.view.ViewGroup) login.findViewById(R.id.trades_layout_fragmentcontainer)
                .findViewById(R.id.abstract_scroll_rows_fixed_recycler);
        return fixed == null || !fixed.isShown() ? 0 : fixed.getChildCount();
    }

    /** Waits for the app's alert, returns its message and taps its OK. */
    static String alert() throws Exception {
        Screens.waitFor("an alert", 10000, () -> Screens.text(R.id.alertview_textFieldAlertMessage) != null);
        String message = Screens.text(R.id.alertview_textFieldAlertMessage);
        Screens.tap(R.id.alertview_buttonAlertCenter);
        Screens.waitFor("the alert to close", 5000, () -> Screens.text(R.id.alertview_textFieldAlertMessage) == null);
        return message;
    }

    /** The first row's text in the column whose header shows the given text. */
    static android.widget.TextView firstCellUnder(android.view.View table, String header) {
        android.view.View head = Screens.find(table, header);
        int[] at = new int[2];
        head.getLocationOnScreen(at);
        android.widget.TextView best = null;
        int bestY = Integer.MAX_VALUE;
        for (android.widget.TextView cell : cells(table, new java.util.ArrayList<>())) {
            int[] where = new int[2];
            cell.getLocationOnScreen(where);
            if (Math.abs(where[0] - at[0]) < head.getWidth() / 2 && where[1] > at[1] && where[1] < bestY) {
                best = cell;
                bestY = where[1];
            }
        }
        return best;
    }

    private static java.util.List<android.widget.TextView> cells(android.view.View view, java.util.List<android.widget.TextView> out) {
        if (view.getId() == R.id.abstract_table_cell_maintextview && view.isShown()) {
            out.add((android.widget.TextView) view);
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                cells(((android.view.ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    /** Watchlist, the counter's row, Quote in its action sheet, then Buy or Sell in counter info. */
    static void openTicket(Login login, String code, String side) throws Exception {
        login.findViewById(R.id.bottomNavMenu4).performClick();
        Screens.waitFor(code, 20000, () -> Screens.shows(code));
        Screens.tap(code);
        Screens.waitFor("the action sheet", 5000, () -> Screens.shows("Quote"));
        Screens.tap("Quote");
        Screens.waitFor("counter info", 20000, () -> Screens.shows(side));
        Screens.tap(side);
        Screens.waitFor("the order ticket", 20000, () -> Screens.shows("Submit") && Screens.text(R.id.buy_limit_value) != null
                && !Screens.text(R.id.buy_limit_value).isEmpty());
    }
}
