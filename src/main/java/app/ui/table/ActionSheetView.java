/*
 * Builds and shows a pop-up sheet of actions for a stock counter and the row it was opened from,
 * such as an order, portfolio line, index or trade report. The constructor copies the counter and
 * fills menuList from LocalSettingsStore, using a key chosen by the request type. It then adds
 * extra entries marked with menu order -1, drops broker-queue entries where they do not apply, and
 * binds the list through MenuAdapter. show attaches the sheet to the activity's main layout.
 * Tapping an entry posts removeSheet to the main handler and handleMenuClick to the worker
 * handler, which opens a screen for an extra entry or broadcasts the selection.
 */
package app.ui.table;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.core.Trading;
import app.core.Trading.RequestType;
import app.core.LanguageManager;
import app.core.WatchListItem;
import app.core.db.LocalSettingsStore;

import com.gartador.stocktrader.ui.entity.Menu;
import com.gartador.stocktrader.ui.entity.OrderDetail;
import com.gartador.stocktrader.ui.entity.StockCounter;
import com.gartador.stocktrader.ui.isl.main.Login;
import com.gartador.stocktrader.ui.isl.main.SLAddToWL;
import com.gartador.stocktrader.ui.isl.main.SLAlertCriteria;
import com.gartador.stocktrader.ui.isl.order.OrderUpdateFragment;
import com.gartador.stocktrader.ui.utils.AlertViewDialog;
import com.gartador.stocktrader.user.SLEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sg.com.utrade.androidapp.R;

public class ActionSheetView extends RelativeLayout {

	/**
	 * The row the sheet was opened for. handleMenuClick casts it to OrderDetail for amend and
	 * withdraw, and puts it unchanged into the selection broadcast.
	 */
	private Object entity;
	private List<Menu> menuList;
	private RequestType infoType;
	/**
	 * Built from the caller's counter through the StockCounter(StockCounter) constructor.
	 * handleMenuClick acts only when its stock and exchange codes are non-empty and not "--".
	 */
	private StockCounter counter;
	private Trading.QuoteAccessState alertStatus;
	private RelativeLayout container;

	private ActionSheetView() {
		super(WatchListItem.getInstance().getAppContext());

	}

	/**
	 * Adds the sheet on top of the activity's layout_main. Nothing is shown while the main
	 * controller reports a reserved view, and the sheet stays until removeSheet detaches it.
	 */
	public static void show(ActionSheetView dialog) {
		if (((Login) WatchListItem.getInstance().getActivity()).getMainController().isShowingReserved()) {
			return;
		}

		ViewGroup layout = (ViewGroup) WatchListItem.getInstance().getActivity().findViewById(R.id.layout_main);
		layout.addView(dialog);

	}

	public ActionSheetView(RequestType type, Boolean isAmendable, StockCounter info, Object entity) {
		this(type, isAmendable,  info, entity, false);
	}
	public ActionSheetView(RequestType type, Boolean isAmendable, StockCounter info, Object entity, Boolean isWithdrawable) {
		// The blocked state is looked up from WatchListItem for this counter.
		this(type, isAmendable,  info, entity, isWithdrawable, WatchListItem.getInstance().isCounterBlocked(info.getStockCode(), info.getExchCode()));

	}

