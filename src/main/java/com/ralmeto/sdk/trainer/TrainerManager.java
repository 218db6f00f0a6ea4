package com.ralmeto.sdk.trainer;

import com.ralmeto.sdk.CNXEntryActivity;
import com.ralmeto.sdk.alerts.ui.MarketAlertsFragment;
import com.ralmeto.sdk.http.DefaultCallback;
import com.ralmeto.sdk.http.FormPostRequest;
import com.ralmeto.sdk.http.ResponseBody;
import com.ralmeto.sdk.http.ResponseStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Loads the signal alerts from the alert host and the dividends from the dividend host with form
 * POSTs on background workers, and hands the rows to the screens' listeners on those workers.
 * <p>
 * Alert host (configure): "host/rule_def" answers one line per signal, in the form
 * SignalRegistry.parseDefinition reads; "host/alert_poll" with markets=id,id,... answers one line
 * per alert: alert,marketId,symbol,name,ruleId,timeMillis,price,strength (strength 0 to 5). While
 * alerts are enabled the poll repeats every pollerInterval seconds of the widget config.
 * <p>
 * Dividend host (setDividendHost): the host itself, with market=id and
 * period=all|upcoming|today|historical, answers one line per dividend:
 * div,marketId,symbol,name,currency,amount,exDate,payDate,entitleDate,detail (dates yyyymmdd).
 * <p>
 * Text fields (symbol, name, currency, detail) are URL-encoded UTF-8. Lines of another kind are
 * skipped.
 */
public class TrainerManager {

    /**
     * Receives the alert rows of the current market or watchlist.
     */
    public interface SelectionListener {
        void onError();

        void onBets(ArrayList<Alert> alerts);

        void onSelectionUpdated(int matchCount, String header);
    }

    /**
     * Receives the dividend rows of the current market and period.
     */
    public interface RowsListener {
        void onError();

        void onResults(ArrayList<DividendEntry> dividends);
    }

    static final String ruleDefPath = "/rule_def";
    static final String alertPollPath = "/alert_poll";
    static final int defaultPollSeconds = 10;

    /**
     * Lower-case search texts shared by every manager; an empty text keeps every row.
     */
    private static volatile String searchFilter = "";
    private static volatile String searchTerm = "";

    private String alertHost;
    private int[] alertMarkets = new int[0];
    private SelectionListener listener;
    private ResultCallback rowCountListener;
    private volatile boolean alertsEnabled;
    private volatile boolean alertsLoaded;
    private final ArrayList<Alert> alerts = new ArrayList<>();
    private final HashMap<String, ArrayList<CounterInfo>> watchlists = new HashMap<>();
    private ArrayList<CounterInfo> selectionList;

    private String dividendHost;
    private volatile int dividendMarket = -1;
    private volatile String dateFilter = "all";
    private RowsListener resultListener;
    private volatile boolean dividendsLoaded;

    private final Scheduler alertPoller = new Scheduler("alerts") {
        @Override
        public void onExecute() {
            pollAlerts();
        }
    };

    private final Scheduler dividendLoader = new Scheduler("dividends") {
        @Override
        public void onExecute() {
            loadDividends();
        }
    };

    public TrainerManager() {
    }

    // ********************************* ALERTS ************************************

