/*
 * Fragment for the settings screen. It inflates the settings layout through the base fragment,
 * finds the option list and the touch ID header and footer containers, and hands them to a
 * SettingListAdapter. On a configuration change it also resyncs the language manager with the new
 * configuration.
 */
package com.gartador.stocktrader.ui.isl.main.Setting;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import app.core.LanguageManager;
import app.ui.table.BaseFragment;

import sg.com.utrade.androidapp.R;

public class SettingsViewController extends BaseFragment {
    private ListView mListView;
    private SettingListAdapter mSettingListAdapter;
    private RelativeLayout mHeaderView;
    private RelativeLayout mFooterView;
    private ImageView mDividerImg;

        public SettingsViewController()
        {
            this.TAG = "Setting";
        }

        @Override
        public void onConfigurationChanged(Configuration configuration) {
            super.onConfigurationChanged(configuration);
            LanguageManager languageManager = LanguageManager.getInstance();
            // Keeps the app's language in step with the configuration after it changes.
            languageManager.syncLanguageWithConfig();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            // layoutID is set before the super call, and the view that call returns is then
            // searched for the list, header, footer and divider.
            this.layoutID = R.layout.view_settings;
            View view = super.onCreateView(inflater, container, savedInstanceState);

            mListView = (ListView) view.findViewById(R.id.listview_settings);

            mHeaderView = (RelativeLayout) view.findViewById(R.id.setting_touchid_header);
            mFooterView = (RelativeLayout) view.findViewById(R.id.setting_touchid_footer);
            mDividerImg = (ImageView) view.findViewById(R.id.setting_divider);

            // The adapter receives the list and both containers; the fragment keeps only a
            // reference to it.
            mSettingListAdapter = new SettingListAdapter(mListView,mHeaderView,mFooterView);

            return view;
        }
}
