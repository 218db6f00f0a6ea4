/*
 * Hosts the dashboard: a greeting with the server ID, message, search and logout buttons, and up
 * to four child fragments. On each start it rebuilds the list of four container ids. Then, 100 ms
 * later on the WatchListItem main handler, it reads the menus stored for this view's viewID,
 * creates each menu's fragment by class name through reflection, and places the i-th fragment in
 * the i-th container. The message and search buttons act through local broadcasts, while logout
 * asks for confirmation first.
 */
package com.gartador.stocktrader.ui.isl.main;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.core.LanguageManager;
import app.core.WatchListItem;
import app.core.db.LocalSettingsStore;
import app.ui.table.BaseFragment;

import com.gartador.stocktrader.ui.entity.Menu;
import com.gartador.stocktrader.ui.utils.AlertViewDialog;
import com.gartador.stocktrader.ui.utils.AutoResizeTextView;
import com.gartador.stocktrader.user.SLEnvironment;

import java.util.ArrayList;

import sg.com.utrade.androidapp.R;

public class SLDashboardContainer extends BaseFragment {

    private AutoResizeTextView textGreeting;
    /**
     * Order matters, because the i-th stored menu is placed in the i-th id of this list.
     */
    protected ArrayList<Integer> containerIdList;

    private View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent;
            switch (view.getId()) {
                // Logout runs only after the yes button is pressed. The Runnable is passed with
                // WatchListItem's worker handler and casts the current activity to Login, so that
                // activity must be a Login.
                case R.id.dashboard_button_logout: AlertViewDialog.getInstance().showTwoButtons(LanguageManager.getInstance().translate("LOGOUT_CONFIRM"),
                                                                                                     WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_no),null, null,
                                                                                                     WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_yes),
                                                                                                     new Runnable() {
                                                                                                         @Override
                                                                                                         public void run() {
                                                                                                             ((Login)WatchListItem.getInstance().getActivity()).startDoingLogout();
                                                                                                         }
                                                                                                     }, WatchListItem.getWorkerHandler());
                    break;
                // The initialized flag is cleared before the show-view broadcast goes out. The
                // view to show is chosen by the "viewId" extra.
                case R.id.dashboard_button_msg: WatchListItem.getInstance().setInitialized(false);
                                                intent = new Intent("sg.com.sollab.mobile.view.show");
                                                intent.putExtra("viewId","73");
                                                LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(intent);
                    break;
                // Search only asks the menubar to show, through a local broadcast. Ids other than
                // these three buttons fall through and are ignored.
                case R.id.dashboard_button_search: intent = new Intent("sg.com.sollab.mobile.menubar.show");
                                                   LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(intent);
                    break;
            }
        }
    };

    public SLDashboardContainer() {
        super();
        TAG = "SLDashboard Container";
    }

    /**
     * Each fragment is created through its public no-argument constructor from this package. It is
     * swapped into its container with the index as its tag and committed at once by
     * executePendingTransactions. Any exception is logged and that menu is skipped while the rest
     * still load. Examples are an unknown class, a class that is not a BaseFragment, or a fifth
     * menu with no container, which throws IndexOutOfBoundsException.
     */
    private void loadingSubFragments(ArrayList<Integer> containerIdList) {
        ArrayList<Menu> submenus = LocalSettingsStore.getInstance().getViewMenus(viewID);

        if (submenus.size() > 0) {
            for (int i = 0; i < submenus.size(); i++) {
                String className = LocalSettingsStore.getInstance().getViewClassName(submenus.get(i).getMenuID());
                BaseFragment frag;
                try {
                    Class<?> clazz = Class.forName("com.gartador.stocktrader.ui.isl.main" + "." + className);
                    frag = (BaseFragment) clazz.getConstructor().newInstance();
                    // replace removes whatever fragment the container held, so reloading on every
                    // start does not stack children.
                    getChildFragmentManager().beginTransaction().replace(containerIdList.get(i), frag, Integer.toString(i)).commit();
                    getChildFragmentManager().executePendingTransactions();

                } catch (Exception e) {
                    Log.d(TAG, "loadingSubFragments: Fragment does not exist");
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Chained assignment: progressBarContainer and layoutID both get the dashboard layout id
        // before super.onCreateView runs.
        progressBarContainer = layoutID = R.layout.fragment_dashboard_container;

        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        textGreeting = (AutoResizeTextView) rootView.findViewById(R.id.dashboard_label_greeting);
        ImageButton imgBtnMsg = (ImageButton) rootView.findViewById(R.id.dashboard_button_msg);
        ImageButton imgBtnSearch = (ImageButton) rootView.findViewById(R.id.dashboard_button_search);
        ImageButton imgBtnLogout = (ImageButton) rootView.findViewById(R.id.dashboard_button_logout);

        // The greeting text shrinks to fit the width, starting from at most the text_20 size.
        textGreeting.setMaxTextSize(getResources().getDimensionPixelSize(R.dimen.text_20));
        textGreeting.setAdjustSizeToFitWidth(true);

        imgBtnMsg.setOnClickListener(mListener);
        imgBtnSearch.setOnClickListener(mListener);
        imgBtnLogout.setOnClickListener(mListener);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        String greeting = getResources().getString(R.string.DASHBOARD_CONTAINER_GREETING_TEXT);

        // Rebuilt on every start from the string resource followed directly by the server ID, with
        // no separator added.
        textGreeting.setText(greeting + SLEnvironment.getInstance().getUserSettings().getServerId());

        containerIdList = new ArrayList<>();
        containerIdList.add(0, R.id.dashboard_unreal_container);
        containerIdList.add(1, R.id.dashboard_port_container);
        containerIdList.add(2, R.id.dashboard_wl_container);
        containerIdList.add(3, R.id.dashboard_in_container);

        // Loading runs 100 ms after onStart returns, on the main handler, using the list built
        // just above.
        WatchListItem.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingSubFragments(containerIdList);
            }
        }, 100);
    }
}
