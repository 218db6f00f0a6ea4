/*
 * Builds a filter panel for e-statement searches: an account picker, a statement-type picker, and
 * either a From/To date pair or a list of past months, depending on the type. The constructor
 * fills the account list and fetches per-account enrollment flags in the background.
 * setEstatementTypes must follow, since most methods read the type picker it creates. Each type or
 * account change runs setUpTransactionPeriod, which checks enrollment and shows the matching
 * panel. The getters read the choice back for the caller's search, whose buttons go straight to
 * the listeners passed in.
 */
package com.gartador.stocktrader.ui.isl.main;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.ui.entity.EContractEnrollment;
import com.gartador.stocktrader.ui.entity.EContractFilter;
import com.gartador.stocktrader.ui.utils.AlertViewDialog;
import com.gartador.stocktrader.ui.utils.DatePickerLayout;
import com.gartador.stocktrader.ui.utils.PopupSpinner;
import com.gartador.stocktrader.user.SLEnvironment;
import com.gartador.stocktrader.user.UserInfo;

import app.core.Trading;
import app.core.LanguageManager;
import app.core.WatchListItem;
import app.core.OrderLookup;
import app.core.Utility;
import app.network.HttpController;
import app.network.ResponseCallback;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import sg.com.utrade.androidapp.R;

public class SLeContractsFilter extends RelativeLayout {

	protected View mLayoutTransactionPeriod;
	protected View mLayoutDateFrom;
	protected View mLayoutDateTo;
	public Button buttonReset, buttonSearch, buttonCancel;
	private EditText editTextContract;
	protected PopupSpinner popoverAccount, popoverEStatementType, popoverTransactionPeriod;
	/**
	 * Used both to show and to parse the From/To texts and the earliest-date setting, so those
	 * texts must stay in yyyy-MM-dd for the picker and the search getters to read them.
	 */
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	protected TextView mTextViewAccount;
	/**
	 * Set while a date picker is open so a second tap on either date text can't stack another
	 * picker; cleared only when a date is saved.
	 */
	private boolean dateSelected;
	protected TextView mTextViewFrom, mTextViewTo, mTransactionPeriod;
	private DatePickerLayout datePicker;
	/**
	 * Lower bound handed to the date picker; initCalendar sets it to the earliest allowed date,
	 * and the click handler overwrites it with the From date or with today minus 30 days.
	 */
	private Date firstDate;
	private Date initDate;
	/**
	 * Whole days the picker may span from firstDate; recomputed before each picker opens.
	 */
	private int maxDuration;
	private String initDateValuefrom;
	private String initDateValueto;
	/**
	 * First day of each offered month in yyyy-MM-dd, parallel to the labels in
	 * popoverTransactionPeriod; only filled for statement type index 3.
	 */
	private String[] listAvailableMonthYear;
	/**
	 * Stays null until the enrollment request succeeds; checkEnrollmentStatus treats null as
	 * enrolled.
	 */
	protected List<EContractEnrollment> enrollmentStatusList;
	protected boolean enrollmentFlag;
	/**
	 * Keys read by restoreLastSearch: acct, statement_type and transaction_period hold picker
	 * indices as strings, start_date and end_date hold date texts.
	 */
	protected HashMap<String, String> cacheLastSearch;
	private List<EContractFilter> listContractFilter;

	private List<UserInfo> listAccount;

