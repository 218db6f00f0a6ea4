/*
 * Shows market alerts in a sortable table beside a chart WebView and connects the two.
 * TrainerManager delivers alerts through a SelectionListener, and applyAlerts filters them by the
 * filter dialog's checked rule types and signal thresholds before refilling the table adapter. A
 * toolbar spinner picks either a watchlist registered by addMarket or a plain market, whose id
 * goes into the static marketId. The WebView loads a chart URL built from the entry configuration
 * and reports back through a JavaScript bridge that sets chartReady, the title and the current
 * view; tapping a row sends a navigator script to the shared ChartViewModel. Lifecycle order
 * matters: onCreate prepares the listener and adapter, onCreateView loads the session and menu,
 * and onViewCreated builds the views.
 */
package com.ralmeto.sdk.alerts.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuHost;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.ralmeto.sdk.AppIds;
import com.ralmeto.sdk.CNXEntryActivity;
import com.ralmeto.sdk.LayoutIds;
import com.ralmeto.sdk.MarketEntry;
import com.ralmeto.sdk.MenuIds;
import com.ralmeto.sdk.ResourceIds;
import com.ralmeto.sdk.MarketSpinnerAdapter;
import com.ralmeto.sdk.chart.ChartFragment;
import com.ralmeto.sdk.chart.ChartViewModel;
import com.ralmeto.sdk.common.tableview.alert.AlertFilterDialog;
import com.ralmeto.sdk.common.tableview.alert.AlertTableAdapter;
import com.ralmeto.sdk.common.tableview.alert.FilterDismissListener;
import com.ralmeto.sdk.common.tableview.alert.MySortableTableView;
import com.ralmeto.sdk.common.tableview.alert.TableHeaderAdapter;
import com.ralmeto.sdk.common.tableview.alert.TrainerSpinnerAdapter;
import com.ralmeto.sdk.trainer.Alert;
import com.ralmeto.sdk.trainer.AlertType;
import com.ralmeto.sdk.trainer.CounterInfo;
import com.ralmeto.sdk.trainer.JsBridge;
import com.ralmeto.sdk.trainer.JsCommands;
import com.ralmeto.sdk.trainer.LocalizedStrings;
import com.ralmeto.sdk.trainer.MarketMapper;
import com.ralmeto.sdk.trainer.ResultCallback;
import com.ralmeto.sdk.trainer.TrainerManager;
import com.ralmeto.sdk.trainer.comparators.alerts.LabelComparator;
import com.ralmeto.sdk.trainer.comparators.alerts.NameComparator;
import com.ralmeto.sdk.trainer.comparators.alerts.PriorityComparator;
import com.ralmeto.sdk.trainer.comparators.alerts.TimeComparator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Keeps marketId, selectedRow and chartReady static and public, so they are readable outside any
 * single fragment instance and outlive it.
 */
public class MarketAlertsFragment extends Fragment {
    private final String logTag = MarketAlertsFragment.class.getSimpleName();
    /**
     * While true, the spinner listener ignores a selection of the adapter's last entry. onResume
     * clears it and loads a fixed watchlist.
     */
    private boolean pendingCheck;
    /**
     * Created lazily by getTrainerManager, so read it through that getter and not through the
     * field.
     */
    private TrainerManager host = null;
    /**
     * A Handler built without a Looper binds to the looper of the thread that constructs the
     * fragment, and every posted Runnable below runs there.
     */
    Handler handler = new Handler();

    WebView webView;
    /**
     * Stops onError from stacking a second error dialog while one is already open.
     */
    private boolean dialogShowing = false;
    private boolean menuCreated;
    private final String spinnerKey = "spinnerMarket";
    private Spinner marketSpinner;
    /**
     * Holds the spinner position across hide and show. onCreate creates it when it is null.
     */
    private Bundle savedState;
    private ChartViewModel viewModel;
    private MarketSpinnerAdapter marketAdapter;
    /**
     * Set to the first subscribed id in setupListener and replaced whenever a non-watchlist
     * spinner entry is chosen.
     */
    public static int marketId;
    int[] marketIds = null;
    public static int selectedRow;
    /**
     * Reset to false by loadChartUrl and set true 1.5 s after the ready event. Until then,
     * openAlertDetail only shows a toast.
     */
    public static boolean chartReady = false;

