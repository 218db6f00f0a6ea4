/*
 * Lists legend rows for order statuses or remarks, read from a JSON array resource chosen by the
 * legend type. setupDataJson flattens that array into two parallel lists, with one row per section
 * header and one per entry. getView draws each row: a row with empty detail text becomes a
 * full-width header, and any other row becomes a label and description pair.
 */
package com.gartador.stocktrader.ui.isl.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.LanguageManager;
import app.core.Utility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import sg.com.utrade.androidapp.R;

public class SLLegendsAdapter extends ArrayAdapter<String> {
    /**
     * Caches a row's two text views, so a recycled view skips findViewById.
     */
    private class ViewHolder {
        public TextView textViewLeft;
        public TextView textViewRight;
    }

    public enum LegendType {LegendTypeOrderStatus, LegendTypeRemarks}

    /**
     * Left-column text per row. detailDataList holds the right-column text at the same index,
     * which is empty for section headers.
     */
    private List<String> dataList = new ArrayList<>();
    private List<String> detailDataList = new ArrayList<>();


    public SLLegendsAdapter(Context context, LegendType legendType) {
        super(context, R.layout.view_detail_item);
        setupData(legendType);
    }

    @Override
    public int getCount() {
        // The count comes from dataList, because nothing is added to the ArrayAdapter's own
        // storage.
        return dataList.size();
    }

    /**
     * Returns the height for up to defaultCount rows plus a header. When there are no more rows
     * than defaultCount, one extra row is allowed: 3 rows with default 5 give 4 rows, while 8 rows
     * with default 5 give 5. The row count is multiplied by the item height, and then the header
     * height is added.
     */
    public int getReasonableHeight(int defaultCount) {
        int rowCount = dataList.size() <= defaultCount ? dataList.size() + 1 : defaultCount;
        return rowCount * getContext().getResources().getDimensionPixelSize(R.dimen.height_detail_item) + getContext().getResources().getDimensionPixelSize(R.dimen.table_headerHeight);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        ViewHolder holder;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.view_detail_item_legend, parent, false);
            holder = new ViewHolder();
            holder.textViewLeft = v.findViewById(R.id.detail_item_lefttext);
            holder.textViewLeft.setSingleLine(false);
            holder.textViewLeft.setMaxLines(2);
            holder.textViewRight = v.findViewById(R.id.detail_item_righttext);
            holder.textViewRight.setTextAppearance(getContext(), R.style.ThemeTypeInfoValue);
            holder.textViewRight.setSingleLine(false);
            holder.textViewRight.setMaxLines(2);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        String data = dataList.get(position);
        holder.textViewLeft.setText(data);
        holder.textViewRight.setText(detailDataList.get(position));

        // An empty detail marks a header, so an entry whose translated name is empty also draws as
        // a header. Both branches set layout params, style and background, because a recycled view
        // may last have drawn the other kind of row.
        if (detailDataList.get(position).length() == 0) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1.0f
            );
            holder.textViewLeft.setLayoutParams(params);
            holder.textViewLeft.setTextAppearance(this.getContext(), R.style.ThemeTypePopupHeader);
            holder.textViewLeft.setTextColor(this.getContext().getResources().getColor(R.color.colorG));
            v.setBackgroundColor(this.getContext().getResources().getColor(R.color.colorD));
        } else {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 0.05f
            );
            holder.textViewLeft.setLayoutParams(params);
            holder.textViewLeft.setTextAppearance(this.getContext(), R.style.ThemeTypeInfoLabel);
            holder.textViewLeft.setTextColor(this.getContext().getResources().getColor(R.color.colorG));
            v.setBackgroundColor(this.getContext().getResources().getColor(R.color.colorF));
        }

        return v;
    }

    /**
     * Clears both lists first, so calling this again replaces the rows instead of adding to them.
     */
    public void setupData(LegendType legendType) {
        dataList.clear();
        detailDataList.clear();

        switch (legendType) {
            case LegendTypeOrderStatus:
                setupDataJson("tradeslegend");
                break;
            case LegendTypeRemarks:
                setupDataJson("remarkslegend");
                break;
        }
    }

    /**
     * Even indexes of the array hold header keys, which are translated and paired with an empty
     * detail. Odd indexes hold arrays of objects whose id goes on the left untranslated and whose
     * name is translated for the right. For example, [h1, [{id:A,name:n}]] gives the rows h1/empty
     * and A/n.
     */
    public void setupDataJson(String fileName) {
        JSONArray arr = Utility.getInstance().readJsonArrayResource(fileName);

        try {
            for (int index = 0; index < arr.length(); index++) {
                if ((index % 2) == 0) {
                    dataList.add(LanguageManager.getInstance().translate(arr.getString(index)));
                    detailDataList.add("");
                } else {
                    JSONArray subArr = arr.getJSONArray(index);
                    for (int subIndex = 0; subIndex < subArr.length(); subIndex++) {
                        dataList.add(subArr.getJSONObject(subIndex).getString("id"));
                        detailDataList.add(LanguageManager.getInstance().translate(subArr.getJSONObject(subIndex).getString("name")));
                    }

                }
            }
        } catch (JSONException e) {
            // Any malformed entry leaves the adapter empty rather than half filled.
            dataList.clear();
            detailDataList.clear();
        }


    }


}