	public SLeContractsFilter(OnClickListener searchListener, OnClickListener resetSearchListener, OnClickListener cancelListener) {
		super(WatchListItem.getInstance().getAppContext());
		RelativeLayout.inflate(WatchListItem.getInstance().getAppContext(), R.layout.view_econtractsfilter, this);
		// Giving the backdrop a click listener makes it clickable, so taps on it are consumed
		// instead of reaching the views behind the panel.
		this.findViewById(R.id.econtractsfilter_transparent).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
		this.mLayoutTransactionPeriod = this.findViewById(R.id.econtractsfilter_transactionPeriodPanel);
		this.mLayoutDateFrom = this.findViewById(R.id.econtractsfilter_startpanel);
		this.mLayoutDateTo = this.findViewById(R.id.econtractsfilter_topanel);
		this.buttonReset = (Button) findViewById(R.id.econtractsfilter_btn_reset);
		this.buttonSearch = (Button) this.findViewById(R.id.econtractsfilter_btn_search);
		this.buttonCancel = (Button) findViewById(R.id.econtractsfilter_btn_cancel);
		this.editTextContract = (EditText) this.findViewById(R.id.econtractsfilter_contract);
		this.mTextViewFrom = (TextView)this.findViewById(R.id.econtractsfilter_startfrom);
		this.mTextViewTo = (TextView)this.findViewById(R.id.econtractsfilter_startto);

		this.buttonSearch.setOnClickListener(searchListener);
		this.buttonCancel.setOnClickListener(cancelListener);
		this.buttonReset.setOnClickListener(resetSearchListener);

		PopupSpinner.OnSelectAction onSelect = new PopupSpinner.OnSelectAction() {
			@Override
			public void DoAction(int index) {

			}
		};

		// Labels read as user id followed by the localized name in brackets; the index picked here
		// is the same index getAccount uses into listAccount.
		listAccount = OrderLookup.getInstance().getAccounts();
		String[] accounts = new String[listAccount.size()];
		for (int i = 0; i < listAccount.size(); i++) {
			accounts[i] = listAccount.get(i).getUserId()+" ("+ listAccount.get(i).getLocalizedName()+")";
		}

		ToggleButton accountButton = (ToggleButton) this.findViewById(R.id.econtractsfilter_account);
		popoverAccount = new PopupSpinner(accountButton,accounts, PopupSpinner.PopupDirection.Down, getDefaultAccountIdx());

		popoverAccount.setOnSelectListener(new PopupSpinner.OnSelectAction() {
			@Override
			public void DoAction(int index) {
				// Type index 0 means no type chosen, so an account change only re-checks
				// enrollment and rebuilds the period panel once a real type is selected.
				if (SLeContractsFilter.this.popoverEStatementType.getSelectedIndex() != 0)
					SLeContractsFilter.this.setUpTransactionPeriod();
			}
		});
		getEnrollmentStatus();
	}

	private Integer getDefaultAccountIdx() {
		return 0;
	}

	private Integer getDefaultEstatementTypeIdx() {
		return 0;
	}

	private Integer getDefaultTransactionPeroidIdx() {
		return 0;
	}

