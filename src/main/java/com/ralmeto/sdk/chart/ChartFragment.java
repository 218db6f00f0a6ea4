/*
 * Shows a WebView held in the activity-scoped ChartViewModel and drives it from the toolbar menu,
 * a period spinner and the activity's search field. Menu clicks either reload the current URL or
 * open the search bar. Spinner picks, search text and scripts posted to the view model become
 * JavaScript that runScript loads into the WebView. runScript holds back the first script for five
 * seconds, and every later one until that moment has passed. The menu provider is added and
 * removed with the view and on hide/show, and the spinner position is kept in a private Bundle
 * while the fragment is hidden.
 */
package com.ralmeto.sdk.chart;

import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;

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
import com.ralmeto.sdk.MenuIds;
import com.ralmeto.sdk.alerts.ui.MarketAlertsFragment;
import com.ralmeto.sdk.trainer.AppLog;
import com.ralmeto.sdk.trainer.JsCommands;

public class ChartFragment extends Fragment {
    /**
     * Set to true when the user picks refresh; nothing in this class clears it, and being static
     * it is shared by all instances.
     */
    public static boolean refreshRequested = false;
    private ChartViewModel viewModel;
    private String logTag = "ChartFragment";
    private View rootView;
    private WebView webView;
    private MenuHost menuHost;
    private Spinner spinner;
    private MenuProvider menuProvider;
    private MenuItem actionSpinner;
    private final String spinnerStateKey = "spinnerKey";
    /**
     * Created in onCreate rather than taken from savedInstanceState, so the spinner position it
     * keeps lasts only as long as this instance.
     */
    private Bundle savedState;
    private MarketAlertsFragment marketAlertsFragment;
    /**
     * Per instance: only the first script sent through runScript is delayed; scripts sent
     * meanwhile wait until it has run.
     */
    private boolean scriptDelayApplied = false;
    /**
     * Uptime in milliseconds at which the first script fires; later scripts are posted with the
     * time remaining, so they run no earlier.
     */
    private long scriptReadyAt = 0;
    private AppCompatEditText searchTextView;
    private TextWatcher searchTextWatcher;

    public ChartFragment() {
        // no-op
    }

