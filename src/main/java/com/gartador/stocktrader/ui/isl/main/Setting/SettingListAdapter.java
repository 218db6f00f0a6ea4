/*
 * Backs the settings screen's ListView with one row per menu key, where an empty key draws a grey
 * separator row. Tapping a row swaps the same ListView over to a per-setting option adapter, and
 * each option listener writes the pick to SLEnvironment and puts this adapter back through
 * mAdapter. The Apply row reloads the counter caches after a confirmation. The fingerprint row
 * starts a chain of calls: terms page, fetch of end-to-end data, encryption of the token through
 * TouchIdManager, then a register or unregister request. regDupDetected carries a
 * duplicate-registration answer into the next register request.
 */
package com.gartador.stocktrader.ui.isl.main.Setting;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.ui.entity.Menu;
import com.gartador.stocktrader.ui.entity.SLMap;
import com.gartador.stocktrader.ui.utils.AlertViewDialog;
import com.gartador.stocktrader.ui.utils.Callback;
import com.gartador.stocktrader.ui.utils.LoadSpinnerDialog;
import com.gartador.stocktrader.ui.utils.TermsConditionView;
import com.gartador.stocktrader.user.SLEnvironment;

import app.core.Trading;
import app.core.CounterCache;
import app.core.LanguageManager;
import app.core.WatchListItem;
import app.core.Utility;
import app.core.db.LocalSettingsStore;
import app.network.HttpController;
import app.network.ResponseCallback;
import app.secure.TouchIdManager;
import app.secure.TouchIdManagerProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sg.com.utrade.androidapp.R;

/**
 * Items are the raw menu keys; getView translates them for display and picks each row's controls
 * and behaviour by position, so the order in mSettingMenu is fixed.
 */
public class SettingListAdapter extends BaseAdapter{
	
	/**
	 * The one ListView whose adapter is swapped between this menu and the option sub-lists.
	 */
	private ListView				mListView;
	/**
	 * Header and footer views are passed only to the fingerprint option adapter, which takes its
	 * first child out of view.
	 */
	private RelativeLayout 			mheaderView;
	private RelativeLayout 			mfooterView;
	
	/**
	 * Keys by position: 0 home view, 1 separator or fingerprint, 2 language, 3 separator, 4 cache
	 * reload, 5 counter search, 6 radio toggle, 7 separator, 8 table selection style.
	 */
	private ArrayList<String> 		mSettingMenu;
	
	/**
	 * Option adapters for the home, search and table-style rows are rebuilt on every tap; the
	 * language and fingerprint ones are built once and reused.
	 */
	private OptionAdapter mHomeViewAdapter;
	private OptionAdapter mLanguageAdapter;
	private OptionAdapterForTouchID mConfigureTouchidAdapter;
	private OptionAdapter mCounterSearchAdapter;
	private OptionAdapter mTableSelectionStyleAdapter;
	private OptionAdapter mTableAppearanceAdapter;
	
	/**
	 * Holds the outer instance for the anonymous listeners, where `this` would mean the listener
	 * itself; they pass it to setAdapter to return to the main menu.
	 */
	public SettingListAdapter mAdapter;
	
	/**
	 * Set when the server reports a duplicate registration, so the next register request sends
	 * "act" = "Y"; every cancel, reset or sent request clears it.
	 */
	private boolean regDupDetected = false;
	
	public SettingListAdapter(ListView listView, RelativeLayout header, RelativeLayout footer)
    {
		mListView = listView;
		mheaderView = header;
		mfooterView = footer;

		// The empty strings are separator slots; slot 1 stays a separator unless the fingerprint
		// check below replaces it.
		mSettingMenu = new ArrayList<>(Arrays.asList("S_TBL_HOME", "", "S_TBL_LANG", "", "S_TBL_F5", "S_TBL_SEARCH",
				"S_TBL_MDEPTH", "", "S_TBL_TBLSEL"));
		// Check TouchID
		if (SLEnvironment.getInstance().getUserSettings().getTouchIdSetting() != null && !SLEnvironment.getInstance().getUserSettings().getTouchIdSetting().equals("N")) { 
			// The fingerprint row appears only if the user setting is non-null and not "N", the
			// hardware is supported, and either Trading.isFeatureBlocked is set or isNotRooted()
			// returns "YES".
			if (TouchIdManagerProvider.getInstance().getManager().isHardwareSupported() &&
					(Trading.isFeatureBlocked || Utility.getInstance().isNotRooted().equals("YES"))) {
				// Support TouchID
				mSettingMenu.set(1, "S_TBL_TOUCHID");
			}
		}
        // Assigned before setAdapter so the field is ready for any listener created while the list
        // draws.
        mAdapter = this;
		listView.setAdapter(this);
    }
	
	@Override
	public int getCount() {
		 return mSettingMenu.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		return mSettingMenu.get(position);
	}

