// Part of the stand-in broker server (BrokerServer): portfolio and account replies (unrealised and realised P&L,
// outstanding trades, custody balance, margin valuation, trust balance and transactions, holdings added by hand,
// trading representative, trade reports and their detail, portfolio detail, e-statements), computed from the Book's
// fills, cash and the current prices.
package broker;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class AccountHandlers {
    private static final int PAGE = 20;

    private final State state;
    private final Book book;

    AccountHandlers(State state) {
        this.state = state;
        this.book = Book.of(state);
    }

    /** The user's account ids that the filter ("ALL", empty or one id) selects. */
    private List<String> accounts(Request request, String filter) {
        List<String> accounts = new ArrayList<>();
        for (Map<String, String> account : book.accounts(request.session.user)) {
            if (Book.matches(filter, account.get("acct"))) {
                accounts.add(account.get("acct"));
            }
        }
        return accounts;
    }

    private String name(String exchange, String code) {
        Map<String, String> counter = state.counter(exchange, code);
        return counter == null ? code : counter.get("name");
    }

    /** A payment type filter matches the code or its description. */
    private boolean payMatches(String filter, String pay) {
        Map<String, String> mode = state.row("paymodes", "code", pay);
        return Book.matches(filter, pay) || (mode != null && Book.matches(filter, mode.get("name")));
    }

    /** The counter's reference price (previous close), which the app colours the last price against. */
    private double reference(String exchange, String code, double last) {
        Map<String, String> counter = state.counter(exchange, code);
        return counter == null ? last : Double.parseDouble(counter.get("price"));
    }

    private static double percent(double part, double whole) {
        return whole == 0 ? 0 : part / whole * 100;
    }

    /**
     * SLMT_UNRPLPortfolio_3 (acct, ex, paytype): the open holdings with cost, price, value and unrealised profit,
     * grouped by exchange and payment type, each group closed by a total row (no "N"), then the overall total in the
     * local currency (ototal-*); ototal-profit and ototal-mkt come formatted ("1,234.50"), as the dashboard shows them.
     */
    String unrealised(Request request) {
        return portfolio(request, false);
    }

    /** SLMT_RPLPortfolio_3 (acct, ex, paytype): the sold quantities with cost, proceeds and realised profit. */
    String realised(Request request) {
        return portfolio(request, true);
    }

    private String portfolio(Request request, boolean realised) {
        Map<String, List<Map<String, Object>>> groups = new LinkedHashMap<>();
        Map<String, double[]> totals = new LinkedHashMap<>();
        double overallValue = 0, overallProfit = 0, overallCost = 0;
        int n = 0;
        for (Book.Position position : book.positions(accounts(request, request.param("acct")))) {
            if (!Book.matches(request.param("ex"), position.exchange) || !payMatches(request.param("paytype"), position.pay)
                    || (realised ? position.soldQty == 0 : position.qty <= 0)) {
                continue;
            }
            double last = book.last(position.exchange, position.code);
            double value = realised ? position.soldValue : position.qty * last;
            double cost = realised ? position.soldCost : position.cost;
            double profit = realised ? position.realised : value - cost;
            Map<String, Object> row = Json.obj("N", String.valueOf(++n), "code", position.code,
                    "name", name(position.exchange, position.code), "mkt", position.exchange, "PT", position.pay,
                    "acct", position.acct, "ccy", position.ccy,
                    "qty", String.valueOf(realised ? position.soldQty : position.qty),
                    "wac", Book.price(realised ? (position.soldQty == 0 ? 0 : cost / position.soldQty) : position.wac()),
                    "last", Book.price(last), "3031", Book.price(reference(position.exchange, position.code, last)),
                    realised ? "proceed" : "mktval", Book.money(value),
                    "profit", Book.money(profit), "perprofit", Book.money(percent(profit, cost)));
            String group = position.exchange + "|" + position.pay;
            groups.computeIfAbsent(group, key -> new ArrayList<>()).add(row);
            double[] total = totals.computeIfAbsent(group, key -> new double[3]);
            total[0] += value;
            total[1] += profit;
            total[2] += cost;
            double rate = book.rate(position.ccy);
            overallValue += value * rate;
            overallProfit += profit * rate;
            overallCost += cost * rate;
        }
        List<Object> data = new ArrayList<>();
        for (Map.Entry<String, List<Map<String, Object>>> group : groups.entrySet()) {
            data.addAll(group.getValue());
            double[] total = totals.get(group.getKey());
            String ccy = (String) group.getValue().get(0).get("ccy");
            data.add(Json.obj("total-amt", Book.money(total[0]), "ccy", ccy, realised ? "proceed" : "mktval", Book.money(total[0]),
                    "profit", Book.money(total[1]), "perprofit", Book.money(percent(total[1], total[2]))));
        }
        data.add(Json.obj("ototal-amt", Book.money(overallValue), "ccy", "SGD",
                realised ? "proceed" : "mktval", Book.money(overallValue), "profit", Book.money(overallProfit),
                "perprofit", Book.money(percent(overallProfit, overallCost)), "ototal-Ccy", "SGD",
                "ototal-profit", String.format(Locale.ROOT, "%,.2f", overallProfit), "ototal-perprofit", Book.money(percent(overallProfit, overallCost)),
                "ototal-mkt", String.format(Locale.ROOT, "%,.2f", overallValue)));
        return Json.write(Json.obj("data", data));
    }

    /** Settlement date: two weekdays after the trade date. */
    private static Date due(Date trade) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(trade);
        int days = 0;
        while (days < 2) {
            calendar.add(Calendar.DATE, 1);
            int weekday = calendar.get(Calendar.DAY_OF_WEEK);
            if (weekday != Calendar.SATURDAY && weekday != Calendar.SUNDAY) {
                days++;
            }
        }
        return calendar.getTime();
    }

    private static Date startOfToday() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * SLMT_OutstandgPosition_3 (acct, ex, paytype): traded fills not yet settled (due date not passed), grouped by
     * exchange and payment type, each group closed by its buy and sell totals (total-actn), then the overall total.
     */
    String outstanding(Request request) {
        List<String> accounts = accounts(request, request.param("acct"));
        Map<String, List<Book.Fill>> groups = new LinkedHashMap<>();
        book.match();
        synchronized (book) {
            for (Book.Fill fill : book.fills) {
                if (!fill.manual && accounts.contains(fill.acct) && Book.matches(request.param("ex"), fill.exchange)
                        && payMatches(request.param("paytype"), fill.pay) && !due(fill.time).before(startOfToday())) {
                    groups.computeIfAbsent(fill.exchange + "|" + fill.pay, key -> new ArrayList<>()).add(fill);
                }
            }
        }
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");
        List<Object> data = new ArrayList<>();
        double overall = 0;
        int n = 0;
        for (List<Book.Fill> group : groups.values()) {
            double[] totals = new double[2];
            for (Book.Fill fill : group) {
                double amount = fill.qty * fill.price;
                totals[fill.side.equals("B") ? 0 : 1] += amount;
                overall += (fill.side.equals("B") ? -amount : amount) * book.rate(fill.ccy);
                data.add(Json.obj("N", String.valueOf(++n), "code", fill.code, "name", name(fill.exchange, fill.code),
                        "exchange", fill.exchange, "action", fill.side, "qty", String.valueOf(fill.qty),
                        "price", Book.price(fill.price), "amt", Book.money(amount), "ccy", fill.ccy, "acct", fill.acct,
                        "dueDate", format.format(due(fill.time)), "date", format.format(fill.time),
                        "contract", fill.contract, "payType", fill.pay));
            }
            String ccy = group.get(0).ccy;
            if (totals[0] > 0) {
                data.add(Json.obj("total-actn", "B", "amt", Book.money(totals[0]), "ccy", ccy));
            }
            if (totals[1] > 0) {
                data.add(Json.obj("total-actn", "S", "amt", Book.money(totals[1]), "ccy", ccy));
            }
        }
        data.add(Json.obj("ototal-amt", Book.money(overall), "amt", Book.money(overall), "ccy", "SGD"));
        return Json.write(Json.obj("data", data));
    }

    /** SLMT_CustodyBalance_3 (selAcct, selExchg, start): holdings in custody, custody_page_size a page. */
    String custody(Request request) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Book.Position position : book.positions(accounts(request, request.param("selAcct")))) {
            if (position.qty <= 0 || !Book.matches(request.param("selExchg"), position.exchange)) {
                continue;
            }
            double last = book.last(position.exchange, position.code);
            rows.add(Json.obj("2001", position.code, "12402", name(position.exchange, position.code),
                    "12405", position.exchange, "acct", position.acct, "cust_bal", String.valueOf(position.qty),
                    "last", Book.price(last), "mv", Book.money(position.qty * last), "ccy", position.ccy));
        }
        int start = Math.max(request.intParam("start"), 1);
        int page = Integer.parseInt(state.setting("custody_page_size"));
        List<Object> data = new ArrayList<>();
        for (int i = start - 1; i < rows.size() && i < start - 1 + page; i++) {
            Map<String, Object> row = Json.obj("R", String.valueOf(i + 1));
            row.putAll(rows.get(i));
            data.add(row);
        }
        return Json.write(Json.obj("total", String.valueOf(rows.size()), "data", data));
    }

    /**
     * SLMT_MarginVal_3 (selAcct): each holding valued at the current price with half its value as collateral (one
     * group "Shares" and its total row; no counter is capped, so the *_cap fields are empty), and the account's ledger
     * cash, available amount and balance.
     */
    String marginValuation(Request request) {
        String acct = request.param("selAcct");
        List<Object> table = new ArrayList<>();
        double collateral = 0;
        int n = 0;
        if (book.account(request.session.user, acct) != null) {
            List<String> accounts = new ArrayList<>();
            accounts.add(acct);
            for (Book.Position position : book.positions(accounts)) {
                if (position.qty <= 0) {
                    continue;
                }
                double last = book.last(position.exchange, position.code);
                double value = position.qty * last * 0.5 * book.rate(position.ccy);
                collateral += value;
                table.add(Json.obj("N", String.valueOf(++n), "type_code", "Shares", "name", name(position.exchange, position.code),
                        "bal_qty", String.valueOf(position.qty), "val_price", Book.price(last), "val_amt", Book.money(value),
                        "bal_qty_cap", "", "val_price_cap", "", "val_amt_cap", ""));
            }
            table.add(Json.obj("type_code", "Shares", "name", "Total", "val_amt", Book.money(collateral)));
        }
        double ledger = book.account(request.session.user, acct) == null ? 0 : book.cashValue(acct);
        return Json.write(Json.obj("Table", table, "Info", Json.obj("ledger", Book.money(ledger),
                "avail", Book.money(ledger + collateral), "balance", Book.money(ledger + collateral * 2))));
    }

    /** One line of an account's cash history: seeded deposits and the traded fills, settled on their due date. */
    private static final class Line {
        Date date;
        String reference, description, currency;
        double debit, credit;
    }

    private List<Line> lines(String acct) {
        List<Line> lines = new ArrayList<>();
        SimpleDateFormat seedDate = new SimpleDateFormat("yyyyMMdd");
        for (Map<String, String> row : state.rows("transactions", "acct", acct)) {
            Line line = new Line();
            try {
                line.date = seedDate.parse(row.get("date"));
            } catch (ParseException e) {
                continue;
            }
            line.reference = row.get("reference");
            line.description = row.get("description");
            line.currency = row.get("currency");
            line.debit = Double.parseDouble(row.get("debit"));
            line.credit = Double.parseDouble(row.get("credit"));
            lines.add(line);
        }
        book.match();
        synchronized (book) {
            for (Book.Fill fill : book.fills) {
                if (fill.manual || !fill.acct.equals(acct)) {
                    continue;
                }
                Line line = new Line();
                line.date = fill.time;
                line.reference = fill.contract;
                line.description = (fill.side.equals("B") ? "Bought " : "Sold ") + fill.qty + " " + fill.code + " @ "
                        + Book.price(fill.price);
                line.currency = fill.ccy;
                double amount = fill.qty * fill.price;
                line.debit = fill.side.equals("B") ? amount : 0;
                line.credit = fill.side.equals("B") ? 0 : amount;
                lines.add(line);
            }
        }
        lines.sort((a, b) -> b.date.compareTo(a.date));
        return lines;
    }

    /**
     * SLMT_AcctBalance_3: type=trust (acctId) -> the trust (cash) balance per currency; type=transdetails (acctId,
     * by_curr, by_month curr_month/last_month or from/to dd/MM/yyyy, start) -> the cash lines, 20 a page.
     */
    String accountBalance(Request request) {
        String acct = request.param("acctId");
        if (book.account(request.session.user, acct) == null) {
            return Tags.error("ACCOUNT_INVALID", "Account " + acct + " is not one of your accounts.");
        }
        if (request.param("type").equals("transdetails")) {
            return transactions(request, acct);
        }
        List<Object> trust = new ArrayList<>();
        for (Map.Entry<String, Double> cash : book.cash(acct).entrySet()) {
            trust.add(Json.obj("acct", acct, "ccy", cash.getKey(), "amt", Book.money(cash.getValue()),
                    "trust_sgd", Book.money(cash.getValue() * book.rate(cash.getKey()))));
        }
        return Json.write(Json.obj("trust", trust));
    }

    private String transactions(Request request, String acct) {
        Calendar from = Calendar.getInstance();
        Calendar to = Calendar.getInstance();
        SimpleDateFormat given = new SimpleDateFormat("dd/MM/yyyy");
        try {
            if (!request.param("from").isEmpty()) {
                from.setTime(given.parse(request.param("from")));
                to.setTime(given.parse(request.param("to")));
            } else {
                if (!request.param("by_month").equals("curr_month")) {
                    from.add(Calendar.MONTH, -1);
                    to.add(Calendar.MONTH, -1);
                }
                from.set(Calendar.DAY_OF_MONTH, 1);
                to.set(Calendar.DAY_OF_MONTH, to.getActualMaximum(Calendar.DAY_OF_MONTH));
            }
        } catch (ParseException e) {
            return Tags.error("DATE_INVALID", "The dates must be dd/MM/yyyy.");
        }
        for (Calendar day : new Calendar[]{from, to}) {
            day.set(Calendar.HOUR_OF_DAY, day == from ? 0 : 23);
            day.set(Calendar.MINUTE, day == from ? 0 : 59);
            day.set(Calendar.SECOND, day == from ? 0 : 59);
        }
        List<Object> currencies = new ArrayList<>();
        List<Line> found = new ArrayList<>();
        for (Line line : lines(acct)) {
            if (!currencies.contains(line.currency)) {
                currencies.add(line.currency);
            }
            if (Book.matches(request.param("by_curr"), line.currency) && !line.date.before(from.getTime())
                    && !line.date.after(to.getTime())) {
                found.add(line);
            }
        }
        SimpleDateFormat shown = new SimpleDateFormat("dd-MM-yyyy");
        int start = Math.max(request.intParam("start"), 1);
        List<Object> data = new ArrayList<>();
        for (int i = start - 1; i < found.size() && i < start - 1 + PAGE; i++) {
            Line line = found.get(i);
            data.add(Json.obj("date", shown.format(line.date), "reference", line.reference, "description", line.description,
                    "currency", line.currency, "debit", line.debit == 0 ? "" : Book.money(line.debit),
                    "credit", line.credit == 0 ? "" : Book.money(line.credit)));
        }
        return Json.write(Json.obj("onlineTxn", Json.obj("total", String.valueOf(found.size()), "ccy", currencies,
                "data", data)));
    }

    private static double number(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * SLMT_AddContracts_3: a holding bought or sold elsewhere (code, exchange, acctId, action B/S, payment, quantity,
     * price, fees, day/month/year) joins the portfolio, its fees in the cost; cash does not move.
     */
    String addContracts(Request request) {
        String acct = request.param("acctId");
        if (book.account(request.session.user, acct) == null) {
            return Tags.error("ACCOUNT_INVALID", "Account " + acct + " is not one of your accounts.");
        }
        Map<String, String> counter = state.counter(request.param("exchange"), request.param("code"));
        if (counter == null) {
            return Tags.error("COUNTER_INVALID", request.param("code") + " is not traded on " + request.param("exchange") + ".");
        }
        long qty = (long) number(request.param("quantity"));
        double price = number(request.param("price"));
        if (qty <= 0 || price <= 0) {
            return Tags.error("CONTRACT_INVALID", "Enter a quantity and a price above zero.");
        }
        // Dated 09:00:00.000 of the day given, so that entries of one day keep the order they were added in.
        Calendar date = Calendar.getInstance();
        date.clear();
        date.set(request.intParam("year"), request.intParam("month") - 1, request.intParam("day"), 9, 0, 0);
        book.addHolding(request.session.user.get("pid"), acct, counter.get("exchange"), counter.get("code"),
                request.param("action").equals("S") ? "S" : "B", request.param("payment"), qty, price,
                number(request.param("fees")), date.getTime());
        return new Tags("D").add("RESULT", "ADD_CONTRACT_SUCCESS")
                .add("MSG", (request.param("action").equals("S") ? "Sale of " : "Holding of ") + qty + " " + counter.get("code")
                        + " added to account " + acct + ".")
                .add("TS", State.timestamp(new Date())).toString();
    }

    /** SLMT_GetTRDetails_3 (acct): the trading representative of the account. */
    String traderDetails(Request request) {
        Map<String, String> trader = null;
        if (book.account(request.session.user, request.param("acct")) != null) {
            trader = state.row("traders", "acct", request.param("acct"));
        }
        if (trader == null) {
            return Json.write(Json.obj("code", null, "name", null, "tel", null, "email", null, "mobile", null));
        }
        return Json.write(Json.obj("code", trader.get("code"), "name", trader.get("name"), "tel", trader.get("tel"),
                "email", trader.get("email"), "mobile", trader.get("mobile")));
    }

    /**
     * DIMT_TradeReports: each counter the user's accounts traded, by account and payment type, with its bought and sold
     * quantities.
     */
    String tradeReports(Request request) {
        List<Object> data = new ArrayList<>();
        for (Book.Position position : book.positions(accounts(request, "ALL"))) {
            data.add(Json.obj("code", position.code, "name", name(position.exchange, position.code), "mkt", position.exchange,
                    "pay", position.pay, "acct", position.acct, "buyQty", String.valueOf(position.boughtQty),
                    "sellQty", String.valueOf(position.soldQty)));
        }
        return Json.write(Json.obj("data", data));
    }

    /**
     * DIMT_TradeReportsDetails (ctr, ex, pay, acct): the counter's buy and sell fills, each side followed by its
     * weighted average price, quantity and gross amount.
     */
    String tradeReportDetails(Request request) {
        List<String> accounts = accounts(request, request.param("acct"));
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        Map<String, Object> reply = new LinkedHashMap<>();
        for (String side : new String[]{"buy", "sell"}) {
            List<Object> rows = new ArrayList<>();
            long qty = 0;
            double amount = 0;
            book.match();
            synchronized (book) {
                for (Book.Fill fill : book.fills) {
                    if (!accounts.contains(fill.acct) || !fill.code.equalsIgnoreCase(request.param("ctr"))
                            || !Book.matches(request.param("ex"), fill.exchange) || !payMatches(request.param("pay"), fill.pay)
                            || !fill.side.equals(side.equals("buy") ? "B" : "S")) {
                        continue;
                    }
                    qty += fill.qty;
                    amount += fill.qty * fill.price;
                    rows.add(Json.obj("acct", fill.acct, "code", fill.code, "mkt", fill.exchange, "ccy", fill.ccy,
                            "pay", fill.pay, "dt", format.format(fill.time), "price", Book.price(fill.price),
                            "qty", String.valueOf(fill.qty), "amt", Book.money(fill.qty * fill.price)));
                }
            }
            List<Object> totals = new ArrayList<>();
            totals.add(Json.obj(side + "TotWap", Book.price(qty == 0 ? 0 : amount / qty)));
            totals.add(Json.obj(side + "Totqtydone", String.valueOf(qty)));
            totals.add(Json.obj(side + "Totgrossamt", Book.money(amount)));
            reply.put(side + "Data", rows);
            reply.put(side + "Total", totals);
        }
        return Json.write(reply);
    }

    /**
     * SLMT_GetPortfolioDetails_3 (countercode, exchangecode, paymentType, accountId): the bought and sold totals of a
     * holding and its trades (ROWS); the net amounts count the fees, as the holding's cost does.
     */
    String portfolioDetails(Request request) {
        List<String> accounts = accounts(request, request.param("accountId"));
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");
        List<Object> rows = new ArrayList<>();
        long bought = 0, sold = 0;
        double boughtValue = 0, soldValue = 0, fees = 0;
        book.match();
        synchronized (book) {
            for (Book.Fill fill : book.fills) {
                if (!accounts.contains(fill.acct) || !fill.code.equalsIgnoreCase(request.param("countercode"))
                        || !Book.matches(request.param("exchangecode"), fill.exchange)
                        || !payMatches(request.param("paymentType"), fill.pay)) {
                    continue;
                }
                double amount = fill.qty * fill.price;
                if (fill.side.equals("B")) {
                    bought += fill.qty;
                    boughtValue += amount;
                } else {
                    sold += fill.qty;
                    soldValue += amount;
                }
                fees += fill.fees;
                rows.add(Json.obj("DATE", format.format(fill.time), "ACTION", fill.side.equals("B") ? "Buy" : "Sell",
                        "QTY", String.valueOf(fill.qty), "PRICE", Book.price(fill.price),
                        "NET_AMT", Book.money((fill.side.equals("B") ? -amount : amount) - fill.fees), "CCY", fill.ccy,
                        "CODE", fill.code, "STOCK", name(fill.exchange, fill.code), "MKT", fill.exchange,
                        "CONTRACT_NO", fill.contract));
            }
        }
        Map<String, String> mode = state.row("paymodes", "code", request.param("paymentType"));
        return Json.write(Json.obj("TOTAL_QTY_BUY", String.valueOf(bought), "TOTAL_QTY_SELL", String.valueOf(sold),
                "TOTAL_NET_QTY", String.valueOf(bought - sold), "TOTAL_VAL_BUY", Book.money(boughtValue),
                "TOTAL_VAL_SELL", Book.money(soldValue), "NET_AMT_REC", Book.money(soldValue - boughtValue - fees),
                "PmType", mode == null ? request.param("paymentType") : mode.get("name"), "ROWS", rows));
    }

    /** DIMT_GetEStatementFilter: the statement types, keyed by their seq, listed in KEY. */
    String statementFilter(Request request) {
        Map<String, Object> reply = new LinkedHashMap<>();
        List<Object> keys = new ArrayList<>();
        reply.put("KEY", keys);
        for (Map<String, String> type : state.rows("statement_types")) {
            keys.add(type.get("seq"));
            reply.put(type.get("seq"), Json.obj("seq", type.get("seq"), "desc", type.get("desc"), "range", type.get("range"),
                    "option", type.get("option")));
        }
        return Json.write(reply);
    }

    /** DIMT_GetEstatementEnrolment: per account, which statement types it is enrolled for ("true"/"false"). */
    String statementEnrolment(Request request) {
        List<Object> data = new ArrayList<>();
        for (Map<String, String> account : book.accounts(request.session.user)) {
            Map<String, String> enrolment = state.row("enrolment", "acct", account.get("acct"));
            List<String> enrolled = enrolment == null ? new ArrayList<>() : State.list(enrolment.get("types"));
            Map<String, Object> flags = new LinkedHashMap<>();
            for (Map<String, String> type : state.rows("statement_types")) {
                flags.put(type.get("seq"), enrolled.contains(type.get("seq")) ? "true" : "false");
            }
            data.add(Json.obj("acct", account.get("acct"), "Enroll", flags));
        }
        return Json.write(Json.obj("data", data));
    }

    /** DIMT_GetEstatementList (acct, statement_type, start_date, end_date dd-MM-yyyy or a month yyyy-MM-dd). */
    String statementList(Request request) {
        String acct = request.param("acct");
        List<Object> data = new ArrayList<>();
        if (book.account(request.session.user, acct) != null) {
            Date from = date(request.param("start_date"));
            Date to = date(request.param("end_date"));
            for (Map<String, String> statement : state.rows("statements", "acct", acct)) {
                Date issued = issued(statement.get("date"));
                if (Book.matches(request.param("statement_type"), statement.get("type"))
                        && (from == null || !issued.before(from)) && (to == null || !issued.after(to))) {
                    data.add(Json.obj("acct", acct, "statement_date", new SimpleDateFormat("dd-MM-yyyy").format(issued), "description",
                            statement.get("description"), "SType", statement.get("type"), "filename", statement.get("filename")));
                }
            }
        }
        return Json.write(Json.obj("data", data));
    }

    /** A statement's date in the seed: dd-MM-yyyy, -N (N days before today) or M-N (the last day of N months ago). */
    private static Date issued(String text) {
        if (!text.startsWith("-") && !text.startsWith("M-")) {
            return date(text);
        }
        Calendar day = Calendar.getInstance();
        day.setTime(startOfToday());
        if (text.startsWith("M-")) {
            day.set(Calendar.DAY_OF_MONTH, 1);
            day.add(Calendar.MONTH, 1 - Integer.parseInt(text.substring(2)));
            day.add(Calendar.DATE, -1);
        } else {
            day.add(Calendar.DATE, Integer.parseInt(text));
        }
        return day.getTime();
    }

    private static Date date(String text) {
        for (String pattern : new String[]{"dd-MM-yyyy", "yyyy-MM-dd", "dd/MM/yyyy"}) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ROOT);
                format.setLenient(false);
                return format.parse(text);
            } catch (ParseException e) {
                // next pattern
            }
        }
        return null;
    }

    /** DIMT_GetEStatementDetail (statement_type, filename, acct): the statement as a one-page PDF. */
    String statementDetail(Request request) throws java.io.IOException {
        Map<String, String> found = null;
        for (Map<String, String> statement : state.rows("statements", "filename", request.param("filename"))) {
            if (book.account(request.session.user, statement.get("acct")) != null) {
                found = statement;
            }
        }
        if (found == null) {
            return Tags.error("STATEMENT_NOT_FOUND", "The statement " + request.param("filename") + " was not found.");
        }
        String heading = found.get("description") + " of " + new SimpleDateFormat("dd-MM-yyyy").format(issued(found.get("date")))
                + " for account " + found.get("acct");
        StringBuilder balances = new StringBuilder();
        for (Map.Entry<String, Double> cash : book.cash(found.get("acct")).entrySet()) {
            balances.append(balances.length() == 0 ? "" : "; ").append(cash.getKey()).append(' ').append(Book.money(cash.getValue()));
        }
        byte[] pdf = MainScreenHandlers.pdf(heading, balances.toString()).getBytes(StandardCharsets.ISO_8859_1);
        request.exchange.getResponseHeaders().add("Content-Type", "application/pdf");
        request.exchange.sendResponseHeaders(200, pdf.length);
        try (java.io.OutputStream out = request.exchange.getResponseBody()) {
            out.write(pdf);
        }
        return null;
    }
}
