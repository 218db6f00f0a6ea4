/*
 * Static configuration for the client: it sets the account type and environment, derives the
 * server base address from that environment, and builds each endpoint address by appending a path
 * to that base. Static fields initialise in declaration order, so environment2 is set before
 * baseUrl2 and baseUrl2 before every address built from it; ForgotOption copies three of these
 * addresses into its constants. The nested enums map between wire codes or numbers and typed
 * values, their lookup methods returning a fallback (a default constant or -1) instead of throwing
 * on an unknown input, and ConditionalOrderTab takes its labels from LanguageManager when it is
 * first initialised.
 */
package app.core;

import java.util.regex.Pattern;

/**
 * Holds only static members; sourceCode is the one non-final field, so every other value here
 * stays constant once the class has loaded.
 */
public class Trading {
    
    /**
     * Set to CL, so accountType.getCode() yields "CL".
     */
    public static final AccountType accountType = AccountType.CL;

    
    /**
     * Built by upper-casing a literal and calling Environment.valueOf, so the literal must equal a
     * constant name after upper-casing (here PRODUCTION); any other text makes valueOf throw
     * IllegalArgumentException and loading this class fails.
     */
    public static final Environment environment2 = Environment.valueOf("production".toUpperCase());

    
    // The system property broker.baseUrl points the app at another back end (e.g. a stand-in on this machine).
    public static final String baseUrl2 = environment2 == Environment.PRODUCTION ? System.getProperty("broker.baseUrl", "https://trading.example") :
                                          environment2 == Environment.UAT     ? "https://uat.trading.example" :
                                          environment2 == Environment.DEV     ? "https://dev.platform.example" :
                                          environment2 == Environment.QA      ? "https://qa.platform.example" : "";

    
    /**
     * All three branches append the same path, so the result is baseUrl2 plus
     * /mobile/servlet/LiveGiverServlet in every environment.
     */
    public static final String liveGiverUrl = environment2 == Environment.PRODUCTION
        ? baseUrl2 + "/mobile/servlet/LiveGiverServlet"
        : environment2 == Environment.UAT
        ? baseUrl2 + "/mobile/servlet/LiveGiverServlet" : baseUrl2 + "/mobile/servlet/LiveGiverServlet";

    
    /**
     * The primary and secondary order addresses resolve to the same string.
     */
    public static final String orderServletUrl = baseUrl2 + "/mobile/servlet/OrderServlet";
    public static final String orderServletSecondaryUrl = baseUrl2 + "/mobile/servlet/OrderServlet";

    
    public static final String preLoginInfoUrl    = baseUrl2 + "/mobile/v2/SLMT_GetPreLoginInfo_3.jsp";
    public static final String mobileLoginUrl     = baseUrl2 + "/mobile/v2/SLMT_MobileLogin_3.jsp";
    public static final String mobileLogoffUrl    = baseUrl2 + "/mobile/v2/SLMT_MobileLogoff_3.jsp";
    public static final String updateCounterListUrl = baseUrl2 + "/mobile/v2/DIMT_GetUpdCounterList_3.jsp";
    public static final String watchListCounterUrl  = baseUrl2 + "/mobile/v2/SLMT_WatchList_CTR_3.jsp";
    public static final String tableCacheUrl      = baseUrl2 + "/mobile/v2/SLMT_GetTableCache_3.jsp";
    public static final String loginChangePinUrl  = baseUrl2 + "/mobile/v2/SLMT_LoginChangePin_3.jsp";
    public static final String changePinUrl       = baseUrl2 + "/mobile/v2/SLMT_ChangePin_3.jsp";
    public static final String changeUserIdUrl    = baseUrl2 + "/mobile/v2/SLMT_ChangeUserID_3.jsp";
    public static final String unrplPortfolioUrl  = baseUrl2 + "/mobile/v2/SLMT_UNRPLPortfolio_3.jsp";
    public static final String rplPortfolioUrl    = baseUrl2 + "/mobile/v2/SLMT_RPLPortfolio_3.jsp";
    public static final String globalIndicesUrl   = baseUrl2 + "/mobile/v2/DIMT_GetGlobalIndices.jsp";
    public static final String outstandingPositionUrl = baseUrl2 + "/mobile/v2/SLMT_OutstandgPosition_3.jsp";
    public static final String portfolioDetailsUrl    = baseUrl2 + "/mobile/v2/SLMT_GetPortfolioDetails_3.jsp";
    public static final String snapShotUrl      = baseUrl2 + "/mobile/v2/SLMT_GetSnapShot_3.jsp";
    public static final String dimtSnapShotUrl    = baseUrl2 + "/mobile/v2/DIMT_GetSnapShot.jsp";
    public static final String tradeSummaryUrl    = baseUrl2 + "/mobile/v2/SLMT_TradeSummary_3.jsp";
    public static final String transactionLogUrl  = baseUrl2 + "/mobile/v2/SLMT_TransactionLog_3.jsp";
    public static final String watchListSyncCounterUrl = baseUrl2 + "/mobile/v2/SLMT_WatchList_SynCtr_3.jsp";
    public static final String watchListEditUrl   = baseUrl2 + "/mobile/v2/SLMT_WatchList_Edit_3.jsp";
    public static final String watchListSyncListUrl = baseUrl2 + "/mobile/v2/SLMT_WatchList_SynWL_3.jsp";
    /**
     * listOrdersUrl, like alertPreferenceUrl further down, uses the /mobile/v5/ prefix while the
     * neighbouring addresses use /mobile/v2/.
     */
    public static final String listOrdersUrl        = baseUrl2 + "/mobile/v5/DIMT_MobileListOrders_3.jsp";
    public static final String orderDetailsUrl    = baseUrl2 + "/mobile/v2/SLMT_GetOrderDetails_3.jsp";
    public static final String alertCriteriaUrl   = baseUrl2 + "/mobile/v2/SLMT_AlertCriteria_3.jsp";
    public static final String sgAdvOrdersUrl     = baseUrl2 + "/mobile/v2/TC_SG_adv_orders.jsp";
    public static final String hkAdvOrdersUrl     = baseUrl2 + "/mobile/v2/TC_HK_adv_orders.jsp";
    public static final String usAdvOrdersUrl     = baseUrl2 + "/mobile/v2/TC_US_adv_orders.jsp";
    public static final String portfolioPageUrl   = baseUrl2 + "/mobile/v2/TC_Portfolio.jsp";
    public static final String disclaimerUrl      = baseUrl2 + "/mobile/v2/SLMT_Disclaimer_act_3.jsp";
    public static final String orderEntryChecksUrl = baseUrl2 + "/mobile/v2/DIMT_MobileOrderEntryChecks_3.jsp";
    public static final String twoFaOtpUrl        = baseUrl2 + "/mobile/v2/SLMT_2FAOtpAuthentication_3.jsp";
    public static final String limitsUrl          = baseUrl2 + "/mobile/v2/SLMT_GetLimits_3.jsp";
    public static final String e2eDataUrl         = baseUrl2 + "/mobile/v2/SLMT_GetE2EData_3.jsp";
    public static final String addContractsUrl    = baseUrl2 + "/mobile/v2/SLMT_AddContracts_3.jsp";
    public static final String custodyBalanceUrl  = baseUrl2 + "/mobile/v2/SLMT_CustodyBalance_3.jsp";
    public static final String acctBalanceUrl     = baseUrl2 + "/mobile/v2/SLMT_AcctBalance_3.jsp";
    public static final String marginValUrl       = baseUrl2 + "/mobile/v2/SLMT_MarginVal_3.jsp";

    
    public static final String loginPageUrl        = baseUrl2 + "/mobile/v2/TC_Login.jsp";
    public static final String xxxMarketUrl         = baseUrl2 + "/mobile/v2/TC_xxx_mkt.jsp";
    public static final String pdpaUrl             = baseUrl2 + "/mobile/v2/TC_PDPA.jsp";
    public static final String feipUrl             = baseUrl2 + "/mobile/v2/TC_FEIP.jsp";
    public static final String carUrl              = baseUrl2 + "/mobile/v2/TC_CAR.jsp";
    public static final String eStatementPageUrl   = baseUrl2 + "/mobile/v2/TC_EStatement.jsp";
    public static final String custodyPageUrl      = baseUrl2 + "/mobile/v2/TC_Custody.jsp";
    public static final String shortSellUrl        = baseUrl2 + "/mobile/v2/TC_ShortSell.jsp";
    public static final String spdjiUrl            = baseUrl2 + "/mobile/v2/TC_SPDJI.jsp";

    
    public static final String announcementUrl     = baseUrl2 + "/mobile/v2/SLMT_Announcement_3.jsp";
    public static final String preLoginAnnouncementUrl = baseUrl2 + "/mobile/v2/SLMT_GetPreLoginAnnouncement_3.jsp";
    public static final String checkPromoProdUrl   = baseUrl2 + "/mobile/v2/SLMT_CheckPromoProd_3.jsp";
    public static final String redeemPromoProdUrl  = baseUrl2 + "/mobile/v2/SLMT_RedeemPromoProd_3.jsp";
    public static final String eStatementFilterUrl = baseUrl2 + "/mobile/v2/DIMT_GetEStatementFilter.jsp";
    public static final String eStatementListUrl   = baseUrl2 + "/mobile/v2/DIMT_GetEstatementList.jsp";
    public static final String eStatementDetailUrl = baseUrl2 + "/mobile/v2/DIMT_GetEStatementDetail.jsp";
    public static final String eStatementEnrolmentUrl = baseUrl2 + "/mobile/v2/DIMT_GetEstatementEnrolment.jsp";
    public static final String eStatementNoteUrl   = baseUrl2 + "/mobile/v2/SLMT_GetEStatementNote_3.jsp";
    public static final String exchangeRateUrl     = baseUrl2 + "/mobile/v2/SLMT_ExchangeRate_3.jsp";
    public static final String newsContentUrl      = baseUrl2 + "/mobile/v2/SLMT_GetNews_Content_3.jsp";
    public static final String trDetailsUrl        = baseUrl2 + "/mobile/v2/SLMT_GetTRDetails_3.jsp";
    public static final String mailBoxUrl          = baseUrl2 + "/mobile/v2/SLMT_MailBox.jsp";
    public static final String pushNotifRegUrl     = baseUrl2 + "/mobile/v2/SLMT_PushNotifReg_3.jsp";
    public static final String newsUrl             = baseUrl2 + "/mobile/v2/SLMT_GetNews_3.jsp";
    public static final String codeMappingUrl      = baseUrl2 + "/mobile/v2/DIMT_CodeMapping_3.jsp";
    public static final String interAppLogUrl      = baseUrl2 + "/mobile/v2/DIMT_InterAppLog_3.jsp";
    public static final String totalSubsSymbolsUrl = baseUrl2 + "/mobile/v2/SLMT_GetTotalSubsSymbols_3.jsp";
    public static final String alertPreferenceUrl  = baseUrl2 + "/mobile/v5/DIMT_AlertPreference_3.jsp";
    public static final String unreadAlertCountUrl = baseUrl2 + "/mobile/v2/SLMT_GetUnreadAlertCount.jsp";
    public static final String stockCalculatorInfoUrl = baseUrl2 + "/mobile/v2/DIMT_GetStockCalculatorInfo.jsp";
    public static final String calculatorUrl       = baseUrl2 + "/mobile/v2/DIMT_Calculator.jsp";
    public static final String touchIdRegUrl       = baseUrl2 + "/mobile/v2/SLMT_TouchIDReg_3.jsp";
    public static final String touchIdPageUrl      = baseUrl2 + "/mobile/v2/TC_TouchID.jsp";
    public static final String touchIdE2eDataUrl   = baseUrl2 + "/mobile/v2/SLMT_TouchIDGetE2EData_3.jsp";
    public static final String loginBannerAdsUrl   = baseUrl2 + "/mobile/v2/SLMT_LoginBannerAds_3.jsp";

    
    /**
     * These three addresses sit directly under baseUrl2 without the /mobile/v2 prefix;
     * ForgotOption hands them out through getUrl.
     */
    public static final String forgetPasswordUrl     = baseUrl2 + "/forget_password.jsp";
    public static final String forgetIdUrl           = baseUrl2 + "/DIPF_Forget_ID.jsp";
    public static final String unlockIdUrl           = baseUrl2 + "/DIPF_Unlock_ID.jsp";
    public static final String sxOverviewUrl         = baseUrl2 + "/mobile/v2/DIMT_GetSXOverview.jsp";
    public static final String sxConsensusUrl        = baseUrl2 + "/mobile/v2/DIMT_GetSXConsensus.jsp";
    public static final String sxFinancialsUrl       = baseUrl2 + "/mobile/v2/DIMT_GetSXFinancials.jsp";
    /**
     * Resolves to the same address as sxOverviewUrl.
     */
    public static final String sxOverviewAltUrl      = baseUrl2 + "/mobile/v2/DIMT_GetSXOverview.jsp";
    public static final String sxManagementUrl       = baseUrl2 + "/mobile/v2/DIMT_GetSXManagement.jsp";
    public static final String sxNewsUrl             = baseUrl2 + "/mobile/v2/DIMT_GetSXNews.jsp";
    public static final String sxNewsDetailsUrl      = baseUrl2 + "/mobile/v2/DIMT_GetSXNewsDetails.jsp";
    public static final String sxPeriodTypeUrl       = baseUrl2 + "/mobile/v2/DIMT_GetSXPeriodType.jsp";
    public static final String sxCashTypeUrl         = baseUrl2 + "/mobile/v2/DIMT_GetSXCashType.jsp";
    public static final String tradeReportsUrl       = baseUrl2 + "/mobile/v2/DIMT_TradeReports.jsp";
    public static final String tradeReportsDetailsUrl = baseUrl2 + "/mobile/v2/DIMT_TradeReportsDetails.jsp";
    public static final String sendOtpUrl            = baseUrl2 + "/mobile/v2/DIMT_SendOTP.jsp";
    public static final String linkSecureDeviceUrl   = baseUrl2 + "/mobile/v2/DIMT_LinkSecureDevice.jsp";
    public static final String d2faCheckTokenUrl     = baseUrl2 + "/mobile/v2/DIMT_D2FACheckCurrentToken.jsp";
    public static final String d2faPreApplicationUrl = baseUrl2 + "/mobile/v2/DIMT_D2FAPreApplicationCheck.jsp";
    public static final String d2faGetChannelUrl     = baseUrl2 + "/mobile/v2/DIMT_D2FAGetChannel.jsp";
    public static final String d2faVerifyOtpUrl      = baseUrl2 + "/mobile/v2/DIMT_D2FAVerifyOTP.jsp";

    
    public static final String sgxMarketUrl = baseUrl2 + "/mobile/v2/TC_SGX_mkt.jsp";
    public static final String crashLogUrl  = baseUrl2 + "/mobile/v2/SLMT_AndroidCrashLogCollect.jsp";
    public static final String brokerInfoUrl = baseUrl2 + "/mobile/v2/DIMT_GetBrokerInfo.jsp";
    public static final String defaultLanguageUrl = baseUrl2 + "/mobile/v2/SLMT_SetDefaultLanguage.jsp";
    public static final String usGtdUrl     = baseUrl2 + "/mobile/v2/TC_US_GTD.jsp";
    public static final String usMarketUrl  = baseUrl2 + "/mobile/v2/TC_US_Market.jsp";

    
    /**
     * The flags are chained aliases, each taking the value of the one it names at class load:
     * isFeatureDisabled, isFeatureBlocked and isSingleExchangeTradeInfo all end up false, and
     * changing isFeatureOff changes all of them together.
     */
    public static final Boolean isFeatureOff      = false;
    public static final Boolean isFeatureDisabled   = isFeatureOff;
    public static final Boolean isFeatureBlocked     = isFeatureDisabled;
    /**
     * True only when environment2 is UAT; with the production setting above it is false.
     */
    public static final Boolean isUatEnvironment     = environment2 == Environment.UAT;
    public static final String tokenPrefix = "";
    /**
     * Unlike every other field here it is not final, so other code can reassign it after the class
     * has loaded.
     */
    public static String sourceCode = "SRC";
    public static final Boolean isDefaultEnabled = true;
    public static final Pattern htmlTagPattern  = Pattern.compile("<P><I[^<]+?>");
    /**
     * 300000 milliseconds is five minutes, held as a boxed Integer.
     */
    public static final Integer timeoutMillis   = 300000;
    public static final Boolean isVerboseLogging    = false;
    /**
     * The debug and logging switches from here to showStackTrace all trace back to
     * isVerboseLogging, so they are false and would flip together.
     */
    public static final Boolean debugEnabled        = isVerboseLogging;
    public static final Boolean debugLogEnabled     = debugEnabled;
    public static final Boolean debugLogging        = debugEnabled;
    public static final Boolean errorLogEnabled     = debugEnabled;
    public static final Boolean showStackTrace      = debugEnabled;
    public static final String AppId = "AppCore";
    /**
     * isFeatureEnabled, isPushEnabled, isTouchIdEnabled and isBiometricEnabled each chain back to
     * isFeatureOn and so are true.
     */
    public static final Boolean isFeatureOn      = true;
    public static final Boolean isFeatureEnabled    = isFeatureOn;
    public static final Boolean isPushEnabled       = isFeatureEnabled;
    public static final Boolean isTouchIdEnabled    = isPushEnabled;
    public static final Boolean isBiometricEnabled  = isTouchIdEnabled;
    /**
     * isAnalyticsDisabled and isLoggingDisabled chain back to isAnalyticsOff and are false.
     */
    public static final Boolean isAnalyticsOff   = false;
    public static final Boolean isAnalyticsDisabled = isAnalyticsOff;
    public static final Boolean isLoggingDisabled   = isAnalyticsDisabled;
    public static final Boolean isSingleExchangeTradeInfo = isFeatureOff;
    public static final Boolean isCacheEnabled      = true;
    /**
     * isSslPinningDisabled, isRootCheckDisabled and isEmulatorCheckDisabled all resolve to the
     * value of isSslPinningOff, false here.
     */
    public static final Boolean isSslPinningOff    = false;
    public static final Boolean isSslPinningDisabled = isSslPinningOff;
    public static final Boolean isRootCheckDisabled  = isSslPinningDisabled;
    public static final Boolean isEmulatorCheckDisabled = isRootCheckDisabled;
    public static final Boolean isScreenshotAllowed = true;
    /**
     * Takes the value of isScreenshotAllowed, true here, rather than a value of its own.
     */
    public static final Boolean isSecureScreenEnabled = isScreenshotAllowed;

    
    public enum RequestType {
        
