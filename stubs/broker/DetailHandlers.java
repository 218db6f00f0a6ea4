// Part of the stand-in broker server (BrokerServer): the detail of a position (its contracts) and of an order, shown
// inside counter information; both from the contracts and orders sections of the state.
package broker;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class DetailHandlers {
    private final State state;

    DetailHandlers(State state) {
        this.state = state;
    }

    /** Whether the account belongs to the session's user. */
    private boolean owns(Request request, String account) {
        for (Map<String, String> row : state.rows("accounts", "user", request.session.user.get("id"))) {
            if (row.get("acct").equals(account)) {
                return true;
            }
        }
        return false;
    }

    private static String amount(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * SLMT_GetPortfolioDetails_3: countercode, exchangecode, paymentType, accountId (selectedTab, security_type
     * unused): the position's totals {PmType, TOTAL_QTY_BUY, TOTAL_QTY_SELL, TOTAL_NET_QTY, TOTAL_VAL_BUY,
     * TOTAL_VAL_SELL, NET_AMT_REC} and its contracts ROWS:[{CONTRACT_NO, DATE, ACTION, QTY, PRICE, NET_AMT, CCY,
     * MKT, CODE, STOCK}].
     */
    String portfolioDetails(Request request) {
        String account = request.param("accountId");
        if (!owns(request, account)) {
            return Tags.error("1", "Unknown account " + account);
        }
        Map<String, String> counter = state.counter(request.param("exchangecode"), request.param("countercode"));
        if (counter == null) {
            return Tags.error("1", "Unknown counter " + request.param("countercode"));
        }
        Map<String, String> exchange = state.row("exchanges", "code", counter.get("exchange"));
        long bought = 0, sold = 0;
        double boughtValue = 0, soldValue = 0;
        List<Object> rows = new ArrayList<>();
        synchronized (state) {
            for (Map<String, String> contract : state.rows("contracts", "acct", account)) {
                if (!contract.get("exchange").equalsIgnoreCase(counter.get("exchange"))
                        || !contract.get("code").equalsIgnoreCase(counter.get("code"))
                        || (!request.param("paymentType").isEmpty()
                        && !contract.get("paymode").equalsIgnoreCase(request.param("paymentType")))) {
                    continue;
                }
                long quantity = Long.parseLong(contract.get("qty"));
                double value = quantity * Double.parseDouble(contract.get("price"));
                boolean buy = contract.get("action").equals("B");
                if (buy) {
                    bought += quantity;
                    boughtValue += value;
                } else {
                    sold += quantity;
                    soldValue += value;
                }
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("CONTRACT_NO", contract.get("contract"));
                row.put("DATE", contract.get("date"));
                row.put("ACTION", buy ? "Buy" : "Sell");
                row.put("QTY", contract.get("qty"));
                row.put("PRICE", contract.get("price"));
                row.put("NET_AMT", amount(buy ? -value : value));
                row.put("CCY", exchange == null ? "" : exchange.get("currency"));
                row.put("MKT", counter.get("exchange"));
                row.put("CODE", counter.get("code"));
                row.put("STOCK", counter.get("name"));
                rows.add(row);
            }
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("PmType", request.param("paymentType"));
        reply.put("TOTAL_QTY_BUY", String.valueOf(bought));
        reply.put("TOTAL_QTY_SELL", String.valueOf(sold));
        reply.put("TOTAL_NET_QTY", String.valueOf(bought - sold));
        reply.put("TOTAL_VAL_BUY", amount(boughtValue));
        reply.put("TOTAL_VAL_SELL", amount(soldValue));
        reply.put("NET_AMT_REC", amount(soldValue - boughtValue));
        reply.put("ROWS", rows);
        return Json.write(reply);
    }

    /**
     * SLMT_GetOrderDetails_3: refNo, acct (selDur, isCorder unused): [{the order's fields as the app's order
     * detail reads them, Activity:[{time, msg, status, status_code}]}]. AWFlag: B amend and withdraw while the
     * order is open, none once it is done.
     */
    String orderDetails(Request request) {
        Map<String, String> order = null;
        synchronized (state) {
            for (Map<String, String> row : state.rows("orders", "ref", request.param("refNo"))) {
                if (row.get("acct").equals(request.param("acct")) && owns(request, row.get("acct"))) {
                    order = new LinkedHashMap<>(row);
                }
            }
        }
        if (order == null) {
            return Tags.error("1", "Unknown order " + request.param("refNo"));
        }
        Map<String, String> counter = state.counter(order.get("exchange"), order.get("code"));
        Map<String, String> exchange = state.row("exchanges", "code", order.get("exchange"));
        long quantity = Long.parseLong(order.get("qty"));
        long filled = Long.parseLong(order.get("filled"));
        boolean open = order.get("status_code").equals("OPEN") || order.get("status_code").equals("PARTIAL");
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("acct", order.get("acct"));
        item.put("2001", order.get("code"));
        item.put("12402", counter == null ? order.get("code") : counter.get("name"));
        item.put("12405", order.get("exchange"));
        item.put("OOD_23", order.get("ref"));
        item.put("OOD_18", order.get("ref"));
        item.put("OOD_5", exchange == null ? "" : exchange.get("currency"));
        item.put("settleCcy", exchange == null ? "" : exchange.get("currency"));
        item.put("OOD_6", order.get("side"));
        item.put("OOD_7", order.get("price"));
        item.put("OOD_8", order.get("qty"));
        item.put("OOD_21", order.get("type"));
        item.put("OOD_22", order.get("validity"));
        item.put("OOD_14", order.get("paymode"));
        item.put("OOD_19", order.get("date") + " " + order.get("time"));
        item.put("OOD_11", order.get("status_code"));
        item.put("status", order.get("status"));
        item.put("OOD_28", amount(quantity * Double.parseDouble(order.get("price"))));
        item.put("totQtyDone", String.valueOf(filled));
        item.put("bal", String.valueOf(quantity - filled));
        item.put("AWFlag", open ? "B" : "N");
        item.put("isCorder", "N");
        List<Object> activity = new ArrayList<>();
        activity.add(Json.obj("time", order.get("date") + " " + order.get("time"), "msg", "Order received",
                "status", "Queued", "status_code", "OPEN"));
        if (filled > 0) {
            activity.add(Json.obj("time", order.get("date") + " " + order.get("time"), "msg",
                    filled + " done at " + order.get("price"), "status", order.get("status"),
                    "status_code", order.get("status_code")));
        }
        item.put("Activity", activity);
        List<Object> reply = new ArrayList<>();
        reply.add(item);
        return Json.write(reply);
    }
}
