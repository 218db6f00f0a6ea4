// Stand-in for the broker's back end: an HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver) answering the app's
// requests from in-memory state seeded from seed.txt. Start by hand with main, or from tests with start().
package broker;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Settings (system properties): broker.port (default 18080), broker.seed (the data file, default
 * stubs/broker/seed.txt from the project root), broker.trace (true: every request and reply on stderr). start() also sets broker.baseUrl, which the app reads for its base
 * URL, when it is not set yet.
 */
public final class BrokerServer {
    /** Answers one request; null when it wrote the reply itself. */
    interface Handler {
        String handle(Request request) throws Exception;
    }

    private final State state;
    private final Map<String, Handler> handlers = new HashMap<>();
    /** Requests answered without a session: app start, pre-login, login, logout. */
    private final Set<String> open = new HashSet<>();

    private BrokerServer(State state) {
        this.state = state;
        LoginHandlers login = new LoginHandlers(state);
        open("DIMT_D2FAPreApplicationCheck.jsp", login::preApplicationCheck);
        open("SLMT_LoginBannerAds_3.jsp", login::bannerAds);
        for (String image : login.bannerImageNames()) {
            open(image, login::bannerImage);
        }
        open("SLMT_GetPreLoginInfo_3.jsp", login::preLogin);
        open("SLMT_MobileLogin_3.jsp", login::login);
        open("SLMT_MobileLogoff_3.jsp", login::logoff);
        on("SLMT_LoginChangePin_3.jsp", login::changePin);
        TermsHandlers terms = new TermsHandlers(state);
        for (String page : terms.pageNames()) {
            on(page, terms::page);
        }
        on("SLMT_Disclaimer_act_3.jsp", terms::accept);
        CacheHandlers cache = new CacheHandlers(state);
        on("DIMT_GetUpdCounterList_3.jsp", cache::counterList);
        on("SLMT_GetTableCache_3.jsp", cache::tableCache);
        on("SLMT_WatchList_CTR_3.jsp", cache::watchListCounters);
        on("LiveGiverServlet", new LiveGiver(state)::handle);
        open("hdata.php", new ChartHandlers(state)::history);
        MainScreenHandlers main = new MainScreenHandlers(state);
        on("SLMT_Announcement_3.jsp", main::announcements);
        open("SLMT_GetPreLoginAnnouncement_3.jsp", main::preLoginAnnouncements);
        for (String pdf : main.pdfNames()) {
            on(pdf, main::announcementPdf);
        }
        on("DIMT_CodeMapping_3.jsp", main::codeMapping);
        on("DIMT_InterAppLog_3.jsp", main::interAppLog);
        DashboardHandlers dashboard = new DashboardHandlers(state);
        on("DIMT_GetGlobalIndices.jsp", dashboard::globalIndices);
        PromoHandlers promos = new PromoHandlers(state);
        on("SLMT_CheckPromoProd_3.jsp", promos::check);
        on("SLMT_RedeemPromoProd_3.jsp", promos::redeem);
        WatchListHandlers watchLists = new WatchListHandlers(state);
        on("SLMT_WatchList_Edit_3.jsp", watchLists::edit);
        on("SLMT_WatchList_SynWL_3.jsp", watchLists::syncList);
        on("SLMT_WatchList_SynCtr_3.jsp", watchLists::syncCounter);
        MarketHandlers market = new MarketHandlers(state);
        on("SLMT_GetSnapShot_3.jsp", market::snapshot);
        on("SLMT_TransactionLog_3.jsp", market::transactionLog);
        on("SLMT_GetTotalSubsSymbols_3.jsp", market::totalSubsSymbols);
        on("DIMT_GetBrokerInfo.jsp", market::brokerInfo);
        on("SLMT_TradeSummary_3.jsp", market::tradeSummary);
        ResearchHandlers research = new ResearchHandlers(state);
        on("DIMT_GetSXOverview.jsp", research::overview);
        on("DIMT_GetSXConsensus.jsp", research::consensus);
        on("DIMT_GetSXPeriodType.jsp", research::periodTypes);
        on("DIMT_GetSXCashType.jsp", research::cashTypes);
        on("DIMT_GetSXFinancials.jsp", research::financials);
        on("DIMT_GetSXManagement.jsp", research::management);
        on("DIMT_GetSXNews.jsp", research::news);
        on("DIMT_GetSXNewsDetails.jsp", research::newsDetails);
        NewsHandlers news = new NewsHandlers(state);
        on("SLMT_GetNews_3.jsp", news::news);
        on("SLMT_GetNews_Content_3.jsp", news::content);
        open("newsalert", news::newsAlert);
        on("SLMT_AlertCriteria_3.jsp", new AlertHandlers(state)::criteria);
        OrderHandlers orders = new OrderHandlers(state);
        on("SLMT_GetE2EData_3.jsp", orders::e2eData);
        on("DIMT_MobileOrderEntryChecks_3.jsp", orders::entryCheck);
        on("OrderServlet", orders::servlet);
        on("DIMT_MobileListOrders_3.jsp", orders::listOrders);
        on("SLMT_GetOrderDetails_3.jsp", orders::orderDetails);
        on("SLMT_GetLimits_3.jsp", orders::limits);
        on("DIMT_GetStockCalculatorInfo.jsp", orders::calculatorInfo);
        on("DIMT_Calculator.jsp", orders::calculate);
        AccountHandlers account = new AccountHandlers(state);
        on("SLMT_UNRPLPortfolio_3.jsp", account::unrealised);
        on("SLMT_RPLPortfolio_3.jsp", account::realised);
        on("SLMT_OutstandgPosition_3.jsp", account::outstanding);
        on("SLMT_CustodyBalance_3.jsp", account::custody);
        on("SLMT_MarginVal_3.jsp", account::marginValuation);
        on("SLMT_AcctBalance_3.jsp", account::accountBalance);
        on("SLMT_AddContracts_3.jsp", account::addContracts);
        on("SLMT_GetTRDetails_3.jsp", account::traderDetails);
        on("DIMT_TradeReports.jsp", account::tradeReports);
        on("DIMT_TradeReportsDetails.jsp", account::tradeReportDetails);
        on("SLMT_GetPortfolioDetails_3.jsp", account::portfolioDetails);
        on("DIMT_GetEStatementFilter.jsp", account::statementFilter);
        on("DIMT_GetEstatementEnrolment.jsp", account::statementEnrolment);
        on("DIMT_GetEstatementList.jsp", account::statementList);
        on("DIMT_GetEStatementDetail.jsp", account::statementDetail);
        MailHandlers mail = new MailHandlers(state);
        on("SLMT_MailBox.jsp", mail::mailBox);
        on("SLMT_GetUnreadAlertCount.jsp", mail::unreadCount);
        on("DIMT_AlertPreference_3.jsp", mail::alertPreference);
        on("SLMT_PushNotifReg_3.jsp", mail::pushRegistration);
        on("SLMT_ChangePin_3.jsp", mail::changePassword);
        on("SLMT_ChangeUserID_3.jsp", mail::changeUserId);
        on("SLMT_SetDefaultLanguage.jsp", mail::setLanguage);
        SecondFactorHandlers secondFactor = new SecondFactorHandlers(state, login);
        on("SLMT_2FAOtpAuthentication_3.jsp", secondFactor::twoFaOtp);
        on("DIMT_SendOTP.jsp", secondFactor::sendOtp);
        on("DIMT_D2FAVerifyOTP.jsp", secondFactor::verifyD2fa);
        on("DIMT_D2FAGetChannel.jsp", secondFactor::channels);
        on("DIMT_D2FACheckCurrentToken.jsp", secondFactor::checkToken);
        on("DIMT_LinkSecureDevice.jsp", secondFactor::linkDevice);
        TouchIdHandlers touchId = new TouchIdHandlers(state);
        on("SLMT_TouchIDGetE2EData_3.jsp", touchId::e2eData);
        on("SLMT_TouchIDReg_3.jsp", touchId::register);
        SdkHandlers sdk = new SdkHandlers(state);
        open("rule_def", sdk::ruleDefinitions);
        open("alert_poll", sdk::alertPoll);
        open("dividendapi", sdk::dividends);
        open("cnx_mobile.jsp", sdk::page);
        open("dashboard.jsp", sdk::page);
        open("TC_TouchID.jsp", touchId::terms);
    }