        Order(),
        Counter(),
        Portfolio(),
        PortfolioUNRPL(),
        PortfolioRPL(),
        Indices(),
        ShareXplorer(),
        TradeReport() 
    }

    
    /**
     * Pairs each option's code string with one of the reset addresses above; the url values are
     * read from Trading's static fields when ForgotOption is initialised, so they follow whatever
     * baseUrl2 resolved to.
     */
    public enum ForgotOption
    {
        OptionForgotPassword("FORGOT_PWD", forgetPasswordUrl),
        OptionForgotLoginID("FORGOT_LOGIN_ID", forgetIdUrl),
        OptionUnlockAccount("UNLOCK_ACC", unlockIdUrl);

        private String code;
        private String url;

        private ForgotOption(String code, String url){
            this.code = code;
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
        public String getCode() {
            return code;
        }
    }

    
    public enum AlertAction {
        AlertQuery,
        AlertUpdate,
        AlertDelete
    }

    
    /**
     * Links a numeric side to its order code; None carries -1 and a null code, so getCode can
     * return null.
     */
    public enum TradeSide
    {
        Buy(0, "B"),
        Sell(1, "S"),
        ShortSell(2, "SS"),
        None(-1, null);

        private int value;
        private String code;

        private TradeSide(int value, String code){
            this.value = value;
            this.code = code;
        }

