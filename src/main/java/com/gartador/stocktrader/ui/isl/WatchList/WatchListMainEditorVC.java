/*
 * Shows the user's watch lists from LocalSettingsStore in a ListView and lets the user add a named
 * list, delete one through a two-step confirm, or tap a row to open WatchListEditorVC for it. Add
 * and delete send a request with act ADD or DEL to Trading.watchListEditUrl. On success, the
 * callback updates the local store and rebuilds the adapter through setupData. isWatchListAltered
 * is set by any submitted change or by a refresh broadcast from another screen, and closing or
 * going back broadcasts it so the list screen can decide whether to reload. The refresh receiver
 * is registered in onStart and unregistered in onStop, so it only listens while the fragment is
 * started.
 */
package com.gartador.stocktrader.ui.isl.WatchList;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.ui.utils.AlertViewDialog;
import com.gartador.stocktrader.ui.utils.BackPressListener;
import com.gartador.stocktrader.ui.utils.LoadSpinnerDialog;
import com.gartador.stocktrader.user.ClientAccount;
import com.gartador.stocktrader.user.SLEnvironment;

import app.core.LanguageManager;
import app.core.WatchListItem;
import app.core.Trading;
import app.core.Utility;
import app.core.db.LocalSettingsStore;
import app.network.HttpController;
import app.network.NameValue;
import app.network.ResponseCallback;
import app.ui.table.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import sg.com.utrade.androidapp.R;

public class WatchListMainEditorVC extends BaseFragment implements BackPressListener {


    /**
     * The list read from the store by setupData; the adapter holds this same reference, so
     * positions in a row match indexes here.
     */
    private ArrayList<ClientAccount> userWatchListData;
    private ListView userWatchListView;
    private EditText newwatchlistText;
    /**
     * This fragment, assigned in onStart and handed to WatchListEditorVC when a row is tapped.
     */
    private BaseFragment self;
    /**
     * True once this screen has submitted a change or received a refresh broadcast; sent out with
     * the close broadcast.
     */
    private boolean isWatchListAltered = false;
    private BroadcastReceiver broadcastReceiver;

    /**
     * Collapses any pending delete confirmation by clicking the cancel control of every visible
     * row that shows one. Only the ListView's current child views are checked, not every list
     * entry.
     */
    private void reset() {
        for(int i = 0;i< userWatchListView.getChildCount();i++){
            View layout = userWatchListView.getChildAt(i);
            View delete_btn = layout.findViewById(R.id.canceldelete_watchlistmain_btn);
            if (delete_btn.getVisibility()==View.VISIBLE) delete_btn.performClick();
        }
    }

    /**
     * Reloads the lists from the store and sets a new adapter, which inflates fresh rows and so
     * also clears any open delete confirmation.
     */
    private void setupData() {
        userWatchListData = LocalSettingsStore.getInstance().getSubMenus();
        WatchListAdapter adapter = new WatchListAdapter(userWatchListData);
        userWatchListView.setAdapter(adapter);
    }

