/*
 * Exercises the account screens reached from the drawer. Each test logs in as one of several demo
 * users and opens a screen by its drawer code, such as "62" for adding holdings or "43" for
 * statements. Helpers fill the add-holdings form field by field and pick dates from the calendar.
 * Checks wait for alert texts, for strings on screen, or, for statements, for the started view
 * intent and the bytes behind its URI. The add-holdings test relies on one form view being reused
 * across several submissions, so field values carry over between them.
 */
package com.gartador.stocktrader.ui.isl.main;

import static com.gartador.stocktrader.Host.pick;
import static com.gartador.stocktrader.Host.searchCounter;
import static com.gartador.stocktrader.ui.isl.main.UserSteps.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.gartador.stocktrader.AppTest;
import com.gartador.stocktrader.Host;
import com.gartador.stocktrader.ui.entity.Menu;
import com.gartador.stocktrader.ui.utils.SLPlusMinusTextView;
import com.gartador.stocktrader.ui.utils.SLSwitch;

import app.core.LanguageManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sg.com.utrade.androidapp.R;

/** The account jobs, from the drawer of the logged-in demo user against the stand-in broker. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends AppTest {

    /** Opens the add-holdings form and picks the counter. */
    private static View holdingForm(MainController main, String code) throws Exception {
        // Drawer code "62" opens the add-holdings form.
        Host.tapDrawer(main, "62");
        return pickCounter(main, code);
    }

    /** Picks the counter on the add-holdings form. */
    private static View pickCounter(MainController main, String code) throws Exception {
        // The Add button showing up is taken as the sign that the form is built.
        Host.waitForWithClock("the form", 20000, () -> main.getView().findViewById(R.id.addct_btn_add) != null);
        View form = main.getView();
        ((SLPlusMinusTextView) form.findViewById(R.id.addct_text_counter)).editText.performClick();
        // Tapping the counter field opens the search bar, and the row "<code>:SGX" is picked from
        // the results.
        searchCounter(form.findViewById(R.id.addct_searchbar), code, code + ":SGX");
        return form;
    }

    /** Types the quantity and the price and taps Submit. */
    private static void submit(View form, String quantity, String price) {
        ((SLPlusMinusTextView) form.findViewById(R.id.addct_text_qty)).editText.setText(quantity);
        ((SLPlusMinusTextView) form.findViewById(R.id.addct_text_price)).editText.setText(price);
        // Fees are not touched here, so whatever the fees field already holds is sent with the
        // submission.
        form.findViewById(R.id.addct_btn_add).performClick();
    }

    @Test
    public void holdingsAddedByHandJoinThePortfolioAtTheirCost() throws Exception {
        MainController main = Host.logIn("DEMO01");
        View form = holdingForm(main, "MRP");
        // The fees count in the cost: 1,000 at 0.85 with 15.00 in fees
        ((SLPlusMinusTextView) form.findViewById(R.id.addct_text_fees)).editText.setText("15");
        // The cost is 1,000 × 0.85 = 850, plus 15 in fees, which makes 865, or 0.8650 a share.
        submit(form, "1000", "0.85");
        Host.waitForWithClock("the server's answer", 20000, () -> "Holding of 1000 MRP added to account 0123456.".equals(Host.alert()));
        // Each answer is dismissed before the next step, so the next alert check reads a fresh
        // alert.
        Host.tapAlert(R.id.alertview_buttonAlertCenter);
        // A buy and a sale of the same day, in that order: 1,500 HRT at 2.38, then 500 sold at 2.52
        pickCounter(main, "HRT");
        ((SLPlusMinusTextView) form.findViewById(R.id.addct_text_fees)).editText.setText("");
        // The form is reused, so the fees field was emptied first; otherwise the 15 would carry
        // over to this buy.
        submit(form, "1500", "2.38");
        Host.waitForWithClock("the buy's answer", 20000, () -> "Holding of 1500 HRT added to account 0123456.".equals(Host.alert()));
        Host.tapAlert(R.id.alertview_buttonAlertCenter);
        ((SLSwitch) form.findViewById(R.id.addct_segment_action)).buttons.get(1).performClick();
        // The second button of the action switch records a sale, as the "Sale of" answer shows.
        submit(form, "500", "2.52");
        Host.waitForWithClock("the sale's answer", 20000, () -> "Sale of 500 HRT added to account 0123456.".equals(Host.alert()));
        Host.tapAlert(R.id.alertview_buttonAlertCenter);
        Host.tapDrawer(main, "51");
        // HRT keeps its 2.3800 average after selling 500 of the 1,500 bought.
        Host.waitForWithClock("the holdings at their average cost", 20000, () -> shows(main, "0.8650") && shows(main, "2.3800"));
        // Drawer code "58" lists realised profit: 500 × (2.52 − 2.38) = 70 and 1,000 × (2.47 −
        // 2.30) = 170 add up to the 240 awaited.
        Host.tapDrawer(main, "58");
        // 70 of this sale and 170 of the seed's (1,000 bought at 2.30, sold at 2.47)
        Host.waitForWithClock("the sales' profit", 20000, () -> shows(main, "HRT") && shows(main, "240"));
        // The position of MRP: its net amount counts the fees, as its cost does
        Host.tapDrawer(main, "51");
        Host.waitForWithClock("the holdings", 20000, () -> ScreenSteps.shownTable(main, SLPortfolioUNRPLViewController.class) != null
                && ScreenSteps.codes(ScreenSteps.shownTable(main, SLPortfolioUNRPLViewController.class)).contains("MRP"));
        SLPortfolioUNRPLViewController holdings = ScreenSteps.shownTable(main, SLPortfolioUNRPLViewController.class);
        // Tapping the first cell of MRP's row opens the action sheet awaited on the next line.
        ScreenSteps.cell(holdings, ScreenSteps.codes(holdings).indexOf("MRP"), 0).performClick();
        ScreenSteps.actionSheet(main);
        Host.withText(main.requireActivity().findViewById(R.id.actionsheet), "Position").performClick();
        // −865.00 is the 850 paid plus the 15 in fees, shown as an outflow.
        Host.waitForWithClock("the net amount", 20000, () -> shows(main, "-865.00"));
    }

    @Test
    public void aHoldingIsAddedByHandOnceThePortfolioTermsAreAccepted() throws Exception {
        // PORT01 meets the portfolio terms before the form; the page text is checked, the terms
        // are accepted, and the terms view must be gone before the form is used.
        MainController main = Host.logIn("PORT01");
        Host.tapDrawer(main, "62");
        String page = Host.termsPage(main.requireActivity());
        assertTrue(page, page.contains("Portfolio terms"));
        Host.acceptTerms(main.requireActivity());
        Host.waitForWithClock("the form alone", 5000, () -> main.requireActivity().findViewById(R.id.termcond) == null);
        submit(pickCounter(main, "MRP"), "1000", "0.85");
        // This user's answer names a different account from DEMO01's.
        Host.waitForWithClock("the server's answer", 20000, () -> "Holding of 1000 MRP added to account 3623456.".equals(Host.alert()));
    }

    @Test
    public void aHoldingWithoutQuantityOrPriceIsRefused() throws Exception {
        MainController main = Host.logIn("DEMO01");
        View form = holdingForm(main, "MRP");
        submit(form, "", "0.85");
        String quantity = LanguageManager.getInstance().translate("QTY_INVALID");
        // The app's message is the translated QTY_INVALID text.
        Host.waitForWithClock("the app's message", 5000, () -> quantity.equals(Host.alert()));
        Host.tapAlert(R.id.alertview_buttonAlertCenter);

        submit(form, "1000", "");
        // An empty price passes the app's own check, and the refusal comes back in the server's
        // answer.
        Host.waitForWithClock("the server's message", 20000, () -> "Enter a quantity and a price above zero.".equals(Host.alert()));
        Host.tapAlert(R.id.alertview_buttonAlertCenter);

        // Negative fees: the app clears them and sends nothing, as the broker's trace of the wire shows.
        String wire = Host.brokerTrace(trace -> {
            ((SLPlusMinusTextView) form.findViewById(R.id.addct_text_fees)).editText.setText("-5");
            // Runs inside brokerTrace, which returns what the broker saw while the block ran.
            submit(form, "1000", "0.85");
            String fees = LanguageManager.getInstance().translate("INVALID_FEES");
            Host.waitForWithClock("the app's message", 5000, () -> fees.equals(Host.alert()));
            // The pause leaves time for a late request to reach the trace.
            Host.pause(1000);
        });
        // No request to the add-contracts page may appear after the fees were refused.
        assertFalse(wire, wire.contains("broker: SLMT_AddContracts_3.jsp"));
    }

    @Test
    public void trustBalanceOfEachAccount() throws Exception {
        MainController main = Host.logIn("DEMO01");
        // Drawer code "55" shows balances: a USD trust balance of 2000.00 on the cash account,
        // then only an SGD line for the margin account.
        Host.tapDrawer(main, "55");
        Host.waitForWithClock("the cash account's balances", 20000, () -> shows(main, "Trust Account Balance (USD)") && shows(main, "2000.00"));
        pick(main.getView().findViewById(R.id.acctbal_button_acct), "0123457");
        Host.waitForWithClock("the margin account's balance", 20000,
                () -> shows(main, "Trust Account Balance (SGD)") && !shows(main, "Trust Account Balance (USD)"));
    }

    /** The first text on the screen that starts with this prefix, or null. */
    private static String startingWith(MainController main, String prefix) {
        // Scans the screen's texts in the order UserSteps.screen gives them.
        for (String text : UserSteps.screen(main)) {
            if (text.startsWith(prefix)) {
                return text;
            }
        }
        return null;
    }

    /** Opens a date button's picker and saves today. */
    private static void pickToday(MainController main, int button) throws InterruptedException {
        main.getView().findViewById(button).performClick();
        View today = main.requireActivity().findViewById(R.id.datepicker_btn_today);
        // A width above zero shows the calendar has been laid out.
        Host.waitForWithClock("the calendar", 5000, () -> today.getWidth() > 0);
        ScreenSteps.assertWhole((android.view.ViewGroup) today.getParent());
        // The calendar gives way: Today keeps its full height.
        assertTrue(today.getHeight() >= today.getMinimumHeight());
        today.performClick();
    }

    @Test
    public void transactionsOfTheMonthAndOfADateRange() throws Exception {
        MainController main = Host.logIn("DEMO01");
        // Drawer code "56" lists transactions. The margin account's fill must appear in this
        // month's lines, must be missing from the cash account's, and must appear again for a
        // range of today to today.
        Host.tapDrawer(main, "56");
        Host.waitForWithClock("the filter", 20000, () -> main.getView().findViewById(R.id.transaction_detail_btn_submit) != null);
        pick(main.getView().findViewById(R.id.trans_detail_button_acct), "0123457");
        main.getView().findViewById(R.id.transaction_detail_btn_submit).performClick();
        // The margin account's market order filled today
        Host.waitForWithClock("this month's trade", 20000, () -> startingWith(main, "Bought 2000 MRP @") != null);

        pick(main.getView().findViewById(R.id.trans_detail_button_acct), "0123456");
        main.getView().findViewById(R.id.transaction_detail_btn_submit).performClick();
        // The wait passes as soon as the line is absent.
        Host.waitForWithClock("the cash account's lines", 20000, () -> startingWith(main, "Bought 2000 MRP @") == null);

        // Filtering by date brings in the start and end buttons, and both are set to today.
        pick(main.getView().findViewById(R.id.acctbal_button_filter), main.getString(R.string.select_by_date));
        pickToday(main, R.id.acctbal_button_start);
        pickToday(main, R.id.acctbal_button_end);
        pick(main.getView().findViewById(R.id.trans_detail_button_acct), "0123457");
        main.getView().findViewById(R.id.transaction_detail_btn_submit).performClick();
        Host.waitForWithClock("today's lines of the margin account", 20000, () -> startingWith(main, "Bought 2000 MRP @") != null);
    }

    @Test
    public void traderOfEachAccount() throws Exception {
        MainController main = Host.logIn("DEMO01");
        // Drawer code "57" shows the representative of each account; after the switch, the first
        // account's name must be gone.
        Host.tapDrawer(main, "57");
        Host.waitForWithClock("the representative", 20000, () -> shows(main, "Ong Wei Ming") && shows(main, "wm.ong@broker.example"));
        pick(main.getView().findViewById(R.id.account_toggle_button), "0123457");
        Host.waitForWithClock("the margin account's representative", 20000, () -> shows(main, "Lim Hui Min") && !shows(main, "Ong Wei Ming"));
    }

    @Test
    public void lastMonthsStatementOpensAsPdf() throws Exception {
        MediaStoreFiles.install();
        MainController main = Host.logIn("DEMO01");
        Host.tapDrawer(main, "43");
        // A click listener on the type selector shows that the filter is wired up, not just
        // inflated.
        Host.waitForWithClock("the statement types", 20000, () -> main.requireActivity().findViewById(R.id.econtractsfilter_estatementtype) != null
                && main.requireActivity().findViewById(R.id.econtractsfilter_estatementtype).hasOnClickListeners());
        // No period or dates until a type that has them is picked.
        for (int panel : new int[] {R.id.econtractsfilter_transactionPeriodPanel, R.id.econtractsfilter_startpanel, R.id.econtractsfilter_topanel}) {
            assertFalse(main.requireActivity().findViewById(panel).isShown());
        }
        pick(main.requireActivity().findViewById(R.id.econtractsfilter_estatementtype), "Monthly statement");
        main.requireActivity().findViewById(R.id.econtractsfilter_btn_search).performClick();
        Host.waitForWithClock("last month's statement", 20000, () -> shows(main, "Monthly"));
        Host.tapText(main.getView(), "Monthly");
        Intent[] opened = new Intent[1];
        Host.waitForWithClock("the PDF viewer", 20000, () -> {
            // Each poll drains every started intent and keeps the last view intent; any others are
            // dropped.
            for (Intent next; (next = shadowOf(main.requireActivity()).getNextStartedActivity()) != null; ) {
                if (Intent.ACTION_VIEW.equals(next.getAction())) {
                    opened[0] = next;
                }
            }
            return opened[0] != null;
        });
        // The intent must carry the PDF MIME type.
        assertEquals("application/pdf", opened[0].getType());
        try (java.io.InputStream pdf = main.requireActivity().getContentResolver().openInputStream(opened[0].getData())) {
            // ISO-8859-1 maps each byte to one character, so the first four bytes can be checked
            // against "%PDF".
            assertTrue(new String(pdf.readAllBytes(), java.nio.charset.StandardCharsets.ISO_8859_1).startsWith("%PDF"));
        }
    }

    @Test
    public void aUserNotEnrolledEnrolsForEStatementsFromTheDrawerAndListsThem() throws Exception {
        // ESTM01 is not enrolled, so the drawer must offer the enrol entry among its group
        // descriptions.
        MainController main = Host.logIn("ESTM01");
        ExpandableListAdapter drawer = ((ExpandableListView) main.getView().findViewById(R.id.main_menulist)).getExpandableListAdapter();
        List<String> entries = new ArrayList<>();
        for (int group = 0; group < drawer.getGroupCount(); group++) {
            entries.add(((Menu) drawer.getGroup(group)).getDescription());
        }
        assertTrue(entries.toString(), entries.contains(main.getString(R.string.menu_enrollESTM)));
        Host.tapDrawer(main, "43");
        // Drawer code "43" shows terms for this user, and they must be accepted before the filter
        // appears.
        Host.acceptTerms(main.requireActivity());
        Host.waitForWithClock("the statement types", 20000, () -> main.requireActivity().findViewById(R.id.econtractsfilter_estatementtype) != null
                && main.requireActivity().findViewById(R.id.econtractsfilter_estatementtype).hasOnClickListeners());
        // Until the enrolments come, the filter takes every type as enrolled
        SLeContractsFilter filter = ScreenSteps.find(main.requireActivity().getWindow().getDecorView(), SLeContractsFilter.class);
        // The type is picked only after enrollmentStatusList has loaded, so the search runs
        // against the real enrolments.
        Host.waitForWithClock("the account's enrolments", 20000, () -> filter.enrollmentStatusList != null);
        pick(main.requireActivity().findViewById(R.id.econtractsfilter_estatementtype), "Monthly statement");
        main.requireActivity().findViewById(R.id.econtractsfilter_btn_search).performClick();
        Host.waitForWithClock("last month's statement of the enrolled account", 20000, () -> shows(main, "Monthly"));
    }

    @Test
    public void tradeReportListOpensTheBuysAndSellsOfACounter() throws Exception {
        MainController main = Host.logIn("DEMO01");
        // Opens a trade report row, whose table must list the three seeded counters.
        ScreenSteps.tapTradeReportRow(main);
        List<String> codes = ScreenSteps.codes(ScreenSteps.shownTable(main, SLTradeReportViewController.class));
        assertTrue(codes.toString(), codes.containsAll(List.of("LCB", "PRL", "HRT")));
        String entry = LanguageManager.getInstance().translate("TAB_TRADE_REPORT");
        Host.waitForWithClock("the action sheet", 5000, () -> shows(main, entry));
        Host.withText(main.requireActivity().findViewById(R.id.actionsheet), entry).performClick();
        // Bought 1,000 and 500, sold 300 (the seeded trades), each side closed by its totals
        Host.waitForWithClock("the buy and sell tables", 20000, () -> {
            // The detail controller is looked up on each poll, since it is only there once the
            // action sheet entry has been tapped.
            androidx.fragment.app.Fragment detail = ScreenSteps.find(main,
                    com.gartador.stocktrader.ui.isl.main.info.TradeReportDetailViewController.class);
            return detail != null && detail.getView() != null && Host.texts(detail.getView())
                    .containsAll(List.of("WAP", "1,000", "500", "300", "Total Buy Qty", "Gross Sell Amt"));
        });
    }

    @Test
    public void transactionsByDateNeedTheDates() throws Exception {
        MainController main = Host.logIn("DEMO01");
        Host.tapDrawer(main, "56");
        Host.waitForWithClock("the filter", 20000, () -> main.getView().findViewById(R.id.transaction_detail_btn_submit) != null);
        pick(main.getView().findViewById(R.id.acctbal_button_filter), main.getString(R.string.select_by_date));
        // Searching by date with no dates picked brings up the select-date-range alert.
        main.getView().findViewById(R.id.transaction_detail_btn_submit).performClick();
        Host.waitForWithClock("the app's message", 5000, () -> main.getString(R.string.alert_select_date_range).equals(Host.alert()));
    }

    @Test
    public void statementSearchNeedsATypeTheAccountIsEnrolledFor() throws Exception {
        MainController main = Host.logIn("DEMO01");
        Host.tapDrawer(main, "43");
        Host.waitForWithClock("the statement types", 20000, () -> main.requireActivity().findViewById(R.id.econtractsfilter_estatementtype) != null
                && main.requireActivity().findViewById(R.id.econtractsfilter_estatementtype).hasOnClickListeners());
        // Searching with no statement type picked is refused by the app.
        main.requireActivity().findViewById(R.id.econtractsfilter_btn_search).performClick();
        Host.waitForWithClock("the app's message", 5000, () -> LanguageManager.getInstance().translate("ESTATEMENT_UNSELECT_ERROR").equals(Host.alert()));
        Host.tapAlert(R.id.alertview_buttonAlertCenter);

        // The filter is opened again from the list screen's search button.
        main.getView().findViewById(R.id.econtracts_btn_search).performClick();
        pick(main.requireActivity().findViewById(R.id.econtractsfilter_account), "0123457 (Margin Account)");
        pick(main.requireActivity().findViewById(R.id.econtractsfilter_estatementtype), "Contract Note");
        // The margin account has no Contract Note enrolment, so picking that type alone brings up
        // the message, without tapping Search.
        Host.waitForWithClock("the enrolment message", 5000, () -> LanguageManager.getInstance().translate("ESTATEMENT_ENROLLMENT_ERR").equals(Host.alert()));
    }
}
