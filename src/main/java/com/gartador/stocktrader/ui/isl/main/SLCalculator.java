/*
 * Runs a trade fee and profit calculator screen: the user picks exchange, channel and currency
 * from popup dropdowns and enters buy price, sell price and quantity. The server returns either
 * per-side fee rows with a profit summary, or a list of next five bid sell prices with their
 * profit or loss. Loading flows through reloadData, queryForExgList, parseInfoData and
 * parseCalculatorInfo to fill the three option lists, then loadDropDownData builds the dropdowns
 * and queryToCalculate sends a calculation, whose response parseData routes to
 * parseCalculateResults or to parseNext5Bid plus showNxtBids. Network callbacks arrive on the main
 * handler, parsing is posted to the worker handler, and view changes are posted back to the main
 * handler, so the list, position and flag fields are shared by both threads. Brokerage rates the
 * user edits in the results are read back by rateChanged and sent with the next calculation.
 */
package com.gartador.stocktrader.ui.isl.main;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.ui.utils.AlertViewDialog;
import com.gartador.stocktrader.ui.utils.LoadSpinnerDialog;
import com.gartador.stocktrader.ui.utils.PopupSpinner;
import com.gartador.stocktrader.ui.utils.SLPlusMinusTextView;
import com.gartador.stocktrader.ui.utils.TypefaceTextView;
import com.gartador.stocktrader.user.MarketInfo;
import com.gartador.stocktrader.user.SLEnvironment;

import app.core.WatchListItem;
import app.core.OrderLookup;
import app.core.LanguageManager;
import app.core.Trading;
import app.core.Utility;
import app.network.HttpController;
import app.network.ResponseCallback;
import app.ui.table.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.com.utrade.androidapp.R;

/**
 * Fragment whose view fields are bound in onCreateView; the methods below that touch those fields
 * only work once onCreateView has run.
 */
public class SLCalculator extends BaseFragment {
    /***** ui instances ****************/
    private ToggleButton mkt_exchange;
    /**
     * Together with mkt_exchange above, these toggle buttons anchor the three PopupSpinner
     * dropdowns built in loadDropDownData.
     */
    private ToggleButton trade_channel;
    private ToggleButton trade_currency;
    /**
     * Plus/minus input fields: initCalculation reads their inner editText for validation,
     * queryToCalculate reads it for request parameters, and resetData clears it.
     */
    private SLPlusMinusTextView textFieldBuyPrice;
    private SLPlusMinusTextView textFieldSellPrice;
    private SLPlusMinusTextView textFieldQuantity;
    /**
     * Full-screen popup listing the next five bids, created once in onCreateView and filled and
     * shown by showNxtBids.
     */
    private PopupWindow popupWindow;
    /**
     * Two side-by-side lists inside the popup, one of sell prices and one of profit or loss, kept
     * scrolling together by scrollListeners.
     */
    RecyclerView profitLossRV;
    RecyclerView sellPriceRV;
    /**
     * Parent of the two fee columns; its visibility decides whether initCalculation reads edited
     * rates back and whether the popup's OK button marks results as foreground.
     */
    private LinearLayout resultContainer;
    private LinearLayout resultSellCalculator;
    private LinearLayout resultBuyCalculator;
    /**
     * Shows the profit text with its percentage, coloured by sign in parseCalculateResults; it is
     * hidden with its label when the summary is empty.
     */
    private TypefaceTextView profitValue;
    private TypefaceTextView profitLabel;
    /**
     * Root view of the popup layout, searched for its response labels and OK button each time
     * showNxtBids runs.
     */
    private View viewPopUp;
    /**** array instances **************/
    private RecyclerView.OnScrollListener[] scrollListeners;
    /**
     * Dropdowns rebuilt from scratch on each loadDropDownData call; queryToCalculate reads their
     * selected index and items to build a request.
     */
    private PopupSpinner tradeCurrencyListView;
    private PopupSpinner tradeChannelListView;
    private PopupSpinner exchangeListView;
    /**
     * Raw exchange codes from the server, in server order. The exchange dropdown shows converted
     * labels at the same indexes, so an index chosen there is looked up here to get the code sent
     * in requests.
     */
    private ArrayList<String> exchangeList = new ArrayList<>();
    /**
     * Channel and currency options for the currently selected exchange and channel; reloadData
     * clears them and parseCalculatorInfo refills them.
     */
    private ArrayList<String> tradeChannelList = new ArrayList<>();
    private ArrayList<String> currencyList = new ArrayList<>();
    /**
     * Next five bid rows, where a flagged sell price is wrapped in asterisks. The next-bids button
     * clears both lists before a request and parseNext5Bid appends to them in step, so their
     * indexes line up row by row.
     */
    private List<String> sellPricesArray = new ArrayList<>();
    private List<String> profitLossArray = new ArrayList<>();
    /**
     * Holds whichever adapter showNxtBids created last, which is the profit or loss one.
     */
    private SLCalculatorAdapter slCalculatorAdapter;
    /***** string instant ***************/
    private String tmpBuybrate = "";
    /**
     * With tmpBuybrate above, the rates as the last server response showed them; rateChanged
     * compares edited rates against these to decide whether user rates must be sent.
     */
    private String tmpSellbrate = "";
    /**
     * Exchange and buy price echoed by the next-bids response, shown as labels in the popup.
     */
    private String responseBuyPrice;
    private String responseExchange;
    /**
     * Rates and fees sent back to the server when userInput is set. Rates come from the edited
     * fields with commas removed, fees from the last response with commas removed; resetData sets
     * all four to empty strings.
     */
    private String buybrate;
    private String buybfee;
    private String sellbrate;
    private String sellbfee;
    /***** variable instance ************/
    private Integer marketPosition = 0;
    /**
     * Selected indexes into exchangeList (marketPosition above), tradeChannelList and
     * currencyList. parseCalculatorInfo uses the first two to pick which channels and currencies
     * to load, and loadDropDownData preselects all three.
     */
    private Integer channelPosition = 0;
    private Integer currencyPosition = 0;
    /**
     * True for a next-bids request and its result. It tightens the length limits in
     * initCalculation, sets the next5 request flag, and makes parseData call parseNext5Bid instead
     * of rendering fee results.
     */
    private Boolean isNext5bids = false;
    /**
     * Set true by the calculate button and false by the reset and next-bids buttons. parseData
     * renders fee results only while it is true, and showNxtBids opens the popup only while it is
     * false.
     */
    private Boolean isForeground = false;
    /**
     * Set when a fee column was filled with NA placeholder rows because the server sent no fees
     * for that side; rateChanged then ignores that side's empty rate field.
     */
    private Boolean buyNAView = false;
    private Boolean sellNAView = false;
    /**
     * Set by rateChanged when an edited rate differs from the server's. queryToCalculate then
     * sends the rates and fees once and clears it.
     */
    private Boolean userInput = false;
    /**
     * Changing exchange resets channel and currency to their first entries and clears inputs,
     * because the channel and currency lists depend on the exchange; the work runs on the worker
     * handler.
     */
    private PopupSpinner.OnSelectAction dropdownMarketListener = new PopupSpinner.OnSelectAction() {
        @Override
        public void DoAction(final int selectIndex) {
            WatchListItem.getWorkerHandler(). post(new Runnable() {
                @Override
                public void run() {
                    marketPosition = selectIndex;
                    channelPosition = 0;
                    currencyPosition = 0;
                    resetData();
                    reloadData();
                }
            });
        }
    };
    /**
     * Changing channel keeps the exchange and reloads so the currency list for that channel is
     * fetched; currencyPosition is left unchanged.
     */
    private PopupSpinner.OnSelectAction dropdownCHListener = new PopupSpinner.OnSelectAction() {
        @Override
        public void DoAction(final int selectIndex) {
            WatchListItem.getWorkerHandler(). post(new Runnable() {
                @Override
                public void run() {
                    channelPosition = selectIndex;
                    reloadData();
                }
            });
        }
    };
    /**
     * Changing currency needs no reload because the option lists stay the same, so it recalculates
     * at once as a plain, non next-bids request.
     */
    private PopupSpinner.OnSelectAction dropdownCurrencyListener = new PopupSpinner.OnSelectAction() {
        @Override
        public void DoAction(final int selectIndex) {
            WatchListItem.getWorkerHandler(). post(new Runnable() {
                @Override
                public void run() {
                    currencyPosition = selectIndex;
                    isNext5bids = false;
                    queryToCalculate();
                }
            });
        }
    };

