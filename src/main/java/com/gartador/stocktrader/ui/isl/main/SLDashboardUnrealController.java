/*
 * Shows portfolio totals (profit, percentage profit and market value, each with its currency)
 * fetched from Trading.unrplPortfolioUrl. onCreateView binds the views; each onResume and each
 * refresh tap calls refreshView, which puts "--" placeholders in place and starts
 * queryForUnrealPLData. The request is built on the worker handler; the success callback runs
 * parseData, which stores the totals row in unrealPLInfo, then posts setupUnrealPLView to the main
 * handler. The arrow button sends a local broadcast instead of loading data.
 */
package com.gartador.stocktrader.ui.isl.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.ui.utils.AutoResizeTextView;

import app.core.Trading;
import app.core.WatchListItem;
import app.core.TooltipView;
import app.core.Utility;
import app.network.HttpController;
import app.network.ResponseCallback;
import app.ui.table.BaseFragment;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.com.utrade.androidapp.R;

public class SLDashboardUnrealController extends BaseFragment {

    private ImageButton buttonRefresh;
    private ImageButton buttonArrow;
    private TooltipView tooltipManager;
    private AutoResizeTextView textCurrentValue;
    private AutoResizeTextView textPerProfit;
    private AutoResizeTextView textProfit;
    private ImageView imagePerProfit;
    /**
     * Totals row kept by parseData and read by the render task posted to the main handler. Nothing
     * clears it, so a later response with no totals row leaves the earlier row, and that row is
     * drawn again.
     */
    protected JSONObject unrealPLInfo;
    /**
     * Request endpoint used by queryForUnrealPLData. The constructor assigns it.
     */
    protected String URL;
    private AutoResizeTextView txtUnrealTitle;

