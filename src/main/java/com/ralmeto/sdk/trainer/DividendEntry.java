/*
 * Mutable record of one dividend for a counter: currency, amount, a free-text detail and three
 * dates held as ints, which the constructor parameters and toString label yyyymmdd.
 */
package com.ralmeto.sdk.trainer;

public class DividendEntry {
    public String currency;
    public CounterInfo counter;
    public double amount;
    public int exDate;
    public int payDate;
    public int entitleDate;
    public String detail;

    /**
     * The date arguments come in the order ex, pay, entitle; swapping two int arguments still
     * compiles, so callers must keep this order.
     */
    public DividendEntry(CounterInfo ci, String currency, double amount, int yyyymmdd_exdate, int yyyymmdd_payDate, int yyyymmdd_enDate, String detail) {
        this.currency = currency;
        this.amount = amount;
        this.exDate = yyyymmdd_exdate;
        this.payDate = yyyymmdd_payDate;
        this.entitleDate = yyyymmdd_enDate;
        this.detail = detail;
        this.counter = ci;
    }

    @Override
    public String toString() {
        return "DividendEntry{" +
                "counter=" + counter +
                ", currency='" + currency + '\'' +
                ", amount=" + amount +
                ", yyyymmdd_exDate=" + exDate +
                ", yyyymmdd_payDate=" + payDate +
                ", yyyymmdd_enDate=" + entitleDate +
                ", detail='" + detail + '\'' +
                '}';
    }
}