    MySortableTableView alertsTable;
    private AlertFilterDialog filterDialog;
    ProgressBar loadingBar;

    AlertTableAdapter tableAdapter;
    TableHeaderAdapter headerAdapter;
    TrainerSpinnerAdapter marketSpinnerAdapter;

    /**
     * Each comparator is created lazily by its getter and bound to a table column in
     * getAlertsTable.
     */
    TimeComparator nameColumn;
    NameComparator priceColumn;
    PriorityComparator valueColumn;
    LabelComparator actionColumn;

    private static String userId;
    /**
     * Integer pairs from the configuration, replaced in loadSession and flattened into the
     * delay_config URL parameter by loadChartUrl.
     */
    private static HashMap<Integer, Integer> delayConfig = new HashMap<>();
    /**
     * Watchlists from the configuration keyed by name. A spinner selection whose text matches a
     * key selects that watchlist instead of a market.
     */
    private HashMap<String, ArrayList<CounterInfo>> alertsByMarket;
    private boolean hasMarketAlerts = false;
    /**
     * Taken from the "view" field of each data event's JSON payload.
     */
    private String currentView = "";
    private boolean initialized = false;
    /**
     * Counts data events until initialized is set. The first two are used only for this and never
     * close the search toolbar.
     */
    private int loadCount = 0;
    boolean hasLoadedRows = false;
    /**
     * The loading bar is shown for incoming alerts only until the first load that delivers a
     * non-empty list.
     */
    private boolean firstLoad = true;
    private MenuProvider menuProvider;
    /**
     * Output of buildRowsJson: the clicked row's index within the de-duplicated row list.
     */
    private int selectedIndex = 0;
    /**
     * These codes are compared against the third comma-separated field of each bridge message.
     */
    private final String readyEventCode = "9";
    private final String dataEventCode = "25";
    private final String loadEventCode = "26";

    /**
     * Registered as the page's "Android" object. Its methods run on a WebView thread, not the UI
     * thread, so every view or ViewModel change is wrapped in runOnUiThread.
     */
    private class SdkBridge extends JsBridge {
        @JavascriptInterface
        public void native__cnx_onGwtSdkReady() {

        }

        /**
         * Ignores senderId and type and handles only the message text.
         */
        @Override
        @JavascriptInterface
        public void appEvent(String senderId, int type, String msg) {
            appEvent(msg);
        }

        @JavascriptInterface
        public void appEvent(String msg) {
            Log.v(logTag, "appEvent raw data: " + msg);
            // split the message into fields: the third is the event code, the fourth the JSON payload
            String[] fields = msg.split(",", 4);
            // A message needs at least three comma-separated fields. With a limit of 4, any commas
            // inside the JSON payload stay in fields[3]; for example "a,b,25,{"x":1,"y":2}Z" gives
            // fields[3] = {"x":1,"y":2}Z.
            String eventCode = fields[2];

            // The flag is set on the handler's thread after a 1500 ms delay, not at the moment the
            // event arrives.
            if (eventCode.equals(readyEventCode))
                handler.postDelayed(() -> chartReady = true, 1500);

            if (eventCode.equals(dataEventCode)) {
                // the first two events only count towards initialisation
                if (!initialized) {
                    loadCount++;
                    if (loadCount >= 2)
                        initialized = true;
                } else if (CNXEntryActivity.searchToolbarShown) {
                    // closeSearchToolbar changes views, so it has to run on the UI thread.
                    requireActivity().runOnUiThread(() -> closeSearchToolbar());
                }

                // remove only the final character and parse the JSON
                String payloadRaw = fields[3];
                // For example, "{"title":"T","view":"v"}Z" becomes "{"title":"T","view":"v"}"
                // before parsing.
                String payload = payloadRaw.substring(0, payloadRaw.length() - 1);

                // A missing "title" or "view" key throws a JSONException that is caught here. If
                // "title" is missing, currentView keeps its old value.
                try {
                    JSONObject json = new JSONObject(payload);
                    String viewId = json.getString("title");
                    currentView = json.getString("view");
                    requireActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            viewModel.setTitle(viewId);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Clearing the static flag before posting means only one data event acts on each
                // refresh request.
                if (ChartFragment.refreshRequested) {
                    ChartFragment.refreshRequested = false;
                    requireActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Sends the script for the current period and then resets the shared
                            // spinner to its first entry.
                            viewModel.setScript(currentMarketParam());
                            if (viewModel.getSpinner().getValue() != null) {
                                viewModel.getSpinner().getValue().setSelection(0);
                            }
                        }
                    });
                }
            }