    /**
     * Sets the inherited TAG to label this fragment.
     */
    public SLCalculator() {
        TAG = "Calculator";
    }

    /**
     * Hides the soft keyboard using the window token of the activity's decor view, so it works
     * whichever field has focus; the fragment must be attached to an activity.
     */
    private void hideKeyBoard() {
        InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.getActivity().getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Validates the inputs before a request, showing an alert and returning false on the first
     * failure. The order is: both prices empty, buy price zero or too long, sell price zero or too
     * long, then quantity empty, zero or too long. A single price may be empty because
     * queryToCalculate sends "0" in its place.
     */
    private boolean initCalculation() {
        if (textFieldBuyPrice.editText.getText().length() == 0 && textFieldSellPrice.editText.getText().length() == 0) {
            AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("CALCULATOR_PRICE_VALIDATION"), getResources().getString(R.string.button_ok), null, null);
            return false;
        } else if (textFieldBuyPrice.editText.getText().toString().equalsIgnoreCase("0")) {
            AlertViewDialog.getInstance().showCenterButton(WatchListItem.getInstance().lookupMessage("BUY_PRICE_VALIDATION"), getResources().getString(R.string.button_ok), null, null);
            return false;
        } else if (textFieldBuyPrice.editText.getText().length() >= 9 && !isNext5bids) {
            AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("BUYPRICE_MAX_LENGHT"), getResources().getString(R.string.button_ok), null, null);
            return false;
        } else if (textFieldBuyPrice.editText.getText().length() >= 8 && isNext5bids) {
            AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("BUYPRICE_MAX_LENGHT_BIDS"), getResources().getString(R.string.button_ok), null, null);
            return false;
        } else if (textFieldSellPrice.editText.getText().toString().equalsIgnoreCase("0")) {
            AlertViewDialog.getInstance().showCenterButton(WatchListItem.getInstance().lookupMessage("SELL_PRICE_VALIDATION"), getResources().getString(R.string.button_ok), null, null);
            return false;
        } else if (textFieldSellPrice.editText.getText().length() >= 9 && !isNext5bids) {
            AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("SELLPRICE_MAX_LENGHT"), getResources().getString(R.string.button_ok), null, null);
            return false;
        } else if (textFieldSellPrice.editText.getText().length() >= 8 && isNext5bids) {
            AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("SELLPRICE_MAX_LENGHT_BIDS"), getResources().getString(R.string.button_ok), null, null);
            return false;
        } else if (textFieldQuantity.editText.getText().length() == 0) {
            AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("CALCULATOR_QTY_VALIDATION_EMPTY"), getResources().getString(R.string.button_ok), null, null);
            return false;
        } else if (textFieldQuantity.editText.getText().toString().equals(getString(R.string.ZERO_STRING))) {
            AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("CALCULATOR_QTY_VALIDATION"), getResources().getString(R.string.button_ok), null, null);
            return false;
        } else if (Long.toString(Utility.getInstance().parseAbbreviatedNumber(textFieldQuantity.editText.getText().toString()).longValue()).length() >= 9 && !isNext5bids) {
            AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("QTY_MAX_LENGHT"), getResources().getString(R.string.button_ok), null, null);
            return false;
        }
        // Allows at most three digits after the point. For "12.3456", the length 7 exceeds the
        // point index 2 plus 4, so it is rejected; "12.345", with length 6, passes.
        if (textFieldSellPrice.editText.getText().toString().contains(".")) {
            if (textFieldSellPrice.editText.getText().length() > textFieldSellPrice.editText.getText().toString().indexOf(".") + 4) {
                AlertViewDialog.getInstance().showCenterButton(WatchListItem.getInstance().lookupMessage("PRICE_UPTO_DECIMAL"), getResources().getString(R.string.button_ok), null, null);
                return false;
            }
        }
        if (textFieldBuyPrice.editText.getText().toString().contains(".")) {
            if (textFieldBuyPrice.editText.getText().length() > textFieldBuyPrice.editText.getText().toString().indexOf(".") + 4) {
                AlertViewDialog.getInstance().showCenterButton(WatchListItem.getInstance().lookupMessage("PRICE_UPTO_DECIMAL"), getResources().getString(R.string.button_ok), null, null);
                return false;
            }
        }

        // When a plain result is already on screen, the user may have edited its brokerage rates,
        // so rateChanged reads them back; a false result from it blocks the request.
        if (resultContainer.isShown() && !isNext5bids) {
            if (!rateChanged())
                return false;
        }
        return true;
    }

    /**
     * Builds the three dropdowns from the current lists, preselects the stored positions and
     * attaches the selection listeners. It creates views, and both of its callers post it to the
     * main handler.
     */
    private void loadDropDownData() {
        String[] exchangeBuffer = new String[exchangeList.size()];
        String[] trdChannelBuffer;
        String[] trdCurrencyBuffer;

        // Only the display labels are converted here; exchangeList keeps the raw codes, so
        // requests still send codes.
        List<String> convertedMktList = new ArrayList<>();
        for (int i = 0; i < exchangeList.size(); i++) {
            //check whether the user settings know this market code
            if( SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().get(exchangeList.get(i)) != null){
                //show market name if user is using chinese, else market code
                if(SLEnvironment.getInstance().getCurrentLanguageID().equals("zh_CN"))
                    convertedMktList.add(((MarketInfo) SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().get(exchangeList.get(i))).getMarketName());
                else
                    convertedMktList.add(((MarketInfo) SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().get(exchangeList.get(i))).getMarketCode());
            } else{
                //market not found in user settings, show raw market code
                convertedMktList.add(exchangeList.get(i));
            }
        }

        // toArray fills the presized buffer because the buffer length equals the list size.
        String[] exchangeArray = convertedMktList.toArray(exchangeBuffer);
        exchangeListView = new PopupSpinner(mkt_exchange, exchangeArray, PopupSpinner.PopupDirection.Down);
        exchangeListView.setSelectedIndex(marketPosition);
        exchangeListView.setOnSelectListener(dropdownMarketListener);

        trdChannelBuffer = new String[tradeChannelList.size()];
        String[] channelArray = tradeChannelList.toArray(trdChannelBuffer);
        tradeChannelListView = new PopupSpinner(trade_channel, channelArray, PopupSpinner.PopupDirection.Down);
        tradeChannelListView.setSelectedIndex(channelPosition);
        tradeChannelListView.setOnSelectListener(dropdownCHListener);

        trdCurrencyBuffer = new String[currencyList.size()];
        String[] currencyArray = currencyList.toArray(trdCurrencyBuffer);
        tradeCurrencyListView = new PopupSpinner(trade_currency, currencyArray, PopupSpinner.PopupDirection.Down);
        tradeCurrencyListView.setSelectedIndex(currencyPosition);
        tradeCurrencyListView.setOnSelectListener(dropdownCurrencyListener);
    }

    /**
     * Renders a plain calculation response as a profit summary and two fee columns, buy and sell,
     * labelling each row by translating its fee id. The brokerage rate row becomes an editable
     * field so the user can change it; every other row is read-only text. Any exception, including
     * a missing Buy or Sell object, is caught and printed, and whatever was drawn before it stays
     * on screen. It runs on the main handler because it builds views.
     */
    private void parseCalculateResults(String result) {
        try {
            JSONObject calculateJsonObj = new JSONObject(result);
            JSONObject summary = calculateJsonObj.optJSONObject("summary");
            JSONObject SellFeesCalc = calculateJsonObj.optJSONObject("Sell");
            JSONObject BuyFeesCalc = calculateJsonObj.optJSONObject("Buy");
            JSONArray SellFeesArray = SellFeesCalc.optJSONArray("fees");
            JSONArray BuyFeesArray = BuyFeesCalc.optJSONArray("fees");
            JSONObject brokerageRate = SellFeesCalc.optJSONObject("rate");
            JSONObject BrkgFeeRate = BuyFeesCalc.optJSONObject("rate");
            // Label for the current row. An id that matches no branch keeps the previous row's
            // label, which is why the label starts at NA.
            String field = "NA";

            // The result area is hidden only when summary, Sell and Buy are all empty objects.
            if (summary.length() == 0 && SellFeesCalc.length() == 0 && BuyFeesCalc.length() == 0) {
                resultContainer.setVisibility(View.GONE);
            } else {
                resultContainer.setVisibility(View.VISIBLE);
            }

            // Old rows are removed and the NA flags reset before each render, so a new response
            // never stacks on the previous one.
            resultSellCalculator.removeAllViews();
            resultBuyCalculator.removeAllViews();
            sellNAView = false;
            buyNAView = false;
            if (summary.length() != 0) {
                profitValue.setVisibility(View.VISIBLE);
                profitLabel.setVisibility(View.VISIBLE);
                // Example: a profit of "-12.50" with a profit_perc of "-1.2" shows "-12.50
                // (-1.2%)". The minus sign selects bidColor; text without one selects askColor.
                profitValue.setText(summary.optString("profit") + " ("+ summary.optString("profit_perc")+"%)");
                if (profitValue.getText().toString().contains("-")) {
                    profitValue.setTextColor(getResources().getColor(R.color.bidColor));
                } else {
                    profitValue.setTextColor(getResources().getColor(R.color.askColor));
                }
            } else {
                profitValue.setVisibility(View.GONE);
                profitLabel.setVisibility(View.GONE);
            }

            //display buy fees under buy calculator
            if (BuyFeesCalc.length() != 0) {
                for (int i = 0; i < BuyFeesArray.length(); i++) {
                    LayoutInflater inflaterBuy = LayoutInflater.from(getContext());
                    View viewBuy = inflaterBuy.inflate(R.layout.result_buy_container, resultBuyCalculator, false);
                    TextView textViewBuyKey = viewBuy.findViewById(R.id.feesBuyLabel);
                    TextView textViewBuyValue = viewBuy.findViewById(R.id.feesBuyValue);
                    EditText editTextBuyValue = viewBuy.findViewById(R.id.buyBrkgRate);

                    // Most fee labels append the percentage from this side's rate object, e.g. a
                    // stmp_fee_perc of 0.2 gives the translated label followed by " (0.2%)".
                    if (BuyFeesArray.getJSONObject(i).getString("id").equals("bkrg_rate")) {
                        field = LanguageManager.getInstance().translate("buy_bkrg_rate");
                    } else if (BuyFeesArray.getJSONObject(i).optString("id").equals("bkrg_fee")) {
                        field = LanguageManager.getInstance().translate("buy_bkrg_fee");
                        // The fee is stored without thousands separators so it can be sent back,
                        // e.g. "1,234.50" becomes "1234.50".
                        if (BuyFeesArray.getJSONObject(i).getString("value").contains(",")) {
                            buybfee = BuyFeesArray.getJSONObject(i).getString("value").replace(",", "");
                        } else {
                            buybfee = BuyFeesArray.getJSONObject(i).getString("value");
                        }
                    } else if (BuyFeesArray.getJSONObject(i).optString("id").equals("stmp_fee")) {
                        field = LanguageManager.getInstance().translate("stmp_fee") + " ("+ BrkgFeeRate.optString("stmp_fee_perc")+"%)";
                    } else if (BuyFeesArray.getJSONObject(i).optString("id").equals("clear_fee")) {
                        field = LanguageManager.getInstance().translate("clear_fee") + " ("+ BrkgFeeRate.optString("clear_fee_perc")+"%)";
                    } else if (BuyFeesArray.getJSONObject(i).optString("id").equals("access_fee")) {
                        field = LanguageManager.getInstance().translate("access_fee") + " ("+ BrkgFeeRate.optString("access_fee_perc")+"%)";
                    } else if (BuyFeesArray.getJSONObject(i).optString("id").equals("TAF")) {
                        // The TAF label takes its percentage from the access_fee_perc field of the
                        // rate object.
                        field = LanguageManager.getInstance().translate("taf") + " ("+ BrkgFeeRate.optString("access_fee_perc")+"%)";
                    } else if (BuyFeesArray.getJSONObject(i).optString("id").equals("si_fee")) {
                        field = LanguageManager.getInstance().translate("si_fee") + " ("+ BrkgFeeRate.optString("si_fee_perc")+"%)";
                    } else if (BuyFeesArray.getJSONObject(i).optString("id").equals("foreign_gst")) {
                        field = LanguageManager.getInstance().translate("foreign_gst") + " ("+ BrkgFeeRate.optString("foreign_gst_perc")+"%)";
                    }else if (BuyFeesArray.getJSONObject(i).optString("id").equals("gst")) {
                        field = LanguageManager.getInstance().translate("gst") + " ("+ BrkgFeeRate.optString("gst_perc")+"%)";
                    }  else if (BuyFeesArray.getJSONObject(i).optString("id").equals("val")) {
                        field = LanguageManager.getInstance().translate("buy_val");
                    } else if (BuyFeesArray.getJSONObject(i).optString("id").equals("foreign_bkg_fee")) {
                        field = LanguageManager.getInstance().translate("foreign_bkg_fee") + " ("+ BrkgFeeRate.optString("foreign_bkg_fee_perc")+"%)";
                    }   else if (BuyFeesArray.getJSONObject(i).optString("id").equals("trans_levy")) {
                        field = LanguageManager.getInstance().translate("trans_levy") + " ("+ BrkgFeeRate.optString("trans_levy_perc")+"%)";
                    } else if (BuyFeesArray.getJSONObject(i).optString("id").equals("sec_fee")) {
                        field = LanguageManager.getInstance().translate("sec_fee") + " ("+ BrkgFeeRate.optString("sec_fee_perc")+"%)";
                    } else if (BuyFeesArray.getJSONObject(i).optString("id").equals("trading_fee")) {
                        field = LanguageManager.getInstance().translate("trading_fee") + " ("+ BrkgFeeRate.optString("trading_fee_perc")+"%)";
                    } else if (BuyFeesArray.getJSONObject(i).optString("id").equals("reg_fee")) {
                        field = LanguageManager.getInstance().translate("reg_fee") + " ("+ BrkgFeeRate.optString("reg_perc")+"%)";
                    } else if (BuyFeesArray.getJSONObject(i).optString("id").equals("vat")) {
                        field = LanguageManager.getInstance().translate("vat") + " ("+ BrkgFeeRate.optString("vat_perc")+"%)";
                    } else if (BuyFeesArray.getJSONObject(i).optString("id").equals("frc_trans_levy")) {
                        field = LanguageManager.getInstance().translate("frc_trans_levy") + " ("+ BrkgFeeRate.optString("frc_trans_levy_perc")+"%)";
                    }

                    // A row becomes editable when its label equals the translated buy brokerage
                    // rate label, not when its id matches. Its value becomes both the current rate
                    // and the baseline tmpBuybrate that rateChanged compares against.
                    if (field.equals(LanguageManager.getInstance().translate("buy_bkrg_rate"))) {
                        textViewBuyKey.setText(field);
                        textViewBuyValue.setVisibility(View.GONE);
                        editTextBuyValue.setVisibility(View.VISIBLE);
                        editTextBuyValue.setText(BuyFeesArray.getJSONObject(i).getString("value"));
                        buybrate = tmpBuybrate = editTextBuyValue.getText().toString();
                    } else {
                        textViewBuyKey.setText(field);
                        textViewBuyValue.setVisibility(View.VISIBLE);
                        textViewBuyValue.setText(BuyFeesArray.getJSONObject(i).getString("value"));
                        editTextBuyValue.setVisibility(View.GONE);
                    }


                    // Long labels are cut in the middle so each row stays on one line.
                    textViewBuyKey.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                    textViewBuyKey.setSingleLine();
                    resultBuyCalculator.addView(viewBuy);
                }
            } else {
                //no buy fees: fill buy calculator with NA rows, one per sell fee
                for (int i = 0; i < SellFeesArray.length(); i++) {
                    // buyNAView lets rateChanged skip the missing buy rate. Because it is set
                    // inside the loop, it stays false when the sell side has no rows either.
                    buyNAView = true;
                    LayoutInflater inflaterBuy = LayoutInflater.from(getContext());
                    View viewBuy = inflaterBuy.inflate(R.layout.result_buy_container, resultBuyCalculator, false);
                    TextView textViewBuyKey = viewBuy.findViewById(R.id.feesBuyLabel);
                    TextView textViewBuyValue = viewBuy.findViewById(R.id.feesBuyValue);
                    EditText editTextBuyValue = viewBuy.findViewById(R.id.buyBrkgRate);

                    // Placeholder rows show NA with a dash as the value and keep the rate field
                    // hidden.
                    textViewBuyKey.setText("NA");
                    textViewBuyValue.setText("--");
                    editTextBuyValue.setVisibility(View.GONE);

                    resultBuyCalculator.addView(viewBuy);
                }
            }

            //sell labels start over from NA
            field = "NA";
            if (SellFeesCalc.length() != 0) {
                for (int i = 0; i < SellFeesArray.length(); i++) {
                    LayoutInflater inflaterSell = LayoutInflater.from(getContext());
                    View viewSell = inflaterSell.inflate(R.layout.result_sell_container, resultSellCalculator, false);
                    TextView textViewSellKey = viewSell.findViewById(R.id.feesSellLabel);
                    TextView textViewSellValue = viewSell.findViewById(R.id.feesSellValue);
                    EditText editTextSellValue = viewSell.findViewById(R.id.sellBrkgRate);
                    String fee_id = SellFeesArray.getJSONObject(i).getString("id");

                    if (fee_id.equals("bkrg_rate")) {
                        field = LanguageManager.getInstance().translate("sell_bkrg_rate");
                    } else if (SellFeesArray.getJSONObject(i).optString("id").equals("bkrg_fee")) {
                        field = LanguageManager.getInstance().translate("sell_bkrg_fee");
                        if (SellFeesArray.getJSONObject(i).getString("value").contains(",")) {
                            sellbfee = SellFeesArray.getJSONObject(i).getString("value").replace(",", "");
                        } else {
                            sellbfee = SellFeesArray.getJSONObject(i).getString("value");
                        }
                    } else if (SellFeesArray.getJSONObject(i).optString("id").equals("stmp_fee")) {
                        field = LanguageManager.getInstance().translate("stmp_fee") + " ("+ brokerageRate.optString("stmp_fee_perc")+"%)";
                    }else if (SellFeesArray.getJSONObject(i).optString("id").equals("clear_fee")) {
                        field = LanguageManager.getInstance().translate("clear_fee") + " ("+ brokerageRate.optString("clear_fee_perc")+"%)";
                    } else if (SellFeesArray.getJSONObject(i).optString("id").equals("access_fee") && !OrderLookup.getInstance().isUsExchange(exchangeList.get(marketPosition))) {
                        field = LanguageManager.getInstance().translate("access_fee") + " ("+ brokerageRate.optString("access_fee_perc")+"%)";
                    } else if (SellFeesArray.getJSONObject(i).optString("id").equals("TAF")) {
                        field = LanguageManager.getInstance().translate("taf") + " ("+ brokerageRate.optString("access_fee_perc")+"%)";
                    } else if (SellFeesArray.getJSONObject(i).optString("id").equals("si_fee")) {
                        field = LanguageManager.getInstance().translate("si_fee") + " ("+ brokerageRate.optString("si_fee_perc")+"%)";
                    } else if (SellFeesArray.getJSONObject(i).optString("id").equals("foreign_gst")) {
                        field = LanguageManager.getInstance().translate("foreign_gst") + " ("+ brokerageRate.optString("foreign_gst_perc")+"%)";
                    } else if (SellFeesArray.getJSONObject(i).optString("id").equals("gst")) {
                        field = LanguageManager.getInstance().translate("gst") + " ("+ brokerageRate.optString("gst_perc")+"%)";
                    } else if (SellFeesArray.getJSONObject(i).optString("id").equals("val")) {
                        field = LanguageManager.getInstance().translate("sell_val");
                    } else if (SellFeesArray.getJSONObject(i).optString("id").equals("foreign_bkg_fee")) {
                        field = LanguageManager.getInstance().translate("foreign_bkg_fee") + " ("+ brokerageRate.optString("foreign_bkg_fee_perc")+"%)";
                    } else if (SellFeesArray.getJSONObject(i).optString("id").equals("trans_levy")) {
                        field = LanguageManager.getInstance().translate("trans_levy") + " ("+ brokerageRate.optString("trans_levy_perc")+"%)";
                    } else if (SellFeesArray.getJSONObject(i).optString("id").equals("sec_fee")) {
                        field = LanguageManager.getInstance().translate("sec_fee") + " ("+ brokerageRate.optString("sec_fee_perc")+"%)";
                    } else if (SellFeesArray.getJSONObject(i).optString("id").equals("trading_fee")) {
                        field = LanguageManager.getInstance().translate("trading_fee") + " ("+ brokerageRate.optString("trading_fee_perc")+"%)";
                    } else if (SellFeesArray.getJSONObject(i).optString("id").equals("reg_fee")) {
                        field = LanguageManager.getInstance().translate("reg_fee") + " ("+ brokerageRate.optString("reg_perc")+"%)";
                    } else if (SellFeesArray.getJSONObject(i).optString("id").equals("vat")) {
                        field = LanguageManager.getInstance().translate("vat") + " ("+ brokerageRate.optString("vat_perc")+"%)";
                    } else if (SellFeesArray.getJSONObject(i).optString("id").equals("frc_trans_levy")) {
                        field = LanguageManager.getInstance().translate("frc_trans_levy") + " ("+ brokerageRate.optString("frc_trans_levy_perc")+"%)";
                    }

                    // The buy side's rule applies here too: the row whose label equals the
                    // translated sell brokerage rate becomes editable, and its value sets both
                    // sellbrate and the baseline tmpSellbrate.
                    if (field.equals(LanguageManager.getInstance().translate("sell_bkrg_rate"))) {
                        textViewSellKey.setText(field);
                        textViewSellValue.setVisibility(View.GONE);
                        editTextSellValue.setVisibility(View.VISIBLE);
                        editTextSellValue.setText(SellFeesArray.getJSONObject(i).getString("value"));
                        sellbrate = tmpSellbrate = editTextSellValue.getText().toString();
                    } else {
                        textViewSellKey.setText(field);
                        textViewSellValue.setVisibility(View.VISIBLE);
                        textViewSellValue.setText(SellFeesArray.getJSONObject(i).getString("value"));
                        editTextSellValue.setVisibility(View.GONE);
                    }

                    textViewSellKey.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                    textViewSellKey.setSingleLine();
                    resultSellCalculator.addView(viewSell);
                }
            } else {
                //no sell fees: fill sell calculator with NA rows, one per buy fee
                for (int i = 0; i < BuyFeesArray.length(); i++) {
                    // Like buyNAView, sellNAView is set only when at least one placeholder row is
                    // added.
                    sellNAView = true;
                    LayoutInflater inflaterSell = LayoutInflater.from(getContext());
                    View viewSell = inflaterSell.inflate(R.layout.result_sell_container, resultSellCalculator, false);
                    TextView textViewSellKey = viewSell.findViewById(R.id.feesSellLabel);
                    TextView textViewSellValue = viewSell.findViewById(R.id.feesSellValue);
                    EditText editTextSellValue = viewSell.findViewById(R.id.sellBrkgRate);

                    textViewSellKey.setText("NA");
                    textViewSellValue.setText("--");
                    editTextSellValue.setVisibility(View.GONE);
                    resultSellCalculator.addView(viewSell);
                }
            }

            // An alpha of 100 out of 255 makes both column backgrounds partly transparent.
            resultBuyCalculator.getBackground().setAlpha(100);
            resultSellCalculator.getBackground().setAlpha(100);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills exchangeList, tradeChannelList and currencyList from the info response, after
     * reloadData has emptied them. EXG_LIST gives the exchanges. CALCULATOR_INFO is searched for
     * entries keyed by the selected exchange; inside such an entry the keys are channels and each
     * channel maps to an array of currencies. It runs on the worker handler, and a JSON error is
     * printed and leaves the lists partly filled.
     */
    private void parseCalculatorInfo(String result) {
        try {
            JSONObject calculatorJsonObj = new JSONObject(result);
            JSONArray exgArray = calculatorJsonObj.getJSONArray("EXG_LIST");
            if (exgArray != null) {
                for (int i = 0; i < exgArray.length(); i++) {
                    exchangeList.add(exgArray.getString(i));
                }
                JSONArray calcInfoArray = calculatorJsonObj.getJSONArray("CALCULATOR_INFO");

                for (int i = 0; i < calcInfoArray.length(); i++) {
                    JSONObject temp = calcInfoArray.getJSONObject(i);
                    // marketPosition must be a valid index into the exchange list just read. The
                    // matching entry's value is read through the object's first key.
                    if (temp.has(exchangeList.get(marketPosition))) {
                        JSONObject exchangeItr = temp.getJSONObject(temp.keys().next());
                        for (Iterator<String> ch = exchangeItr.keys(); ch.hasNext(); ) {
                            tradeChannelList.add(ch.next());
                        }
                        // Currencies come only from the channel at channelPosition; with two
                        // channels and position 1, the second channel's array is loaded.
                        if (exchangeItr.has(tradeChannelList.get(channelPosition))) {
                            JSONArray currencyItr = exchangeItr.optJSONArray(tradeChannelList.get(channelPosition));
                            if (currencyItr != null) {
                                for (int j = 0; j < currencyItr.length(); j++) {
                                    currencyList.add(currencyItr.getString(j));
                                }
                            }
                        }
                    }
                }
            } else {//no exchange list, fall back to preset data
                preSetData();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the next-bids response into the two popup lists and stores the echoed exchange and buy
     * price. Each row's sell_price and profit_loss are appended in step. A row whose flag is the
     * string "true" shows its price as "*price*", e.g. 1.25 becomes "*1.25*". Exceptions are
     * printed, and the rows added before them are kept.
     */
    private void parseNext5Bid(String result) {
        try {
            JSONObject next5BidJsonObj = new JSONObject(result);
            JSONArray next5BidArray = next5BidJsonObj.getJSONArray("next5bid");
            responseBuyPrice = next5BidJsonObj.optString("buy_price");
            responseExchange = next5BidJsonObj.optString("exchange");
            if (next5BidArray != null) {
                for (int i = 0; i < next5BidArray.length(); i++) {
                    if (next5BidArray.getJSONObject(i).getString("flag").equals("true")) {
                        String s = next5BidArray.getJSONObject(i).getString("sell_price");
                        sellPricesArray.add("*" + s + "*");
                    } else {
                        sellPricesArray.add(next5BidArray.getJSONObject(i).getString("sell_price"));
                    }

                    profitLossArray.add(next5BidArray.getJSONObject(i).getString("profit_loss"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fallback used when the info request fails or returns an error. Each empty list gets one
     * built-in entry, then the dropdowns are rebuilt on the main handler. For zh_CN the exchange
     * entry is the market name from the user settings rather than the code.
     */
    private void preSetData() {
        if (exchangeList.isEmpty()) {
            if(SLEnvironment.getInstance().getCurrentLanguageID().equals("zh_CN"))
                exchangeList.add(((MarketInfo) SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().get("SGX")).getMarketName());
            else
                exchangeList.add("SGX");
        }
        if (tradeChannelList.isEmpty()) {
            tradeChannelList.add("Online");
        }
        if (currencyList.isEmpty()) {
            currencyList.add("SGD");
        }
        WatchListItem.getMainHandler(). post(new Runnable() {
            @Override
            public void run() {
                loadDropDownData();
            }
        });
    }

    /**
     * Fetches the exchange, channel and currency info. The response callbacks run on the main
     * handler passed as the last argument, and they return early when the fragment is not visible,
     * so a response that arrives after the user leaves the screen does nothing.
     */
    private void queryForExgList() {
        WatchListItem.getMainHandler(). post(new Runnable() {
            @Override
            public void run() {
                showLoadingSpinner();
                HttpController.getInstance().sendRequest(Trading.stockCalculatorInfoUrl, new ResponseCallback() {
                    @Override
                    protected void run(final String data) {
                        if (!isVisible()) return;
                         // Parsing is handed to the worker handler, and the loading dialogs are
                         // dismissed here straight away, before that parsing finishes.
                         WatchListItem.getWorkerHandler(). post(new Runnable() {
                            @Override
                            public void run() {
                                parseInfoData(data);
                            }
                        });
                        // Both the dialog shown by onResume and the fragment's own loading spinner
                        // are closed here.
                        if (LoadSpinnerDialog.getInstance().isShowing()) {
                            LoadSpinnerDialog.getInstance().dismiss();
                        }
                        hideLoadingSpinner();
                    }
                }, new ResponseCallback() {
                    @Override
                    protected void run(final String data) {
                        if (!isVisible()) return;
                        // On a failed request, the built-in defaults fill any empty list.
                        preSetData();
                        if (LoadSpinnerDialog.getInstance().isShowing()) {
                            LoadSpinnerDialog.getInstance().dismiss();
                        }
                        hideLoadingSpinner();
                    }
                }, null, null, WatchListItem.getMainHandler());
            }
        });
    }

    /**
     * Builds and sends a calculation request from the current dropdown selections and input
     * fields. It is posted to the main handler because it reads views, so callers on the worker
     * thread can use it. It reads all three dropdowns, so loadDropDownData must have built them
     * first.
     */
    private void queryToCalculate() {
        WatchListItem.getMainHandler(). post(new Runnable() {
            @Override
            public void run() {
                showLoadingSpinner();
                final Map<String, String> paramsHash = new HashMap<String, String>();
                // The exchange parameter is the raw code at the dropdown's selected index, not the
                // label shown; channel and currency are the selected item texts.
                paramsHash.put("exchange", exchangeList.get(exchangeListView.getSelectedIndex()));
                paramsHash.put("channel", tradeChannelListView.getSelectedItem());
                // An empty price is sent as "0", so a calculation with only one price still sends
                // both price parameters.
                paramsHash.put("buyprice", textFieldBuyPrice.editText.getText().toString().isEmpty() ? "0" : textFieldBuyPrice.editText.getText().toString());
                paramsHash.put("sellprice", !textFieldSellPrice.editText.getText().toString().isEmpty() ? textFieldSellPrice.editText.getText().toString() : "0");
                // Quantity is sent as the parsed long, so abbreviated input reaches the server as
                // plain digits.
                paramsHash.put("qty", Long.toString(Utility.getInstance().parseAbbreviatedNumber(textFieldQuantity.editText.getText().toString()).longValue()));
                paramsHash.put("ccy", tradeCurrencyListView.getSelectedItem());

                if (isNext5bids) {
                    paramsHash.put("next5", "Y");
                } else {
                    paramsHash.put("next5", "N");
                    // Edited rates and the last fees are sent only for a plain calculation after
                    // rateChanged has flagged a change. userInput is then cleared, so the next
                    // request goes back to server-chosen rates.
                    if (userInput == true) {
                        paramsHash.put("buybrate", buybrate);
                        paramsHash.put("sellbrate", sellbrate);
                        if (buybfee != null) {
                            paramsHash.put("buybfee", buybfee);
                        }
                        if (sellbfee != null) {
                            paramsHash.put("sellbfee", sellbfee);
                        }
                        userInput = false;
                    }
                }
                // On success, the response goes to parseData on the worker handler; on failure,
                // the code falls back to preSetData.
                HttpController.getInstance().sendRequest(Trading.calculatorUrl, new ResponseCallback() {
                    @Override
                    protected void run(final String data) {
                        if (!isVisible()) return;
                         WatchListItem.getWorkerHandler(). post(new Runnable() {
                            @Override
                            public void run() {
                                parseData(data);
                            }
                        });
                        hideLoadingSpinner();
                    }
                }, new ResponseCallback() {
                    @Override
                    protected void run(final String data) {
                        if (!isVisible()) return;
                        hideLoadingSpinner();
                        preSetData();
                    }
                }, paramsHash, null, WatchListItem.getMainHandler());
            }
        });
    }

    /**
     * Reads the brokerage rate fields from the shown result and stores them without commas in
     * buybrate and sellbrate, e.g. "1,000.5" becomes "1000.5". It returns false with an alert when
     * a side with real fees has an empty rate field. It also returns false when no result is
     * shown, or when neither lookup finds an EditText. findViewById returns the first matching
     * field in each column.
     */
    private boolean rateChanged() {
        if (resultContainer.isShown()) {
            View viewBuyWrapperRate = resultBuyCalculator.findViewById(R.id.buyBrkgRate);
            View viewSellWrapperRate = resultSellCalculator.findViewById(R.id.sellBrkgRate);
            if (viewBuyWrapperRate instanceof EditText || viewSellWrapperRate instanceof EditText) {
                final EditText viewBuyRate = (EditText) viewBuyWrapperRate;
                final EditText viewSellRate = (EditText) viewSellWrapperRate;
                if(viewBuyRate.getText().length() == 0 && !buyNAView) {
                    AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("FORMAT_INVALID"), getResources().getString(R.string.button_ok), null, null);
                    return false;
                } else if (viewSellRate.getText().length() == 0 && !sellNAView) {
                    AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("FORMAT_INVALID"), getResources().getString(R.string.button_ok), null, null);
                    return false;
                } else {
                    // When both sides are placeholders there are no rates to read, so it returns
                    // true without touching userInput.
                    if(sellNAView && buyNAView) {
                        return true;
                    } else if (viewBuyRate.getText().toString().contains(",")) {
                        buybrate = viewBuyRate.getText().toString().replace(",", "");
                    } else {
                        buybrate = viewBuyRate.getText().toString();
                    }
                    if (viewSellRate.getText().toString().contains(",")) {
                        sellbrate = viewSellRate.getText().toString().replace(",", "");
                    } else {
                        sellbrate = viewSellRate.getText().toString();
                    }
                }
                // userInput becomes true when either rate differs from the value the last response
                // showed, e.g. a tmpBuybrate of "0.28" edited to "0.3".
                userInput = !buybrate.equals(tmpBuybrate) || !sellbrate.equals(tmpSellbrate);
                // The fields are rewritten with the comma-free values on the main handler,
                // skipping any side that holds only placeholders.
                WatchListItem.getMainHandler(). post(new Runnable() {
                    @Override
                    public void run() {
                        if(!buyNAView)
                            viewBuyRate.setText(buybrate);
                        if(!sellNAView)
                            viewSellRate.setText(sellbrate);
                    }
                });
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Clears the three option lists and fetches them again. The lists must be cleared first
     * because parseCalculatorInfo only appends. isNext5bids is cleared so the calculation that
     * parseInfoData sends after the reload is handled as a plain one.
     */
    private void reloadData() {
        hideKeyBoard();
        isNext5bids = false;
        tradeChannelList.clear();
        exchangeList.clear();
        currencyList.clear();
        queryForExgList();
    }

    /**
     * Clears the inputs and hides the results on the main handler. The rates and fees become empty
     * strings rather than null, so queryToCalculate's null checks still let the fees through if
     * userInput is set.
     */
    private void resetData() {
        WatchListItem.getMainHandler(). post(new Runnable() {
            @Override
            public void run() {
                resultContainer.setVisibility(View.GONE);
                profitLabel.setVisibility(View.GONE);
                profitValue.setVisibility(View.GONE);

                textFieldBuyPrice.editText.getText().clear();
                textFieldSellPrice.editText.getText().clear();
                textFieldQuantity.editText.getText().clear();

                sellbrate = "";
                sellbfee = "";
                buybrate = "";
                buybfee = "";
            }
        });
    }

    /**
     * Fills the next-bids popup with the lists from parseNext5Bid, and opens it only when no plain
     * result is in the foreground. Every call rebuilds both adapters and the paired scroll
     * listeners. It runs on the main handler.
     */
    private void showNxtBids() {
        if(!isForeground) {
            popupWindow.showAtLocation(getView(), Gravity.CENTER, 0, 0);
        }
        popupWindow.setOutsideTouchable(false);
        TypefaceTextView exchangeResponseText = viewPopUp.findViewById(R.id.exchange_response);
        TypefaceTextView buyPriceResponseText = viewPopUp.findViewById(R.id.buy_price_response);
        exchangeResponseText.setText(responseExchange);
        buyPriceResponseText.setText(responseBuyPrice);
        slCalculatorAdapter = new SLCalculatorAdapter(getContext(), sellPricesArray);
        sellPriceRV.setAdapter(slCalculatorAdapter);
        slCalculatorAdapter = new SLCalculatorAdapter(getContext(), profitLossArray);
        profitLossRV.setAdapter(slCalculatorAdapter);
        // Each listener mirrors its list's scroll onto the other list. It removes the other list's
        // listener before scrollBy and adds it back afterwards, so the mirrored scroll does not
        // bounce back and loop.
        scrollListeners = new RecyclerView.OnScrollListener[2];
        scrollListeners[0] = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                profitLossRV.removeOnScrollListener(scrollListeners[1]);
                profitLossRV.scrollBy(dx, dy);
                profitLossRV.addOnScrollListener(scrollListeners[1]);
            }
        };

        scrollListeners[1] = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                sellPriceRV.removeOnScrollListener(scrollListeners[0]);
                sellPriceRV.scrollBy(dx, dy);
                sellPriceRV.addOnScrollListener(scrollListeners[0]);
            }
        };
        sellPriceRV.addOnScrollListener(scrollListeners[0]);
        profitLossRV.addOnScrollListener(scrollListeners[1]);

        Button okay = viewPopUp.findViewById(R.id.btn_okay);
        // OK marks results as foreground only when a plain result is on screen, so later plain
        // responses, such as one after a currency change, are drawn again.
        okay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                if (resultContainer.isShown()) {
                    isForeground = true;
                }
            }
        });

        // The listeners are detached on every dismissal so they stop driving the lists once the
        // popup is gone; the next showNxtBids adds fresh ones.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                sellPriceRV.removeOnScrollListener(scrollListeners[0]);
                profitLossRV.removeOnScrollListener(scrollListeners[1]);
            }
        });
    }

    /**
     * Binds views from the calculator layout, inflates the next-bids popup once and wires the
     * three buttons; the popup is created full-screen and focusable.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // layoutID is set before the inherited onCreateView runs, and that call returns the root
        // view searched below.
        layoutID = R.layout.fragment_calculator;
        View fragmentView = super.onCreateView(inflater, container, savedInstanceState);
        mkt_exchange = fragmentView.findViewById(R.id.mkt_exchange);
        trade_channel = fragmentView.findViewById(R.id.trade_channel);
        trade_currency = fragmentView.findViewById(R.id.trade_currency);
        Button btnCalculate = fragmentView.findViewById(R.id.btnCalculate);
        Button btnReset = fragmentView.findViewById(R.id.btnReset);
        Button btnNxtBid = fragmentView.findViewById(R.id.btnNxtBid);
        resultBuyCalculator = fragmentView.findViewById(R.id.resultBuyCalculator);
        resultSellCalculator = fragmentView.findViewById(R.id.resultSellCalculator);
        resultContainer = fragmentView.findViewById(R.id.resultContainer);
        textFieldBuyPrice = fragmentView.findViewById(R.id.buyPricePM);
        textFieldSellPrice = fragmentView.findViewById(R.id.sellPricePM);
        textFieldQuantity = fragmentView.findViewById(R.id.quantityPM);
        profitValue = fragmentView.findViewById(R.id.profitValue);
        profitLabel = fragmentView.findViewById(R.id.profitLabel);

        viewPopUp = LayoutInflater.from(getContext()).inflate(R.layout.next_bids_list, null);
        popupWindow = new PopupWindow(viewPopUp, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        profitLossRV = viewPopUp.findViewById(R.id.profitLossRV);
        sellPriceRV = viewPopUp.findViewById(R.id.sellPriceRV);

        // Calculate forces plain mode and foreground, so the response is drawn as fee results.
        btnCalculate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isNext5bids = false;
                isForeground = true;
                hideKeyBoard();
                if (initCalculation()) {
                    queryToCalculate();
                }
            }
        });

        // Reset returns every dropdown to its first entry, clears the inputs and reloads the
        // lists.
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                marketPosition = 0;
                channelPosition = 0;
                currencyPosition = 0;
                isForeground = false;
                resetData();
                reloadData();
            }
        });

        // Next-bids clears the previous rows before the request because parseNext5Bid appends, and
        // sets isForeground to false so showNxtBids opens the popup.
        btnNxtBid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isNext5bids = true;
                hideKeyBoard();
                sellPricesArray.clear();
                profitLossArray.clear();
                isForeground = false;
                if (initCalculation()) {
                    queryToCalculate();
                }
            }
        });
        return fragmentView;
    }

    /**
     * Each resume returns the selections to their first entries and clears the inputs. It then
     * reloads, unless the next-bids popup is open, in which case its content is kept. The loading
     * dialog shown here is dismissed by queryForExgList's callbacks.
     */
    @Override
    public void onResume() {
        super.onResume();
        marketPosition = 0;
        channelPosition = 0;
        currencyPosition = 0;
        resetData();
        if (!popupWindow.isShowing()) {
            LoadSpinnerDialog.getInstance().showMessage(LanguageManager.getInstance().translate("LOADING_DEFAULT"));
            reloadData();
        }
    }

    /**
     * Routes a calculation response on the worker handler, and drops an error response without an
     * alert. Next-bids data is parsed here on the worker and shown on the main handler. Plain
     * results are parsed and drawn on the main handler, but only while isForeground is set;
     * otherwise they are ignored.
     */
    public void parseData(final String data) {
        final ServerError errorMessage = ServerError.parse(data);
        if (errorMessage != null) {
            return;
        }
        if (isNext5bids) {
            parseNext5Bid(data);
            WatchListItem.getMainHandler(). post(new Runnable() {
                @Override
                public void run() {
                    showNxtBids();
                }
            });
        } else if(isForeground) {
            WatchListItem.getMainHandler(). post(new Runnable() {
                @Override
                public void run() {
                    parseCalculateResults(data);
                }
            });
        }
    }

    /**
     * Handles the info response on the worker handler. An error falls back to preSetData;
     * otherwise the lists are parsed. When at least one exchange was read, the dropdowns are built
     * and then a first calculation is sent on the main handler, in that order, because
     * queryToCalculate reads the dropdowns.
     */
    public void parseInfoData(final String data) {
        final ServerError errorMessage = ServerError.parse(data);
        if (errorMessage != null) {
            preSetData();
            return;
        }
        parseCalculatorInfo(data);
        // With no exchanges read, neither the dropdowns nor a calculation are started.
        if (exchangeList.size() == 0) {
            return;
        }
        WatchListItem.getMainHandler(). post(new Runnable() {
            @Override
            public void run() {
                loadDropDownData();
                queryToCalculate();
            }
        });
    }
}
