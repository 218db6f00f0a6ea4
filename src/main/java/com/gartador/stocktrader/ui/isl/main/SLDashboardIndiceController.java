/*
 * Shows a dashboard card of market indices as swipeable pages of two, with tab indicators from a
 * TabLayout bound to the ViewPager. Each resume, configuration change or refresh tap resets the
 * page count and sends a request. The success callback hands the reply to a worker thread for
 * parseData, which fills datalist, pageCount and the page map. It then posts back to the main
 * thread to build the pager or show the no-data text. pageCount is written by both refreshView and
 * parseData and is read on the main thread to choose between pages and the no-data text.
 */
package com.gartador.stocktrader.ui.isl.main;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.ui.entity.Indice;

import app.core.Trading;
import app.core.WatchListItem;
import app.core.TooltipView;
import app.network.HttpController;
import app.network.ResponseCallback;
import app.ui.table.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.com.utrade.androidapp.R;

public class SLDashboardIndiceController extends BaseFragment {

    /**
     * Endpoint for the indices list; the request is sent with an empty parameter map.
     */
    protected String URL = Trading.globalIndicesUrl;
    private TooltipView tooltipManager;
    private ImageButton buttonRefresh;
    private TextView textViewNoData;
    private ViewPager mPager;
    private TabLayout mTabLayout;
    /**
     * All indices from the last parsed reply, in reply order, before they are split into pages.
     */
    private ArrayList<Indice> datalist;
    /**
     * Number of two-item pages; it is 0 after a reset or when the reply held no usable data, which
     * makes the success path show the no-data text.
     */
    private Integer pageCount = 0;
    /**
     * Maps the page index as a decimal string ("0", "1", ...) to that page's one or two indices;
     * setupViewPager looks pages up with String.valueOf of its loop index.
     */
    private HashMap<String, ArrayList<Indice>> indicesArrayCollection;
    private View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            switch (view.getId()) {
                case R.id.button_refresh: {
                    // Clear the current pages before reloading
                    mPager.setAdapter(null);
                    refreshView();

                    break;
                }

                default:
                    break;
            }
        }
    };

    public SLDashboardIndiceController() {
        TAG = "Dashboard Indice";
    }

    /**
     * Query for indice data and update to GUI.
     */
    private void queryForIndiceData() {
        // Left empty: the indices request carries no parameters.
        HashMap<String, String> reqDataMap = new HashMap<String, String>();

        // Show loading spinner
        showLoadingSpinner();

        // Send request
        HttpController.getInstance().sendRequest(
                URL,
                new ResponseCallback() {
                    @Override
                    protected void run(final String data) {
                        // A reply that arrives while the card is not visible is dropped before any
                        // parsing or view work.
                        if (!isVisible()) {
                            return;
                        }

                        // Parsing runs off the main thread and only the view changes below are
                        // posted back to the main handler, so pageCount is read after parseData
                        // has set it.
                        WatchListItem.getWorkerHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                // Parse data in worker thread
                                parseData(data);

                                WatchListItem.getMainHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A reply with 3 indices gives pageCount 2 and two pages
                                        // are built; an empty list, a server error or a JSON error
                                        // leaves it at the 0 set by refreshView.
                                        if (pageCount != 0) {
                                            setupViewPager();
                                        } else {
                                            textViewNoData.setVisibility(View.VISIBLE);
                                        }
                                        hideLoadingSpinner();
                                    }
                                });
                            }
                        });
                    }
                },
                new ResponseCallback() {
                    @Override
                    protected void run(String data) {
                        if (!isVisible()) {
                            return;
                        }

                        // On failure only the spinner is hidden; the no-data text stays hidden as
                        // refreshView left it, and the pager keeps whatever adapter it had.
                        hideLoadingSpinner();
                    }
                },
                reqDataMap,
                null,
                WatchListItem.getMainHandler()
        );
    }

    /**
     * This method is called to reload all data in view pager.
     */
    private void refreshView() {
        // Hide No Data View on refresh
        textViewNoData.setVisibility(View.GONE);

        // Reset pageCount
        pageCount = 0;

        // Repopulate view pager
        queryForIndiceData();
    }

    /**
     * Populate the parsed data in the view pager.
     */
    private void setupViewPager() {
        // The pages go into this card's child fragment manager; a reply read after another
        // activity took over (the launcher started a new login screen) builds none. The caller
        // still hides the spinner.
        if (getActivity() == WatchListItem.getInstance().getFragmentActivity()) {
            WatchListItem.getInstance().getFragmentActivity().getSupportFragmentManager();
            // Pages are child fragments of this card. Each one is given its slice of indices and
            // the pager's current width, then added in page order.
            SlidePageAdapter pagerAdapter = new SlidePageAdapter(getChildFragmentManager());
            for (int i = 0; i < pageCount; i++) {
                SLDashboardIndicePageController fragment = new SLDashboardIndicePageController();
                // The width is read from the pager when the reply lands, so a later width change
                // needs a rebuild; onConfigurationChanged does this through refreshView.
                fragment.setupIndiceView(indicesArrayCollection.get(String.valueOf(i)), (float) mPager.getWidth());
                pagerAdapter.addFragment(fragment);
            }

            // The built pages appear only from this call on; until then the pager shows its
            // previous adapter, or none after a refresh tap.
            mPager.setAdapter(pagerAdapter);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        // Pages are sized from the pager width at build time, so a configuration change reloads
        // and rebuilds them.
        refreshView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout id is set before the super call; the view that call returns is where every
        // control below is looked up.
        layoutID = R.layout.fragment_dashboard_indice_controller;
        View view = super.onCreateView(inflater, container, savedInstanceState);
        buttonRefresh = view.findViewById(R.id.button_refresh);
        buttonRefresh.setOnClickListener(mListener);

        // Setup tooltip view
        tooltipManager = new TooltipView("tooltiplist","");
        tooltipManager.setupView(view);

        textViewNoData = view.findViewById(R.id.indice_no_data);
        mPager = view.findViewById(R.id.indice_view_pager);
        mTabLayout = view.findViewById(R.id.indice_tab_layout);
        // With autoRefresh set to true, the tabs are rebuilt whenever the pager's adapter changes,
        // so each new set of pages gets matching indicator tabs.
        mTabLayout.setupWithViewPager(mPager, true);
        return view;
    }

    @Override
    public void onResume() {
        // Each resume starts a full reload through refreshView.
        super.onResume();

        // Refresh view
        refreshView();
    }

    public void parseData(String response) {
            JSONObject data = null;
            // A server error leaves datalist, pageCount and the page map untouched, so the page
            // count of 0 from the reset shows the no-data text.
            if (ServerError.parse(response) == null) {
                    try {
                        data = new JSONObject(response);
                        datalist = new ArrayList<>();
                        final JSONArray jsonData = data.getJSONArray("data");
                        for (int i = 0; i < jsonData.length(); i++) {
                            Indice indice = new Indice(jsonData.getJSONObject(i));
                            datalist.add(indice);
                        }

                        // Two indices per page
                        pageCount = datalist.size() / 2 + ((datalist.size() % 2 == 0) ? 0 : 1);
                        // pageCount is the ceiling of size/2: 5 indices give 2 + 1 = 3 pages.
                        HashMap<String, ArrayList<Indice>> pages = new HashMap<>();
                        ArrayList<Indice> list = new ArrayList<>();
                        for (int i = 0; i < datalist.size(); i++) {
                            // Items fill list two at a time. When a third arrives, the full pair
                            // is stored under key i/2 - 1 and list restarts with the new item.
                            // With 5 items, i=2 stores key 0, i=4 stores key 1, and the last-item
                            // check stores the fifth item under key 2.
                            if (list.size() < 2) {
                                list.add(datalist.get(i));
                            } else {
                                // A copy is stored because list is cleared and reused for the next
                                // page.
                                pages.put(String.valueOf(i / 2 - 1), (ArrayList<Indice>) list.clone());
                                list.clear();
                                list.add(datalist.get(i));
                            }

                            // The last item closes the open page, whether that page holds one or
                            // two items; i/2 is its page index, so i=3 gives key 1.
                            if (i == datalist.size() - 1) {
                                pages.put(String.valueOf(i / 2), (ArrayList<Indice>) list.clone());
                            }
                        }
                        // With no entries, pages stays empty and pageCount is 0, so nothing is
                        // looked up in it.
                        indicesArrayCollection = pages;
                    } catch (JSONException e) {
                        // A malformed reply is only logged; pageCount and the page map keep their
                        // earlier values.
                        Log.d(TAG, "Parsing Error");
                    }
                }
    }

    /**
     * Pager adapter over fragments built in advance; getItem returns the stored instance rather
     * than creating one, and with BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the page on screen is
     * resumed.
     */
    private class SlidePageAdapter extends FragmentStatePagerAdapter {
        List<Fragment> fragmentList = new ArrayList<>();

        public SlidePageAdapter(@NonNull FragmentManager fm) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        public void addFragment(Fragment fragment) {
            fragmentList.add(fragment);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return fragmentList.get(position);
        }
    }

}
