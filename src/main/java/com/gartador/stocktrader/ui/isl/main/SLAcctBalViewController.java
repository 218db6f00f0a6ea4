/*
 * Shows one section of the account balance reply as a table. onCreateView reads from the user
 * database which JSON array this view shows, and parseData turns each object of that array into an
 * AcctBal row, keeping only fields named in keyNValueMap. Its public parseData(String) fits the
 * reflective call in SLAcctBalContainer.
 */
package com.gartador.stocktrader.ui.isl.main;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.ui.entity.AcctBal;
import com.gartador.stocktrader.ui.entity.Entity;

import app.core.WatchListItem;
import app.core.db.DBController;
import app.ui.table.AbstractTableFragment;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class SLAcctBalViewController extends AbstractTableFragment {

    /**
     * Name of the JSON array, read in onCreateView before any parseData.
     */
    private String key;
    public SLAcctBalViewController() {
        TAG = "ACCT BALANCE";
        isNeedFlashingTimer = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Look up which section of the response this view shows
        String queryStr = "SELECT key FROM view_grid_copy WHERE target_view_id=?";
        Cursor metaCursor = DBController.getInstance().getUserDatabase().rawQuery(queryStr, new String[]{viewID});
        // With no cursor or no row for this viewID, the exposure array is used.
        if (metaCursor == null || metaCursor.getCount() == 0) {
            key = "exposure";
        }
        else {
            metaCursor.moveToFirst();
            this.key = metaCursor.getString(metaCursor.getColumnIndex("key"));
        }
        if (metaCursor != null)
            metaCursor.close();
        return view;
    }

    @Override
    public void parseData(String rawData) {
        ServerError errorStr = ServerError.parse(rawData);
        // Server errors return before clearing, so the table keeps its previous rows.
        if (errorStr != null){
            return;
        }
        this.dataList.clear();
        boolean noData = false;
        try{
            JSONObject result = new JSONObject(rawData);
            // Uses the field this.key; the loop below declares a local key that shadows it.
            JSONArray metaData = result.getJSONArray(this.key);
            for (int i = 0; i < metaData.length(); i++){
                JSONObject data = metaData.getJSONObject(i);
                Entity entity = new AcctBal();
                this.dataList.add(entity);
                Iterator<String> itor = data.keys();
                while(itor.hasNext()) {
                    String key = itor.next();
                    if(this.keyNValueMap.get(key) != null) {
                        // JSON null becomes -- so the cell is never blank.
                        String val = data.isNull(key) ? "--" : data.getString(key);
                        entity.setValue(this.keyNValueMap.get(key), val);
                    }
                }
            }
        }catch(Exception e){
            // On any parse error the rows built so far are dropped, so a partly read reply shows
            // as no data.
            if (this.dataList.size() == 0)
                noData = false;
            else{
                this.dataList.clear();
            }
        }
        isNoData = this.dataList.size() == 0;
        WatchListItem.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // Skips the redraw when hidden; the rows stay in dataList.
                if (!isVisible()){
                    return;
                }
                reloadTable();
            }
        });
    }

    public void reload() {
        this.dataList.clear();
        this.isNoData = false;
        reloadTable();
    }

    /**
     * Tapping a row does nothing in this view.
     */
    @Override
    protected void selectRow(int position){
    }
}