    public void configure(String hostPath, int[] marketIds) {
        alertHost = hostPath;
        alertMarkets = marketIds == null ? new int[0] : marketIds;
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Told the number of rows after every delivery of alert rows.
     */
    public void setDividendListener(ResultCallback callback) {
        rowCountListener = callback;
    }

    /**
     * Enabling loads at once and then polls; disabling stops the polling after the current load.
     */
    public void setAlertsEnabled(boolean enabled) {
        alertsEnabled = enabled;
        if (enabled) {
            alertPoller.schedule(0);
        } else {
            alertPoller.cancel();
        }
    }

    public boolean isLoaded() {
        return alertsLoaded;
    }

    /**
     * Drops the alerts held and loads them again from the host.
     */
    public void clearSelections() {
        synchronized (alerts) {
            alerts.clear();
        }
        alertPoller.schedule(0);
    }

    public synchronized void putByKey(String name, ArrayList<CounterInfo> counters) {
        watchlists.put(name, counters);
    }

    public synchronized ArrayList<CounterInfo> getByKey(String name) {
        return watchlists.get(name);
    }

    /**
     * A list shows the alerts of its counters at once; null goes back to the market of
     * MarketAlertsFragment.marketId at the next rebuildBets.
     */
    public void setSelectionList(ArrayList<CounterInfo> counters) {
        synchronized (this) {
            selectionList = counters;
        }
        if (counters != null) {
            rebuildBets();
        }
    }

    public static void setSearchFilter(String text) {
        searchFilter = text == null ? "" : text.toLowerCase(Locale.ROOT);
    }

    /**
     * Hands the listener the rows of the current selection: every alert of a watchlist counter,
     * with a PLAIN row for a counter without alerts, or else every alert of the current market.
     * Rows must match the search filter; a selection without rows gives one LEVEL_FIVE row.
     * Nothing is handed on before the first load.
     */
    public void rebuildBets() {
        if (!alertsLoaded) {
            return;
        }
        ArrayList<CounterInfo> counters;
        synchronized (this) {
            counters = selectionList;
        }
        int market = MarketAlertsFragment.marketId;
        String header = MarketMapper.getMarketCode(market);
        ArrayList<Alert> rows = new ArrayList<>();
        synchronized (alerts) {
            if (counters != null) {
                header = nameOf(counters);
                for (CounterInfo counter : counters) {
                    boolean found = false;
                    for (Alert alert : alerts) {
                        if (alert.counter.equals(counter)) {
                            rows.add(alert);
                            found = true;
                        }
                    }
                    if (!found) {
                        rows.add(new PlainAlert(counter, AlertType.PLAIN));
                    }
                }
            } else {
                for (Alert alert : alerts) {
                    if (alert.counter.marketId == market) {
                        rows.add(alert);
                    }
                }
            }
        }
        rows.removeIf(alert -> !matches(alert.counter, searchFilter));
        int matchCount = rows.size();
        if (rows.isEmpty()) {
            rows.add(new PlainAlert(new CounterInfo(-1, "", ""), AlertType.LEVEL_FIVE));
        }
        SelectionListener target = listener;
        if (target != null) {
            target.onSelectionUpdated(matchCount, header);
            target.onBets(rows);
        }
        if (rowCountListener != null) {
            rowCountListener.onResult(rows.size());
        }
    }

    private synchronized String nameOf(ArrayList<CounterInfo> counters) {
        for (Map.Entry<String, ArrayList<CounterInfo>> entry : watchlists.entrySet()) {
            if (entry.getValue() == counters) {
                return entry.getKey();
            }
        }
        return "";
    }

    /**
     * Runs on the poller's worker: loads the signal definitions once, then the alerts of every
     * configured market, and schedules the next poll while alerts are enabled.
     */
    void pollAlerts() {
        boolean ok = alertHost != null;
        if (ok && SignalRegistry.getDefinitions().isEmpty()) {
            ok = post(alertHost + ruleDefPath, new HashMap<>(), line -> SignalRegistry.parseDefinition(line));
        }
        ArrayList<Alert> received = new ArrayList<>();
        if (ok) {
            HashMap<String, String> params = new HashMap<>();
            params.put("markets", join(alertMarkets));
            ok = post(alertHost + alertPollPath, params, line -> {
                Alert alert = parseAlert(line);
                if (alert != null) {
                    received.add(alert);
                }
            });
        }
        if (ok) {
            synchronized (alerts) {
                alerts.clear();
                alerts.addAll(received);
            }
            alertsLoaded = true;
            rebuildBets();
        } else if (listener != null) {
            listener.onError();
        }
        // Before the first load a failure stops polling; the screen's retry enables it again.
        if (alertsEnabled && alertsLoaded) {
            alertPoller.schedule(pollIntervalMs());
        }
    }

    static Alert parseAlert(String line) throws IOException {
        String[] fields = line.split(",");
        if (fields.length < 8 || !fields[0].equals("alert")) {
            return null;
        }
        CounterInfo counter = new CounterInfo(Integer.parseInt(fields[1].trim()), text(fields[2]), text(fields[3]));
        Alert alert = new RuleAlert(counter, Integer.parseInt(fields[4].trim()), Long.parseLong(fields[5].trim()),
                Double.parseDouble(fields[6].trim()));
        alert.setStatus(Integer.parseInt(fields[7].trim()));
        return alert;
    }

    private static int pollIntervalMs() {
        int seconds = CNXEntryActivity.cnxConfig == null ? 0 : CNXEntryActivity.cnxConfig.getPollerInterval();
        return (seconds > 0 ? seconds : defaultPollSeconds) * 1000;
    }

    // ********************************* DIVIDENDS ************************************

    /**
     * The first market of the selection is the one loaded until setMarket changes it.
     */
    public void setDividendHost(String hostPath, int[] selection) {
        dividendHost = hostPath;
        if (selection != null && selection.length > 0) {
            dividendMarket = selection[0];
        }
    }

    public void setResultListener(RowsListener listener) {
        resultListener = listener;
    }

    public void setMarket(int marketId) {
        dividendMarket = marketId;
    }

    /**
     * Takes the period spinner's text: All, Upcoming, Today or Historical.
     */
    public void setDateFilter(String period) {
        dateFilter = period == null ? "all" : period.trim().toLowerCase(Locale.ROOT);
    }

    public static void setSearchTerm(String text) {
        searchTerm = text == null ? "" : text.toLowerCase(Locale.ROOT);
    }

    /**
     * Enabling loads the dividends if none have been loaded yet. Dividends are not polled, so
     * disabling has nothing to stop.
     */
    public void setDividendsEnabled(boolean enabled) {
        if (enabled && !dividendsLoaded) {
            dividendLoader.schedule(0);
        }
    }

    public boolean isDividendsLoaded() {
        return dividendsLoaded;
    }

    /**
     * Loads the dividends of the current market, period and search term again.
     */
    public void clearDividends() {
        dividendLoader.schedule(0);
    }

    void loadDividends() {
        ArrayList<DividendEntry> received = new ArrayList<>();
        boolean ok = dividendHost != null;
        if (ok) {
            HashMap<String, String> params = new HashMap<>();
            params.put("market", String.valueOf(dividendMarket));
            params.put("period", dateFilter);
            ok = post(dividendHost, params, line -> {
                DividendEntry entry = parseDividend(line);
                if (entry != null && matches(entry.counter, searchTerm)) {
                    received.add(entry);
                }
            });
        }
        RowsListener target = resultListener;
        if (ok) {
            dividendsLoaded = true;
            if (target != null) {
                target.onResults(received);
            }
        } else if (target != null) {
            target.onError();
        }
    }

    static DividendEntry parseDividend(String line) throws IOException {
        String[] fields = line.split(",");
        if (fields.length < 10 || !fields[0].equals("div")) {
            return null;
        }
        CounterInfo counter = new CounterInfo(Integer.parseInt(fields[1].trim()), text(fields[2]), text(fields[3]));
        return new DividendEntry(counter, text(fields[4]), Double.parseDouble(fields[5].trim()),
                Integer.parseInt(fields[6].trim()), Integer.parseInt(fields[7].trim()), Integer.parseInt(fields[8].trim()),
                text(fields[9]));
    }

    // ********************************* HELPERS ************************************

    interface LineHandler {
        void onLine(String line) throws IOException;
    }

    /**
     * Posts the form and hands each response line to the handler, on the calling thread. False
     * when the request or the handling failed.
     */
    static boolean post(String url, HashMap<String, String> params, LineHandler handler) {
        final boolean[] ok = {false};
        new FormPostRequest(url).post(params, new DefaultCallback() {
            @Override
            public void onSuccess(ResponseBody body) {
                try (ResponseStream stream = body.getStream()) {
                    String line;
                    while ((line = stream.readLine()) != null) {
                        if (!line.isEmpty()) {
                            handler.onLine(line);
                        }
                    }
                    ok[0] = true;
                } catch (IOException | RuntimeException e) {
                    AppLog.logError(e);
                }
            }

            @Override
            public void onError(Throwable e) {
                AppLog.logError(e);
            }
        });
        return ok[0];
    }

    static String text(String field) throws IOException {
        return new String(StringUtil.decode(field), "UTF-8");
    }

    static String join(int[] ids) {
        StringBuilder builder = new StringBuilder();
        for (int id : ids) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(id);
        }
        return builder.toString();
    }

    /**
     * True when the search text is empty or the counter's symbol or name contains it, ignoring
     * case.
     */
    static boolean matches(CounterInfo counter, String text) {
        if (text == null || text.isEmpty()) {
            return true;
        }
        return (counter.counterSymbol != null && counter.counterSymbol.toLowerCase(Locale.ROOT).contains(text))
                || (counter.counterName != null && counter.counterName.toLowerCase(Locale.ROOT).contains(text));
    }
}
