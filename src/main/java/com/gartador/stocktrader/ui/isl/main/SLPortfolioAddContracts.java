/*
 * Records a buy or sell contract into a portfolio. The user picks an account, finds a counter with
 * the search bar, and sets a date, payment mode and, when shown, a settlement currency. The user
 * also enters quantity, price and fees, and the entry is posted to the add-contracts URL.
 * setupKeyElements rebuilds the account, currency and payment popups from the current fields and
 * runs again on start, on clear, and on each change of side, account or counter. updateTotal keeps
 * the total equal to price times quantity plus fees, and the add button validates everything
 * before postAddContracts reads the same popup indices back into their lists.
 */
package com.gartador.stocktrader.ui.isl.main;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.ui.entity.SLMap;
import com.gartador.stocktrader.ui.entity.StockCounter;
import com.gartador.stocktrader.ui.isl.Search.SLSearchCounterController;
import com.gartador.stocktrader.ui.utils.AlertViewDialog;
import com.gartador.stocktrader.ui.utils.DatePickerLayout;
import com.gartador.stocktrader.ui.utils.LoadSpinnerDialog;
import com.gartador.stocktrader.ui.utils.PopupSpinner;
import com.gartador.stocktrader.ui.utils.SLPlusMinusTextView;
import com.gartador.stocktrader.ui.utils.SLSwitch;
import com.gartador.stocktrader.ui.utils.TermsConditionView;
import com.gartador.stocktrader.user.MarketInfo;
import com.gartador.stocktrader.user.SLEnvironment;
import com.gartador.stocktrader.user.UserFlags;
import com.gartador.stocktrader.user.UserInfo;

import app.network.HttpController;
import app.network.NameValue;
import app.network.ResponseCallback;
import app.ui.table.BaseFragment;
import app.core.LanguageManager;
import app.core.WatchListItem;
import app.core.OrderLookup;
import app.core.Trading;
import app.core.Utility;

import sg.com.utrade.androidapp.R;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each popup's selected index is read back into a parallel list: popoverAccount into listAccount,
 * popoverPayment into listPayment and popoverSettleCcy into listSettleCcy, so a list and its popup
 * must always be rebuilt together.
 */
public class SLPortfolioAddContracts extends BaseFragment{
	private SLSwitch segmentAction;
	private ToggleButton buttonAccount;
	private ToggleButton buttonPayment;
	private PopupSpinner popoverAccount;
	private PopupSpinner popoverPayment;
	private TextView textViewCcy;
	private TextView textViewSettleCcy;
	private Button buttonDate;

	private SLPlusMinusTextView textFieldQuantity;
	private SLPlusMinusTextView textFieldPrice;
	private SLPlusMinusTextView textFieldTotal;
	private SLPlusMinusTextView textFieldCounter;
	private SLPlusMinusTextView textFieldFees;
	private EditText textViewRemarks;
	private EditText textViewContract;
	private ToggleButton buttonSettleCcy;
	private PopupSpinner popoverSettleCcy;
	private ImageView searchBg;
	
	private List<SLMap> listPayment;
	private List<UserInfo> listAccount;
	private List<String> listSettleCcy;
	private StockCounter selectedCounter;

	private Button buttonAdd;
	/**
	 * Formats the date button label as day/month/year; the request sends day, month and year as
	 * separate fields instead.
	 */
	private DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
	/**
	 * Null until setupKeyElements defaults it to today; the Clear button resets it to null again.
	 */
	private Date selectedDate;
	private DatePickerLayout datePicker;

	private SLSearchCounterController searchCounterController;
	private RelativeLayout viewSearchContainer;

	{
		TAG="Add Contracts";
	}

