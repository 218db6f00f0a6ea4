/*
 * Identifies a tradable counter by market id, symbol and name. compareTo orders counters by name,
 * then symbol, then market id. equals and hashCode use only market id and symbol, so two counters
 * that differ only in name are equal but compare as non-zero.
 */
package com.ralmeto.sdk.trainer;

import java.io.Serializable;

public class CounterInfo implements Serializable, Comparable<CounterInfo> {
    public String counterName;
    public int marketId = -1;
    public String counterSymbol;

    public CounterInfo(int marketId, String counterSymbol, String counterName) {
        this.marketId = marketId;
        this.counterName = counterName;
        this.counterSymbol = counterSymbol;
    }

    @Override
    public int compareTo(CounterInfo another) {
        // A null argument sorts before any counter.
        if (another == null) {
            return 1;
        }
        int i = StringUtil.compare(counterName, another.counterName);
        // The market-id difference decides only when name and symbol both compare equal; for
        // example, market 3 against market 15 gives -12.
        return i == 0 ? ((i = StringUtil.compare(counterSymbol, another.counterSymbol)) == 0 ? marketId - another.marketId : i) : i;
    }

    public String getMarketIdText() {
        return String.valueOf(this.marketId);
    }

    public String getCounterSymbol() {
        return counterSymbol;
    }

    public String getCounterName() {
        return counterName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        // An exact class match is required, so an instance of a subclass is never equal to a
        // CounterInfo.
        if (CounterInfo.class != o.getClass()) {
            return false;
        }
        CounterInfo b = (CounterInfo) o;
        if (this.marketId != b.marketId) {
            return false;
        }
        // Two null symbols count as equal when the market ids match.
        if (this.counterSymbol == null) {
            if (b.counterSymbol != null) {
                return false;
            }
        } else if (!this.counterSymbol.equals(b.counterSymbol)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // The hash uses the same two fields as equals: (symbolHash + 31) * 31 + marketId. A null
        // symbol contributes 0, so a null symbol on market 3 hashes to 964.
        return ((((this.counterSymbol == null) ? 0 : this.counterSymbol.hashCode()) + 31) * 31) + this.marketId;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("CounterInfo{");
        builder.append("counter_name='").append(this.counterName).append('\'');
        builder.append(", counter_symb='").append(this.counterSymbol).append('\'');
        builder.append(", market_id=").append(this.marketId);
        builder.append('}');
        return builder.toString();
    }
}