	public ActionSheetView(RequestType type, Boolean isAmendable, StockCounter info, Object entity, Boolean isWithdrawable, Boolean isCounterBlocked) {
		this();

		this.counter = new StockCounter(info);
		this.entity = entity;
		this.infoType = type;

		loadMenus(isCounterBlocked, isAmendable, isWithdrawable);
		inflate(WatchListItem.getInstance().getAppContext(), R.layout.view_actionsheet, this);

		ListView menuListView = (ListView) findViewById(R.id.actionsheet_list);
		Button cancelButton = (Button) findViewById(R.id.actionsheet_cancel);
		container = (RelativeLayout) findViewById(R.id.actionsheet);
		FrameLayout transparentLayout = (FrameLayout) findViewById(R.id.actionsheet_transparent);

		//Remove queue option unless Hong Kong counter with broker queue enabled
		for (int i = 0; i < menuList.size(); i++) {

			Menu m = menuList.get(i);
			if (!info.getExchCode().equals("HKG") || !SLEnvironment.getInstance().isBrokerQueueEnabled())
			{
				if (m.getMenuID().equals("1000_8") ||
						m.getMenuID().equals("2000_8") ||
						m.getMenuID().equals("3000_8") || 
						m.getMenuID().equals("6000_8")
						) {
					// After a queue entry is removed, each later entry's menu order drops by one
					// so the orders stay contiguous. For example, entries with orders 9 and 10
					// become 8 and 9, which also shifts the "Menu" value handleMenuClick
					// broadcasts for them.
					menuList.remove(m);
					for (int j = i; j < menuList.size(); j++) {
						m = menuList.get(j);
						m.setMenuOrder(m.getMenuOrder() - 1);
						menuList.set(j, m);
					}
				}
			}

		}

		MenuAdapter adapter = new MenuAdapter(WatchListItem.getInstance().getAppContext(), R.layout.view_actionsheet_item, menuList);
		menuListView.setAdapter(adapter);

		// Both the cancel button and the transparent area around the sheet dismiss it by posting
		// removeSheet to the main handler.
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				WatchListItem.getMainHandler().post(new Runnable() {
					@Override
					public void run() {
						removeSheet();
					}
				});
			}
		});

		transparentLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				WatchListItem.getMainHandler().post(new Runnable() {
					@Override
					public void run() {
						removeSheet();
					}
				});
			}
		});


	}

	/**
	 * Chooses the settings key from infoType. Counter gives "1000", Order "3000", Indices "4000"
	 * and TradeReport "6000"; the three portfolio types keep "2000", and any other type passes
	 * null to getViewMenus.
	 */
	private void loadMenus(Boolean isCounterBlocked, Boolean isAmendable, Boolean isWithdrawable) {

		String textKey = "2000";

		//Find text key for different entity
		switch (infoType) {
		case Counter: 
			textKey = "1000";
			break;
		case Order:
			textKey = "3000";
			break;
		case Portfolio:
		case PortfolioUNRPL:
		case PortfolioRPL:
			break;
		case Indices:
			textKey = "4000";
			break;
		case TradeReport:
			textKey = "6000";
			break;
		default:
			textKey = null;
			break;
		}

		menuList = LocalSettingsStore.getInstance().getViewMenus(textKey);

		// For a blocked counter, buy/sell, watchlist, alert and (for orders) amend/withdraw
		// entries are each inserted at index 2, so the last one added ends up first. After the
		// first two stored menus the order is amend or withdraw, alert, watchlist, buy/sell. Index
		// 2 needs the stored list to hold at least two menus, or List.add throws
		// IndexOutOfBoundsException.
		if(isCounterBlocked) {
			Menu instructionMenu = new Menu("buysell");
			instructionMenu.setDescription(getResources().getString(R.string.S_ACTIONSHEET_BS));
			// Order -1 marks an extra entry, which handleMenuClick dispatches by menu ID instead
			// of broadcasting.
			instructionMenu.setMenuOrder(-1);
			menuList.add(2, instructionMenu);

			//WL
			addWatchlistMenu();

			//Alert
			Menu alertmenu = new Menu("alert");
			alertmenu.setDescription(getResources().getString(R.string.button_alert));
			alertmenu.setMenuOrder(-1);
			menuList.add(2, alertmenu);

			//Order
			if((isAmendable || isWithdrawable) && infoType == RequestType.Order) {
				Menu amwithmenu;

				if(isAmendable) {
					amwithmenu = new Menu("amend");
					if (isWithdrawable) {
						amwithmenu.setDescription(getResources().getString(R.string.S_ACTIONSHEET_AW));
					} else {
						amwithmenu.setDescription(getResources().getString(R.string.button_amend));
					}
				} else {
					amwithmenu = new Menu("withdraw");
					amwithmenu.setDescription(getResources().getString(R.string.button_withdraw));
				}
				amwithmenu.setMenuOrder(-1);
				menuList.add(2,amwithmenu);

			}
		} else {
			//WL
			addWatchlistMenu();
			
		}

	}

	private void addWatchlistMenu() {
		Menu watchlistmenu = new Menu("watchlist");
		watchlistmenu.setDescription(getResources().getString(R.string.S_ACTIONSHEET_PLUSWL));
		watchlistmenu.setMenuOrder(-1);
		menuList.add(2, watchlistmenu);
	}

	private void removeSheet() {
		ViewGroup parent = (ViewGroup) getParent();
		if (parent != null) {
			parent.removeView(ActionSheetView.this);
		}
	}

	private class MenuAdapter extends ArrayAdapter<Menu> {

		public MenuAdapter(Context context, int textViewResourceId, List<Menu> menuList) {
			super(context, textViewResourceId, menuList);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) WatchListItem.getInstance().getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.view_actionsheet_item, parent, false);
			}

			((TextView) view).setText(menuList.get(position).getDescription());

			// The tag is reset on every bind, so a recycled row reports the position it currently
			// shows rather than the one it was created for.
			view.setTag(position);	
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {

					WatchListItem.getMainHandler().post(new Runnable() {
						@Override
						public void run() {
							removeSheet();
						}
					});

					WatchListItem.getWorkerHandler().post(new Runnable() {
						@Override
						public void run() {
							handleMenuClick((Integer)view.getTag());
						}
					});

				}
			});
			return view;
		} 
	}

	/**
	 * Does nothing unless the counter has real stock and exchange codes, meaning non-empty and not
	 * "--". Extra entries (order -1) open a screen or send the buy/sell broadcast; any other entry
	 * is broadcast as an entity selection.
	 */
	private void handleMenuClick(int position) {
		if (counter != null && !counter.getStockCode().equals("--") && counter.getStockCode().length() != 0 && 
				!counter.getExchCode().equals("--") && counter.getExchCode().length() != 0) {

			Menu menu = menuList.get(position);
			if(menu.getMenuOrder() == -1) {//Menu More Option such as WL, BS, ALERT
				if(menu.getMenuID().equals("buysell")) {
					//BS call
					Intent intent = new Intent("com.gartador.stocktrader.mobile.islorder.place.select");
					ArrayList<Object> list = new ArrayList<Object>();
					list.add(counter);
					Map<String, Object> map = new HashMap<String, Object>();
					// The payload is a two-element list: the counter, then a map whose "Action
					// Type" is TradeSide.None. This is the same shape as the entity broadcast
					// below.
					map.put("Action Type", Trading.TradeSide.None);
					list.add(map);
					intent.putExtra("data", list);
					LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(intent);

				} else if(menu.getMenuID().equals("watchlist")) {
					SLAddToWL addToWL = new SLAddToWL();
					addToWL.updateInfoWithCounter(counter);
					addToWL.addToFragment(((FragmentActivity) WatchListItem.getInstance().getActivity()).getSupportFragmentManager(), R.id.layout_main);
				} else if(menu.getMenuID().equals("amend")) {
					OrderUpdateFragment orderUpdate = new OrderUpdateFragment();
					orderUpdate.isAmendMode = true;
					// The entity must be an OrderDetail here; these entries are added only for the
					// Order request type.
					orderUpdate.setOrderDetail((OrderDetail) entity);
					orderUpdate.addToFragment(((FragmentActivity) WatchListItem.getInstance().getActivity()).getSupportFragmentManager(), R.id.layout_main);
				} else if(menu.getMenuID().equals("withdraw")) {
					OrderUpdateFragment orderUpdate = new OrderUpdateFragment();
					orderUpdate.isAmendMode = false;
					orderUpdate.setOrderDetail((OrderDetail) entity);
					orderUpdate.addToFragment(((FragmentActivity) WatchListItem.getInstance().getActivity()).getSupportFragmentManager(), R.id.layout_main);
				} else if(menu.getMenuID().equals("alert")) {
					alertStatus = SLEnvironment.getInstance().getUserSettings().getServiceAccess(counter.getExchCode(), "AC", WatchListItem.getInstance().isCounterBlocked(counter.getStockCode(), counter.getExchCode()));
					// Access to the "AC" service is read fresh on each tap, using the counter's
					// current blocked state. NoService, NoServiceCounter and NoAccess show the
					// translated service message in a one-button dialog instead of opening the
					// alert criteria screen.
					if(counter.getStockCode().equalsIgnoreCase("--") || alertStatus == Trading.QuoteAccessState.NoService || alertStatus == Trading.QuoteAccessState.NoServiceCounter || alertStatus == Trading.QuoteAccessState.NoAccess) {//For Alert Error
						String message = LanguageManager.getInstance().translate(SLEnvironment.getInstance().getUserSettings().getServiceMessageKey(alertStatus));
						AlertViewDialog.getInstance().showCenterButton(message,  getResources().getString(R.string.button_ok), null, null);
					} else {
						SLAlertCriteria alertCriteria = new SLAlertCriteria();
						alertCriteria.selectStockCounter(counter);
						alertCriteria.addToFragment(((FragmentActivity) WatchListItem.getInstance().getActivity()).getSupportFragmentManager(), R.id.layout_main);
					}

				}
			} else {

				Map<String, Object> map = new HashMap<String, Object>();
				// The broadcast index is the menu order minus one, so an entry with order 3 is
				// sent as 2.
				map.put("Menu", menu.getMenuOrder() - 1);
				map.put("Info Type", infoType);
				if(entity != null) {
					map.put("Entity", entity);
				}


				ArrayList<Object> list = new ArrayList<Object>();
				list.add(counter);
				list.add(map);


				Intent intent = new Intent("com.gartador.stocktrader.mobile.islentity.select");
				intent.putExtra("data", list);
				LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(intent);
			}
		}
	}

	
}