    /** A request that needs a session, by the last segment of its path. */
    private void on(String name, Handler handler) {
        handlers.put(name, handler);
    }

    private void open(String name, Handler handler) {
        on(name, handler);
        open.add(name);
    }

    /**
     * Starts the server once per JVM (later calls, also from other class loaders such as Robolectric's, only return
     * the port) and points broker.baseUrl at it unless that is set.
     */
    public static synchronized int start() throws IOException {
        String running = System.getProperty("broker.running");
        if (running != null) {
            return Integer.parseInt(running);
        }
        int port = Integer.getInteger("broker.port", 18080);
        BrokerServer server = new BrokerServer(new State(seed()));
        HttpServer http;
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (BindException e) {
            throw new IOException("Port " + port + " is in use (a broker stand-in started by hand?); set broker.port", e);
        }
        http.createContext("/", server::serve);
        http.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "broker");
            thread.setDaemon(true);
            return thread;
        }));
        http.start();
        server.startTicker();
        System.setProperty("broker.running", String.valueOf(port));
        if (System.getProperty("broker.baseUrl") == null) {
            System.setProperty("broker.baseUrl", baseUrl());
        }
        return port;
    }

    /** The base URL of the running server, e.g. http://127.0.0.1:18080. */
    public static String baseUrl() {
        return "http://127.0.0.1:" + System.getProperty("broker.running", System.getProperty("broker.port", "18080"));
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Broker stand-in listening on " + baseUrl());
    }

    private static Reader seed() throws IOException {
        return Files.newBufferedReader(seedFile(), StandardCharsets.UTF_8);
    }

    /** The data file; files the seed names (the banner images, in images/) lie beside it. */
    static Path seedFile() {
        return Paths.get(System.getProperty("broker.seed", "stubs/broker/seed.txt"));
    }

    /** Moves prices one tick every tick_seconds. */
    private void startTicker() {
        long millis = Long.parseLong(state.setting("tick_seconds")) * 1000;
        Thread ticker = new Thread(() -> {
            try {
                while (true) {
                    Thread.sleep(millis);
                    state.quotes.advance();
                }
            } catch (InterruptedException e) {
                // stopped with the JVM
            }
        }, "broker-ticker");
        ticker.setDaemon(true);
        ticker.start();
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            Request request = new Request(exchange, state);
            Handler handler = handlers.get(request.name);
            String reply;
            int status = 200;
            if (handler == null) {
                status = 404;
                reply = "Not found: " + request.name;
            } else if (request.session == null && !open.contains(request.name)) {
                reply = Tags.error(Tags.SESSION_EXPIRED, "Your session has expired. Please log in again.");
            } else {
                reply = handler.handle(request);
                if (reply == null) {
                    return;
                }
            }
            if (Boolean.getBoolean("broker.trace")) {
                System.err.println("broker: " + request.name + " " + request.params + " -> " + status + " " + reply);
            }
            for (String cookie : request.cookies) {
                exchange.getResponseHeaders().add("Set-Cookie", cookie);
            }
            send(exchange, status, reply);
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, String.valueOf(e));
        }
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, (body.startsWith("<!DOCTYPE html>") ? "text/html" : "text/plain") + "; charset=UTF-8",
                body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
