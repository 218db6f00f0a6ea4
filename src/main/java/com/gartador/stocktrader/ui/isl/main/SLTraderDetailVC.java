/*
 * Shows one trader's contact details for an account chosen in a popup spinner, in a grid backed by
 * a DetailListAdapter. queryForTraderDetail runs on the main handler and sends an HTTP request
 * with the selected account. On a response that arrives while the fragment is visible, it hands
 * parsing to the worker handler. parseData turns the JSON into a TraderDetails and posts it back
 * to the main handler, where it becomes entity and a copy goes to the adapter. A query runs on
 * each resume, account pick and refresh tap, and when a menu fragment is added with no cached
 * data; otherwise the menu fragment parses the cached data.
 */
package com.gartador.stocktrader.ui.isl.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.ui.entity.TraderDetails;
import com.gartador.stocktrader.ui.utils.PopupSpinner;
import com.gartador.stocktrader.user.UserInfo;

import app.core.Trading;
import app.core.WatchListItem;
import app.core.OrderLookup;
import app.network.HttpController;
import app.network.ResponseCallback;
import app.core.db.LocalSettingsStore;
import app.ui.table.DetailListAdapter;
import app.ui.table.MenuContainerFragment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sg.com.utrade.androidapp.R;

public class SLTraderDetailVC extends MenuContainerFragment
{
    //fields
    protected ArrayList<TraderDetails> traderDetailsList = new ArrayList<>();
    protected ImageButton buttonReferesh;
    /**
     * Cached response text; onStop clears it, so the next addToContainerFragment call queries the
     * server again.
     */
    protected String data;
    /**
     * Latest parsed details; it starts empty each time the view is created, and later updates give
     * the adapter a copy.
     */
    protected TraderDetails entity;
    protected PopupSpinner popoverAccount;
    public DetailListAdapter adapter;

    public SLTraderDetailVC()
    {
        TAG = "TR Details";
    }


