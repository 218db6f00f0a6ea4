/*
 * Parses a market-summary server reply into MarketSummary rows and keeps the inherited dataList
 * and table in step with it. parseData splits the reply into tokens and starts a new entity at
 * each record marker. It fills that entity's fields through keyNValueMap and passes each finished
 * entity to checkAndUpdateList. That method merges the entity into the row with the same record ID
 * or appends it. Changed rows are redrawn, and a change in list size reloads the whole table. Both
 * redraws are posted to the main handler and are skipped when the list is empty or the view is
 * hidden. setupParams builds the request parameters for the exchange held in ne1Key.
 */
package com.gartador.stocktrader.ui.isl.main;

import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.ui.entity.Entity;
import com.gartador.stocktrader.ui.entity.MarketSummary;
import com.gartador.stocktrader.user.SLEnvironment;

import app.network.NameValue;
import app.core.WatchListItem;

import java.util.HashMap;
import java.util.Map;

public class SLMarketSumViewController extends SLTop20ViewController {


    public SLMarketSumViewController() {
        TAG = "Mkt Sum Table";
    }

    @Override
    protected void selectRow(int row) {

    }

    @Override
    public void parseData(String info) {
        synchronized ("Parse Data Lock") {
            // A reply that parses as a ServerError is dropped without touching dataList or the
            // table.
            ServerError error = ServerError.parse(info);
            if (error != null) {
                return;
            }

            // Recorded so that, after parsing, appended rows can be detected, since they need a
            // full table reload rather than a single-row update.
            Integer sizeBefore = dataList.size();

            if (info.contains("<P>")) {
                String[] lists = info.split("><");
                MarketSummary currentEntity = null;
                for (String s : lists) {
                    NameValue nameValue = NameValue.parseWithLookup(s, SLEnvironment.getInstance().isLGCompressed());

                    // The marker that opens a record depends on the whole reply. When an <E> tag
                    // is present, N starts a new record, and otherwise R does; && binds tighter
                    // than ||, so the test reads (N and has E) or (R and no E).
                    if (nameValue.name.equals("N") && info.contains("<E>") || nameValue.name.equals("R") && !info.contains("<E>")) {

                        // A record is complete only when the next marker arrives, so the previous
                        // one is merged at this point.
                        if (currentEntity != null) {
                            final Integer row = checkAndUpdateList(currentEntity);
                            if (row != null) {
                                WatchListItem.getMainHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        synchronized ("Cell Lock") {
                                            if (dataList.size() == 0) {
                                                return;
                                            }
                                            if (!isVisible()) {
                                                return;
                                            }

                                            updateCellsForRow(row, true);
                                        }
                                    }
                                });
                            }
                        }

                        // The sector is seeded with the record ID, and checkAndUpdateList appends
                        // only entities whose sector is not "--".
                        currentEntity = new MarketSummary();
                        currentEntity.setRecordID(nameValue.value);
                        currentEntity.setExchangeCode(ne1Key);
                        currentEntity.setSector(currentEntity.getRecordID());
                    } else {

                        // Field names that are not in keyNValueMap are skipped.
                        if (keyNValueMap.get(nameValue.name) != null) {
                            // For this one field, the record ID replaces the value that was sent.
                            if (nameValue.name.equalsIgnoreCase("12404")) {
                                nameValue.value = currentEntity.getRecordID();
                            }
                            currentEntity.setValue(keyNValueMap.get(nameValue.name), nameValue.value);
                        }
                    }
                }

                // The last record has no marker after it, so it is flushed once the loop ends.
                if (currentEntity != null) {
                    final Integer row = checkAndUpdateList(currentEntity);
                    if (row != null) {
                        WatchListItem.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                synchronized ("Cell Lock") {
                                    if (dataList.size() == 0) {
                                        return;
                                    }
                                    if (!isVisible()) {
                                        return;
                                    }

                                    updateCellsForRow(row, true);
                                }
                            }
                        });
                    }
                }
            }
            if (dataList.size() != sizeBefore) {
                WatchListItem.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized ("Cell Lock") {
                            if (dataList.size() == 0) {
                                return;
                            }

                            if (!isVisible()) {
                                return;
                            }
                            reloadTable();
                        }
                    }
                });
            }
            // isNeedFlashingTimer decides whether a timer is created after each parse.
            if (isNeedFlashingTimer) {
                createTimer();
            }
        }
    }

    @Override
    protected Integer checkAndUpdateList(Entity entity) {
        // insertIndex outlives the loop. It equals dataList.size() when no row has the same record
        // ID, and otherwise it holds the index of the matching row.
        int insertIndex = 0;
        boolean localUpdated = false;
        for (insertIndex = 0; insertIndex < dataList.size(); insertIndex++) {
            Entity e = dataList.get(insertIndex);
            if (e.getRecordID().equals(entity.getRecordID()) == false) {
                continue;
            }
            for (String key : keyNValueMap.keySet()) {
                String tableKey = keyNValueMap.get(key);
                // A null or "--" incoming value leaves the stored value alone, and a difference
                // only in letter case is not treated as a change. "-- " with a trailing space is
                // stored as "--", which lets a field be cleared. For example, stored "1.20" with
                // incoming "-- " becomes "--" and sets localUpdated.
                if (entity.getValue(tableKey) != null && !entity.getValue(tableKey).equals("--")) {
                    if (!((String) entity.getValue(tableKey)).equalsIgnoreCase((String) e.getValue(tableKey))) {
                        if (entity.getValue(tableKey).equals("-- ")) {
                            e.setValue(tableKey, "--");
                        } else {
                            e.setValue(tableKey, entity.getValue(tableKey));
                        }
                        localUpdated = true;

                    }
                }
            }
            break;
        }
        // A new record gets the same "-- " to "--" normalization across every mapped field before
        // it is added.
        if (insertIndex == dataList.size()) {                // Add to data list and perform insert on row

            for (String key : keyNValueMap.keySet()) {
                String tableKey = keyNValueMap.get(key);
                if (entity.getValue(tableKey).equals("-- ")) {
                    entity.setValue(tableKey, "--");
                }
            }
            // An entity whose sector is "--" is never added.
            if (!((MarketSummary) entity).getSector().equals("--")) {
                dataList.add(entity);
            }
        } else if (localUpdated) {                                        // Perform reload row
            // An index comes back only for an existing row that changed. New rows return null, and
            // parseData picks them up through its size check instead.
            return insertIndex;
        }
        return null;
    }

    /**
     * Any type other than "Sort" (matched case-insensitively) turns sorting off. The header is
     * then redrawn on the main handler.
     */
    public void doSwitchToggleSort(String type){
        if(type.equalsIgnoreCase("Sort")){
            isSortable = true;
        } else{
            isSortable = false;
        }
        WatchListItem.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                reloadHeaderView();

            }
        });
    }

    @Override
    protected Map<String, String> setupParams() {
        // The request parameters pair lgCallerID with both the n and o caller-ID keys and fix the
        // type values to EQUITY, MS and SUM.
        Map<String, String> params = new HashMap<>();
        params.put("nNS", "1");
        params.put("nDT1", "2");
        params.put("nAS1", "EQUITY");
        params.put("nIT1", "MS");
        params.put("nE1", ne1Key);
        params.put("nS1", "SUM");
        params.put("nCI1", lgCallerID);
        params.put("oCI1", lgCallerID);
        params.put("oNCI", "1");
        return params;
    }
}