    /**
     * actionDataIn is the list's account key when isDelete is true and the new list name
     * otherwise. The spinner is shown first, and every response path shown below dismisses it.
     */
    private void submitWatchListChanges(String actionDataIn,boolean isDelete) {
        LoadSpinnerDialog.getInstance().showMessage(LanguageManager.getInstance().translate("LOADING_UPDATING"));
        String url;
        Map<String, String> params;
        final String actionData = actionDataIn;
        if (isDelete) {
            final String accountKey = actionData;
            url = Trading.watchListEditUrl;
            params = new HashMap<String, String>();
            params.put("act", "DEL");
            params.put("wId", accountKey);
            HttpController.getInstance().sendRequest(url, new ResponseCallback() {
                @Override
                protected void run(String content) {
                    ServerError err = ServerError.parse(content);
                    // A server error leaves the store and the list unchanged; only the spinner is
                    // closed.
                    if (err != null) {
                        LoadSpinnerDialog.getInstance().dismiss();
                        return;
                    }
                    for (int i = 0; i < userWatchListData.size(); i++) {
                        if (userWatchListData.get(i).getAccountKey().equals(actionData)) {
                            ClientAccount newWatchList = userWatchListData.get(i);

                        }
                    }
                    // The list is removed from the store by its key before setupData reads the
                    // store again, so the rebuilt list no longer shows it.
                    LocalSettingsStore.getInstance().deleteViewMenu(accountKey);
                    setupData();
                    LoadSpinnerDialog.getInstance().dismiss();
                }
            }, null, params, WatchListItem.getInstance().getActivity(), null);
            // Set as soon as the request is sent, whatever the response turns out to be.
            isWatchListAltered = true;
        } else {
            final String wNameData = actionData;
            // Add
            url = Trading.watchListEditUrl;
            params = new HashMap<String, String>();
            params.put("act", "ADD");
            params.put("wName", wNameData);
            HttpController.getInstance().sendRequest(url, new ResponseCallback() {
                @Override
                protected void run(String content) {
                    ServerError err = ServerError.parse(content);
                    if (err != null) {
                        LoadSpinnerDialog.getInstance().dismiss();
                        return;
                    }

                    // Only a response containing "<D>" is used. It is split on "><", each piece is
                    // parsed as a NameValue, and the piece named nID gives the key of the new
                    // list.
                    if (content.contains("<D>")) {
                        String[] list = content.split("><");
                        for (int i = 0; i < list.length; i++) {
                            NameValue property = NameValue.parse(list[i]);
                            if (property.name.equals("nID")) {
                                ClientAccount newWatchList = new ClientAccount(property.value);
                                // The display name is read again from the text field rather than
                                // from the submitted name.
                                newWatchList.setBranch(newwatchlistText.getText().toString().trim());
                                // The list size is passed as the insert position, so the new list
                                // goes after the existing ones.
                                LocalSettingsStore.getInstance().insertViewMenu(newWatchList, userWatchListData.size() );
                                newwatchlistText.setText("");
                                setupData();
                                LoadSpinnerDialog.getInstance().dismiss();
                            }
                        }
                    }
                }
            }, null, params, WatchListItem.getInstance().getActivity(), null);
            isWatchListAltered = true;
        }
    }