	/**
	 * Sends the form to Trading.addContractsUrl and shows the server's reply in an alert. It
	 * expects a counter, a date and built popups. The total field must hold a decimal string, or
	 * the BigDecimal constructor throws NumberFormatException.
	 */
	private void postAddContracts() {
		HashMap<String, String> postMap = new HashMap<String, String>();
		if (Trading.isAnalyticsOff){
		// The settlement currency is sent only when Trading.isAnalyticsOff, the same flag that
		// shows the currency button, and listSettleCcy is filled only once a counter has been
		// chosen.
		postMap.put("settleCcy", listSettleCcy.get(popoverSettleCcy.getSelectedIndex()));
		}
		postMap.put("code", selectedCounter.getStockCode());
		// intValue truncates the parsed quantity toward zero, so a parsed 150.7 is sent as "150".
		postMap.put("quantity", Integer.toString(Utility.getInstance().parseAbbreviatedNumber(textFieldQuantity.editText.getText().toString()).intValue()));
		// An empty price is sent as an empty string rather than zero; fees below follow the same
		// rule.
		postMap.put("price", textFieldPrice.editText.getText().toString().length() == 0? "" : Double.toString(Utility.getInstance().parseAbbreviatedNumber(textFieldPrice.editText.getText().toString())));
		// Passing the text through BigDecimal keeps its written scale, so "262.500" is sent as
		// "262.500".
		postMap.put("total", new BigDecimal(textFieldTotal.editText.getText().toString()).toString());
		postMap.put("remarks", textViewRemarks.getText().toString());
		
		Calendar dateTime = Calendar.getInstance();
		dateTime.setTime(selectedDate);
		postMap.put("day", Integer.toString(dateTime.get(Calendar.DATE)));
		// Calendar.MONTH counts from zero, so a date in March yields 2 and is sent as month 3.
		postMap.put("month", Integer.toString(dateTime.get(Calendar.MONTH)+1));
		postMap.put("year", Integer.toString(dateTime.get(Calendar.YEAR)));
		postMap.put("exchange", selectedCounter.getExchCode());
		postMap.put("acctId", listAccount.get(popoverAccount.getSelectedIndex()).getUserId());
		// Segment index 0 is the buy side; every other index is sent as a sell.
		postMap.put("action", segmentAction.getSelectedIndex() == 0? "B" : "S");
		// The id of the selected payment option is sent, while the popup itself shows each
		// option's value.
		postMap.put("payment", (String) listPayment.get(popoverPayment.getSelectedIndex()).getId());
		postMap.put("fees", textFieldFees.editText.getText().length() == 0? "" : Double.toString(Utility.getInstance().parseAbbreviatedNumber(textFieldFees.editText.getText().toString())));
		postMap.put("transaction", textViewContract.getText().toString());
		// The spinner shown here is dismissed by both the success and the failure callback, which
		// run on the main handler.
		LoadSpinnerDialog.getInstance().showMessage(LanguageManager.getInstance().translate("LOADING_UPDATING"));
		HttpController.getInstance().sendRequest(Trading.addContractsUrl, new ResponseCallback() {
			@Override
			protected void run(String response) {
				LoadSpinnerDialog.getInstance().dismiss();
				// A non-null result from ServerError.parse ends handling here, with no further
				// dialog from this callback.
				if (ServerError.parse(response) != null) {
					return;
				}
				// update result
				String message = "";
				String result = "";
				if(response.contains("<D>")) {
					// Line breaks become spaces and escaped quotes are dropped, and splitting on
					// "><" leaves one tag per piece for NameValue to read. Only RESULT and MSG are
					// kept, and a later tag of the same name overwrites an earlier one.
					String[] node = response.replaceAll("<BR>", " ").replaceAll("\\\\\"", "").split("><");
					for(String s : node) {
						NameValue nv = NameValue.parse(s);
						if(nv.name.equals("RESULT")) {
							result = nv.value;
						}
						else if(nv.name.equals("MSG")) {
							message = nv.value;
						}
					}
				}
				
				// A MSG text is shown as is and takes priority; RESULT is used only as a
				// translation key; if neither arrived, no alert appears.
				if(message.length() != 0) { AlertViewDialog.getInstance().showCenterButton(message, getResources().getString(R.string.button_ok), null, null); }
				else if(result.length() != 0) { AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate(result), getResources().getString(R.string.button_ok), null, null); }
			}
		}, new ResponseCallback() {
			@Override
			protected void run(String response) {
				// A failed request only removes the spinner and shows nothing.
				LoadSpinnerDialog.getInstance().dismiss();
			}
		}, postMap, null, WatchListItem.getMainHandler());
	}

	@SuppressWarnings("unchecked")
	private void setupKeyElements() {
		if (listAccount == null ) {
			listAccount = new ArrayList<UserInfo>();
			for(UserInfo info : OrderLookup.getInstance().getAccounts())
			{
				// Accounts flagged as both trading and read-only are left out; every other account
				// is offered.
				if(info.getTrading() && info.getReadOnly())
				{
				}else
				{
					listAccount.add(info);
				}
			}
			

			// The initial account is the first suspended one in the filtered list, or index 0 when
			// none is suspended.
			int selectedIndex = 0;
			if (listAccount.size() > 0) {
				for (UserInfo ui : listAccount) {
					if (ui.getSuspended()) {
						selectedIndex = listAccount.indexOf(ui);
						break;
					}
				}
			}
			// Labels take the form "userId (localized name)" and follow the order of listAccount.
			String[] accounts = new String[listAccount.size()];
			for (int i = 0; i < listAccount.size(); i++) {
				accounts[i] = listAccount.get(i).getUserId() + " (" + listAccount.get(i).getLocalizedName() + ")";
			}
			popoverAccount = new PopupSpinner(buttonAccount, accounts, PopupSpinner.PopupDirection.Down, selectedIndex);
			popoverAccount.setOnSelectListener(new PopupSpinner.OnSelectAction() {
				@Override
				public void DoAction(int option) {
					setupKeyElements();
				}
			});
		}
		UserInfo selectedAccount =  listAccount.get(popoverAccount.getSelectedIndex());

		// exchange of the selected counter, "--" when none
		String mRelatedMarkets = selectedCounter != null ? selectedCounter.getExchCode() : "--";
		// setup currency popup
		if (selectedCounter == null) {
			// With no counter, the currency button is always hidden; its two labels stay visible
			// only when isAnalyticsOff.
			if(!Trading.isAnalyticsOff){
			buttonSettleCcy.setVisibility(View.INVISIBLE);
			textViewCcy.setVisibility(View.INVISIBLE);
			textViewSettleCcy.setVisibility(View.INVISIBLE);
			}else
			{
				buttonSettleCcy.setVisibility(View.INVISIBLE);
				textViewCcy.setVisibility(View.VISIBLE);
				textViewSettleCcy.setVisibility(View.VISIBLE);
			}
		} else {
			// Once a counter is set, the button replaces the plain currency text, and the button
			// shows only when isAnalyticsOff.
			buttonSettleCcy.setVisibility(Trading.isAnalyticsOff?View.VISIBLE:View.INVISIBLE);
			textViewSettleCcy.setVisibility(View.INVISIBLE);
			List<UserFlags> listAccounts = new ArrayList<UserFlags>();
			Map<String, UserFlags> mapAccounts =  ((MarketInfo)SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().get(selectedCounter.getExchCode())).getAccounts();
			if(mapAccounts == null || mapAccounts.size()==0)
				listAccounts = new ArrayList<UserFlags>();
			else
			listAccounts = new ArrayList<UserFlags>(mapAccounts.values());
			// Currencies listed for the exchange are merged with the user ids of the market's
			// accounts, skipping any already present, and then sorted alphabetically.
			listSettleCcy = WatchListItem.getInstance().listCurrencies(selectedCounter.getExchCode());
			for(int ctr=0;ctr<listAccounts.size();ctr++)
			{
				if(!listSettleCcy.contains(listAccounts.get(ctr).getUserId()))
				{
					listSettleCcy.add(listAccounts.get(ctr).getUserId());
				}
			}
			Collections.sort(listSettleCcy);
			String[] data = new String[listSettleCcy.size()];
			String[] ccyNames = listSettleCcy.toArray(data);
			HashMap<String, String> map = new HashMap<String, String>();
			// Each mapped exchange gets a default currency. For a counter on HKG with sorted names
			// [AUD, HKD, USD], selectID becomes 1. An exchange outside the map, or a currency
			// missing from the list, leaves the first sorted entry selected.
			map.put("SGX", "SGD");
			map.put("KLS", "MYR");
			map.put("HKG", "HKD");
			map.put("NYS", "USD");
			map.put("NMS", "USD");
			map.put("ASE", "AUD");
			int selectID = 0;
			for (int i = 0; i < ccyNames.length; i++) {
				if (ccyNames[i].equalsIgnoreCase(map.get(selectedCounter.getExchCode()))){ // get the default
					selectID = i;
				}
			}
			popoverSettleCcy = new PopupSpinner(buttonSettleCcy, ccyNames, PopupSpinner.PopupDirection.Down, selectID);
			// Picking a currency reruns updatePriceAndLotSize, which also resets price and
			// quantity to 0.
			popoverSettleCcy.setOnSelectListener(new PopupSpinner.OnSelectAction() {

				@Override
				public void DoAction(int option) {
					updatePriceAndLotSize();
				}
			});
		}

		// select today as default
		if (selectedDate == null) {
			// Once set, the date survives later reruns of this method until Clear sets it to null.
			selectedDate = new Date();
		}
		buttonDate.setText(dateFormat.format(selectedDate));

		// get payment info
		List<Object> result = OrderLookup.getInstance().getSettlementOptions(mRelatedMarkets.equals("--")? SLEnvironment.getInstance().getLocalExchangeCode() : mRelatedMarkets, 
				listAccount.get(popoverAccount.getSelectedIndex()).getUserId(),
				(listPayment == null || listPayment.size() == 0 || popoverPayment == null)? null : (String) listPayment.get(popoverPayment.getSelectedIndex()).getValue(),
						segmentAction.getSelectedIndex() == 0? Trading.TradeSide.Buy : Trading.TradeSide.Sell);
		// The lookup above takes several inputs: the counter's exchange, or the local exchange
		// when mRelatedMarkets is "--"; the selected account; the currently shown payment value,
		// null before the first build or after Clear; and the side. Its result holds the option
		// list at index 0 and the default index at index 1.
		listPayment = (List<SLMap>) result.get(0);
		int defaultPayment = (Integer)result.get(1);
		String[] paymentNames = new String[listPayment.size()];
		for (int i = 0; i < listPayment.size(); i++) {
			// The popup shows each option's value, and postAddContracts sends the id at the same
			// index.
			paymentNames[i] = (String) listPayment.get(i).getValue();
		}
		// The payment popup is rebuilt on every call, so any change of side, account or counter
		// moves the selection back to the lookup's default.
		popoverPayment = new PopupSpinner(buttonPayment, paymentNames, PopupSpinner.PopupDirection.Down, defaultPayment);
		// Nothing is done on selection, because the index is only read when the form is submitted.
		popoverPayment.setOnSelectListener(new PopupSpinner.OnSelectAction() {

			@Override
			public void DoAction(int option) {
			}
		});
	}

	/**
	 * Shows the portfolio terms overlay on layout_main when the "PORTFOLIO" terms are required and
	 * no termcond view is already present, which keeps a second overlay from being added. The
	 * accept and reject handlers are looked up by name through reflection, so renaming them makes
	 * getDeclaredMethod throw, and the generic error alert is shown instead.
	 */
	private void showPortfolioDisclaimer()
	{
		if(!TermsConditionView.isTermsRequired("PORTFOLIO"))
			return;
		if (WatchListItem.getInstance().getActivity().findViewById(R.id.layout_main).findViewById(R.id.termcond) != null) {
			return;
		}
		try {
			TermsConditionView termsCondition = new TermsConditionView(Trading.portfolioPageUrl, null, this.getClass().getDeclaredMethod("onRejectPortfolioDisclaimer", null), this.getClass().getDeclaredMethod("onAcceptPortfolioDisclaimer", null), this);
			((ViewGroup)WatchListItem.getInstance().getActivity().findViewById(R.id.layout_main)).addView(termsCondition);
		} catch (Exception e) {
			AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("GENERIC_ERROR_MSG"), getResources().getString(R.string.button_ok), null, WatchListItem.getMainHandler());
		}
	}
	
	/**
	 * Used when the ADD button is clicked before the terms have been accepted
	 * */
	private void showPortfolioDisclaimer_Ex()
	{
		// Unlike showPortfolioDisclaimer, this version neither checks the terms flag nor looks for
		// an existing overlay, and it wires acceptance to onAcceptPortfolioDisclaimer_Ex.
		try {
			TermsConditionView termsCondition = new TermsConditionView(Trading.portfolioPageUrl, null, this.getClass().getDeclaredMethod("onRejectPortfolioDisclaimer", null), this.getClass().getDeclaredMethod("onAcceptPortfolioDisclaimer_Ex", null), this);
			((ViewGroup)WatchListItem.getInstance().getActivity().findViewById(R.id.layout_main)).addView(termsCondition);
		} catch (Exception e) {
			AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("GENERIC_ERROR_MSG"), getResources().getString(R.string.button_ok), null, WatchListItem.getMainHandler());
		}
	}	

	/**
	 * Empty fields count as 0, and the sum is rounded to three decimals by String.format. For
	 * price 0.25, quantity 1000 and fees 12.5, the total is 262.5, which is shown as "262.500".
	 */
	private void updateTotal() {
		double price = 0.0;
		double qty = 0.0;
		double total = 0.0;
		total = textFieldFees.editText.getText().length() == 0? 0 : Utility.getInstance().parseAbbreviatedNumber(textFieldFees.editText.getText().toString());
		price = textFieldPrice.editText.getText().length() == 0? 0 : Utility.getInstance().parseAbbreviatedNumber(textFieldPrice.editText.getText().toString());
		qty = textFieldQuantity.editText.getText().length() == 0? 0 : Utility.getInstance().parseAbbreviatedNumber(textFieldQuantity.editText.getText().toString());
		total += price * qty;
		textFieldTotal.editText.setText(new BigDecimal(String.format("%.3f", total)).toString());
	}
	
	public void onAcceptPortfolioDisclaimer() {
		// Acceptance is stored in the user settings' accepted-terms map under the same "PORTFOLIO"
		// key that the terms check uses.
		SLEnvironment.getInstance().getUserSettings().getAcceptedTerms().put("PORTFOLIO", true); 
	}
	
	/**
	 *  Used when the ADD button is clicked before the terms have been accepted
	 * */
	public void onAcceptPortfolioDisclaimer_Ex() {
		// Acceptance is recorded before the click is replayed, so the add handler runs again with
		// the terms stored as accepted.
		onAcceptPortfolioDisclaimer();
		buttonAdd.performClick();
	}
	
	public void onRejectPortfolioDisclaimer() {
		// The rejection notice is skipped when another alert is already on screen.
		if (!AlertViewDialog.getInstance().isShowing())
			AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("T&C_PORTFOLIO_REJECT"), getResources().getString(R.string.button_ok), null, null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.layoutID = R.layout.fragment_addcontracts;
		View view = super.onCreateView(inflater, container, savedInstanceState);

		buttonAccount = (ToggleButton) view.findViewById(R.id.addct_btn_acct);
		buttonPayment = (ToggleButton) view.findViewById(R.id.addct_btn_pmode);
		buttonSettleCcy = (ToggleButton) view.findViewById(R.id.addct_btn_ccy);
		segmentAction = (SLSwitch) view.findViewById(R.id.addct_segment_action);
		textViewCcy = (TextView) view.findViewById(R.id.addct_label_ccy);
		textViewContract = (EditText) view.findViewById(R.id.addct_text_contract);
		textViewSettleCcy = (TextView) view.findViewById(R.id.addct_text_ccy);
		
		// Switching between buy and sell reruns setupKeyElements, because the payment options
		// depend on the side.
		segmentAction.setListener(new SLSwitch.OnSwitchListener() {
			@Override
			public void onSwitch(int selectedIndex) {
				setupKeyElements();
			}
		});
		buttonDate = (Button) view.findViewById(R.id.addct_btn_date);
		buttonDate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Utility.getInstance().hideKeyboard();
				// The earliest date the picker allows is 1 January of the year nine years before
				// the current one.
				Calendar calMin = Calendar.getInstance();
				calMin.set(Calendar.DATE,1);
				calMin.set(Calendar.MONTH,0);
				calMin.set(Calendar.YEAR, calMin.get(Calendar.YEAR)-9);
				datePicker = new DatePickerLayout(new DatePickerLayout.DateSelectListener() {
					@Override
					public void onSaveDate(Calendar calendar) {
						((ViewGroup)datePicker.getParent()).removeView(datePicker);
						selectedDate = calendar.getTime();
						buttonDate.setText(dateFormat.format(calendar.getTime()));
						Utility.getInstance().hideKeyboard();
					}
				}, 120, 2, calMin.getTime(), selectedDate);
				((ViewGroup)WatchListItem.getInstance().getActivity().findViewById(R.id.layout_main)).addView(datePicker);
			}
		});

		// The total is recalculated when a field loses focus, not on each keystroke.
		OnFocusChangeListener onFocusChangeListener = new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				if (!arg1) {
					updateTotal();
				}
			}
		};

		// Shared by the plus/minus buttons of quantity, price and fees, so each step refreshes the
		// total at once.
		OnClickListener onClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				updateTotal();
			}
		};

		textFieldQuantity = (SLPlusMinusTextView) view.findViewById(R.id.addct_text_qty);
		// These step sizes are starting values, and updatePriceAndLotSize replaces the quantity
		// and price steps once a counter is picked.
		textFieldQuantity.setIncrementUnit(100.0);
		textFieldQuantity.editText.setOnFocusChangeListener(onFocusChangeListener);
		textFieldQuantity.setButtonListener(onClickListener);

		textFieldPrice = (SLPlusMinusTextView) view.findViewById(R.id.addct_text_price);
		textFieldPrice.setIncrementUnit(0.01);
		textFieldPrice.editText.setOnFocusChangeListener(onFocusChangeListener);
		textFieldPrice.setButtonListener(onClickListener);

		textFieldTotal = (SLPlusMinusTextView) view.findViewById(R.id.addct_text_total);

		textFieldCounter = (SLPlusMinusTextView) view.findViewById(R.id.addct_text_counter);
		// The counter field stays enabled but cannot take focus, so tapping it opens the search
		// container through its click listener instead of the keyboard.
		textFieldCounter.editText.setEnabled(true);		
		textFieldCounter.editText.setFocusable(false);

		textFieldFees = (SLPlusMinusTextView) view.findViewById(R.id.addct_text_fees);
		textFieldFees.editText.setOnFocusChangeListener(onFocusChangeListener);
		textFieldFees.setIncrementUnit(100.0);
		textFieldFees.setButtonListener(onClickListener);

		textViewRemarks = (EditText) view.findViewById(R.id.addct_text_remarks);
		// Clearing the list forces setupKeyElements to rebuild the account popup on the next
		// onStart.
		listAccount = null;

		textViewRemarks.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// When the remarks already hold 40 characters, the text is set back to itself
				// before each change. The watcher is detached meanwhile, so its own setText does
				// not call it again.
				if (textViewRemarks.length() == 40)
				{
					textViewRemarks.removeTextChangedListener(this);
					textViewRemarks.setText(textViewRemarks.getText());
					textViewRemarks.addTextChangedListener(this);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		viewSearchContainer = (RelativeLayout) view.findViewById(R.id.addct_search_container);
		((ImageButton) view.findViewById(R.id.addct_btn_search)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				viewSearchContainer.setVisibility(View.VISIBLE);
				searchCounterController.focusField();
			}
		});
		this.searchBg = (ImageView) view.findViewById(R.id.addct_searchbar_bg);
		this.searchBg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the dimmed background hides the search container; counter selection
				// reuses this by calling performClick.
				viewSearchContainer.setVisibility(View.GONE);
				Utility.getInstance().hideKeyboard();
			}
		});
		
		this.searchCounterController = (SLSearchCounterController) view.findViewById(R.id.addct_searchbar);
		this.searchCounterController.setup(SLSearchCounterController.CounterPopupDirection.Down, new SLSearchCounterController.CounterSelectListener() {
			@Override
			public void getValue(String value) {
				searchCounterController.dismissPopup();
				Utility.getInstance().hideKeyboard();
				// The picked value is split on ":". A value with fewer than two parts is ignored.
				// With more than two parts, all but the last are joined without colons as the
				// stock code, so "AB:C:SGX" gives stock "ABC" on exchange "SGX".
				String[] response = value.split(":");
				String stockCode = null;
				String exchCode = null;
				if (response.length < 2)
					return;
				else if (response.length > 2) {
					for (int i = 0; i < response.length; i++) {
						if (i < response.length-1)
							stockCode = stockCode == null? response[i] : stockCode.concat(response[i]);
						else
							exchCode = response[i];
					}
					
					// When the local exchange is SGX, a counter on SGXB is refused with
					// INVALID_EXCHANGE, and the previous counter is kept.
					if(SLEnvironment.getInstance().getLocalExchangeCode().equals("SGX"))
					{
						if(exchCode.equals("SGXB") )
						{
							AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("INVALID_EXCHANGE"), getResources().getString(R.string.button_ok), null, null);
							return;
						}
							
					}	
					selectedCounter = new StockCounter();
					selectedCounter.setStockCode(stockCode);
					selectedCounter.setExchCode(exchCode);
				} else {
					if(SLEnvironment.getInstance().getLocalExchangeCode().equals("SGX"))
					{					if(response[1].equals("SGXB") )
						{
							AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("INVALID_EXCHANGE"), getResources().getString(R.string.button_ok), null, null);
							return;
						}
							
					}						selectedCounter = new StockCounter();
					selectedCounter.setStockCode(response[0]);
					selectedCounter.setExchCode(response[1]);
				}
				// After the counter is set, the search closes, and setupKeyElements rebuilds the
				// currency and payment popups for the new exchange. updatePriceAndLotSize then
				// sets step sizes and resets price and quantity.
				selectedCounter.setStockName(WatchListItem.getInstance().getCounterName(selectedCounter.getStockCode(), selectedCounter.getExchCode()));
				textFieldCounter.editText.setText(selectedCounter.getStockCode() + ":" + selectedCounter.getExchCode());
				searchBg.performClick();
				setupKeyElements();
				updatePriceAndLotSize();
			}
		});
		textFieldCounter.editText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				viewSearchContainer.setVisibility(View.VISIBLE);
				searchCounterController.focusField();
			}
		});
		((Button)view.findViewById(R.id.addct_btn_clear)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Utility.getInstance().hideKeyboard();
				// Nulling the lists and the counter makes setupKeyElements rebuild the account
				// popup, default the date to today and hide the currency button. It also passes
				// null as the previous payment value.
				selectedDate = null;;
				listAccount = null;
				listPayment = null;
				listSettleCcy = null;
				selectedCounter = null;

				selectedDate = null;;

				textFieldCounter.editText.setText("");
				textFieldPrice.editText.setText("");
				textFieldQuantity.editText.setText("");
				textFieldTotal.editText.setText("");
				textViewRemarks.setText("");
				textViewContract.setText("");
				textFieldFees.editText.setText("");
				textViewSettleCcy.setText("--");
				setupKeyElements();
			}
		});

		buttonAdd = (Button) view.findViewById(R.id.addct_btn_add);
		buttonAdd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// While the terms are outstanding, submission stops and the overlay is posted to
				// the main handler. Accepting it through onAcceptPortfolioDisclaimer_Ex replays
				// this click.
				if(TermsConditionView.isTermsRequired("PORTFOLIO"))
				{
					WatchListItem.getMainHandler().post(new Runnable() {	
						@Override
						public void run() {
							showPortfolioDisclaimer_Ex();
						}
					});
					return;
				}
				
				
				// The first branch rejects an entered counter that does not suit the account. A
				// read-only account cannot take a counter on the local exchange, and a trading
				// account cannot take a counter on any other exchange. A counter that passes is
				// validated next, and with no counter at all the user is asked to enter one.
				if (!(selectedCounter == null && textFieldCounter.editText.length() <= 0) 
						&& ((listAccount.get(popoverAccount.getSelectedIndex()).getReadOnly() && selectedCounter.getExchCode().equals(SLEnvironment.getInstance().getLocalExchangeCode())) 
						|| (listAccount.get(popoverAccount.getSelectedIndex()).getTrading() && !(selectedCounter.getExchCode().equals(SLEnvironment.getInstance().getLocalExchangeCode()))))) {
                    // message Counter not valid
                    AlertViewDialog.getInstance().showCenterButton(String.format("%s %s.", LanguageManager.getInstance().translate("COUNTER_NOT_VALID"), selectedCounter.getExchCode()), getResources().getString(R.string.button_ok), null, null);
                } else if( selectedCounter != null && textFieldCounter.editText.length() != 0) {
                    
					// Quantity input checking
					if( Utility.getInstance().parseAbbreviatedNumber(textFieldQuantity.editText.getText().toString())<=0)
							{
						// A quantity that parses to zero or less is reset to "0" before the alert
						// is shown.
						textFieldQuantity.editText.setText("0");
						AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("QTY_INVALID"), getResources().getString(R.string.button_ok), null, null);
					     return;
					}
					
					// Negative fees are cleared, the total is recomputed and the entry is
					// rejected.
					if(textFieldFees.editText.getText().length() != 0 && Utility.getInstance().parseAbbreviatedNumber(textFieldFees.editText.getText().toString()) < 0)
					{
						textFieldFees.editText.setText("");
						updateTotal();
						AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("INVALID_FEES"), getResources().getString(R.string.button_ok), null, null);
						return;
					}
					
					// A negative price is cleared, and the total is recomputed without it before
					// the entry is rejected.
					if(textFieldPrice.editText.getText().length() != 0 && Utility.getInstance().parseAbbreviatedNumber(textFieldPrice.editText.getText().toString()) < 0)
					{
						textFieldPrice.editText.setText("");
						updateTotal();
						AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("PRICE_INVALID"), getResources().getString(R.string.button_ok), null, null);
						return;
					}
					if(textFieldPrice.editText.getText().toString().contains(".")) 
					{
						// More than three digits after the decimal point are rejected. "1.2345"
						// has length 6, which exceeds 1 + 4, while "1.234" has length 5 and
						// passes.
						if(textFieldPrice.editText.getText().length() > textFieldPrice.editText.getText().toString().indexOf(".")+4)
						{
							textFieldPrice.editText.setText("");
							updateTotal();
							AlertViewDialog.getInstance().showCenterButton((WatchListItem.getInstance().lookupMessage("PRICE_UPTO_DECIMAL")), getResources().getString(R.string.button_ok), null, null);
							return;
						}
					}
					// The request is sent only after quantity, fees and price have all passed
					// their checks.
					postAddContracts();
				} else {
                    AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("ENTER_COUNTER"), getResources().getString(R.string.button_ok), null, null);
				}
			}
		});
		
		// This matches the hiding that setupKeyElements does when no counter is selected and
		// isAnalyticsOff is false.
		if(!Trading.isAnalyticsOff)
		{
			textViewCcy.setVisibility(View.INVISIBLE);
			buttonSettleCcy.setVisibility(View.INVISIBLE);
			textViewSettleCcy.setVisibility(View.INVISIBLE);
		}

		return view;
	}

	@Override
	public void onStart() {
		// Each start blanks the text fields but leaves selectedCounter and selectedDate as they
		// are. It then rebuilds the popups and shows the terms overlay when it is required.
		super.onStart();
		// clean data
		textFieldCounter.editText.setText("");
		textFieldPrice.editText.setText("");
		textFieldQuantity.editText.setText("");
		textFieldTotal.editText.setText("");
		textViewContract.setText("");
		textFieldFees.editText.setText("");
		textViewRemarks.setText("");
		setupKeyElements();
		showPortfolioDisclaimer();
	}

	

	/**
	 * Sets the price step from the tick size, falling back to 0.01 when the lookup returns -1. The
	 * quantity step comes from the counter's lot size, and when that is "--", empty or "0", from
	 * the lookup, falling back to 1 on -1. Price and quantity are then set to "0", so the
	 * recomputed total equals the fees alone. Nothing happens without a counter.
	 */
	public void updatePriceAndLotSize() {
		if (selectedCounter != null) {
			// update price difference
			double updatePrice = OrderLookup.getInstance().getTickSize(selectedCounter.getStockCode(), selectedCounter.getExchCode(), selectedCounter.getLastDone(), selectedCounter.getCcy());
			updatePrice = updatePrice == -1.0? 0.01 : updatePrice;
			textFieldPrice.setIncrementUnit(updatePrice);

			// update lotSize
			double updateLotSize = 0.0;
			if (selectedCounter.getLotSize().equals("--") || selectedCounter.getLotSize().length() == 0 || selectedCounter.getLotSize().equals("0")) {
				updateLotSize = OrderLookup.getInstance().getLotSize(selectedCounter.getStockCode(), selectedCounter.getExchCode());
				updateLotSize = updateLotSize == -1.0 ? 1.0 : updateLotSize;
			} else {
				updateLotSize = Utility.getInstance().parseAbbreviatedNumber(selectedCounter.getLotSize());
			}
			textFieldQuantity.setIncrementUnit(updateLotSize);

			// default value
			textFieldPrice.editText.setText("0");
			textFieldQuantity.editText.setText("0");
			updateTotal();
		}
	}
}