	/**
	 * A new row is inflated on every call and the recycled view is not used, so the visibility
	 * changes and listeners below always start from the layout's defaults.
	 */
	@Override
	public View getView(final int position, View view, ViewGroup parent) {

		view = LayoutInflater.from(WatchListItem.getInstance().getAppContext()).inflate(R.layout.view_setting_item, parent ,false);
		RelativeLayout viewItem = (RelativeLayout) view;
		
        TextView title = (TextView) viewItem.findViewById(R.id.text_setting_item);
        title.setTextAppearance(WatchListItem.getInstance().getAppContext(), R.style.ThemeTypeTableDropdownRow);

		TextView value = (TextView) viewItem.findViewById(R.id.text_sub_setting_item);
		value.setTextAppearance(WatchListItem.getInstance().getAppContext(), R.style.ThemeTypeTableSubFid);
		
        // Separator keys lose all children and keep only a grey background, so none of the title
        // or option handling below runs for them.
        if(mSettingMenu.get(position).isEmpty())
        {
        	viewItem.removeAllViews();
        	viewItem.setBackgroundResource(R.color.colorDGrey);
        	
        	return viewItem;
        }
        else {
        	viewItem.setBackgroundResource(R.color.colorF);
        }

        title.setText(LanguageManager.getInstance().translate(mSettingMenu.get(position)));

        // Rows that show a current-value text turn on the first two option children; row 4 shows
        // only its button and row 6 only its radio button.
        if(position == 0 || position == 1 || position == 2 || position == 5 || position == 8)
		{
			ViewGroup subElementList = (ViewGroup)viewItem.findViewById(R.id.option_setting_item);
			
			subElementList.getChildAt(0).setVisibility(View.VISIBLE);
			subElementList.getChildAt(1).setVisibility(View.VISIBLE);
		}
		else if(position == 4)
		{
			ViewGroup subElementList = (ViewGroup)viewItem.findViewById(R.id.option_setting_item);
			subElementList.getChildAt(2).setVisibility(View.VISIBLE);
		}
        else if(position == 6)
        {
            viewItem.findViewById(R.id.radio_setting_item).setVisibility(View.VISIBLE);
        }

		if (position == 0) {

			// Home choices come from the stored main menus, so the adapter is rebuilt on each tap
			// to reflect the current list and selection.
			viewItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mHomeViewAdapter = getHomeViewAdapter();
					mHomeViewAdapter.updateBackButton();
					mListView.setAdapter(mHomeViewAdapter);
				}
			});

			ViewGroup subElementList = (ViewGroup)viewItem.findViewById(R.id.option_setting_item);

			TextView homeStatus = (TextView) subElementList.getChildAt(0);
			homeStatus.setText(updateHomeText());
		}
		else if (position == 1 && !mSettingMenu.get(position).isEmpty()) {

			viewItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The first call builds mConfigureTouchidAdapter and returns ""; the return
					// value is not used here. This call must come before the two lines that
					// follow, because they use that field.
					updateConfigureTouchidText();
					mConfigureTouchidAdapter.updateBackButton();
					mListView.setAdapter(mConfigureTouchidAdapter);
				}
			});

			ViewGroup subElementList = (ViewGroup)viewItem.findViewById(R.id.option_setting_item);

			TextView touchIdStatus = (TextView) subElementList.getChildAt(0);
			// The row's status text comes from whether a token is stored, not from the adapter's
			// selection.
			touchIdStatus.setText(updateTouchIDText());
		}
		else if(position == 2)
		{
			viewItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    // The language adapter is created on the first tap only; its starting
                    // selection is the current language's position at that time, and index 0 if
                    // nothing matches.
                    if(mLanguageAdapter == null) {

                        final List<SLMap> languageList = LanguageManager.getInstance().getLanguageList();

                        int selectedIndex = 0;

                        for (int i = 0; i < languageList.size(); i++) {

                            if (languageList.get(i).getId().equals(SLEnvironment.getInstance().getCurrentLanguageID())) {
                                selectedIndex = i;
                                break;
                            }
                        }

                        ArrayList<String> optionName = new ArrayList<>();

                        for (SLMap item : languageList) {

                            // Option labels are the map values and ids are the map keys, so the
                            // picked position indexes both languageList and optionName the same
                            // way.
                            optionName.add((String) item.getValue());
                        }

                        mLanguageAdapter = new OptionAdapter(selectedIndex, mSettingMenu.get(2), optionName, new OptionAdapter.OnItemClickListener() {
                            @Override
                            public void onItemClick(int position) {

                                // The new language is stored first so that the rebuilt main list
                                // and the broadcast receivers read the new id.
                                SLEnvironment.getInstance().setLanguageID((String) languageList.get(position).getId());
                                mListView.setAdapter(mAdapter);

                                // A local broadcast tells in-process listeners for this action to
                                // refresh their bottom bar text.
                                Intent intent = new Intent("sg.com.sollab.mobile.bottombar.update");
                                LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(intent);

                                try
                                {
                                    if (false) {
                                        throw (JSONException) null;
                                    }
                                    // The API id of the new language is posted to
                                    // Trading.defaultLanguageUrl; neither response callback reads
                                    // the body.
                                    Map<String, String> params = new HashMap<>();
                                    params.put("language", SLEnvironment.getInstance().getCurrentLanguageApiID());

                                    HttpController.getInstance().sendRequest(
                                            Trading.defaultLanguageUrl,
                                            new ResponseCallback() {
                                                @Override
                                                protected void run(String responseString) {

                                                    WatchListItem.getWorkerHandler().post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                        }
                                                    });
                                                }
                                            },
                                            new ResponseCallback() {
                                                @Override
                                                protected void run(String responseString)
                                                {
                                                }
                                            },
                                            params,
                                            null,
                                            WatchListItem.getMainHandler()
                                    );
                                }
                                catch(JSONException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
					// Runs on every tap, including the first one that built the adapter above.
					mLanguageAdapter.updateBackButton();
					mListView.setAdapter(mLanguageAdapter);
				}
			});

			ViewGroup subElementList = (ViewGroup)viewItem.findViewById(R.id.option_setting_item);
			
			TextView included = (TextView)subElementList.getChildAt(0);
			// Shows the current language name; updateLanguageText uses the first entry when the id
			// is not found.
			included.setText(updateLanguageText());
		}
		else if(position == 4)
		{

			ViewGroup subElementList = (ViewGroup)viewItem.findViewById(R.id.option_setting_item);
			// The third option child is the Apply button, and this row's only clickable control.
			Button btn = (Button) subElementList.getChildAt(2);
			btn.setText(WatchListItem.getInstance().getAppContext().getResources().getString(R.string.S_B_APPLY));
			
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Asks for confirmation first; only the "yes" runnable reloads anything, and
					// the "no" button has no action.
					AlertViewDialog.getInstance().showTwoButtons(LanguageManager.getInstance().translate("RELOAD_CACHE_CONFIRM"),
							WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_yes), new Runnable() {
								@Override
								public void run() {
									// The confirm dialog is closed before the spinner opens, so
									// the two are not shown together.
									if (AlertViewDialog.getInstance().isShowing()) {
										AlertViewDialog.getInstance().dismissOnUiThread();
									}
									LoadSpinnerDialog.getInstance().showMessage(LanguageManager.getInstance().translate("RELOAD_CACHE_INFO"));
									// loadAllCaches reports through the callback with a Boolean:
									// true means the caches loaded.
									CounterCache.getInstance().loadAllCaches(new Callback() {
										@Override
										public Object doCallback(Object data) {
											boolean success = (boolean) data;
											// The spinner closes before any result alert, whatever
											// the outcome.
											LoadSpinnerDialog.getInstance().dismiss();
											if (success) {
												// A successful load still shows a different message
												// when isViewMenuUnique() is false, so success has
												// two possible texts.
												if (LocalSettingsStore.getInstance().isViewMenuUnique()) {
													AlertViewDialog.getInstance().showCenterButton(WatchListItem.getInstance().lookupMessage(LanguageManager.getInstance().translate("RELOAD_CACHE_SUCCESS")),
															"OK", null, WatchListItem.getMainHandler());
												} else {
													AlertViewDialog.getInstance().showCenterButton(WatchListItem.getInstance().lookupMessage(LanguageManager.getInstance().translate("RELOAD_CACHE_WL_SYNC_FAIL")),
															"OK", null, WatchListItem.getMainHandler());
												}
											} else {
												AlertViewDialog.getInstance().showCenterButton(WatchListItem.getInstance().lookupMessage(LanguageManager.getInstance().translate("RELOAD_CACHE_FAIL")),
														"OK", null, WatchListItem.getMainHandler());
											}
											return null;
										}
									});
								}
							}, null,
							WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_no), null, null);
				}
			});
		}
		else if(position == 5)
		{
			viewItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Rebuilt on each tap so the starting index matches the stored search action.
					mCounterSearchAdapter = getmCounterSearchAdapter();
					mCounterSearchAdapter.updateBackButton();
					mListView.setAdapter(mCounterSearchAdapter);
				}
			});

			ViewGroup subElementList = (ViewGroup)viewItem.findViewById(R.id.option_setting_item);

			TextView included = (TextView)subElementList.getChildAt(0);
			included.setText(updateCounterText());
		}
		else if(position == 6)
		{
            // The switch is a RadioButton; its on/off state is kept in the selected flag, because
            // clicking a radio button can only check it.
            final RadioButton checkBox = (RadioButton) viewItem.findViewById(R.id.radio_setting_item);

            // load user last option
            if(Boolean.valueOf(SLEnvironment.getInstance().isTradeThruMD()))
            {
                // performClick runs before the click listener is attached, so it only checks the
                // button and does not flip the stored setting. Attaching the listener first would
                // turn the saved "on" into "off" every time the row is drawn.
                checkBox.performClick();
                checkBox.setText(WatchListItem.getInstance().getAppContext().getResources().getString(R.string.S_CB_ON));
                checkBox.setSelected(true);
            }
            else
            {
                checkBox.setText(WatchListItem.getInstance().getAppContext().getResources().getString(R.string.S_CB_OFF));
                checkBox.setSelected(false);
            }

            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The current state is read from isSelected(), which this code sets; the
                    // radio's checked state follows it.
                    boolean isChecked = checkBox.isSelected();

                    if(isChecked)
                    {
                        // clearCheck on the parent RadioGroup is what unchecks the button on
                        // screen; setSelected alone leaves it checked. The parent must be a
                        // RadioGroup for that cast.
                        checkBox.setSelected(false);
                        checkBox.setText(WatchListItem.getInstance().getAppContext().getResources().getString(R.string.S_CB_OFF));
                        ((RadioGroup) checkBox.getParent()).clearCheck();
                        SLEnvironment.getInstance().setTradeThruMD(false);
                    }
                    else
                    {
                        checkBox.setSelected(true);
                        checkBox.setText(WatchListItem.getInstance().getAppContext().getResources().getString(R.string.S_CB_ON));
                        SLEnvironment.getInstance().setTradeThruMD(true);
                    }
                }
            });
		}
		else if(position == 8)
		{
			viewItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Rebuilt on each tap so the starting index matches the stored style string.
					mTableSelectionStyleAdapter = getTableSelectionStyleAdapter();
					mTableSelectionStyleAdapter.updateBackButton();
					mListView.setAdapter(mTableSelectionStyleAdapter);
				}
			});

			ViewGroup subElementList = (ViewGroup)viewItem.findViewById(R.id.option_setting_item);

			TextView included = (TextView)subElementList.getChildAt(0);
			included.setText(updateTableSelectionText());
		}
		return viewItem;
	}
	
	/**
	 * Scans every menu without stopping, so when ids repeat the last match wins; returns -1 when
	 * no menu id equals the stored initial view id.
	 */
	private int getHomeSelectedIndex(ArrayList<Menu> menus)
	{
		int option = -1;
		
		String curId = SLEnvironment.getInstance().getInitViewID();
		
		for(int i = 0; i < menus.size(); i++)
		{
			if(menus.get(i).getMenuID().equals(curId))
			{
				option = i;
			}
		}
		
		return option;
	}

	/**
	 * Labels and ids come from the same menu list, so the picked position maps straight to a menu
	 * id; a starting index of -1 means no option is preselected.
	 */
	private OptionAdapter getHomeViewAdapter()
	{
		final ArrayList<Menu> mainMenuList = LocalSettingsStore.getInstance().getMainMenus();
		
		ArrayList<String> optionName = new ArrayList<>();
		
		for(int i = 0; i < mainMenuList.size(); i++)
		{
			optionName.add(mainMenuList.get(i).getDescription());
		}
		
		return new OptionAdapter(getHomeSelectedIndex(mainMenuList), LanguageManager.getInstance().translate(mSettingMenu.get(0)), optionName, new OptionAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(int position) {
				SLEnvironment.getInstance().setInitViewID(mainMenuList.get(position).getMenuID());
				mListView.setAdapter(mAdapter);
			}
		});
	}
	
	/**
	 * The stored search action is a number kept as text: "0" picks option 0 and "1" picks option
	 * 1. A value that is not numeric makes Integer.valueOf throw NumberFormatException.
	 */
	private int getCounterSearchSelectedIndex()
	{
		String curIndex = SLEnvironment.getInstance().getCounterSearchAction();

		return Integer.valueOf(curIndex);
	}

	/**
	 * Option order sets the stored value: position 0 saves "0" and position 1 saves "1", via
	 * String.valueOf.
	 */
	private OptionAdapter getmCounterSearchAdapter()
	{
		ArrayList<String> optionName = new ArrayList<>();
		
		optionName.add(WatchListItem.getInstance().getAppContext().getResources().getString(R.string.S_SETTING_BS));
		optionName.add(WatchListItem.getInstance().getAppContext().getResources().getString(R.string.S_COUNTER_INFO));
		
		return new OptionAdapter(getCounterSearchSelectedIndex(), LanguageManager.getInstance().translate(mSettingMenu.get(5)), optionName, new OptionAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(int position) {

				SLEnvironment.getInstance().setCounterSearchAction(String.valueOf(position));
				mListView.setAdapter(mAdapter);
			}
		});
	}
	
	/**
	 * Maps the two-line flag to an option index: true gives 1, false gives 0, matching the option
	 * order in getTableAppearanceAdapter.
	 */
	private int getTableAppearanceSelectedIndex()
	{
		boolean curIndex = SLEnvironment.getInstance().isTwoLineTable();
	
		if(curIndex == true)
		{
			return 1;
		}
		else
		{
			return 0;
		}
	}

	private OptionAdapter getTableAppearanceAdapter()
	{
		ArrayList<String> optionName = new ArrayList<>();
		
		optionName.add(WatchListItem.getInstance().getAppContext().getResources().getString(R.string.S_CELL_ONE_ROW_LONG));
		optionName.add(WatchListItem.getInstance().getAppContext().getResources().getString(R.string.S_CELL_TWO_ROWS_LONG));
		
		// Picking position 1 stores two-line rows; any other position stores one-line rows.
		return new OptionAdapter(getTableAppearanceSelectedIndex(), LanguageManager.getInstance().translate(mSettingMenu.get(9)), optionName, new OptionAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(int position) {

				if (position == 1)
					SLEnvironment.getInstance().setTwoLineTable(true);
				else
					SLEnvironment.getInstance().setTwoLineTable(false);

				mListView.setAdapter(mAdapter);
			}
		});
	}
	
	/**
	 * The stored style is a resource string. An exact match with the popup-menu string gives 0,
	 * and anything else, including the counter-info string, gives 1.
	 */
	private int getTableSelectionStyleSelectedIndex()
	{
		String curIndex = SLEnvironment.getInstance().getTableSelectionStyle();
	
		if(curIndex.equals(WatchListItem.getInstance().getAppContext().getResources().getString(R.string.S_TBL_SELECT_POPUP_MENU)))
		{
			return 0;
		}
		else
		{
			return 1;
		}
	}

	/**
	 * Position 0 stores the popup-menu resource string and any other position stores the
	 * counter-info one, which getTableSelectionStyleSelectedIndex reads back as 0 and 1.
	 */
	private OptionAdapter getTableSelectionStyleAdapter()
	{
		ArrayList<String> optionName = new ArrayList<>();

		optionName.add(WatchListItem.getInstance().getAppContext().getResources().getString(R.string.S_OPEN_POPUP));
		optionName.add(WatchListItem.getInstance().getAppContext().getResources().getString(R.string.S_COUNTER_INFO_PANEL));
		
		return new OptionAdapter(getTableSelectionStyleSelectedIndex(), LanguageManager.getInstance().translate(mSettingMenu.get(8)), optionName, new OptionAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(int position) {

				if (position == 0)
					SLEnvironment.getInstance().setTableSelectionStyle(WatchListItem.getInstance().getAppContext().getResources().getString(R.string.S_TBL_SELECT_POPUP_MENU));
				else
					SLEnvironment.getInstance().setTableSelectionStyle(WatchListItem.getInstance().getAppContext().getResources().getString(R.string.S_TBL_SELECT_COUNTER_INFO));

				mListView.setAdapter(mAdapter);
			}
		});
	}
	
	/**
	 * Returns the description of the menu matching the initial view id, or "" when none matches,
	 * so the row never indexes with -1.
	 */
	public String updateHomeText() {

		ArrayList<Menu> menus = LocalSettingsStore.getInstance().getMainMenus();
		
		int index = getHomeSelectedIndex(menus);
		if (index < 0)
			return "";

		return menus.get(index).getDescription();
	}
	
	/**
	 * Only a stored action of "0" gives the first label; any other number gives the info label.
	 */
	public String updateCounterText()
	{
		if(getCounterSearchSelectedIndex() == 0)
		{
			return WatchListItem.getInstance().getAppContext().getResources().getString(R.string.S_SETTING_BS);
		}
		else
		{
			return WatchListItem.getInstance().getAppContext().getResources().getString(R.string.S_SETTING_INFO);
		}
	}
	
	/**
	 * Labels here are the short forms; the option list uses the long resource strings.
	 */
	public String updateTableAppearanceText()
	{
		if(getTableAppearanceSelectedIndex() == 1)
		{
			return WatchListItem.getInstance().getAppContext().getResources().getString(R.string.S_CELL_TWO_ROWS);
		}
		else
		{
			return WatchListItem.getInstance().getAppContext().getResources().getString(R.string.S_CELL_ONE_ROW);
		}
	}
	
	public String updateTableSelectionText()
	{
		if(getTableSelectionStyleSelectedIndex() == 0)
		{
			return WatchListItem.getInstance().getAppContext().getResources().getString(R.string.S_OPEN_POPUP);
		}
		else
		{
			return WatchListItem.getInstance().getAppContext().getResources().getString(R.string.S_COUNTER_INFO_PANEL);
		}
	}

	/**
	 * Returns the display name of the current language, falling back to the first entry when no id
	 * matches; the list must not be empty.
	 */
	private String updateLanguageText() {

		List<SLMap> languages = LanguageManager.getInstance().getLanguageList();
		int index = 0;

		for (int i = 0; i < languages.size(); i++) {

			SLMap curItem = languages.get(i);
			if (curItem.getId().equals(SLEnvironment.getInstance().getCurrentLanguageID())) {
				index = i;
				break;
			}
		}

		return (String)languages.get(index).getValue();
	}

	/**
	 * Reports enabled whenever the manager has a stored token, whatever the adapter currently
	 * shows as selected.
	 */
	public String updateTouchIDText() {

		if (TouchIdManagerProvider.getInstance().getManager().hasStoredToken())
			return WatchListItem.getInstance().getAppContext().getResources().getString(R.string.TOUCHID_ENABLED_STATUS);
		else
			return WatchListItem.getInstance().getAppContext().getResources().getString(R.string.TOUCHID_DISABLED_STATUS);
	}

	/**
	 * The terms view calls back by reflection, so onRejectTouchID and onAcceptTouchID must stay
	 * public, take no arguments and keep those names; otherwise getDeclaredMethod throws and the
	 * generic error alert appears.
	 */
	private void startRegisterTouchID() {
		try {
			TermsConditionView termsConditionView = new TermsConditionView(Trading.touchIdPageUrl,
					null,
					this.getClass().getDeclaredMethod("onRejectTouchID", null),
					this.getClass().getDeclaredMethod("onAcceptTouchID", null),
					this,
					WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_accept),
					WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_back));

			((ViewGroup) WatchListItem.getInstance().getActivity().findViewById(R.id.layout_main)).addView(termsConditionView);
		}
		catch (Exception e) {
			// On any failure while building or attaching the terms view, an alert is shown and its
			// OK button resyncs the option selection with the token state.
			AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("GENERIC_ERROR_MSG"),
					WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_ok),
					new Runnable() {
						@Override
						public void run() {
							AlertViewDialog.getInstance().dismissOnUiThread();
							updateTouchIDSelectedIndex();
						}
					},
					WatchListItem.getMainHandler());
		}
	}

	/**
	 * Declining the terms registers nothing and only moves the selection back to match the stored
	 * token.
	 */
	public void onRejectTouchID() {
		updateTouchIDSelectedIndex();
	}

	/**
	 * Accepting the terms opens a second prompt: Close cancels and Enable starts registration with
	 * enabledTouchID.
	 */
	public void onAcceptTouchID() {

		AlertViewDialog.getInstance().showTwoButtons(WatchListItem.getInstance().getAppContext().getResources().getString(R.string.TOUCHID_ALERT_MESSAGE),
				WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_close),
				new Runnable() {
					@Override
					public void run() {
						cancelTouchIDAction();
					}
				},
				WatchListItem.getMainHandler(),

				WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_enable),
				new Runnable() {
					@Override
					public void run() {
						enabledTouchID();
					}
				},
				WatchListItem.getMainHandler());
	}

	/**
	 * Option 0 is "enabled" and option 1 is "disabled", so a stored token selects 0. The adapter
	 * must already exist, which updateConfigureTouchidText ensures.
	 */
	private void updateTouchIDSelectedIndex()
	{
		TouchIdManager manager = TouchIdManagerProvider.getInstance().getManager();

		mConfigureTouchidAdapter.setSelectedIndex(manager.hasStoredToken() ? 0 : 1);
	}

	/**
	 * Closes the alert and drops any pending duplicate flag before resyncing, so a later attempt
	 * does not send "act" = "Y".
	 */
	private void cancelTouchIDAction() {
		AlertViewDialog.getInstance().dismissOnUiThread();
		regDupDetected = false;
		updateTouchIDSelectedIndex();
	}

	/**
	 * First of three network steps for registration: fetch end-to-end data, encrypt a new token
	 * with it, then send the register request. Every failure path ends in resetTouchID, which
	 * closes the spinner.
	 */
	private void enabledTouchID() {

		AlertViewDialog.getInstance().dismissOnUiThread();

		LoadSpinnerDialog.getInstance().showMessage(LanguageManager.getInstance().translate("LOADING_TOUCHID_ENABLE"));

		queryForTouchIDE2EData(new ResponseCallback() {
								   @Override
								   protected void run(String response) {

									   // Handle server error
									   ServerError error = ServerError.parse(response);

									   // An error-shaped response ends here without an alert of
									   // its own; resetTouchID only closes the spinner and resyncs
									   // the selection.
									   if (error != null) {
										   resetTouchID();
									   }
									   else { // E2E data received

										   try {
											   JSONObject e2eData = new JSONObject(response);
											   TouchIdManager touchIdManager = TouchIdManagerProvider.getInstance().getManager();
											   // The new token is built from the user's timeout
											   // seconds and user id, then encrypted asynchronously
											   // with the fetched data; the result comes back
											   // through the callback.
											   touchIdManager.encryptRequest(touchIdManager.generateToken(SLEnvironment.getInstance().getUserSettings().getTimeoutSeconds(),
													   SLEnvironment.getInstance().getUserSettings().getUserId()), e2eData, new Callback() {
												   @Override
												   public Object doCallback(Object data) {
													   Map<String, String> params = (Map<String, String>) data;
													   // A null map means encryption failed; a non-null map
													   // becomes the request body for registration.
													   if (params == null) {
														   AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("<E_TOUCHID_REG_FAILED>"),
																   WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_ok),
																   null, null);
														   resetTouchID();
													   }
													   else { // Data encrypted
														   queryForTouchIDRegistration(params);
													   }

													   return null;
												   }
											   });
										   } catch (Exception e) {
											   // Covers JSON parsing of the fetched data and any
											   // exception thrown while starting encryption.
											   AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("<E_TOUCHID_REG_FAILED>"),
													   WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_ok),
													   null, null);
											   resetTouchID();
										   }
									   }
								   }
							   },
				new ResponseCallback() {
					@Override
					protected void run(String error) {
						resetTouchID();
					}
				});

	}

	/**
	 * Same steps as enabledTouchID, except that the token already stored is encrypted and the
	 * final request unregisters it.
	 */
	private void disableTouchID() {

		AlertViewDialog.getInstance().dismissOnUiThread();

		LoadSpinnerDialog.getInstance().showMessage(LanguageManager.getInstance().translate("LOADING_TOUCHID_DISABLE"));

		queryForTouchIDE2EData(new ResponseCallback() {
								   @Override
								   protected void run(String response) {

									   // Handle server error
									   ServerError error = ServerError.parse(response);
									   if (error != null) {
										   resetTouchID();
									   }
									   else {
										   try {

											   JSONObject e2eData = new JSONObject(response);
											   // Encrypt json body
											   TouchIdManager touchIdManager = TouchIdManagerProvider.getInstance().getManager();
											   // Encrypts loadStoredToken() rather than generating
											   // a new one, so the server can identify which
											   // registration to remove.
											   touchIdManager.encryptRequest(touchIdManager.loadStoredToken(), e2eData, new Callback() {
												   @Override
												   public Object doCallback(Object data) {

													   Map<String, String> params = (Map<String, String>) data;
													   if (params == null) {
														   AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("<E_TOUCHID_UNREG_FAILED>"),
																   WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_ok),
																   null, null);
														   resetTouchID();
													   }
													   else { // Data encrypted
														   queryForTouchIDUnregistration(params);
													   }

													   return null;
												   }
											   });
										   } catch (Exception e) {
											   AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("<E_TOUCHID_UNREG_FAILED>"),
													   WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_ok),
													   null, null);
											   resetTouchID();
										   }
									   }
								   }
							   },
				new ResponseCallback() {
					@Override
					protected void run(String error) {
						resetTouchID();
					}
				});
	}

	/**
	 * Shared first step for registering and unregistering: an empty request to the end-to-end data
	 * URL whose raw response goes to the callback.
	 */
	private void queryForTouchIDE2EData(ResponseCallback callback, ResponseCallback errorCallback) {
		HttpController.getInstance().sendRequest(Trading.touchIdE2eDataUrl, callback, errorCallback, null, WatchListItem.getInstance().getActivity(), null);
	}

	/**
	 * Fills the encrypted parameter map in place with client details before posting it; the
	 * caller's map is changed.
	 */
	private void queryForTouchIDRegistration(Map<String, String> data) {

		LoadSpinnerDialog.getInstance().showMessage(LanguageManager.getInstance().translate("LOADING_DEFAULT"));

		// Attach client info
		data.put("mode", "R");
		// "mode" is set to "R" here, and queryForTouchIDUnregistration sets "U" on the same URL;
		// "at" is the app name.
		data.put("at", SLEnvironment.getInstance().getAppName());
		// The device type is the upper-cased brand, a dash, and the model; brand "abc" with model
		// "Z1" gives "ABC-Z1".
		data.put("dt", Build.BRAND.toUpperCase() + "-" + Build.MODEL);

		String deviceName = android.provider.Settings.System.getString(
				WatchListItem.getInstance().getAppContext().getContentResolver(),
				android.provider.Settings.Global.DEVICE_NAME);
		// When the system device name setting is not available, the brand-model string is used in
		// its place.
		if (deviceName == null)
			deviceName = Build.BRAND.toUpperCase() + "-" + Build.MODEL;
		// Base64.DEFAULT adds line breaks, so the trim below removes the trailing newline before
		// the name is sent.
		deviceName = Base64.encodeToString(deviceName.getBytes(), Base64.DEFAULT);
		data.put("dn", deviceName.trim());
		// Reads the duplicate flag and clears it at once, so "Y" goes out only on the one retry
		// after a duplicate answer.
		data.put("act", regDupDetected ? "Y" : "N");
		regDupDetected = false;
		// Send request to backend
		HttpController.getInstance().sendRequest(Trading.touchIdRegUrl,
				new ResponseCallback() {
					@Override
					protected void run(String responseString) {

						// Successful transport hands the body to receiveTouchIDRegistration, which
						// decides from the rc code whether registration worked.
						receiveTouchIDRegistration(responseString);
					}
				},
				new ResponseCallback() {
					@Override
					protected void run(String error) {
						resetTouchID();
					}
				}, data, null,
				WatchListItem.getMainHandler());
	}

	/**
	 * Needs no spinner change of its own, because disableTouchID's spinner stays open until
	 * resetTouchID closes it at the end.
	 */
	private void queryForTouchIDUnregistration(Map<String, String> data) {

		data.put("mode", "U");
		// Send request to backend
		HttpController.getInstance().sendRequest(Trading.touchIdRegUrl,
				new ResponseCallback() {
					@Override
					protected void run(String response) {

						// The result code defaults to failure and only moves to done when the
						// server says so or says the token is not found.
						String rc = "<E_TOUCHID_UNREG_FAILED>";
						String msg = null;
						ServerError error = ServerError.parseAndShow(response, false);
						if (error != null) {
							// A not-found error counts as unregistered, so the local token is
							// still deleted below. Any other error shows its message, unless an
							// alert is already open, and stops here.
							if (error.getErrorCode().equals("E_TOUCHID_NOTFOUND")) {
								rc = "<E_TOUCHID_UNREG_DONE>";
							}
							else {
								if (!AlertViewDialog.getInstance().isShowing()) {
									AlertViewDialog.getInstance().showCenterButton(error.getErrorMessage(),
											WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_ok),
											null, null);
								}
								resetTouchID();
								return;
							}
						}
						else {
							try {
								// A normal response may carry "rc" and "msg"; either may be
								// missing, and then the default stays.
								JSONObject res = new JSONObject(response);
								if (res.has("rc"))
									rc = res.getString("rc");

								if (res.has("msg"))
									msg = res.getString("msg");
							}
							catch (Exception e) {
								// A parse failure puts the general error text, with the exception
								// message inside its "(xxx)" slot, into rc; msg then takes that
								// text too.
								rc = LanguageManager.getInstance().translate("ERR_GENERAL").replace("(xxx)", "(" + e.getMessage() +")");
							}
						}


						// With no message, the code itself is translated and shown; for example
						// {"rc":"<E_TOUCHID_UNREG_DONE>"} shows that key's translation.
						if (msg == null) // Not given or not found
							msg = rc;

						// For handling
						if (rc.equals("<E_TOUCHID_UNREG_DONE>") && !TouchIdManagerProvider.getInstance().getManager().deleteStoredToken()) {
							// The server-side removal only counts if the local token is also
							// deleted; otherwise the failure text is shown.
							msg = "<E_TOUCHID_UNREG_FAILED>";
						}
						AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate(msg),
								WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_ok),
								null, null);
						// Every outcome ends by closing the spinner and resyncing the option with
						// whether a token remains.
						resetTouchID();
					}
				},
				new ResponseCallback() {
					@Override
					protected void run(String error) {
						resetTouchID();
					}
				},
				data, null,
				WatchListItem.getMainHandler());
	}

	/**
	 * Turns the registration response into one of three outcomes: done, duplicate, or any other
	 * code shown as a message. The spinner is closed at the end in all three.
	 */
	private void receiveTouchIDRegistration(String responseString) {

		ServerError error = ServerError.parse(responseString);

		// Without a server error, rc starts as the failure key and msg as null, so the JSON body
		// below may supply both.
		String rc = error != null ? error.getErrorCode() : "<E_TOUCHID_REG_FAILED>";
		String msg = error != null ? error.getErrorMessage() : null;
		if (msg == null) {
			// The body is read for rc and msg only when the error did not supply a message; if
			// parsing fails, the earlier values stay.
			try {
				JSONObject res = new JSONObject(responseString);

				if (res.has("rc"))
					rc = res.getString("rc");

				if (res.has("msg"))
					msg = res.getString("msg");
			} catch (Exception e) {}
		}

		if (msg == null) // Not given or not found
			msg = rc;

		// For handling
		if (rc.equals("<E_TOUCHID_REG_DONE>")) {

			// rc is changed to the failure key at this point, so that if saveToken returns false
			// the failure text is translated in place of the server message.
			rc = "<E_TOUCHID_REG_FAILED>";

			// Save registered token
			boolean result = TouchIdManagerProvider.getInstance().getManager().saveToken();
			// The local token is saved only after the server confirms; the alert's OK then runs
			// cancelTouchIDAction, which moves the selection to "enabled" once the token exists.
			msg = result ? LanguageManager.getInstance().translate(msg) : LanguageManager.getInstance().translate(rc);

			AlertViewDialog.getInstance().showCenterButton(msg, WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_ok),
					new Runnable() {
						@Override
						public void run() {
							cancelTouchIDAction();
						}
					}, null);
		} else if (rc.equals("<E_TOUCHID_REG_DUP>")) {
			// Set before asking, so choosing yes re-runs enabledTouchID and that request sends
			// "act" = "Y"; choosing no clears it through cancelTouchIDAction.
			regDupDetected = true;
			AlertViewDialog.getInstance().showTwoButtons(LanguageManager.getInstance().translate(msg),
					WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_no),
					new Runnable() {
						@Override
						public void run() {
							cancelTouchIDAction();
						}
					}, null,
					WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_yes),
					new Runnable() {
						@Override
						public void run() {
							enabledTouchID();
						}
					}, null);
		} else {
			// Any other code, including the default failure key, is translated and shown, and OK
			// resyncs the selection.
			AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate(msg),
					WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_ok),
					new Runnable() {
						@Override
						public void run() {
							cancelTouchIDAction();
						}
					}, null);
		}
		LoadSpinnerDialog.getInstance().dismiss();
	}

	/**
	 * Common ending for failed or finished calls: close the spinner, drop the duplicate flag, and
	 * match the selection to the token state.
	 */
	private void resetTouchID() {
		LoadSpinnerDialog.getInstance().dismiss();
		regDupDetected = false;
		updateTouchIDSelectedIndex();
	}

	/**
	 * The first call builds mConfigureTouchidAdapter, changes the shared header and footer, and
	 * returns ""; later calls return the enabled or disabled label from the token state.
	 */
	public String updateConfigureTouchidText() {

		final TouchIdManager touchIDManager = TouchIdManagerProvider.getInstance().getManager();

		if (mConfigureTouchidAdapter == null) {

			ArrayList<String> optionName = new ArrayList<>();

			optionName.add(WatchListItem.getInstance().getAppContext().getResources().getString(R.string.TOUCHID_ENABLED_STATUS));
			optionName.add(WatchListItem.getInstance().getAppContext().getResources().getString(R.string.TOUCHID_DISABLED_STATUS));

			// The starting selection follows the token: stored gives 0 (enabled), none gives 1
			// (disabled).
			mConfigureTouchidAdapter = new OptionAdapterForTouchID(
					touchIDManager.hasStoredToken() ? 0 : 1, // unregistered touchID is default
					LanguageManager.getInstance().translate(mSettingMenu.get(1)),
					optionName,
					new OptionAdapterForTouchID.OnItemClickListenerEx() {
						// A plain item click only returns to the main menu; the actual switch
						// happens in onItemClickEx.
						@Override
						public void onItemClick(int position) {
							mListView.setAdapter(mAdapter);
						}
						@Override
						public void onItemClickEx(int position) {
							// Only a real change does anything: enable with no token starts
							// registration, and disable with a token asks for confirmation.
							// Choosing the state already in effect does nothing.
							if ((position == 0) && !touchIDManager.hasStoredToken()) {
								// Inactive + enable option
								startRegisterTouchID();
							} else if ((position == 1) && touchIDManager.hasStoredToken()) {
								// Active + disable option
								AlertViewDialog.getInstance().showTwoButtons(LanguageManager.getInstance().translate("<E_TOUCHID_UNREG_CONF>"),
										WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_close),
										new Runnable() {
											@Override
											public void run() {
												cancelTouchIDAction();
											}
										}, WatchListItem.getMainHandler(),
										WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_disable),
										new Runnable() {
											@Override
											public void run() {
												disableTouchID();
											}
										}, WatchListItem.getMainHandler());
							}
						}
					},

					mheaderView, mfooterView, false);

			// The first child of the header and of the footer is removed from layout, and the
			// footer background is made transparent, once when the adapter is built. These views
			// are shared with that adapter.
			mheaderView.getChildAt(0).setVisibility(View.GONE);
			mfooterView.getChildAt(0).setVisibility(View.GONE);
			mfooterView.setBackgroundColor(Color.TRANSPARENT);
			return "";
		}
		// Later calls report the live token state, matching updateTouchIDText.
		if (touchIDManager.hasStoredToken()) {
			return WatchListItem.getInstance().getAppContext().getResources().getString(R.string.TOUCHID_ENABLED_STATUS);
		} else {
			return WatchListItem.getInstance().getAppContext().getResources().getString(R.string.TOUCHID_DISABLED_STATUS);

		}
	}
}
