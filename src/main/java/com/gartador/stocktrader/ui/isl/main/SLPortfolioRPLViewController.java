/*
 * Displays realised profit and loss rows from the "data" array. Each record without "N" closes a
 * group and becomes a "Total" row. A labelled sub-header is inserted at the position where that
 * group began, and the positions of the sub-headers and totals are recorded for row styling. The
 * table is redrawn on the main handler once parsing finishes.
 */
package com.gartador.stocktrader.ui.isl.main;

import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.ui.entity.AbstractTableColumnProperty;
import com.gartador.stocktrader.ui.entity.Portfolio;

import app.core.WatchListItem;
import app.core.Trading;
import app.ui.table.AbstractTableFragment;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SLPortfolioRPLViewController extends SLPortfolioUNRPLViewController {

    public SLPortfolioRPLViewController() {
        TAG = "Realised Portfolio";
        URL = Trading.rplPortfolioUrl;
        infoViewType = Trading.RequestType.PortfolioRPL;
        isNeedFlashingTimer = false;
    }

    @Override
    public void parseData(String response){
        ServerError error = ServerError.parse(response);
        if (error != null)  return;

        try {
            JSONObject result = new JSONObject(response);

            if (dataList.size() != 0) dataList.clear();
            if (subHeaderSet.size() != 0) subHeaderSet.clear();
            if (totalRowSet.size() != 0) totalRowSet.clear();

            JSONArray tableData = result.getJSONArray("data");
            // lastTotalRowIndex is the position where the current group begins: 0 at first, then
            // the position just after each total row.
            int lastTotalRowIndex = 0;
            AbstractTableColumnProperty columnSetting = this.getColumnSetting(1);
            for (int i = 0; i < tableData.length(); i++) {
                JSONObject record = tableData.getJSONObject(i);
                Portfolio entity = new Portfolio();
                dataList.add(entity);
                // A record without "N" closes a group: it becomes the total row and a sub-header is inserted at the group's start
                if (!record.has("N")) {
                    entity.setValue(keyNValueMap.get(columnSetting.getFidMain()), "Total");
                    // Example for records a, b, T, c, T: the first T lands at 2 and a header goes
                    // in at 0, giving [H, a, b, T] with T at 3. The second group gives [H, a, b,
                    // T, H2, c, T], subHeaderSet {0, 4} and totalRowSet {6}. A total with no rows
                    // before it gets no header.
                    if (lastTotalRowIndex != dataList.indexOf(entity)) {

                        Portfolio groupEntity = new Portfolio();
                        // The header label is "market (payment type description)", read from the
                        // group's first row before the header is inserted ahead of it.
                        groupEntity.setValue(keyNValueMap.get(columnSetting.getFidMain()), String.format("%s (%s)", ((Portfolio)dataList.get(lastTotalRowIndex)).getMkt(),
                                this.getPaymentTypeDescription(((Portfolio)dataList.get(lastTotalRowIndex)).getPT(), ((Portfolio)dataList.get(lastTotalRowIndex)).getCode(), ((Portfolio)dataList.get(lastTotalRowIndex)).getMkt())));
                        dataList.add(lastTotalRowIndex, groupEntity);
                        subHeaderSet.add(dataList.indexOf(groupEntity));
                    }
                    totalRowSet.add(dataList.indexOf(entity));
                    // The next group starts right after this total row.
                    lastTotalRowIndex = dataList.size();
                }

                Iterator<String> iter = record.keys();
                while(iter.hasNext()) {
                    String key = iter.next();
                    if (keyNValueMap.get(key) != null) {
                        entity.setValue(keyNValueMap.get(key), record.getString(key));
                    }
                }
            }
        } catch (JSONException ne1) {
            if (dataList.size() != 0) dataList.clear();
        }

        final SLPortfolioRPLViewController viewController1 = this;
        WatchListItem.getMainHandler().post(new Runnable() {
            public void run() {
                if (viewController1.isVisible() == false)
                    return;

                // isNoData is set only when the list is empty, inside the posted runnable, just
                // before the table is redrawn.
                if (dataList.size() == 0)
                    isNoData = true;
                reloadTable();
            }
        });
    }
}
