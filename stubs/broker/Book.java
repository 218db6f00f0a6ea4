// Part of the stand-in broker server (BrokerServer): the trading state of the seeded users (orders, the fills they
// make against the price walk, holdings added by hand, cash, mail flags, alert preferences, push devices) and what is
// computed from it (positions, cash balances, buying limits).
package broker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class Book {
    /** An order; status Q queued, P partly filled, F filled, C cancelled (withdrawn), R rejected. */
    static final class Order {
        String ref, pid, acct, exchange, code, side, type, validity, gtd, pay, ccy, status, submitted, source, tab;
        double price, stopPrice;
        long qty, done;
        /** A stop order whose stop price the market has not reached yet: it does not trade. */
        boolean waiting;
        final List<String[]> activity = new ArrayList<>();

        boolean open() {
            return status.equals("Q") || status.equals("P");
        }

        long balance() {
            return open() ? qty - done : 0;
        }
    }

    /** A trade: a fill of an order, or a holding added by hand (manual, no cash moves; fees as the user gave them). */
    static final class Fill {
        String ref, contract, pid, acct, exchange, code, side, pay, ccy;
        Date time;
        long qty;
        double price, fees;
        boolean manual;
    }

    /** The holding of one counter in one account and payment type, built from the fills in time order. */
    static final class Position {
        String acct, exchange, code, pay, ccy;
        long qty, boughtQty, soldQty;
        double cost, boughtValue, soldValue, realised, soldCost;

        double wac() {
            return qty == 0 ? 0 : cost / qty;
        }
    }

    static final String[] STATUS_NAMES = {"Q", "Queued", "P", "Partially Filled", "F", "Filled", "C", "Cancelled",
            "R", "Rejected"};
    private static final Map<State, Book> BOOKS = new ConcurrentHashMap<>();

    private final State state;
    final List<Order> orders = new ArrayList<>();
    final List<Fill> fills = new ArrayList<>();
    /** Entry-check request ids not yet used by an order: reqId -> pid. */
    final Map<String, String> requests = new ConcurrentHashMap<>();
    /** Alert preferences per pid: alert type -> Y/N. */
    final Map<String, Map<String, String>> preferences = new ConcurrentHashMap<>();
    /** Push devices per pid: token -> {token, name, type}. */
    final Map<String, Map<String, String[]>> devices = new ConcurrentHashMap<>();
    /** Language chosen in the settings per pid (the API id). */
    final Map<String, String> languages = new ConcurrentHashMap<>();
    private int nextRef = 1000;
    private int nextMail = 100;

    private Book(State state) {
        this.state = state;
        seed();
    }

    /**
     * Earlier trades and orders a seed may hold: [contracts] (acct|exchange|code|paymode|date yyyy-MM-dd|contract|
     * action B/S|qty|price), settled, so they move no cash; [orders] (user|ref|acct|exchange|code|side|qty|price|type
     * L/M|validity DAY/GTD|status_code OPEN/PARTIAL/FILLED/CANCELLED|status|filled|paymode|date|time).
     */
    private void seed() {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        for (Map<String, String> row : state.rows("contracts")) {
            Map<String, String> account = state.row("accounts", "acct", row.get("acct"));
            Map<String, String> user = account == null ? null : state.row("users", "id", account.get("user"));
            Fill fill = new Fill();
            fill.ref = row.get("contract");
            fill.contract = row.get("contract");
            fill.pid = user == null ? "" : user.get("pid");
            fill.acct = row.get("acct");
            fill.exchange = row.get("exchange");
            fill.code = row.get("code");
            fill.side = row.get("action");
            fill.pay = row.get("paymode");
            fill.ccy = currency(fill.exchange);
            try {
                fill.time = day.parse(row.get("date"));
            } catch (java.text.ParseException e) {
                continue;
            }
            fill.qty = Long.parseLong(row.get("qty"));
            fill.price = Double.parseDouble(row.get("price"));
            fill.manual = true;
            fills.add(fill);
        }
        fills.sort((a, b) -> a.time.compareTo(b.time));
        String[] statuses = {"OPEN", "Q", "PARTIAL", "P", "FILLED", "F", "CANCELLED", "C"};
        for (Map<String, String> row : state.rows("orders")) {
            Map<String, String> user = state.row("users", "id", row.get("user"));
            Order order = new Order();
            order.ref = row.get("ref");
            order.pid = user == null ? "" : user.get("pid");
            order.acct = row.get("acct");
            order.exchange = row.get("exchange");
            order.code = row.get("code");
            order.side = row.get("side");
            order.qty = Long.parseLong(row.get("qty"));
            order.done = Long.parseLong(row.get("filled"));
            order.price = Double.parseDouble(row.get("price"));
            order.type = row.get("type").equals("M") ? "1" : "0";
            order.validity = row.get("validity").equals("GTD") ? "1" : "0";
            order.status = "R";
            for (int i = 0; i < statuses.length; i += 2) {
                if (statuses[i].equals(row.get("status_code"))) {
                    order.status = statuses[i + 1];
                }
            }
            order.pay = row.get("paymode");
            order.ccy = currency(order.exchange);
            order.gtd = "";
            order.source = "";
            try {
                order.submitted = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(row.get("date") + " " + row.get("time")));
            } catch (java.text.ParseException e) {
                continue;
            }
            order.activity.add(new String[]{order.submitted, "Order received", statusName(order.status), order.status});
            orders.add(order);
        }
    }

    static Book of(State state) {
        return BOOKS.computeIfAbsent(state, Book::new);
    }

    static String now() {
        return new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());
    }

    static String money(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    static String price(double value) {
        return String.format(Locale.ROOT, "%.3f", value);
    }

    static String statusName(String code) {
        for (int i = 0; i < STATUS_NAMES.length; i += 2) {
            if (STATUS_NAMES[i].equals(code)) {
                return STATUS_NAMES[i + 1];
            }
        }
        return code;
    }

    /** The accounts of a session's user. */
    List<Map<String, String>> accounts(Map<String, String> user) {
        return state.rows("accounts", "user", user.get("id"));
    }

    Map<String, String> account(Map<String, String> user, String acct) {
        for (Map<String, String> account : accounts(user)) {
            if (account.get("acct").equalsIgnoreCase(acct)) {
                return account;
            }
        }
        return null;
    }

    /** True for "ALL", an empty filter or a matching value (ignoring case). */
    static boolean matches(String filter, String value) {
        return filter == null || filter.isEmpty() || filter.equalsIgnoreCase("ALL") || filter.equalsIgnoreCase(value);
    }

    String currency(String exchange) {
        Map<String, String> row = state.row("exchanges", "code", exchange);
        return row == null ? "SGD" : row.get("currency");
    }

    /** Value of one unit of a currency in the local currency (SGD), from the seed's [fx]. */
    double rate(String ccy) {
        Map<String, String> row = state.row("fx", "currency", ccy);
        return row == null ? 1 : Double.parseDouble(row.get("rate"));
    }

    synchronized String newRef() {
        return "R" + (++nextRef);
    }

    // ---- orders and matching ----

    /** The counter's current price on the walk. */
    double last(String exchange, String code) {
        Map<String, String> counter = state.counter(exchange, code);
        return counter == null ? 0 : state.quotes.last(counter);
    }

    static boolean isMarket(String type) {
        return type.equals("1") || type.equals("5") || type.equals("9");
    }

    /**
     * Matches the open orders against the current prices: a buy at or above the price and a sell at or below it
     * (market orders always) fill in full at the current price.
     */
    synchronized void match() {
        for (Order order : orders) {
            if (!order.open()) {
                continue;
            }
            double last = last(order.exchange, order.code);
            if (last <= 0) {
                continue;
            }
            boolean buy = order.side.equals("B");
            if (order.waiting) {
                if (buy ? last < order.stopPrice : last > order.stopPrice) {
                    continue;
                }
                order.waiting = false;
                order.activity.add(new String[]{now(), "Stop price " + price(order.stopPrice) + " reached", statusName(order.status), order.status});
            }
            if (isMarket(order.type) || (buy ? order.price >= last : order.price <= last)) {
                fill(order, order.qty - order.done, last);
            }
        }
    }

    private void fill(Order order, long qty, double price) {
        Fill fill = new Fill();
        fill.ref = order.ref;
        fill.contract = "C" + order.ref.substring(1) + "-" + (fills.size() + 1);
        fill.pid = order.pid;
        fill.acct = order.acct;
        fill.exchange = order.exchange;
        fill.code = order.code;
        fill.side = order.side.equals("B") ? "B" : "S";
        fill.pay = order.pay;
        fill.ccy = currency(order.exchange);
        fill.time = new Date();
        fill.qty = qty;
        fill.price = price;
        fills.add(fill);
        order.done += qty;
        order.status = order.done >= order.qty ? "F" : "P";
        order.activity.add(new String[]{now(), "Done " + qty + " @ " + price(price), statusName(order.status), order.status});
        if (!"N".equals(preference(order.pid, "ORDER"))) {
            mail(order.pid, "Order " + order.ref + " " + statusName(order.status).toLowerCase(Locale.ROOT),
                    (order.side.equals("B") ? "Bought " : "Sold ") + qty + " " + order.code + " (" + order.exchange + ") at "
                            + price(price) + " in account " + order.acct + ".");
        }
    }

    synchronized Order order(String pid, String ref) {
        for (Order order : orders) {
            if (order.ref.equalsIgnoreCase(ref) && order.pid.equals(pid)) {
                return order;
            }
        }
        return null;
    }

    synchronized void add(Order order) {
        orders.add(order);
        order.activity.add(new String[]{order.submitted, "Order received", statusName(order.status), order.status});
        match();
    }

    /** A holding added by hand: a fill that moves no cash; its fees count in the cost. */
    synchronized void addHolding(String pid, String acct, String exchange, String code, String side, String pay,
                                 long qty, double price, double fees, Date date) {
        Fill fill = new Fill();
        fill.ref = newRef();
        fill.contract = "M" + fill.ref.substring(1);
        fill.pid = pid;
        fill.acct = acct;
        fill.exchange = exchange;
        fill.code = code;
        fill.side = side;
        fill.pay = pay;
        fill.ccy = currency(exchange);
        fill.time = date;
        fill.qty = qty;
        fill.price = price;
        fill.fees = fees;
        fill.manual = true;
        fills.add(fill);
        fills.sort((a, b) -> a.time.compareTo(b.time));
    }

    /** The positions of the given accounts, by account, exchange, counter and payment type. */
    synchronized List<Position> positions(List<String> accounts) {
        match();
        Map<String, Position> positions = new LinkedHashMap<>();
        for (Fill fill : fills) {
            if (!accounts.contains(fill.acct)) {
                continue;
            }
            String key = fill.acct + "|" + fill.exchange + "|" + fill.code + "|" + fill.pay;
            Position position = positions.get(key);
            if (position == null) {
                position = new Position();
                position.acct = fill.acct;
                position.exchange = fill.exchange;
                position.code = fill.code;
                position.pay = fill.pay;
                position.ccy = fill.ccy;
                positions.put(key, position);
            }
            // Fees count in the cost: of the shares bought, or of the sale.
            double value = fill.qty * fill.price;
            if (fill.side.equals("B")) {
                position.qty += fill.qty;
                position.cost += value + fill.fees;
                position.boughtQty += fill.qty;
                position.boughtValue += value;
            } else {
                double wac = position.wac();
                long matched = Math.min(fill.qty, Math.max(position.qty, 0));
                position.realised += (fill.price - wac) * matched - fill.fees;
                position.soldCost += wac * matched + fill.fees;
                position.cost -= wac * matched;
                position.qty -= fill.qty;
                position.soldQty += fill.qty;
                position.soldValue += value;
            }
        }
        return new ArrayList<>(positions.values());
    }

    /** The quantity of a counter the account holds and has not yet put on open sell orders. */
    synchronized long sellable(String acct, String exchange, String code) {
        long qty = 0;
        List<String> accounts = new ArrayList<>();
        accounts.add(acct);
        for (Position position : positions(accounts)) {
            if (position.exchange.equals(exchange) && position.code.equals(code)) {
                qty += position.qty;
            }
        }
        for (Order order : orders) {
            if (order.open() && !order.side.equals("B") && order.acct.equals(acct) && order.exchange.equals(exchange)
                    && order.code.equals(code)) {
                qty -= order.balance();
            }
        }
        return qty;
    }

    // ---- cash and limits ----

    /** Cash per currency of an account: the seeded amounts and the traded (not hand-added) fills. */
    synchronized Map<String, Double> cash(String acct) {
        match();
        Map<String, Double> cash = new LinkedHashMap<>();
        for (Map<String, String> row : state.rows("cash", "acct", acct)) {
            cash.merge(row.get("currency"), Double.parseDouble(row.get("amount")), Double::sum);
        }
        for (Fill fill : fills) {
            if (fill.acct.equals(acct) && !fill.manual) {
                cash.merge(fill.ccy, (fill.side.equals("B") ? -1 : 1) * fill.qty * fill.price, Double::sum);
            }
        }
        return cash;
    }

    /** Cash of an account in the local currency. */
    double cashValue(String acct) {
        double total = 0;
        for (Map.Entry<String, Double> entry : cash(acct).entrySet()) {
            total += entry.getValue() * rate(entry.getKey());
        }
        return total;
    }

    /** Market value of the account's holdings in the local currency. */
    synchronized double holdingsValue(String acct) {
        List<String> accounts = new ArrayList<>();
        accounts.add(acct);
        double total = 0;
        for (Position position : positions(accounts)) {
            total += position.qty * last(position.exchange, position.code) * rate(position.ccy);
        }
        return total;
    }

    /**
     * Buying limit in the local currency: the cash (times the margin multiple of a MARGIN account, with half the
     * holdings' value) less what open buy orders hold.
     */
    synchronized double buyLimit(Map<String, String> account) {
        String acct = account.get("acct");
        double limit = cashValue(acct);
        if ("MARGIN".equalsIgnoreCase(account.get("type"))) {
            limit = limit * 2.5 + holdingsValue(acct) * 0.5;
        }
        for (Order order : orders) {
            if (order.open() && order.side.equals("B") && order.acct.equals(acct)) {
                double price = isMarket(order.type) ? last(order.exchange, order.code) : order.price;
                limit -= order.balance() * price * rate(currency(order.exchange));
            }
        }
        return Math.max(limit, 0);
    }

    // ---- mail, preferences, devices ----

    /** Adds a mail for the user (status U unread) as the seed's [mail] rows hold them. */
    void mail(String pid, String subject, String body) {
        Map<String, String> user = state.row("users", "pid", pid);
        if (user == null) {
            return;
        }
        Map<String, String> row = new LinkedHashMap<>();
        row.put("user", user.get("id"));
        synchronized (this) {
            row.put("id", String.valueOf(++nextMail));
        }
        row.put("subject", subject);
        row.put("body", body);
        row.put("status", "U");
        row.put("date", State.timestamp(new Date()));
        synchronized (state.rows("mail")) {
            state.rows("mail").add(0, row);
        }
    }

    /** Y/N for an alert type; every type of the cache table is on until switched off. */
    String preference(String pid, String type) {
        Map<String, String> prefs = preferences.get(pid);
        return prefs == null || !prefs.containsKey(type) ? "Y" : prefs.get(type);
    }

    Map<String, String> preferences(String pid) {
        return preferences.computeIfAbsent(pid, key -> new LinkedHashMap<>());
    }

    /**
     * The login rows the order ticket and the settings read: per account and exchange the order classes, validities
     * and contingent types the account may use (acct_ext, exch_ext, exgInfo), per exchange the settlement currencies
     * (cur_excg, cur_code and flags), the payment types (pm, pm_desc), the alert preferences and the push devices.
     */
    void loginRows(Map<String, String> user, Tags reply) {
        // Contingent order kinds per exchange: 3 = stop orders.
        List<String> stopExchanges = State.list(state.setting("stop_exchanges", ""));
        for (Map<String, String> account : accounts(user)) {
            reply.add("acct_ext", account.get("acct"));
            for (Map<String, String> exchange : state.rows("exchanges")) {
                reply.add("exch_ext", exchange.get("code"))
                        .add("exgInfo", Json.write(Json.obj("validity", State.list(exchange.get("validities")),
                                "contigent", stopExchanges.contains(exchange.get("code")) ? State.list("3") : new ArrayList<>(),
                                "ordClass", State.list(exchange.get("order_types")),
                                "ordClassAccess", Json.obj())));
            }
        }
        for (Map<String, String> exchange : state.rows("exchanges")) {
            reply.add("cur_excg", exchange.get("code")).add("cur_code", exchange.get("currency"))
                    .add("xchg_bccy", "Y").add("xchg_sccy", "Y").add("cpref_bccy", "Y").add("cpref_sccy", "Y");
        }
        for (Map<String, String> mode : state.rows("paymodes")) {
            reply.add("pm", mode.get("code")).add("pm_desc", mode.get("name"));
        }
        Map<String, Object> prefs = new LinkedHashMap<>();
        for (Map<String, String> row : state.rows("alert_types")) {
            prefs.put(row.get("type"), preference(user.get("pid"), row.get("type")));
        }
        reply.add("user_alert_preference", Json.write(prefs));
        MailHandlers.pushRows(state, this, user, reply);
    }
}
