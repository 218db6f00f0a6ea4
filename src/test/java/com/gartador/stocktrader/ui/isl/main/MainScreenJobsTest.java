/*
 * Drives the main screen through Robolectric the way a user would: each test logs in, waits for
 * the dashboard, then taps drawer rows, bottom-bar items, links or list rows, and polls with
 * Host.waitForWithClock until the expected fragment, text, alert or started intent appears. The
 * helpers at the bottom find what is on screen. shown picks the fragment whose view sits in the
 * content container, and the wait helpers poll until a fragment of the wanted type is there. Links
 * go through forward, which resolves a browsable intent to Dummy and returns the Login intent that
 * Dummy starts, so link tests reach Login by the platform's own route. Some helpers are
 * package-visible and are reused by MessagesJobsTest.
 */
package com.gartador.stocktrader.ui.isl.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import app.core.WatchListItem;

import com.gartador.stocktrader.AppTest;
import com.gartador.stocktrader.Host;
import com.gartador.stocktrader.ui.isl.Search.SLSearchCounterController;
import com.gartador.stocktrader.ui.isl.main.info.SLCounterInfoContainer;
import com.gartador.stocktrader.ui.isl.order.SLOrderTicket;
import com.gartador.stocktrader.ui.utils.HelpScreenView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import sg.com.utrade.androidapp.R;

