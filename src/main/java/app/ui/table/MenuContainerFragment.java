/*
 * Hosts a set of menu pages, building each page's fragment on demand and showing one at a time in
 * fragmentContainerID. onCreateView reads the menus for viewID and, on first creation, fills
 * menuFragmentArrayList with one null slot per menu. loadFragmentForMenu fills a slot by
 * reflection, and addToContainerFragment swaps the shown child. onResume posts startLoadingMenu
 * 100 ms later, which attaches the first page. ChangeColumnDialog reorders the columns of the
 * shown page when it is an AbstractScrollTableFragment, either restoring the stored order or
 * saving a new one.
 */
package app.ui.table;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.gartador.stocktrader.ui.entity.AbstractTableColumnProperty;
import com.gartador.stocktrader.ui.entity.Menu;
import com.gartador.stocktrader.ui.isl.main.SLChangeColumn;
import com.gartador.stocktrader.ui.utils.BackPressListener;
import com.gartador.stocktrader.ui.utils.LoadSpinnerDialog;

import app.core.Trading;
import app.core.LanguageManager;
import app.core.WatchListItem;
import app.core.db.LocalSettingsStore;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import sg.com.utrade.androidapp.R;

public class MenuContainerFragment extends BaseFragment {

	protected ArrayList<Menu> menuArrayList;
	// Volatile: containers wait on the worker thread until the child they set on the main thread shows.
	protected volatile BaseFragment currentMenuFragment;
	/**
	 * One slot per menu, null until loadFragmentForMenu builds that page. The list is kept when
	 * the view is recreated, so built pages are reused.
	 */
	protected ArrayList<BaseFragment> menuFragmentArrayList;
	protected Integer currentMenuIdex;
	protected int fragmentContainerID; 
	/**
	 * Set to false on each onCreateView and to true once a page is attached, so startLoadingMenu
	 * re-attaches page 0 once per new view.
	 */
	private Boolean menuReload;


