/*
 * Shows a portfolio's detail: header fields in a grid and sub-rows in the table.
 * updateInfoWithPortfolio turns a map holding a Portfolio under "counterInfo" and a "type" into
 * HTTP parameters. onResume and the refresh button call queryForPortfolioDetail, which clears the
 * display on the main thread and then sends the request. A successful response is parsed on the
 * worker handler, and the result is posted back to the main thread. There the header entity is
 * swapped in, dataList is refilled, and the scroll area is resized to fit the row count.
 */
package com.gartador.stocktrader.ui.isl.main.info;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.ui.entity.Entity;
import com.gartador.stocktrader.ui.entity.Portfolio;
import com.gartador.stocktrader.ui.entity.PortfolioDetail;
import com.gartador.stocktrader.ui.entity.PortfolioSubDetail;
import com.gartador.stocktrader.ui.utils.ExpandableHeightGridView;

import app.core.Trading;
import app.core.WatchListItem;
import app.core.db.LocalSettingsStore;
import app.network.HttpController;
import app.network.ResponseCallback;
import app.ui.table.DetailListAdapter;
import app.ui.table.TableFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.com.utrade.androidapp.R;

public class SLPortfolioDetailViewController extends TableFragment {

    /**
     * Request parameters; null until updateInfoWithPortfolio is given a Portfolio.
     */
    private Map<String, String> param;
    /**
     * The adapter's first entity; if updateInfoWithPortfolio has not run before onCreateView, the
     * adapter starts with null.
     */
    private Entity entity;
    private DetailListAdapter adapter;
    private TextView textView;
    private RelativeLayout scrollLayout;


    /**
     * Set when no Portfolio was supplied; queryForPortfolioDetail then clears the display but
     * sends no request.
     */
    private boolean isInvalid = false;

    /**
     * The display is cleared before any request, so old values are never shown while loading or
     * when there is nothing to load.
     */
    private void queryForPortfolioDetail(){

        WatchListItem.getMainHandler().post(new Runnable() {
            @Override
            public void run() {

                adapter.currentEntity = new PortfolioDetail();
                adapter.notifyDataSetChanged();
                dataList.clear();
                reloadTable();
                updateHeader();

                if(isInvalid)
                    return;

                showLoadingSpinner();

                // On success, a response for a hidden fragment is ignored. Otherwise parsing is
                // posted to the worker handler, and the spinner is hidden right away, before
                // parsing finishes. The failure callback only hides the spinner.
                HttpController.getInstance().sendRequest(Trading.portfolioDetailsUrl,
                        new ResponseCallback() {
                            @Override
                            protected void run(String retData) {
                                final String data = retData;

                                if(!isVisible())
                                    return;

                                WatchListItem.getWorkerHandler().post(new Runnable() {
                                    public void run() {
                                        parseData(data);
                                    }
                                });
                                hideLoadingSpinner();

                            }
                        }, new ResponseCallback() {
                            @Override
                            protected void run(String retData) {

                                if(!isVisible())
                                    return;

                                hideLoadingSpinner();
                            }
                        }, param, null, WatchListItem.getMainHandler());

            }
        });
    }


    private void updateHeader(){

        // Reads the pay-mode value from whichever entity the adapter currently holds, so it shows
        // the empty entity while loading.
        textView.setText( "Pay Mode: " + ((PortfolioDetail)adapter.currentEntity).getPmType());

    }

    /**
     * Height in dp is 50 plus one row height per row. getDimension returns pixels, so dividing by
     * density gives dp. For example, 4 rows with a 40 dp row height give 50 + 160 = 210 dp.
     */
    private void updateHeight(){

        RelativeLayout.LayoutParams Params = (RelativeLayout.LayoutParams)scrollLayout.getLayoutParams();

        float newHeight = 0;
        newHeight += 50;
        newHeight += dataList.size() * getResources().getDimension(R.dimen.table_updown) / getResources().getDisplayMetrics().density;

        Params.height = convertDipToPixels(newHeight);
        scrollLayout.setLayoutParams(Params);
        scrollLayout.requestLayout();
    }

