/*
 * Runs the launcher's login screen under Robolectric, from first launch through to the main screen
 * and back out. The tests type credentials, read alert texts, follow the refusal,
 * expired-password, terms and logout paths, and check the pages and banners offered before log-in.
 * Most steps go through Host helpers that wait on the looper or the clock. When the app finishes
 * the login activity and starts a new one, restarted drains the started intents, builds the new
 * Login and waits for its token check; intents that are not for Login are recorded in opened.
 * sessionCookie reads the app's cookie store by reflection, and withSession replays that cookie on
 * a plain HTTP request.
 */
package com.gartador.stocktrader.ui.isl.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.gartador.stocktrader.AppTest;
import com.gartador.stocktrader.Host;
import com.gartador.stocktrader.ui.utils.LoadSpinnerDialog;
import com.gartador.stocktrader.ui.utils.TermsConditionView;
import com.gartador.stocktrader.ui.utils.WebPopupView;

import app.core.Trading;
import app.core.WatchListItem;
import app.network.HttpController;

import java.io.InputStream;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import sg.com.utrade.androidapp.R;

/** The start, log-in and log-out jobs, from the launcher against the stand-in broker. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginJobsTest extends AppTest {
    /**
     * Data strings of every non-Login activity that restarted drained, in start order; an entry
     * may be null for an intent without data.
     */
    private final List<String> opened = new ArrayList<>();

    @Test
    public void startShowsTheLoginForm() throws Exception {
        Login login = Host.launchLogin();
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_buttonLogin).getVisibility());
        // The class runs in native graphics mode, so the window renders to real pixels and the
        // screenshot is expected to be non-empty.
        assertTrue(Host.screenshot(login, "LoginJobsTest-start").length() > 0);
    }

    @Test
    public void pickedLanguageChangesTheTextsAndIsKept() throws Exception {
        Login login = Host.launchLogin();
        login.findViewById(R.id.login_buttonLangSecond).performClick();
        // The tap recreates the screen, so the wait holds until the current activity is a
        // different one and its login button shows the new text; reading the old activity would
        // still find the first language.
        Host.waitFor("the form in Chinese", 10000, () -> WatchListItem.getInstance().getActivity() != login
                && "登录".equals(((Button) WatchListItem.getInstance().getActivity().findViewById(R.id.login_buttonLogin)).getText().toString()));
        assertEquals("zh_CN", login.getSharedPreferences("APP_PREF", Context.MODE_PRIVATE).getString("default_LID", null));

        // A fresh launch reads default_LID, so the empty-password alert comes back in the picked
        // language without picking it again.
        Login restarted = Host.launchLogin();
        assertEquals("请输入登录账号和密码。", loginAlert(restarted, "DEMO01", ""));
    }

    @Test
    public void logInOpensTheMainScreen() throws Exception {
        Login login = Host.launchLogin();
        MainController main = Host.logIn(login, "DEMO01", "pass1234");
        assertNotNull(main.getView().findViewById(R.id.main_layout));
    }

    @Test
    public void mistakesShowTheirMessages() throws Exception {
        Login login = Host.launchLogin();
        assertEquals("Please enter your login ID and password.", loginAlert(login, "DEMO01", ""));
        Host.tapAlert(R.id.alertview_buttonAlertCenter);
        // An empty-field refusal leaves the same activity in use, unlike the broker refusals
        // below.
        assertTrue(login.findViewById(R.id.login_buttonLogin).isEnabled());

        assertEquals("Invalid user ID or password.", loginAlert(login, "DEMO01", "wrong99"));
        Host.alertDialog().findViewById(R.id.alertview_buttonAlertCenter).performClick();
        // Tapping OK on a broker refusal finishes this activity, so the reference must be replaced
        // with the newly started one before typing again.
        login = restarted(login);

        // Each pair is a user ID and its refusal text; the ID doubles as the assertion message,
        // naming the case that fails.
        String[][] refusals = {
                {"FIRST01", "Please complete your first login on the website."},
                {"APP01", "Please use the app for your account type."},
                {"UPD01", "A newer version of the app is required. Please update."},
                {"WEB01", "Please complete the steps on the website before logging in here."},
                {"TKN01", "Your touch ID login is no longer valid. Please log in with your password."}};
        for (String[] refusal : refusals) {
            assertEquals(refusal[0], refusal[1], loginAlert(login, refusal[0], "pass1234"));
            Host.alertDialog().findViewById(R.id.alertview_buttonAlertCenter).performClick();
            login = restarted(login);
        }
        // One of these refusals starts an app-store page as it closes; restarted recorded that
        // address in opened.
        assertTrue(opened.contains("market://details?id=com.example.tradingapp"));
    }

    @Test
    public void expiredPasswordIsChangedAndTheLoginGoesOn() throws Exception {
        Login login = Host.launchLogin();
        View form = expiredPasswordForm(login, "EXP01");
        assertTrue(Host.texts(form.findViewById(R.id.cpHeader)).contains("Change Password"));

        // A wrong current password only raises an alert, so the same form is reused for the second
        // try.
        changePassword(form, "wrong99", "newpass99");
        assertEquals("The current password is incorrect.", Host.waitForAlert("an alert"));
        Host.tapAlert(R.id.alertview_buttonAlertCenter);

        changePassword(form, "pass1234", "newpass99");
        // After a successful change the log-in continues to the main screen without retyping.
        Host.mainScreen(login);
    }

    @Test
    public void newPasswordMustPassTheFormsChecks() throws Exception {
        Login login = Host.launchLogin();
        View form = expiredPasswordForm(login, "EXP999");
        // Each pair is a new password, typed into both the new and confirm fields, and the check's
        // message: the first is five characters long, the second contains a space.
        String[][] refused = {{"abc12", "Password must have at least 6 characters."},
                {"new pass1", "The password may only contain letters, digits and !@$%^&*+#."}};
        for (String[] next : refused) {
            changePassword(form, "pass1234", next[0]);
            assertEquals(next[0], next[1], Host.waitForAlert("an alert"));
            Host.tapAlert(R.id.alertview_buttonAlertCenter);
        }
        ((EditText) form.findViewById(R.id.txtConfirmPassword)).setText("newpass98");
        form.findViewById(R.id.btnCPUpdate).performClick();
        assertEquals("The new passwords do not match.", Host.waitForAlert("an alert"));
    }

    @Test
    public void expiringPasswordCanBeKeptAndTheLoginGoesOn() throws Exception {
        Login login = Host.launchLogin();
        assertEquals("Your password expires in 5 days. Change it now?", loginAlert(login, "EXP02", "pass1234"));
        // The left button declines the change and keeps the current password.
        Host.alertDialog().findViewById(R.id.alertview_buttonAlertLeft).performClick();
        Host.mainScreen(login);
    }

    @Test
    public void termsAreAcceptedInTurnAndEStatementsDeclined() throws Exception {
        Login login = Host.launchLogin();
        Host.typeLogin(login, "TERMS01", "pass1234");
        // The market data title comes twice, as two separate pages. After each accept, nextTerms
        // with the accepted view waits until that view is no longer on top, so the next round
        // cannot find it again.
        for (String title : new String[]{"Market data terms", "Market data terms", "Personal data", "Customer account review"}) {
            TermsConditionView terms = nextTerms(login, null);
            assertTrue(title, page(terms).contains(title));
            Host.acceptTerms(login);
            nextTerms(login, terms);
        }
        TermsConditionView eStatements = nextTerms(login, null);
        assertTrue(page(eStatements).contains("eStatements"));
        // Declining eStatements still reaches the main screen, whereas declining personal data
        // terms logs out.
        eStatements.findViewById(R.id.termcond_btn_decline).performClick();
        Host.mainScreen(login);
    }

    @Test
    public void declinedTermsLogOut() throws Exception {
        Login login = Host.launchLogin();
        Host.typeLogin(login, "TERMS02", "pass1234");
        TermsConditionView terms = nextTerms(login, null);
        assertTrue(page(terms).contains("Personal data"));
        terms.findViewById(R.id.termcond_btn_decline).performClick();
        assertEquals(Login.class.getName(), restarted(login).getClass().getName());
    }

    @Test
    public void forgotSheetAndPreLoginPagesOpen() throws Exception {
        Login login = Host.launchLogin();
        login.findViewById(R.id.login_forgotIdPassword_container).performClick();
        RecyclerView options = login.findViewById(R.id.rv_slider);
        Host.waitFor("the sheet", 5000, () -> login.findViewById(R.id.cl_slide_view).getVisibility() == View.VISIBLE);
        // The recycler view only adds its rows during a layout pass, so without this the child
        // count would stay at zero.
        layOut(login);
        assertEquals(3, options.getChildCount());
        String[] names = {"Forgot password", "Forgot login ID", "Unlock account"};
        String[] addresses = {Trading.forgetPasswordUrl, Trading.forgetIdUrl, Trading.unlockIdUrl};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((TextView) options.getChildAt(i).findViewById(R.id.swipe_up_text)).getText().toString());
            options.getChildAt(i).performClick();
            // Each call takes the next started intent off the queue, so each loop round reads the
            // activity its own click started.
            Intent opened = shadowOf(login).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(addresses[i], opened.getDataString());
        }

        int[] pages = {R.id.login_contact_us, R.id.login_open_account, R.id.login_important_notice};
        String[] pageAddresses = {"https://broker.example/login/Contacts.html", "https://broker.example/login/open-trading-account.html",
                "https://broker.example/login/IMPNotice-Full.html"};
        for (int i = 0; i < pages.length; i++) {
            login.findViewById(pages[i]).performClick();
            // popup takes the last child of layout_main, so each popup is closed before the next
            // tap to keep the new one on top.
            WebPopupView popup = popup(login);
            assertEquals(pageAddresses[i], shadowOf((WebView) popup.findViewById(R.id.web_web)).getLastLoadedUrl());
            popup.findViewById(R.id.web_btn_close).performClick();
        }

        String[][] news = {{"Announcement", "Trading hours on public holidays"}, {"Event", "Investor seminar"},
                {"Promotion", "Zero commission week"}};
        for (String[] kind : news) {
            Host.tapText(login.getWindow().getDecorView(), kind[0]);
            WebPopupView popup = popup(login);
            assertEquals(kind[0], ((TextView) popup.findViewById(R.id.web_header)).getText().toString());
            // The page content arrives later and is loaded as data, so the wait is for loadData
            // before the decoded HTML is read.
            Host.waitFor(kind[0], 10000, () -> shadowOf((WebView) popup.findViewById(R.id.web_web)).getLastLoadData() != null);
            assertTrue(kind[1], html(shadowOf((WebView) popup.findViewById(R.id.web_web)).getLastLoadData().data).contains(kind[1]));
            popup.findViewById(R.id.web_btn_close).performClick();
        }
    }

    @Test
    public void bannersShowTheirImagesAndOpenTheirLinks() throws Exception {
        Login login = Host.launchLogin();
        ViewPager pager = login.findViewById(R.id.pager);
        // Layout runs on each poll because the pager adds pages only when laid out, and the clock
        // advances so the images can arrive.
        Host.waitForWithClock("two banners with their images", 20000, () -> {
            layOut(login);
            return pager.getChildCount() == 2 && bannerImage(pager, 0).getDrawable() != null && bannerImage(pager, 1).getDrawable() != null;
        });
        List<String> links = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            bannerImage(pager, i).performClick();
            Intent opened = shadowOf(login).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            links.add(opened.getDataString());
        }
        // Compared with containsAll, so the two banners may open in either order.
        assertTrue(links.toString(), links.containsAll(List.of("https://broker.example/promotions/zero-commission.html",
                "https://broker.example/events/dividend-seminar.html")));
    }

    @Test
    public void quitAsksFirstAndLogOutEndsTheSession() throws Exception {
        Login login = Host.launchLogin();
        login.onBackPressed();
        assertEquals("Quit the app?", Host.waitForAlert("an alert"));
        Host.tapAlert(R.id.alertview_buttonAlertLeft);
        // The left button dismisses the question and the activity is not finished.
        assertFalse(login.isFinishing());

        MainController main = Host.declinePushOffer(Host.logIn(login, "OUT01", "pass1234"));
        // The cookie is read while still logged in, so it can be replayed after the logout.
        String session = sessionCookie();
        Host.tapDrawer(main, "Logout");
        assertEquals("Log out now?", Host.waitForAlert("an alert"));
        // The user reads the question before answering: the drawer's scroll to the tapped entry, due 200 ms after the
        // tap, has run by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Host.alertDialog().findViewById(R.id.alertview_buttonAlertRight).performClick();
        restarted(login);
        // The old session's cookie is replayed against the unread-alert address, and the reply
        // must contain 1091.
        assertTrue(withSession(Trading.unreadAlertCountUrl, session).contains("1091"));
    }

    @Test
    public void dashboardLogOutShowsLoginAgain() throws Exception {
        Login login = Host.launchLogin();
        MainController main = Host.declinePushOffer(Host.logIn(login, "OUT01", "pass1234"));
        // The dashboard's logout button appears some time after log-in, so the test waits for it
        // before tapping.
        Host.waitFor("the dashboard", 20000, () -> main.getView().findViewById(R.id.dashboard_button_logout) != null);
        main.getView().findViewById(R.id.dashboard_button_logout).performClick();
        assertEquals("Log out now?", Host.waitForAlert("an alert"));
        Host.alertDialog().findViewById(R.id.alertview_buttonAlertRight).performClick();
        assertNotNull(restarted(login).findViewById(R.id.login_buttonLogin));
    }

    @Test
    public void expiredSessionLogsOutByItself() throws Exception {
        Login login = Host.launchLogin();
        MainController main = Host.declinePushOffer(Host.logIn(login, "OUT01", "pass1234"));
        // A request to the logoff address with the app's own cookie ends the session outside the
        // app; the app's next request then meets the expiry.
        withSession(Trading.mobileLogoffUrl, sessionCookie());
        main.getView().findViewById(R.id.main_button_mailbox).performClick();
        // The main screen adds the mailbox 100 ms after the tap: the clock runs on while the user waits.
        Host.waitForWithClock("the mailbox", 20000, () -> Host.alert() != null);
        assertEquals("Your session has expired. Please log in again.", Host.alert());
        Host.alertDialog().findViewById(R.id.alertview_buttonAlertCenter).performClick();
        restarted(login);
    }


    /** Types the user id and password, taps Login and returns the message of the alert that follows. */
    private static String loginAlert(Login login, String user, String password) throws InterruptedException {
        Host.typeLogin(login, user, password);
        return Host.waitForAlert("an alert");
    }

    /**
     * Waits until the login screen closes on a logout and returns the one it started in its place, once shown; the addresses of
     * the other activities it started go to opened.
     */
    private Login restarted(Login old) throws InterruptedException {
        // Once the activity is finishing, every started intent is drained. If more than one is for
        // Login, the last one wins.
        Host.waitFor("the logout", 20000, old::isFinishing);
        Intent login = null;
        for (Intent next = shadowOf(old).getNextStartedActivity(); next != null; next = shadowOf(old).getNextStartedActivity()) {
            // Intents such as ACTION_VIEW have no component, so the null check comes before the
            // class name is compared.
            if (next.getComponent() != null && next.getComponent().getClassName().equals(Login.class.getName())) {
                login = next;
            } else {
                opened.add(next.getDataString());
            }
        }
        assertNotNull("Login started again", login);
        // The count is taken before the build, so the wait below notices the dialog the new screen
        // shows for its token check.
        int shown = ShadowDialog.getShownDialogs().size();
        Login again = Robolectric.buildActivity(Login.class, login).setup().get();
        // Its secure-token check (under the spinner) is answered before the test goes on, not in the next test.
        Host.waitFor("the token check", 10000, () -> ShadowDialog.getShownDialogs().size() > shown
                && !LoadSpinnerDialog.getInstance().isShowing());
        return again;
    }

    /** Logs in a user whose password has expired and returns the change-password form the app then opens. */
    private static View expiredPasswordForm(Login login, String user) throws InterruptedException {
        assertEquals("Your password has expired. Please change it.", loginAlert(login, user, "pass1234"));
        Host.alertDialog().findViewById(R.id.alertview_buttonAlertCenter).performClick();
        // The form is a fragment placed in layout_main, so the wait polls that slot's type rather
        // than the dialog.
        Host.waitFor("the change-password screen", 10000, () -> login.getSupportFragmentManager()
                .findFragmentById(R.id.layout_main) instanceof SLChangePasswordViewController);
        return login.getSupportFragmentManager().findFragmentById(R.id.layout_main).getView();
    }

    private static void changePassword(View form, String current, String next) {
        ((EditText) form.findViewById(R.id.txtOldPassword)).setText(current);
        ((EditText) form.findViewById(R.id.txtNewPassword)).setText(next);
        ((EditText) form.findViewById(R.id.txtConfirmPassword)).setText(next);
        form.findViewById(R.id.btnCPUpdate).performClick();
    }

    /** The terms view on top of the login screen once its page has come, other than previous. */
    private static TermsConditionView nextTerms(Login login, TermsConditionView previous) throws InterruptedException {
        // A one-element array lets the lambda hand its result out of the wait.
        TermsConditionView[] found = new TermsConditionView[1];
        Host.waitFor("a terms page", 20000, () -> {
            ViewGroup layout = login.findViewById(R.id.layout_main);
            View top = layout.getChildAt(layout.getChildCount() - 1);
            // Set only when the top child is a TermsConditionView, is not previous, and has page
            // data loaded.
            found[0] = top instanceof TermsConditionView && top != previous
                    && shadowOf((WebView) top.findViewById(R.id.termcond_web)).getLastLoadData() != null ? (TermsConditionView) top : null;
            // With previous given, the wait also ends as soon as the top changes, even to a view
            // whose page has not loaded, and then null is returned. For example, previous A and
            // top B without data gives null.
            return found[0] != null || previous != null && top != previous;
        });
        return found[0];
    }

    private static String page(TermsConditionView terms) {
        return html(shadowOf((WebView) terms.findViewById(R.id.termcond_web)).getLastLoadData().data);
    }

    /** The image of a page of the login's banner pager. */
    private static ImageView bannerImage(ViewPager pager, int page) {
        // Looks up the image by that resource ID, taken from androidx.transition's R class.
        return pager.getChildAt(page).findViewById(androidx.transition.R.id.image);
    }

    private static WebPopupView popup(Login login) {
        ViewGroup layout = login.findViewById(R.id.layout_main);
        return (WebPopupView) layout.getChildAt(layout.getChildCount() - 1);
    }

    private static String html(String base64) {
        // The MIME decoder accepts line breaks inside the base64 text; the bytes are read as
        // UTF-8.
        return new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8);
    }

    /** Measures and lays out the window as the device does before it draws. */
    private static void layOut(Login login) {
        View decor = login.getWindow().getDecorView();
        int width = login.getResources().getDisplayMetrics().widthPixels;
        int height = login.getResources().getDisplayMetrics().heightPixels;
        // Both dimensions are set EXACTLY to the display size, so the decor view takes the full
        // screen.
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
    }

    /** The app's session cookie. */
    private static String sessionCookie() throws Exception {
        // HttpController keeps its CookieManager in a private field, reached here by reflection;
        // the first JSESSIONID cookie found is returned.
        java.lang.reflect.Field store = HttpController.class.getDeclaredField("cookieManager");
        store.setAccessible(true);
        for (HttpCookie cookie : ((CookieManager) store.get(HttpController.getInstance())).getCookieStore().getCookies()) {
            if (cookie.getName().equals("JSESSIONID")) {
                return cookie.getValue();
            }
        }
        throw new AssertionError("no session");
    }

    /** What the server answers a request with this session cookie. */
    private static String withSession(String address, String session) throws Exception {
        // A separate connection from the app's own; it sends only the session cookie.
        // getInputStream throws on an error status, which fails the test.
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setRequestProperty("Cookie", "JSESSIONID=" + session);
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