        /**
         * Linear search over values(); an unmatched number falls back to Buy, not None, e.g.
         * fromValue(7) gives Buy while fromValue(-1) gives None.
         */
        public static TradeSide fromValue(int side){
            for (TradeSide tradeSide : TradeSide.values()) {
                if (tradeSide.value == side) {
                    return tradeSide;
                }
            }
            return Buy;
        }

        public int getValue(){
            return value;
        }
        public String getCode(){
            return code;
        }
    }

    
    /**
     * Each label is the result of LanguageManager.getInstance().translate at the moment this enum
     * is initialised, so LanguageManager must already be usable then, and the stored labels are
     * kept as they were because nothing reassigns them later.
     */
    public enum ConditionalOrderTab
    {
        Basic(0, LanguageManager.getInstance().translate("P_OT_BASIC")),
        TIF(1, LanguageManager.getInstance().translate("P_OT_TIF")),
        COND(2, LanguageManager.getInstance().translate("P_OT_CON")),
        STOP(3, LanguageManager.getInstance().translate("P_OT_STP"));

        private int value;
        private String label;

        private ConditionalOrderTab(int value, String label){
            this.value = value;
            this.label = label;
        }

        /**
         * Matches on the translated label; an unknown label, including null, returns Basic. Every
         * stored label must be non-null, since equals is called on it.
         */
        public static ConditionalOrderTab fromLabel(String label){
            for (ConditionalOrderTab orderTab : ConditionalOrderTab.values()) {
                if (orderTab.label.equals(label)) {
                    return orderTab;
                }
            }
            return Basic;
        }