    /**
     * Swaps the activity's normal top toolbar for the custom search container and records the
     * switch in a static flag on CNXEntryActivity.
     */
    private void showSearchToolbar(){
        Toolbar searchToolbar = (Toolbar)requireActivity().findViewById(AppIds.cnx_top_toolbar);
        LinearLayout searchToolbarContainer = requireActivity().findViewById(AppIds.custom_search_toolbar);
        searchToolbar.setVisibility(View.GONE);
        searchToolbarContainer.setVisibility(View.VISIBLE);
        CNXEntryActivity.searchToolbarShown = true;
    }
    /**
     * Does nothing when the fragment is detached. The work moves to the UI thread because WebView
     * calls must happen there. The delay uses SystemClock.uptimeMillis, the clock that Handler
     * delays are measured in. A first script at t=0 fires at 5000. One sent at t=2000 gets max(0,
     * 5000-2000)=3000 and also fires at 5000. One sent at t=7000 gets 0.
     */
    private void runScript(String script){
        if(getActivity() != null)
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String call = "javascript:"+script;
                AppLog.logInfo(call);
                // The first script waits for the page to load
                if(!scriptDelayApplied){
                    // Later scripts sent within these five seconds wait until this one has run.
                    webView.postDelayed(()-> webView.loadUrl(call), 5000);
                    scriptReadyAt = SystemClock.uptimeMillis() + 5000;
                    scriptDelayApplied = true;
                }
                else
                    webView.postDelayed(()-> webView.loadUrl(call), Math.max(0, scriptReadyAt - SystemClock.uptimeMillis()));
            }
        });
    }

    public static ChartFragment newInstance() {
        return new ChartFragment();
    }

    /**
     * Maps a spinner label to the index the filter script expects, ignoring case; for example
     * "today" gives 2, and any unknown label gives 0.
     */
    private int periodToIndex(String period){
        if(period.equalsIgnoreCase("Upcoming")) return 1;
        if(period.equalsIgnoreCase("Today")) return 2;
        if(period.equalsIgnoreCase("Historical")) return 3;
        return 0;
    }

    private void setFragmentTitle(String title){
        ((AppCompatActivity)requireActivity()).getSupportActionBar().setTitle(title);
        Log.d(logTag, "setFragmentTitle called");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the up arrow is enabled here; an activity without a support action bar is left as
        // it is.
        if(((AppCompatActivity)getActivity()).getSupportActionBar() != null)
            ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Both are created once per instance; the Bundle then collects the spinner position in
        // onHiddenChanged.
        if(marketAlertsFragment == null) marketAlertsFragment = new MarketAlertsFragment();
        if(savedState == null) savedState = new Bundle();

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view model is scoped to the activity, so the WebView, title and URL are the ones set
        // by whoever shares that activity. The WebView must already have been given through
        // setWebView, since its value is used directly.
        viewModel = new ViewModelProvider(requireActivity()).get(ChartViewModel.class);
        // Each title posted to the view model while this view exists is shown in the action bar.
        viewModel.getTitle().observe(getViewLifecycleOwner(), title-> setFragmentTitle(title));
        rootView = inflater.inflate(LayoutIds.fragment_chart, container, false);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        webView = viewModel.getWebView().getValue();
        // The shared WebView is stretched to fill the root, which is cast to LinearLayout.
        webView.setLayoutParams(params);
        ((LinearLayout)rootView).addView(webView);

        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // A hidden fragment keeps its view, so the menu provider is toggled here to keep this
        // fragment's items off the toolbar while it is hidden. The spinner position is stored so
        // that onCreateMenu can restore it when the menu is rebuilt.
        if(!hidden){
            menuHost.addMenuProvider(menuProvider);
        } else {
            menuHost.removeMenuProvider(menuProvider);
            savedState.putInt(spinnerStateKey, spinner.getSelectedItemPosition());
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        menuHost = requireActivity();
        menuProvider = new MenuProvider() {

            private void setActionVisible(boolean value){
                if(actionSpinner != null) actionSpinner.setVisible(value);
            }

            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                // Clearing first removes any items already in the menu before the chart menu is
                // inflated.
                menu.clear();
                menuInflater.inflate(MenuIds.top_menu_chart, menu);
                actionSpinner = menu.findItem(AppIds.action_spinner_dividend);
                spinner = (Spinner)actionSpinner.getActionView();
                spinner.setAdapter(CNXEntryActivity.getSdk().getPeriodAdapter());
                // Restores the position saved on hide, defaulting to the first entry.
                if(savedState != null) spinner.setSelection(savedState.getInt(spinnerStateKey, 0));

                // Each menu rebuild makes a new spinner, so the view model is handed the current
                // one.
                viewModel.setSpinner(spinner);
                // The refreshing state shows or hides the spinner item.
                viewModel.getRefreshing().observe(getViewLifecycleOwner(), visible->{ setActionVisible(visible); });

                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        // The selected label, not its position, decides the filter index through
                        // periodToIndex.
                        String str = spinner.getSelectedItem().toString();
                        int index = periodToIndex(str);
                        runScript(JsCommands.dividendFilterScript(index));
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                int id = menuItem.getItemId();
                // Refresh clears the WebView cache, including disk files, and reloads the URL
                // stored in the view model. With no URL set it only sets refreshRequested, and the
                // click is still consumed.
                if(id == AppIds.action_refresh) {
                    refreshRequested = true;

                    if(viewModel.getUrl().getValue() != null){
                        String url = viewModel.getUrl().getValue();

                        webView.clearCache(true);
                        webView.loadUrl(url);
                    }
                    return true;
                } else if(id == AppIds.action_search) {
                    showSearchToolbar();
                    return true;
                }
                // Returning false leaves other items to other menu providers or to the activity.
                return false;
            }
        };

        menuHost.addMenuProvider(menuProvider);

        // LiveData redelivers its latest value to a new observer, so a script posted earlier runs
        // again when the view is recreated.
        viewModel.getScript().observe(getViewLifecycleOwner(), script->{ runScript(script); });

        // The search field belongs to the activity layout. The listener is removed when the
        // view is destroyed.
        searchTextView = (AppCompatEditText)getActivity().findViewById(AppIds.custom_search_view_edit_text);

        searchTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Every text change sends a search script, so each keystroke becomes a separate
                // WebView call that passes through the same delay.
                String script = JsCommands.userSearchScript(charSequence);
                runScript(script);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };
        searchTextView.addTextChangedListener(searchTextWatcher);


    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing both undoes what onViewCreated added to objects the activity owns, so they stop
        // calling into this fragment once its view is gone.
        menuHost.removeMenuProvider(menuProvider);
        searchTextView.removeTextChangedListener(searchTextWatcher);
    }
}