    @Override
    public int convertDipToPixels(float dips)
    {
        // Adding 0.5 before truncating rounds to the nearest pixel: 210 dp at density 2.625 is
        // 551.25, plus 0.5 truncates to 551.
        return (int) (dips * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Always resets the entity to an empty PortfolioDetail. A missing Portfolio marks the fragment
     * invalid and leaves param unchanged. A type other than the two portfolio types adds no
     * selectedTab.
     */
    public void updateInfoWithPortfolio(HashMap entity){

        this.entity = new PortfolioDetail();

        Portfolio temp = (Portfolio)entity.get("counterInfo");

        if(temp == null)
            isInvalid = true;
        else{

            param = new HashMap<String,String>();
            param.put("countercode", temp.getCode());
            param.put("exchangecode", temp.getMkt());
            param.put("paymentType", temp.getPT());
            param.put("accountId", temp.getAcct());
            // The security type is looked up in local settings by counter code and market.
            param.put("security_type",LocalSettingsStore.getInstance().getSecurityType(temp.getCode(),temp.getMkt()));

            if("PortfolioUNRPL".equals(entity.get("type").toString()))
                param.put("selectedTab","PTAB");
            else if("PortfolioRPL".equals(entity.get("type").toString()))
                param.put("selectedTab","RPLTAB");

            isInvalid = false;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // The table shows 3 visible columns, the first of which stays fixed.
        layoutID = R.layout.fragment_portfoliodetail;

        viewID = "PortfolioDetail";
        numOfVisibleColumns = 3;
        numOfFixedColumn = 1;


        View vw = super.onCreateView(inflater, container, savedInstanceState);

        scrollLayout = (RelativeLayout) vw.findViewById(R.id.abstract_scroll_layout);

        ExpandableHeightGridView gridView = (ExpandableHeightGridView) vw.findViewById(R.id.portfoliodetail_grid);
        textView = (TextView) vw.findViewById(R.id.portfoliodetail_text);
        ImageButton refreshButton = (ImageButton) vw.findViewById(R.id.portfoliodetail_refresh);

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                queryForPortfolioDetail();
            }
        });
        List<Map<String, Object>> map = LocalSettingsStore.getInstance().getInfoDetailItems(SLPortfolioDetailViewController.class.getSimpleName());

        adapter = new DetailListAdapter(WatchListItem.getInstance().getAppContext(), map, R.layout.view_detail_item, entity);

        gridView.setAdapter(adapter);
        gridView.setExpanded(true);

        return vw;
    }

    @Override
    public void onResume(){

        super.onResume();
        // Re-queries on every resume, so returning to the screen always reloads.
        queryForPortfolioDetail();
    }


    /**
     * The "ROWS" array becomes one PortfolioSubDetail per element; these replace dataList. Every
     * other top-level key becomes a value on the header entity. Values are read with getString, so
     * numbers are stored as text.
     */
    @Override
    public void parseData(String data)
    {

        // A server error leaves the display as queryForPortfolioDetail cleared it.
        ServerError err = ServerError.parse(data);
        if (err != null) {
            return;
        }

        final List<Entity> rows = new ArrayList<Entity>();
        Entity temp = new PortfolioDetail();
        try
        {
            JSONObject jObject = new JSONObject(data);
            Iterator<?> keys = jObject.keys();
            String key;

            // Read JSON
            while( keys.hasNext())
            {
                key = (String)keys.next();
                if(key.equals("ROWS")){

                    JSONArray  array = jObject.getJSONArray(key);

                    for(int i=0; i < array.length(); i++){
                        // sub record json

                        JSONObject obj = array.getJSONObject(i);

                        Iterator<?> keys2 = obj.keys();
                        String key2;
                        Entity subTemp = new PortfolioSubDetail();
                        // Each row is added before its fields are filled, so a JSON error partway
                        // through leaves a partial list that the catch then discards.
                        rows.add(subTemp);
                        // Read sub record JSON
                        while(keys2.hasNext())
                        {
                            key2 = (String)keys2.next();
                            subTemp.setValue(key2, obj.getString(key2));

                        }

                    }
                }else{
                    temp.setValue(key, jObject.getString(key));
                }
            }

        } catch (JSONException e)
        {
            // Any JSON error drops everything parsed so far, leaving an empty header and no rows.
            temp = new PortfolioDetail();
            rows.clear();

        }
        final Entity result = temp;
        // parseData runs on the worker handler, so the adapter and table are updated on the main
        // thread. updateHeight comes after dataList is refilled because it sizes the layout from
        // the row count.
        WatchListItem.getMainHandler().post(new Runnable() {
            public void run() {

                adapter.currentEntity = result;
                adapter.notifyDataSetChanged();
                dataList.clear();
                dataList.addAll(rows);
                reloadTable();
                updateHeader();
                updateHeight();
            }
        });
    }

    /**
     * Tapping a row does nothing.
     */
    @Override
    protected void selectRow(int idx){

    }



}