	private void getEnrollmentStatus(){
	    // The null check runs on the worker thread, while the response callbacks are delivered on
	    // the main handler passed last.
	    WatchListItem.getWorkerHandler().post(new Runnable() {
			@Override
			public void run() {
				// Fetches only while the list is null; after a successful parse later calls send
				// nothing.
				if(SLeContractsFilter.this.enrollmentStatusList == null) {
					HttpController.getInstance().sendRequest(Trading.eStatementEnrolmentUrl, new ResponseCallback() {
						@Override
						protected void run(String data) {
							// A server error leaves the list null, so the next call retries and
							// checkEnrollmentStatus keeps treating every account as enrolled.
							if (ServerError.parse(data) != null) {
								return;
							}
							try {
								JSONArray array = new JSONObject(data).getJSONArray("data");
								SLeContractsFilter.this.enrollmentStatusList = new ArrayList<EContractEnrollment>();
								EContractEnrollment enrollDetail = new EContractEnrollment();
								for (int i = 0; i < array.length(); i++) {
									enrollDetail = new EContractEnrollment();
									JSONObject json = array.getJSONObject(i);
									// Inside each entry the Enroll object maps statement type
									// codes to flag strings, and any other field is taken as the
									// account number; with several such fields the last one read
									// wins.
									Iterator<String> fields = json.keys();
									while (fields.hasNext()) {
										String k = fields.next();
										if (k.equalsIgnoreCase("Enroll")) {
											JSONObject enrollReponse = json.getJSONObject("Enroll");
											Iterator<String> loopEnroll = enrollReponse.keys();
											HashMap<String, String> enrollStatusList = new HashMap<String, String>();
											while (loopEnroll.hasNext()) {
												String key = loopEnroll.next();
												enrollStatusList.put(key, enrollReponse.getString(key));
											}
											enrollDetail.setEnrollStatusList(enrollStatusList);
										} else {
											enrollDetail.setAcctNo(json.getString(k));
										}
									}

									SLeContractsFilter.this.enrollmentStatusList.add(enrollDetail);

								}
								// Re-posts the check; with the list now set it sends no further
								// request.
								getEnrollmentStatus();
							} catch (Exception e) {
								if (Trading.debugEnabled) {
									Log.e("eContract Container", "Exception while receving data:" + e.getMessage());
								}
							}
						}
					}, new ResponseCallback() {
						@Override
						protected void run(String data) {

						}
					}, null, null, WatchListItem.getMainHandler());
				}
			}
		});
	}
	private void setupDateFromDateToFiltering() {
		// Resets both texts to the 30-day default range ending today, discarding dates chosen
		// earlier.
		this.initCalendar();
		this.mTextViewFrom.setText(initDateValuefrom);
		this.mTextViewTo.setText(initDateValueto);
		OnClickListener dateClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (dateSelected)
					return;

				dateSelected = true;

				final TextView selectedView = (TextView) v;

				Date currText;
				// Text that can't be parsed makes the picker start from today.
				try {
					currText = dateFormat.parse(selectedView.getText().toString());
				} catch (ParseException e1) {
					currText = new Date();
				}

				// For the To date the picker range runs from the current From date up to today.
				if (selectedView == SLeContractsFilter.this.mTextViewTo) {
                    Date firstDateStr;
                    Date secondDateStr;
					try {
						firstDateStr = dateFormat.parse(SLeContractsFilter.this.mTextViewFrom.getText().toString());
						secondDateStr = dateFormat.parse(SLeContractsFilter.this.mTextViewTo.getText().toString());
					} catch (ParseException e) {
						e.printStackTrace();
						firstDateStr = new Date();
						secondDateStr = new Date();
					}

					Calendar firstDate = Calendar.getInstance();
					Calendar secondDate = Calendar.getInstance();
					firstDate.setTime(firstDateStr);

					long firstDateInMilli = firstDate.getTimeInMillis();

					int currentYear, currentDay, currentMonth;
					currentDay = secondDate.get(Calendar.DAY_OF_MONTH);
					currentMonth = secondDate.get(Calendar.MONTH);
					currentYear = secondDate.get(Calendar.YEAR);

					// Moves the From calendar to today's day, month and year but keeps its
					// midnight time, so the difference is whole days: a From date 10 days back
					// gives maxDuration 10.
					firstDate.set(Calendar.DAY_OF_MONTH, currentDay);
					firstDate.set(Calendar.MONTH, currentMonth);
					firstDate.set(Calendar.YEAR, currentYear);

					long secondDateInMilli = firstDate.getTimeInMillis();

					SLeContractsFilter.this.maxDuration = (int) ((secondDateInMilli - firstDateInMilli) / (1000 * 60 * 60 * 24));
					SLeContractsFilter.this.firstDate = firstDateStr;
					// The picker gets the span, the From date as first date and the current To
					// date.
					SLeContractsFilter.this.datePicker = new DatePickerLayout(new DatePickerLayout.DateSelectListener() {

						@Override
						public void onSaveDate(Calendar newDate) {
							((ViewGroup) SLeContractsFilter.this.datePicker.getParent()).removeView(SLeContractsFilter.this.datePicker);
							// The saved date is written in yyyy-MM-dd, the form getToTime returns
							// to the search.
							selectedView.setText(dateFormat.format(newDate.getTime()));
							Utility.getInstance().hideKeyboard();
							dateSelected = false;
						}
					}, SLeContractsFilter.this.maxDuration, Calendar.DAY_OF_MONTH, SLeContractsFilter.this.firstDate, secondDateStr);
				} else if (selectedView == mTextViewFrom) {

					// The From date is limited to the last 30 days whatever the earliest-date
					// setting says; maxDuration comes to 30 here.
					Calendar cal = Calendar.getInstance();
					cal.add(Calendar.DATE, -30);
					SLeContractsFilter.this.firstDate = cal.getTime();

					Date newDate = new Date();
					maxDuration = (int) ((newDate.getTime() - SLeContractsFilter.this.firstDate.getTime()) / (1000 * 60 * 60 * 24));

					datePicker = new DatePickerLayout(new DatePickerLayout.DateSelectListener() {

						@Override
						public void onSaveDate(Calendar newDate) {
							((ViewGroup) datePicker.getParent()).removeView(datePicker);
							selectedView.setText(dateFormat.format(newDate.getTime()));
							Utility.getInstance().hideKeyboard();
							dateSelected = false;
						}
					}, maxDuration, Calendar.DAY_OF_MONTH, SLeContractsFilter.this.firstDate, currText);
				}

				// The picker is attached to the activity's main layout, not to this panel, and
				// onSaveDate removes it again.
				ViewGroup mainWindow = (ViewGroup) WatchListItem.getInstance().getActivity().findViewById(R.id.layout_main);
				mainWindow.addView(datePicker);
			}
		};

		this.mTextViewFrom.setOnClickListener(dateClickListener);
		this.mTextViewTo.setOnClickListener(dateClickListener);
		this.mLayoutDateFrom.setVisibility(View.VISIBLE);
		this.mLayoutDateTo.setVisibility(View.VISIBLE);
	}

	/**
	 * Sets enrollmentFlag for the chosen account and type. Every entry whose account number
	 * matches case-insensitively sets it true only when its Enroll map holds "true" for the type's
	 * seq code. If no entry matches, the flag keeps its previous value. With no list yet, or type
	 * index 0, it is true.
	 */
	public void checkEnrollmentStatus(){
		if(enrollmentStatusList != null && popoverEStatementType.getSelectedIndex() != 0){
			for(int i =0; i <enrollmentStatusList.size();i++){
				if(enrollmentStatusList.get(i).getAcctNo().equalsIgnoreCase(getAccount())){
					enrollmentFlag = enrollmentStatusList.get(i).getEnrollStatusList() != null
							&& "true".equalsIgnoreCase(enrollmentStatusList.get(i).getEnrollStatusList().get(getEStatementTypeCode()));
				}
			}
		} else
			enrollmentFlag = true;
	}

	public String getAccount() {
		// For DR accounts the account comes from the selected client, or an empty string when none
		// is selected; otherwise it follows the account picker's index.
		if(Trading.accountType== Trading.AccountType.DR)
			return SLEnvironment.getInstance().getCurrentSelectedClient() == null ? "" : SLEnvironment.getInstance().getCurrentSelectedClient().getAccount().getUserId();

		return listAccount.get(popoverAccount.getSelectedIndex()).getUserId();
	}

	public String getEStatementTypeCode() {
		// Null until setEstatementTypes has built the type picker.
		if(popoverEStatementType == null)
			return null;

		return listContractFilter.get(popoverEStatementType.getSelectedIndex()).getSeq();
	}

	public String getFromTime() {
		// Type index 3 is the monthly statement: the From value is the first day of the chosen
		// month.
		if (popoverEStatementType.getSelectedIndex() == 3)
			return listAvailableMonthYear[popoverTransactionPeriod.getSelectedIndex()];

		if(mTextViewFrom.getVisibility() != View.GONE) {
			return mTextViewFrom.getText().toString();
		}else
			return null;
	}

	public String getToTime() {
		if (popoverEStatementType.getSelectedIndex() == 3) {
			try {
				String tempMonthYear = listAvailableMonthYear[popoverTransactionPeriod.getSelectedIndex()];
				SimpleDateFormat sdfDateFrom = new SimpleDateFormat("yyyy-MM-dd");
				Date tempDate;

				tempDate = sdfDateFrom.parse(tempMonthYear);
				Calendar cal = Calendar.getInstance();
				cal.setTime(tempDate);
				// Moves to the month's last day, so a stored first of the month returns its 28th
				// to 31st.
				cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
				return sdfDateFrom.format(cal.getTime());
			} catch (ParseException e) {
				e.printStackTrace();
				return null;
			}
		}

		if(mTextViewTo.getVisibility() != View.GONE) {
			return mTextViewTo.getText().toString();
		}else
			return null;

	}
	/**
	 * Takes the earliest selectable date from the user settings, or five years before today,
	 * computes maxDuration as whole days from it to today, and sets the default texts to 30 days
	 * ago and today.
	 */
	public void initCalendar() {
		/*
		 * Init Values for Date Selection Calendar
		 */
		Calendar nowDate = Calendar.getInstance(); // for comparison
		int currentYear, currentDay, currentMonth;
		currentDay = nowDate.get(Calendar.DAY_OF_MONTH);
		currentMonth = nowDate.get(Calendar.MONTH);
		currentYear = nowDate.get(Calendar.YEAR);

		// Earliest selectable date comes from the user settings, default is 5 years back
		Calendar firstDate = Calendar.getInstance();
		try {
			Date userDate = dateFormat.parse(SLEnvironment.getInstance().getUserSettings().getEarliestDate());
			firstDate.setTime(userDate);
		} catch (Exception e) {
			firstDate.set(Calendar.DAY_OF_MONTH, currentDay);
			firstDate.set(Calendar.MONTH, currentMonth);
			firstDate.set(Calendar.YEAR, currentYear - 5);
		}

		// The calendar is reused: its millis are saved first, then it is moved to today's date
		// while keeping its time of day, so the difference is whole days.
		long firstDateInMilli = firstDate.getTimeInMillis();
		firstDate.set(Calendar.DAY_OF_MONTH, currentDay);
		firstDate.set(Calendar.MONTH, currentMonth);
		firstDate.set(Calendar.YEAR, currentYear);

		long secondDateInMilli = firstDate.getTimeInMillis();

		maxDuration = (int) ((secondDateInMilli - firstDateInMilli) / (1000 * 60 * 60 * 24));

		this.firstDate = new Date();
		this.firstDate.setTime(firstDateInMilli);

		this.initDate = nowDate.getTime();
		this.initDateValueto = dateFormat.format(this.initDate);


		// Default date range is 30 days
		nowDate.add(Calendar.DATE, -30);

		this.initDate = nowDate.getTime();
		this.initDateValuefrom = dateFormat.format(this.initDate);

	}

	/**
	 * Returns to the no-type state: pickers at index 0, every period panel hidden, cached search
	 * cleared and enrollment assumed.
	 */
	protected void resetFilter() {

		popoverAccount.setSelectedIndex(getDefaultAccountIdx());
		popoverEStatementType.setSelectedIndex(getDefaultEstatementTypeIdx());
		this.mLayoutTransactionPeriod.setVisibility(View.GONE);
		this.mLayoutDateFrom.setVisibility(View.GONE);
		this.mLayoutDateTo.setVisibility(View.GONE);
        if (this.cacheLastSearch != null)
            this.cacheLastSearch.clear();
		this.enrollmentFlag = true;
	}

	protected void restoreLastSearch() {
		if (this.cacheLastSearch != null) {

			String accId = this.cacheLastSearch.get("acct");
			if (accId != null) {
				this.popoverAccount.setSelectedIndex(Integer.parseInt(accId));
			}
			String statement_type = this.cacheLastSearch.get("statement_type");
			if (statement_type != null) {
				this.popoverEStatementType.setSelectedIndex(Integer.parseInt(statement_type));
				if (statement_type.equalsIgnoreCase("3") ) {
					// Needs popoverTransactionPeriod, which only setUpTransactionPeriod builds, to
					// exist when the cached type is 3.
					this.popoverTransactionPeriod.setSelectedIndex(Integer.parseInt(this.cacheLastSearch.get("transaction_period")));
					this.mLayoutTransactionPeriod.setVisibility(View.VISIBLE);
					this.mLayoutDateFrom.setVisibility(View.GONE);
					this.mLayoutDateTo.setVisibility(View.GONE);
                } else {
					this.mTextViewFrom.setText(this.cacheLastSearch.get("start_date"));
					this.mTextViewTo.setText(this.cacheLastSearch.get("end_date"));
					this.mLayoutTransactionPeriod.setVisibility(View.GONE);
					this.mLayoutDateFrom.setVisibility(View.VISIBLE);
					this.mLayoutDateTo.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	

	
	/**
	 * Must run before any method that reads popoverEStatementType. The list order fixes the
	 * indices: the code treats index 0 as no type and index 3 as the monthly type.
	 */
	public void setEstatementTypes(ArrayList<EContractFilter> listContractFilterIn) {
		listContractFilter = listContractFilterIn;
		String[] values = new String[listContractFilter.size()];

		for (int i = 0; i < listContractFilter.size(); i++) {
			values[i] = listContractFilter.get(i).getDesc();
		}
		ToggleButton toggleButton = (ToggleButton) this.findViewById(R.id.econtractsfilter_estatementtype);
		popoverEStatementType = new PopupSpinner(toggleButton,values, PopupSpinner.PopupDirection.Down, getDefaultEstatementTypeIdx());

		popoverEStatementType.setOnSelectListener(new PopupSpinner.OnSelectAction() {
			@Override
			public void DoAction(int index) {
				setUpTransactionPeriod();
			}
		});
	}
	
	/**
	 * Re-checks enrollment, then picks the panel. Not enrolled shows the translated error and
	 * hides every panel, index 0 resets the filter, index 3 builds the month list, and any other
	 * type shows the date range.
	 */
	public void setUpTransactionPeriod() {
		checkEnrollmentStatus();
		if(!enrollmentFlag){
			AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("ESTATEMENT_ENROLLMENT_ERR"), getResources().getString(R.string.button_ok), null, null);
			buttonSearch.setEnabled(true);
			this.mLayoutTransactionPeriod.setVisibility(View.GONE);
			this.mLayoutDateFrom.setVisibility(View.GONE);
			this.mLayoutDateTo.setVisibility(View.GONE);
		} else if(popoverEStatementType.getSelectedIndex() ==0 ){
			// resetFilter also moves the account picker back to index 0.
			resetFilter();

		} else if (enrollmentFlag) {
			if (popoverEStatementType.getSelectedIndex() == 3) {

				EContractFilter selectedType = listContractFilter.get(popoverEStatementType.getSelectedIndex());

				// Month count comes from the type's range, defaulting to 3 when it isn't a number.
				Integer days = 3;
				try {
					days = Integer.parseInt(selectedType.getRange());
				} catch (Exception e) {
				}

				String[] monthYear = new String[days];
				SimpleDateFormat sdf = new SimpleDateFormat("MMMM-yyyy");
				Date now = new Date();
				listAvailableMonthYear = new String[days];
				SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");

				// Starts at the previous month, so the current month is never offered: with 3
				// months, entry 0 is last month and entry 2 three months back, each dated the 1st.
				for (int i = 1; i <= days; i++) {
					Calendar cal = Calendar.getInstance();
					cal.add(Calendar.MONTH, -i);
					cal.set(Calendar.DAY_OF_MONTH, 1);
					Date aMonth = cal.getTime();
					monthYear[i - 1] = sdf.format(aMonth);
					listAvailableMonthYear[i - 1] = sdf1.format(aMonth);
				}

				ToggleButton toggleButton = (ToggleButton) findViewById(R.id.econtractsfilter_transactionPeriod);
				// Rebuilt on every call, so the chosen month returns to the newest one.
				popoverTransactionPeriod = new PopupSpinner(toggleButton,monthYear, PopupSpinner.PopupDirection.Down, getDefaultTransactionPeroidIdx());

				popoverTransactionPeriod.setOnSelectListener(new PopupSpinner.OnSelectAction() {
					@Override
					public void DoAction(int index) {

					}
				});

				this.mLayoutTransactionPeriod.setVisibility(View.VISIBLE);
				this.mLayoutDateFrom.setVisibility(View.GONE);
				this.mLayoutDateTo.setVisibility(View.GONE);
			} else {
				this.setupDateFromDateToFiltering();
				this.mLayoutTransactionPeriod.setVisibility(View.GONE);

			}
		}
	}
	
	/**
	 * Only resets the calendar defaults and returns an empty map; given to
	 * queryForEContractsWithFilter, an empty map clears the table without a request.
	 */
	public HashMap<String, String> setupDefaultParam() {
		this.initCalendar();
		HashMap<String, String> tempParam = new HashMap<>();
		
        return tempParam;

    }
}
