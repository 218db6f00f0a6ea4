/*
 * Keeps a table of index rows for the exchange chosen through updateExchange, and merges each
 * incoming entity into dataList. The merge places rows by one of two rules. When the exchange has
 * a non-empty watchlist and ne1Key is not "KLSS", the stock's position in that watchlist sets its
 * row. Otherwise the numeric record ID sets it, and empty StockCounter rows fill any gaps.
 * Selecting a row either shows an action sheet or broadcasts the selected counter.
 */
package com.gartador.stocktrader.ui.isl.main;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gartador.stocktrader.ui.entity.Entity;
import com.gartador.stocktrader.ui.entity.StockCounter;
import com.gartador.stocktrader.user.SLEnvironment;
import com.gartador.stocktrader.user.MarketInfo;

import app.ui.table.ActionSheetView;
import app.core.Trading;
import app.core.WatchListItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SLSectorialIndicesViewController extends SLTop20ViewController {
    private MarketInfo currentSelectedExchange;

    public  SLSectorialIndicesViewController()
    {
        super();
        // Sets the tag for this table.
        TAG = "Sector Indices Table";
    }

    /**
     * Returns the row to redraw, or null. A known record ID gets only its changed fields copied
     * and returns its position if anything changed. An unknown one is placed at its watchlist
     * index, or returns null if the stock is not in the watchlist.
     */
    private Integer checkAndUpdateCustomSequenceList(Entity entity) {
        Integer entityPosFound = 0;
        boolean replacedExisting = false;

        for (entityPosFound = 0; entityPosFound < dataList.size(); entityPosFound++)
        {
            Entity entityFromList = dataList.get(entityPosFound);
            if(entityFromList.getRecordID().equals(entity.getRecordID())) {
                for (String key : keyNValueMap.keySet()) {
                    String valueKey = keyNValueMap.get(key);
                    // A field is copied only when the new value is non-null, not "--", and differs
                    // from the old one ignoring case.
                    if (entity.getValue(valueKey) != null && !entity.getValue(valueKey).equals("--") && !((String)entity.getValue(valueKey)).equalsIgnoreCase((String)entityFromList.getValue(valueKey))) {
                        entityFromList.setValue(valueKey, entity.getValue(valueKey));
                        replacedExisting = true;
                    }
                }
                break;
            }
        }

        // Check if it's the case that the stock is not in dataList
        if(entityPosFound == dataList.size())
        {
            int sequenceNumber = currentSelectedExchange.getWatchlist().indexOf(((StockCounter)entity).getStockCode());
            if(sequenceNumber != -1) // If stock found in custom sequence list
            {

                // Pads the list up to the watchlist index. For example, with size 2 and index 4,
                // rows 2, 3 and 4 are added, and set(4) then replaces the last one. An index below
                // the size overwrites whatever row is already there.
                if((sequenceNumber+1) > dataList.size())
                {
                    for(Integer i = dataList.size(); i < (sequenceNumber + 1); i++)
                        dataList.add(new StockCounter());
                }

                dataList.set(sequenceNumber, entity);
                return sequenceNumber;
            }
            return null;
        }
        else if(replacedExisting)
            return entityPosFound;

        return null;
    }


    @Override
    protected Integer checkAndUpdateList(Entity entity) {
        Integer entityPosFound = 0;
        boolean replacedExisting = false;

        // The watchlist order is used only when ne1Key is not "KLSS" and the exchange has a
        // non-empty watchlist; otherwise rows follow record IDs.
        if(!ne1Key.equals("KLSS") && currentSelectedExchange.getWatchlist() != null && currentSelectedExchange.getWatchlist().size() != 0) {  // Use custom sequence feed
            return checkAndUpdateCustomSequenceList(entity);
        }

        for (entityPosFound = 0; entityPosFound < dataList.size(); entityPosFound++) {
            Entity entityFromList = dataList.get(entityPosFound);
            if(entityFromList.getRecordID().equals(entity.getRecordID())){
                for (String key : keyNValueMap.keySet()) {
                    String valueKey = keyNValueMap.get(key);
                    if (entity.getValue(valueKey) != null && !entity.getValue(valueKey).equals("--") && !((String)entity.getValue(valueKey)).equalsIgnoreCase((String)entityFromList.getValue(valueKey))) {
                        entityFromList.setValue(valueKey, entity.getValue(valueKey));
                        replacedExisting = true;
                    }
                }
                break;
            }
        }

        // Check if it's the case that the stock is not in dataList
        if(entityPosFound == dataList.size())
        {
            // The record ID is treated as 1-based, with an optional leading "R"; an ID that does
            // not parse becomes 0, and the entity is simply appended.
            int stockRecordID = 0;
            // Try parsing stock record ID
            try
            {
                String recordID = entity.getRecordID();
                if(recordID.startsWith("R"))
                    recordID = recordID.substring(1);

                stockRecordID = Integer.parseInt(recordID);

            }catch (NumberFormatException e) {
                stockRecordID = 0;
            }

            // Add placeholder objects for missing records
            if(stockRecordID > (dataList.size()+1))
            {
                for(int i = dataList.size() + 1; i < stockRecordID; i++) {
                    Entity nullEntity = new StockCounter();
                    String nullRecordID = entity.getRecordID();
                    if(nullRecordID.startsWith("R"))
                        nullRecordID = "R"+Integer.toString(i);
                    else
                        nullRecordID = Integer.toString(i);

                    nullEntity.setRecordID(nullRecordID);
                    dataList.add(nullEntity);
                }
            }

            dataList.add(entity);
        }
        else if(replacedExisting)
            return entityPosFound;

        return null;
    }

    public MarketInfo getCurrentSelectedExchange() {
        return currentSelectedExchange;
    }

    @Override
    protected void selectRow(int selectedPos)
    {
        final StockCounter counter = (StockCounter) dataList.get(selectedPos);

        // With the "Popup Menu" style, the sheet is built on the worker handler and shown on the
        // main handler.
        if (SLEnvironment.getInstance().getTableSelectionStyle().equals("Popup Menu")) {
            WatchListItem.getWorkerHandler().post(new Runnable() {
                @Override
                public void run() {
                    {
                        final ActionSheetView sheet = new ActionSheetView(Trading.RequestType.Indices, false, counter, null, false, false);
                        WatchListItem.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                ActionSheetView.show(sheet);
                            }
                        });
                    }
                }
            }); //end of post to worker thread
        }else{
            // Otherwise the single counter goes out in a one-element list under the "data" extra
            // of a local broadcast.
            ArrayList<StockCounter> counters = new ArrayList<StockCounter>();
            counters.add(counter);

            Intent intent = new Intent("com.gartador.stocktrader.mobile.islentity.select");
            intent.putExtra("data", counters);

            LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(intent);
        }
    }

    public void setCurrentSelectedExchange(MarketInfo exchange)
    {
        currentSelectedExchange = exchange;
    }

    @Override
    protected Map<String, String> setupParams(){
        // ne1Key is replaced by the user setting stored under its current value, and that result
        // is sent as "nE1" and later compared in checkAndUpdateList.
        ne1Key = WatchListItem.getInstance().getUserSetting(ne1Key);
        Map<String, String>params = new HashMap<String,String>();
        params.put("nNS","1");
        params.put("nDT1","2");
        params.put("nAS1","INDEX");
        params.put("nIT1","INDEX");
        params.put("nE1",ne1Key);
        params.put("nS1","");
        params.put("nCI1",lgCallerID);
        params.put("oCI1",lgCallerID);
        params.put("oNCI","1");

        return params;
    }

    @Override
    public void updateExchange(String key)
    {
        // Looks up the MarketInfo for the key before super.updateExchange runs; a key that is not
        // in the map leaves currentSelectedExchange null.
        currentSelectedExchange = (MarketInfo) SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().get(key);
        super.updateExchange(key);
    }

}
