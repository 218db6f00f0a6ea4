/*
 * Shows the buy side of a trade report detail as a scrolling table with one fixed column and three
 * visible at once. parseData turns a JSON reply into TradeReportDetailBuy entities in the
 * inherited dataList: first the "buyData" rows, then the "buyTotal" summary rows, whose positions
 * go into totalRowSet. It posts reloadTable to the main handler, and updateCell styles each cell
 * from the entity at the cell's col index. The parent controller calls reload before a query and
 * parseData once the reply arrives.
 */
package com.gartador.stocktrader.ui.isl.main.info;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.ui.entity.AbstractTableColumnProperty;
import com.gartador.stocktrader.ui.entity.Entity;
import com.gartador.stocktrader.ui.entity.TradeReportDetailBuy;

import app.core.WatchListItem;
import app.ui.table.AbstractScrollTableFragment;
import app.ui.table.TableCell;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.com.utrade.androidapp.R;

public class TradeReportDetailBuyTVC extends AbstractScrollTableFragment {

    /**
     * Positions in dataList whose cells updateCell paints transparent with the description text
     * style; emptied at the start of each parse of valid JSON.
     */
    protected Set<Integer> subHeaderSet = new HashSet<>();
    /**
     * Positions in dataList of the "buyTotal" summary rows, filled by parseData and read by
     * updateCell to give those cells the highlight colour.
     */
    protected Set<Integer> totalRowSet = new HashSet<>();

    public TradeReportDetailBuyTVC() {
        TAG = "TradeReport Detail Buy Table";

        viewID = "32_0_2";

        numOfVisibleColumns = 3;
        numOfFixedColumn = 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // layoutID is assigned before super.onCreateView runs, and reloadColumnList is called only
        // once that view exists.
        layoutID = R.layout.fragment_trade_report_detail_buy;
        View v = super.onCreateView(inflater, container, savedInstanceState);

        reloadColumnList();

        return v;
    }

    @Override
    public void parseData(String htmlString) {
        // A reply that ServerError.parse recognises leaves dataList, isNoData and the table
        // unchanged, and no redraw is posted.
        if (ServerError.parse(htmlString) != null) {
            return;
        }

        try {
            // Text that is not valid JSON throws here, before any list is cleared, and the catch
            // below then empties dataList.
            JSONObject json = new JSONObject(htmlString);
            if (this.dataList.size() != 0) {
                this.dataList.clear();
            }

            if (subHeaderSet.size() != 0) {
                subHeaderSet.clear();
            }

            if (totalRowSet.size() != 0) {
                totalRowSet.clear();
            }

            JSONArray buySubArray = json.getJSONArray("buyData");
            for (int i = 0; i < buySubArray .length(); i++) {
                JSONObject jsonObj = buySubArray .getJSONObject(i);
                Entity data = new TradeReportDetailBuy();
                this.dataList.add(data);

                Iterator<String> keys = jsonObj.keys();
                while (keys.hasNext()) {
                    String fid = keys.next();
                    if (this.keyNValueMap.get(fid) != null) {
                        // Only keys found in keyNValueMap are copied; a JSON null is stored as
                        // "--", which updateCell treats as blank.
                        data.setValue(this.keyNValueMap.get(fid), jsonObj.isNull(fid) ? "--" : jsonObj.getString(fid));
                    }
                }
            }

            // Totals are appended after all data rows, so two data rows and three totals give five
            // entries, with the totals added at positions 2, 3 and 4.
            JSONArray buyTotalSubArray = json.getJSONArray("buyTotal");
            for (int i = 0; i < buyTotalSubArray .length(); i++) {
                Entity data = new TradeReportDetailBuy();
                this.dataList.add(data);

                JSONObject jsonObj = buyTotalSubArray .getJSONObject(i);

                // A total gets a label and amount only when it is not at position 0, which happens
                // only when "buyData" was empty; the first of the three keys present wins, and an
                // object with none stays blank.
                if (this.dataList.indexOf(data) != 0) {
                    if (jsonObj.has("buyTotWap")) {
                        ((TradeReportDetailBuy) data).setAccount("WAP");
                        ((TradeReportDetailBuy) data).setGrossBuyAmt(jsonObj.getString("buyTotWap"));
                    } else if (jsonObj.has("buyTotqtydone")) {
                        ((TradeReportDetailBuy) data).setAccount("Total Buy Qty");
                        ((TradeReportDetailBuy) data).setGrossBuyAmt(jsonObj.getString("buyTotqtydone"));
                    } else if (jsonObj.has("buyTotgrossamt")) {
                        ((TradeReportDetailBuy) data).setAccount("Gross Buy Amt");
                        ((TradeReportDetailBuy) data).setGrossBuyAmt(jsonObj.getString("buyTotgrossamt"));
                    }
                }

                this.totalRowSet.add(this.dataList.indexOf(data));
            }
        } catch (JSONException e) {
            // On a JSON error the table shows no data rather than a partly filled list.
            if (this.dataList.size() != 0) {
                this.dataList.clear();
            }
        }

        isNoData = this.dataList.size() == 0;

        // Rows were filled on the calling thread; only the redraw goes to the main handler, and it
        // is skipped once the fragment is not visible.
        WatchListItem.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!isVisible())
                    return;

