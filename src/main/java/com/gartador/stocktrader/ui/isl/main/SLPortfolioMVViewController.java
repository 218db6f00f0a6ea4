/*
 * Displays margin value rows in a table, grouped by type code, with styled sub-header and total
 * rows. parseData rebuilds dataList from the response's "Table" array and records which positions
 * are sub-headers or totals in two index sets. updateCellsForRow reads those sets to style each
 * row. parseInfo copies the response's "Info" object into an entity owned by the caller. reload
 * empties the table before a new request.
 */
package com.gartador.stocktrader.ui.isl.main;

import android.view.View;

import androidx.core.content.ContextCompat;

import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.ui.entity.AbstractTableColumnProperty;
import com.gartador.stocktrader.ui.entity.Entity;
import com.gartador.stocktrader.ui.entity.MarginVal;

import app.ui.table.AbstractTableFragment;
import app.ui.table.TableCell;
import app.core.WatchListItem;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.com.utrade.androidapp.R;

public class SLPortfolioMVViewController extends AbstractTableFragment {

    /**
     * Both sets hold positions in dataList. parseData rebuilds them together with the list, and
     * updateCellsForRow reads them.
     */
    protected Set<Integer> subHeaderSet = new HashSet<Integer>();
    protected Set<Integer> totalRowSet = new HashSet<Integer>();

    public SLPortfolioMVViewController() {
        this.TAG = "Margin Val Table";
        isNeedFlashingTimer = false;
    }

    @Override
    protected void selectRow(int nRow) { }

    @Override
    protected void updateCellsForRow(View contentView, Integer row, Boolean isSelect) {
        super.updateCellsForRow(contentView, row, isSelect);

        if (subHeaderSet.contains(row) || totalRowSet.contains(row)) {
            // Sub-header rows get a transparent background, and total rows get colorPortfolio.
            contentView.setBackgroundColor(getResources().getColor(subHeaderSet.contains(row) ? android.R.color.transparent : R.color.colorPortfolio));

            for (int i = 0; i < numberOfColumn; i++) {
                // Column settings are numbered from 1 while cell tags start at 10, so column i
                // uses setting i+1 and the cell tagged 10+i.
                AbstractTableColumnProperty columnProperty = this.getColumnSetting(i+1);
                String sAction = StringEscapeUtils.unescapeHtml4((String)((Entity) dataList.get(row)).getValue(keyNValueMap.get(columnProperty.getFidMain())));
                TableCell cell = (TableCell) contentView.findViewWithTag(10 + i);
                // Empty values and "--" are shown as blank. Other values keep the text set by the
                // superclass.
                if (sAction.length() == 0 || sAction.equals("--"))
                    cell.getTextViewMain().setText("");
                cell.getTextViewMain().setTextAppearance(WatchListItem.getInstance().getAppContext(), R.style.ThemeTypeDescription);

                // The sub text is styled only when the column defines a sub field that has an
                // entry in keyNValueMap.
                if (columnProperty.getFidSub().length() != 0 && keyNValueMap.get(columnProperty.getFidSub()) != null) {
                    sAction = StringEscapeUtils.unescapeHtml4((String)((Entity) dataList.get(row)).getValue(keyNValueMap.get(columnProperty.getFidSub())));
                    if (sAction.length() == 0 || sAction.equals("--"))
                        cell.getTextViewSub().setText("");
                    cell.getTextViewSub().setTextAppearance(WatchListItem.getInstance().getAppContext(), R.style.ThemeTypeDescription);
                }
            }
        } else {
            contentView.setBackgroundResource(R.drawable.shape_row);
            // Ordinary rows alternate colours: even rows use colorLGrey and odd rows use colorF.
            contentView.setBackgroundColor(ContextCompat.getColor(WatchListItem.getInstance().getAppContext(), ((row % 2 == 0) ? R.color.colorLGrey : R.color.colorF) ));
        }
    }

