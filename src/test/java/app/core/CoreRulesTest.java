/*
 * Checks core rules through the app's own classes, each test starting from a new activity that
 * install() binds to the app's singletons with freshly copied bundled databases and a reset
 * SLEnvironment. The tests cover: translation by language ID, and that the chosen language
 * outlives a reset environment; number formatting and parsing of abbreviated numbers; dates with
 * two-digit years; and how market infos turn into a service access state per exchange and service.
 */
package app.core;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.gartador.stocktrader.Host;
import com.gartador.stocktrader.user.SLEnvironment;
import com.gartador.stocktrader.user.UserSettings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The core rules the jobs rest on, through the app's own classes over its bundled databases. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    private Activity app;

    @Before
    public void install() {
        app = Host.installedApp();
    }

    @Test
    public void languageSwitchTranslatesAndIsKept() {
        SLEnvironment.getInstance().setLanguageID("en_US");
        assertEquals("Login failed. Please try again.", LanguageManager.getInstance().translate("LOGIN_FAILED_UNKNOWN"));

        SLEnvironment.getInstance().setLanguageID("zh_CN");
        assertEquals("登录失败，请重试。", LanguageManager.getInstance().translate("LOGIN_FAILED_UNKNOWN"));
        // An unknown key comes back as itself.
        assertEquals("NO_SUCH_KEY", LanguageManager.getInstance().translate("NO_SUCH_KEY"));

        // The choice is kept: a new environment reads it back.
        SLEnvironment.resetInstance();
        // resetInstance drops the environment, so the zh_CN read here must come from where the
        // choice was kept, not from the old instance.
        assertEquals("zh_CN", SLEnvironment.getInstance().getCurrentLanguageID());
        // Sets en_US back so that the kept zh_CN choice is not what the next environment reads.
        SLEnvironment.getInstance().setLanguageID("en_US");
    }

    @Test
    public void numberStylesFormatPricesAndQuantities() {
        Utility utility = Utility.getInstance();
        // QuantityStyle groups thousands with commas and adds no decimals, while PriceStyle pads
        // to three decimals: 1234.5 gives "1,234.500".
        assertEquals("1,234,567", utility.formatNumber("1234567", Utility.NumberStyle.QuantityStyle));
        assertEquals("1,234.500", utility.formatNumber("1234.5", Utility.NumberStyle.PriceStyle));
        assertEquals("-0.125", utility.formatNumber("-0.125", Utility.NumberStyle.PriceStyle));
        // The K suffix multiplies by a thousand (12.5 gives 12500), commas are dropped, and "--"
        // parses to 0; the zero delta demands exact values.
        assertEquals(12500.0, utility.parseAbbreviatedNumber("12.5K"), 0.0);
        assertEquals(1000000.0, utility.parseAbbreviatedNumber("1,000,000"), 0.0);
        assertEquals(0.0, utility.parseAbbreviatedNumber("--"), 0.0);
    }

    @Test
    public void aDateAndTimeWithATwoDigitYearParsesInThisCentury() {
        Utility utility = Utility.getInstance();
        // Year 24 must land on 2024, so both texts give the same date.
        assertEquals(utility.parseDate("05-03-2024 10:30:00"), utility.parseDate("05-03-24 10:30:00"));
    }

    @Test
    public void userSettingsTellServiceAccessPerExchange() throws Exception {
        UserSettings settings = new UserSettings();
        // Before any market infos are set, every lookup is Undefinded.
        assertEquals(Trading.QuoteAccessState.Undefinded, settings.getServiceAccess("SGX", "MD", true));
        // Each exchange maps service codes to number strings; the asserts below tie "10" to
        // Streaming, "0" to NoAccess and "-1" to NoService.
        settings.setMarketInfos(new JSONArray().put(new JSONObject().put("SGX",
                new JSONObject().put("MD", "10").put("TL", "0").put("AC", "-1"))));
        assertEquals(Trading.QuoteAccessState.Streaming, settings.getServiceAccess("SGX", "MD", true));
        assertEquals(Trading.QuoteAccessState.NoAccess, settings.getServiceAccess("SGX", "TL", true));
        assertEquals(Trading.QuoteAccessState.NoService, settings.getServiceAccess("SGX", "AC", true));
        // With false as the last argument, MD gives NoServiceCounter even though its value alone
        // gives Streaming.
        assertEquals(Trading.QuoteAccessState.NoServiceCounter, settings.getServiceAccess("SGX", "MD", false));
        assertEquals("IMATRIX_NO_ACCESS", settings.getServiceMessageKey(Trading.QuoteAccessState.NoAccess));
    }
}
