/*
 * Binds a flat list that mixes exchange header rows with counter rows. Positions listed in
 * headerPositions hold an exchange code, shown as the market name under zh_CN and the market code
 * otherwise. Every other item is a "name\nsymbol" string: the first part is HTML-unescaped and
 * shown as the name, and the second part is shown as the info line. Tapping a counter row passes
 * its symbol to the listener, and taps on header rows are ignored.
 */
package com.gartador.stocktrader.ui.isl.Search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.core.WatchListItem;

import com.gartador.stocktrader.user.MarketInfo;
import com.gartador.stocktrader.user.SLEnvironment;

import java.util.ArrayList;

import org.apache.commons.lang3.StringEscapeUtils;

import sg.com.utrade.androidapp.R;

public class ExchangeItemAdapter extends BaseAdapter {
    private Context context = WatchListItem.getInstance().getAppContext();
    private ArrayList<Integer> headerPositions;
    private ArrayList<String> items;
    private SLSearchCounterController.CounterSelectListener selectListener;

    public ExchangeItemAdapter(ArrayList<Integer> headerPositions, ArrayList<String> items, SLSearchCounterController.CounterSelectListener selectListener) {
        this.headerPositions = headerPositions;
        this.items = items;
        this.selectListener = selectListener;
    }

    /**
     * Both lists are replaced together so that header indices match the new items.
     */
    public void updateItems(ArrayList<Integer> headerPositions, ArrayList<String> items) {
        this.headerPositions= headerPositions;
        this.items = items;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View row, ViewGroup parent) {
        // Rows are never recycled; a layout is inflated on every call because the two row types
        // use different layouts.
        if (headerPositions.contains(position)) {
            // The root of header_item is used directly as a TextView.
            row = (TextView) LayoutInflater.from(context).inflate(R.layout.header_item, parent, false);
        } else {
            row = LayoutInflater.from(context).inflate(R.layout.searchcounter_item, parent, false);
        }

        if (headerPositions.contains(position)) {
            if (SLEnvironment.getInstance().getCurrentLanguageID().equals("zh_CN"))
                ((TextView) row).setText(((MarketInfo) SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().get(items.get(position))).getMarketName());
            else
                ((TextView) row).setText(((MarketInfo) SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().get(items.get(position))).getMarketCode());
            row.setBackgroundResource(R.color.colorTableHeaderFooterBg);
        } else {
            TextView nameView = (TextView) row.findViewById(R.id.counter_name);
            // Each item needs at least two lines. For example, "A &amp; B\nX1" shows the name "A &
            // B" and the info "X1".
            String[] fields = items.get(position).split("\n");
            String name = StringEscapeUtils.unescapeHtml4(fields[0]);
            String info = fields[1];

            nameView.setText(name);
            ((TextView) row.findViewById(R.id.counter_info)).setText(info);
        }

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!headerPositions.contains(position)) {
                    // The symbol is the second line, the same text shown as the info.
                    String counterSymbol = items.get(position).split("\n")[1];
                    selectListener.getValue(counterSymbol);
                }
            }
        });

        return row;
    }
}