	public MenuContainerFragment() {
		super();
	}
	/**
	 * This function will be called to attach menu to the fragment container view, replacing the current menu
	 * @param menuNo : index of menu to be attached in the menuList of this fragment
	 */
	protected void addToContainerFragment(Integer menuNo) {
		// executePendingTransactions forces the old child out right away, so the add below never
		// lands beside it in the container.
		if(currentMenuFragment != null) {
			getChildFragmentManager().beginTransaction().remove(currentMenuFragment).commit();
			getChildFragmentManager().executePendingTransactions();
		}

		BaseFragment fragment = menuFragmentArrayList.get(menuNo);
		// A slot that was never loaded, or whose class failed to build, stays null. The method
		// then returns with nothing added to the container.
		if (fragment == null) {
			return;
		}

		currentMenuFragment = fragment;
		currentMenuIdex = menuNo;

		// The child is tagged with its menu index as text, such as "0" for the first page.
		getChildFragmentManager().beginTransaction().add(fragmentContainerID, currentMenuFragment, currentMenuIdex.toString()).commit();
		getChildFragmentManager().executePendingTransactions();
	}
	/**
	 * This function is used to load menu view if it is not already loaded to memory
	 * @param menuNo : index of menu to be attached in the menuList of this fragment
	 */
	protected void loadFragmentForMenu(int menuNo) {
		Menu menu = menuArrayList.get(menuNo);

		/*
		 * Load Menu View if it is not loaded
		 */
		LocalSettingsStore settingStore = LocalSettingsStore.getInstance();
		// The menu ID maps to a simple class name that must live in the main screens package and
		// have a public no-argument constructor. With no mapping, the slot is left unchanged.
		String pageName = settingStore.getViewClassName(menu.getMenuID());

		if (pageName != null) {
			if ((BaseFragment)menuFragmentArrayList.get(menuNo) == null) {//Need to load menu view
				BaseFragment frag = null;
				try {
					Class<?> clazz = Class.forName("com.gartador.stocktrader.ui.isl.main." + pageName);
					Constructor<?> ctor = clazz.getConstructor();
					frag = (BaseFragment) ctor.newInstance();
				} catch (Exception ex) {
					if (Trading.isFeatureDisabled) {
						Log.e(TAG, "Error while creating menu view " + pageName, ex);
					}
				}
				if (frag == null) {
					if (Trading.isFeatureDisabled) {
						Log.e(TAG, "Unable to load menu at index " + menuNo + " class name : " + pageName);
					}
				} else {
					frag.setViewID(menu.getMenuID());
				}
				// Removing and then adding at the same index replaces the slot without changing
				// the list size.
				menuFragmentArrayList.remove(menuNo);
				menuFragmentArrayList.add(menuNo, frag);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		progressBarContainer = fragmentContainerID;
		View contentView = super.onCreateView(inflater, container, savedInstanceState);

		menuArrayList = LocalSettingsStore.getInstance().getViewMenus(viewID);

		// Only the first creation sizes the slot list; for example, 3 menus give [null, null,
		// null].
		if (menuFragmentArrayList == null) {
			menuFragmentArrayList = new ArrayList<BaseFragment>();

			//initialize fragmentList with null values
			if (menuArrayList.size() > 0) {
				for (int i = 0; i < menuArrayList.size(); i++) {
					menuFragmentArrayList.add(null);
				}
			}
		}
		menuReload = false;
		return contentView;
	}

	@Override
	public void onResume() {
		super.onResume();
		//Load the menu after a short delay on the main handler
		WatchListItem.getMainHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				startLoadingMenu();
			}
		}, 100);
	}

	/**
	 * Opens only when the shown page is an AbstractScrollTableFragment, because the dialog casts
	 * its target to that type.
	 */
	protected void showChangeColumn() {
		if (currentMenuFragment instanceof AbstractScrollTableFragment) {
			try {
				ChangeColumnDialog dialog = new ChangeColumnDialog();
				dialog.targetFragment = currentMenuFragment;
				dialog.addToFragment(((FragmentActivity) WatchListItem.getInstance().getActivity()).getSupportFragmentManager(), R.id.layout_main);
			} catch (Exception ex) {
				if (Trading.isFeatureDisabled) {
					Log.e(TAG, "Error while showing change column" + ex);
				}

			}
		}
	}

	/**
	 * There are three cases. With no child yet, page 0 is loaded and attached; with no menus, the
	 * method only logs; with a child left from before a view recreation (menuReload false), page 0
	 * is re-attached. Once menuReload is true, later resumes leave the shown page alone.
	 */
	protected void startLoadingMenu() {
		if (menuArrayList.size() > 0 && currentMenuFragment == null) {//If first load for the particular view
			showLoadingSpinner();
			loadFragmentForMenu(0);
			addToContainerFragment(0);
			hideLoadingSpinner();
			menuReload = true;
		} else if (menuArrayList.size() == 0) {
			if (Trading.isFeatureDisabled) {
				Log.d(TAG, "No Menu found for this container");
			}
		} else if(!menuReload){
			showLoadingSpinner();
			loadFragmentForMenu(0);
			addToContainerFragment(0);
			hideLoadingSpinner();
			menuReload = true;
		}
	}




	/**
	 * A dialog over layout_main that edits the column order of targetFragment. Back press, cancel
	 * and a finished save each close it.
	 */
	public static class ChangeColumnDialog extends SLChangeColumn implements BackPressListener {
		private BaseFragment targetFragment;
		@Override
		public boolean onBackPressed() {
			removeFromFragment();
			return true;
		}

		@Override
		public void setData(final Boolean isLandscape) {
			setDataList((List) ((AbstractScrollTableFragment) targetFragment).getColumnListToMove(isLandscape), isLandscape);
			setColumnSizeList(((AbstractScrollTableFragment) targetFragment).getColumnSizeListToMove(isLandscape), isLandscape);
		}

		@Override
		public void setListeners() {
			setListenerCancel(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					removeFromFragment();
				}
			});

			// Restores the default order on the worker thread. Each column's stored position
			// (col_3 in landscape, col_1 in portrait) minus 2 must equal its list index; for
			// example, positions "2", "3", "4" at indexes 0, 1, 2 are already in order, so nothing
			// happens. Any mismatch or non-numeric value sorts the list by that position, with
			// unreadable values comparing equal, and then refreshes the table on the main thread.
			setListenerDefault(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					WatchListItem.getWorkerHandler().post(new Runnable() {
						@Override
						public void run() {
							final List<AbstractTableColumnProperty> dataSorted = (List) getDataList(ChangeColumnDialog.this.isLandscapeSet());
							boolean sorted = true;
							for (AbstractTableColumnProperty item : dataSorted) {
								try {
									if (Integer.parseInt(ChangeColumnDialog.this.isLandscapeSet() ? item.getCol_3() : item.getCol_1()) - 2
											!= dataSorted.indexOf(item)) {
										sorted = false;
										break;
									}
								} catch (NumberFormatException ex) {
									sorted = false;
									break;
								}
							}

							if (!sorted) {
								Collections.sort(dataSorted, new Comparator<AbstractTableColumnProperty>() {
									@Override
									public int compare(AbstractTableColumnProperty col1, AbstractTableColumnProperty col2) {
										Integer idx1;
										Integer idx2;
										try {
											idx1 = Integer.parseInt(ChangeColumnDialog.this.isLandscapeSet() ? col1.getCol_3() : col1.getCol_1());
											idx2 = Integer.parseInt(ChangeColumnDialog.this.isLandscapeSet() ? col2.getCol_3() : col2.getCol_1());
										} catch (NumberFormatException ex) {
											return 0;
										}
										return idx1.compareTo(idx2);
									}
								});
								setDataList((List) dataSorted, ChangeColumnDialog.this.isLandscapeSet());
								WatchListItem.getMainHandler().post(new Runnable() {
									@Override
									public void run() {
										refreshTable();
									}
								});
							}
						}
					});
				}
			});

			// Shows a spinner on the main thread, then saves in the background and closes both
			// dialog and spinner when done.
			setListenerSave(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					WatchListItem.getMainHandler().post(new Runnable() {
						@Override
						public void run() {
							//Load Spinner
							LoadSpinnerDialog.getInstance().showMessage(LanguageManager.getInstance().translate("LOADING_DEFAULT"));
							new AsyncTask<Void, Void, Void>() {
								@Override
								protected Void doInBackground(Void... params) {
									List<AbstractTableColumnProperty> newPortraitColumnList = (List) getDataList(false);
									List<AbstractTableColumnProperty> newLandscapeColumnList = (List) getDataList(true);
									//Find fid for portrait mode
									if(newPortraitColumnList != null && newLandscapeColumnList != null ) {
										for(AbstractTableColumnProperty columnProperty : newPortraitColumnList) {
											for(int i= 0 ; i < newLandscapeColumnList.size() ; i++) {
												AbstractTableColumnProperty landscapeProperty = newLandscapeColumnList.get(i);
												if(columnProperty.getFidMain().equals(landscapeProperty.getFidMain())) {
													columnProperty.setCol_2(Integer.toString(i+2));
													break;
												}
											}
										}
										newLandscapeColumnList = null;
									}
									// Column setting 1 from the target is put back at the front of
									// whichever list is saved. true is passed with the landscape
									// list and false with the portrait one.
									if (newLandscapeColumnList != null) {
										newLandscapeColumnList.add(0, ((AbstractScrollTableFragment) targetFragment).getColumnSetting(1));
										LocalSettingsStore.getInstance().saveViewGridColumns(newLandscapeColumnList, true);
									} else {
										newPortraitColumnList.add(0, ((AbstractScrollTableFragment) targetFragment).getColumnSetting(1));
										LocalSettingsStore.getInstance().saveViewGridColumns(newPortraitColumnList, false);
									}

									((AbstractScrollTableFragment) targetFragment).moveColumnUsingNewColumnList();
									return null;
								}

								@Override
								protected void onPostExecute(Void aVoid) {
									super.onPostExecute(aVoid);
									removeFromFragment();
									LoadSpinnerDialog.getInstance().dismiss();
								}
							}.execute();
						}
					});

				}
			});
		}
	}
}