    @Override
    public boolean onBackPressed() {
        // Sends the same broadcast as the close button: action, "Editor" marker and the altered
        // flag. This lets back and close be handled alike by the listener.
        Intent intent = new Intent("com.gartador.stocktrader.mobile.islwatchlist.refresh");
        intent.putExtra("data", "Editor");
        intent.putExtra("Watch List Altered", isWatchListAltered);
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(intent);
        // Detaches this fragment before returning true to say the back press was handled.
        removeFromFragment();
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.layoutID = R.layout.fragment_watchlist;
        View view = super.onCreateView(inflater, container, savedInstanceState);
        userWatchListView = view.findViewById(R.id.main_userwatchlist);
        // The changed flag starts at false when the view is created. Only changes made after this
        // point are reported.
        isWatchListAltered = false;

        Button save = view.findViewById(R.id.button_addwatchlist);
        newwatchlistText = view.findViewById(R.id.text_newwatchlist);
        Button close = view.findViewById(R.id.watchlist_button_close);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("com.gartador.stocktrader.mobile.islwatchlist.refresh");
                intent.putExtra("data", "Editor");
                intent.putExtra("Watch List Altered", isWatchListAltered);
                LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(intent);
                removeFromFragment();
            }
        });


        // Checks run in order and the first failure shows an alert and stops: blank name,
        // disallowed characters, list count at the settings limit, then a duplicate name.
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String watchListName = newwatchlistText.getText().toString().trim();
                // The name is already trimmed; removing inner spaces as well rejects a name that
                // is only spaces.
                if (watchListName.replace(" ", "").length() == 0) {
                    AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("WL_EDITOR_NAME_EMPTY"), "OK", null, null);
                }
                else if (SLEnvironment.getInstance().getUserSettings().isRefreshing() && !Utility.containsOnlyAllowedChars(watchListName, SLEnvironment.getInstance().getUserSettings().getSelectedCodes())) {
                    AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("MSG_SPE_CHAR"), "OK", null, null);
                }
                else if (userWatchListData.size() == SLEnvironment.getInstance().getUserSettings().getPollSeconds()) {
                    AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("WL_EDITOR_MAX"), "OK", null, null);
                }
                else {
                    for (int i=0;i<userWatchListData.size();i++) {
                        // The duplicate check ignores case and compares against each list's
                        // branch, which is the name the rows display, so "Tech" is refused when
                        // "TECH" exists.
                        if (userWatchListData.get(i).getBranch().toUpperCase().equals(watchListName.toUpperCase())) {
                            AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("WL_EDITOR_NAME_SAME"), "OK", null, null);
                            return;
                        }
                    }
                    submitWatchListChanges(watchListName,false);
                }
            }

        });


        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloading here means the list is fresh each time the fragment starts again, for example
        // after coming back from WatchListEditorVC.
        setupData();
        self = this;
        // A new receiver is created on every start and listens on the "islwatchlistmain.refresh"
        // action. That is a different action from the one this screen sends. Any broadcast it
        // receives reloads the list and marks it altered.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                setupData();
                isWatchListAltered = true;
            }

        };
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).registerReceiver(broadcastReceiver,new IntentFilter("com.gartador.stocktrader.mobile.islwatchlistmain.refresh"));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removes the receiver made in the matching onStart, so broadcasts are not handled while
        // stopped.
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(broadcastReceiver);
    }


    /**
     * Row adapter over the store's list. Each row shows the list name and a delete control that
     * turns into confirm and cancel controls, and tapping the row opens the single-list editor.
     */
    public class WatchListAdapter extends BaseAdapter {
        private ArrayList<ClientAccount> mOptionListData = null;

        public WatchListAdapter(ArrayList<ClientAccount> optionList) {
            mOptionListData = optionList;
        }

        @Override
        public int getCount() {
            return mOptionListData.size();
        }

        @Override
        public Object getItem(int i) {
            return mOptionListData.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Uses the position as the item id.
            return i;
        }

        @Override
        public View getView(int position, View convertview, ViewGroup container) {
            RelativeLayout layout = (RelativeLayout) LayoutInflater.from(WatchListItem.getInstance().getAppContext()).inflate(R.layout.view_watchlistmain_item, container, false);
            layout.setTag(position);
            // A position past the end of the list, or a null list, gives an empty name instead of
            // throwing.
            String name = mOptionListData != null && position < mOptionListData.size()?mOptionListData.get(position).getBranch():"";
            TextView watchListName = (TextView)layout.findViewById(R.id.text_watchlist_item);
            watchListName.setText(name);

            final ImageView delete_btn = layout.findViewById(R.id.delete_watchlist_btn);
            final TextView deleteConfirm_btn = layout.findViewById(R.id.deleteconfirm_watchlistmain_btn);
            final RelativeLayout deleteCancel_btn = layout.findViewById(R.id.canceldelete_watchlistmain_btn);

            delete_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Collapses every other open confirmation first, so at most one visible row
                    // shows confirm and cancel at a time.
                    for (int i=0;i< userWatchListView.getChildCount();i++) {
                        View currentLayout = userWatchListView.getChildAt(i);
                        View delete_cancel = currentLayout.findViewById(R.id.canceldelete_watchlistmain_btn);
                        if(delete_cancel.getVisibility()==View.VISIBLE) {
                            delete_cancel.performClick();
                        }
                    }
                    delete_btn.setVisibility(View.GONE);
                    deleteConfirm_btn.setVisibility(View.VISIBLE);
                    deleteCancel_btn.setVisibility(View.VISIBLE);
                }
            });

            deleteConfirm_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The last remaining list can't be deleted. The message is built from two
                    // translated parts with " 1 " between them.
                    if (userWatchListData.size() == 1) {
                        String minOneWatchList = LanguageManager.getInstance().translate("WL_EDITOR_MIN_1")+ " 1 " + LanguageManager.getInstance().translate("WL_EDITOR_MIN_2");
                        AlertViewDialog.getInstance().showCenterButton(minOneWatchList, "OK", null, null);
                    } else {
                        // position is the index captured when this row was built, which matches
                        // userWatchListData because the adapter shares that list.
                        ClientAccount selectedWatchList = userWatchListData.get(position);
                        submitWatchListChanges(selectedWatchList.getAccountKey(), true);
                        // Rebuilds the rows at once, which collapses this row's confirmation; the
                        // response callback rebuilds them again after the store changes.
                        setupData();
                    }
                }
            });

            deleteCancel_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    delete_btn.setVisibility(View.VISIBLE);
                    deleteConfirm_btn.setVisibility(View.GONE);
                    deleteCancel_btn.setVisibility(View.GONE);
                }
            });


            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Collapses open delete confirmations before the editor is shown over this
                    // screen.
                    reset();
                    WatchListEditorVC watchListEditorVC = new WatchListEditorVC();
                    // The chosen list and this fragment are passed to the editor, which is then
                    // added into the layout_main container.
                    watchListEditorVC.setWatchList(mOptionListData.get(position),self);
                    watchListEditorVC.addToFragment(((FragmentActivity)WatchListItem.getInstance().getActivity()).getSupportFragmentManager(), R.id.layout_main);
                }
            });

            return layout;


        }
    }


}
