/*
 * Shows margin values for one account: a grid of summary fields over a child table fragment, both
 * filled from the same server response. queryForData clears the child table, requests the margin
 * value URL for the account chosen in the popup, and on success hands the response to the child's
 * parseData and parseInfo by reflection. parseInfo writes into the entity shared with the grid
 * adapter, and the grid is then refreshed. The query runs when the child fragment is added, when
 * an account is picked and when refresh is tapped.
 */
package com.gartador.stocktrader.ui.isl.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ToggleButton;

import com.gartador.stocktrader.ui.entity.Entity;
import com.gartador.stocktrader.ui.entity.MarginVal;
import com.gartador.stocktrader.ui.utils.PopupSpinner;
import com.gartador.stocktrader.user.UserInfo;

import app.core.db.LocalSettingsStore;
import app.network.HttpController;
import app.network.ResponseCallback;
import app.ui.table.DetailListAdapter;
import app.ui.table.MenuContainerFragment;
import app.core.WatchListItem;
import app.core.OrderLookup;
import app.core.Trading;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sg.com.utrade.androidapp.R;

public class SLPortfolioMVContainer extends MenuContainerFragment {

    private PopupSpinner popoverAccount;
    private DetailListAdapter infoAdapter;
    /**
     * This single MarginVal is shared by the grid adapter and the child's parseInfo. It is filled
     * in place and then shown through notifyDataSetChanged.
     */
    private Entity entity;

    public SLPortfolioMVContainer() {
        TAG = "Margin Val Container";
        entity = new MarginVal();
    }

    @Override
    protected void addToContainerFragment(Integer index) {
        // The query runs after the child is added, so the reflective calls have a fragment to
        // target.
        super.addToContainerFragment(index);
        queryForData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutID = R.layout.fragment_marginval;
        fragmentContainerID = R.id.mv_container;

        View fragmentView = super.onCreateView(inflater, container, savedInstanceState);

        GridView infoGrid = (GridView) fragmentView.findViewById(R.id.mv_grid);
        // The grid's fields come from the local settings entry "SLPortfolioMVInfo".
        List<Map<String,Object>> detailItems = LocalSettingsStore.getInstance().getInfoDetailItems("SLPortfolioMVInfo");
        infoAdapter = new DetailListAdapter(WatchListItem.getInstance().getAppContext(), detailItems, R.layout.view_detail_item, entity);
        infoGrid.setAdapter(infoAdapter);

        List<UserInfo> userList = this.setupAccountList();

        // This popup has no "all" slot, so position i is account i and the selected item is a user
        // id.
        String[] accountListItems = new String[userList.size()];
        for (int i = 0; i < userList.size(); i++)
            accountListItems[i] = userList.get(i).getUserId();
        popoverAccount = new PopupSpinner((ToggleButton) fragmentView.findViewById(R.id.mv_button_acct), accountListItems, PopupSpinner.PopupDirection.Down);

        popoverAccount.setOnSelectListener(new PopupSpinner.OnSelectAction() {
            @Override
            public void DoAction(int Index) {
                WatchListItem.getMainHandler().post(new Runnable() {
                    public void run() {
                        queryForData();
                    }
                });
            }
        });

        (fragmentView.findViewById(R.id.mv_button_settings)).
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showChangeColumn();
                    }
                });

        (fragmentView.findViewById(R.id.mv_button_refresh)).
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        queryForData();
                    }
                });
        return fragmentView;
    }

    protected void queryForData() {
        this.showLoadingSpinner();

        try {
            // reload is looked up with getDeclaredMethod, so it must be declared on the child's
            // own class. Any failure here is ignored and the request still goes out.
            Method refreshMethod = currentMenuFragment.getClass().getDeclaredMethod("reload");
            refreshMethod.invoke(currentMenuFragment);
        } catch (Exception e) {
        }

        HashMap<String, String> params = new HashMap<String, String>();

        // The server receives the user id shown in the popup as selAcct.
        params.put("selAcct", popoverAccount.getSelectedItem());

        HttpController.getInstance().sendRequest(Trading.marginValUrl, new ResponseCallback() {
            @Override
            protected void run(String response) {
                // A response that arrives after the fragment is hidden is dropped, and the loading
                // spinner is left as it was.
                if (!isVisible())
                    return;

                try {
                    // "String".getClass() is String.class, so this looks for a public
                    // parseData(String) on the child.
                    Method parseMethod = currentMenuFragment.getClass().getMethod("parseData", "String".getClass());
                    parseMethod.invoke(currentMenuFragment, response);
                } catch (Exception ex) {
                }

                try {
                    Class[] classArray = new Class[]{String.class, Entity.class};
                    // parseInfo writes the "Info" values into the shared entity, and the grid is
                    // then redrawn from it.
                    Method infoMethod = currentMenuFragment.getClass().getDeclaredMethod("parseInfo", classArray);
                    infoMethod.invoke(currentMenuFragment, response, entity);

                    if (entity != null)
                        infoAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                }
                hideLoadingSpinner();
            }
        }, new ResponseCallback() {
            @Override
            protected void run(String response) {
                if (!isVisible())
                    return;
                // On failure the spinner is hidden and the existing table and grid are left
                // unchanged.
                hideLoadingSpinner();
            }
        }, params, null, WatchListItem.getMainHandler());
    }

    protected List<UserInfo> setupAccountList() {
        // Returns a new list holding every account from OrderLookup, in the same order.
        List<UserInfo> userInfoList = OrderLookup.getInstance().getAccounts();
        List<UserInfo> accountListOnly = new ArrayList<UserInfo>();

        for (UserInfo userInfo : userInfoList)
            accountListOnly.add(userInfo);
        return accountListOnly;
    }

}