        /**
         * Maps 0 to 3 to their labels; any other number, e.g. 9, yields Basic's label.
         */
        public static String labelForValue(int value){
            for (ConditionalOrderTab orderTab : ConditionalOrderTab.values()) {
                if (orderTab.value == value) {
                    return orderTab.label;
                }
            }
            return Basic.label;
        }
    }

    
    /**
     * The numeric values are not contiguous (0, 2 to 5, 14, 15, 19), so they differ from ordinal()
     * and cannot index an array of the constants.
     */
    public enum Exchange
    {
        SGX(0, "SGX"),
        Bursa(2, "KLS"),
        NASDAQ(3, "NMS"),
        NYSE(4, "NYS"),
        AMEX(5, "ASE"),
        IDX(14, "IDX"),
        HKSE(15, "HKG"),
        SET(19, "SET");

        private int value;
        private String code;

        private Exchange(int value, String code){
            this.value = value;
            this.code = code;
        }

        
        /**
         * Returns the boxed id for a code, or -1 when nothing matches, e.g. valueForCode("HKG")
         * gives 15 and valueForCode("XYZ") gives -1; a null code also gives -1 because equals is
         * called on the stored code.
         */
        public static Integer valueForCode(String code)
        {
            for (Exchange exchange : Exchange.values()) {
                if (exchange.code.equals(code)) {
                    return exchange.value;
                }
            }
            return -1;
        }
    }

    
    public enum AccountType {
        CL("CL"),
        DR("DR");

