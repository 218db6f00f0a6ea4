/*
 * Loads snapshot details for one stock counter from the server and shows them in three grids and a
 * summary text. updateInfoWithCounter sets the counter and calls queryForSnapInfoData, which sends
 * the exchange and counter codes over HTTP. On success, parseSnapData runs on the worker handler
 * and turns the JSON "data" object into a new entity. It then posts back to the main handler,
 * which points all three adapters at that entity and fills the header and summary. The adapters
 * and text views are created in onCreateView, and the UI step dereferences them, so the view must
 * exist before a response is applied.
 */
package com.gartador.stocktrader.ui.isl.main.info;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.ui.entity.Entity;
import com.gartador.stocktrader.ui.entity.SharexplorerSnapInfo;
import com.gartador.stocktrader.ui.entity.StockCounter;
import com.gartador.stocktrader.ui.utils.AutoResizeTextView;
import com.gartador.stocktrader.ui.utils.ExpandableHeightGridView;

import app.core.db.LocalSettingsStore;
import app.network.ResponseCallback;
import app.network.HttpController;
import app.ui.table.BaseFragment;
import app.ui.table.DetailListAdapter;
import app.core.WatchListItem;
import app.core.Trading;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONObject;

import sg.com.utrade.androidapp.R;

public class SLSnapInfoVC extends BaseFragment {

    private AutoResizeTextView textViewSnapInfo;
    private TextView textViewOverall;
    private TextView textViewFinancial;
    private TextView textviewSummaryTitle;
    private TextView textviewSummary;
    private Entity entity;
    private SnapInfoAdapter detailSnapAdapter;
    private SnapInfoAdapter detailOverallAdapter;
    private SnapInfoAdapter detailFinancialAdapter;
    List<Map<String, Object>> dataListSnapInfo;
    List<Map<String, Object>> datalistOverall;
    List<Map<String, Object>> dataListFinancial;
    /**
     * Maps response field ids to entity keys. parseSnapData keeps only the fields whose id appears
     * here and drops the rest. It is loaded once, when the fragment instance is built.
     */
    private Map<String, String> keyNValueMap = LocalSettingsStore.getInstance().getFidMap ("5000_1");
    private boolean isInvalid = false;

    private String snapInfoURL = Trading.sxOverviewAltUrl;

    /**
     * One adapter class serves all three grids. Each grid has its own row list, and after a
     * response all three share the same entity.
     */
    private class SnapInfoAdapter extends DetailListAdapter {

        public SnapInfoAdapter(Context context, List<Map<String, Object>> data, int layoutID, Entity entity) {
            super(context, data, layoutID, entity);
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            ViewHolder vh = null;

            // Inflation and layout setup happen only when there is no recycled view. A recycled
            // view already carries its ViewHolder tag and its 0.5/0.5 weights.
            if (view == null) {

                LayoutInflater inflator = (LayoutInflater) WatchListItem.getInstance().getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflator.inflate(R.layout.view_detail_item, viewGroup, false);

                vh = new ViewHolder();
                vh.labelView = (AutoResizeTextView) view.findViewById(R.id.detail_item_lefttext);
                vh.labelView.setSingleLine(false);
                vh.labelView.setMaxLines(2);
                vh.valueView = (AutoResizeTextView) view.findViewById(R.id.detail_item_righttext);
                vh.valueView.setAdjustSizeToFitWidth(true);

                view.setTag(vh);
                // Equal weights of 0.5 split the row width evenly between the label and the value.
                LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) vh.labelView.getLayoutParams();
                param.weight = (float) 0.5;
                LinearLayout.LayoutParams paramValue = (LinearLayout.LayoutParams) vh.valueView.getLayoutParams();
                paramValue.weight = (float) 0.5;
                vh.labelView.setLayoutParams( param );
                vh.valueView.setLayoutParams( paramValue );
                vh.labelView.requestLayout();
                vh.valueView.requestLayout();
            }

            // Items are only bound once snap data has been received
            if (currentEntity != null)
                setupItem(view, position);

