/*
 * Builds a financials table whose columns come from the response itself. parseHeaderData turns the
 * response's "keys" array into a fixed name column followed by one column per key, then on the
 * main handler rebuilds the list view and passes the same response to parseRowData, which fills
 * one row per entry of "data" with its values taken in key order. All parsing, reload and the
 * final table refresh synchronize on the string literal "Parse Data Lock"; literals are interned,
 * so this one monitor is shared by every instance and by any other code locking on the same
 * literal.
 */
package com.gartador.stocktrader.ui.isl.main.info;

import android.content.res.Configuration;
import android.view.View;

import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.ui.entity.AbstractTableColumnProperty;
import com.gartador.stocktrader.ui.entity.SharexplorerFinancials;

import app.core.db.LocalSettingsStore;
import app.ui.table.AbstractScrollTableFragment;
import app.core.WatchListItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SLSharexplorerFinancialTableVC extends AbstractScrollTableFragment {
    // ////////////////////////////////////////////////////////////////////
    // Constants
    // ////////////////////////////////////////////////////////////////////
    private final String FIRST_COLUMN_KEY = "name";
    private final String REMAINING_COLUMN_KEY = "column";

    /**
     * Constructor
     */
    public SLSharexplorerFinancialTableVC() {
        this.TAG = "Financials Table";
        this.viewID = "5000_1";
        this.isNeedFlashingTimer = false;
        this.numOfVisibleColumns = 3;
        this.numOfFixedColumn = 1;
    }

    /**
     * Get the table column property
     */
    private AbstractTableColumnProperty getTableColumnProperty(String headerName, String fidMain,
                                                               String fidSub, Integer logicType, Integer selectOrder, String colID,
                                                               String widthNormal, String widthExpand, String name, String value) {

        // Besides building the column description, each call records name to value in the
        // inherited keyNValueMap; in this class both are always the same column key.
        AbstractTableColumnProperty tableColProperty = new AbstractTableColumnProperty();
        tableColProperty.setHeaderName(headerName);
        tableColProperty.setFidMain(fidMain);
        tableColProperty.setFidSub(fidSub);
        tableColProperty.setLogicType(logicType);
        tableColProperty.setSelectOrder(selectOrder);
        tableColProperty.setColID(colID);
        tableColProperty.setWidthNormal(widthNormal);
        tableColProperty.setWidthExpand(widthExpand);
        this.keyNValueMap.put(name, value);
        return tableColProperty;
    }// getTableColumnProperty

    @Override
    protected void selectRow(int position) {
    }

    public void parseHeaderData(final String data) {
        synchronized ("Parse Data Lock") {
            // A server error exits before anything is posted, so neither the header nor the rows
            // change.
            if (ServerError.parse(data) != null) {
                return;
            }

            List<AbstractTableColumnProperty> colList = new ArrayList<AbstractTableColumnProperty>();
            try {
                JSONObject dataJSON = new JSONObject(data);
                JSONArray keyJSON = dataJSON.getJSONArray("keys");

                // Key i becomes column "column" + (i + 1) with select order and column ID i + 2,
                // leaving 1 for the name column. Example: keys ["FY1", "FY2"] give name, column1
                // headed FY1 and column2 headed FY2, with orders 1, 2, 3.
                for (int i = 0; i < keyJSON.length(); i++) {
                    String key = keyJSON.getString(i);
                    colList.add(getTableColumnProperty(key, this.REMAINING_COLUMN_KEY + (i + 1), "",
                            1, i + 2, String.valueOf(i + 2), "90", "100", this.REMAINING_COLUMN_KEY + (i + 1), this.REMAINING_COLUMN_KEY + (i + 1)));
                }

                // The name column is inserted at index 0 after the loop, with an empty header and
                // logic type 9 instead of 1.
                colList.add(0, getTableColumnProperty("", this.FIRST_COLUMN_KEY, "", 9, 1, "1", "90", "100", this.FIRST_COLUMN_KEY, this.FIRST_COLUMN_KEY));
                this.columnList = colList;

            } catch (Exception e) {
                // On failure columnList keeps its previous value; only the rows are cleared.
                if (this.dataList.size() != 0) {
                    this.dataList.clear();
                }
            }
        }

        // The list view is rebuilt for the new columns before rows are parsed, and the same
        // response string supplies both headers and rows.
        WatchListItem.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!isVisible()) {
                    return;
                }

                setupListView();
                parseRowData(data);
            }
        });
    }// parseHeaderData

    public void parseRowData(String data) {
        synchronized ("Parse Data Lock") {
            if (ServerError.parse(data) != null) {
                return;
            }

            // Rows are replaced on every call, so repeated responses do not accumulate.
            if (this.dataList.size() != 0) {
                this.dataList.clear();
            }

            try {
                JSONObject dataJSON = new JSONObject(data);
                JSONArray bodyJSON = dataJSON.getJSONArray("data");
                JSONArray keyJSON = dataJSON.getJSONArray("keys");

                for (int i = 0; i < bodyJSON.length(); i++) {
                    SharexplorerFinancials mData = new SharexplorerFinancials();
                    mData.setName(bodyJSON.getJSONObject(i).getString("Name"));
                    JSONObject col = bodyJSON.getJSONObject(i).getJSONObject("Year");

                    // Each row's values are appended in the order of "keys", the same order used
                    // for column1, column2 and so on, so value j lands under column j + 1. A key
                    // missing from a row's "Year" object throws and empties the whole table.
                    for (int j = 0; j < keyJSON.length(); j++) {
                        mData.setColumnValue(col.getString(keyJSON.getString(j)));
                    }
                    this.dataList.add(mData);
                }
            } catch (Exception e) {
                if (this.dataList.size() != 0) {
                    this.dataList.clear();
                }
            }

            this.isNoData = this.dataList.size() == 0;
        }
        WatchListItem.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!isVisible()) {
                    return;
                }
                // The refresh runs under the same lock so it cannot overlap a parse that is
                // changing dataList.
                synchronized ("Parse Data Lock") {
                    reloadTable();
                }
            }
        });
    }// parseRowData

    public void reload() {
        synchronized ("Parse Data Lock") {
            this.dataList.clear();
            this.isNoData = false;
            this.reloadTable();
        }
    }// reload

    @Override
    protected void reloadColumnList() {
        // columnList is loaded from stored settings only when still null, so columns built by
        // parseHeaderData are kept when this is called again.
        this.isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (this.columnList == null) {
            this.columnList = LocalSettingsStore.getInstance().getViewGridColumns(this.dbViewID, this.isLandscape);
        }
        this.computeAndDivideColumn();
    }// reloadColumnList

    @Override
    protected void reloadHeaderView() {
        super.reloadHeaderView();
        // With no data the column header row is hidden along with the empty table.
        this.rViewHeaderContainer.setVisibility(this.isNoData ? View.GONE : View.VISIBLE);
    }//reloadHeaderView
}
