/*
 * Fragment listing which markets show delayed prices and by how much. The constructor fills a JSON
 * map from exchange key to delay text, read from the cache database. setupData picks the
 * Delay-mode markets, sorts them by delay and builds one description per market. DelayAdapter
 * shows the two index-aligned lists side by side, and it holds the fragment's own list objects,
 * not copies.
 */
package com.gartador.stocktrader.ui.isl.main;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gartador.stocktrader.user.SLEnvironment;

import app.core.db.DBController;
import app.ui.table.BaseFragment;
import app.core.WatchListItem;
import app.core.Trading.QuoteMode;
import app.core.LanguageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import sg.com.utrade.androidapp.R;

public class MarketDelayInfo extends BaseFragment {
    /**
     * Market IDs in display order, kept index-aligned with detailDataList.
     */
    private List<String> dataList = new ArrayList<String>();
    /**
     * Holds the description for the market at the same index in dataList.
     */
    private List<String> detailDataList = new ArrayList<String>();
    /**
     * Delay used for markets with no map entry. It is 999 when no DEFAULT entry exists or reading
     * it throws.
     */
    private int defaultValue;
    /**
     * Replaced in the constructor by the translation of P_DI_NODATA.
     */
    private String noMarketDataDesc = "No market data available";
    private String noDefaultDelayInfoDesc = "Market data is delayed";
    /**
     * Keys come from col_1 and values from col_2 as delay text; an empty value means no market
     * data.
     */
    private JSONObject delayExchangeList = new JSONObject();
    /**
     * Set once in the constructor, after the symbol codes are merged in.
     */
    private boolean defaultValueExist;


