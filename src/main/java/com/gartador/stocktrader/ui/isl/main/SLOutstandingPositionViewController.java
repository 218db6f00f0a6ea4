/*
 * Turns the outstanding-positions response into table rows, groups detail rows under generated
 * subheaders and marks total rows, then redraws the table on the main thread. parseData rebuilds
 * dataList, subHeaderSet and totalRowSet on every call. The two index sets must match positions in
 * dataList as it stands after all subheader inserts. Row taps are ignored, and the constructor
 * turns off the flashing timer.
 */
package com.gartador.stocktrader.ui.isl.main;

import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.ui.entity.AbstractTableColumnProperty;
import com.gartador.stocktrader.ui.entity.OutstandingPosition;

import app.core.Trading;
import app.core.WatchListItem;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.com.utrade.androidapp.R;

public class SLOutstandingPositionViewController extends SLPortfolioUNRPLViewController {

    public SLOutstandingPositionViewController() {
        TAG = "Outstanding Position";
        URL = Trading.outstandingPositionUrl;
        isNeedFlashingTimer = false;

    }

    @Override
    protected void selectRow(int row) {
        //do nothing
    }

    @Override
    public void parseData(String rawData) {

        // A server error leaves the previous rows and index sets as they were and skips the
        // redraw.
        if (ServerError.parse(rawData) != null) {
            return;
        }

        //create a JSON Object.
        JSONObject rawJSON;
        try {
            rawJSON = new JSONObject(rawData);
            if (dataList.size() != 0) {
                dataList.clear();
            }
            if (subHeaderSet.size() != 0) {
                subHeaderSet.clear();
            }
            if (totalRowSet.size() != 0) {
                totalRowSet.clear();
            }

            //get the data array.
            JSONArray dataArray = rawJSON.getJSONArray("data");
            // Index in dataList where the current group of detail rows begins; after each total
            // row it moves past that row.
            int tempStartTotalRowIndex = 0;

            AbstractTableColumnProperty column = getColumnSetting(1);
            for (int i = 0; i < dataArray.length(); i++) {

                //get the JSON object.
                JSONObject jData = dataArray.getJSONObject(i);


                OutstandingPosition data = new OutstandingPosition();
                //do not add the grand total row
                if (jData.has("gtotal-amt") || jData.has("gtotal-Ccy")) {
                    continue;
                }
                dataList.add(data);
                //It is a total Row.
                if (!jData.has("N")) {

                    // The label goes into the main field of column 1. It takes a Buy or Sell
                    // suffix from "total-actn", where any value other than "B" counts as Sell, and
                    // an "ototal-amt" key replaces the whole label.
                    String tot = getResources().getString(R.string.X_L_TOTAL);
                    //Append the "Total Action" value, if the row has one.
                    if (jData.has("total-actn")) {
                        if (jData.getString("total-actn").equals("B")) {
                            tot = tot.concat("Buy");
                        } else {
                            tot = tot.concat("Sell");
                        }
                    }

                    //It is an Overall total ("ototal-amt");
                    if (jData.has("ototal-amt")) {
                        tot = getResources().getString(R.string.S_TBL_OVERALL_TOTAL);

                    }

                    data.setValue(keyNValueMap.get(column.getFidMain()), tot);


                    //If temp start Index is already same as the current index, no need to add a subheader.
                    if (tempStartTotalRowIndex != dataList.indexOf(data)) {
                        // Example: detail rows A and B then total T give [A, B, T]. T sits at 2,
                        // not 0, so a subheader built from A's exchange code and payment mode is
                        // inserted at 0, giving [S, A, B, T], with 0 recorded in subHeaderSet and
                        // T's shifted index 3 in totalRowSet.
                        OutstandingPosition subHeader = new OutstandingPosition();
                        subHeader.setValue(keyNValueMap.get(column.getFidMain()), String.format("%s (%s)", ((OutstandingPosition) dataList.get(tempStartTotalRowIndex)).getExchangeCode(),
                                ((OutstandingPosition) dataList.get(tempStartTotalRowIndex)).getPaymentMode()));
                        dataList.add(tempStartTotalRowIndex, subHeader);
                        subHeaderSet.add(dataList.indexOf(subHeader));
                    }

                    // The index is looked up only after the insert, because the subheader shifts
                    // this row down by one.
                    totalRowSet.add(dataList.indexOf(data));

                    // The next group starts after this total row, so back-to-back total rows get
                    // no subheader between them.
                    tempStartTotalRowIndex = dataList.size();


                }

                // Total rows fall through here too, so their own mapped fields are copied like any
                // other row; only keys present in keyNValueMap are kept.
                Iterator<String> keys = jData.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (keyNValueMap.get(key) != null) {
                        // Action codes other than "B" and "S" leave the field unset.
                        if (key.equals("action")) {
                            String fixedTag = jData.getString(key);
                            if (fixedTag.equals("B")) {
                                data.setValue(keyNValueMap.get(key), "Bought");
                            } else if (fixedTag.equals("S")) {
                                data.setValue(keyNValueMap.get(key), "Sold");
                            }

                        } else if (key.equals("payType")) {
                            String payType = jData.getString(key);
                            payType = getPaymentTypeDescription(payType, null, null);
                            data.setValue(keyNValueMap.get(key), payType);


                        } else {
                            data.setValue(keyNValueMap.get(key), jData.getString(key));
                        }

                    }
                }

            }

        } catch (JSONException e) {
            // A malformed response empties the row list, so the post below flags the table as
            // having no data.
            if (dataList.size() != 0) {
                dataList.clear();
            }
        }

        WatchListItem.getMainHandler().post(new Runnable() {
            @Override
            public void run() {

                // Parsing has already run while the view is hidden; only the flag update and
                // redraw are skipped.
                if (!isVisible()) {
                    return;
                }

                //change the No Data flag accordingly
                if (dataList.size() == 0) {
                    isNoData = true;
                }

                reloadTable();

            }
        });
    }

}
