/*
 * Lets the user choose which watchlists hold one stock counter, sends that choice to the server,
 * and rebuilds the local watchlist tables from the reply. updateInfoWithCounter (or
 * getSelectedIndex) must run before onCreateView, because the view reads selectedCounter and
 * dataList. It loads the counter's stored watchlist ids into currentSelectedIndices and the list
 * of watchlists into dataList. Row taps in DataAdapter add ids to or remove ids from
 * currentSelectedIndices, and Save compares that list with the stored ids before calling
 * submitWatchListChanges. The reply goes to receiveWatchListChanges, which rewrites the stored
 * counters in one database transaction on a background task and then offers a refresh broadcast.
 */
package com.gartador.stocktrader.ui.isl.main;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.ui.entity.StockCounter;
import com.gartador.stocktrader.ui.utils.AlertViewDialog;
import com.gartador.stocktrader.ui.utils.LoadSpinnerDialog;
import com.gartador.stocktrader.user.SLEnvironment;
import com.gartador.stocktrader.user.ClientAccount;

import app.core.Trading;
import app.core.LanguageManager;
import app.core.WatchListItem;
import app.core.db.DBController;
import app.core.db.LocalSettingsStore;
import app.network.HttpController;
import app.network.ResponseCallback;
import app.ui.table.BaseFragment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.com.utrade.androidapp.R;

public class SLAddToWL extends BaseFragment  {
    /**
     * Copy of the counter being edited, set by updateInfoWithCounter. Its stock and exchange codes
     * label the header and are sent as the sym and ex request parameters.
     */
    private StockCounter 		    selectedCounter;
    /**
     * Watchlists offered as rows. Each one's account key serves as the watchlist id and its branch
     * as the row label.
     */
    private List<ClientAccount> dataList;
    /**
     * Ids of the watchlists the counter should be in, as edited by row taps. It starts as the
     * stored ids, so an untouched list equals them and Save reports no change.
     */
    private List<String>        currentSelectedIndices;

    private Button				buttonCancel;
    public Button				buttonSave;


    public SLAddToWL() {
        TAG = "Add 2 WL";
    }

