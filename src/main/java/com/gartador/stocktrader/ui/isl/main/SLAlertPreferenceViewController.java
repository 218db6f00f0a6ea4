/*
 * Shows the user's alert preferences as a list grouped by category, and lets each alert type be
 * switched on or off through the server. On first creation the rows are read from a cache database
 * table and flattened into alertPreferenceList, with a header entry inserted before each
 * category's alert types. SLAlertPreferenceAdapter draws that list and calls submitAlertPreference
 * when a switch is tapped. A reply without a server error flips the entry's status and writes it
 * into the user settings, which the adapter reads back on every bind.
 */
package com.gartador.stocktrader.ui.isl.main;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.ui.entity.SLAlertType;
import com.gartador.stocktrader.ui.utils.LoadSpinnerDialog;
import com.gartador.stocktrader.user.SLEnvironment;

import app.core.Trading;
import app.core.LanguageManager;
import app.core.WatchListItem;
import app.core.db.DBController;
import app.network.HttpController;
import app.network.ResponseCallback;
import app.ui.table.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

import sg.com.utrade.androidapp.R;

public class SLAlertPreferenceViewController extends BaseFragment  {
    /**
     * Flat list of header and alert entries in display order; it is filled once and kept when the
     * view is recreated.
     */
    protected ArrayList<SLAlertType>  alertPreferenceList = new ArrayList<>();   // dynamically loaded elements

    protected ListView listView;
    private SLAlertPreferenceAdapter adapter;

    public SLAlertPreferenceViewController() {
        TAG = "Alert Preference";
    }

    private void retrieveAlertPreferenceFromDB() {
        // Rows are sorted by category code (col_5) first, so each category's alert types are
        // contiguous and the loop can spot a new category by comparing with the previous row's
        // code. Column indexes read below: 0 alert type, 1 alert description, 3 category
        // description, 4 category code.
        String SQL = "SELECT col_1, col_2, col_3, col_4, col_5 FROM reserved_table_7 ORDER BY CAST(col_5 AS INTEGER) ASC, CAST(col_3 as INTEGER) ASC";
        Cursor cursor = DBController.getInstance().getCacheDatabase().rawQuery(SQL, new String[] {});

        List<SLAlertType> alertList = new ArrayList<>();
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            // -99 marks that no row has been read yet. The category sequence counts categories
            // from 0, and the alert sequence counts alert types within the current category from
            // 0.
            int curAlertCategorySeq = 0, curAlertTypeSeq = 0, preAlertCategoryCode = -99;
            do {
                int categoryCode = cursor.getInt(4);
                String categoryDesc = cursor.getString(3);
                String alertType = cursor.getString(0);
                String alertDesc = cursor.getString(1);

                SLAlertType slAlert = new SLAlertType();
                slAlert.setAlertDescription(alertDesc);
                slAlert.setCategoryDescription(categoryDesc);
                slAlert.setAlertId(alertType);
                slAlert.setStatus(false);

                if (preAlertCategoryCode == -99) {
                    // firstly enter category's name
                    SLAlertType category = new SLAlertType();
                    // A header entry gets only a category description and a sequence, no alert id;
                    // the adapter draws entries with an empty alert id as headers.
                    category.setCategoryDescription(categoryDesc);
                    category.setCategorySeq(curAlertCategorySeq);
                    alertPreferenceList.add(category);

                    preAlertCategoryCode = categoryCode;
                }

                // Trace with category codes 1, 1, 2: row one adds header 0 and then alert (0,0);
                // row two adds alert (0,1); row three adds header 1 and alert (1,0). The alert
                // counter then resets, so a further alert in category 2 would get sequence 1.
                if (categoryCode == preAlertCategoryCode) {
                    // Insert a preference item
                    slAlert.setCategorySeq(curAlertCategorySeq);
                    slAlert.setAlertSeq(curAlertTypeSeq);
                    alertPreferenceList.add(slAlert);
                } else {
                    // Type changed
                    // Insert category item
                    curAlertCategorySeq++;
                    SLAlertType category = new SLAlertType();
                    category.setCategoryDescription(categoryDesc);
                    category.setCategorySeq(curAlertCategorySeq);
                    alertPreferenceList.add(category);

                    // Insert preference item
                    slAlert.setCategorySeq(curAlertCategorySeq);
                    slAlert.setAlertSeq(0);
                    curAlertTypeSeq = 0;
                    alertPreferenceList.add(slAlert);

                    // Assign new Category No
                    preAlertCategoryCode = categoryCode;
                }
                curAlertTypeSeq++;
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // The table is read only when the list is empty, so recreating the view does not add the
        // entries twice.
        if (alertPreferenceList == null || alertPreferenceList.size() == 0)
            retrieveAlertPreferenceFromDB();

        layoutID = R.layout.fragment_slalert_preference;
        View view = super.onCreateView(inflater, viewGroup, savedInstanceState);

        adapter = new SLAlertPreferenceAdapter(getActivity(), alertPreferenceList);
        listView = (ListView) view.findViewById(R.id.alert_preference_list);
        listView.setAdapter(adapter);

        adapter.delegate = this;
        return view;
    }

    /**
     * Redraws only while the fragment is visible; data changes made before the call stay either
     * way.
     */
    protected void reloadTable() {
        if (!isVisible()) return;
        adapter.notifyDataSetChanged();
        listView.invalidateViews();
        listView.refreshDrawableState();
    }

    /**
     * Asks the server to set the opposite of the entry's current status: an entry that is on sends
     * "N" and one that is off sends "Y". The local status changes only after a reply without a
     * server error. A server error reloads the table, so the row is redrawn from the unchanged
     * settings.
     */
    protected void submitAlertPreference(final int position) {
        LoadSpinnerDialog.getInstance().showMessage(LanguageManager.getInstance().translate("LOADING_UPDATING"));

        final SLAlertType alertType = (SLAlertType) alertPreferenceList.get(position);
        if (alertType == null) return;

        Map<String, String> postParameters = new HashMap<String, String>();
        postParameters.put("channel", "G");       // Submit this always
        postParameters.put("alert_type", alertType.getAlertId());
        postParameters.put("status", alertType.getStatus() ? "N" : "Y");

        HttpController.getInstance().sendRequest(Trading.alertPreferenceUrl,
                new ResponseCallback() {
                    @Override
                    protected void run(String str) {
                        // A hidden fragment still takes the reply into the item and user settings;
                        // reloadTable skips the redraw.
                        ServerError error = ServerError.parse(str);
                        if (error == null) {
                            // The parsed success value would be opposite to the original value
                            alertType.setStatus(!alertType.getStatus());
                            try {
                                SLEnvironment.getInstance().getUserSettings().getAlertPreferences().put(alertType.getAlertId(),
                                        alertType.getStatus() ? "Y" : "N");
                            } catch (JSONException ex) {
                                if (Trading.debugEnabled)
                                    Log.e(SLAlertPreferenceViewController.this.TAG, "Exception while update User Alert Preference List after returned from API - " + ex.getMessage());
                            }
                            reloadTable();
                            LoadSpinnerDialog.getInstance().dismiss();
                        } else {
                            WatchListItem.getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    reloadTable();
                                    LoadSpinnerDialog.getInstance().dismiss();
                                }
                            });
                        }
                    }
                },
                new ResponseCallback() {
                    @Override
                    protected void run(String str) {
                        LoadSpinnerDialog.getInstance().dismiss();
                    }
                }, postParameters, null, WatchListItem.getMainHandler());
    }


}