                reloadTable();
            }
        });
    }

    /**
     * Empties the table at once and clears isNoData, so the wait for fresh data is not shown as an
     * empty result.
     */
    public void reload() {
        dataList.clear();
        isNoData = false;
        reloadTable();
    }

    /**
     * An empty override, so tapping a row does nothing in this table.
     */
    @Override
    protected void selectRow(int index) {
        // Do nothing
    }

    @Override
    protected void updateCell(TableCell cell, int row, int col, boolean isSelectionItem) {
        // col indexes dataList while row + 1 picks the column setting, so one entity's values run
        // along a single col.
        super.updateCell(cell, row, col, isSelectionItem);

        if (!subHeaderSet.contains(col) && !totalRowSet.contains(col)) {
            cell.setBackgroundResource(R.drawable.shape_row);

            int color;
            // Ordinary cells alternate by col: even positions use colorF, odd ones colorLGrey.
            if (col % 2 == 0) {
                color = R.color.colorF;
            } else {
                color = R.color.colorLGrey;
            }
            cell.setBackgroundColor(ContextCompat.getColor(WatchListItem.getInstance().getAppContext(), color));
        } else {
            if (subHeaderSet.contains(col)) {
                cell.setBackgroundColor(this.getResources().getColor(android.R.color.transparent));
            } else {
                cell.setBackgroundColor(this.getResources().getColor(R.color.colorPortfolio));
            }
            AbstractTableColumnProperty sett = this.getColumnSetting(row + 1);
            cell.getTextViewMain().setTextAppearance(WatchListItem.getInstance().getAppContext(), R.style.ThemeTypeDescription);

            if (sett.getFidSub().length() != 0 && this.keyNValueMap.get(sett.getFidSub()) != null) {
                String subString = StringEscapeUtils.unescapeHtml4((String) this.dataList.get(col).getValue(this.keyNValueMap.get(sett.getFidSub())));
                // A value that unescapes to an empty string or "--" clears the sub text, so
                // placeholders do not show in total or sub-header cells.
                if (subString.length() == 0 || subString.equals("--")) {
                    cell.getTextViewSub().setText("");
                }

                cell.getTextViewSub().setTextAppearance(WatchListItem.getInstance().getAppContext(), R.style.ThemeTypeDescription);
            }

            if (sett.getFidMain().length() != 0 && this.keyNValueMap.get(sett.getFidMain()) != null) {
                String mainString = StringEscapeUtils.unescapeHtml4((String) this.dataList.get(col).getValue(this.keyNValueMap.get(sett.getFidMain())));
                if (mainString.length() == 0 || mainString.equals("--")) {
                    cell.getTextViewMain().setText("");
                }
            }
        }
    }
}
