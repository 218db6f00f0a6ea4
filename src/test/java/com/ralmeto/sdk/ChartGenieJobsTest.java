/*
 * Logs in as DEMO01 from the launcher, taps a drawer entry and builds the activity that the
 * drawer's intent names, then drives the SDK hub and the TechAnalyzer widget as a user and a web
 * page would. Tables are read row by row through their list's adapter, sorted by clicking header
 * cells and filtered through toolbar spinners, waiting with Host.waitFor because rows arrive
 * asynchronously. Page events are simulated by calling the web view's "Android" bridge
 * reflectively and then idling the main looper. Chart tests send the "page,0,9," event and idle
 * before tapping a row, and only then check the navigator URL.
 */
package com.ralmeto.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.gartador.stocktrader.AppTest;
import com.gartador.stocktrader.Host;
import com.gartador.stocktrader.ui.isl.main.Login;
import com.gartador.stocktrader.ui.isl.main.MainController;
import com.ralmeto.sdk.common.tableview.alert.MySortableTableView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The drawer's ChartGenie and TechAnalyzer entries, from the launcher as DEMO01 against the stand-in broker: the
 * bundled SDK's hub, its market alerts, dividends and chart, and the technical-analysis widget.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartGenieJobsTest extends AppTest {

    @Test
    public void hubShowsTheFeaturesTheAppEnables() throws Exception {
        // Each tab's title is its child's texts joined by "|", so a tab with more than one
        // non-empty text would not match a plain title below.
        CNXEntryActivity hub = openHub();
        LinearLayout tabs = hub.findViewById(R.id.cnx_horizontalLinearLayout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            titles.add(texts(tabs.getChildAt(i)));
        }
        assertEquals(List.of("Market Alerts", "Market Dividends", "Chart", "Sector Info", "Dividend"), titles);
        // The action bar title matching the first tab shows that Market Alerts is the tab selected
        // on opening.
        assertEquals("Market Alerts", hub.getSupportActionBar().getTitle().toString());
        Host.screenshot(hub, "ChartGenieJobsTest-hub");
    }

    @Test
    public void marketAlertsListByMarketSortAndOpenTheChart() throws Exception {
        CNXEntryActivity hub = openHub();
        MySortableTableView<?> table = hub.findViewById(R.id.alerts_table_view);
        // Rows load asynchronously, so reading them before this wait could see an empty table.
        waitForRows(table);
        for (String row : rows(table)) {
            // Rows are cells joined by "|", so this matches the counter code and then the SGX
            // market as neighbouring cells anywhere in the row.
            assertTrue(row, row.matches(".*\\|(LCB|HRT|MRP|SHP)\\|SGX\\|.*"));
        }

        Spinner markets = (Spinner) toolbarItem(hub, R.id.mkt_alerts_action_spinner_market);
        markets.setSelection(1);
        // The reload after the spinner change is asynchronous; the wait ends once the first row
        // names HKSE.
        Host.waitFor("the HKSE alerts", 10000, () -> rows(table).get(0).contains("|HKSE|"));
        for (String row : rows(table)) {
            assertTrue(row, row.matches(".*\\|(PRL|KWT)\\|HKSE\\|.*"));
        }

        // One click on the second header sorts the HKSE rows so that KWT comes first and PRL last.
        header(table, 1).performClick();
        List<String> sorted = rows(table);
        assertTrue(sorted.toString(), sorted.get(0).contains("|KWT|") && sorted.get(sorted.size() - 1).contains("|PRL|"));

        // The chart page tells the app it is ready; a tapped alert then opens the chart tab on its counter.
        WebView chart = webView(hub);
        // The chart page's ready event is delivered, and the looper is idled, before the row tap
        // that relies on it.
        pageEvent(chart, "page,0,9,");
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        // Child 1 of the table is its list and child 0 its header row.
        ListView list = (ListView) table.getChildAt(1);
        // Taps the first row: the view is null and both the position and the id are 0.
        list.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
        assertTrue(chart.getParent() != null && chart.isShown());
        assertTrue(Shadows.shadowOf(chart).getLastLoadedUrl(),
                Shadows.shadowOf(chart).getLastLoadedUrl().matches("javascript:cnx_loadCountersNavigator\\(\\[\\[15, \"KWT\", \"Kowloon Tech\"\\].*, 0\\)"));
    }

    @Test
    public void dividendScreenerListsByMarketAndPeriodAndSorts() throws Exception {
        CNXEntryActivity hub = openHub();
        MySortableTableView<?> table = dividends(hub);

        // One click on the third header orders the rows by amount; the amount is the fifth
        // "|"-separated cell, index 4.
        header(table, 2).performClick();
        List<String> amounts = new ArrayList<>();
        for (String row : rows(table)) {
            amounts.add(row.split("\\|")[4]);
        }
        assertEquals(List.of("SGD 0.0148", "SGD 0.055", "SGD 0.30", "SGD 0.32"), amounts);

        // By ex-date LCB comes first and last; its last row opens the chart on LCB, the navigator's first counter.
        header(table, 0).performClick();
        assertTrue(rows(table).toString(), rows(table).get(0).contains("|LCB SGX|") && rows(table).get(3).contains("|LCB SGX|"));
        WebView chart = webView(hub);
        pageEvent(chart, "page,0,9,");
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        ((ListView) table.getChildAt(1)).performItemClick(null, 3, 3);
        ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
        String navigator = Shadows.shadowOf(chart).getLastLoadedUrl();
        assertTrue(navigator, navigator.matches("javascript:cnx_loadCountersNavigator\\(\\[\\[0, \"LCB\".*, 0\\)"));
        // Returns to the dividends tab and waits again for all four rows before the spinners
        // change.
        dividends(hub);

        ((Spinner) toolbarItem(hub, R.id.mkt_dividends_action_spinner_dividend)).setSelection(1);
        // The upcoming-dividends period leaves one SGX row.
        Host.waitFor("the upcoming dividends", 10000, () -> rows(table).size() == 1);
        assertTrue(rows(table).get(0), rows(table).get(0).contains("|Lion City Bank|LCB SGX|SGD 0.30|"));

        ((Spinner) toolbarItem(hub, R.id.mkt_dividends_action_spinner_market)).setSelection(1);
        // The count alone is already 1 before the market changes, so the wait also requires PRL to
        // tell the HKSE result apart.
        Host.waitFor("the upcoming HKSE dividends", 10000, () -> rows(table).size() == 1 && rows(table).get(0).contains("PRL"));
        assertTrue(rows(table).get(0), rows(table).get(0).contains("|Pearl River Holdings|PRL HKSE|HKD 1.12|"));
    }

    @Test
    public void chartTabLoadsTheChartPageAndAnswersItsEvents() throws Exception {
        CNXEntryActivity hub = openHub();
        ((LinearLayout) hub.findViewById(R.id.cnx_horizontalLinearLayout)).getChildAt(2).performClick();
        ShadowLooper.idleMainLooper();
        WebView chart = webView(hub);
        assertTrue(chart.isShown());
        String url = Shadows.shadowOf(chart).getLastLoadedUrl();
        // The chart URL joins the broker.baseUrl system property with the user, the subscribed
        // markets, the delay config and the locale.
        assertEquals(System.getProperty("broker.baseUrl") + "/TA/mobile/chart/cnx_mobile.jsp?platform=A&userid=P100001"
                + "&subscribed_markets=0,15&delay_config=0,0,15,15&locale=en", url);
        ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
        // After five seconds of looper time, the last load is the switch to the chart widget.
        assertEquals("javascript:switchToWidget(\"chart\")", Shadows.shadowOf(chart).getLastLoadedUrl());

        // The page asks for the widget config, then names what it shows.
        pageEvent(chart, "page,0,26,");
        assertTrue(Shadows.shadowOf(chart).getLastLoadedUrl(), Shadows.shadowOf(chart).getLastLoadedUrl().startsWith(
                "javascript:cnx_embeddedPushDebugContent(\"widgetconfig\", '{  \"brokerIdentifier\": \"BROKER SG\", \"alertHostPath\": \""
                        + System.getProperty("broker.baseUrl") + "/TA/opencg\","));
        pageEvent(chart, "page,0,25,{\"title\":\"Lion City Bank\",\"view\":\"chart\"}Z");
        assertEquals("Lion City Bank", hub.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void techAnalyzerWidgetOpensItsPageAndClosesOnItsEvent() throws Exception {
        CNXWebWidgetActivity widget = open("TechAnalyzer", CNXWebWidgetActivity.class);
        WebView page = widget.findViewById(R.id.webView);
        String url = Shadows.shadowOf(page).getLastLoadedUrl();
        assertEquals(System.getProperty("broker.baseUrl") + "/TA/TAv2/dashboard.jsp?platform=A&userid=P100001"
                + "&subscribed_markets=0,15&delay_config=0,0,15,15&locale=en", url);

        pageEvent(page, "page,0,26,");
        assertTrue(Shadows.shadowOf(page).getLastLoadedUrl().startsWith("javascript:cnx_embeddedPushDebugContent(\"widgetconfig\", '{ \"webviewUrl\" :\""));
        // A link to the widget's own site stays in the page, with its bridge; one to another site opens outside the app.
        WebViewClient client = Shadows.shadowOf(page).getWebViewClient();
        // False means the web view loads the link itself; true means the client handles it, and
        // the next started activity shows that it was handed on with the same address.
        assertFalse(client.shouldOverrideUrlLoading(page, link(System.getProperty("broker.baseUrl") + "/TA/TAv2/stock.jsp")));
        assertTrue(client.shouldOverrideUrlLoading(page, link("https://news.example.com/story")));
        assertEquals("https://news.example.com/story", Shadows.shadowOf(widget).getNextStartedActivity().getDataString());
        // Event 21 makes the widget finish.
        pageEvent(page, "page,0,21,");
        assertTrue(widget.isFinishing());
    }

    @Test
    public void widgetScreensRecreatedInANewProcessCloseThemselves() throws Exception {
        Login login = Host.launchLogin();
        MainController main = Host.logIn(login, "DEMO01", "pass1234");
        Host.tapDrawer(main, "TechAnalyzer");
        Intent widget = Shadows.shadowOf(login).getNextStartedActivity();
        Host.tapDrawer(main, "ChartGenie");
        Intent hub = Shadows.shadowOf(login).getNextStartedActivity();
        // A new process has none of the statics that the drawer's tap set; the platform recreates each screen from
        // its intent and saved state.
        CNXWebWidgetActivity.cnxConfig = null;
        CNXEntryActivity.cnxConfig = null;
        assertTrue(Robolectric.buildActivity(CNXWebWidgetActivity.class, widget).create(new Bundle()).get().isFinishing());
        assertTrue(Robolectric.buildActivity(CNXEntryActivity.class, hub).create(new Bundle()).get().isFinishing());
    }

    /** A tap on a link to this address, as the web engine hands it to the page's client. */
    static WebResourceRequest link(String url) {
        // The request is a user-tapped GET in the main frame, not a redirect, with no headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /** Logs in as DEMO01, taps the drawer's ChartGenie entry and starts the activity it asks for. */
    static CNXEntryActivity openHub() throws Exception {
        return open("ChartGenie", CNXEntryActivity.class);
    }

    /**
     * The started intent must target the expected class before it is built; setup() carries the
     * activity through create, start, resume and visible.
     */
    static <T extends Activity> T open(String menuId, Class<T> type) throws Exception {
        Login login = Host.launchLogin();
        Host.tapDrawer(Host.logIn(login, "DEMO01", "pass1234"), menuId);
        Intent started = Shadows.shadowOf(login).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /** The texts under the view, joined by "|". */
    static String texts(View view) {
        List<String> texts = Host.texts(view);
        // Empty texts are dropped so that blank cells do not add empty "||" segments, which the
        // row patterns rely on.
        texts.removeIf(String::isEmpty);
        return String.join("|", texts);
    }

    /** What each row of a table shows, as the table's list draws it. */
    static List<String> rows(MySortableTableView<?> table) {
        // Building each row from the adapter with no recycled view reads every row, including ones
        // that are not on screen.
        ListView list = (ListView) table.getChildAt(1);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    /** Taps the Market Dividends tab and waits for the four SGX dividends of every period. */
    static <T> MySortableTableView<T> dividends(CNXEntryActivity hub) throws InterruptedException {
        ((LinearLayout) hub.findViewById(R.id.cnx_horizontalLinearLayout)).getChildAt(1).performClick();
        // The tab's table appears asynchronously, so the test first waits for the view to exist
        // and then for its four rows.
        Host.waitFor("the dividends screen", 10000, () -> hub.findViewById(R.id.dividend_table_view) != null);
        MySortableTableView<T> table = hub.findViewById(R.id.dividend_table_view);
        Host.waitFor("the SGX dividends", 20000, () -> rows(table).size() == 4);
        return table;
    }

    static void waitForRows(MySortableTableView<?> table) throws InterruptedException {
        // The non-empty first row guards against rows that are drawn before their data is bound.
        Host.waitFor("the table's rows", 20000, () -> table.getDataAdapter() != null && table.getDataAdapter().getCount() > 0
                && !rows(table).get(0).isEmpty());
    }

    static View header(MySortableTableView<?> table, int column) {
        // The column index selects a cell of the header row, child 0 of the table.
        return ((ViewGroup) table.getChildAt(0)).getChildAt(column);
    }

    static View toolbarItem(AppCompatActivity activity, int itemId) {
        Toolbar toolbar = activity.findViewById(R.id.cnx_top_toolbar);
        // The market and period spinners are the action views of the toolbar's menu items.
        return toolbar.getMenu().findItem(itemId).getActionView();
    }

    /** The chart web view the hub's fragments share. */
    static WebView webView(CNXEntryActivity hub) {
        // The web view is read from the activity-scoped ChartViewModel, the same instance the
        // hub's fragments obtain.
        return new androidx.lifecycle.ViewModelProvider(hub).get(com.ralmeto.sdk.chart.ChartViewModel.class).getWebView().getValue();
    }

    /** What the page's script does: calls the JavaScript bridge, Android.appEvent(message). */
    static void pageEvent(WebView webView, String message) throws Exception {
        // The bridge object registered under "Android" is called by reflection, since its class is
        // not referenced here.
        Object bridge = Shadows.shadowOf(webView).getJavascriptInterface("Android");
        Method appEvent = bridge.getClass().getMethod("appEvent", String.class);
        appEvent.setAccessible(true);
        appEvent.invoke(bridge, message);
        // Idling runs the work the event posted, so assertions made after this call see its
        // effects.
        ShadowLooper.idleMainLooper();
    }
}