            if (eventCode.equals(loadEventCode)) {
                requireActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Pushes the configured widget settings into the loaded page as a
                        // javascript: URL.
                        webView.loadUrl("javascript:" + JsCommands.debugPushScript(CNXEntryActivity.cnxConfig.getWidgetsConfig()));
                    }
                });
            }
        }
    }

    public static MarketAlertsFragment newInstance() {
        return new MarketAlertsFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast assumes the hosting activity is an AppCompatActivity.
        var actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(ResourceIds.title_market_alerts);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        if (savedState == null) {
            savedState = new Bundle();
        }

        // Scoping the ViewModel to the activity shares the same ChartViewModel with the other
        // fragments of that activity.
        viewModel = new ViewModelProvider(requireActivity()).get(ChartViewModel.class);
        // Period 2 maps to selectCounterScript in currentMarketParam and to the panel layout in
        // openAlertDetail.
        viewModel.setPeriod(2);

        // Must run before onCreateView, because addMarket, called from loadSession, returns early
        // while marketAdapter is null.
        setupListener();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        loadSession();

        View view = layoutInflater.inflate(LayoutIds.fragment_market_alerts, viewGroup, false);
        // toolbar menu
        menuHost = requireActivity();
        // The provider is added without a lifecycle owner, so onHiddenChanged and onDestroyView
        // have to remove it by hand.
        menuProvider = new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                menuCreated = true;
                // clear the old menu items
                menu.clear();
                menuInflater.inflate(MenuIds.top_menu_mkt_alerts, menu);

                MenuItem spinnerItem = menu.findItem(AppIds.mkt_alerts_action_spinner_market);
                // The spinner is the action view of a menu item, so it is rebuilt each time the
                // menu is created.
                marketSpinner = (Spinner) spinnerItem.getActionView();
                marketSpinner.setAdapter(marketAdapter);

                if (savedState != null)
                    marketSpinner.setSelection(savedState.getInt(spinnerKey, 0));

                marketSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // while a check is pending, the last entry is skipped
                        int addItemIndex = marketAdapter.getCount();
                        // Example: with 5 adapter entries, the pre-decrement makes addItemIndex 4,
                        // so when pendingCheck is true a selection at position 4 is skipped.
                        if (!pendingCheck || position != --addItemIndex) {
                            String selectedText = marketSpinner.getSelectedItem().toString();
                            // Matching watchlist names take priority. Any other text is mapped to
                            // a market id, and bets are rebuilt for that market.
                            if (hasMarketAlerts && alertsByMarket.containsKey(selectedText)) {
                                getTrainerManager().setSelectionList(getTrainerManager().getByKey(selectedText));
                            } else {
                                // no watchlist selected: use the market of the entry
                                getTrainerManager().setSelectionList(null);
                                marketId = MarketMapper.getMarketId(marketSpinner.getSelectedItem().toString());
                                getTrainerManager().rebuildBets();
                            }
                        }
                        menuCreated = false;
                        // The table's g() call is posted on every selection, including skipped
                        // ones.
                        requireActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getAlertsTable().g();
                            }
                        });
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                int id = menuItem.getItemId();
                // Refresh clears the host selections and shows the loading bar until the next
                // applyAlerts hides it.
                if (id == AppIds.mkt_alerts_action_refresh) {
                    refreshAlerts();
                    return true;
                }
                return false;
            }
        };
        menuHost.addMenuProvider(menuProvider);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setupViews must come first: it creates webView, which loadChartUrl in setupTable needs.
        // The chart URL is loaded once by each call.
        setupViews();
        setupTable();

        var chart = (ChartFragment) requireActivity()
                .getSupportFragmentManager().findFragmentByTag("Chart");
        CNXEntryActivity.setKeyboardDismissListener(view, this.requireContext());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops alert updates while the fragment is paused; onResume turns them back on.
        getTrainerManager().setAlertsEnabled(false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Removing before adding keeps the provider from being registered twice, and re-adding
        // rebuilds the menu. When the fragment is hidden, the spinner position goes into
        // savedState instead.
        if (!hidden) {
            menuHost.removeMenuProvider(menuProvider);
            menuHost.addMenuProvider(menuProvider);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(ResourceIds.title_market_alerts);
        } else
            savedState.putInt(spinnerKey, marketSpinner.getSelectedItemPosition());
    }

    @Override
    public void onResume() {
        super.onResume();

        // enable host updates
        getTrainerManager().setAlertsEnabled(true);

        if (pendingCheck) {
            pendingCheck = false;
            // The string uses the symbols@name form that loadWatchlist parses, and it is added as
            // one watchlist under the given market id.
            String data = "01884,00511,00521,00005@檢查表";
            int market = 15;
            loadWatchlist(data, market);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Also resets the static search filter, so the next screen does not start with a leftover
        // filter.
        menuHost.removeMenuProvider(menuProvider);
        TrainerManager.setSearchFilter("");
    }

    /**
     * Returns the script for the current chart period, or an empty string.
     */
    private String currentMarketParam() {
        // Returns an empty string while no period is set, and for any period outside 2 to 5.
        if (viewModel.getPeriod().getValue() == null)
            return "";
        int period = viewModel.getPeriod().getValue();

        switch (period) {
            case 2:
                return JsCommands.selectCounterScript;
            case 3:
                return JsCommands.sectInfoScript;
            case 4:
                return JsCommands.dividendScript;
            case 5:
                return JsCommands.chartScript;
            default:
                return "";
        }
    }

    /**
     * Copies the user name, the delay map and the watchlists from the static configuration, then
     * registers each watchlist as a spinner entry.
     */
    private void loadSession() {
        // get session data from the entry configuration
        userId = CNXEntryActivity.cnxConfig.getUsername();
        delayConfig = CNXEntryActivity.cnxConfig.getDelayedMap();
        alertsByMarket = CNXEntryActivity.cnxConfig.getCustomList();

        if (alertsByMarket != null && !alertsByMarket.isEmpty()) {
            hasMarketAlerts = true;
            alertsByMarket.forEach((marketName, counters) -> addMarket(marketName, counters));
        }

        String langTag = Locale.getDefault().toLanguageTag();
        Locale.getDefault().getLanguage().equals(new Locale("zh").getLanguage());
        langTag.startsWith("zh-Hant");
        langTag.startsWith("zh-Hans");
        langTag.startsWith("en");
    }

    private void setupListener() {
        marketIds = CNXEntryActivity.cnxConfig.getSubscribedMarketIds();
        // Requires at least one subscribed market id.
        marketId = marketIds[0];

        // The adapter comes from the SDK object, so the entries that addMarket appends go into
        // that adapter.
        if (marketAdapter == null)
            marketAdapter = CNXEntryActivity.getSdk().getMarketAdapter();
        // The listener is created once per fragment instance and handed to the host at the end of
        // this method.
        if (marketListener == null) {
            marketListener = new TrainerManager.SelectionListener() {
                @Override
                public void onError() {
                    // No dialog is shown while one is already open, or when the host reports it
                    // has loaded.
                    if (dialogShowing)
                        return;
                    else if (getTrainerManager().isLoaded())
                        return;

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Each label array is indexed by the current languageIndex.
                            var alertDialog = new AlertDialog.Builder(getActivity())
                                    .setTitle(LocalizedStrings.connectionFailedLabel[LocalizedStrings.languageIndex])
                                    .setMessage(LocalizedStrings.retrieveErrorLabel[LocalizedStrings.languageIndex])
                                    .setPositiveButton(LocalizedStrings.tryAgainLabel[LocalizedStrings.languageIndex],
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Retry re-enables alert updates and allows a later
                                                    // error to show the dialog again.
                                                    getTrainerManager().setAlertsEnabled(true);
                                                    dialogShowing = false;
                                                }
                                            })
                                    .setNegativeButton(LocalizedStrings.exitLabel[LocalizedStrings.languageIndex],
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    getTrainerManager().setAlertsEnabled(false);
                                                    dialogShowing = false;
                                                    // Exit disables updates and finishes the whole
                                                    // hosting activity.
                                                    requireActivity().finish();
                                                }
                                            })
                                    .setOnCancelListener(d -> dialogShowing = false)
                                    .show();
                            // Touching outside cannot dismiss the dialog, so dialogShowing is
                            // reset through one of the two buttons or a back-key cancel.
                            alertDialog.setCanceledOnTouchOutside(false);
                            // Set after show(), so an error arriving before this Runnable runs can
                            // still post another dialog.
                            dialogShowing = true;
                        }
                    });
                }

                @Override
                public void onBets(ArrayList<Alert> alerts) {
                    onAlertsReceived(alerts);
                }

                @Override
                public void onSelectionUpdated(int matchCount, String header) {
                }

            };
        }

        getTrainerManager().setListener(marketListener);
    }

    /**
     * Shows the loading bar only before the first non-empty load, and posts the filtering to the
     * handler's thread.
     */
    public void onAlertsReceived(ArrayList<Alert> alerts) {
        if (firstLoad)
            showLoading(true);

        handler.post(new Runnable() {
            @Override
            public void run() {
                applyAlerts(alerts);
            }
        });
    }

    private void refreshAlerts() {
        reloadHost();
        showLoading(true);
    }

    /**
     * Builds one row per distinct symbol and maps the clicked index into that list. Example:
     * symbols A,B,A,C with indexOffset 3 give rows A,B,C; the duplicate A at count 2 lowers
     * selectedIndex from 3 to 2, which is C's position. With indexOffset 2, the duplicate itself
     * sets selectedIndex to indexOf(A) = 0.
     */
    private String buildRowsJson(int indexOffset) {
        ArrayList<ArrayList<String>> rows = new ArrayList<>();
        List<Alert> alerts = getTableAdapter().c();
        ArrayList<String> addedCounters = new ArrayList<>();
        selectedIndex = indexOffset;

        String marketId;
        String sym;
        String name;

        // Starts at -1 so the first increment gives index 0.
        int count = -1;

        for (Alert alertData : alerts) {
            count++;
            sym = alertData.getCounter().getCounterSymbol();
            if (!addedCounters.contains(sym)) {
                addedCounters.add(sym);
                marketId = alertData.getCounter().getMarketIdText();
                // Name and symbol go through JSONObject.quote, but the market id text is appended
                // as it is. rows.toString() then gives a list such as [[m, "S", "N"]].
                name = JSONObject.quote(alertData.getCounter().getCounterName());
                ArrayList<String> rowItems = new ArrayList<>();
                rowItems.add(marketId);
                rowItems.add(JSONObject.quote(sym));
                rowItems.add(name);
                rows.add(rowItems);

            } else {
                if (count == indexOffset)
                    selectedIndex = addedCounters.indexOf(sym);
                else if (count < indexOffset)
                    selectedIndex--;
            }
        }

        return rows.toString();
    }

    /**
     * An alert with ruleType -1 is always added. Any other alert needs a checked box for its rule
     * type and a status at or above the bullish threshold when active, or the bearish threshold
     * when not. Example: bullishValue 3 drops an active alert with status 2.
     */
    private void applyAlerts(ArrayList<Alert> alerts) {
        getTableAdapter().clear();
        // Becomes true for any non-empty list, even when the filter added no rows.
        hasLoadedRows = false;
        try {
            if (alerts != null && alerts.size() > 0) {
                for (Alert alertData : alerts) {
                    if (alertData.ruleType == -1)
                        getTableAdapter().add(alertData);
                    else {
                        // An alert whose rule type has no checkbox in the map is dropped.
                        HashMap<Integer, CheckBox> chkBoxMap = getFilterDialog().getCheckBoxes();

                        if (chkBoxMap.get(alertData.ruleType) != null
                                && Objects.requireNonNull(chkBoxMap.get(alertData.ruleType)).isChecked()) {
                            if (alertData.isActive()) {
                                if (alertData.getStatus() >= getFilterDialog().getSignalSeekBar().bullishValue) {
                                    getTableAdapter().add(alertData);
                                }
                            } else {
                                if (alertData.getStatus() >= getFilterDialog().getSignalSeekBar().bearishValue) {
                                    getTableAdapter().add(alertData);
                                }
                            }
                        }
                    }
                }

                if (!hasLoadedRows)
                    hasLoadedRows = true;
            }
        } finally {
            // The adapter is notified and the bar hidden even when filtering throws. firstLoad is
            // cleared only after a non-empty list.
            getTableAdapter().notifyDataSetChanged();
            if (hasLoadedRows) {
                showLoading(false);
                firstLoad = false;
            } else
                showLoading(false);
        }
    }

    /**
     * Creates the WebView from the activity context and configures it. The table is looked up
     * first through getAlertsTable.
     */
    private void setupViews() {
        getAlertsTable();
        LinearLayout chartLayout = getView().findViewById(AppIds.alert_view_layout);
        webView = new WebView(getActivity());
        getAlertsTable().n(0, false);

        setupWebView();
    }

    /**
     * Posts to the handler, so callers on any thread can change the bar's visibility.
     */
    public void showLoading(boolean show) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                getLoadingBar().setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    /**
     * Parses lists like "A,B@W1|C@W2" into watchlist W1 with A and B and watchlist W2 with C, all
     * under the given marketId. A segment without "@" throws inside the loop and is skipped; a
     * null list does nothing.
     */
    void loadWatchlist(String stockList, int marketId) {
        if (stockList == null)
            return;

        try {
            String[] data = stockList.split("\\|");

            for (int index = 0; index < data.length; index++) {
                String[] args = null;

                try {
                    args = data[index].split("@");
                    String[] symbols = args[0].split(",");
                    String name = args[1];
                    ArrayList<CounterInfo> newList = new ArrayList<>();

                    for (int counter = 0; counter < symbols.length; counter++) {
                        try {
                            String sym = symbols[counter];
                            newList.add(new CounterInfo(marketId, sym, ""));
                        } catch (Exception ex1) {
                        }
                    }

                    addMarket(name, newList);
                } catch (Exception ex2) {
                    continue;
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Registers the counters with the host under the name and appends a spinner entry for it. A
     * null name, or an adapter not yet set, adds nothing.
     */
    private void addMarket(String marketName, ArrayList<CounterInfo> alerts) {
        if (marketName == null || marketAdapter == null)
            return;

        getTrainerManager().putByKey(marketName, alerts);
        var marketEntry = new MarketEntry(marketName, 0);
        marketAdapter.add(marketEntry);
    }

    /**
     * Fills the spinner adapter with the code of each subscribed market, then clears host
     * selections and reloads the chart.
     */
    public void setupTable() {
        getAlertsTable().setHeaderAdapter(getHeaderAdapter());
        getSpinnerAdapter().clear();
        for (int i = 0; i < marketIds.length; i++) {
            int marketId = marketIds[i];
            getSpinnerAdapter().addItem(MarketMapper.getMarketCode(marketId), marketId, false, false);
        }

        reloadHost();
        loadChartUrl();
    }

    public void reloadHost() {
        getTrainerManager().clearSelections();
    }

    /**
     * Example: a delay map {1=15, 2=0} becomes "1,15,2,0" once the trailing comma is removed.
     * HashMap iteration order is unspecified, so pair order can vary.
     */
    public void loadChartUrl() {
        chartReady = false;
        StringBuilder safeDelayBuilder = new StringBuilder();
        if (delayConfig != null && !delayConfig.isEmpty()) {
            for (Map.Entry<Integer, Integer> entry : delayConfig.entrySet()) {
                safeDelayBuilder.append(entry.getKey()).append(",")
                        .append(entry.getValue()).append(",");
            }
            // Reached only when at least one pair was appended, so the index is at least 0.
            safeDelayBuilder.deleteCharAt(safeDelayBuilder.length() - 1);
        }

        StringBuilder chartUrl = new StringBuilder();
        chartUrl.append(CNXEntryActivity.cnxConfig.getWebviewUrl());
        chartUrl.append("&userid=").append(userId);
        if (CNXEntryActivity.cnxConfig.getDelayedMarket() != null)
            chartUrl.append("&delayed_markets=").append(CNXEntryActivity.cnxConfig.getDelayedMarket());
        if (CNXEntryActivity.cnxConfig.getSubscribedMarket() != null)
            chartUrl.append("&subscribed_markets=").append(CNXEntryActivity.cnxConfig.getSubscribedMarket());
        if (safeDelayBuilder.length() != 0)
            chartUrl.append("&delay_config=").append(safeDelayBuilder);

        // languageIndex 0, 1 and 2 choose a locale parameter; any other value adds none.
        switch (LocalizedStrings.languageIndex) {
            case 0:
                chartUrl.append("&locale=en");
                break;
            case 1:
                chartUrl.append("&locale=zh");
                break;
            case 2:
                chartUrl.append("&locale=zh_hk");
                break;
        }

        // The same URL is stored in the ViewModel so other fragments can read it.
        webView.loadUrl(chartUrl.toString());
        viewModel.setUrl(chartUrl.toString());
        Log.v(logTag, "ChartURL: " + chartUrl.toString());
    }

    /**
     * The first call configures the host with the alert path and marketIds. setupListener assigns
     * marketIds before its first call here.
     */
    public TrainerManager getTrainerManager() {
        if (host == null) {
            host = new TrainerManager();
            host.configure(CNXEntryActivity.cnxConfig.getAlertHostPath(), marketIds);
            host.setDividendListener(new ResultCallback() {
                @Override
                public void onResult(int i) {
                    // The dividend callback runs getTableAdapter().c() on the handler 500 ms after
                    // the result.
                    new Thread(() -> {
                        handler.postDelayed(() -> getTableAdapter().c(), 500);
                    }).start();
                }
            });
            Log.v(logTag, "Host path: " + CNXEntryActivity.cnxConfig.getAlertHostPath());
        }
        return host;
    }

    /**
     * Starts with an empty list. applyAlerts clears and refills it on each delivery.
     */
    AlertTableAdapter getTableAdapter() {
        if (tableAdapter == null)
            tableAdapter = new AlertTableAdapter(getContext(), new ArrayList<>());
        return tableAdapter;
    }

    TableHeaderAdapter getHeaderAdapter() {
        if (headerAdapter == null)
            headerAdapter = new TableHeaderAdapter(getContext(), 3);

        return headerAdapter;
    }

    TrainerSpinnerAdapter getSpinnerAdapter() {
        // Needs the fragment's view, so it cannot be called before onCreateView returns a view.
        if (marketSpinnerAdapter == null)
            marketSpinnerAdapter = new TrainerSpinnerAdapter(getView().getContext(), LayoutIds.alerts_custom_spinner);

        return marketSpinnerAdapter;
    }

    TimeComparator getNameColumn() {
        if (nameColumn == null)
            nameColumn = new TimeComparator();

        return nameColumn;
    }

    NameComparator getPriceColumn() {
        if (priceColumn == null)
            priceColumn = new NameComparator();

        return priceColumn;
    }

    PriorityComparator getValueColumn() {
        if (valueColumn == null)
            valueColumn = new PriorityComparator();

        return valueColumn;
    }

    LabelComparator getActionColumn() {
        if (actionColumn == null)
            actionColumn = new LabelComparator();

        return actionColumn;
    }

    AlertFilterDialog getFilterDialog() {
        if (filterDialog == null) {
            // use the view's context when the view exists, else the fragment's context
            filterDialog = new AlertFilterDialog(getView() != null ? getView().getContext() : requireContext());
            filterDialog.setFilterListener(new FilterDismissListener() {
                @Override
                public void onFilterDismissed() {
                }
            });
        }
        return filterDialog;
    }

    ProgressBar getLoadingBar() {
        if (loadingBar == null) {
            // The bar is looked up once from the view and made visible on that first lookup.
            loadingBar = getView().findViewById(AppIds.alert_loading_progress);
            loadingBar.setVisibility(View.VISIBLE);
        }

        return loadingBar;
    }

    /**
     * requireView throws if this runs before the view exists. The table, its three columns and its
     * row handler are set up only on the first call.
     */
    MySortableTableView getAlertsTable() {
        if (alertsTable == null) {
            alertsTable = requireView().findViewById(AppIds.alerts_table_view);

            alertsTable.setColumnCount(3);

            alertsTable.setHeaderElevation(40);
            alertsTable.h(0, 4);
            alertsTable.h(1, 5);
            alertsTable.h(2, 8);

            alertsTable.m(0, getNameColumn());
            alertsTable.m(1, getPriceColumn());
            alertsTable.m(2, getValueColumn());
            alertsTable.m(4, getActionColumn());

            alertsTable.setDataAdapter(getTableAdapter());
            alertsTable.d(new e.a.a.g.a() {
                @Override
                public void a(int rowIndex, Object rowData) {
                    Alert alert = (Alert) rowData;
                    // The static selectedRow is updated for every tapped row, including LEVEL_FIVE
                    // rows that open nothing.
                    selectedRow = rowIndex;

                    if (alert.getType() != AlertType.LEVEL_FIVE)
                        openAlertDetail(alert, rowIndex);
                }
            });
        }

        return alertsTable;
    }

    /**
     * Shows a toast until the chart is ready, then sends a navigator script to the ViewModel
     * through the layout that matches the current period.
     */
    private void openAlertDetail(Alert alert, int rowIndex) {
        if (!chartReady) {
            Toast.makeText(getContext(), LocalizedStrings.chartLoadingText[LocalizedStrings.languageIndex], Toast.LENGTH_SHORT).show();
            return;
        }

        if (alert == null)
            return;

        String sym = alert.getCounter().getCounterName();
        // Arguments are evaluated left to right, so buildRowsJson updates selectedIndex before its
        // value is read for the script.
        String script = JsCommands.loadNavigatorScript(buildRowsJson(rowIndex), selectedIndex);

        int period = viewModel.getPeriod().getValue();

        // Periods 3 and 4 use the side and bottom layouts, and every other period uses the panel.
        // The script is sent only when that layout is present.
        if (period == 2) {
            if (viewModel.getPanelLayout().getValue() != null) {
                viewModel.getPanelLayout().getValue().callOnClick();
                viewModel.setScript(script);
            }
        } else if (period == 3) {
            if (viewModel.getSideLayout().getValue() != null) {
                viewModel.getSideLayout().getValue().callOnClick();
                viewModel.setScript(script);
            }
        } else if (period == 4) {
            if (viewModel.getBottomLayout().getValue() != null) {
                viewModel.getBottomLayout().getValue().callOnClick();
                viewModel.setScript(script);
            }
        } else {
            if (viewModel.getPanelLayout().getValue() != null) {
                viewModel.getPanelLayout().getValue().callOnClick();
                viewModel.setScript(script);
            }
        }
    }

    /**
     * Restores the main toolbar, hides and clears the search bar, cancels the page search and
     * clears the static flag.
     */
    private void closeSearchToolbar() {
        ((Toolbar) requireActivity().findViewById(AppIds.cnx_top_toolbar)).setVisibility(View.VISIBLE);
        ((LinearLayout) requireActivity().findViewById(AppIds.custom_search_toolbar)).setVisibility(View.GONE);
        ((AppCompatEditText) getActivity().findViewById(AppIds.custom_search_view_edit_text)).getText().clear();
        viewModel.setScript(JsCommands.cancelSearchScript);
        CNXEntryActivity.searchToolbarShown = false;
        Log.v(logTag, "closeSearchToolbar");
    }

    void setupWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // Returning true blocks navigation, so only URLs on the chart's scheme, host and port load
        // inside the WebView.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return !isChartOrigin(request.getUrl());
            }
        });

        // Added before the URL loads, because an interface becomes visible to a page only from its
        // next load.
        webView.addJavascriptInterface(new SdkBridge(), "Android");
        loadChartUrl();
        // Hands the WebView to the ViewModel so other fragments can run scripts in it.
        viewModel.setWebView(webView);
    }

    private boolean isChartOrigin(Uri uri) {
        Uri chart = Uri.parse(String.valueOf(CNXEntryActivity.cnxConfig.getWebviewUrl()));
        return uri != null
                && Objects.equals(chart.getScheme(), uri.getScheme())
                && Objects.equals(chart.getHost(), uri.getHost())
                && chart.getPort() == uri.getPort();
    }

    /**
     * Created once in setupListener and registered with the host there.
     */
    private TrainerManager.SelectionListener marketListener;
    /**
     * Assigned in onCreateView; onHiddenChanged and onDestroyView use it to remove the menu
     * provider.
     */
    private MenuHost menuHost;
}
