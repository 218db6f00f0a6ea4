/*
 * Logs in as DEMO01, opens the drawer entries labelled 51, 52, 53, 54 and 58, and checks the
 * portfolio tables by the text their cells show. Each test first waits with Host.waitForWithClock
 * until the codes or labels it needs are on screen, because the tables fill in after the screen
 * opens. cells() flattens a table's cell texts in child order, and number() turns a shown figure
 * into a double so that the test can recompute values. Picks on the exchange, account and
 * payment-type buttons then narrow the rows, and the waits check which codes stay or go.
 */
package com.gartador.stocktrader.ui.isl.main;

import static com.gartador.stocktrader.Host.pick;
import static com.gartador.stocktrader.ui.isl.main.UserSteps.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.gartador.stocktrader.AppTest;
import com.gartador.stocktrader.Host;
import com.gartador.stocktrader.ui.utils.LoadMoreView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import sg.com.utrade.androidapp.R;

/** The portfolio jobs, from the drawer of the logged-in demo user against the stand-in broker. */
@RunWith(RobolectricTestRunner.class)
public class PortfolioJobsTest extends AppTest {

    /** The main texts of a scroll table's cells: the fixed column, then the movable ones, row by row. */
    private static List<String> cells(View table, int id) {
        // Only the children the container holds now are read, so rows that are not laid out are
        // missing. The list is flat, so callers must know how many cells make up a row.
        List<String> texts = new ArrayList<>();
        ViewGroup recycler = table.findViewById(id);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            // Each child must contain the main text view; otherwise findViewById gives null and
            // getText throws.
            texts.add(String.valueOf(((android.widget.TextView) recycler.getChildAt(i)
                    .findViewById(R.id.abstract_table_cell_maintextview)).getText()));
        }
        return texts;
    }

    private static double number(String text) {
        // Removes grouping commas, so "4,020" becomes 4020.0. Text such as "--" throws
        // NumberFormatException and fails the test.
        return Double.parseDouble(text.replace(",", ""));
    }

    @Test
    @Config(qualifiers = "w600dp")
    public void unrealisedProfitIsValuedAtTheLastPriceAndFilteredByExchangeAndPaymentType() throws Exception {
        MainController main = Host.logIn("DEMO01");
        Host.tapDrawer(main, "51");
        Host.waitForWithClock("the holdings", 20000, () -> shows(main, "LCB") && shows(main, "PRL"));
        View table = main.getView().findViewById(R.id.portfolio_fragmentcontainer);
        List<String> codes = cells(table, R.id.abstract_scroll_rows_fixed_recycler);
        List<String> values = cells(table, R.id.abstract_scroll_rows_movable_recycler);
        // The fixed column holds one cell per row and the movable part holds five, so a row's
        // values start at row * 5. For example, row 1 reads values 5 to 9.
        int row = codes.indexOf("LCB");
        // Qty, Avg Cost, Last, Mkt Value, P/L
        double qty = number(values.get(row * 5));
        double wac = number(values.get(row * 5 + 1));
        double last = number(values.get(row * 5 + 2));
        // The market value must equal qty × last within 0.01. For example, 1,500 at 13.40 gives
        // 20,100.
        assertEquals(qty * last, number(values.get(row * 5 + 3)), 0.01);
        // The looser tolerance allows for the shown average cost being rounded, an error that is
        // multiplied by the quantity.
        assertEquals(qty * (last - wac), number(values.get(row * 5 + 4)), 1);

        pick(main.getView().findViewById(R.id.portfolio_button_exchange), "Hong Kong Exchange");
        // Both conditions are needed: LCB gone shows the filter took effect, and PRL still shown
        // shows the table did not simply empty.
        Host.waitForWithClock("the HKG holdings only", 20000, () -> !shows(main, "LCB") && shows(main, "PRL"));

        // Every account (the margin account's market order filled today); the payment type choice is shown on a
        // screen wider than 480dp
        pick(main.getView().findViewById(R.id.portfolio_button_exchange), main.getString(R.string.S_ALL));
        pick(main.getView().findViewById(R.id.portfolio_button_account), main.getString(R.string.S_ALL_ACCOUNTS));
        Host.waitForWithClock("the holdings of every account", 20000, () -> shows(main, "LCB") && shows(main, "MRP"));
        pick(main.getView().findViewById(R.id.portfolio_button_paymode), "Margin");
        // Only MRP may remain once the payment type is Margin.
        Host.waitForWithClock("the margin holdings only", 20000, () -> shows(main, "MRP") && !shows(main, "LCB") && !shows(main, "PRL"));
    }

    @Test
    public void realisedProfitOfTheSharesSold() throws Exception {
        MainController main = Host.logIn("DEMO01");
        Host.tapDrawer(main, "58");
        Host.waitForWithClock("the sold holdings", 20000, () -> shows(main, "LCB") && shows(main, "HRT"));
        // 300 sold at 13.40 against the average cost of the 1,500 bought (12.8833): 4,020 in, 155 profit; all 1,000 HRT
        // bought at 2.30 sold at 2.47: 2,470 in, 170 profit
        List<String> values = cells(main.getView().findViewById(R.id.portfolio_fragmentcontainer),
                R.id.abstract_scroll_rows_movable_recycler);
        // Matches exact shown strings, thousands separators included. The message lists every cell
        // when it fails.
        assertTrue(values.toString(), values.contains("300") && values.contains("4,020") && values.contains("155")
                && values.contains("1,000") && values.contains("2,470") && values.contains("170"));
    }

    @Test
    public void custodyBalanceLoadsTheNextPageFromItsFooter() throws Exception {
        MainController main = Host.logIn("DEMO01");
        Host.tapDrawer(main, "52");
        Host.waitForWithClock("the first page", 20000, () -> shows(main, "LCB"));
        // Proves PRL is not on the first page; without this check, the later wait for PRL could
        // pass without the footer doing anything.
        assertFalse(shows(main, "PRL"));
        // Returns null when no LoadMoreView exists, and the next wait would then throw.
        LoadMoreView footer = ScreenSteps.find(main.getView().findViewById(R.id.portfolio_fragmentcontainer), LoadMoreView.class);
        // Waits for the footer to become visible, because a click on a hidden footer would not
        // load the page.
        Host.waitForWithClock("the footer", 5000, () -> footer.getVisibility() == View.VISIBLE);
        footer.performClick();
        // LCB must still be shown, so the second page is added below the first rather than
        // replacing it.
        Host.waitForWithClock("the second page", 20000, () -> shows(main, "LCB") && shows(main, "PRL"));
    }

    @Test
    public void marginValuationOfTheChosenAccount() throws Exception {
        MainController main = Host.logIn("DEMO01");
        Host.tapDrawer(main, "53");
        Host.waitForWithClock("the valuation", 20000, () -> shows(main, "Lion City Bank"));
        pick(main.getView().findViewById(R.id.mv_button_acct), "0123457");
        // Waits for the old account's rows to be gone as well as the new ones to appear, so the
        // check cannot read a half-switched screen.
        Host.waitForWithClock("the margin account's valuation", 20000, () -> shows(main, "Merlion Property REIT") && !shows(main, "Lion City Bank"));
        assertTrue(shows(main, "Ledger Balance"));
    }

    @Test
    public void outstandingTradesOfTheChosenAccount() throws Exception {
        MainController main = Host.logIn("DEMO01");
        Host.tapDrawer(main, "54");
        Host.waitForWithClock("the table", 20000, () -> shows(main, "Overall Total"));
        pick(main.getView().findViewById(R.id.portfolio_button_account), "0123457");
        Host.waitForWithClock("today's trade of the margin account", 20000, () -> shows(main, "MRP"));
        List<String> values = cells(main.getView().findViewById(R.id.portfolio_fragmentcontainer),
                R.id.abstract_scroll_rows_movable_recycler);
        assertTrue(values.toString(), values.contains("Bought") && values.contains("2,000"));
        // On failure, the message dumps the texts of the whole screen.
        assertTrue(UserSteps.screen(main).toString(), shows(main, "Total Buy"));
    }
}