/**
 * The main screen's jobs (drawer and bottom bar, help and tooltips, streaming status, dashboard, counter search, deep
 * links, delay info, announcements, FAQ, promotions), each from the launcher logged in as DEMO01 against the stand-in
 * broker; then the rules and error paths they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenJobsTest extends AppTest {

    /**
     * Base address of the trade links; tests append stockcode, action, price and quantity. forward
     * asserts that it resolves to Dummy, so the app must accept links to this host and path.
     */
    private static final String TRADE_LINK = "https://stocktrader.example/trade";

    /**
     * Opens one drawer screen, then walks the bottom bar through items 2, 4 and 1; the last step
     * checks that the dashboard hides the content toolbar.
     */
    @Test
    public void drawerAndBottomBarMoveBetweenMenus() throws Exception {
        MainController main = logIn();
        Host.openDrawer(main);
        Host.tapDrawer(main, "Announcements");
        waitShown(main, SLAnnouncementVC.class);
        // The header takes the title of the chosen drawer entry.
        assertEquals("Announcements", text(main, R.id.main_textview_menuheader));

        tapBottomBar(main, R.id.bottomNavMenu2);
        waitShown(main, SLPortfolioContainer.class);
        tapBottomBar(main, R.id.bottomNavMenu4);
        waitShown(main, SLWatchListContainer.class);
        tapBottomBar(main, R.id.bottomNavMenu1);
        waitShown(main, SLDashboardContainer.class);
        assertEquals(View.GONE, main.getView().findViewById(R.id.main_layout_content_toolbar).getVisibility());
    }

    /**
     * Blocks the worker with a latch so the reply to an indices refresh waits in its queue, takes
     * that queued work out, starts a new Login, then runs the reply by hand and checks that the
     * new login screen got no index pages built.
     */
    @Test
    public void indicesReadAfterTheLauncherStartedTheAppAgainBuildNoPages() throws Exception {
        MainController main = logIn();
        Fragment indices = ScreenSteps.find(waitShown(main, SLDashboardContainer.class), SLDashboardIndiceController.class);
        // A busy device: the worker reads the indices' reply only after the launcher has started the app again (a new
        // login screen, while the old one still shows the dashboard).
        java.util.concurrent.CountDownLatch busy = new java.util.concurrent.CountDownLatch(1);
        // This first post parks the worker thread on the latch, so every later post to the worker
        // only queues behind it.
        WatchListItem.getWorkerHandler().post(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        Runnable[] reading = new Runnable[1];
        try {
            Host.tap(indices.getView().findViewById(R.id.button_refresh));
            // The condition fills reading[0] as it polls, scanning the worker queue for work whose
            // class name starts with SLDashboardIndiceController's, which also covers its lambdas
            // and inner classes.
            Host.waitForWithClock("the indices' reply", 20000,
                    () -> (reading[0] = queued(WatchListItem.getWorkerHandler(), SLDashboardIndiceController.class)) != null);
            // Taking it off the queue means it runs exactly once, by hand, after the new login
            // screen exists.
            WatchListItem.getWorkerHandler().removeCallbacks(reading[0]);
        } finally {
            // The latch is released in finally, so a timed-out wait never leaves the worker thread
            // blocked for later tests.
            busy.countDown();
        }
        Login login = Host.launchLogin();
        // The reply is read, then the main thread runs what the reading posted to it and, after that, the mark.
        java.util.concurrent.atomic.AtomicBoolean built = new java.util.concurrent.atomic.AtomicBoolean();
        // Runs the reply on the worker thread, as the app does. The flag is posted from inside, so
        // it queues behind anything the reply posted to the main thread, and built being true
        // means those posts have already run.
        WatchListItem.getWorkerHandler().post(() -> {
            reading[0].run();
            WatchListItem.getMainHandler().post(() -> built.set(true));
        });
        Host.waitForWithClock("the reply read and its pages built", 20000, built::get);
        assertNull(ScreenSteps.find(login, SLDashboardIndicePageController.class));
    }

    /** The first work of this class that waits in the handler's queue, or null. */
    private static Runnable queued(android.os.Handler handler, Class<?> owner) {
        // Walks the pending messages in queue order, through the private head field of
        // MessageQueue and the next link of each Message.
        try {
            java.lang.reflect.Field first = android.os.MessageQueue.class.getDeclaredField("mMessages");
            java.lang.reflect.Field next = android.os.Message.class.getDeclaredField("next");
            first.setAccessible(true);
            next.setAccessible(true);
            // Holding the queue's monitor while walking stops posts from other threads from
            // changing the list mid-walk.
            synchronized (handler.getLooper().getQueue()) {
                for (android.os.Message m = (android.os.Message) first.get(handler.getLooper().getQueue()); m != null; m = (android.os.Message) next.get(m)) {
                    // Matches on the class-name prefix, so names such as Owner$1 or Owner$$Lambda
                    // are found. Messages without a callback are skipped.
                    if (m.getCallback() != null && m.getCallback().getClass().getName().startsWith(owner.getName())) {
                        return m.getCallback();
                    }
                }
            }
            return null;
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test instead of returning null, which callers would read
            // as nothing queued.
            throw new AssertionError(e);
        }
    }

    /**
     * Back from a bottom-bar screen returns to the dashboard. Back from a drawer screen reopens
     * the drawer and leaves that screen shown.
     */
    @Test
    public void backGoesFromABottomBarScreenToTheDashboardAndFromADrawerScreenToTheDrawer() throws Exception {
        MainController main = logIn();
        tapBottomBar(main, R.id.bottomNavMenu4);
        waitShown(main, SLWatchListContainer.class);
        main.getActivity().onBackPressed();
        waitShown(main, SLDashboardContainer.class);

        Host.openDrawer(main);
        Host.tapDrawer(main, "Announcements");
        waitShown(main, SLAnnouncementVC.class);
        View menuBar = main.getView().findViewById(R.id.main_layout_menubar);
        // Waits until the drawer has fully closed, so the back press counts as coming from the
        // screen and not as closing the drawer.
        Host.waitForWithClock("the drawer to close", 5000, () -> !drawer(main).isDrawerVisible(menuBar));
        main.getActivity().onBackPressed();
        Host.waitForWithClock("the drawer", 5000, () -> drawer(main).isDrawerOpen(menuBar));
        assertTrue(shown(main) instanceof SLAnnouncementVC);
    }

    /**
     * The help overlay is a single shared view: it is attached at login, a click detaches it, and
     * it must not come back when another tab is shown.
     */
    @Test
    public void helpOverlayShowsOnceAndCardTitlesExplainTheCards() throws Exception {
        MainController main = logIn();
        HelpScreenView help = HelpScreenView.getInstance();
        assertNotNull("the help overlay is on screen", help.getParent());
        assertNotNull("with its picture", ((android.widget.ImageView) help.findViewById(R.id.helpscreen_image)).getDrawable());
        help.performClick();
        assertNull(help.getParent());
        tapBottomBar(main, R.id.bottomNavMenu4);
        waitShown(main, SLWatchListContainer.class);
        assertNull("the help overlay shows only once", help.getParent());

        tapBottomBar(main, R.id.bottomNavMenu1);
        View dashboard = waitShown(main, SLDashboardContainer.class).getView();
        // The card title is found by its tag once the cards are built, and touched at (1, 1)
        // inside it.
        Host.waitForWithClock("the cards", 10000, () -> dashboard.findViewWithTag("1") != null);
        View title = dashboard.findViewWithTag("1");
        title.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The tooltip is the latest popup window the application shadow recorded.
        PopupWindow tooltip = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(tooltip.isShowing());
        assertEquals("Unrealised profit or loss of your holdings.", ((TextView) tooltip.getContentView()).getText().toString());
    }

    @Test
    public void streamingStatusShowsLostAndReconnects() throws Exception {
        MainController main = logIn();
        String connected = main.getString(R.string.network_status_connected);
        assertEquals(connected, text(main, R.id.network_statustext));
        // The broker.quiet property is held only until the lost status shows. It is cleared in
        // finally even if the wait fails, and the next wait expects the connected text to return.
        System.setProperty("broker.quiet", "true");
        try {
            Host.waitForWithClock("the lost status", 30000,
                    () -> text(main, R.id.network_statustext).equals(main.getString(R.string.network_status_lost)));
        } finally {
            System.clearProperty("broker.quiet");
        }
        Host.waitForWithClock("the reconnection", 30000, () -> text(main, R.id.network_statustext).equals(connected));
    }

    @Test
    public void dashboardShowsTheCardsAndTheirMoreButtonsOpenTheFullScreens() throws Exception {
        MainController main = logIn();
        View dashboard = shown(main).getView();
        assertEquals("Welcome, Tan Mei Ling", ((TextView) dashboard.findViewById(R.id.dashboard_label_greeting)).getText().toString());
        // The cards fill from separate replies, so all four are awaited together: portfolio, watch
        // list, indices and the unrealised figure.
        Host.waitForWithClock("the cards", 20000, () -> Host.texts(dashboard.findViewById(R.id.dashboard_port_container)).contains("PRL")
                && Host.texts(dashboard.findViewById(R.id.dashboard_wl_container)).contains("HRT")
                && Host.texts(dashboard.findViewById(R.id.dashboard_in_container)).contains("N225")
                && ((TextView) dashboard.findViewById(R.id.profit)).getText().toString().startsWith("SGD"));
        // Each index shows its name at its own size: the card's max text size is a ceiling, not the size.
        for (String index : List.of("STX", "N225")) {
            TextView name = Host.withText(dashboard.findViewById(R.id.dashboard_in_container), index);
            // A size under 100 px with a nonzero height shows the name was sized for itself and
            // not stretched to the card's ceiling.
            assertTrue(index + ": " + name.getTextSize() + "px, " + name.getHeight() + "px high", name.getHeight() > 0 && name.getTextSize() < 100);
        }
        // The unrealised card's figures as the server formats them, behind the currency.
        for (int figure : new int[] {R.id.profit, R.id.current_value}) {
            String shown = ((TextView) dashboard.findViewById(figure)).getText().toString();
            // "SGD12.00" and "SGD-1,234.56" match. "SGD1234.56" fails because thousands need
            // commas, and "SGD1.5" fails because two decimals are required.
            assertTrue(shown, shown.matches("SGD-?\\d{1,3}(,\\d{3})*\\.\\d\\d"));
        }

        // Every card uses the same button_arrow id, so each arrow is looked up inside its own
        // card's container.
        dashboard.findViewById(R.id.dashboard_port_container).findViewById(R.id.button_arrow).performClick();
        waitShown(main, SLPortfolioContainer.class);
        tapBottomBar(main, R.id.bottomNavMenu1);
        View watchListCard = waitShown(main, SLDashboardContainer.class).getView().findViewById(R.id.dashboard_wl_container);
        // The dashboard is rebuilt on return, so the arrow is looked up again in the new card
        // view.
        Host.waitForWithClock("the watch-list card", 10000, () -> watchListCard.findViewById(R.id.button_arrow) != null);
        watchListCard.findViewById(R.id.button_arrow).performClick();
        waitShown(main, SLWatchListContainer.class);
    }

    @Test
    public void searchByCodeFromTheDrawerOpensCounterInfo() throws Exception {
        MainController main = logIn();
        Host.openDrawer(main);
        // Host.searchCounter returns the names of the results for the typed text;
        // results.toString() is the failure message.
        List<String> results = Host.searchCounter(main.getView().findViewById(R.id.expandtab_view), "LCB");
        assertTrue(results.toString(), results.contains("Lion City Bank"));
        Host.tapResult(main.getView().findViewById(R.id.expandtab_view), "Lion City Bank");
        SLCounterInfoContainer info = waitCounterInfo(main);
        // The counter info that opened is the one for the tapped result's code.
        assertEquals("LCB", info.currentCounter.getStockCode());
    }

    @Test
    public void dashboardSearchFindsByNameAndAnUnknownTextFindsNothing() throws Exception {
        MainController main = logIn();
        shown(main).getView().findViewById(R.id.dashboard_button_search).performClick();
        // The dashboard's search button opens the drawer, where the search field lives.
        Host.waitForWithClock("the drawer", 5000, () -> drawer(main).isDrawerOpen(main.getView().findViewById(R.id.main_layout_menubar)));
        assertTrue(Host.searchCounter(main.getView().findViewById(R.id.expandtab_view), "harbour").contains("Harbourfront Telecom"));
        // Text with no match gives an empty list.
        assertEquals(new ArrayList<String>(), Host.searchCounter(main.getView().findViewById(R.id.expandtab_view), "ZZQX"));
        // The exchange label keeps its box: the text the results' scroll sets on it asks for no new layout of them.
        SLSearchCounterController field = main.getView().findViewById(R.id.expandtab_view);
        assertTrue(Host.searchCounter(field, "Straits").contains("Straits Shipping"));
        TextView label = field.popupWindow.getContentView().findViewById(R.id.current_Exchg);
        Host.waitForWithClock("the exchange label", 5000, () -> label.getWidth() > 0 && label.length() > 0);
        // Android logs "requestLayout() improperly called by" when a view asks for layout during a
        // layout pass. No such log means setting the label's text from the scroll did not do that.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> String.valueOf(log.msg).contains("improperly called by")));
    }

    @Test
    public void deepLinkThroughDummyOpensTheOrderTicket() throws Exception {
        MainController main = logIn();
        // The price 13.10 is expected back as "13.100" and the quantity as "200".
        openLink(Uri.parse(TRADE_LINK + "?stockcode=LCB&action=sell&price=13.10&quantity=200"));
        View ticket = waitOrderTicket().getView();
        // The ticket fills its fields once the counter's reply is in.
        Host.waitForWithClock("the link's price and quantity", 20000,
                () -> Host.texts(ticket).contains("13.100") && Host.texts(ticket).contains("200"));
        // The ticket header joins the counter name and CODE:EXCHANGE with a newline.
        assertTrue(Host.texts(ticket).toString(), Host.texts(ticket).contains("Lion City Bank\nLCB:SGX"));
    }

    @Test
    public void linkWhileLoggedOutIsKeptAndOpenedAfterLogin() throws Exception {
        // A fresh process with no session: Login gets the link at launch and must keep it through
        // the splash and the login.
        Host.newProcess();
        Intent forwarded = forward(Uri.parse("https://stocktrader.example/quote?stockcode=HRT"));
        Login login = Robolectric.buildActivity(Login.class, forwarded).setup().get();
        Host.waitFor("the splash to end", 20000,
                () -> login.findViewById(R.id.login_splash_layout).getVisibility() == View.GONE);
        // After login the kept link opens counter info for its stockcode.
        MainController main = Host.logIn(login, "DEMO01", "pass1234");
        SLCounterInfoContainer info = waitCounterInfo(main);
        assertEquals("HRT", info.currentCounter.getStockCode());
    }

    @Test
    public void linksTheAppCannotServeShowTheirErrors() throws Exception {
        logIn();
        // An index code with a trade action is refused. The first alert is dismissed before the
        // second link, an unknown code, is opened.
        openLink(Uri.parse(TRADE_LINK + "?stockcode=STX&action=buy"));
        assertEquals("Indices cannot be traded.", Host.waitForAlert("the refusal"));
        Host.tapAlert(R.id.alertview_buttonAlertCenter);
        openLink(Uri.parse(TRADE_LINK + "?stockcode=NOPE"));
        assertEquals("The request is not valid.", Host.waitForAlert("the refusal"));
    }

    @Test
    public void delayInfoListsTheDelayedMarkets() throws Exception {
        // logInAndOpen taps "More" before "Quote Delays".
        MainController main = logInAndOpen("More", "Quote Delays");
        MarketDelayInfo info = (MarketDelayInfo) waitShown(main, MarketDelayInfo.class);
        List<String> rows = Host.texts(info.getView().findViewById(R.id.delayinfo_list));
        // Only one delayed market is listed, with its name and its delay text as two rows.
        assertEquals(java.util.Arrays.asList("Hong Kong Exchange", "Prices are delayed by 15 minutes."), rows);
    }

    @Test
    public void announcementPdfOpensInAPdfViewer() throws Exception {
        MainController main = logInAndOpen("Announcements");
        SLAnnouncementVC announcements = (SLAnnouncementVC) waitShown(main, SLAnnouncementVC.class);
        android.webkit.WebView web = announcements.getView().findViewById(R.id.ann_web);
        // page() returns the last data loaded into the view, decoded when it was base64. The
        // closing html tag shows the whole page is in.
        Host.waitForWithClock("the announcements page", 10000, () -> page(web).contains("</html>"));
        String html = page(web);
        // Cuts from just after the first href=" to the end of ".pdf": +6 skips href=" and +4 keeps
        // the extension, so href="/d/a.pdf" gives "/d/a.pdf".
        String pdf = html.substring(html.indexOf("href=\"") + 6, html.indexOf(".pdf\"") + 4);
        // A tap on the link: the page's client gets its address.
        org.robolectric.Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, pdf);
        Intent viewer = waitStarted(Intent.ACTION_VIEW);
        assertEquals("application/pdf", viewer.getType());
        // The viewer is handed a content URI for the downloaded file, typed application/pdf.
        assertEquals("content", viewer.getData().getScheme());
    }

    @Test
    public void faqOpensTheBrowser() throws Exception {
        logInAndOpen("FAQ");
        Intent browser = waitStarted(Intent.ACTION_VIEW);
        // The FAQ row opens this address in the browser and shows no in-app screen.
        assertEquals("http://faq.broker.example/faq_general.aspx", browser.getDataString());
    }

    @Test
    public void promotionIsOfferedOnDepthAndRedeemedOnce() throws Exception {
        MainController main = logIn();
        Host.openDrawer(main);
        // The three-argument search goes on to open counter info for the named result; the next
        // line waits for that screen.
        Host.searchCounter(main.getView().findViewById(R.id.expandtab_view), "KWT", "Kowloon Tech");
        openTab(waitCounterInfo(main), "Depth");
        com.gartador.stocktrader.ui.isl.main.promo.DZHIPromoInfoVC offer = waitPromotion();
        assertEquals("Free HK live prices", ((TextView) offer.getView().findViewById(R.id.promotion_header)).getText().toString());
        offer.getView().findViewById(R.id.promotion_redeem).performClick();
        assertEquals("You have redeemed Free HK live prices.", Host.waitForAlert("the redemption"));
        Host.tapAlert(R.id.alertview_buttonAlertCenter);
        // The offer fragment leaves once the redemption alert is dismissed.
        Host.waitForWithClock("the offer to close", 5000, () -> promotion() == null);

        // A redeemed offer is dropped from the login's list, so the depth view offers it no more.
        openTab(waitCounterInfo(main), "Quote");
        // Leaving Depth and returning makes the depth view look at the offers again.
        openTab(waitCounterInfo(main), "Depth");
        assertNull(promotion());
    }

    @Test
    public void searchResultOpensTheOrderTicketWhenTheSettingSaysSo() throws Exception {
        MainController main = logInAndOpen("More", "Settings");
        ListView settings = waitShown(main, com.gartador.stocktrader.ui.isl.main.Setting.SettingsViewController.class).getView()
                .findViewById(R.id.listview_settings);
        // Opens the setting's own list, whose title then shows in the header. The next tap picks
        // the option labelled by S_SETTING_BS.
        Host.tapRow(settings, "Counter search opens");
        assertEquals("Counter search opens", ((TextView) main.getActivity().findViewById(R.id.main_textview_menuheader)).getText().toString());
        Host.tapRow(settings, main.getString(R.string.S_SETTING_BS));

        Host.openDrawer(main);
        // With that option set, the search result opens the order ticket instead of counter info.
        Host.searchCounter(main.getView().findViewById(R.id.expandtab_view), "LCB", "Lion City Bank");
        assertTrue(Host.texts(waitOrderTicket().getView()).contains("Lion City Bank\nLCB:SGX"));
    }

    // ---- helpers: the screens as a user sees them ----

    private static MainController logIn() throws Exception {
        // Each test starts from the dashboard, which is the first screen shown after login.
        MainController main = Host.logIn("DEMO01");
        waitShown(main, SLDashboardContainer.class);
        return main;
    }

    /** Logs in, opens the drawer and taps these rows in turn. */
    private static MainController logInAndOpen(String... rows) throws Exception {
        MainController main = logIn();
        for (String row : rows) {
            Host.tapDrawer(main, row);
        }
        return main;
    }

    private static DrawerLayout drawer(MainController main) {
        // main_layout is the main screen's DrawerLayout root.
        return (DrawerLayout) main.getView().findViewById(R.id.main_layout);
    }

    /** The screen the main content area shows (the first visible fragment in it). */
    static Fragment shown(MainController main) {
        for (Fragment fragment : main.getChildFragmentManager().getFragments()) {
            // Being visible is not enough, because fragments in other containers can be visible
            // too. Only a fragment whose view hangs directly in the content container counts, and
            // the first such fragment in manager order is returned.
            if (fragment.isVisible() && fragment.getView() != null && fragment.getView().getParent() != null
                    && ((View) fragment.getView().getParent()).getId() == R.id.main_layout_content_container) {
                return fragment;
            }
        }
        return null;
    }

    static Fragment waitShown(MainController main, Class<?> screen) throws InterruptedException {
        // Returns the shown fragment once it is an instance of screen, which may be a subclass. It
        // fails after 20 s.
        Host.waitForWithClock("the screen " + screen.getSimpleName(), 20000, () -> screen.isInstance(shown(main)));
        return shown(main);
    }

    static String text(MainController main, int id) {
        return ((TextView) main.getView().findViewById(id)).getText().toString();
    }

    static void tapBottomBar(MainController main, int itemId) throws InterruptedException {
        main.getView().findViewById(itemId).performClick();
        // The condition holds at once, so only what Host.waitForWithClock does before its first
        // check happens here. Callers then wait for the resulting screen themselves.
        Host.waitForWithClock("the tap", 1000, () -> true);
    }

    /** Selects the counter-info tab with this title. */
    static void openTab(SLCounterInfoContainer info, String title) throws InterruptedException {
        androidx.viewpager.widget.ViewPager pager = info.getView().findViewById(R.id.tabcontainer_main);
        // The adapter is set only once the tabs are built, and the count and titles are read from
        // it.
        Host.waitForWithClock("the tabs", 5000, () -> pager.getAdapter() != null);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            if (title.contentEquals(pager.getAdapter().getPageTitle(i))) {
                pager.setCurrentItem(i);
                Host.waitForWithClock("the tab", 1000, () -> true);
                return;
            }
        }
        // An unknown title fails the test rather than leaving the previous tab selected.
        throw new AssertionError("No tab " + title);
    }

    static com.gartador.stocktrader.ui.isl.main.promo.DZHIPromoInfoVC promotion() {
        // The offer is a fragment of the Login activity, not a child of the main screen. It is
        // looked up in that activity's manager, taken from WatchListItem's instance.
        for (Fragment fragment : ((Login) WatchListItem.getInstance().getActivity()).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof com.gartador.stocktrader.ui.isl.main.promo.DZHIPromoInfoVC && fragment.isVisible()) {
                return (com.gartador.stocktrader.ui.isl.main.promo.DZHIPromoInfoVC) fragment;
            }
        }
        return null;
    }

    static com.gartador.stocktrader.ui.isl.main.promo.DZHIPromoInfoVC waitPromotion() throws InterruptedException {
        // Requires isShowing as well, since the fragment can be present before its content shows.
        Host.waitForWithClock("the offer", 10000, () -> promotion() != null && promotion().isShowing());
        return promotion();
    }

    static SLCounterInfoContainer waitCounterInfo(MainController main) throws InterruptedException {
        // Counter info sits under the "Reserved" tag. main must also report that it shows the
        // reserved fragment, so a leftover instance under that tag does not count.
        Host.waitForWithClock("counter info", 20000, () -> main.getChildFragmentManager().findFragmentByTag("Reserved") instanceof SLCounterInfoContainer
                && main.isShowingReserved());
        return (SLCounterInfoContainer) main.getChildFragmentManager().findFragmentByTag("Reserved");
    }

    static SLOrderTicket waitOrderTicket() throws InterruptedException {
        Host.waitForWithClock("the order ticket", 20000, () -> orderTicket() != null);
        return orderTicket();
    }

    static SLOrderTicket orderTicket() {
        // Like the offer, the ticket is a fragment of the Login activity.
        for (Fragment fragment : ((Login) WatchListItem.getInstance().getActivity()).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SLOrderTicket && fragment.isVisible()) {
                return (SLOrderTicket) fragment;
            }
        }
        return null;
    }

    /**
     * What the platform does with a link: resolves the browser's intent to the app's activity (Dummy), which forwards
     * it, and starts what that asked for.
     */
    static Intent forward(Uri uri) {
        // BROWSABLE is the category a browser adds, and MATCH_DEFAULT_ONLY keeps only activities
        // that also declare DEFAULT.
        Intent link = new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE);
        android.content.pm.ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, android.content.pm.PackageManager.MATCH_DEFAULT_ONLY);
        assertNotNull("an activity takes " + uri, target);
        assertEquals(Dummy.class.getName(), target.activityInfo.name);
        // Setting up Dummy with the resolved component runs its creation, which must start Login.
        // That started intent is then taken from the application shadow.
        Robolectric.buildActivity(Dummy.class, link.setClassName(target.activityInfo.packageName, target.activityInfo.name)).setup();
        Intent forwarded = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Login.class.getName(), forwarded.getComponent().getClassName());
        return forwarded;
    }

    /** Opens a link while the app runs: Dummy, then the Login it starts (which hands the link on and closes). */
    static void openLink(Uri uri) throws InterruptedException {
        Intent forwarded = forward(uri);
        // Only created, because creating this Login hands the link to the running app.
        Robolectric.buildActivity(Login.class, forwarded).create();
        Host.waitForWithClock("the link", 1000, () -> true);
    }

    static Intent waitStarted(String action) throws InterruptedException {
        // A one-element array lets the polling lambda keep the matched intent.
        Intent[] started = new Intent[1];
        Host.waitForWithClock("an activity " + action, 10000, () -> {
            // Each poll takes one started intent off the shadow's queue, and intents with other
            // actions are dropped there.
            Intent next = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && action.equals(next.getAction())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        return started[0];
    }

    static String page(android.webkit.WebView web) {
        org.robolectric.shadows.ShadowWebView.LoadData data = org.robolectric.Shadows.shadowOf(web).getLastLoadData();
        if (data == null) {
            return "";
        }
        // Data loaded as base64 is decoded with the default charset; anything else is returned as
        // loaded. With no load yet the result is "".
        return "base64".equals(data.encoding) ? new String(android.util.Base64.decode(data.data, android.util.Base64.DEFAULT)) : data.data;
    }

}