        private String code;

        private AccountType(String code){
            this.code = code;
        }
        public String getCode(){
            return code;
        }
    }

    
    public enum Environment {
        PRODUCTION,
        UAT,
        DEV,
        QA
    }

    
    /**
     * Delay holds 1 and RealTime holds 0, the reverse of declaration order, so getValue() and
     * ordinal() disagree.
     */
    public enum QuoteMode {
        Delay(1),
        RealTime(0);

        private Integer value;

        private QuoteMode(Integer value){
            this.value = value;
        }

        /**
         * Compares boxed Integers with equals, so two separate Integer objects holding the same
         * number still match; null or any number other than 0 or 1 returns Delay.
         */
        public static QuoteMode fromValue(Integer value){
            for (QuoteMode mode : QuoteMode.values()) {
                if (mode.getValue().equals(value)) {
                    return mode;
                }
            }
            return Delay;
        }

        public Integer getValue(){
            return value;
        }
    }

    
    /**
     * Codes are single-digit strings, so lookups must pass text such as "3", not a number.
     */
    public enum OrderType
    {
        OrderTypeNone("0"),
        OrderTypeBuyOnly("1"),
        OrderTypeSellOnly("2"),
        OrderTypeBuySell("3");

        private String code;

        private OrderType(String code){
            this.code = code;
        }

        /**
         * An unmatched code, e.g. "4", maps to OrderTypeNone, and so does null because equals is
         * called on the stored code.
         */
        public static OrderType fromCode(String code){
            for (OrderType orderType : OrderType.values()) {
                if (orderType.code.equals(code)) {
                    return orderType;
                }
            }
            return OrderTypeNone;
        }
    }

    
    /**
     * Carries no codes or lookup, so any stored or transmitted form of these states would depend
     * on name() or ordinal(), and reordering or renaming constants would change that form.
     */
    public enum QuoteAccessState {
        Streaming,
        SnapshotAuto,
        SnapshotManual,
        Undefinded,
        NoAccess,
        NoService,
        HasAccess,
        NoServiceCounter
    }
}
