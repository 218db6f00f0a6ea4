// Part of the stand-in broker server (BrokerServer): orders (entry check, submit, amend, withdraw, order book, order
// detail), buying limits, the E2E data request and the fee calculator.
package broker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class OrderHandlers {
    private static final int PAGE = 20;

    private final State state;
    private final Book book;

    OrderHandlers(State state) {
        this.state = state;
        this.book = Book.of(state);
    }

    /**
     * SLMT_GetE2EData_3: the OBM fields for a user whose PINs the server reads encrypted (e2ee obm, see Pins), else no
     * keys, so the app sends passwords as typed.
     */
    String e2eData(Request request) {
        return request.session.user.getOrDefault("e2ee", "").equals("obm") ? Json.write(Pins.of(state).obmFields()) : "{}";
    }

    private static double number(String text) {
        try {
            return Double.parseDouble(text.replace(",", "").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The rules an order must pass, as {error code, message}, or null when it passes: the user's account, a known
     * counter, a positive quantity in whole lots, a positive price on the price step (limit orders), a buy within the
     * buying limit and a sell within the holdings (short sells excepted).
     */
    private String[] problem(Map<String, String> user, String acct, String exchange, String code, boolean buy,
                             boolean shortSell, String type, long qty, double price) {
        Map<String, String> account = book.account(user, acct);
        if (account == null) {
            return new String[]{"ACCOUNT_INVALID", "Account " + acct + " is not one of your accounts."};
        }
        Map<String, String> counter = state.counter(exchange, code);
        if (counter == null || "IDX".equals(counter.get("type"))) {
            return new String[]{"COUNTER_INVALID", code + " is not traded on " + exchange + "."};
        }
        long lot = Long.parseLong(counter.get("lot"));
        if (qty <= 0) {
            return new String[]{"QTY_INVALID", "Enter a quantity above zero."};
        }
        if (qty % lot != 0) {
            return new String[]{"LOT_SIZE_INVALID", "The quantity must be a multiple of the lot size " + lot + "."};
        }
        if (!Book.isMarket(type)) {
            if (price <= 0) {
                return new String[]{"PRICE_INVALID", "Enter a price above zero."};
            }
            double step = state.quotes.step(counter, price);
            if (Math.abs(price / step - Math.round(price / step)) > 1e-6) {
                return new String[]{"PRICE_STEP_INVALID", "The price " + Book.price(price) + " is not a multiple of the price step "
                        + step + "."};
            }
        }
        double unit = Book.isMarket(type) ? book.last(exchange, code) : price;
        if (buy) {
            double value = qty * unit * book.rate(book.currency(exchange));
            double limit = book.buyLimit(account);
            if (value > limit) {
                return new String[]{"BUY_LIMIT_EXCEEDED", "The order value of " + Book.money(value) + " SGD exceeds your buy limit of "
                        + Book.money(limit) + " SGD."};
            }
        } else if (!shortSell) {
            long sellable = book.sellable(acct, exchange, code);
            if (qty > sellable) {
                return new String[]{"HOLDINGS_INSUFFICIENT", "You hold " + Math.max(sellable, 0) + " " + code
                        + " that you can sell in account " + acct + "."};
            }
        }
        return null;
    }

    private static String orderType(Request request) {
        return request.param("ordType").isEmpty() ? request.param("otype") : request.param("ordType");
    }

    /**
     * DIMT_MobileOrderEntryChecks_3: the order rules; a passing order gets the reqId its submit must carry
     * (errCode 0), a failing one its error code and message. The check is not told a short sell from a sell: a sell
     * beyond the holdings of an account and exchange marked short_sell passes once the user has accepted the
     * short-sell agreement (SGX_SS no longer pending), else it asks for it; the submit still refuses a plain sell.
     */
    String entryCheck(Request request) {
        Map<String, String> user = request.session.user;
        String[] problem = problem(user, request.param("acct"), request.param("xchg"), request.param("stock"),
                request.param("ttype").equals("buy"), false, request.param("otype"),
                (long) number(request.param("qty")), number(request.param("price")));
        Map<String, String> exchange = state.row("exchanges", "code", request.param("xchg"));
        if (problem != null && problem[0].equals("HOLDINGS_INSUFFICIENT")
                && exchange.get("short_sell").equals("Y") && book.account(user, request.param("acct")).get("short_sell").equals("Y")) {
            problem = !State.list(user.get("pending_terms")).contains("SGX_SS") ? null
                    : new String[]{"SHORTSELL_AGREEMENT_NOT_ACCEPTED", "Please accept the short selling agreement first."};
        }
        Tags reply = new Tags("P");
        if (problem == null) {
            String reqId = state.newId();
            book.requests.put(reqId, user.get("pid"));
            reply.add("reqId", reqId).add("errCode", "0");
        } else {
            reply.add("errCode", problem[0]).add("MSG", problem[1]);
        }
        return reply.add("TS", State.timestamp(new Date())).toString();
    }

    /**
     * OrderServlet: ttype buy or sell submits an order, amend and withdraw change one; each needs the user's PIN (pwd,
     * an OBM user's in E2E_PWD) or, with tid=Y, the touch ID envelope of a token registered for the user.
     */
    String servlet(Request request) {
        Map<String, String> user = request.session.user;
        if (request.param("tid").equals("Y")) {
            if (!user.equals(state.touchIdUser(TouchIdHandlers.token(state, request)))) {
                return Tags.error("TOUCHID_INVALID",
                        "Your fingerprint is not registered for this user ID. Please confirm with your password.");
            }
        } else if (!Pins.of(state).pinOk(user, request, "pwd")) {
            return Tags.error("PWD_INVALID", "The password is incorrect.");
        }
        switch (request.param("ttype")) {
            case "buy":
            case "sell":
                return submit(request, user);
            case "amend":
                return amend(request, user);
            case "withdraw":
                return withdraw(request, user);
            default:
                return Tags.error("TTYPE_INVALID", "Unknown order action " + request.param("ttype") + ".");
        }
    }

    private String submit(Request request, Map<String, String> user) {
        String owner = book.requests.remove(request.param("reqId"));
        if (owner == null || !owner.equals(user.get("pid"))) {
            return Tags.error("REQ_INVALID", "The order was not checked. Please submit it again.");
        }
        boolean buy = request.param("ttype").equals("buy");
        boolean shortSell = !buy && request.param("short_sell").equals("Y");
        String type = orderType(request);
        long qty = (long) number(request.param("qty"));
        double price = Book.isMarket(type) ? 0 : number(request.param("price"));
        String[] problem = problem(user, request.param("acct"), request.param("xchg"), request.param("stock"), buy,
                shortSell, type, qty, price);
        if (problem != null) {
            return Tags.error(problem[0], problem[1]);
        }
        Book.Order order = new Book.Order();
        order.ref = book.newRef();
        order.pid = user.get("pid");
        order.acct = request.param("acct");
        order.exchange = request.param("xchg");
        order.code = request.param("stock");
        order.side = buy ? "B" : shortSell ? "SS" : "S";
        order.type = type;
        order.validity = request.param("valid");
        order.gtd = request.param("gtd");
        order.pay = request.param("pay");
        order.ccy = request.param("currency").isEmpty() ? book.currency(order.exchange) : request.param("currency");
        order.price = price;
        order.stopPrice = number(request.param("sprice"));
        order.waiting = order.stopPrice > 0;
        order.qty = qty;
        order.status = "Q";
        order.submitted = Book.now();
        order.source = request.param("src");
        order.tab = request.param("selectedTab");
        book.add(order);
        String message = "Order " + order.ref + " submitted."
                + (order.status.equals("F") ? " Filled at " + Book.price(book.last(order.exchange, order.code)) + "." : "");
        return new Tags("D").add("RN", order.ref).add("MSG", message).add("QTY", qty)
                .add("PRICE", Book.isMarket(type) ? "--" : Book.price(price)).add("ORDTY", type)
                .add("EXCHG", order.exchange).add("CTR", order.code).add("AC", order.acct).add("PAYMNT", order.pay)
                .add("BS", buy ? "buy" : "sell").add("SHORT-SELL", shortSell ? "Y" : "N")
                .add("FORCED", request.param("fo").equals("true") ? "true" : "false")
                .add("TS", State.timestamp(new Date())).toString();
    }

    /** Amend: qty is the new quantity still to fill, price the new price ("0.0" keeps it for market orders). */
    private String amend(Request request, Map<String, String> user) {
        Book.Order order = book.order(user.get("pid"), request.param("ref_num"));
        if (order == null || !order.open()) {
            return Tags.error("ORDER_NOT_OPEN", "Order " + request.param("ref_num") + " can no longer be amended.");
        }
        long qty = (long) number(request.param("qty"));
        double price = Book.isMarket(order.type) || number(request.param("price")) == 0 ? order.price : number(request.param("price"));
        String[] problem = problem(user, order.acct, order.exchange, order.code, order.side.equals("B"),
                order.side.equals("SS"), order.type, qty, price);
        // The order's own open quantity does not count against its limits.
        if (problem != null && (problem[0].equals("BUY_LIMIT_EXCEEDED") || problem[0].equals("HOLDINGS_INSUFFICIENT"))) {
            synchronized (book) {
                long held = order.qty;
                order.qty = order.done;
                problem = problem(user, order.acct, order.exchange, order.code, order.side.equals("B"),
                        order.side.equals("SS"), order.type, qty, price);
                order.qty = held;
            }
        }
        if (problem != null) {
            return Tags.error(problem[0], problem[1]);
        }
        synchronized (book) {
            order.qty = order.done + qty;
            order.price = price;
            if (!request.param("pay").isEmpty()) {
                order.pay = request.param("pay");
            }
            if (!request.param("currency").isEmpty()) {
                order.ccy = request.param("currency");
            }
            if (number(request.param("sprice")) > 0) {
                order.stopPrice = number(request.param("sprice"));
                order.waiting = order.stopPrice > 0;
            }
            order.activity.add(new String[]{Book.now(), "Amended to " + qty + " @ " + Book.price(price),
                    Book.statusName(order.status), order.status});
            book.match();
        }
        return new Tags("D").add("AO", "ORDER_AMEND_DONE").add("MSG", "Order " + order.ref + " amended.")
                .add("TS", State.timestamp(new Date())).toString();
    }

    private String withdraw(Request request, Map<String, String> user) {
        Book.Order order = book.order(user.get("pid"), request.param("ref_num"));
        synchronized (book) {
            book.match();
            if (order == null || !order.open()) {
                return Tags.error("ORDER_NOT_OPEN", "Order " + request.param("ref_num") + " can no longer be withdrawn.");
            }
            order.status = "C";
            order.activity.add(new String[]{Book.now(), "Withdrawn", Book.statusName("C"), "C"});
        }
        return new Tags("D").add("WO", "ORDER_WITHDRAW_DONE").add("MSG", "Order " + order.ref + " withdrawn.")
                .add("TS", State.timestamp(new Date())).toString();
    }

    private String counterName(String exchange, String code) {
        Map<String, String> counter = state.counter(exchange, code);
        return counter == null ? code : counter.get("name");
    }

    /** The fields of an order the order book and the detail share. */
    private Map<String, Object> fields(Book.Order order) {
        return Json.obj("acct", order.acct, "2001", order.code, "12402", counterName(order.exchange, order.code),
                "12405", order.exchange, "OOD_23", order.ref, "OOD_5", book.currency(order.exchange), "OOD_6", order.side,
                "OOD_7", Book.isMarket(order.type) ? "--" : Book.price(order.price), "OOD_8", String.valueOf(order.qty),
                "totQtyDone", String.valueOf(order.done), "bal", String.valueOf(order.balance()),
                "OOD_11", order.status, "status", Book.statusName(order.status), "OOD_14", order.pay,
                "OOD_18", order.ref.substring(1), "OOD_19", order.submitted, "OOD_21", order.type,
                "OOD_22", order.validity, "AWFlag", order.open() ? "B" : "N", "isCorder", "N",
                "SHORT-SELL", order.side.equals("SS") ? "Y" : "N");
    }

    private static Date day(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * DIMT_MobileListOrders_3: the user's orders, newest first, filtered by selDur (today/all), selExchg, selAcct,
     * ordCls, payment_type, sym, orderVald, selStatus and frDt..toDt (dd-MM-yyyy), 20 a page from start.
     */
    String listOrders(Request request) {
        book.match();
        String pid = request.session.user.get("pid");
        String today = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
        Date from = day(request.param("frDt"), "dd-MM-yyyy");
        Date to = day(request.param("toDt"), "dd-MM-yyyy");
        List<Book.Order> found = new ArrayList<>();
        synchronized (book) {
            for (Book.Order order : book.orders) {
                Date submitted = day(order.submitted.substring(0, 10), "dd-MM-yyyy");
                if (order.pid.equals(pid)
                        && (!request.param("selDur").equals("today") || order.submitted.startsWith(today))
                        && Book.matches(request.param("selExchg"), order.exchange)
                        && Book.matches(request.param("selAcct"), order.acct)
                        && Book.matches(request.param("ordCls"), order.type)
                        && Book.matches(request.param("payment_type"), order.pay)
                        && (request.param("sym").isEmpty() || order.code.toUpperCase(Locale.ROOT).contains(request.param("sym").toUpperCase(Locale.ROOT)))
                        && Book.matches(request.param("orderVald"), order.validity)
                        && Book.matches(request.param("selStatus"), order.status)
                        && (from == null || !submitted.before(from)) && (to == null || !submitted.after(to))) {
                    found.add(0, order);
                }
            }
        }
        int start = Math.max(request.intParam("start"), 1);
        List<Object> data = new ArrayList<>();
        int page = Integer.parseInt(state.setting("orders_page_size", String.valueOf(PAGE)));
        for (int i = start - 1; i < found.size() && i < start - 1 + page; i++) {
            Map<String, Object> row = Json.obj("R", String.valueOf(i + 1));
            row.putAll(fields(found.get(i)));
            row.put("selDur", request.param("selDur").isEmpty() ? "all" : request.param("selDur"));
            data.add(row);
        }
        return Json.write(Json.obj("total", String.valueOf(found.size()), "data", data));
    }

    /** SLMT_GetOrderDetails_3: refNo (and acct) -> the order with its settlement, validity and activity. */
    String orderDetails(Request request) {
        book.match();
        Book.Order order = book.order(request.session.user.get("pid"), request.param("refNo"));
        if (order == null) {
            return Tags.error("ORDER_NOT_FOUND", "Order " + request.param("refNo") + " was not found.");
        }
        List<Object> activity = new ArrayList<>();
        Map<String, Object> detail;
        synchronized (book) {
            detail = fields(order);
            for (String[] step : order.activity) {
                activity.add(Json.obj("time", step[0], "msg", step[1], "status", step[2], "status_code", step[3]));
            }
        }
        detail.put("settleCcy", order.ccy);
        detail.put("OOD_26", order.source);
        detail.put("OOD_45", order.gtd);
        detail.put("OOD_48", String.valueOf(order.qty));
        detail.put("OOD_46", String.valueOf(order.qty));
        detail.put("fo", "N");
        detail.put("fillType", "ANY");
        if (order.stopPrice > 0) {
            detail.put("stopPrice", Book.price(order.stopPrice));
        }
        detail.put("Activity", activity);
        List<Object> reply = new ArrayList<>();
        reply.add(detail);
        return Json.write(reply);
    }

    /** SLMT_GetLimits_3: selAcct -> its buy limit and the value of its holdings (local currency). */
    String limits(Request request) {
        List<Object> data = new ArrayList<>();
        Map<String, String> account = book.account(request.session.user, request.param("selAcct"));
        if (account != null) {
            String limit = Book.money(book.buyLimit(account));
            data.add(Json.obj("acct", account.get("acct"), "bl", limit, "abl", limit, "globBuy", limit,
                    "globSell", Book.money(book.holdingsValue(account.get("acct")))));
        }
        return Json.write(Json.obj("Data", data, "ESData", new ArrayList<>()));
    }

    /** DIMT_GetStockCalculatorInfo: the exchanges and, per exchange, its channels with their currencies. */
    String calculatorInfo(Request request) {
        List<Object> exchanges = new ArrayList<>();
        List<Object> info = new ArrayList<>();
        for (Map<String, String> exchange : state.rows("exchanges")) {
            Map<String, Object> channels = Json.obj();
            for (Map<String, String> rate : state.rows("calc_rates", "exchange", exchange.get("code"))) {
                @SuppressWarnings("unchecked")
                List<Object> currencies = (List<Object>) channels.computeIfAbsent(rate.get("channel"), key -> new ArrayList<>());
                currencies.add(rate.get("currency"));
            }
            if (!channels.isEmpty()) {
                exchanges.add(exchange.get("code"));
                info.add(Json.obj(exchange.get("code"), channels));
            }
        }
        return Json.write(Json.obj("EXG_LIST", exchanges, "CALCULATOR_INFO", info));
    }

    /** Fees of one side: brokerage (rate, at least the minimum), clearing, stamp duty and GST on brokerage and clearing. */
    private static double[] fees(Map<String, String> rate, double value, String brokerageRate) {
        double bkrgRate = brokerageRate.isEmpty() ? number(rate.get("bkrg_rate")) : number(brokerageRate);
        double brokerage = Math.max(value * bkrgRate / 100, number(rate.get("min_fee")));
        double clearing = value * number(rate.get("clear_fee_perc")) / 100;
        double stamp = value * number(rate.get("stmp_fee_perc")) / 100;
        double gst = (brokerage + clearing) * number(rate.get("gst_perc")) / 100;
        return new double[]{bkrgRate, brokerage, clearing, stamp, gst, brokerage + clearing + stamp + gst};
    }

    private static Map<String, Object> side(Map<String, String> rate, double value, double[] fees) {
        List<Object> list = new ArrayList<>();
        list.add(Json.obj("id", "bkrg_rate", "value", Book.money(fees[0])));
        list.add(Json.obj("id", "bkrg_fee", "value", Book.money(fees[1])));
        list.add(Json.obj("id", "clear_fee", "value", Book.money(fees[2])));
        list.add(Json.obj("id", "stmp_fee", "value", Book.money(fees[3])));
        list.add(Json.obj("id", "gst", "value", Book.money(fees[4])));
        list.add(Json.obj("id", "val", "value", Book.money(value)));
        return Json.obj("fees", list, "rate", Json.obj("clear_fee_perc", rate.get("clear_fee_perc"),
                "stmp_fee_perc", rate.get("stmp_fee_perc"), "gst_perc", rate.get("gst_perc")));
    }

    /**
     * DIMT_Calculator: exchange, channel, ccy, buyprice, sellprice, qty (and edited buybrate/sellbrate) -> the fees of
     * each side and the profit; with next5=Y the profit of selling at the next five price steps above the buy price.
     */
    String calculate(Request request) {
        Map<String, String> rate = null;
        for (Map<String, String> row : state.rows("calc_rates", "exchange", request.param("exchange"))) {
            if (row.get("channel").equals(request.param("channel")) && row.get("currency").equals(request.param("ccy"))) {
                rate = row;
            }
        }
        if (rate == null) {
            return Json.write(Json.obj("errCode", "CALC_NO_RATE", "errMsg", "No rates for " + request.param("exchange")
                    + " " + request.param("channel") + " in " + request.param("ccy") + "."));
        }
        long qty = (long) number(request.param("qty"));
        double buyPrice = number(request.param("buyprice"));
        double sellPrice = number(request.param("sellprice"));
        double buyValue = buyPrice * qty;
        double[] buyFees = fees(rate, buyValue, request.param("buybrate"));
        if (request.param("next5").equals("Y")) {
            List<Object> bids = new ArrayList<>();
            double step = 0.01;
            for (Map<String, String> counter : state.rows("counters", "exchange", request.param("exchange"))) {
                step = state.quotes.step(counter, buyPrice);
                break;
            }
            for (int i = 1; i <= 5; i++) {
                double sell = buyPrice + i * step;
                double[] sellFees = fees(rate, sell * qty, "");
                double profit = sell * qty - sellFees[5] - buyValue - buyFees[5];
                bids.add(Json.obj("flag", profit > 0 ? "true" : "false", "sell_price", Book.price(sell),
                        "profit_loss", Book.money(profit)));
            }
            return Json.write(Json.obj("exchange", request.param("exchange"), "buy_price", Book.price(buyPrice),
                    "next5bid", bids));
        }
        double sellValue = sellPrice * qty;
        double[] sellFees = fees(rate, sellValue, request.param("sellbrate"));
        Map<String, Object> summary = Json.obj();
        if (buyPrice > 0 && sellPrice > 0) {
            double cost = buyValue + buyFees[5];
            double profit = sellValue - sellFees[5] - cost;
            summary = Json.obj("profit", Book.money(profit), "profit_perc", Book.money(profit / cost * 100));
        }
        // A side without its price is left empty, unless both are (the screen's first query): then both are given.
        boolean neither = buyPrice <= 0 && sellPrice <= 0;
        return Json.write(Json.obj("summary", summary,
                "Buy", buyPrice > 0 || neither ? side(rate, buyValue, buyFees) : Json.obj(),
                "Sell", sellPrice > 0 || neither ? side(rate, sellValue, sellFees) : Json.obj()));
    }
}