    @Override
    public void parseData(String response){
        ServerError error = ServerError.parse(response);
        // When the response is a server error, the previous rows stay as they are.
        if (error != null)  return;

        try {
            JSONObject result = new JSONObject(response);

            // The list and both index sets are cleared together, so the stored positions always
            // refer to the current list.
            if (dataList.size() != 0) dataList.clear();
            if (subHeaderSet.size() != 0) subHeaderSet.clear();
            if (totalRowSet.size() != 0) totalRowSet.clear();

            JSONArray tableData = result.getJSONArray("Table");

            // Sub-header and total labels are written into the main field of the first column.
            AbstractTableColumnProperty columnSetting = this.getColumnSetting(1);
            Map<String, Object> typeCodeTableMap = new HashMap<String, Object>();
            for (int i = 0; i < tableData.length(); i++) {
                JSONObject record = tableData.getJSONObject(i);
                String typeCode = null;
                if (record.has("type_code"))
                    typeCode = record.getString("type_code");

                // A sub-header row is added before the first record of each type code
                if (typeCode != null) {
                    // typeCodeTableMap is used only as a set of codes already seen. For example,
                    // codes A, A, B give [header A, r1, r2, header B, r3] with subHeaderSet {0,
                    // 3}.
                    if (!typeCodeTableMap.containsKey(typeCode)) {
                        MarginVal newGroupEntity = new MarginVal();
                        newGroupEntity.setValue(keyNValueMap.get(columnSetting.getFidMain()), typeCode);
                        dataList.add(newGroupEntity);
                        typeCodeTableMap.put(typeCode, null);
                        subHeaderSet.add(dataList.indexOf(newGroupEntity));
                    }
                }

                MarginVal entity = new MarginVal();
                dataList.add(entity);

                Iterator<String> iter = record.keys();
                while(iter.hasNext()) {
                    String key = iter.next();

                    if (keyNValueMap.get(key) != null) {
                        // A record that has "name" but no "N" is a total. Its name goes into the
                        // first column and its position is added to totalRowSet. Null values in
                        // other fields become "--".
                        if (key.equals("name") && !record.has("N")) {
                            entity.setValue(keyNValueMap.get(columnSetting.getFidMain()), record.getString(key));
                            totalRowSet.add(dataList.indexOf(entity));
                        } else
                            entity.setValue(keyNValueMap.get(key), record.isNull(key) ? "--" : record.getString(key));
                    }
                }
            }
        } catch (JSONException ne1) {
            // Malformed JSON leaves the table empty, which then sets isNoData.
            if (dataList.size() != 0) dataList.clear();
        }

        if (dataList.size() == 0)
            isNoData = true;
        else
            isNoData = false;

        final AbstractTableFragment viewController1 = this;
        // The redraw is posted to the main handler and skipped if the table is no longer visible.
        WatchListItem.getMainHandler().post(new Runnable() {
            public void run() {
                if (viewController1.isVisible() == false)
                    return;
                reloadTable();
            }
        });
    }

    public void parseInfo(String response, Entity entity) {
        ServerError error = ServerError.parse(response);
        if (error != null) return;

        if (entity == null) {
            entity = new MarginVal();
        }

        try {
            JSONObject result = new JSONObject(response);
            JSONObject infoData = result.getJSONObject("Info");
            Iterator<String> valueIterator = infoData.keys();
            // Only keys mapped in keyNValueMap are copied, and null values are stored as "--".
            while (valueIterator.hasNext()) {
                String key = valueIterator.next();
                if (keyNValueMap.get(key) != null)
                    ((Entity)entity).setValue(keyNValueMap.get(key), infoData.isNull(key) ? "--" : infoData.getString(key));
            }
        } catch (JSONException ne1) {
        }
    }

    public void reload() {
        // Clearing the rows and resetting isNoData shows an empty table without the no-data state
        // while the new request is pending.
        dataList.clear();
        isNoData = false;
        reloadTable();
    }
}
