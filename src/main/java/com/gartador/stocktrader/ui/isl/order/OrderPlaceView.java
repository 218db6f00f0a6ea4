/*
 * Builds an order-entry form: the constructor inflates the layout and wires listeners, and
 * reloadForm then rebuilds the account, order type, currency account, settlement, validity and
 * fill type spinners from OrderLookup before adding the options and layout for the current tab.
 * setOrderTab must set orderTab before reloadForm runs, because every rebuild step reads it. Edits
 * to price and quantity feed updateOrderValue, which shows price times quantity with the counter's
 * currency code. Changing the side, the account or the order type re-runs refreshOptionSpinners so
 * that dependent choices stay consistent. validateOrder reads the resulting lists and selected
 * indexes and shows an alert for the first check that fails.
 */
package com.gartador.stocktrader.ui.isl.order;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.gartador.stocktrader.ui.entity.Client;
import com.gartador.stocktrader.ui.entity.SLMap;
import com.gartador.stocktrader.ui.entity.StockCounter;
import com.gartador.stocktrader.ui.isl.Search.SLSearchCounterController;
import com.gartador.stocktrader.ui.utils.AlertViewDialog;
import com.gartador.stocktrader.ui.utils.Callback;
import com.gartador.stocktrader.ui.utils.DatePickerLayout;
import com.gartador.stocktrader.ui.utils.PopupSpinner;
import com.gartador.stocktrader.ui.utils.PopupSpinner.PopupDirection;
import com.gartador.stocktrader.ui.utils.SLPlusMinusTextView;
import com.gartador.stocktrader.ui.utils.SLSwitch;
import com.gartador.stocktrader.ui.utils.TypefaceTextView;
import com.gartador.stocktrader.user.MarketInfo;
import com.gartador.stocktrader.user.SLEnvironment;
import com.gartador.stocktrader.user.UserFlags;
import com.gartador.stocktrader.user.UserInfo;

import app.core.LanguageManager;
import app.core.WatchListItem;
import app.core.OrderLookup;
import app.core.TooltipView;
import app.core.Trading;
import app.core.Trading.ConditionalOrderTab;
import app.core.Trading.TradeSide;
import app.core.Utility;
import app.core.Utility.NumberStyle;

import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import sg.com.utrade.androidapp.R;

/**
 * Each option list (userInfos, orderTypeNames, accounts, modes, validityNames, fillTypeNames) is
 * replaced together with its PopupSpinner in refreshOptionSpinners. A list and its spinner index
 * must always refer to the same build, because later code looks items up as
 * list.get(spinner.getSelectedIndex()).
 */
public class OrderPlaceView extends RelativeLayout {
	/**
	 * The current trade side. Its getValue() is used directly as the actionSwitch segment index,
	 * and TradeSide.fromValue maps a segment index back to a side.
	 */
	public TradeSide side;
    public StockCounter stockCounter;
    /**
     * Stays null until setOrderTab runs. setupTabOptions, applyTabLayout and the OrderLookup calls
     * all branch on this value.
     */
    public ConditionalOrderTab orderTab;
    public PopupSpinner sessionSpinner;
    /**
     * JSON objects read for their "name" field; each position matches the same position in
     * sessionSpinner.
     */
    public JSONArray sessions;
    private TooltipView tooltipView;
    public PopupSpinner condBasedSpinner;
    public JSONArray triggerTypes;
    public PopupSpinner condPriceSpinner;
    public List<SLMap> condTypes;
    public PopupSpinner stopBasedSpinner;
    /**
     * JSON objects with "name" (shown in stopBasedSpinner) and "id" (read by validateOrder at the
     * spinner's selected index), so the array and the spinner must be built together.
     */
    public JSONArray stopTypes;
    public PopupSpinner modeSpinner;
    public List<SLMap> modes;
    /**
     * Only the key "Action Type" is used. It holds the side to restore when the user leaves a tab
     * that forced a different side.
     */
    private Map<String,Object> extras = new HashMap<String,Object>();
    public List<String> orderTypeNames;
    public List<String> validityNames;
    public List<String> fillTypeNames;
    public List<UserInfo> userInfos;
    public List<UserFlags> accounts;
    public PopupSpinner orderTypeSpinner;
    public PopupSpinner currencyAccountSpinner;
    public PopupSpinner accountSpinner;
    private DatePickerLayout datePicker;
    public PopupSpinner validitySpinner;
    public PopupSpinner fillTypeSpinner;
    /**
     * Cleared at the start of each refreshOptionSpinners and filled later by the AccountLimitView
     * callback. Entry 0 is the buy limit and entry 1 the sell limit.
     */
    public List<String> limitValues;

    public Button previewButton;
    public ScrollView scrollView;
    public StockCounter searchedCounter;

    public TypefaceTextView orderValueText;
    /**
     * The last values parsed by updateOrderValue; each is 0.0 when its field is blank.
     */
    public double priceValue;
    public double quantityValue;
    private SLSearchCounterController searchController;
    /**
     * Always four decimals with US symbols, so the output uses '.' whatever the device locale; for
     * example 1.5 becomes "1.5000".
     */
    public DecimalFormat priceDecimalFormat = new DecimalFormat("0.0000", new DecimalFormatSymbols(Locale.US));

    /**
     * A price and quantity supplied through the setters. They are applied once at the end of
     * refreshOptionSpinners and then set back to null.
     */
    private String quantityExterApp;
    private String priceExterApp;

    /**
     * Guards the price watcher against re-entry. Its own setText fires afterTextChanged again; on
     * that second pass the flag is true, so the watcher only clears it and skips reformatting.
     */
    private boolean suppressPriceUpdate = false;

    private SLSwitch actionSwitch;

    private RelativeLayout formLayout;
    private RelativeLayout condContainer;
    private RelativeLayout stopContainer;
    private RelativeLayout searchBarContainer;

    private TextView step1Label;
    private TextView step2Label;
    public ToggleButton accountButton;
    private ToggleButton orderTypeButton;
    private ToggleButton ccyButton;
    private ToggleButton modeButton;
    private ToggleButton validityButton;
    public SLSwitch forcedSwitch;
    public SLPlusMinusTextView priceBasic;
    public SLSwitch amalSwitch;
    public ToggleButton fillTypeButton;
    public SLPlusMinusTextView searchCounterText;
    private ToggleButton condPriceButton;
    public ToggleButton sessionButton;
    public ToggleButton condBasedButton;
    public ToggleButton stopBasedButton;
    public SLPlusMinusTextView condPrice;
    public SLPlusMinusTextView stopPrice;
    public SLPlusMinusTextView quantity;

    public SLSwitch condSwitch;

    private TextView validityLabel;
    private TextView forcedLabel;

    private TextView priceLabel;
    private TextView fillTypeLabel;


    private TextView condStockLabel;
    private TextView condPriceLabel;
    private TextView condBasedLabel;
    private TextView condSessionLabel;
    private TextView stopBasedLabel;
    private ImageButton searchButton;
    private ImageView searchBarBackground;

    public TypefaceTextView buyLimitText;
    public TypefaceTextView sellLimitText;

    /**
     * Captured in beforeTextChanged, so that a rejected edit can be undone by restoring the text
     * as it was.
     */
    private String previousPriceText = "";

    public Button dateButton;
	/**
	 * Used both to write and to parse the date button's text, so both sides use the same pattern
	 * and the default locale.
	 */
	private DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

