/*
 * Feeds a popup list from two parallel lists, codeList and descList, with one row per index. The
 * constructor fills them for the given PopupType. For the counterparty type, the first section of
 * OrderLookup's reserved table becomes a header row, followed by one row per code and description.
 * getView styles each row by its description: an empty one marks a section title spanning the row,
 * and any other gives a label-value pair. getReasonableHeight sizes the popup from the row count.
 */
package com.gartador.stocktrader.ui.isl.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.OrderLookup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import sg.com.utrade.androidapp.R;

public class SLCustomPopupAdapter extends ArrayAdapter<String> {

    public enum PopupType {
        PopupTypeCounterParty,
    }

    /**
     * Must stay the same length as descList: getCount uses this list, and getView reads both lists
     * at the same position.
     */
    public List<String> codeList = new ArrayList<>();
    public List<String> descList = new ArrayList<>();

    public SLCustomPopupAdapter(Context context, PopupType type) {
        super(context, R.layout.view_detail_item);
        setupData(type);
    }

    @Override
    public int getCount() {
        return codeList.size();
    }

    public int getReasonableHeight(int maxCount) {
        // Up to maxCount entries, one extra row is added to the count; beyond that, the count is
        // capped at maxCount. With 3 entries and a maxCount of 5, the height is 4 item heights
        // plus one header height. With 8 entries, it is 5 item heights plus the header.
        int count = codeList.size() <= maxCount ? codeList.size() + 1 : maxCount;
        return count * getContext().getResources().getDimensionPixelSize(R.dimen.height_detail_item) +
                getContext().getResources().getDimensionPixelSize(R.dimen.table_headerHeight);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows reuse the holder stored in their tag, so both branches below set layout,
        // style and colours again. Without that, a title row's look could carry over to a data
        // row.
        ViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.view_detail_item_legend, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.textViewLeft = convertView.findViewById(R.id.detail_item_lefttext);
            viewHolder.textViewLeft.setSingleLine(false);
            viewHolder.textViewLeft.setMaxLines(2);

            viewHolder.textViewRight = convertView.findViewById(R.id.detail_item_righttext);
            viewHolder.textViewRight.setTextAppearance(getContext(), R.style.ThemeTypeInfoValue);
            viewHolder.textViewRight.setSingleLine(false);
            viewHolder.textViewRight.setMaxLines(2);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.textViewLeft.setText(codeList.get(position));
        viewHolder.textViewRight.setText(descList.get(position));

        // An empty description marks a title row. Its left text gets match-parent size with weight
        // 1, while data rows wrap their content with weight 0.05.
        if (descList.get(position).length() == 0) {
            // Section title
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1);
            viewHolder.textViewLeft.setLayoutParams(layoutParams);
            viewHolder.textViewLeft.setTextAppearance(getContext(), R.style.ThemeTypePopupHeader);
            viewHolder.textViewLeft.setTextColor(getContext().getResources().getColor(R.color.color0));
            convertView.setBackgroundColor(getContext().getResources().getColor(R.color.colorD));
        } else {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 0.05f);
            viewHolder.textViewLeft.setLayoutParams(layoutParams);
            viewHolder.textViewLeft.setTextAppearance(getContext(), R.style.ThemeTypeInfoLabel);
            viewHolder.textViewLeft.setTextColor(getContext().getResources().getColor(R.color.colorF));
            convertView.setBackgroundColor(getContext().getResources().getColor(R.color.colorSpecial_2));
        }

        return convertView;
    }

    public void setupCounterPartyData() {
        // Index 0 of the result holds the section list and index 1 an integer. Only the first
        // section is used, and its header_col1 and header_col2 become the first row.
        List<Object> objectList = OrderLookup.getInstance().getReservedTableWithIndex();
        ArrayList<HashMap<String, Object>> sectionList = (ArrayList<HashMap<String, Object>>) objectList.get(0);
        HashMap<String, Object> sectionInfo = sectionList.get(0);

        codeList.add((String) sectionInfo.get("header_col1"));
        descList.add((String) sectionInfo.get("header_col2"));

        int recIndex = (int) objectList.get(1);
        JSONArray listDetails = (JSONArray) sectionInfo.get("value");

        try {
            for (int i = 0; i < listDetails.length(); i++) {
                // Each element of "value" is cast to a HashMap with "code" and "desc" entries. An
                // empty "desc" would make getView draw that row as a title.
                HashMap<String, Object> details = (HashMap<String, Object>) listDetails.get(i);
                codeList.add((String) details.get("code"));
                descList.add((String) details.get("desc"));
            }
        } catch (JSONException e) {
            // On a JSONException both lists are cleared, header included, so the popup shows no
            // rows rather than a partial set.
            codeList.clear();
            descList.clear();
        }
    }

    public void setupData(PopupType type) {
        // Clearing first lets setupData be called again without appending duplicates. A type with
        // no case leaves both lists empty.
        codeList.clear();
        descList.clear();

        switch (type) {
            case PopupTypeCounterParty: setupCounterPartyData(); break;
            default: break;
        }
    }

    private class ViewHolder {
        public TextView textViewLeft;
        public TextView textViewRight;
    }
}