    /**
     * One listener serves both buttons and tells them apart by view id.
     */
    private View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.button_arrow:
                    // Sent through LocalBroadcastManager, so only receivers registered in this app
                    // process get the intent and its viewId extra.
                    Intent intent = new Intent("sg.com.sollab.mobile.view.show");
                    intent.putExtra("viewId", "51");
                    LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(intent);
                    break;
                case R.id.button_refresh:
                    refreshView();
                    break;
            }
        }
    };


    public SLDashboardUnrealController() {
        TAG = "Dashboard Unreal";
        URL = Trading.unrplPortfolioUrl;
    }



    /**
     * The "--" placeholder is returned as is, so it never gets a currency prefix. Otherwise the
     * two strings are joined with no separator, e.g. ("USD", "1,234.50") gives "USD1,234.50".
     */
    private String reformatProfitString(String currency, String profitStr){
        if(profitStr.equalsIgnoreCase("--")){
            return profitStr ;
        }
        return String.format("%s%s", currency, profitStr);
    }

    /**
     * Blanks every field and hides the arrow before querying, so old figures are not shown while
     * the request runs. Only textProfit has its text size reset.
     */
    private void refreshView() {

        textProfit.setText("--");
        textProfit.resetTextSize();
        textPerProfit.setText("--");
        textCurrentValue.setText("--");
        imagePerProfit.setVisibility(View.INVISIBLE);
        queryForUnrealPLData();
    }

    /**
     * Fills the three fields from the totals row, then picks the arrow and colour from the sign of
     * the percentage. For example, "-1.2" becomes the shown percentage, loses its percent sign
     * again, parses to -1.2 and gets the red down arrow and colorDown. Zero and "--" give no arrow
     * and color0.
     */
    private void setupUnrealPLView(JSONObject data){
        try {
            textProfit.setText(reformatProfitString(data.getString("ototal-Ccy"), data.getString("ototal-profit")));
            textPerProfit.setText(Utility.getInstance().appendPercent(data.getString("ototal-perprofit")));
            textCurrentValue.setText(reformatProfitString(data.getString("ototal-Ccy"),data.getString("ototal-mkt")));
            // The percentage is read back from the shown text, without its percent sign, so a "--"
            // value skips the number parse.
            if(! Utility.getInstance().removePercent(textPerProfit.getText().toString()).equalsIgnoreCase("--")){
                if(Utility.getInstance().parseAbbreviatedNumber(Utility.getInstance().removePercent(textPerProfit.getText().toString())).doubleValue() > 0 ){
                    imagePerProfit.setImageResource(R.drawable.arrow_green_up);
                    imagePerProfit.setVisibility(View.VISIBLE);
                    textPerProfit.setTextColor(WatchListItem.getInstance().getAppContext().getResources().getColor(R.color.colorUp));
                }else if(Utility.getInstance().parseAbbreviatedNumber(Utility.getInstance().removePercent(textPerProfit.getText().toString())).doubleValue() == 0 ){
                    imagePerProfit.setVisibility(View.INVISIBLE);
                    textPerProfit.setTextColor(WatchListItem.getInstance().getAppContext().getResources().getColor(R.color.color0));
                }else {
                    imagePerProfit.setImageResource(R.drawable.arrow_red_down);
                    imagePerProfit.setVisibility(View.VISIBLE);
                    textPerProfit.setTextColor(WatchListItem.getInstance().getAppContext().getResources().getColor(R.color.colorDown));
                }
            }else{

                imagePerProfit.setVisibility(View.INVISIBLE);
                textPerProfit.setTextColor(WatchListItem.getInstance().getAppContext().getResources().getColor(R.color.color0));
            }


        } catch (JSONException e) {
            // A missing key ends the try early. Fields already set keep their new text, and the
            // arrow and colour fall back to the neutral state.
            imagePerProfit.setVisibility(View.INVISIBLE);
            textPerProfit.setTextColor(WatchListItem.getInstance().getAppContext().getResources().getColor(R.color.color0));
            e.printStackTrace();
        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Must be assigned before super.onCreateView, whose returned view is searched for every id
        // below.
        layoutID = R.layout.fragment_dashboard_unreal_controller;
        View view = super.onCreateView(inflater, container, savedInstanceState);

        buttonRefresh = (ImageButton) view.findViewById(R.id.button_refresh);
        buttonRefresh.setOnClickListener(mListener);

        buttonArrow = (ImageButton) view.findViewById(R.id.button_arrow);
        buttonArrow.setOnClickListener(mListener);

        textCurrentValue = (AutoResizeTextView) view.findViewById(R.id.current_value);
        textCurrentValue.setAdjustSizeToFitWidth(true);
        // Current value and profit share the text_23 maximum, and the percentage uses text_18.
        // Only the profit field also gets a minimum size.
        int maxTextSize = WatchListItem.getInstance().getAppContext().getResources().getDimensionPixelSize(R.dimen.text_23);
        textCurrentValue.setMaxTextSize(maxTextSize);

        textPerProfit = (AutoResizeTextView) view.findViewById(R.id.perprofit);
        textPerProfit.setAdjustSizeToFitWidth(true);
        maxTextSize = WatchListItem.getInstance().getAppContext().getResources().getDimensionPixelSize(R.dimen.text_18);
        textPerProfit.setMaxTextSize(maxTextSize);

        textProfit = (AutoResizeTextView) view.findViewById(R.id.profit);
        int minTextSize = WatchListItem.getInstance().getAppContext().getResources().getDimensionPixelSize(R.dimen.text_8);
        textProfit.setMinTextSize(minTextSize);
        maxTextSize = WatchListItem.getInstance().getAppContext().getResources().getDimensionPixelSize(R.dimen.text_23);
        textProfit.setMaxTextSize(maxTextSize);
        textProfit.setAdjustSizeToFitWidth(true);

        imagePerProfit = (ImageView)view.findViewById(R.id.perprofit_image);

        tooltipManager = new TooltipView("tooltiplist", "");
        tooltipManager.setupView(view);
        return view;
    }


    /**
     * Runs on every resume, so the totals reload each time the fragment comes back to the front.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshView();
    }

    /**
     * If ServerError.parse finds an error, this returns and leaves unrealPLInfo unchanged.
     * Otherwise it keeps the last element of "data" that has "ototal-amt". For example, with three
     * rows where only the third has it, the loop stops at index 2. An empty array, or no matching
     * row, leaves unrealPLInfo unchanged.
     */
    public void parseData(String rawData){
        ServerError serverError = ServerError.parse(rawData);
        if(serverError != null){
            return;
        }

        try {
            JSONObject responseData = new JSONObject(rawData);
            JSONArray data  = responseData.getJSONArray("data");
            // scan from the end for the row holding the overall totals
            for(int i = data.length() - 1; i >= 0 ; i--) {
                JSONObject obj = data.getJSONObject(i);
                if (obj.has("ototal-amt")) {
                    unrealPLInfo = obj;
                    break;
                }
            }
        } catch (JSONException e) {

            e.printStackTrace();
        }


    }

    /**
     * Shows the spinner on the calling thread, then builds the request on the worker handler,
     * asking for all accounts, exchanges and pay types.
     */
    protected void queryForUnrealPLData() {
        showLoadingSpinner();
        WatchListItem.getWorkerHandler().post(new Runnable() {
            @Override
            public void run() {

                // setup requireFields
                HashMap<String, String> requireFields = new HashMap<>();

                requireFields.put("acct", "ALL");
                requireFields.put("ex", "ALL");
                requireFields.put("paytype", "ALL");

                HttpController httpController = HttpController.getInstance();
                httpController.sendRequest(
                        URL,
                        new ResponseCallback() {
                            @Override
                            protected void run(final String jsonResponse) {
                                // While the fragment is not visible, the response is dropped
                                // before parsing. The spinner is then not hidden here, and
                                // unrealPLInfo stays as it was.
                                if (!isVisible()) {
                                    return;
                                }

                                // Parsing happens on the callback thread, and only the drawing is
                                // posted to the main handler, since views are touched on the main
                                // thread.
                                parseData(jsonResponse);
                                WatchListItem.getMainHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // unrealPLInfo is null only until a totals row has been
                                        // found once.
                                        if (unrealPLInfo != null){
                                            setupUnrealPLView(unrealPLInfo);
                                        }
                                        hideLoadingSpinner();
                                    }
                                });
                            }
                        },
                        new ResponseCallback() {
                            @Override
                            protected void run(final String error) {
                                // On an error the fields keep their "--" placeholders, and only
                                // the spinner is hidden.
                                if (!isVisible()) {
                                    return;
                                }
                                hideLoadingSpinner();
                            }
                        },
                        requireFields,
                        null,
                        WatchListItem.getMainHandler());
            }
        });
    }
}