    /**
     * Loads the per-exchange delay map from the cache database. getSymbolCodes() entries then get
     * an empty value, meaning no market data, and replace any database value for the same key.
     */
    public MarketDelayInfo() {
        SQLiteDatabase db = DBController.getInstance().getCacheDatabase();
        Cursor c = db.rawQuery("SELECT col_1, col_2 FROM reserved_table_3", new String[]{});

        // moveToFirst is false on an empty table, so the loop is skipped and only symbol codes are
        // added.
        if (c.moveToFirst()) {
            do {
                String key = c.getString(c.getColumnIndex("col_1"));
                String value = c.getString(c.getColumnIndex("col_2"));

                try {
                    delayExchangeList.put(key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } while (c.moveToNext());
        }

        for(int i = 0; i< SLEnvironment.getInstance().getUserSettings().getSymbolCodes().size(); i++){
            try{
                delayExchangeList.put(SLEnvironment.getInstance().getUserSettings().getSymbolCodes().get(i).toString(), "");
            }catch(JSONException e){
                e.printStackTrace();
            }
        }

        c.close();
        defaultValueExist = delayExchangeList.has("DEFAULT");
        noMarketDataDesc = LanguageManager.getInstance().translate("P_DI_NODATA");
    }

    public List<String> getDataList() {
        return dataList;
    }

    public List<String> getDetailDataList() {
        return detailDataList;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutID = R.layout.fragment_delayinfo;
        View view = super.onCreateView(inflater, container, savedInstanceState);

        ListView listView = view.findViewById(R.id.delayinfo_list);
        // Passes the fragment's own lists, so setupData's later changes reach the adapter through
        // those same objects.
        DelayAdapter adapter = new DelayAdapter(WatchListItem.getInstance().getAppContext(), dataList, R.layout.view_detail_item, detailDataList);
        listView.setAdapter(adapter);
        // When the lists are empty, the nodata view is shown instead.
        listView.setEmptyView(view.findViewById(R.id.delayinfo_nodata));
        listView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);

        return view;
    }

    /**
     * A null marketID lists each getExchangeCodes() market in Delay mode, else only that one is
     * listed, if it is delayed. Both lists are cleared first.
     */
    public void setupData(String marketID) {
        dataList.clear();
        detailDataList.clear();

        try {
            // The DEFAULT entry is read again on each call.
            defaultValue = (defaultValueExist) ? Integer.parseInt(delayExchangeList.getString("DEFAULT")) : 999;
        } catch (JSONException e) {
            defaultValue = 999;
            e.printStackTrace();
        }

        if (marketID == null) {
            for (String m : SLEnvironment.getInstance().getUserSettings().getExchangeCodes()) {
                // Every exchange code must have an entry in the market info map.
                if (SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().get(m).getPriceMode() == QuoteMode.Delay)
                    dataList.add(SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().get(m).getMarketId());
            }
        } else {
            if (SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().get(marketID).getPriceMode() == QuoteMode.Delay)
                dataList.add(SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().get(marketID).getMarketId());
        }

        // Empty delay (no market data) sorts last, after the largest delays
        Collections.sort(dataList, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                try {
                    // Each side maps to its delay: empty text becomes 0, a missing key becomes the
                    // default, and then 0 becomes 9999. Example: "15", "" and a missing key with
                    // no DEFAULT compare as 15, 9999 and 999. That gives the order 15, missing,
                    // empty.
                    Integer lhsInt = (delayExchangeList.has(lhs)) ? (("".equals(delayExchangeList.getString(lhs))) ? 0 : Integer.parseInt(delayExchangeList.getString(lhs))) : defaultValue;
                    Integer rhsInt = (delayExchangeList.has(rhs)) ? (("".equals(delayExchangeList.getString(rhs))) ? 0 : Integer.parseInt(delayExchangeList.getString(rhs))) : defaultValue;
                    lhsInt = (lhsInt == 0) ? 9999 : lhsInt;
                    rhsInt = (rhsInt == 0) ? 9999 : rhsInt;
                    return lhsInt.compareTo(rhsInt);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Reached only when a lookup throws; the pair is then treated as equal.
                return 0;
            }
        });

        // Builds descriptions in sorted order so their indexes match dataList.
        for (int i = 0; i < dataList.size(); i++) {
            String m = dataList.get(i);
            String delay = null;
            try {
                // A missing key throws here and delay stays null. The has() check below then takes
                // the default branch without using it.
                delay = delayExchangeList.getString(m);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (delayExchangeList.has(m)) {
                if (delay.equals("")) {
                    detailDataList.add(noMarketDataDesc);
                } else {
                    // Fills the delay_info format string with the raw delay text.
                    detailDataList.add(String.format(WatchListItem.getInstance().getActivity().getResources().getString(R.string.delay_info), delay));
                }

            } else {
                // Without a DEFAULT row, the generic delayed text is shown instead of the 999
                // fallback.
                if (defaultValueExist) {
                    detailDataList.add(String.format(WatchListItem.getInstance().getActivity().getResources().getString(R.string.delay_info), String.valueOf(defaultValue)));
                } else {
                    detailDataList.add(noDefaultDelayInfoDesc);
                }
            }
        }
    }

    /**
     * Shows each market's label on the left and its description on the right, reading both lists
     * at the same position.
     */
    public static class DelayAdapter extends ArrayAdapter<String> {
        private List<String> detailDataList;
        private List<String> dataList;

        public DelayAdapter(Context context, List<String> dataList, int resource, List<String> detailDataList) {
            super(context, resource, dataList);
            this.dataList = dataList;
            this.detailDataList = detailDataList;
        }

        @Override
        public View getView(int hPos, View convertView, ViewGroup parent) {
            View view = convertView;

            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.view_detail_item, parent, false);

                ViewHolder holder = new ViewHolder();
                holder.textViewLeft = (TextView) view.findViewById(R.id.detail_item_lefttext);
                holder.textViewRight = (TextView) view.findViewById(R.id.detail_item_righttext);
                holder.textViewLeft.setTextAppearance(getContext(), R.style.ThemeTypeInfoLabel);
                holder.textViewRight.setTextAppearance(getContext(), R.style.ThemeTypeInfoValue);

                view.setBackgroundResource(0);
                view.setTag(holder);
            }

            ViewHolder holder = (ViewHolder) view.getTag();
            // Under zh_CN the market name is shown, otherwise the market code. Each listed ID must
            // be a key of the market info map.
            holder.textViewLeft.setText((SLEnvironment.getInstance().getCurrentLanguageID().equals("zh_CN")) ? SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().get(dataList.get(hPos)).getMarketName() :  SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().get(dataList.get(hPos)).getMarketCode());
            holder.textViewRight.setText(detailDataList.get(hPos));

            return view;
        }

        private class ViewHolder {
            public TextView textViewLeft;
            public TextView textViewRight;
        }

    }
}