            return view;
        }
    }

    /**
     * Runs on the worker handler. A server error response returns early and leaves the displayed
     * values as they are. A null or empty field becomes "--", e.g. {"data":{"f1":""}} stores "--"
     * under the key mapped from f1. A JSON exception ends parsing, and nothing is posted to the
     * UI.
     */
    private void parseSnapData(String response){
        ServerError checkError = ServerError.parse(response);
        if (checkError != null) return;

        // A fresh entity is built for every response and swapped into the adapters in one step on
        // the main thread. Values from an earlier response are not carried over into it.
        final Entity finalCurrentEntity = new SharexplorerSnapInfo();

        try {
            JSONObject json = new JSONObject(response).getJSONObject("data");
            Iterator<?> keys = json.keys();
            while (keys.hasNext()) {
                String fid = (String) keys.next();
                // A field whose id has no mapping is skipped entirely, so it never appears in the
                // entity, not even as "--".
                if (keyNValueMap.get(fid) != null) {
                    finalCurrentEntity.setValue(keyNValueMap.get(fid), (!json.isNull(fid) && !json.optString(fid).equals("")) ? json.getString(fid) : "--");
                }
            }
        } catch (Exception e){
            return;
        }

        //update UI
        WatchListItem.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // If the fragment is no longer visible, the result is discarded and no view is
                // updated.
                if (!isVisible())
                    return;

                detailSnapAdapter.currentEntity = finalCurrentEntity;
                detailOverallAdapter.currentEntity = finalCurrentEntity;
                detailFinancialAdapter.currentEntity = finalCurrentEntity;
                detailSnapAdapter.notifyDataSetChanged();
                detailOverallAdapter.notifyDataSetChanged();
                detailFinancialAdapter.notifyDataSetChanged();

                // The header comes from the counter passed to updateInfoWithCounter, not from the
                // response. For example, name "Foo", code "F1" and exchange "SGX" give "Foo
                // (F1:SGX)".
                textViewSnapInfo.setText(String.format("%s (%s:%s)", ((StockCounter)entity).getStockName(), ((StockCounter)entity).getStockCode(), ((StockCounter)entity).getExchCode()));
                // The profile text arrives HTML-escaped, e.g. "&amp;" is shown as "&".
                textviewSummary.setText(StringEscapeUtils.unescapeHtml4(finalCurrentEntity.getValue("profile").toString()));
                hideLoadingSpinner();
            }
        });
    }

    /**
     * Casts entity to StockCounter, so updateInfoWithCounter must have set a counter first. The
     * last argument passes the main handler to HttpController together with both callbacks.
     */
    private void queryForSnapInfoData() {
        showLoadingSpinner();

        Map<String, String> param = new HashMap<String, String>();
        param.put("exchange", ((StockCounter)entity).getExchCode());
        param.put("counter", ((StockCounter) entity).getStockCode());

        HttpController.getInstance().sendRequest(snapInfoURL, new ResponseCallback() {
            @Override
            protected void run(final String response) {
                //onSuccess
                if (!isVisible())
                    return;

                // Parsing is moved to the worker handler so that JSON handling stays off the main
                // thread.
                WatchListItem.getWorkerHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        parseSnapData(response);
                    }
                });

                // The spinner is hidden as soon as parsing has been scheduled, and the UI runnable
                // in parseSnapData hides it again after binding.
                hideLoadingSpinner();
            }
        }, new ResponseCallback() {
            @Override
            protected void run(String responseMsg) {
                //onFailure
                if(!isVisible())
                    return;
                // On failure only the spinner is stopped, and the values already shown stay as
                // they are.
                hideLoadingSpinner();
            }
        }, param, null, WatchListItem.getMainHandler());
        return;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutID = R.layout.fragment_sharexplorer_snapinfo;
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Setup UI
        //snap info
        ExpandableHeightGridView detailGridSnap;
        ImageButton imageButtonRefresh;

        detailGridSnap = (ExpandableHeightGridView) view.findViewById(R.id.snapInfoDetail_grid);
        textViewSnapInfo = (AutoResizeTextView) view.findViewById(R.id.snapInfoDetail_text);
        imageButtonRefresh = (ImageButton) view.findViewById(R.id.snapInfoDetail_refresh);

        //overall
        textViewOverall = (TextView) view.findViewById(R.id.snapInfoDetail_overall_title);
        ExpandableHeightGridView detailGridOverall = (ExpandableHeightGridView) view.findViewById(R.id.snapInfoDetail_overall_grid);

        // financial
        textViewFinancial = (TextView) view.findViewById(R.id.snapInfoDetail_financial_title);
        ExpandableHeightGridView detailGridFinancial = (ExpandableHeightGridView) view.findViewById(R.id.snapInfoDetail_financial_grid);

        // summary
        textviewSummaryTitle = (TextView) view.findViewById(R.id.snapInfoDetail_summary_title);
        textviewSummary = (TextView) view.findViewById(R.id.snapInfoDetail_summary_textview);

        // Refresh sends the same request again for the counter currently held in entity.
        imageButtonRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                queryForSnapInfoData();
            }
        });

        // Row definitions come from local settings. The keys are the class simple name alone and
        // with the "-shareXplorerSnapOverall" and "-shareXplorerSnapFinancial" suffixes, one key
        // per grid.
        List<Map<String, Object>> snapItems = LocalSettingsStore.getInstance().getInfoDetailItems (SLSnapInfoVC.class.getSimpleName());

        detailSnapAdapter = new SnapInfoAdapter(WatchListItem.getInstance().getAppContext(), snapItems, R.layout.view_detail_item, entity);
        detailGridSnap.setAdapter(detailSnapAdapter);
        detailGridSnap.setExpanded(true);

        List<Map<String, Object>> overallItems = LocalSettingsStore.getInstance().getInfoDetailItems (SLSnapInfoVC.class.getSimpleName() + "-shareXplorerSnapOverall");
        detailOverallAdapter = new SnapInfoAdapter(WatchListItem.getInstance().getAppContext(), overallItems, R.layout.view_detail_item, entity);
        detailGridOverall.setAdapter(detailOverallAdapter);
        detailGridOverall.setExpanded(true);

        List<Map<String, Object>> financialItems = LocalSettingsStore.getInstance().getInfoDetailItems (SLSnapInfoVC.class.getSimpleName() + "-shareXplorerSnapFinancial");
        detailFinancialAdapter = new SnapInfoAdapter(WatchListItem.getInstance().getAppContext(), financialItems, R.layout.view_detail_item, entity);
        detailGridFinancial.setAdapter(detailFinancialAdapter);
        detailGridFinancial.setExpanded(true);

        return view;
    }

    /**
     * A null counter only resets entity to an empty snapshot entity and sends no request.
     * Otherwise entity ends up as the passed counter itself and a request is sent for it.
     */
    public void updateInfoWithCounter(StockCounter counters) {
        if (counters == null) {
            entity = new SharexplorerSnapInfo();
        } else {
            entity = new StockCounter(counters);
            ((StockCounter)entity).setFromLG(false);
            entity = counters;
            queryForSnapInfoData();
        }
    }


}