    /**
     * Keeps the left, right and bottom margins and sets only the top margin to zero.
     */
    private void resetFormMargins() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) formLayout.getLayoutParams();
        params.setMargins(params.leftMargin, 0, params.rightMargin, params.bottomMargin);
        formLayout.setLayoutParams(params);
    }

    /**
     * Uses the application context from WatchListItem. The layout is inflated before setup, because
     * setup looks up every child view.
     */
    public OrderPlaceView(final View.OnClickListener previewHandler, View.OnClickListener cancelHandler, StockCounter stkCounter, TradeSide initSide) {
        super(WatchListItem.getInstance().getAppContext());
        RelativeLayout.inflate(WatchListItem.getInstance().getAppContext(), R.layout.view_orderplace, this);

        setup(previewHandler, cancelHandler, stkCounter, initSide);
    }

    /**
     * Runs once, after inflation, because every findViewById here needs the inflated children. It
     * stores the counter and side, caches the views, installs all listeners, and finally colours
     * the preview button for the initial side.
     */
    private void setup(View.OnClickListener previewHandler, View.OnClickListener cancelHandler, final StockCounter stkCounter, TradeSide initSide) {
        stockCounter = stkCounter;
        side = initSide;

        previewButton = (Button) findViewById(R.id.op_btn_preview);
        previewButton.setOnClickListener(previewHandler);
        Button cancelBtn = (Button) findViewById(R.id.op_btn_cancel);
        cancelBtn.setOnClickListener(cancelHandler);

        limitValues = new ArrayList<String>();

        actionSwitch = (SLSwitch)findViewById(R.id.op_segment_action);
        // The segment index maps to a TradeSide. applySide may reject the change and leave side as
        // it was, so the button colour is taken from side rather than from the index.
        actionSwitch.setListener(new SLSwitch.OnSwitchListener() {
            @Override
            public void onSwitch(int index) {
                applySide(TradeSide.fromValue(index));
                if(side == TradeSide.Buy)
                    previewButton.setBackgroundResource(R.drawable.btn_buy);
                else
                    previewButton.setBackgroundResource(R.drawable.btn_sell);
            }
        });

        // For counters whose exchange code is "SGXB", the first action segment is disabled and the
        // second one is preselected.
        if (stockCounter.getExchCode().equalsIgnoreCase("SGXB")) {
            actionSwitch.buttons.get(0).setEnabled(false);
            actionSwitch.setSelectedIndex(1);
        }

        condSwitch = (SLSwitch)findViewById(R.id.op_segment_cond);
        condSwitch.setListener(new SLSwitch.OnSwitchListener() {
            @Override
            public void onSwitch(int index) {
                updateCondVisibility();
            }
        });

        formLayout = (RelativeLayout)findViewById(R.id.orderform);

        condContainer = (RelativeLayout)findViewById(R.id.op_cond_container);
        stopContainer = (RelativeLayout)findViewById(R.id.op_stop_container);
        searchBarContainer = (RelativeLayout)findViewById(R.id.op_searchbar_container);

        scrollView = (ScrollView)findViewById(R.id.op_scrollview);
        LinearLayout scrollChild = (LinearLayout)findViewById(R.id.op_scrollchildview);

        step1Label = (TextView)findViewById(R.id.op_label_step_1);
        step2Label = (TextView)findViewById(R.id.op_label_step_2);

        accountButton = (ToggleButton)findViewById(R.id.op_btn_acct);
        orderTypeButton = (ToggleButton)findViewById(R.id.op_btn_ordertype);
        ccyButton = (ToggleButton)findViewById(R.id.op_btn_ccy);
        modeButton = (ToggleButton)findViewById(R.id.op_btn_mode);
        validityButton = (ToggleButton)findViewById(R.id.op_btn_validity);
        forcedSwitch = (SLSwitch)findViewById(R.id.op_segment_forced);
        priceBasic = (SLPlusMinusTextView)findViewById(R.id.op_price_basic);

        amalSwitch = (SLSwitch)findViewById(R.id.op_segment_amal);
        // A tag of -1 means no choice has been made yet; the listener stores each chosen index as
        // the tag.
        amalSwitch.setTag(-1);
        amalSwitch.setListener(new SLSwitch.OnSwitchListener() {
            @Override
            public void onSwitch(int index) {
                amalSwitch.setTag(index);
            }
        });

        fillTypeButton = (ToggleButton)findViewById(R.id.op_btn_filltype);
        searchCounterText = (SLPlusMinusTextView)findViewById(R.id.op_searchcounter);
        // The field stays enabled but cannot take focus, so a tap reaches its click listener and
        // opens the search bar instead of the keyboard.
        searchCounterText.editText.setEnabled(true);
        searchCounterText.editText.setFocusable(false);

        condPriceButton = (ToggleButton)findViewById(R.id.op_btn_condprice);
        sessionButton = (ToggleButton)findViewById(R.id.op_btn_session);
        condBasedButton = (ToggleButton)findViewById(R.id.op_btn_condbased);
        stopBasedButton = (ToggleButton)findViewById(R.id.op_btn_stopbased);

        condPrice = (SLPlusMinusTextView)findViewById(R.id.op_price_cond);
        stopPrice = (SLPlusMinusTextView)findViewById(R.id.op_price_stop);
        quantity = (SLPlusMinusTextView)findViewById(R.id.op_qty);

        orderValueText = (TypefaceTextView)findViewById(R.id.op_order_value);
        TypefaceTextView orderValueLabel = (TypefaceTextView) findViewById(R.id.op_label_order_value);

        buyLimitText = (TypefaceTextView)findViewById(R.id.buy_limit_value);
        sellLimitText = (TypefaceTextView)findViewById(R.id.sell_limit_value);

        validityLabel = (TextView)findViewById(R.id.op_basic_label_validity);

        forcedLabel = (TextView)findViewById(R.id.op_basic_label_forced);

        priceLabel = (TextView)findViewById(R.id.op_basic_label_price);
        TextView amalLabel = (TextView)findViewById(R.id.op_basic_label_amal);
        fillTypeLabel = (TextView)findViewById(R.id.op_basic_label_filltype);

        condStockLabel = (TextView)findViewById(R.id.op_cond_label_stock);
        condPriceLabel = (TextView)findViewById(R.id.op_cond_label_price);
        condBasedLabel = (TextView)findViewById(R.id.op_cond_label_based);
        condSessionLabel = (TextView)findViewById(R.id.op_cond_label_session);

        stopBasedLabel = (TextView)findViewById(R.id.op_stop_label_based);

        searchButton = (ImageButton)findViewById(R.id.op_btn_search);
        searchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                searchBarContainer.setVisibility(View.VISIBLE);
                searchController.focusField();
            }
        });

        searchBarBackground = (ImageView)findViewById(R.id.op_searchbar_bg);
        // Tapping the background closes the search bar. The counter selection and reloadForm both
        // call performClick on it to close the bar from code.
        searchBarBackground.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                searchBarContainer.setVisibility(View.GONE);
                Utility.getInstance().hideKeyboard();
            }
        });

        dateButton = (Button)findViewById(R.id.op_btn_date);

        dateButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                MarketInfo market = (MarketInfo) SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().get(stkCounter.getExchCode());
                // Falls back to 30 days when the market gives no validity period
                Integer validityDays = market != null && market.getCurrency() != null ? Integer.parseInt(market.getCurrency()) : 30;
                Date selectedDate;
                // If the button text is empty or does not parse as dd/MM/yyyy, the picker opens on
                // today's date instead.
                try {
                    selectedDate = dateFormat.parse(dateButton.getText().toString());
                } catch (ParseException err) {
                    selectedDate = new Date();
                }
                // The picker gets validityDays - 1 (29 with the fallback of 30), the constant 5,
                // today as a date and the current selection. On save it removes itself from its
                // parent before the chosen date is written to the button.
                datePicker = new DatePickerLayout(new DatePickerLayout.DateSelectListener() {
                    @Override
                    public void onSaveDate(Calendar calendar) {
                        ((ViewGroup) datePicker.getParent()).removeView(datePicker);
                        dateButton.setText(dateFormat.format(calendar.getTime()));
                        Utility.getInstance().hideKeyboard();
                    }
                }, validityDays.intValue() - 1, 5, new Date(), selectedDate);
                ((ViewGroup) WatchListItem.getInstance().getActivity().findViewById(R.id.layout_main)).addView(datePicker);
            }
        });

        searchController = (SLSearchCounterController)findViewById(R.id.op_searchbar);
        // The controller returns a "code:exchange" string. Only the COND tab acts on the
        // selection; on other tabs the search popup is just dismissed.
        searchController.setup(SLSearchCounterController.CounterPopupDirection.Down, new SLSearchCounterController.CounterSelectListener() {
            @Override
            public void getValue(String counter) {
                searchController.dismissPopup();
                Utility.getInstance().hideKeyboard();

                if (orderTab == ConditionalOrderTab.COND) {
                    // The string is split on ':'. With fewer than two parts the selection is
                    // ignored. With more than two, all parts but the last are joined without
                    // separators: "A:B:X" gives stock code "AB" and exchange code "X".
                    String[] split = counter.split(":");
                    if(split.length <2){
                        return;
                    }else if (split.length>2){
                        String exchange ="";
                        String stock ="";
                        for (int j = 0; j < split.length; j++) {
                            if(j<split.length-1){
                                exchange += split[j];
                            }else{
                                stock = split[j];
                            }
                        }
						searchedCounter = new StockCounter();
						searchedCounter.setStockCode(exchange);
						searchedCounter.setExchCode(stock);
					}else{
						// With exactly two parts, "ABC:XYZ" gives stock code "ABC" and exchange
						// code "XYZ".
						searchedCounter = new StockCounter();
						searchedCounter.setStockCode(split[0]);
						searchedCounter.setExchCode(split[1]);
					}

					// When the order's exchange code starts with "SGX", the condition counter must
					// have the same exchange code (case ignored). Otherwise an alert is shown and
					// the method returns before the text field changes.
					if (stockCounter.getExchCode().startsWith("SGX") 
						&& !stockCounter.getExchCode().equalsIgnoreCase(searchedCounter.getExchCode())) {
						AlertViewDialog.getInstance().showCenterButton(String.format("%s %s %s", LanguageManager.getInstance().translate("EXCHANGE_NOT_VALID"), stockCounter.getExchCode(), "counter."), getResources().getString(R.string.button_ok), null, null);
						return;
					}

					// The name is looked up from the stock and exchange codes. The field shows
					// "code:exchange", and the simulated background click closes the search bar.
					searchedCounter.setStockName(WatchListItem.getInstance().getCounterName(searchedCounter.getStockCode(), searchedCounter.getExchCode()));
					searchCounterText.editText.setText(searchedCounter.getStockCode()+":"+searchedCounter.getExchCode());

					searchBarBackground.performClick();
				}
			}
		});

        searchCounterText.editText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                searchBarContainer.setVisibility(View.VISIBLE);
                searchController.focusField();
            }
        });

        // For US, LSE or TSX exchanges the tick increment is recomputed from the typed price,
        // because getTickSize is given a price. While the field has focus, its text is reformatted
        // through the field's formatter.
        this.priceBasic.setButtonListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (OrderLookup.getInstance().isUsExchange(stockCounter.getExchCode())||OrderLookup.getInstance().isLseOrTsxExchange(stockCounter.getExchCode())) {
                    refreshIncrementWith(priceBasic.editText.getText().toString());
                }

                if (priceBasic.editText.hasFocus()) {
                    priceBasic.setTrimDecimals(OrderLookup.getInstance().isUsExchange(stockCounter.getExchCode())||OrderLookup.getInstance().isLseOrTsxExchange(stockCounter.getExchCode()));
                    priceBasic.editText.setText(priceBasic.getFormatter().format(Utility.getInstance().parseAbbreviatedNumber( priceBasic.editText.getText().toString())));
                }
            }
		});

		// The price watcher keeps order value, formatting and decimal limits in step with the
		// text. updateOrderValue runs on every change, and the decimal check runs whether or not
		// the field has focus.
		this.priceBasic.setTextListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				String priceToDecimalString = priceBasic.editText.getText().toString();
				// Reformatting happens only when the field lacks focus, as with plus/minus steps
				// or text set from code. A price that parses to 0.0 is replaced by empty text
				// rather than "0".
				if (!priceBasic.editText.hasFocus()) {
					if (suppressPriceUpdate) {
						suppressPriceUpdate = false;
					} else {
						suppressPriceUpdate = true;
						priceBasic.setTrimDecimals(OrderLookup.getInstance().isUsExchange(stockCounter.getExchCode())||OrderLookup.getInstance().isLseOrTsxExchange(stockCounter.getExchCode()));
						priceBasic.editText.setText(Utility.getInstance().parseAbbreviatedNumber(priceBasic.editText.getText().toString())!= 0.0?
								priceBasic.getFormatter().format(Utility.getInstance().parseAbbreviatedNumber(priceBasic.editText.getText().toString())):null);

						if (OrderLookup.getInstance().isUsExchange(stockCounter.getExchCode())||OrderLookup.getInstance().isLseOrTsxExchange(stockCounter.getExchCode())) {
							refreshIncrementWith(priceBasic.editText.getText().toString());
						}
					}

					//Check if price value below 0
					if(priceToDecimalString.length()>0 && Utility.getInstance().parseAbbreviatedNumber(priceToDecimalString)<0) {
						AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("INVALID_PRICE_ALERT"), getResources().getString(R.string.button_ok), null, null);
						priceBasic.editText.setText(priceBasic.getFormatter().format(Utility.getInstance().parseAbbreviatedNumber(stockCounter.getLastDone())));
					}
				}

				// For US, LSE or TSX, prices above 1 may have 2 decimals and others 3. The text
				// from the dot onward may be at most 3 or 4 characters long: "12.345" gives ".345"
				// (4 characters) and is rolled back, while "0.123" passes.
				if (OrderLookup.getInstance().isUsExchange(stockCounter.getExchCode())||OrderLookup.getInstance().isLseOrTsxExchange(stockCounter.getExchCode())) {
					int decimalPlacePosition = priceToDecimalString.indexOf(".");
					// The size test reads the current, possibly reformatted text, while the
					// decimal count uses the text captured at the start of this callback.
					if(Double.parseDouble(priceBasic.getFormatter().format(Utility.getInstance().parseAbbreviatedNumber(priceBasic.editText.getText().toString())))>1) {
						//If decimal found
						if (decimalPlacePosition >= 0) {
							if (priceToDecimalString.substring(decimalPlacePosition).length() > 3) {
								AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("2_DECIMAL_PLACE_ALERT"), getResources().getString(R.string.button_ok), null, null);
								priceBasic.editText.setText(previousPriceText);
							}
						}
					}else{
						//If decimal found
						if (decimalPlacePosition >= 0) {
							if (priceToDecimalString.substring(decimalPlacePosition).length() > 4) {
								AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("3_DECIMAL_PLACE_ALERT"), getResources().getString(R.string.button_ok), null, null);
								priceBasic.editText.setText(previousPriceText);
							}
						}
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Records the text before the edit, so a rejected change in afterTextChanged can
				// be undone.
				previousPriceText = priceBasic.editText.getText().toString();
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateOrderValue();
			}
		});

        // The stop price has no text handling; it does not affect the order value.
        this.stopPrice.setTextListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

		// Quantity changes only update the order value; validation happens in validateOrder.
		this.quantity.setTextListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateOrderValue();
			}

			@Override
			public void afterTextChanged(Editable s) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		});

		// When the price field loses focus, reformatting is posted to the main handler so it runs
		// after the focus change callback returns. The value goes through the four-decimal format
		// and then Formatter0w03Style, and 0.0 becomes empty text.
		priceBasic.editText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (!priceBasic.editText.hasFocus()) {
					WatchListItem.getMainHandler().post(new Runnable() {
						@Override
						public void run() {
							priceBasic.editText.setText(Utility.getInstance().parseAbbreviatedNumber(priceBasic.editText.getText().toString())!= 0.0?
									Utility.getInstance().formatNumber(priceDecimalFormat.format(Utility.getInstance().parseAbbreviatedNumber(priceBasic.editText.getText().toString())),NumberStyle.Formatter0w03Style):null);
						}
					});
				}
				}
		});
        if (side == TradeSide.Buy) {
            previewButton.setBackgroundResource(R.drawable.btn_buy);
        } else {
            previewButton.setBackgroundResource(R.drawable.btn_sell);
        }
    }

    /**
     * Returns true when the text is empty or contains only whitespace.
     */
    private boolean isQuantityEmpty() {
        return (quantity.editText.getText().toString().isEmpty() || quantity.editText.getText().toString().trim().length() == 0);
    }

    /**
     * Builds the spinners for the current tab; Basic and TIF need none. COND and STOP read
     * stockCounter, and updateCondSegments reads accountSpinner and userInfos, so
     * refreshOptionSpinners must have run first, as reloadForm ensures.
     */
    private void setupTabOptions() {
        if (orderTab == ConditionalOrderTab.TIF) {
            //Nothing to do
        } else if (orderTab == ConditionalOrderTab.COND) {
            // On entering COND, the condition counter defaults to a copy of the order's own
            // counter until the user searches for another one.
            searchCounterText.editText.setText(stockCounter.getStockCode() + ":" + stockCounter.getExchCode());
            searchedCounter = new StockCounter(stockCounter);
            condTypes = OrderLookup.getInstance().getConditionTypes();
            String[] condTypeFlat = new String[condTypes.size()];
            for (int i = 0; i < condTypes.size(); i++) {
                condTypeFlat[i] = (String) condTypes.get(i).getValue();
            }
            condPriceSpinner =  new PopupSpinner(condPriceButton, condTypeFlat, PopupDirection.Down);
            condPriceSpinner.setOnSelectListener(new PopupSpinner.OnSelectAction() {
                @Override
                public void DoAction(int index) {}
            });

            //Orders sessions
            sessions = OrderLookup.getInstance().getOrderSessions();
            String[] sessionNames = new String[sessions.length()];
            for (int k = 0; k < sessions.length(); k++) {
                // An entry without "name" gets an empty label instead of being dropped, so spinner
                // positions still match positions in sessions. The same holds for trigger and stop
                // types below.
                try {
                    sessionNames[k] = sessions.getJSONObject(k).getString("name");
                } catch (JSONException err) {
                    sessionNames[k] = "";
                }
            }
            this.sessionSpinner = new PopupSpinner(sessionButton, sessionNames, PopupDirection.Down);
            this.sessionSpinner.setOnSelectListener(new PopupSpinner.OnSelectAction() {
                @Override
                public void DoAction(int index) {}
            });

            triggerTypes = OrderLookup.getInstance().getTrigPriceTypes(false);
            String[] triggerTypesValue = new String[triggerTypes.length()];
            for (int k = 0; k < triggerTypes.length(); k++) {
                try {
                    triggerTypesValue[k] = triggerTypes.getJSONObject(k).getString("name");
                } catch (JSONException err) {
                    triggerTypesValue[k] = "";
                }
            }
            condBasedSpinner = new PopupSpinner(condBasedButton, triggerTypesValue, PopupDirection.Down);
            condBasedSpinner.setOnSelectListener(new PopupSpinner.OnSelectAction() {
                @Override
                public void DoAction(int index) {}
            });
            updateCondSegments();
        } else if (orderTab == ConditionalOrderTab.STOP) {
            // getTrigPriceTypes(false) is used when Trading.isFeatureEnabled is true and the
            // exchange is not a native stop exchange; every other case uses true.
            if (Trading.isFeatureEnabled && !SLEnvironment.getInstance().getUserSettings().getNativeStopExchanges().contains(stockCounter.getExchCode())) {
                stopTypes = OrderLookup.getInstance().getTrigPriceTypes(false);
            } else {
                stopTypes = OrderLookup.getInstance().getTrigPriceTypes(true);
            }
            String[] stopTypeValues = new String[stopTypes.length()];
            for (int k = 0; k < stopTypes.length(); k++) {
                try {
                    stopTypeValues[k] = stopTypes.getJSONObject(k).getString("name");
                } catch (JSONException err) {
                    stopTypeValues[k] = "";
                }
            }
            stopBasedSpinner = new PopupSpinner(stopBasedButton, stopTypeValues, PopupDirection.Down);
            stopBasedSpinner.setOnSelectListener(new PopupSpinner.OnSelectAction() {
                @Override
                public void DoAction(int index) {
                }
            });

            // On native stop exchanges the stop basis cannot be chosen, so both the button and its
            // label are hidden.
            stopBasedButton.setVisibility(SLEnvironment.getInstance().getUserSettings().getNativeStopExchanges().contains(stockCounter.getExchCode())?View.GONE:View.VISIBLE);
            stopBasedLabel.setVisibility(SLEnvironment.getInstance().getUserSettings().getNativeStopExchanges().contains(stockCounter.getExchCode())?View.GONE:View.VISIBLE);
        }
    }

    /**
     * Enables condition segment 0 ("Price") when the selected account's order map lists "12" for
     * this exchange, and segment 1 ("Session") when it lists "10". A segment that is not allowed
     * is disabled and its text cleared.
     */
    private void updateCondSegments() {
        UserInfo user = userInfos.get(accountSpinner.getSelectedIndex());

        if(user.getOrderMap() != null && user.getOrderMap().get(stockCounter.getExchCode())!=null && ((ArrayList) user.getOrderMap().get(stockCounter.getExchCode())).contains("12")){
            condSwitch.buttons.get(0).setEnabled(true);
            condSwitch.buttons.get(0).setText("Price");
        }else{
            condSwitch.buttons.get(0).setEnabled(false);
            condSwitch.buttons.get(0).setText("");
        }

        if(user.getOrderMap() != null && user.getOrderMap().get(stockCounter.getExchCode())!=null && ((ArrayList) user.getOrderMap().get(stockCounter.getExchCode())).contains("10")){
            condSwitch.buttons.get(1).setEnabled(true);
            condSwitch.buttons.get(1).setText("Session");
        }else{
            condSwitch.buttons.get(1).setEnabled(false);
            condSwitch.buttons.get(1).setText("");
        }

        // If the selected segment has just been disabled, the selection moves to the other
        // segment; updateCondVisibility then shows the fields for whichever segment is selected.
        if (!condSwitch.buttons.get(condSwitch.getSelectedIndex()).isEnabled()) {
            if(condSwitch.getSelectedIndex()==0){
                condSwitch.setSelectedIndex(1);
            }else{
                condSwitch.setSelectedIndex(0);
            }
        }
        updateCondVisibility();
    }

    /**
     * Rebuilds the dependent spinners in a fixed order. The account comes first, because order
     * types, settlement, validity, the force switch and the third action segment all read
     * userInfos at accountSpinner's index. Order type comes before validity, whose options depend
     * on the selected order type code. Each lookup receives the previous list and selection (null
     * and 0 on the first run) and returns a list together with an index, so a still-valid choice
     * is kept.
     */
    private void refreshOptionSpinners(){
        // Cleared first, because the limit callback appends to this list.
        limitValues.clear();

        List<Object> accountObjects = OrderLookup.getInstance().getAccountsAndIndex(this.accountSpinner == null ? null : this.userInfos, this.accountSpinner == null ? 0 : this.accountSpinner.getSelectedIndex(), stockCounter, orderTab);
        userInfos = (List<UserInfo>)accountObjects.get(0);
        int accountIndex = (int)accountObjects.get(1);
        String[] accountNames = new String[userInfos.size()];
        for (int i = 0; i < userInfos.size(); i++) {
            accountNames[i] = userInfos.get(i).getUserId() + " (" + userInfos.get(i).getLocalizedName() + ")";
        }
        this.accountSpinner = new PopupSpinner(accountButton, accountNames, PopupDirection.Down, accountIndex);
        // A new account is accepted only if the user's exchange codes include this exchange and
        // the account is complete. Otherwise an alert is shown and the selection returns to the
        // index chosen when this spinner was built.
        this.accountSpinner.setOnSelectListener(new PopupSpinner.OnSelectAction() {
            @Override
            public void DoAction(int index) {
                if (SLEnvironment.getInstance().getUserSettings().getExchangeCodes().contains(stockCounter.getExchCode()) && !isAccountIncomplete(userInfos.get(index))) {
                    refreshOptionSpinners();
                    updateCondSegments();
                } else {
                    AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("NULL_ACC_DETAILS"), getResources().getString(R.string.button_ok), null, null);
                    accountSpinner.setSelectedIndex(accountIndex);
                }
            }
        });
        // Shows an alert if the selected account is incomplete; the result is not used here.
        validateAccount();

        // The callback receives a list of strings. A non-empty list must hold at least two
        // entries, read as buy and sell limits; an empty list shows "--" for both; null leaves
        // both texts unchanged.
        new AccountLimitView(userInfos.get(accountIndex), stockCounter.getExchCode(), accountButton, this.stockCounter.getStockCode(), true, new Callback() {
            @Override
            public Object doCallback(Object arg) {
                if(arg!=null){
                    limitValues.addAll((List<String>)arg);
                    if(limitValues.size() != 0){
                        buyLimitText.setText(limitValues.get(0));
                        sellLimitText.setText(limitValues.get(1));
                    }else{
                        buyLimitText.setText("--");
                        sellLimitText.setText("--");
                    }
                }
                return arg;
            }
        });

        List<Object> orderTypeObjects = OrderLookup.getInstance().createOrderOptions(this.orderTypeSpinner == null ? null : this.orderTypeNames, this.orderTypeSpinner == null ? 0 : this.orderTypeSpinner.getSelectedIndex(), this.orderTab, stockCounter.getExchCode(), userInfos.get(accountSpinner.getSelectedIndex()), this.side);
        orderTypeNames = (List<String>)orderTypeObjects.get(0);

        int orderTypeIndex = (int)orderTypeObjects.get(1);
        String[] orderTypeFlat = new String[orderTypeNames.size()];
        for (int k = 0; k < orderTypeNames.size(); k++) {
            orderTypeFlat[k] = orderTypeNames.get(k);
        }
        this.orderTypeSpinner = new PopupSpinner(orderTypeButton, orderTypeFlat, PopupDirection.Down, orderTypeIndex);
        // Choosing a new order type re-runs the whole rebuild, because validity, price visibility
        // and the force switch all depend on it.
        this.orderTypeSpinner.setOnSelectListener(new PopupSpinner.OnSelectAction() {
            @Override
            public void DoAction(int index) {
                if (SLEnvironment.getInstance().getUserSettings().getExchangeCodes().contains(stockCounter.getExchCode())) {
                    refreshOptionSpinners();
                } else {
                    AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("NULL_ACC_DETAILS"), getResources().getString(R.string.button_ok), null, null);
                }
            }
        });

        // The previously selected currency account is passed by user id, or null on the first run
        // or when the list was empty, so the lookup can reselect it.
        List<Object> currencyAccountObjects = OrderLookup.getInstance().getCurrencyAccounts(stockCounter, accounts != null && accounts.size() != 0 && currencyAccountSpinner != null ? this.accounts.get(currencyAccountSpinner.getSelectedIndex()).getUserId() : null, this.side);
        accounts = (List<UserFlags>)currencyAccountObjects.get(0);
        int currencyAccountIndex = (int)currencyAccountObjects.get(1);

        String[] accountsFlat = new String[accounts.size()];
        for (int m = 0; m < accounts.size(); m++) {
            accountsFlat[m] = accounts.get(m).getUserId();
        }
        this.currencyAccountSpinner = new PopupSpinner(ccyButton, accountsFlat, PopupDirection.Down, currencyAccountIndex);
        // A currency account change recomputes tick and lot increments from the last done price.
        this.currencyAccountSpinner.setOnSelectListener(new PopupSpinner.OnSelectAction() {
            @Override
            public void DoAction(int index) {
                refreshIncrement();
            }
        });

		// The previous settlement mode is passed by its value, not by index, so it can be matched
		// in the new list.
		List<Object> settlementObjects = OrderLookup.getInstance().getSettlementOptions(stockCounter.getExchCode(), userInfos.get(accountSpinner.getSelectedIndex()).getUserId(), modes != null && modes.size() != 0 && modeSpinner != null ? (String) this.modes.get(modeSpinner.getSelectedIndex()).getValue() : null, this.side);
		modes = (List<SLMap>)settlementObjects.get(0);
        int modeIndex = (int)settlementObjects.get(1);
        String[] modeFlat = new String[modes.size()];
        for (int j = 0; j < modes.size(); j++) {
            modeFlat[j] = (String) modes.get(j).getValue();
        }
        this.modeSpinner = new PopupSpinner(modeButton, modeFlat, PopupDirection.Down, modeIndex);
        this.modeSpinner.setOnSelectListener(new PopupSpinner.OnSelectAction() {
            @Override
            public void DoAction(int index) {}
        });

        // Validity options come from the code of the selected order type. The old validity index
        // is passed back and may be adjusted by the lookup.
        List<Object> validityObjects = OrderLookup.getInstance().createOrderOptionsForSelection(orderTab, OrderLookup.getInstance().getOrderTypeCodeByName(orderTypeNames.get(orderTypeSpinner.getSelectedIndex())), userInfos.get(accountSpinner.getSelectedIndex()), stockCounter.getExchCode(), validitySpinner == null ? 0 : validitySpinner.getSelectedIndex());
        this.validityNames = (List<String>)validityObjects.get(0);
        int validityIndex = (int)validityObjects.get(1);
        String[] validityFlat = new String[validityNames.size()];
        for (int n = 0; n < validityNames.size(); n++) {
            validityFlat[n] = validityNames.get(n);
        }
		this.validitySpinner = new PopupSpinner(validityButton, validityFlat, PopupDirection.Down, validityIndex);
		this.validitySpinner.setOnSelectListener(new PopupSpinner.OnSelectAction() {
			@Override
			public void DoAction(int index) {
				updateValidityDate();
			}
		});
		// Shows or hides the GTD date for the initial selection. With a single validity option,
		// the button is made INVISIBLE (it keeps its space) and the label GONE.
		updateValidityDate();
        if (validityNames.size() == 1) {
            validityButton.setVisibility(View.INVISIBLE);
            validityLabel.setVisibility(View.GONE);
        } else {
            validityButton.setVisibility(View.VISIBLE);
            validityLabel.setVisibility(View.VISIBLE);
        }

        // The force switch needs all of these: an exchange code containing "SGX", isSkipCache, an
        // order type code other than "1" or "9", and a selected account whose getDemo is true.
        boolean showForce = stockCounter.getExchCode().contains("SGX") && SLEnvironment.getInstance().getUserSettings().isSkipCache();
        showForce = showForce
            && !OrderLookup.getInstance().getOrderTypeCodeByName(orderTypeNames.get(orderTypeSpinner.getSelectedIndex())).equalsIgnoreCase("1")
            && !OrderLookup.getInstance().getOrderTypeCodeByName(orderTypeNames.get(orderTypeSpinner.getSelectedIndex())).equalsIgnoreCase("9")
            && userInfos.get(accountSpinner.getSelectedIndex()).getDemo();
        if (showForce) {
            forcedSwitch.setVisibility(View.VISIBLE);
            forcedLabel.setVisibility(View.VISIBLE);
        } else {
            forcedSwitch.setVisibility(View.INVISIBLE);
            forcedLabel.setVisibility(View.INVISIBLE);
            // A hidden force switch is reset to index 0 so that no hidden choice stays selected.
            forcedSwitch.setSelectedIndex(0);
        }

        // The price field is shown unless the order type code is "1", "5" or "9"; when hidden,
        // updateOrderValue shows "--".
        if (!OrderLookup.getInstance().getOrderTypeCodeByName(orderTypeNames.get(orderTypeSpinner.getSelectedIndex())).equals("1")
            && !OrderLookup.getInstance().getOrderTypeCodeByName(orderTypeNames.get(orderTypeSpinner.getSelectedIndex())).equals("5")
            && !OrderLookup.getInstance().getOrderTypeCodeByName(orderTypeNames.get(orderTypeSpinner.getSelectedIndex())).equals("9")) {
            priceBasic.setVisibility(View.VISIBLE);
            priceLabel.setVisibility(View.VISIBLE);
            updateOrderValue();

            // A blank or zero price is prefilled only when last done is usable: not null, not
            // "--", not empty and not parsing to 0.0.
            if (stockCounter != null && stockCounter.getLastDone() != null && !stockCounter.getLastDone().equals("--") && stockCounter.getLastDone().length() != 0 && Utility.getInstance().parseAbbreviatedNumber(stockCounter.getLastDone())!=0.0) {
                if ((Utility.getInstance().parseAbbreviatedNumber( priceBasic.editText.getText().toString()) == 0.0 || priceBasic.editText.getText().length() == 0)) {
                    // US, LSE and TSX prices are truncated with RoundingMode.DOWN: two decimals
                    // when last done is at least 1 and three otherwise. For example, 12.3456
                    // becomes "12.34" and 0.98765 becomes "0.987".
                    boolean twoDecimal = (OrderLookup.getInstance().isUsExchange(stockCounter.getExchCode())||OrderLookup.getInstance().isLseOrTsxExchange(stockCounter.getExchCode()));
                    priceBasic.setTrimDecimals(twoDecimal);
                    if(twoDecimal) {
                        DecimalFormat dcimal = Utility.getInstance().parseAbbreviatedNumber(stockCounter.getLastDone()) >=1.0? new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US)) : new DecimalFormat("#.###", new DecimalFormatSymbols(Locale.US));
                        dcimal.setRoundingMode(RoundingMode.DOWN);
                        priceBasic.editText.setText(Utility.getInstance().parseAbbreviatedNumber(stockCounter.getLastDone())!= 0.0?
                                dcimal.format(Utility.getInstance().parseAbbreviatedNumber(stockCounter.getLastDone())):null);
                    }else {
                        priceBasic.editText.setText(Utility.getInstance().parseAbbreviatedNumber(stockCounter.getLastDone())!= 0.0?
								priceBasic.getFormatter().format(Utility.getInstance().parseAbbreviatedNumber(stockCounter.getLastDone())):null);
                    }
                }
            }
		} else {
            priceBasic.setVisibility(View.INVISIBLE);
            priceLabel.setVisibility(View.INVISIBLE);
            updateOrderValue();
		}

		// The third action segment is visible only when the market is subscribed and the selected
		// account has two-factor enabled. validateAction rejects it while it is invisible.
		MarketInfo market = (MarketInfo) SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().get(stockCounter.getExchCode());
		if (market != null && market.getSubscribed() && userInfos.get(accountSpinner.getSelectedIndex()).isTwoFactor()) {
            actionSwitch.buttons.get(2).setVisibility(View.VISIBLE);
        } else {
            actionSwitch.buttons.get(2).setVisibility(View.INVISIBLE);
        }
        // Brings the switch back in line with side after the visibility changes.
        actionSwitch.setSelectedIndex(side.getValue());

		if(SLEnvironment.getInstance().getUserSettings().getExchangeDefaults() != null) {
            try{
                if (SLEnvironment.getInstance().getUserSettings().getExchangeDefaults().has(stockCounter.getExchCode())) {
                    SLEnvironment.getInstance().getUserSettings().getExchangeDefaults().getString(stockCounter.getExchCode()).equalsIgnoreCase("Y");
                } else if (SLEnvironment.getInstance().getUserSettings().getExchangeDefaults().has("DEFAULT")) {
                    SLEnvironment.getInstance().getUserSettings().getExchangeDefaults().getString("DEFAULT").equalsIgnoreCase("Y");
                }
            }catch (JSONException err) {
			}
		}
        // The amal switch is reset on every rebuild: index 1 when getCanTrade is true, 0
        // otherwise.
        amalSwitch.setSelectedIndex(SLEnvironment.getInstance().getUserSettings().getCanTrade() ? 1 : 0);

		// The fill type choices come from getAonOptions for the tab and exchange. A single choice
		// hides the button and its label; both stay INVISIBLE, so the layout keeps their space.
		List<Object> paymentMethodsObjects = OrderLookup.getInstance().getAonOptions(orderTab, stockCounter.getExchCode());
		fillTypeNames = (List<String>)paymentMethodsObjects.get(0);
        Integer fillTypeIndex = (Integer)paymentMethodsObjects.get(1);

        String[] fillTypeFlat = new String[fillTypeNames.size()];
        for (int h = 0; h < fillTypeNames.size(); h++) {
            fillTypeFlat[h] = fillTypeNames.get(h);
        }
        this.fillTypeSpinner = new PopupSpinner(fillTypeButton, fillTypeFlat, PopupDirection.Down, fillTypeIndex);
        this.fillTypeSpinner.setOnSelectListener(new PopupSpinner.OnSelectAction() {
            @Override
            public void DoAction(int index) {}
        });
        if (fillTypeNames.size() == 1) {
            fillTypeButton.setVisibility(View.INVISIBLE);
            fillTypeLabel.setVisibility(View.INVISIBLE);
        } else {
            fillTypeButton.setVisibility(View.VISIBLE);
            fillTypeLabel.setVisibility(View.VISIBLE);
        }
        
        // Values passed in from outside are applied once and then cleared, so later rebuilds do
        // not overwrite what the user has typed.
        if(quantityExterApp != null){
        	quantity.editText.setText(quantityExterApp);
			quantityExterApp = null;
		}
		
		if(priceExterApp != null){
			// The external price first goes through the four-decimal format and then
			// Formatter0w04Style.
			priceBasic.editText.setText(Utility.getInstance().formatNumber(priceDecimalFormat.format(Utility.getInstance().parseAbbreviatedNumber(priceExterApp)),NumberStyle.Formatter0w04Style));
			priceExterApp = null;
		}
    }

    /**
     * Builds a new tooltip from the current orderTypeNames and validityNames, so it must run after
     * refreshOptionSpinners has replaced those lists.
     */
    private void refreshTooltip() {
        tooltipView = new TooltipView(
                "ditooltiplist",
                "i",
                orderTypeNames,
                validityNames,
                null);
        tooltipView.setupView(this);
    }

    /**
     * Segment 0 shows the counter, condition price and basis fields and hides the session; any
     * other segment shows only the session choice. Without Trading.isPushEnabled, the search
     * button is hidden and the counter text is disabled and loses its background.
     */
    private void updateCondVisibility() {
        if (condSwitch.getSelectedIndex()==0) {
            if(Trading.isPushEnabled) {
                searchButton.setVisibility(View.VISIBLE);
            }else {
                searchButton.setVisibility(View.GONE);
                searchCounterText.editText.setEnabled(false);
                searchCounterText.editText.setBackgroundResource(0);
            }

            searchCounterText.setVisibility(View.VISIBLE);

            condStockLabel.setVisibility(View.VISIBLE);

            condPriceLabel.setVisibility(View.VISIBLE);
            condPriceButton.setVisibility(View.VISIBLE);
            condPrice.setVisibility(View.VISIBLE);

            condBasedButton.setVisibility(View.VISIBLE);
            condBasedLabel.setVisibility(View.VISIBLE);

            condSessionLabel.setVisibility(View.GONE);
            sessionButton.setVisibility(View.GONE);
        } else {
            searchCounterText.setVisibility(View.GONE);
            searchButton.setVisibility(View.GONE);
            condPriceLabel.setVisibility(View.GONE);
            condStockLabel.setVisibility(View.GONE);

            condPriceButton.setVisibility(View.GONE);
            condPrice.setVisibility(View.GONE);

            condBasedButton.setVisibility(View.GONE);
            condBasedLabel.setVisibility(View.GONE);

            condSessionLabel.setVisibility(View.VISIBLE);
            sessionButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Selecting "GTD" shows the date button, set to today, and changes the label. Each call resets
     * the date, so a rebuild also resets a date the user picked. The tooltip is rebuilt in both
     * branches.
     */
    private void updateValidityDate() {
        if (validityNames.get(validitySpinner.getSelectedIndex()).equals("GTD")) {
			dateButton.setVisibility(VISIBLE);
			dateButton.setText(dateFormat.format(new Date()));
            validityLabel.setText(R.string.label_validity_until);
            refreshTooltip();
        } else {
			dateButton.setVisibility(INVISIBLE);
            validityLabel.setText(R.string.label_validity);
            refreshTooltip();
        }
    }

    /**
     * If the user's exchange codes do not include this exchange, the switch goes back to segment
     * 0, an alert is shown and side is unchanged. Otherwise the new side is stored in side and
     * extras, and the spinners are rebuilt, since several lookups take the side.
     */
    private void applySide(TradeSide newSide) {
        if (!SLEnvironment.getInstance().getUserSettings().getExchangeCodes().contains(stockCounter.getExchCode())) {
            actionSwitch.setSelectedIndex(0);
            AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("NULL_ACC_DETAILS"), getResources().getString(R.string.button_ok), null, null);
        } else {
            side = newSide;
            actionSwitch.setSelectedIndex(newSide.getValue());
            extras.put("Action Type", side);
            refreshOptionSpinners();
        }
    }

    private void applyTabLayout() {
        resetFormMargins();

        // Posted so that the scroll to the top runs after the new visibility has been laid out.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, 0);
            }
        });

        // Basic and TIF hide both containers and the step labels. COND and STOP show their own
        // container and both step labels.
        if (orderTab == ConditionalOrderTab.Basic || orderTab == ConditionalOrderTab.TIF) {
            condContainer.setVisibility(View.GONE);
            stopContainer.setVisibility(View.GONE);
            step1Label.setVisibility(View.GONE);
            step2Label.setVisibility(View.GONE);
        } else if (orderTab == ConditionalOrderTab.COND) {
            condContainer.setVisibility(View.VISIBLE);
            stopContainer.setVisibility(View.GONE);
            step1Label.setVisibility(View.VISIBLE);
            step2Label.setVisibility(View.VISIBLE);
            updateCondVisibility();
        } else if (orderTab == ConditionalOrderTab.STOP) {
            condContainer.setVisibility(View.GONE);
            stopContainer.setVisibility(View.VISIBLE);
            step1Label.setVisibility(View.VISIBLE);
            step2Label.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns false and shows an alert when isAccountIncomplete is true for the selected account.
     */
    private boolean validateAccount() {
        UserInfo user = userInfos.get(accountSpinner.getSelectedIndex());
        if (isAccountIncomplete(user)) {
            AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("NULL_ACC_DETAILS_0"), getResources().getString(R.string.button_ok), null, null);
            return false;
        }

        return true;
    }
    /**
     * Passes only when a segment is selected and that segment is both enabled and visible. This
     * rejects a disabled first segment and a hidden third segment.
     */
    private boolean validateAction() {
        // Check this is a valid action
        if (actionSwitch.getSelectedIndex() != -1 && actionSwitch.buttons.get(actionSwitch.getSelectedIndex()).isEnabled() && actionSwitch.buttons.get(actionSwitch.getSelectedIndex()).getVisibility() == VISIBLE) {
            return true;
        }
        AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("ACTION_INVALID"), getResources().getString(R.string.button_ok), null, null);
        return false;
    }

    /**
     * A lot check is needed when the side's code appears in the market's positions list.
     */
    private Boolean isLotCheckRequired() {
        MarketInfo market = (MarketInfo) SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().get(stockCounter.getExchCode());
        return Utility.getInstance().listContains(side.getCode(), market.getPositions());
    }

    /**
     * An account counts as incomplete when any of these is missing: its portfolio entry for the
     * exchange, the market's accounts map, its history, or its market access entry for the
     * exchange.
     */
    private boolean isAccountIncomplete(UserInfo  user) {
        MarketInfo market = (MarketInfo) SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().get(stockCounter.getExchCode());
        Map<String, UserFlags> accounts = market.getAccounts();
        return (user.getPortfolioMap().get(stockCounter.getExchCode()) == null || accounts == null || user.getHistory() == null
                || user.getMarketAccess().get(stockCounter.getExchCode()) == null);
    }

    /**
     * Text with a dot is rejected when its length exceeds the dot's index plus 4, which allows at
     * most three decimals. "1.234" has length 5 against a limit of 5 and passes; "1.2345" has
     * length 6 and is rejected. The preview button is enabled again on rejection.
     */
    private boolean validatePriceDecimals(){
        if(priceBasic.editText.getText().toString().indexOf(".")!=-1 && priceBasic.editText.getText().length() > priceBasic.editText.getText().toString().indexOf(".")+4){
                AlertViewDialog.getInstance()
                        .showCenterButton(LanguageManager.getInstance().translate("PRICE_UPTO_DECIMAL"), getResources().getString(R.string.button_ok), null, null);
                previewButton.setEnabled(true);
                return false;
        }
        return true;
    }

    /**
     * Price fields are checked only while visible; stop and condition prices also need their
     * container to be visible. A field that matches no branch passes. Any comma is rejected, and
     * zero or negative values are reset to "0" with an alert.
     */
    private boolean validateField(SLPlusMinusTextView field) {
        if ((field == priceBasic && priceBasic.getVisibility() == View.VISIBLE) || (field == stopPrice && stopContainer.getVisibility() == View.VISIBLE && stopPrice.getVisibility() == View.VISIBLE) || (field == condPrice && condContainer.getVisibility() == View.VISIBLE && condPrice.getVisibility() == View.VISIBLE)) {
            // Number check
            Double number = Utility.getInstance().parseAbbreviatedNumber(field.editText.getText().toString());
            if (field.editText.getText().toString().contains(",")) {
                AlertViewDialog.getInstance().showCenterButton(WatchListItem.getInstance().lookupMessage("TRIGGER_PRICE_INVALID"), this.getResources().getString(R.string.button_ok), null, null);
                return false;
            }
            if (number <= 0.0) {
                // An empty condition price gets its own "empty" alert and keeps its empty text
                // instead of being set to "0".
                if (field == condPrice && field.editText.getText().length() == 0) {
                    AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("TRIGGER_PRICE_EMPTY"), getResources().getString(R.string.button_ok), null, null);
                    return false;
                } else {
                    field.editText.setText("0");
                    if (field == condPrice) {
                        AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("TRIGGER_PRICE_INVALID"), getResources().getString(R.string.button_ok), null, null);
                    } else {
                        AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("PRICE_INVALID"), getResources().getString(R.string.button_ok), null, null);
                    }
                }
                return false;
            }
        } else if (field == quantity) {
            Double number = Utility.getInstance().parseAbbreviatedNumber(field.editText.getText().toString());
            
            if (number <= 0.0) {
                field.editText.setText("0");
                AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("QTY_INVALID"), getResources().getString(R.string.button_ok), null, null);
                return false;
            }

            // The lot size is the quantity field's increment, cast to int. With a lot of 100, a
            // quantity of 250 leaves 50, so the field is reset to "0" and the alert shows 100 in
            // place of "xxx".
            int lotSize = (int)field.getIncrementUnit();
            if (!isLotCheckRequired() || number % lotSize == 0.0) {
                return true;
            }

            field.editText.setText("0");
            AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("LOT_SIZE_INVALID").replace("xxx", String.valueOf(lotSize)), getResources().getString(R.string.button_ok), null, null);
            return false;
        }
        return true;
    }

    /**
     * Parses both fields (blank gives 0.0) and shows their product with the counter's currency
     * code. For example, price 1.25 and quantity 1000 show 1250 formatted by Formatter0w03Style.
     * When the price field is hidden, "--" is shown, but priceValue and quantityValue are still
     * updated.
     */
    private void updateOrderValue(){
        if(!isPriceEmpty()){
            priceValue = Utility.getInstance().parseAbbreviatedNumber(this.priceBasic.editText.getText().toString());
        }else{
            priceValue = 0.0;
        }

        if(!isQuantityEmpty()){
            quantityValue = Utility.getInstance().parseAbbreviatedNumber(this.quantity.editText.getText().toString());
        }else{
            quantityValue = 0.0;
        }

        if(priceBasic.getVisibility() == View.GONE || priceBasic.getVisibility() == View.INVISIBLE){
            orderValueText.setText("--");
        }else{
            Double orderValue = priceValue*quantityValue;
            orderValueText.setText(Utility.getInstance().formatNumber(orderValue.toString(), NumberStyle.Formatter0w03Style)+" ("+WatchListItem.getInstance().getCurrencyCode(stockCounter.getStockCode(),stockCounter.getExchCode())+")");
        }
    }
    
    /**
     * Returns true when the price text is empty or contains only whitespace.
     */
    private boolean isPriceEmpty() {
    	return (this.priceBasic.editText.getText().toString().isEmpty() || this.priceBasic.editText.getText().toString().trim().length() == 0);
    }

    /**
     * Closes the search bar, rebuilds the spinners, then the tab options that need them, then
     * increments, layout and tooltip. orderTab should be set through setOrderTab first.
     */
    public void reloadForm() {
        searchBarBackground.performClick();
        this.refreshOptionSpinners();
        this.setupTabOptions();
        this.refreshIncrement();
        this.applyTabLayout();
        this.refreshTooltip();
    }

    public void setOrderTab(ConditionalOrderTab tab) {
        // Dismiss the keyboard if its there
        Utility.getInstance().hideKeyboard();

        // Re-enable actions when leaving the stop tab
        if (orderTab == ConditionalOrderTab.STOP && orderTab != tab) {
            actionSwitch.buttons.get(0).setEnabled(true);
            if (actionSwitch.buttons.size() == 3) {
                actionSwitch.buttons.get(2).setEnabled(true);
            }
        }

        orderTab = tab;

        // Restores the side remembered in extras, for example the Buy side saved when STOP forced
        // Sell, and then records the current side.
        if (this.extras.get("Action Type") != null && this.side != this.extras.get("Action Type")) {
            this.applySide((TradeSide)this.extras.get("Action Type"));
        }
        this.extras.put("Action Type", this.side);

        // Apply tab specifics
        if (orderTab != ConditionalOrderTab.Basic) {
            if (orderTab == ConditionalOrderTab.TIF) {
                try {

                    // TIF rebuilds the spinners only when the market JSON has "aon" set to "Y".
                    // Any exception, such as a missing market or key, skips the rebuild without an
                    // alert.
                    if (((MarketInfo) SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().get(stockCounter.getExchCode())).getMarketJson().getString("aon").equalsIgnoreCase("Y")) {
                        this.refreshOptionSpinners();
                    }
                } catch (Exception err) {}
            } else if (orderTab == ConditionalOrderTab.COND) {

            } else if (orderTab == ConditionalOrderTab.STOP) {
                // Without Trading.isTouchIdEnabled, a Buy becomes Sell and the first segment is
                // disabled. extras remembers Buy, so setOrderTab restores it when another tab is
                // chosen.
                if (Trading.isTouchIdEnabled) {
                    actionSwitch.buttons.get(0).setEnabled(true);
                } else {
                    if (side == TradeSide.Buy) {
                        applySide(TradeSide.Sell);
                        extras.put("Action Type", TradeSide.Buy);
                    }
                    actionSwitch.buttons.get(0).setEnabled(false);
                }

                // When there are three segments and Trading.isBiometricEnabled is false, a
                // ShortSell becomes Sell and is remembered in the same way, and the third segment
                // is disabled.
                if (Trading.isBiometricEnabled) {
                    if (actionSwitch.buttons.size() == 3) {
                        actionSwitch.buttons.get(2).setEnabled(true);
                    }
                } else {
                    if (actionSwitch.buttons.size() == 3) {
                        if (side == TradeSide.ShortSell) {
                            applySide(TradeSide.Sell);
                            extras.put("Action Type", TradeSide.ShortSell);
                        }
                        actionSwitch.buttons.get(2).setEnabled(false);
                    }
                }
            }
        }
    }

    /**
     * Uses the last done price as the basis for the tick size.
     */
    public void refreshIncrement() {
        refreshIncrementWith(stockCounter.getLastDone());
    }

    /**
     * A tick size of -1.0 means none was found, and 0.01 is used instead. The same tick goes to
     * the basic, condition and stop price fields.
     */
    public void refreshIncrementWith(String price) {
        double increment = OrderLookup.getInstance().getTickSize(this.stockCounter.getStockCode(), this.stockCounter.getExchCode(), price, this.stockCounter.getCcy());
        if (increment == -1.0) {
            increment = 0.01;
        }
		this.priceBasic.setIncrementUnit(increment);
		this.condPrice.setIncrementUnit(increment);
		this.stopPrice.setIncrementUnit(increment);

        double qty = 0.0;
        // A lot size of "--", empty or "0" is looked up instead; -1.0 from that lookup becomes
        // 1.0. The value is the step for quantity and also the divisor in the lot check in
        // validateField.
        if (this.stockCounter.getLotSize().equals("--") || this.stockCounter.getLotSize().length() == 0 || this.stockCounter.getLotSize().equals("0")) {
            qty = OrderLookup.getInstance().getLotSize(this.stockCounter.getStockCode(), this.stockCounter.getExchCode());
            if (qty == -1.0) {
                qty = 1.0;
            }
        } else {
            qty = Utility.getInstance().parseAbbreviatedNumber(this.stockCounter.getLotSize());
        }
        this.quantity.setIncrementUnit(qty);
    }

    public String getPriceExterApp() {
        return priceExterApp;
    }

    public String getQuantityExterApp() {
        return quantityExterApp;
    }

    public Client getLocalSearchedClient() {
        return null;
    }

    /**
     * The value stays pending until the next refreshOptionSpinners applies it to the price field.
     */
    public void setPriceExterApp(String priceExterApp) {
        this.priceExterApp = priceExterApp;
    }

    /**
     * The value stays pending until the next refreshOptionSpinners applies it to the quantity
     * field.
     */
    public void setQuantityExterApp(String quantityExterApp) {
        this.quantityExterApp = quantityExterApp;
    }

    public void setLocalSearchedClient(Client searchedClient) {}

    /**
     * Checks run in a short-circuit chain, so only the first failure shows an alert. The stop and
     * condition prices are checked only on their own tabs.
     */
    public boolean validateOrder() {
        boolean isOk = (validateAction() && validateAccount() && validatePriceDecimals() && validateField(priceBasic) && validateField(quantity) && (this.orderTab != ConditionalOrderTab.STOP || validateField(stopPrice)) && (this.orderTab != ConditionalOrderTab.COND || validateField(condPrice)));

        // For STOP with order type code "0", a non-Buy side needs stop above limit and a Buy needs
        // stop below limit. A sell with limit 10.00 and stop 10.00 is rejected.
        if (this.orderTab == ConditionalOrderTab.STOP && isOk && OrderLookup.getInstance().getOrderTypeCodeByName(this.orderTypeNames.get(this.orderTypeSpinner.getSelectedIndex())).equals("0")) {
            if (side != TradeSide.Buy) {
                if (Utility.getInstance().parseAbbreviatedNumber(stopPrice.editText.getText().toString()) <= Utility.getInstance().parseAbbreviatedNumber(priceBasic.editText.getText().toString())) {
                    AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("MSG_LIMIT_GTE_STOP_PRICE"), getResources().getString(R.string.button_ok), null, null);
                    isOk = false;
                }
            } else {
                if (Utility.getInstance().parseAbbreviatedNumber(stopPrice.editText.getText().toString()) >= Utility.getInstance().parseAbbreviatedNumber(priceBasic.editText.getText().toString())) {
                    AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("MSG_STOP_GTE_LIMIT_PRICE"), getResources().getString(R.string.button_ok), null, null);
                    isOk = false;
                }
            }
        }

        // The stop is compared with a reference chosen by the stop type id: "LDP" uses last done,
        // "BBID" the buy value and "BASK" the sell value. A reference that parses to 0 skips the
        // check. A JSON error returns false without an alert.
        if (this.orderTab == ConditionalOrderTab.STOP && isOk) {
            try {
                if (stopTypes.getJSONObject(stopBasedSpinner.getSelectedIndex()).getString("id").equals("LDP")) {
                    if (Utility.getInstance().parseAbbreviatedNumber(stockCounter.getLastDone()) != 0.0) {
                        if (side != TradeSide.Buy) {
                            // A non-Buy side needs the stop at or below the reference: a sell
                            // against a last done of 5.00 with stop 5.10 is rejected, while a Buy
                            // needs the stop at or above it.
                            if (Utility.getInstance().parseAbbreviatedNumber(stopPrice.editText.getText().toString()) > Utility.getInstance().parseAbbreviatedNumber(stockCounter.getLastDone())) {
                                AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("MSG_STOP_GTE_LDP"), getResources().getString(R.string.button_ok), null, null);
                                return false;
                            }
                        } else {
                            if (Utility.getInstance().parseAbbreviatedNumber(stopPrice.editText.getText().toString()) < Utility.getInstance().parseAbbreviatedNumber(stockCounter.getLastDone())) {
                                AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("MSG_LDP_GTE_STOP_PRICE"), getResources().getString(R.string.button_ok), null, null);
                                return false;
                            }
                        }
                    }
                } else if (stopTypes.getJSONObject(stopBasedSpinner.getSelectedIndex()).getString("id").equals("BBID")) {
                    if (Utility.getInstance().parseAbbreviatedNumber(stockCounter.getBuyValue()) != 0.0) {
                        if (side != TradeSide.Buy) {
                            if (Utility.getInstance().parseAbbreviatedNumber(stopPrice.editText.getText().toString()) > Utility.getInstance().parseAbbreviatedNumber(stockCounter.getBuyValue())) {
                                AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("MSG_STOP_GTE_BID"), getResources().getString(R.string.button_ok), null, null);
                                return false;
                            }
                        } else {
                            if (Utility.getInstance().parseAbbreviatedNumber(stopPrice.editText.getText().toString()) < Utility.getInstance().parseAbbreviatedNumber(stockCounter.getBuyValue())) {
                                AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("MSG_BID_GTE_STOP_PRICE"), getResources().getString(R.string.button_ok), null, null);
                                return false;
                            }
                        }
                    }
                } else if (stopTypes.getJSONObject(stopBasedSpinner.getSelectedIndex()).getString("id").equals("BASK")) {
                    if (Utility.getInstance().parseAbbreviatedNumber(stockCounter.getSellValue()) != 0.0) {
                        if (side != TradeSide.Buy) {
                            if (Utility.getInstance().parseAbbreviatedNumber(stopPrice.editText.getText().toString()) > Utility.getInstance().parseAbbreviatedNumber(stockCounter.getSellValue())) {
                                AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("MSG_STOP_GTE_ASK"), getResources().getString(R.string.button_ok), null, null);
                                return false;
                            }
                        } else {
                            if (Utility.getInstance().parseAbbreviatedNumber(stopPrice.editText.getText().toString()) < Utility.getInstance().parseAbbreviatedNumber(stockCounter.getSellValue())) {
                                AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("MSG_ASK_GTE_STOP_PRICE"), getResources().getString(R.string.button_ok), null, null);
                                return false;
                            }
                        }
                    }
                }
            } catch (JSONException err) {
                return false;
            }
        }

        return isOk;
    }
}