    @Override
    protected void addToContainerFragment(Integer currentIndex)
    {
        super.addToContainerFragment(currentIndex);

        if (data == null)
        {
            queryForTraderDetail();
            return;
        }
        else
        {
            showLoadingSpinner();
            try
            {
                // "String".getClass() is String.class, so this finds a public parseData(String) on
                // the menu fragment, inherited ones included. Any failure, such as a missing
                // method or an exception inside it, is printed and swallowed, and the spinner is
                // hidden regardless.
                Method parseData = currentMenuFragment.getClass().getMethod("parseData", "String".getClass());
                parseData.invoke(currentMenuFragment, data);

            } catch (Exception e)
            {
                e.printStackTrace();
            }


            hideLoadingSpinner();
            return;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        layoutID = R.layout.fragment_traderdetails;
        View v =  super.onCreateView(inflater, container, savedInstanceState);

        entity = new TraderDetails();

        GridView gridTraderDetails = (GridView)v.findViewById(R.id.trader_details_grid);
        buttonReferesh = (ImageButton)v.findViewById(R.id.refresh_acct_btn);

        // Account IDs are copied in list order, so a spinner index maps to the same position in
        // the UserInfo list.
        List<UserInfo> userInfoList = setupAccountList();
        String[] accountList = new String[userInfoList.size()];

        for(int i = 0; i  < userInfoList.size(); i++)
        {
            accountList[i] = userInfoList.get(i).getUserId();
        }
        popoverAccount =  new PopupSpinner((ToggleButton)v.findViewById(R.id.account_toggle_button),accountList, PopupSpinner.PopupDirection.Down);
        // Picking an account queries again on the main handler with the newly selected account.
        popoverAccount.setOnSelectListener(new PopupSpinner.OnSelectAction()
        {
            public void DoAction(int paramInt)
            {

                WatchListItem.getMainHandler().post(new Runnable()
                {
                    public void run()
                    {
                        queryForTraderDetail();
                    }
                });
            }
        });


        // Detail items are looked up under the simple class name, "SLTraderDetailVC".
        List<Map<String, Object>> detailsItems = LocalSettingsStore.getInstance().getInfoDetailItems(SLTraderDetailVC.class.getSimpleName());
        adapter = new DetailListAdapter(WatchListItem.getInstance().getAppContext(), detailsItems, R.layout.view_detail_item, entity);
        gridTraderDetails.setAdapter(adapter);

        adapter.notifyDataSetChanged();

        buttonReferesh.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View paramAnonymousView)
            {
                queryForTraderDetail();
            }
        });

        return v;
    }

    private void queryForTraderDetail()
    {

        WatchListItem.getMainHandler().post(new Runnable()
        {
            public void run()
            {
                // While the request is pending, the grid is redrawn from a copy of the last shown
                // details.
                adapter.currentEntity = new TraderDetails(entity);
                adapter.notifyDataSetChanged();
                showLoadingSpinner();
                String account = popoverAccount.getSelectedItem();
                Map <String, String> params = new HashMap<>();
                params.put("acct", account);
                HttpController.getInstance().sendRequest(Trading.trDetailsUrl, new ResponseCallback()
                {
                    protected void run(final String data)
                    {
                        // A response that arrives while the fragment is hidden is dropped without
                        // hiding the spinner. The spinner is hidden as soon as parsing is queued
                        // on the worker, before the details change.
                        if (!isVisible())
                            return;

                        WatchListItem.getWorkerHandler().post(new Runnable()
                        {
                            public void run()
                            {
                                parseData(data);
                            }
                        });
                        hideLoadingSpinner();
                    }
                }, new ResponseCallback()
                {
                    // Errors only hide the spinner, and only while the fragment is visible; the
                    // grid keeps what it showed.
                    protected void run(String errorMsg)
                    {
                        if (!isVisible())
                            return;
                        hideLoadingSpinner();
                    }
                }, params, null, WatchListItem.getMainHandler());
            }
        });

    }

    @Override
    public void onResume()
    {
        super.onResume();
        queryForTraderDetail();

    }

    @Override
    public void onStop() {
        data = null;
        super.onStop();

    }

    public void parseData(String data)
    {
        // A response that ServerError.parse recognises as an error is ignored.
        if (ServerError.parse(data) != null) return;

        final ArrayList<TraderDetails> parsedList = parseTRDetail(data);

        // The list is empty only when the text is not a JSON object, because parseTRDetail adds
        // its entry only after the JSONObject is built.
        if(parsedList.size()==0)

            return;

        WatchListItem.getMainHandler().post(new Runnable() {
            @Override
            public void run() {

                // Only the first parsed entry is shown. Each response uses its own parsed list.
                entity = parsedList.get(0);
                adapter.currentEntity = new TraderDetails(entity);
                adapter.notifyDataSetChanged();
            }

        });

    }

    /**
     * Reads five known keys into one TraderDetails; unknown keys and null values are skipped, and
     * getString turns non-string values into text. For {"code":"T1","name":null,"x":5}, the result
     * has trader code "T1", no name set, and "x" ignored.
     */
    private ArrayList<TraderDetails> parseTRDetail(String data)
    {
        ArrayList <TraderDetails> traderDetailsList = new ArrayList<>();

        try
        {
            JSONObject trDetailObj = new JSONObject(data);
            Iterator<String> iterKey = trDetailObj.keys();
            TraderDetails traderDetails = new TraderDetails();
            traderDetailsList.add(traderDetails);

            while(iterKey.hasNext())
            {
                String key = iterKey.next();
                if(trDetailObj.isNull(key)) continue;
                switch(key)
                {
                    case "code":
                        traderDetails.setTraderCode(trDetailObj.getString(key));
                        break;
                    case "name":
                        traderDetails.setTraderName(trDetailObj.getString(key));
                        break;
                    case "tel":
                        traderDetails.setTraderOfficeTelNum(trDetailObj.getString(key));
                        break;
                    case "email":
                        traderDetails.setTraderEmail(trDetailObj.getString(key));
                        break;
                    case "mobile":
                        traderDetails.setTraderMobileNum(trDetailObj.getString(key));
                        break;
                }

            }

        }

        catch(JSONException e)
        {
            e.printStackTrace();
        }

        return traderDetailsList;

    }

    /**
     * Copies the accounts from OrderLookup into a new list, in the same order.
     */
    protected List<UserInfo> setupAccountList()
    {
        List<UserInfo> mAccountList = OrderLookup.getInstance().getAccounts();
        List<UserInfo> accountList = new ArrayList();
        Iterator localIterator = mAccountList.iterator();

        while(localIterator.hasNext())
        {
            UserInfo userInfo = (UserInfo)localIterator.next();
            accountList.add(userInfo);
        }

        return accountList;
    }
}
