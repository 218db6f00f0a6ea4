/*
 * Robolectric tests that start the SDK hub activity (CNXEntryActivity) with a RalmeToConfig built
 * from this class's fields, then check its tables through their rows and adapters. @Before reloads
 * the chartGenie widget config into `widgets` for each test. A test may rewrite `widgets` or fill
 * `lists` first, and then calls hub(), whose config returns both. The sort test compares the
 * adapter's item order against a Comparator. The filter tests read the shown rows, which they
 * match as "|"-joined text. The last test points the alert URL at a closed port and drives the
 * failure dialog.
 */
package com.ralmeto.sdk;

import static com.ralmeto.sdk.ChartGenieJobsTest.dividends;
import static com.ralmeto.sdk.ChartGenieJobsTest.header;
import static com.ralmeto.sdk.ChartGenieJobsTest.rows;
import static com.ralmeto.sdk.ChartGenieJobsTest.toolbarItem;
import static com.ralmeto.sdk.ChartGenieJobsTest.waitForRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;

import com.gartador.stocktrader.AppTest;
import com.gartador.stocktrader.Host;
import com.gartador.stocktrader.user.SLEnvironment;
import com.ralmeto.sdk.common.tableview.alert.MySortableTableView;
import com.ralmeto.sdk.trainer.Alert;
import com.ralmeto.sdk.trainer.CounterInfo;
import com.ralmeto.sdk.trainer.DividendEntry;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The rules the SDK hub's tables rest on: turning a sort on a second tap, the signal column's two orders, the
 * watch-list and search filters, and a host that cannot be reached. The hub gets the app's own widget config (the same hosts, on the stand-in broker).
 */
@RunWith(RobolectricTestRunner.class)
public class ChartGenieRulesTest extends AppTest {

    /**
     * Returned as is by getCustomList, so lists put here before hub() reach the hub as its custom
     * watch lists.
     */
    private final HashMap<String, ArrayList<CounterInfo>> lists = new HashMap<>();
    /**
     * Wrapped in braces by widgetsConfig; reassigned in install() before each test, so a URL
     * rewrite in one test does not carry into the next.
     */
    private String widgets;

    @Before
    public void install() {
        Host.installedApp();
        widgets = SLEnvironment.getInstance().getLinkConnector("chartGenie");
    }

    @Test
    public void alertTableTurnsItsSortOnASecondTapAndSortsSignalsByNameOrStrength() throws Exception {
        CNXEntryActivity hub = hub();
        MySortableTableView<Alert> table = hub.findViewById(R.id.alerts_table_view);
        waitForRows(table);
        // Newest first at the start; the time header turns it.
        assertSorted(table, Comparator.comparing((Alert alert) -> alert.time).reversed());
        header(table, 0).performClick();
        assertSorted(table, Comparator.comparing((Alert alert) -> alert.time));

        // The signal header asks which order: by signal name, or by strength (sell signals first, the strongest
        // leading them; then buy signals, the strongest last).
        pickHeaderMenu(table, R.id.menu_item_signal);
        // Picking the signal item once sorts by text ascending; picking it again turns the order
        // to descending.
        assertSorted(table, Comparator.comparing(Alert::getText));
        pickHeaderMenu(table, R.id.menu_item_signal);
        assertSorted(table, Comparator.comparing(Alert::getText).reversed());
        pickHeaderMenu(table, R.id.menu_item_strength);
        // false sorts before true, so inactive alerts lead; within them -status puts the highest
        // status first (statuses 3 and 1 give keys -3 and -1, so 3 then 1), while active alerts
        // sort by status ascending, so their highest comes last.
        assertSorted(table, Comparator.comparing((Alert alert) -> alert.isActive())
                .thenComparing(alert -> alert.isActive() ? alert.getStatus() : -alert.getStatus()));
    }

