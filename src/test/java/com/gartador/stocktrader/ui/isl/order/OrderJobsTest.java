package com.gartador.stocktrader.ui.isl.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.gartador.stocktrader.AppTest;
import com.gartador.stocktrader.Host;
import com.gartador.stocktrader.ui.isl.main.Login;
import com.gartador.stocktrader.ui.isl.main.ScreenSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import sg.com.utrade.androidapp.R;

/**
 * The order jobs, from the launcher against the stand-in broker: placing orders, the ticket's checks and
 * the server's refusals, the order book, amending and withdrawing, the fee calculator.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class OrderJobsTest extends AppTest {

    @Test
    public void buyFromCounterInfoIsConfirmedWithThePasswordAndQueuesInTheOrderBook() throws Exception {
        Login login = Screens.logIn();
        openTicket(login, "LCB", "Buy");
        // The quote rows show at their own size: the ticket's max text size is a ceiling, not the size.
        for (int row : new int[] {R.id.orderticket_counter_open, R.id.orderticket_counter_bid, R.id.orderticket_counter_ask}) {
            TextView shown = Screens.shown(row);
            assertTrue(shown.getText() + ": " + shown.getTextSize() + "px", shown.getHeight() > 0 && shown.getTextSize() < 100);
        }
        // The account's limits as the server computes them (cash less open buys; holdings' value).
        assertTrue(Screens.text(R.id.buy_limit_value).matches("\\d+\\.\\d\\d"));
        assertTrue(Screens.text(R.id.sell_limit_value).matches("\\d+\\.\\d\\d"));
        Screens.type(R.id.op_price_basic, "12.50");
        Screens.type(R.id.op_qty, "200");
        Screens.tap("Submit");
        Host.waitForWithClock("the confirmation", 10000, () -> Screens.shows("Please confirm your Order:"));
        String confirm = Host.texts(login.findViewById(R.id.orderinfo_grid)).toString();
        assertTrue(confirm, confirm.contains("LCB:SGX") && confirm.contains("Buy") && confirm.contains("12.50")
                && confirm.contains("200") && confirm.contains("2,500 (SGD)"));
        Screens.type(R.id.op_pwd, "pass1234");
        Screens.tap("Confirm");
        Host.waitForWithClock("the result", 10000, () -> Screens.shows("ORDER Result"));
        String ref = Screens.text(R.id.orderinfo_message).replaceAll("Order (R\\d+) submitted\\.", "$1");
        assertTrue(ref, ref.matches("R\\d+"));

        Screens.tap("OK");
        Host.waitForWithClock("the order book", 20000, () -> Screens.shows("12.500"));
        assertEquals("Order Book", Screens.text(R.id.main_textview_menuheader));
        assertTrue(Screens.shows("Q"));
        Host.screenshot(login, "OrderJobsTest-book");
    }

    @Test
    public void sellFromTheBottomBarGoodTillDateFillsAtTheMarket() throws Exception {
        Login login = Screens.logIn();
        login.findViewById(R.id.bottomNavMenu3).performClick();
        Host.waitForWithClock("the empty ticket", 10000, () -> Screens.shows("Order Ticket"));
        Screens.type(R.id.addct_searchbar, "LCB");
        Host.waitForWithClock("the search result", 10000, () -> Screens.shows("LCB:SGX"));
        Screens.tap("LCB:SGX");
        Host.waitForWithClock("the LCB ticket", 10000, () -> Screens.shows("Lion City Bank\nLCB:SGX") && Screens.shows("Submit"));
        Screens.tap("Sell");
        Screens.tap("Time in force");
        Host.waitForWithClock("the validities", 5000, () -> Screens.shows("Validity"));
        Screens.tap(R.id.op_btn_validity);
        Screens.tap("GTD");
        Host.waitForWithClock("the date", 5000, () -> Screens.text(R.id.op_btn_date) != null);
        // A limit below the market sells at once at the market's price.
        Screens.type(R.id.op_price_basic, "12.00");
        Screens.type(R.id.op_qty, "100");
        Screens.tap("Submit");
        Host.waitForWithClock("the confirmation", 10000, () -> Screens.shows("Please confirm your Order:"));
        String confirm = Host.texts(login.findViewById(R.id.orderinfo_grid)).toString();
        assertTrue(confirm, confirm.contains("Sell") && confirm.contains("GTD (" + Screens.text(R.id.op_btn_date) + ")"));
        Screens.type(R.id.op_pwd, "pass1234");
        Screens.tap("Confirm");
        Host.waitForWithClock("the result", 10000, () -> Screens.shows("ORDER Result"));
        assertTrue(Screens.text(R.id.orderinfo_message), Screens.text(R.id.orderinfo_message).matches("Order R\\d+ submitted\\. Filled at 1\\d\\.\\d+\\."));
        Screens.tap("OK");
        Host.waitForWithClock("the order book", 20000, () -> Screens.shows("12.000"));
        assertTrue(Screens.shows("F") && Screens.shows("GTD"));
    }

    @Test
    public void stopSellWaitsInTheBookUntilItsStopPrice() throws Exception {
        Login login = Screens.logIn();
        searchTicket("LCB");
        Screens.tap("Sell");
        Screens.tap("Stop");
        Host.waitForWithClock("the stop fields", 5000, () -> Screens.shows("Stop based on"));
        // A stop 0.40 under the last price, then a limit 0.10 under the stop.
        double last = Double.parseDouble(Screens.text(R.id.orderticket_counter_last));
        String stop = String.format(java.util.Locale.ROOT, "%.2f", last - 0.40);
        String limit = String.format(java.util.Locale.ROOT, "%.2f", last - 0.50);
        Screens.type(R.id.op_price_stop, stop);
        Screens.type(R.id.op_price_basic, limit);
        Screens.type(R.id.op_qty, "100");
        Screens.tap("Submit");
        Host.waitForWithClock("the confirmation", 10000, () -> Screens.shows("Please confirm your Order:"));
        String confirm = Host.texts(login.findViewById(R.id.orderinfo_grid)).toString();
        assertTrue(confirm, confirm.contains("Stop price") && confirm.contains(stop));
        Screens.type(R.id.op_pwd, "pass1234");
        Screens.tap("Confirm");
        Host.waitForWithClock("the result", 10000, () -> Screens.shows("ORDER Result"));
        // Not filled: the last price is above the stop.
        assertTrue(Screens.text(R.id.orderinfo_message), Screens.text(R.id.orderinfo_message).matches("Order R\\d+ submitted\\."));
        Screens.tap("OK");
        Host.waitForWithClock("the order book", 20000, () -> Screens.shows(limit + "0"));
        assertTrue(Screens.shows("Q"));
    }

    @Test
    public void aShortSellIsPlacedOnceTheAgreementIsAcceptedAndListedAsAShortSell() throws Exception {
        // SHORT01's account and SGX are marked for short selling; the account holds no LCB.
        Login login = (Login) Host.logIn("SHORT01").getActivity();
        Screens.on(login);
        searchTicket("LCB");
        Screens.tap("Short Sell");
        Screens.type(R.id.op_price_basic, "14.00");
        Screens.type(R.id.op_qty, "100");
        // The check asks for the agreement: Decline places nothing, Accept goes on to the confirmation.
        for (int button : new int[]{R.id.termcond_btn_decline, R.id.termcond_btn_accept}) {
            Screens.tap("Submit");
            Host.waitForWithClock("the agreement", 10000, () -> login.findViewById(R.id.termcond_web) != null);
            if (button == R.id.termcond_btn_decline) {
                login.findViewById(button).performClick();
                Host.waitForWithClock("the ticket", 10000, () -> login.findViewById(R.id.termcond_web) == null);
                assertFalse(Screens.shows("Please confirm your Order:"));
            } else {
                Host.acceptTerms(login);
            }
        }
        Host.waitForWithClock("the confirmation", 10000, () -> Screens.shows("Please confirm your Order:"));
        Screens.type(R.id.op_pwd, "pass1234");
        Screens.tap("Confirm");
        Host.waitForWithClock("the order placed", 10000, () -> Screens.shows("ORDER Result")
                && Screens.text(R.id.orderinfo_message).matches("Order R\\d+ submitted\\."));
        Screens.tap("OK");
        // Listed as a short sell in the order book and in the order's detail.
        Host.waitForWithClock("the order book", 20000, () -> Screens.shows("14.000"));
        assertTrue(Screens.shows("Short Sell"));
        Screens.tap("LCB");
        Host.waitForWithClock("the action sheet", 5000, () -> Screens.shows("Order"));
        Screens.tap("Order");
        Host.waitForWithClock("the order's detail", 20000, () -> Screens.shows("Order No."));
        java.util.List<String> detail = Host.texts(Screens.shown(R.id.orderdetail_grid_basic));
        assertEquals(detail.toString(), "Short Sell", detail.get(detail.indexOf("Side") + 1));
        // Agreed once: a plain Sell (the detail's) beyond the holdings passes the check, and the submit refuses it.
        Screens.tap("Sell");
        Host.waitForWithClock("the LCB ticket", 10000, () -> Screens.shows("Submit") && Screens.shows("Lion City Bank\nLCB:SGX"));
        Screens.type(R.id.op_price_basic, "14.00");
        Screens.type(R.id.op_qty, "100");
        Screens.tap("Submit");
        Host.waitForWithClock("the confirmation", 10000, () -> Screens.shows("Please confirm your Order:"));
        Screens.type(R.id.op_pwd, "pass1234");
        Screens.tap("Confirm");
        assertEquals("You hold 0 LCB that you can sell in account 2823456.", alert());
    }

    @Test
    public void depthPriceOpensTheTicketAtThatPriceAndSide() throws Exception {
        Login login = Screens.logIn();
        login.findViewById(R.id.bottomNavMenu4).performClick();
        Host.waitForWithClock("HRT", 20000, () -> Screens.shows("HRT"));
        Screens.tap("HRT");
        Host.waitForWithClock("the action sheet", 5000, () -> Screens.shows("Depth"));
        Screens.tap("Depth");
        Host.waitForWithClock("the depth", 20000, () -> Screens.shows("Bid Qty"));
        // The best ask: a buy at that price.
        Host.waitForWithClock("the depth's prices", 10000, () -> firstCellUnder(login.findViewById(R.id.main_reservedView), "Ask (Queue)") != null);
        android.widget.TextView ask = firstCellUnder(login.findViewById(R.id.main_reservedView), "Ask (Queue)");
        // The price, then the orders at that price in brackets.
        String price = ask.getText().toString().replaceAll(" \\(\\d+\\)$", "");
        Host.tap(ask);
        Host.waitForWithClock("the order ticket", 20000, () -> Screens.shows("Submit"));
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
        Host.waitForWithClock("the confirmation", 10000, () -> Screens.shows("Please confirm your Order:"));
        Screens.tap("Confirm");
        assertEquals("Please enter your password.", alert());
        Screens.type(R.id.op_pwd, "wrong99");
        Screens.tap("Confirm");
        assertEquals("The password is incorrect.", alert());
        // The result screen tells the same, with no order number.
        assertEquals("The password is incorrect.", Screens.text(R.id.orderinfo_message));
    }

    @Test
    public void anE2eeUserConfirmsWithTheRightPinOnly() throws Exception {
        // E2E01's PIN goes encrypted (E2E_PWD), as at its log-in.
        Screens.on(Host.logIn("E2E01").getActivity());
        searchTicket("LCB");
        Screens.tap("Buy");
        Screens.type(R.id.op_price_basic, "12.50");
        Screens.type(R.id.op_qty, "100");
        for (String pin : new String[]{"wrong99", "pass1234"}) {
            Screens.tap("Submit");
            Host.waitForWithClock("the confirmation", 10000, () -> Screens.shows("Please confirm your Order:"));
            Screens.type(R.id.op_pwd, pin);
            Screens.tap("Confirm");
            Host.waitForWithClock("the result", 10000, () -> Screens.shows("ORDER Result"));
            if (pin.startsWith("wrong")) {
                assertEquals("The password is incorrect.", alert());
                Screens.tap("OK");
            }
        }
        assertTrue(Screens.text(R.id.orderinfo_message), Screens.text(R.id.orderinfo_message).matches("Order R\\d+ submitted\\."));
    }

    @Test
    public void orderBookFiltersAndPagesPastOrdersAndARowOpensItsActions() throws Exception {
        Login login = Screens.logIn();
        openOrderBook(login);
        // The server's pages of past orders, newest first.
        Screens.tap(R.id.trades_btn_time);
        Screens.tap("Past");
        Host.waitForWithClock("the first page", 20000, () -> "1".equals(Screens.text(R.id.trades_text_page)));
        assertEquals(5, rows(login));
        Screens.tap(R.id.trades_btn_next);
        Host.waitForWithClock("the second page", 20000, () -> "2".equals(Screens.text(R.id.trades_text_page)));
        assertTrue(rows(login) >= 1 && rows(login) <= 5);
        assertTrue(Screens.shown(R.id.trades_btn_prev).isShown());
        // Each paging button shows the picture of its own action, with its word.
        android.widget.ImageButton prev = Screens.shown(R.id.trades_btn_prev);
        assertSame("the Previous picture", prev.getContext().getDrawable(R.drawable.ic_button_previous).getConstantState(), prev.getDrawable().getConstantState());

        // Filter: from 1 January 2024, Hong Kong, filled.
        filterFrom2024("Hong Kong Exchange", "Filled");
        Host.waitForWithClock("the filtered book", 20000, () -> rows(login) == 1);
        assertTrue(Screens.shows("PRL") && Screens.shows("F"));

        // A row opens the order's actions.
        Screens.tap("PRL");
        Host.waitForWithClock("the action sheet", 5000, () -> Screens.shows("Order") && Screens.shows("Cancel"));
        assertFalse("a filled order is not amended", Screens.shows("Amend / Withdraw"));
    }

    @Test
    public void anOpenOrderIsAmendedThenWithdrawn() throws Exception {
        Login login = Screens.logIn();
        openOrderBook(login);
        showQueuedPastOrders();
        // The open buy of 1,000 MRP at 0.800: 600 at 0.795 instead (SGX offers price amendment at login).
        Screens.tap("MRP");
        Screens.tap("Amend / Withdraw");
        Host.waitForWithClock("the amend screen", 20000, () -> Screens.shows("Amend Order") && Screens.shows("R1000003"));
        Screens.type(R.id.orderupdate_field_qty, "600");
        Screens.type(R.id.orderupdate_field_price, "0.795");
        Screens.type(R.id.orderupdate_field_pwd, "pass1234");
        Screens.tap(R.id.orderupdate_btn_submit);
        // Once the order's detail has come, a new SGX price first tells that the order is not forced.
        Host.waitForWithClock("the confirmation", 20000, () -> Screens.shows("Please confirm your Amend Order:"));
        if (Screens.text(R.id.alertview_textFieldAlertMessage) != null) {
            assertEquals("The order will not be forced.", alert());
        }
        confirmUpdate(login, "Order R1000003 amended.");
        Host.waitForWithClock("the amended order", 20000, () -> Screens.shows("600") && Screens.shows("0.795"));

        Screens.tap("MRP");
        Screens.tap("Amend / Withdraw");
        Host.waitForWithClock("the amend screen", 20000, () -> Screens.shows("Amend Order"));
        Screens.tap("Withdraw");
        Screens.type(R.id.orderupdate_field_pwd, "pass1234");
        Screens.tap(R.id.orderupdate_btn_submit);
        confirmUpdate(login, "Order R1000003 withdrawn.");
        // No longer queued.
        Host.waitForWithClock("the book without it", 20000, () -> !Screens.shows("MRP"));
    }

    @Test
    public void calculatorShowsTheFeesAndProfitTheServerComputes() throws Exception {
        Login login = Screens.logIn();
        // What comes back for the user's input, as the broker's trace of the wire shows it.
        String wire = Host.brokerTrace(trace -> {
            login.findViewById(R.id.bottomNavMenu5).performClick();
            Screens.tap("More");
            Screens.tap("Fee Calculator");
            // The screen's own first query (no prices) has been answered.
            Host.waitForWithClock("the calculator", 20000, () -> Screens.text(R.id.mkt_exchange) != null && Screens.shows("SGD")
                    && trace.toString().contains("broker: DIMT_Calculator.jsp"));
            Host.pause(500);
            Screens.type(R.id.buyPricePM, "2.00");
            Screens.type(R.id.sellPricePM, "2.50");
            Screens.type(R.id.quantityPM, "10000");
            ScreenSteps.assertWhole((android.view.ViewGroup) Screens.shown(R.id.btnCalculate).getParent());
            Screens.tap(R.id.btnCalculate);
            Host.waitForWithClock("the result", 20000, () -> Screens.text(R.id.profitValue) != null && !Screens.text(R.id.profitValue).isEmpty());
        });
        java.util.regex.Matcher traced = java.util.regex.Pattern.compile("broker: DIMT_Calculator\\.jsp .*buyprice=2\\.0+[,}].* -> 200 (\\{.*)")
                .matcher(wire);
        assertTrue(wire, traced.find());
        org.json.JSONObject reply = new org.json.JSONObject(traced.group(1));
        assertEquals(reply.getJSONObject("summary").getString("profit") + " (" + reply.getJSONObject("summary").getString("profit_perc") + "%)",
                Screens.text(R.id.profitValue));
        assertEquals("Profit/Loss", Screens.text(R.id.profitLabel));
        // Each fee of a side on its row, in the order they came.
        for (String[] side : new String[][]{{"Buy", String.valueOf(R.id.resultBuyCalculator)}, {"Sell", String.valueOf(R.id.resultSellCalculator)}}) {
            org.json.JSONArray fees = reply.getJSONObject(side[0]).getJSONArray("fees");
            android.view.ViewGroup rows = Screens.shown(Integer.parseInt(side[1]));
            assertEquals(fees.length(), rows.getChildCount());
            for (int i = 0; i < fees.length(); i++) {
                assertTrue(side[0] + " " + fees.get(i), Host.texts(rows.getChildAt(i)).contains(fees.getJSONObject(i).getString("value")));
            }
        }
    }

    @Test
    public void priceButtonsStepByTheTickOfTheCountersPriceRange() throws Exception {
        Screens.logIn();
        // SGX ticks: 0.005 for prices up to 1.00 (MRP trades near 0.865), 0.01 above (LCB near 13).
        String[][] steps = {{"LCB", "12.50", "plus", "12.510"}, {"LCB", "12.50", "minus", "12.490"},
                {"MRP", "0.860", "plus", "0.865"}, {"MRP", "0.860", "minus", "0.855"}};
        for (String[] step : steps) {
            if (Screens.text(R.id.orderticket_header_text) == null || !Screens.text(R.id.orderticket_header_text).contains(step[0])) {
                searchTicket(step[0]);
            }
            Screens.type(R.id.op_price_basic, step[1]);
            Host.tap(Screens.shown(R.id.op_price_basic).findViewById(step[2].equals("plus") ? R.id.plusminus_plus : R.id.plusminus_minus));
            assertEquals(step[0] + " " + step[1] + " " + step[2], step[3], Screens.text(R.id.op_price_basic));
        }
    }

    @Test
    public void orderTypesAndValiditiesFollowTheMarketAndTab() throws Exception {
        Screens.logIn();
        // Singapore: limit orders for the day on the Basic tab; limit or market orders, for the day or until a date,
        // on the Time in force tab.
        searchTicket("LCB");
        assertEquals(java.util.Arrays.asList("Limit"), choices(R.id.op_btn_ordertype));
        Screens.tap("Limit");
        Screens.tap("Time in force");
        Host.waitForWithClock("the validities", 5000, () -> Screens.shows("Validity"));
        assertEquals(java.util.Arrays.asList("Limit", "Market"), choices(R.id.op_btn_ordertype));
        Screens.tap("Market");
        assertFalse("a market order has no price", Screens.shown(R.id.op_qty).getRootView().findViewById(R.id.op_price_basic).isShown());
        assertEquals(java.util.Arrays.asList("Day", "GTD"), choices(R.id.op_btn_validity));
        Screens.tap("Day");
        // Hong Kong: limit orders for the day, no Time in force tab.
        searchTicket("PRL");
        assertEquals(java.util.Arrays.asList("Limit"), choices(R.id.op_btn_ordertype));
        Screens.tap("Limit");
        assertFalse(Screens.shows("Time in force"));
    }

    // --- the user's steps

    /** Bottom bar Buy/Sell (or the search of an open ticket): the counter found by its code. */
    public static void searchTicket(String code) throws Exception {
        if (!Screens.shows("Submit")) {
            ((Login) Screens.shown(R.id.bottomNavMenu3).getContext()).findViewById(R.id.bottomNavMenu3).performClick();
            Host.waitForWithClock("the empty ticket", 10000, () -> Screens.shows("Order Ticket"));
        } else {
            Screens.tap(R.id.searchCounterField);
        }
        Screens.type(R.id.addct_searchbar, code);
        Screens.tap(code + (code.equals("PRL") ? ":HKG" : ":SGX"));
        Host.waitForWithClock("the " + code + " ticket", 10000, () -> Screens.shows("Submit") && Screens.text(R.id.orderticket_header_text) != null
                && Screens.text(R.id.orderticket_header_text).endsWith(code + (code.equals("PRL") ? ":HKG" : ":SGX")));
        // Its prices have come (the last done fills the price and sets the price steps).
        Host.waitForWithClock("the " + code + " prices", 10000, () -> Screens.text(R.id.orderticket_counter_last).matches("[\\d.,]+"));
        Host.pause(200);
    }

    /** The rows of a ticket's drop-down (left open for the next tap to choose one). */
    static java.util.List<String> choices(int button) throws Exception {
        Screens.tap(button);
        Host.pause(300);
        java.util.List<android.view.View> windows = Screens.roots();
        java.util.List<String> rows = Host.texts(windows.get(windows.size() - 1));
        rows.removeIf(String::isEmpty);
        return rows;
    }

    /** The order book's past orders from 1 January 2024 that are queued. */
    static void showQueuedPastOrders() throws Exception {
        Screens.tap(R.id.trades_btn_time);
        Screens.tap("Past");
        filterFrom2024(null, "Queued");
        Host.waitForWithClock("the queued orders", 20000, () -> Screens.shows("MRP"));
    }

    /** The order book's filter: orders from 1 January 2024, of the exchange (null: all) and status chosen. */
    static void filterFrom2024(String exchange, String status) throws Exception {
        Screens.tap(R.id.trades_btn_search);
        Screens.tap(R.id.tradesfilter_startfrom);
        Host.waitForWithClock("the calendar", 5000, () -> Screens.text(R.id.datepicker_btn_select) != null);
        Screens.<android.widget.DatePicker>shown(R.id.datepicker).updateDate(2024, 0, 1);
        Screens.tap(R.id.datepicker_btn_select);
        if (exchange != null) {
            Screens.tap(R.id.tradesfilter_exchange);
            Screens.tap(exchange);
        }
        Screens.tap(R.id.tradesfilter_status);
        Screens.tap(status);
        Screens.tap(R.id.tradesfilter_btn_search);
    }

    /** The update's confirmation, by password again, then its result, which must be the message. */
    static void confirmUpdate(Login login, String result) throws Exception {
        Host.waitForWithClock("the confirmation", 20000, () -> Screens.shows("Confirm"));
        Screens.type(R.id.op_pwd, "pass1234");
        Screens.tap("Confirm");
        Host.waitForWithClock("the update's result", 20000, () -> Screens.shows(result));
        Screens.tap("OK");
    }

    /** Menu, then Order Book in the drawer. */
    static void openOrderBook(Login login) throws Exception {
        login.findViewById(R.id.bottomNavMenu5).performClick();
        Screens.tap("Order Book");
        Host.waitForWithClock("the order book", 20000, () -> Screens.text(R.id.trades_btn_time) != null);
    }

    /** The rows the order book shows (one counter cell a row). */
    static int rows(Login login) {
        android.view.ViewGroup fixed = (android.view.ViewGroup) login.findViewById(R.id.trades_layout_fragmentcontainer)
                .findViewById(R.id.abstract_scroll_rows_fixed_recycler);
        return fixed == null || !fixed.isShown() ? 0 : fixed.getChildCount();
    }

    /** Waits for the app's alert, returns its message and taps its OK. */
    static String alert() throws Exception {
        String message = Host.waitForAlert("an alert");
        Host.tapAlert(R.id.alertview_buttonAlertCenter);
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
        Host.waitForWithClock(code, 20000, () -> Screens.shows(code));
        Screens.tap(code);
        Host.waitForWithClock("the action sheet", 5000, () -> Screens.shows("Quote"));
        Screens.tap("Quote");
        Host.waitForWithClock("counter info", 20000, () -> Screens.shows(side));
        Screens.tap(side);
        Host.waitForWithClock("the order ticket", 20000, () -> Screens.shows("Submit") && Screens.text(R.id.buy_limit_value) != null
                && !Screens.text(R.id.buy_limit_value).isEmpty());
    }
}
