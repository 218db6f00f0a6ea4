/*
 * Runs the e-contract screen: a container fragment that owns a filter overlay and passes queries
 * on to whichever child menu fragment is current. On creation it builds the filter with Search,
 * Cancel and Back handlers, starts loading the statement-type list from the server, and opens the
 * overlay at once. Queries reach the child by reflection, so the child must expose public methods
 * queryForEContractsWithFilter(HashMap) and goPagination(Integer). While resumed it listens for
 * local broadcasts that show or hide the paging controls or trigger a reload. The selected state
 * of buttonSearch records whether a user search is in force, and the filter's cacheLastSearch
 * holds that search's parameters.
 */
package com.gartador.stocktrader.ui.isl.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.ui.entity.EContractFilter;
import com.gartador.stocktrader.ui.entity.Entity;
import com.gartador.stocktrader.ui.utils.AlertViewDialog;

import app.network.HttpController;
import app.network.ResponseCallback;
import app.ui.table.MenuContainerFragment;
import app.core.WatchListItem;
import app.core.LanguageManager;
import app.core.Trading;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import sg.com.utrade.androidapp.R;

public class SLeContractsContainer extends MenuContainerFragment {

	/**
	 * Filter overlay, added to and removed from the activity's layout_main view rather than to
	 * this fragment's own layout.
	 */
	protected SLeContractsFilter econtractsFilter;
	private ImageButton buttonSearch;
	private ImageButton buttonRefresh;

	/* Pagination - Start */
	private ImageButton buttonFirst; 
	private ImageButton buttonPrev;
	private ImageButton buttonNext; 
	private ImageButton buttonLast;
	private TextView labelPageNumber;

	private Button buttonNote;
	/* Pagination - End */