    /**
     * Handles the sync reply. A reply that ServerError.parse reports as an error, or one that is
     * not a JSON object, only closes the spinner and leaves local data unchanged. Otherwise the
     * rewrite runs on a background task and the outcome is shown in onPostExecute.
     */
    private void receiveWatchListChanges(String str) {
        ServerError error = ServerError.parse(str);
        if (error != null) {
            LoadSpinnerDialog.getInstance().dismiss();
            return;
        }

        try {
            final JSONObject jo = new JSONObject(str);
            (new AsyncTask<JSONObject, Void, Void>() {
                // Set only after the transaction is marked successful, so onPostExecute can tell a
                // committed rewrite from one that threw and was rolled back.
                private boolean saved;

                @Override
                protected Void doInBackground(final JSONObject... voids) {
                    // All deletes and inserts below share this transaction. Any exception skips
                    // setTransactionSuccessful, so endTransaction in the finally block rolls every
                    // change back.
                    DBController.getInstance().getUserDatabase().beginTransaction();
                    try {
                        // clear a deselected watchlist whose only counter was the selected one
                        for(ClientAccount account : dataList) {
                            // Three tests in order: the watchlist was deselected, it holds exactly
                            // one counter locally, and the stored ids for this counter include it.
                            // Only then is it emptied; a deselected watchlist with other counters
                            // is left to the reply rows below.
                            if (!currentSelectedIndices.contains(account.getAccountKey()))
                                if (LocalSettingsStore.getInstance().countWatchListCounters(account.getAccountKey()) == 1)
                                    if (LocalSettingsStore.getInstance().getWatchListIds(selectedCounter).contains(account.getAccountKey()))
                                        LocalSettingsStore.getInstance().deleteWatchListCounters(account.getAccountKey());
                        }

                        // Each row is an array read by index 0 to 4: watchlist id, counter id,
                        // exchange code, stock code and record id.
                        JSONArray ja = jo.getJSONArray("WatchList_CTR");
                        // Used only as a set of watchlist ids already cleared; its values are
                        // null.
                        Map<String, Object> map = new HashMap<>();
                        for (int i=0; i<ja.length(); i++) {
                            JSONArray arr = ja.getJSONArray(i);
                            // The first row for a watchlist id deletes all of that watchlist's
                            // stored counters, so the watchlist is rebuilt from the reply alone.
                            // Example: rows ["7","a","X","S1","r1"] and ["7","b","X","S2","r2"]
                            // clear watchlist 7 once and then insert both counters, instead of
                            // deleting S1 when S2 is reached.
                            if (!map.containsKey(arr.getString(0))) {
                                LocalSettingsStore.getInstance().deleteWatchListCounters(arr.getString(0));
                                map.put(arr.getString(0), null);
                            }
                            // A row with "--" as its exchange or stock code is skipped after the
                            // clear, so a watchlist whose only row is such a placeholder ends up
                            // empty.
                            if (!arr.getString(2).equalsIgnoreCase("--") && !arr.getString(3).equalsIgnoreCase("--")) {
                                StockCounter counter = new StockCounter();
                                counter.setCounterID(arr.getString(1));
                                counter.setExchCode(arr.getString(2));
                                counter.setStockCode(arr.getString(3));
                                // The stock name comes from the local WatchListItem, not from the
                                // response.
                                String name = WatchListItem.getInstance().getCounterName(counter.getStockCode(), counter.getExchCode());
                                counter.setStockName(name);
                                counter.setRecordID(arr.getString(4));
                                LocalSettingsStore.getInstance().insertWatchListCounter(counter, arr.getString(0));
                            }
                        }
                        DBController.getInstance().getUserDatabase().setTransactionSuccessful();
                        saved = true;
                    } catch (Exception e) {
                        // The exception is only logged, and only when debug is enabled; saved
                        // stays false.
                        if (Trading.debugEnabled)
                            Log.e(TAG, "Exception while adding counter "  + selectedCounter.getStockCode() + " to DB");
                    } finally {
                        DBController.getInstance().getUserDatabase().endTransaction();
                    }

                    return null;
                }

                // Runs on the main thread after the background work. The spinner closes in both
                // outcomes, but the confirmation follows only a committed rewrite.
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    LoadSpinnerDialog.getInstance().dismiss();
                    if (!saved)
                        return;
                    AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("EDITOR_SAVE_DONE"),
                            WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_ok), new Runnable() {
                                @Override
                                public void run() {
                                    // Tapping OK sends this action through LocalBroadcastManager
                                    // so receivers registered for it in this process can reload;
                                    // the alert is closed after sending.
                                    Intent intent = new Intent("com.gartador.stocktrader.mobile.islwatchlist.refresh");
                                    intent.putExtra("data", "Refresh");
                                    LocalBroadcastManager.getInstance(WatchListItem.getInstance().
                                            getAppContext()).sendBroadcast(intent);
                                    AlertViewDialog.getInstance().dismissOnUiThread();
                                }
                            }, null);
                }
            }).execute(jo);

        } catch (JSONException e) {
            if (Trading.debugEnabled)
                Log.e(TAG, "Exception while adding counter " + selectedCounter.getStockCode() + " to watchlists");
            LoadSpinnerDialog.getInstance().dismiss();
        }
    }

    /**
     * Shows one row per watchlist, with a check mark when its id is in currentSelectedIndices;
     * taps edit that list directly.
     */
    private class DataAdapter extends ArrayAdapter<ClientAccount> {
        public DataAdapter(Context context, int textViewResourceId, List<ClientAccount> objects) {
            super(context, textViewResourceId, objects);
        }

        private class ViewHolder {
            public TextView         textView;
            public ImageView        checkView;
            /**
             * Row index last bound to this view. It is kept so the click listener, which is set
             * once at inflation, acts on the row the recycled view currently shows.
             */
            public int              position;
        }

        public View getView(int pos, View v, ViewGroup parent) {
            ViewHolder holder;

            // The holder and click listener are created only for a new view; recycled views keep
            // theirs and are only rebound below.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) WatchListItem.getInstance().getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.popview_item, parent, false);

                holder = new ViewHolder();
                RelativeLayout rl = (RelativeLayout) v;
                // The row layout is read by child order: the first child is the label and the
                // second is the check image.
                holder.textView = (TextView) rl.getChildAt(0);
                holder.checkView = (ImageView) rl.getChildAt(1);
                v.setTag(holder);

                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ViewHolder viewHolder = (ViewHolder)view.getTag();
                        if (viewHolder.checkView.getVisibility() == View.VISIBLE) {
                            viewHolder.checkView.setVisibility(View.GONE);
                            currentSelectedIndices.remove(getItem(viewHolder.position).getAccountKey());
                        } else {
                            // A watchlist whose stored counter count has reached the user's
                            // maximum cannot be checked; an alert is shown and the selection stays
                            // unchanged. With a limit of 30, a list holding 30 counters is refused
                            // and one holding 29 is accepted. The count is the stored one, so
                            // ticks made on this screen are not added to it.
                            if (LocalSettingsStore.getInstance().countWatchListCounters(getItem(viewHolder.position).getAccountKey()) >= SLEnvironment.getInstance().getUserSettings().getMaxWatchListCounters()) {
                                AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("WL_MAX_COUNTER"),
                                        getResources().getString(R.string.button_ok), null, null);
                            } else {
                                viewHolder.checkView.setVisibility(View.VISIBLE);
                                currentSelectedIndices.add(getItem(viewHolder.position).getAccountKey());
                            }
                        }

                    }
                });
            }

            holder = (ViewHolder) v.getTag();
            holder.textView.setText(getItem(pos).getBranch());
            // Visibility is set on every bind so a recycled view does not keep the check mark of
            // the row it showed before.
            holder.checkView.setVisibility(currentSelectedIndices.contains(getItem(pos).getAccountKey()) ? View.VISIBLE : View.GONE);
            holder.position = pos;
            return v;
        }
    }

    /**
     * Reloads the state for the given counter and returns the selection list itself, which row
     * taps later change in place.
     */
    public List<String> getSelectedIndex(StockCounter stockCounter) {
        updateInfoWithCounter(stockCounter);
        return currentSelectedIndices;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set before super.onCreateView, which inflates the layout named by layoutID.
        layoutID = R.layout.fragment_addwl;
        View view = super.onCreateView(inflater, container, savedInstanceState);

        ListView listView = (ListView) view.findViewById(R.id.list_view);
        buttonCancel = (Button) view.findViewById(R.id.addwl_btn_cancel);
        buttonSave = (Button) view.findViewById(R.id.addwl_btn_save);
        TextView textHeader = (TextView) view.findViewById(R.id.addwl_header);
        // The header reads as stock code, colon, exchange code, such as "ABC:XYZ".
        textHeader.setText(selectedCounter.getStockCode() + ":" + selectedCounter.getExchCode());

        buttonCancel.setOnClickListener(onClickListener);
        buttonSave.setOnClickListener(onClickListener);

        DataAdapter adapter = new DataAdapter(WatchListItem.getInstance().getAppContext(),
                R.layout.popview_item, dataList);
        listView.setAdapter(adapter);
        listView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);

        FrameLayout frameLayout = (FrameLayout) view.findViewById(R.id.addwl_transparent);
        // swallow clicks on the transparent overlay
        frameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        return view;
    }

    /**
     * Posts the counter and the complete new set of watchlist ids. Ids are joined with commas, so
     * ["3","5"] is sent as "3,5" and an empty selection as an empty string. The spinner shown here
     * is closed by either callback.
     */
    public void submitWatchListChanges() {
        LoadSpinnerDialog.getInstance().showMessage(LanguageManager.getInstance().translate("LOADING_UPDATING"));

        Map<String, String> postParameters = new HashMap<String, String>();
        postParameters.put("sym", selectedCounter.getStockCode());
        postParameters.put("ex", selectedCounter.getExchCode());
        postParameters.put("wId", currentSelectedIndices.size() == 0 ?
                "" : StringUtils.join(currentSelectedIndices, ","));

        HttpController.getInstance().sendRequest(Trading.watchListSyncCounterUrl,
                new ResponseCallback() {
                    @Override
                    protected void run(String str) {
                        receiveWatchListChanges(str);
                    }
                },
                new ResponseCallback() {
                    @Override
                    protected void run(String str) {
                        LoadSpinnerDialog.getInstance().dismiss();
                    }
                }, postParameters, null, WatchListItem.getMainHandler());
    }

    /**
     * Takes a copy of the counter, then reads its stored watchlist ids and the list of watchlists;
     * this must run before onCreateView or Save.
     */
    public void updateInfoWithCounter(StockCounter counter) {
        selectedCounter = new StockCounter(counter);
        currentSelectedIndices = LocalSettingsStore.getInstance().getWatchListIds(counter);
        dataList = LocalSettingsStore.getInstance().getSubMenus();
    }

    /**
     * Both buttons remove the fragment first. Save then compares the stored and edited ids with
     * List.equals, which is order-sensitive, and sends a request only when they differ.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == buttonCancel.getId()) {
                removeFromFragment();
            } else if(view.getId() == buttonSave.getId()) {
                removeFromFragment();
                if (LocalSettingsStore.getInstance().getWatchListIds(selectedCounter).equals(currentSelectedIndices)) {
                    AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("EDITOR_SAVE_UNCHANGE"),
                            getResources().getString(R.string.button_ok), null, null);

                } else {
                    submitWatchListChanges();
                }
            }
        }
    };
}
