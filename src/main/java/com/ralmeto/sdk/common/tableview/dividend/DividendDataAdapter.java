/*
 * Builds each dividend cell as a small vertical stack of centred labels. getCellView picks the
 * content by column, dates go through createDateView, and createLabel styles every label with the
 * row colour, font and a text size read from an integer resource. The rows come from the list held
 * by TableAdapter, which places the cells side by side.
 */
package com.ralmeto.sdk.common.tableview.dividend;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.ralmeto.sdk.ColorIds;
import com.ralmeto.sdk.DimenIds;
import com.ralmeto.sdk.FontIds;
import com.ralmeto.sdk.common.tableview.alert.TableAdapter;
import com.ralmeto.sdk.trainer.DividendEntry;
import com.ralmeto.sdk.trainer.MarketMapper;

import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

/**
 * Dividend rows in the column order of DividendHeaderFactory: ex date, stock, dividend, entitle
 * date and pay date. A date shows as day and month over the year; 0 shows "-".
 */
public class DividendDataAdapter extends TableAdapter<DividendEntry> {

    public DividendDataAdapter(Context context, List<DividendEntry> items) {
        super(context, items);
    }

    /**
     * A null row or a column outside 0..4 gets an empty View.
     */
    @Override
    public View getCellView(int row, int column, ViewGroup parentView) {
        DividendEntry entry = getItem(row);
        if (entry == null) {
            return new View(getContext());
        }
        switch (column) {
            case 0:
                return createDateView(entry.exDate);
            case 1:
                // The second line is the symbol followed by the market code, so "ABC" and "KL"
                // give "ABC KL". An empty market code leaves the symbol alone.
                String symbol = entry.counter.counterSymbol;
                String market = MarketMapper.getMarketCode(entry.counter.marketId);
                return createTwoLineView(entry.counter.counterName, DimenIds.table_row_text_size_stock_name,
                        market.isEmpty() ? symbol : symbol + " " + market, DimenIds.table_row_text_size_stock_market);
            case 2:
                // The pattern "0.00##" keeps two to four decimals, so 1.5 shows as 1.50 and
                // 0.123456 as 0.1235. A currency that is not null goes in front with a space.
                String amount = new DecimalFormat("0.00##").format(entry.amount);
                return createTwoLineView(entry.currency == null ? amount : entry.currency + " " + amount,
                        DimenIds.table_row_text_size_amount, null, 0);
            case 3:
                return createDateView(entry.entitleDate);
            case 4:
                return createDateView(entry.payDate);
            default:
                return new View(getContext());
        }
    }

    View createDateView(int yyyymmdd) {
        // The integer packs the date as yyyymmdd. Dividing by 10000 gives the year, the middle two
        // digits give the month and the last two give the day.
        int year = yyyymmdd / 10000;
        int month = yyyymmdd / 100 % 100;
        int day = yyyymmdd % 100;
        // Negative values and months outside 1..12 also give the dash. Only the month is
        // range-checked, because it indexes the month-name array below.
        if (yyyymmdd <= 0 || month < 1 || month > 12) {
            return createTwoLineView("-", DimenIds.table_row_text_size_date, null, 0);
        }
        // Month names come from US symbols, so the label reads like "05 Mar" whatever the device
        // locale.
        String dayMonth = String.format(Locale.US, "%02d %s", day, new DateFormatSymbols(Locale.US).getShortMonths()[month - 1]);
        return createTwoLineView(dayMonth, DimenIds.table_row_text_size_date, String.valueOf(year), DimenIds.table_row_text_size_year);
    }

    /**
     * A centred column of one or two labels; a null bottom text leaves the second out.
     */
    View createTwoLineView(String top, int topSizeId, String bottom, int bottomSizeId) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        // The padding is 10 raw pixels above and below, not dp.
        layout.setPadding(0, 10, 0, 10);
        layout.addView(createLabel(top, topSizeId));
        if (bottom != null) {
            layout.addView(createLabel(bottom, bottomSizeId));
        }
        return layout;
    }

    private TextView createLabel(String text, int sizeId) {
        TextView label = new TextView(getContext());
        label.setText(text);
        label.setGravity(Gravity.CENTER);
        // The integer resource is used as sp, the unit setTextSize applies by default.
        label.setTextSize(getContext().getResources().getInteger(sizeId));
        label.setTextColor(ContextCompat.getColor(getContext(), ColorIds.ralmeto_table_row_fg));
        label.setTypeface(ResourcesCompat.getFont(getContext(), FontIds.roboto_regular));
        return label;
    }
}