	private BroadcastReceiver showHidePagination = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {
			WatchListItem.getMainHandler().post(new Runnable() {
				@Override
				public void run() {
					// Extras read here: "data" chooses show or hide (defaults to hide), "page"
					// defaults to 1, and "last" defaults to false.
					if ( intent.getBooleanExtra("data", false) ) {						
						showPagination(intent.getIntExtra("page", 1), 
								intent.getBooleanExtra("last", false));						
					} else {
						hidePagination();						
					}
				}
			});
		}
	};
	
	/**
	 * Any broadcast it receives reloads the table, either with the default filter or by repeating
	 * the active search.
	 */
	private BroadcastReceiver selectClientReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateMenuContent();
        }
    };

	public SLeContractsContainer() {
		super();		
		TAG = "E-Contracts Container";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup fragmentViewGroup,
			Bundle savedInstanceState) {
		// Both IDs are assigned before super.onCreateView, the call that produces the view used
		// below.
		layoutID = R.layout.fragment_sl_econtracts_container;
		fragmentContainerID = R.id.econtracts_layout_fragmentcontainer;
		View view = super.onCreateView(inflater, fragmentViewGroup, savedInstanceState);

		buttonSearch = (ImageButton) view.findViewById(R.id.econtracts_btn_search);
		buttonRefresh = (ImageButton) view.findViewById(R.id.econtracts_btn_refresh);
		// Filter
		econtractsFilter = new SLeContractsFilter(
				new View.OnClickListener() { //Search
			public void onClick(View view) {
				// The overlay is removed even when startFiltering rejects the input and only shows
				// an alert.
				startFiltering();
				((ViewGroup)(WatchListItem.getInstance().getActivity().findViewById(R.id.layout_main))).removeView(econtractsFilter);
			}
		}, new View.OnClickListener() {//Cancel
	
			public void onClick(View view) {
				// Cancel drops the user search, so the table goes back to the filter's default
				// parameters and buttonSearch is no longer marked active.
				econtractsFilter.resetFilter();
				buttonSearch.setSelected(false);
				updateTableContent(econtractsFilter.setupDefaultParam());
				((ViewGroup)(WatchListItem.getInstance().getActivity().findViewById(R.id.layout_main))).removeView(econtractsFilter);
			}
		}, new View.OnClickListener() {//Back

			public void onClick(View view) {
				// Back only restores the previous criteria if a search was active, which undoes
				// any edits made in the overlay.
				if ( buttonSearch.isSelected() ) {
					econtractsFilter.restoreLastSearch();					
				}
				((ViewGroup)(WatchListItem.getInstance().getActivity().findViewById(R.id.layout_main))).removeView(econtractsFilter);
			}
		}
		);
		
		// Starts the asynchronous load of statement types, so the overlay's type list may still be
		// empty when it first opens.
		getFilterList();
		
		// filter
		buttonSearch.setOnClickListener(new View.OnClickListener() {
            
			@Override
			public void onClick(View v) {				
				showFilter();
			}
		});
		
		buttonRefresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				// Refresh does nothing until a search has been run.
				if ( buttonSearch.isSelected() ) {
					startFiltering();					
				}
			}
		});
		
		// Opens the filter overlay as soon as the screen is created.
		buttonSearch.performClick();

		return view;
	}
	
	@Override
	public void onPause() {
		// Unregisters both receivers registered in onResume, so no broadcast reaches this fragment
		// while it is paused.
		LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext())
			.unregisterReceiver(showHidePagination);
		LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(selectClientReceiver);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext())
			.registerReceiver(showHidePagination, 
				new IntentFilter("com.gartador.stocktrader.mobile.islpagination.econtract.hide.show"));
		
		LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext())
        	.registerReceiver(selectClientReceiver, 
                new IntentFilter(""));		
		
		// The wait runs on the worker handler, not the main thread; once the child fragment is
		// visible, both branches of updateMenuContent hand their work to the main handler.
		WatchListItem.getWorkerHandler().post(new Runnable() {			
			@Override
			public void run() {				
				// waits until the child menu fragment is shown
				while ( currentMenuFragment == null || !currentMenuFragment.isVisible() ) ;
				showLoadingSpinner();
				updateMenuContent();
			}
		});
	}

	private void goPagination(final Integer pagination) {
		hidePagination();
		try {
			@SuppressWarnings("rawtypes")
			Class[] className = new Class[1];
			// The lookup uses Integer.class, so a child method declared with a primitive int
			// parameter would not be found.
			className[0] = pagination.getClass();
			currentMenuFragment.getClass().getMethod("goPagination", className)
				.invoke(currentMenuFragment, pagination);
		} catch ( Exception e ) {
			if ( Trading.isFeatureDisabled ) {
				Log.e(TAG,"Child menu must implement goPagination method");
			}
		}
	}
	/**
	 * GONE takes the controls out of the layout entirely, unlike the INVISIBLE used in
	 * showPagination.
	 */
	private void hidePagination() {
		buttonFirst.setVisibility(View.GONE);	
		buttonPrev.setVisibility(View.GONE);	
		buttonNext.setVisibility(View.GONE);	
		buttonLast.setVisibility(View.GONE);
		labelPageNumber.setVisibility(View.GONE);	
	}

	private void showFilter() {
		((ViewGroup)(WatchListItem.getInstance().getActivity().findViewById(R.id.layout_main))).addView(econtractsFilter);
	}

	public void hideFilter() {
		((ViewGroup)(WatchListItem.getInstance().getActivity().findViewById(R.id.layout_main))).removeView(econtractsFilter);
	}

	private void showPagination(Integer page, Boolean lastPage) {
		String pageNumber = Integer.toString(page);
		labelPageNumber.setText(pageNumber);
		// INVISIBLE keeps each button's space in the layout, so the page label stays in place.
		// Example: page 1 with last true hides all four buttons and shows only the label "1".
		if ( page == 1 ) {
			buttonFirst.setVisibility(View.INVISIBLE);	
			buttonPrev.setVisibility(View.INVISIBLE);
		} else {
			buttonFirst.setVisibility(View.VISIBLE);	
			buttonPrev.setVisibility(View.VISIBLE);
		}
		if ( lastPage ) {
			buttonLast.setVisibility(View.INVISIBLE);	
			buttonNext.setVisibility(View.INVISIBLE);
		} else {
			buttonLast.setVisibility(View.VISIBLE);	
			buttonNext.setVisibility(View.VISIBLE);
		}
		labelPageNumber.setVisibility(View.VISIBLE);
	}

	private void startFiltering() {
		// Index 0 is the blank placeholder that getFilterList puts first, so it means no statement
		// type has been chosen.
		if ( econtractsFilter.popoverEStatementType.getSelectedIndex() == 0 ) {
			AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("ESTATEMENT_UNSELECT_ERROR"), getResources().getString(R.string.button_ok),null, null);
		} else if ( econtractsFilter.popoverEStatementType.getSelectedIndex() != 0 && !econtractsFilter.enrollmentFlag ) {
			AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("ESTATEMENT_ENROLLMENT_ERR"), getResources().getString(R.string.button_ok),null, null);
		} else if ( econtractsFilter.popoverEStatementType.getSelectedIndex() != 0 && econtractsFilter.enrollmentFlag == true ){
			HashMap<String, String> param = new HashMap<String, String>();
			param.put("acct", econtractsFilter.getAccount());
			param.put("statement_type", econtractsFilter.getEStatementTypeCode());
			param.put("start_date", econtractsFilter.getFromTime());
			param.put("end_date", econtractsFilter.getToTime());
			noticeSearchContracts(param);
			buttonSearch.setSelected(true);
			// Type code "3" also adds the transaction period. This key is added after
			// noticeSearchContracts, but the map is the same object that the runnable posted 100
			// ms later reads, so the query still includes it.
			if ( econtractsFilter.getEStatementTypeCode().equalsIgnoreCase("3") ) {
				param.put("transaction_period", econtractsFilter.popoverTransactionPeriod.getSelectedIndex().toString());
			}
			// The cached map is what restoreLastSearch and updateMenuContent depend on to repeat
			// the search.
			econtractsFilter.cacheLastSearch = param;		
		}
	}

	/**
	 * Reloads the table: with the default filter when no search is active or cached,
	 * otherwise by re-running the filter's search.
	 */
	private void updateMenuContent() {
		if ( !buttonSearch.isSelected() && econtractsFilter.cacheLastSearch == null ) {
			updateTableContent(econtractsFilter.setupDefaultParam());
		} else {
			// A search is repeated by clicking the filter's own Search button, so it goes through
			// the same validation and caching as a user search.
			WatchListItem.getMainHandler().post(new Runnable() {
				@Override
				public void run() {					
					econtractsFilter.buttonSearch.performClick();				
				}
			});
		}
	}

	private void updateTableContent(HashMap<String, String> param) {
		// A null map becomes an empty one, so the child is still queried, just with no parameters.
		if ( param == null ) param = new HashMap<String, String>();
		final HashMap<String, String> queryParam = param;
		// The 100 ms delay and the main handler put the reflective call on the UI thread even when
		// the caller is the worker thread.
		WatchListItem.getMainHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					Class<?>[] className = new Class[1];
					// The lookup uses HashMap.class, so the child's method must declare a HashMap
					// parameter; a Map parameter would not match. Failures are swallowed and
					// logged only when Trading.isFeatureDisabled is true.
					className[0] = queryParam.getClass();
					currentMenuFragment.getClass()
						.getMethod("queryForEContractsWithFilter", className)
						.invoke(currentMenuFragment, queryParam);
				} catch ( Exception e ) {
					if ( Trading.isFeatureDisabled ) {
						Log.e(TAG,"Child menu must implement queryForEContractsWithFilter method");
					}
				}				
			}
		}, 100);		
	}

	void getFilterList(){

		WatchListItem.getWorkerHandler().post(new Runnable() {			
			@Override
			public void run() {		
				// The request is sent only while the filter reports no statement type code.
				if (econtractsFilter.getEStatementTypeCode()==null){
					HttpController.getInstance().sendRequest(Trading.eStatementFilterUrl,
							new ResponseCallback() {
						@Override
						protected void run(String result) {
							JSONArray jsonKey;
							ServerError error = ServerError.parse(result);

							// A server error leaves the type list unchanged.
							if ( error != null ) {

							} else {
								try {
									JSONObject jsonObject = new JSONObject(result);
									// The response is expected to list names under "KEY", each
									// naming a sibling object. Example: {"KEY":["k1"],"k1":{...}}
									// gives one filter built from the string fields of k1.
									jsonKey = jsonObject.getJSONArray("KEY");

									ArrayList<EContractFilter> listEStatementType = new ArrayList<EContractFilter>();
									// Placeholder entry with seq "0" at index 0, which
									// startFiltering treats as no selection.
									EContractFilter objData = new EContractFilter();
									objData.setSeq("0");
									objData.setDesc("");
									objData.setRange("");
									objData.setOption("");
									listEStatementType.add(objData);
									// one filter per key listed under "KEY"
									for (int i = 0; i < jsonKey.length(); i++) {
										Entity entity = new EContractFilter();

										JSONObject jsonObject2 = jsonObject.getJSONObject(jsonKey.getString(i));
										Iterator itemKey = jsonObject2.keys();

										while(itemKey.hasNext()){
											String key = (String) itemKey.next();
											entity.setValue(key, jsonObject2.getString(key));
										}

										listEStatementType.add((EContractFilter) entity);
									}
									// Sorts by numeric seq, and a seq that is not a number counts
									// as 0. Collections.sort is stable, so the placeholder stays
									// first among entries of 0. Example: seqs "2", "x", "1" sort
									// as placeholder, "x", "1", "2".
									Collections.sort(listEStatementType, new Comparator<EContractFilter>() {
										@Override
										public int compare(EContractFilter o1, EContractFilter o2) {
											Integer o1Int, o2Int;
											try {
												o1Int = Integer.parseInt(o1.getSeq());
											} catch ( NumberFormatException e ) {
												o1Int = 0;
											}
											try {
												o2Int = Integer.parseInt(o2.getSeq());
											} catch ( NumberFormatException e ) {
												o2Int = 0;
											}
											return o1Int.compareTo(o2Int);
										}
									});
									econtractsFilter.setEstatementTypes(listEStatementType);
									// Runs getFilterList again once the types are set, and its
									// null check on the type code decides whether another request
									// goes out.
									getFilterList();
								} catch (Exception e) {
									if ( Trading.isFeatureDisabled ) {
										Log.e(TAG,"Exception while receving data:" + e.getMessage());
									}
								}
							}
						}
					},

					new ResponseCallback() {
						@Override
						protected void run(String result) {

						}
					}, null, null,
					WatchListItem.getMainHandler()
							);
				}}});		
	}

	/**
	 * Marks a search as active and shows the search button, hides the loading spinner, then sends
	 * the parameters to the child through updateTableContent.
	 */
	protected void noticeSearchContracts(HashMap<String, String> param) {		
		buttonSearch.setSelected(true);
		buttonSearch.setVisibility(View.VISIBLE);
		hideLoadingSpinner();
		updateTableContent(param);
	}
}