    @Test
    public void aWatchListShowsItsCountersAlertsAndTheCountersWithout() throws Exception {
        ArrayList<CounterInfo> mixed = new ArrayList<>();
        mixed.add(new CounterInfo(0, "LCB", "Lion City Bank"));
        mixed.add(new CounterInfo(0, "STX", "Straits Index"));
        mixed.add(new CounterInfo(15, "KWT", "Kowloon Tech"));
        lists.put("Mixed", mixed);
        CNXEntryActivity hub = hub();
        MySortableTableView<Alert> table = hub.findViewById(R.id.alerts_table_view);
        waitForRows(table);
        Spinner markets = (Spinner) toolbarItem(hub, R.id.mkt_alerts_action_spinner_market);
        // The custom list "Mixed" is expected at spinner position 2.
        assertEquals("Mixed", markets.getAdapter().getItem(2).toString());
        markets.setSelection(2);
        // The rows load asynchronously after the selection, so the loop below waits for the STX
        // row before checking.
        Host.waitFor("the list's rows", 10000, () -> rows(table).stream().anyMatch(row -> row.contains("|STX|")));
        for (String row : rows(table)) {
            // Each row is expected to show market 0 as SGX and market 15 as HKSE; STX has no
            // alert, so its row is a "-" placeholder ending in "No Alert".
            assertTrue(row, row.matches(".*\\|LCB\\|SGX\\|.*") || row.matches(".*\\|KWT\\|HKSE\\|.*")
                    || row.matches("-\\|STX\\|SGX\\|No Alert"));
        }
        assertTrue(rows(table).stream().anyMatch(row -> row.contains("|KWT|")));
    }

    @Test
    public void dividendSearchFiltersTheRows() throws Exception {
        CNXEntryActivity hub = hub();
        MySortableTableView<DividendEntry> table = dividends(hub);

        EditText search = hub.findViewById(R.id.mkt_dividends_search_view);
        search.setText("LION CITY");
        // Searching in capitals must still match "Lion City Bank", and exactly two rows are
        // awaited.
        Host.waitFor("the searched rows", 10000, () -> rows(table).size() == 2);
        assertTrue(rows(table).stream().allMatch(row -> row.contains("|Lion City Bank|LCB SGX|")));
    }

    @Test
    public void anUnreachableAlertHostShowsConnectionFailedAndExitCloses() throws Exception {
        int closed;
        // Binding port 0 yields a free port, and closing the socket leaves that port with no
        // listener for the hub to reach.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // Only the alert endpoint under the broker base URL is redirected; the other hosts in the
        // config stay as they were.
        widgets = widgets.replace(System.getProperty("broker.baseUrl") + "/TA/opencg", "http://127.0.0.1:" + closed + "/TA/opencg");
        CNXEntryActivity hub = hub();
        Host.waitFor("the connection dialog", 20000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Connection Failed", Shadows.shadowOf(dialog).getTitle().toString());
        assertEquals("Exit", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Exit is the dialog's negative button; clicking it must make the hub finish.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.waitFor("the hub to close", 5000, hub::isFinishing);
    }

    /** The hub as the drawer starts it, with the app's widget config for user P100001 and the lists of the test. */
    private CNXEntryActivity hub() {
        // The config goes to a separate instance built first; the started activity Robolectric
        // returns below is expected to pick it up.
        new CNXEntryActivity(new RalmeToConfig() {
            public String username() {
                return "P100001";
            }

            public String widgetsConfig() {
                return "{\n" + widgets + "}";
            }

            public String subscribedMarket() {
                // Markets 0 and 15, the same codes as the counters of the "Mixed" list.
                return "0,15";
            }

            public String delayedMarket() {
                return null;
            }

            public String delayed_config() {
                return "0,0,15,15";
            }

            public int language() {
                return 0;
            }

            public String miscUserInfoJson() {
                return null;
            }

            public HashMap<String, ArrayList<CounterInfo>> getCustomList() {
                return lists;
            }
        });
        // setup() takes the activity through create, start and resume, so its tables begin
        // loading.
        return Robolectric.buildActivity(CNXEntryActivity.class).setup().get();
    }

    /** Taps the signal header and picks an item of the menu it shows. */
    private static void pickHeaderMenu(MySortableTableView<?> table, int itemId) {
        // Header index 2 is the signal column; tapping it shows the popup menu read below.
        header(table, 2).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the menu's click listener directly with the item found by id, picking that sort
        // order.
        Shadows.shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
    }

    /** The table's rows, in the order it shows them, follow the order. */
    private static <T> void assertSorted(MySortableTableView<T> table, Comparator<T> order) {
        // Sorts a copy with the same comparator and compares position by position with compare()
        // == 0, not equals, so items that tie (two alerts with one time) may appear in either
        // order.
        List<T> shown = new ArrayList<>(table.getDataAdapter().getItems());
        List<T> sorted = new ArrayList<>(shown);
        sorted.sort(order);
        for (int i = 0; i < shown.size(); i++) {
            assertEquals(shown.toString(), 0, order.compare(shown.get(i), sorted.get(i)));
        }
    }
}
