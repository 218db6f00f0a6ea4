/*
 * Runs the order ticket screen for one stock counter. It shows the counter's quote in a portrait
 * panel and a landscape panel, keeps that quote fresh, and hosts the OrderPlaceView form inside
 * orderContainer. Price data comes either from a live subscription broadcast keyed by lgCallerID,
 * or from single snapshot requests paced by the refresh button's countdown. Both paths parse on
 * the worker handler and redraw on the main handler through updateCounterInfo. Placing an order
 * runs the preview listener, then submitOrderCheck, then setupAndShowConfirmView, then the
 * password or biometric E2E query, then submitOrder, with the reqId from the check carried into
 * the submit.
 */
package com.gartador.stocktrader.ui.isl.order;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.ui.entity.OrderDetail;
import com.gartador.stocktrader.ui.entity.StockCounter;
import com.gartador.stocktrader.ui.isl.Search.SLSearchCounterController;
import com.gartador.stocktrader.ui.isl.main.Login;
import com.gartador.stocktrader.ui.isl.main.MarketDelayInfo;
import com.gartador.stocktrader.ui.utils.AlertViewDialog;
import com.gartador.stocktrader.ui.utils.AutoResizeTextView;
import com.gartador.stocktrader.ui.utils.BackPressListener;
import com.gartador.stocktrader.ui.utils.Callback;
import com.gartador.stocktrader.ui.utils.HelpScreenView;
import com.gartador.stocktrader.ui.utils.LoadSpinnerDialog;
import com.gartador.stocktrader.ui.utils.TermsConditionView;
import com.gartador.stocktrader.user.MarketInfo;
import com.gartador.stocktrader.user.SLEnvironment;
import com.gartador.stocktrader.user.UserInfo;

import app.core.E2EPayloads;
import app.core.E2eeRequestBuilder;
import app.core.LanguageManager;
import app.core.WatchListItem;
import app.core.OrderLookup;
import app.core.Trading;
import app.core.Utility;
import app.core.db.LocalSettingsStore;
import app.network.HttpController;
import app.network.LgRequest;
import app.network.NameValue;
import app.network.ResponseCallback;
import app.secure.TouchIdManagerProvider;
import app.ui.table.BaseFragment;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

import sg.com.utrade.androidapp.R;

/**
 * Fields are written from the main thread, the worker handler and the snapshot Timer thread. Only
 * checkSnapshotAvailability and startTimer are synchronized on the fragment, and the two
 * confirm-view submit listeners lock on lockButton. setupOrderTicket must run before onCreateView,
 * because onCreateView, onResume and every price path read selectedCounter.
 */
public class SLOrderTicket extends BaseFragment implements BackPressListener {
    /**
     * Static, so it is shared by every ticket instance. Both startStreaming and
     * startSnapshotsDelayStreaming increment it, and a snapshot reply compares its captured value
     * with it so that a reply overtaken by a newer request is dropped.
     */
    private static int subscriptionID = 0;
    /**
     * A constant string object used as the monitor for both submit listeners in the confirm view.
     * The enabled-check and disable step of each listener therefore runs one tap at a time.
     */
    private static final String lockButton = "LOCK BUTTON";
    /**
     * Tab titles returned by OrderLookup.getExchangeCurrencies for the counter's exchange. Index 0
     * is the plain order tab. Any higher index asks for advanced-order terms before the form
     * switches to it (see onPageSelected).
     */
    private List<String> orderTabList;
    /**
     * Index of the selected pager tab. switchToNewOrderMode maps the title at this index to the
     * order tab type of the form.
     */
    private int currentTab;
    public StockCounter selectedCounter;
    /**
     * Side given to setupOrderTicket and passed to the OrderPlaceView when it is first built.
     */
    private Trading.TradeSide initActionType;
    private Timer timer;
    /**
     * Countdown for the snapshot refresh window. onCreateView sets it to 4, startTimer decrements
     * it, and it goes back to 4 once it drops below 2. While it is 2 or more and validSnapshot is
     * false, a refresh tap is refused with an alert.
     */
    private int counter;
    /**
     * True when the user's biometric setting is "Y". Together with isTouchIDEnabled and
     * biometricIndicator it decides which credential payload queryForE2ENumber builds.
     */
    private boolean checkTouchIDStatus;
    private boolean isTouchIDEnabled;
    /**
     * Boxed flags set true in onCreateView. The refusal test in isSnapshotGoodToRefresh needs
     * isFirstTimeSnapshot to be false, and the first snapshot request clears it, so the very first
     * refresh always goes through.
     */
    private Boolean isFirstTimeSnapshot;
    private Boolean isFirstTimeRefresh;
    /**
     * Reset to true by every submitOrderCheck. They are cleared when the check reply carries an
     * SRS/CPF account warning or a sipChkMsg entry, and they decide whether the confirm view opens
     * directly or behind a prompt.
     */
    private boolean isSRSChecked = true;
    private boolean isSIPChecked = true;
    /**
     * Set once showDelayData moves the ticket from snapshots to streaming. From then on,
     * updateCounterInfo always fills the quote detail fields.
     */
    private boolean isDelayDataShowed = false;
    /**
     * Set through setBottomNavJourney. When true, the header shows a fixed title, both quote
     * panels stay hidden, and onResume opens the counter search with the keyboard.
     */
    private boolean isBottomNavJourney;
    /**
     * Set false right after a snapshot request and true again once the countdown resets. It stays
     * null until startTimer or startSnapshotsDelayStreaming first assigns it.
     */
    private Boolean validSnapshot;
    /**
     * Snapshot allowance left, read from the RCNT field of a snapshot reply. -1 means no reply has
     * reported it yet. updateCounterInfo turns -1 into 0 once the count label is visible.
     */
    private Integer remainSnapshots = -1;
    /**
     * Set only by a successful biometric authentication in the confirm view. It makes
     * queryForE2ENumber encrypt the stored token instead of reading the typed password.
     */
    private boolean biometricIndicator = false;
    /**
     * Price and quantity handed in from outside through the setters. switchToNewOrderMode applies
     * each one to the form once and then nulls it.
     */
    private String priceExterApp, quantityExterApp;
    public SLSearchCounterController searchCounterController;
    /**
     * Overwritten by every checkSnapshotsPriceAvailable call. It is forced false when a snapshot
     * reply reports an error or a zero remaining count.
     */
    private boolean isSnapshotsCountAvailable;

    /**
     * The order form, built once by switchToNewOrderMode and kept for the life of the fragment.
     * onResume uses its null state to tell the first resume from later ones.
     */
    private OrderPlaceView orderVC;
    private d.a.a tabStrip;
    /**
     * The confirm or result overlay added on top of the root view. It is replaced each time a
     * confirm or result view is built, and network callbacks read it to re-enable its submit
     * button.
     */
    private SLOrderInfoViewController orderInfo;
    private FrameLayout orderContainer;
    /**
     * Holds only empty placeholder fragments. It supplies tab titles and selection events, while
     * the form itself lives in orderContainer.
     */
    private ViewPager pager;
    private TextView textViewLastDone, textViewChange, textViewHeader;
    private TextView textViewLastDoneLand, textViewChangeLand;
    private ImageView imgIndicator, imgIndicatorLand;
    private AutoResizeTextView textViewOpen, textViewBid, textViewAsk, textViewLoHi, textViewLotSize, texViewRmk, textViewInd, textViewRemainSnapshots;
    private AutoResizeTextView textViewOpenLand, textViewBidLand, textViewAskLand, textViewLoHiLand, textViewLotSizeLand, texViewRmkLand, textViewIndLand, textViewRemainSnapshotsLand;
    /**
     * If set, onDestroyView removes it from orderContainer's tree observer.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardListener;
    private LinearLayout containerCounterInfo, containerCounterInfoLand;
    private TextView textViewLabelRemainSnapshots;
    private TextView textViewLabelRemainSnapshotsLand;
    private ImageButton imgBtnsearchCounter;
    private ImageButton buttonRefresh, buttonInfo;
    private TermsConditionView termCondition;
    private RelativeLayout viewSearchContainer;
    private ImageView searchBg;
    /**
     * Validity name for SGXB counters, chosen by checkValidity from the quantity. Other exchanges
     * read the validity spinner instead.
     */
    private String validity;
    /**
     * Maps field names in price replies to StockCounter property keys. Both price parsers ignore
     * any name that is not in it.
     */
    private Map<String, String> keyNValueMap;
    /**
     * ID of the current price subscription, and also the action broadcastReceiver is registered
     * for. startStreaming replaces it on every call and sends the previous one so the server side
     * swaps the subscription.
     */
    private String lgCallerID;
    /**
     * True between startStreaming and stopStreaming. It gates resubscribeRecv, broadcastReceiver
     * and the stop call in onDestroyView.
     */
    private boolean isStreaming;
    /**
     * Request ID returned by the order-entry check and sent again with the submit that follows it.
     */
    private String reqId;

    /**
     * Sets the log tag and the view ID inherited from BaseFragment. viewID also seeds the caller
     * ID that startStreaming builds.
     */
    public SLOrderTicket() {
        TAG = "ORDER Ticket";
        viewID = SLOrderTicket.class.getSimpleName();
    }

    /**
     * Sizes orderContainer to nine tenths of the display width in landscape and to the full width
     * in portrait. Integer division drops the remainder first: a 1085-pixel display gives 108 * 9
     * = 972 pixels.
     */
    private void calculateWidthSize() {
        Display display = WatchListItem.getInstance().getActivity().getWindowManager().getDefaultDisplay();
        int widthSize = (display.getWidth() / 10);
        int width;
        if (isLandscape)
            width = widthSize * 9;
        else
            width = display.getWidth();

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) orderContainer.getLayoutParams();
        params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin);
        params.width = width;
        orderContainer.setLayoutParams(params);
    }

    /**
     * Advances the snapshot countdown, then asks for a snapshot. When no timer is running and
     * counter is at its reset value of 4, a Timer is started that calls startTimer every second
     * after a one-second delay. Otherwise startTimer is called directly, which spends one step of
     * the running countdown. Synchronized with startTimer, which the Timer thread also calls.
     */
    private synchronized void checkSnapshotAvailability() {
        if (timer == null && counter == 4) {
            timer = new Timer();
            TimerTask t = new TimerTask() {
                @Override
                public void run() {
                    startTimer();
                }
            };
            // Starting from 4, the ticks at 1, 2 and 3 seconds take counter to 3, 2 and then 1. At
            // 1, startTimer cancels the timer, marks the snapshot valid and restores 4, so a new
            // refresh is accepted after about three seconds.
            timer.scheduleAtFixedRate(t, 1000, 1000);
        } else startTimer();

        // A request is made only after the click listener has marked buttonRefresh as selected.
        if (buttonRefresh.isSelected())
            isSnapshotGoodToRefresh();
    }

    /**
     * True when the user's snapshot market map has an entry for the counter's exchange. The result
     * is also stored in isSnapshotsCountAvailable, so any call undoes an earlier false set after a
     * snapshot error.
     */
    private boolean checkSnapshotsPriceAvailable() {
        boolean isAvailable = !SLEnvironment.getInstance().getUserSettings().getSnapshotMarkets().isEmpty()
                && SLEnvironment.getInstance().getUserSettings().getSnapshotMarkets().containsKey(selectedCounter.getExchCode())
                && SLEnvironment.getInstance().getUserSettings().getSnapshotMarkets().size() != 0;
        isSnapshotsCountAvailable = isAvailable;
        return isAvailable;
    }

    /**
     * For SGXB orders, picks the validity by splitting the quantity into hundreds and units. 300
     * gives 3 and 0, so "FAK". 50 gives 0 and 50, so "FOK". 350 gives two non-zero parts, so an
     * alert asks for the order to be split, the preview button is re-enabled and false is
     * returned. A quantity of 0 leaves validity unchanged and returns true.
     */
    private Boolean checkValidity() {
        Integer wholeNumbers = Utility.getInstance().parseAbbreviatedNumber(orderVC.quantity.editText.getText().toString()).intValue() / 100;
        Integer remainder = Utility.getInstance().parseAbbreviatedNumber(orderVC.quantity.editText.getText().toString()).intValue() % 100;
        if (wholeNumbers != 0 && remainder == 0)
            validity = "FAK";
        else if (wholeNumbers == 0 && remainder != 0)
            validity = "FOK";
        else if (wholeNumbers != 0 && remainder != 0) {
            AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("ORDER_TOSPLIT"), getResources().getString(R.string.button_ok), null, null);
            orderVC.previewButton.setEnabled(true);
            return false;
        }
        return true;
    }

    /**
     * Refuses a refresh inside the countdown window. That window means counter is 2 or more, the
     * button was tapped, both first-time flags are cleared and the last snapshot is not yet valid.
     * Otherwise it clears isFirstTimeRefresh and sends the snapshot request.
     */
    private void isSnapshotGoodToRefresh() {
        if (counter >= 2 && buttonRefresh.isSelected() && !isFirstTimeSnapshot && !isFirstTimeRefresh && !validSnapshot) {
            AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("SNAP_TIMER_ALERT"), WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_ok), null, null);
            // Clearing both first-time flags here keeps every later tap inside the window subject
            // to this check.
            isFirstTimeRefresh = isFirstTimeSnapshot = false;
            return;
        }
        isFirstTimeRefresh = false;
        startSnapshotsDelayStreaming();
    }

    /**
     * Applies one streaming price update to selectedCounter on the worker handler, then redraws on
     * the main handler. When ServerError.parse recognises the reply as an error, it is dropped and
     * no view changes.
     */
    private void parseData(String data) {
        // Check for error
        ServerError error = ServerError.parse(data);
        if (error != null)
            return;

        // Taken before the update so the post below knows whether last done was empty before this
        // message. For example, "--" before and 1.23 after means the form's price increment is
        // recomputed for the new price.
        boolean priceEmpty = selectedCounter.getLastDone().equals("--") || Utility.getInstance().parseAbbreviatedNumber(selectedCounter.getLastDone()) == 0;
        if (data.contains("<P>")) {
            // Splitting on "><" leaves one name-value fragment per element.
            // NameValue.parseWithLookup decodes each one, using the compressed lookup when the
            // environment reports compressed replies.
            String[] nameValueArray = data.split("><");

            for (String nameValueText : nameValueArray) {
                NameValue nameValue = NameValue.parseWithLookup(nameValueText, SLEnvironment.getInstance().isLGCompressed());
                if (keyNValueMap.get(nameValue.name) != null) {
                    // An empty value or the text "null" becomes "--", the placeholder that the
                    // rest of the class tests for.
                    if (nameValue.value.equalsIgnoreCase("null") || nameValue.value.length() == 0)
                        nameValue.value = "--";
                    selectedCounter.setValue(keyNValueMap.get(nameValue.name), nameValue.value);
                }
            }
        }
        // Marks the counter as filled from the streaming feed. receiveSnapshotsDelayData sets the
        // same flag false for snapshot data.
        selectedCounter.setFromLG(true);

        // Copied into a final local so the posted Runnable can read it.
        final boolean priceEmptyCurrCopyCatched = priceEmpty;
        WatchListItem.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // The fragment may have left the screen before this runs; in that case its views
                // are left alone.
                if (!isVisible())
                    return;

                updateCounterInfo();
                // The price box is prefilled from last done only when it holds "--", zero or
                // nothing and is not focused. A price the user is typing is therefore never
                // overwritten.
                if (orderVC != null && (orderVC.priceBasic.editText.getText().toString().equals("--") ||
                        Utility.getInstance().parseAbbreviatedNumber(orderVC.priceBasic.editText.getText().toString()) == 0
                        || orderVC.priceBasic.editText.getText().length() == 0) && !orderVC.priceBasic.editText.isFocused()) {
                    // US, LSE and TSX counters use a plain decimal format rounded down with
                    // Locale.US symbols. A last done of 12.3456 shows as "12.34", and 0.5678,
                    // being below 1, shows as ".567" because "#" prints no leading zero. A zero
                    // price clears the box. Other exchanges use the price box's own formatter.
                    boolean isPriceInDecimal = OrderLookup.getInstance().isUsExchange(selectedCounter.getExchCode()) || OrderLookup.getInstance().isLseOrTsxExchange(selectedCounter.getExchCode());
                    orderVC.priceBasic.setTrimDecimals(isPriceInDecimal);
                    if (isPriceInDecimal) {
                        DecimalFormat f = new DecimalFormat(Utility.getInstance().parseAbbreviatedNumber(selectedCounter.getLastDone()) >= 1 ? "#.##" : "#.###", new DecimalFormatSymbols(Locale.US));
                        f.setRoundingMode(RoundingMode.DOWN);
                        orderVC.priceBasic.editText.setText(Utility.getInstance().parseAbbreviatedNumber(selectedCounter.getLastDone()) != 0 ? f.format(Utility.getInstance().parseAbbreviatedNumber(selectedCounter.getLastDone())) : null);
                    } else {
                        orderVC.priceBasic.editText.setText(Utility.getInstance().parseAbbreviatedNumber(selectedCounter.getLastDone()) == 0 ? null :
                                orderVC.priceBasic.getFormatter().format(Utility.getInstance().parseAbbreviatedNumber(selectedCounter.getLastDone())));
                    }
                }
                // The form's price increment is recomputed only when the price was empty before
                // this update.
                if (priceEmptyCurrCopyCatched && orderVC != null)
                    orderVC.refreshIncrement();
            }
        });
    }

    /**
     * Fetches the E2E data for encrypting the credentials, builds the credential parameters and
     * calls submitOrder. A server error or a failed request closes the spinner and re-enables the
     * confirm view's submit button so the user can retry. A JSON parse failure shows an alert.
     */
    private void queryForE2ENumber() {
        LoadSpinnerDialog.getInstance().showMessage(LanguageManager.getInstance().translate("LOADING_E2E"));
        Map<String, String> params = new HashMap<>();
        params.put("uid", "");

        HttpController.getInstance().sendRequest(Trading.e2eDataUrl, new ResponseCallback() {
            @Override
            protected void run(String data) {
                LoadSpinnerDialog.getInstance().dismiss();

                // Check for error
                ServerError error = ServerError.parse(data);
                if (error != null) {
                    orderInfo.findViewById(R.id.orderinfo_btn_submit).setEnabled(true);
                    return;
                }

                try {
                    JSONObject result = new JSONObject(data);
                    Map<String, String> params = new HashMap<>();
                    // Read again here because the biometric state can change while the confirm
                    // view is open. The token branch needs all three conditions: a usable stored
                    // token, the user's biometric setting, and a biometric authentication
                    // completed in this view.
                    isTouchIDEnabled = TouchIdManagerProvider.getInstance().getManager().getErrorCode() == null && TouchIdManagerProvider.getInstance().getManager().hasStoredToken();
                    if (isTouchIDEnabled && checkTouchIDStatus && biometricIndicator) {
                        // The stored token is encrypted with the reply and the environment's
                        // public key. The tid entry marks the request as biometric.
                        params = TouchIdManagerProvider.getInstance().getManager().encryptParams(TouchIdManagerProvider.getInstance().getManager().loadStoredToken(), result, SLEnvironment.getInstance().getPublicKey(), new Callback() {
                            @Override
                            public Object doCallback(Object object) {
                                return null;
                            }
                        });

                        // Checking for tid
                        params.put("tid", "Y");
                    } else {
                        // Password path. A plain payload built from the typed password is always
                        // added. When the reply carries a non-null CD, PK, RN, HA or SID, the
                        // encrypted login parameters from E2eeRequestBuilder are added on top of
                        // it.
                        params.putAll(E2EPayloads.buildPlainPayload(SLOrderTicket.this.orderInfo.textFieldPwd.getText().toString(), "pwd", result));
                        if ((result.has("CD") && !result.isNull("CD")) || (result.has("PK") && !result.isNull("PK"))
                                || (result.has("RN") && !result.isNull("RN")) || (result.has("HA") && !result.isNull("HA")) || (result.has("SID") && !result.isNull("SID")))
                            params.putAll(E2eeRequestBuilder.buildLoginParams(SLOrderTicket.this.orderInfo.textFieldPwd.getText().toString(), "pwd", result));
                        else if ((result.has("dE2EPP") && !result.isNull("dE2EPP")) || (result.has("dE2EPK") && !result.isNull("dE2EPK"))) {
                            params.put("pwd", "");
                        }

                    }

                    // The typed password is wiped from the field before the null check, so it is
                    // gone whether or not submission continues.
                    SLOrderTicket.this.orderInfo.textFieldPwd.getText().clear();
                    if (params == null) {
                        AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("E2E_FAILED"), SLOrderTicket.this.getResources().getString(R.string.button_ok), null, null);
                        return;
                    }

                    // The confirm overlay is hidden and removed before submitting. submitOrder
                    // still reads the confirmed entity from orderInfo's adapter for its result
                    // view.
                    orderInfo.findViewById(R.id.biometric_error_container).setVisibility(View.GONE);
                    ((ViewGroup) SLOrderTicket.this.getView()).removeView(SLOrderTicket.this.orderInfo);
                    submitOrder(params);
                } catch (JSONException e) {
                    AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("E2E_FAILED"), SLOrderTicket.this.getResources().getString(R.string.button_ok), null, null);
                }
            }
        }, new ResponseCallback() {
            @Override
            protected void run(String data) {
                LoadSpinnerDialog.getInstance().dismiss();
                orderInfo.findViewById(R.id.orderinfo_btn_submit).setEnabled(true);
                AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("E2E_FAILED"), SLOrderTicket.this.getResources().getString(R.string.button_ok), null, null);
            }
        }, params, null, WatchListItem.getMainHandler());
    }

    // --------------Receivers---------------
    private BroadcastReceiver resubscribeRecv = new BroadcastReceiver() {
        // Handles the resubscribe broadcast registered in onResume. Only an active subscription is
        // renewed, and renewing gives it a fresh caller ID through startStreaming.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isStreaming) startStreaming();
        }
    };
    /**
     * Receives price updates for the current subscription. It is registered under lgCallerID, and
     * the action test drops any update whose action no longer matches. Parsing is handed to the
     * worker handler so it runs off the thread that delivered the broadcast.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            if (isVisible() && isStreaming && intent.getAction().equals(lgCallerID)) {
                final String data = intent.getStringExtra("data");
                WatchListItem.getWorkerHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        parseData(data);
                    }
                });
            }
        }
    };

    /**
     * Applies a snapshot reply. It updates selectedCounter, records the remaining count from RCNT,
     * and reacts to error fields or a zero count by blanking the quote details and offering
     * delayed streaming instead. The views are then redrawn on the main handler, as in parseData.
     */
    private void receiveSnapshotsDelayData(String data) {
        if (ServerError.parse(data) != null)
            return;

        boolean priceEmpty = selectedCounter.getLastDone().equals("--") || Utility.getInstance().parseAbbreviatedNumber(selectedCounter.getLastDone()) == 0;

        if (data.contains("<D>")) {
            String[] nameValueArray = data.split("><");
            String errorCode = null;
            String errorMsg = null;

            for (String nameValueText : nameValueArray) {
                NameValue nameValue = NameValue.parseWithLookup(nameValueText, SLEnvironment.getInstance().isLGCompressed());

                // RCNT carries the remaining allowance. For example, RCNT 5 keeps the refresh
                // button enabled and shows "(5)" beside it.
                if (nameValue.name.equals("RCNT"))
                    remainSnapshots = Integer.parseInt(nameValue.value);

                if (keyNValueMap.get(nameValue.name) != null) {
                    if (nameValue.value.equalsIgnoreCase("null") || nameValue.value.length() == 0)
                        nameValue.value = "--";
                    selectedCounter.setValue(keyNValueMap.get(nameValue.name), nameValue.value);
                }

                // The last MSG, ERR_MSG, ERR_CODE or SD in the reply wins, and its name chooses
                // the alert text below.
                if (nameValue.name.equals("MSG") || nameValue.name.equals("ERR_MSG") || nameValue.name.equals("ERR_CODE") || nameValue.name.equals("SD")) {
                    errorCode = nameValue.name;
                    errorMsg = nameValue.value;
                }
            }

            // An error ends snapshot mode: the detail fields are blanked after 100 ms, and the
            // alert's OK moves to delayed streaming through showDelayData. For SD and ERR_CODE the
            // reported value is translated as the message; the other error names show the MD1001
            // text.
            if (errorCode != null || errorMsg != null) {
                isSnapshotsCountAvailable = false;
                WatchListItem.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        resetCounterAndInfo();
                    }
                }, 100);
                AlertViewDialog.getInstance().showCenterButton(
                        LanguageManager.getInstance().translate(errorCode.equals("SD") || errorCode.equals("ERR_CODE") ? LanguageManager.getInstance().translate(errorMsg) : LanguageManager.getInstance().translate("MD1001")),
                        getResources().getString(R.string.button_ok),
                        new Runnable() {
                            @Override
                            public void run() {
                                WatchListItem.getMainHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showDelayData();
                                    }
                                });
                                isSnapshotsCountAvailable = false;
                            }
                        }, null);
            }

            // A count of zero gets the same blanking, plus a Cancel/OK prompt. Only OK moves to
            // delayed streaming through showDelayData; Cancel just closes the prompt.
            if (remainSnapshots != -1 && remainSnapshots == 0) {
                isSnapshotsCountAvailable = false;
                WatchListItem.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        resetCounterAndInfo();
                        isSnapshotsCountAvailable = false;
                    }
                }, 100);
                AlertViewDialog.getInstance().showTwoButtons(LanguageManager.getInstance().translate("NO_SNAPSHOTS_COUNT"),
                        WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_cancel),
                        new Runnable() {
                            @Override
                            public void run() {
                                AlertViewDialog.getInstance().dismissOnUiThread();
                            }
                        },
                        null,
                        WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_ok),
                        new Runnable() {
                            @Override
                            public void run() {
                                AlertViewDialog.getInstance().dismissOnUiThread();
                                WatchListItem.getMainHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showDelayData();
                                    }
                                });
                            }
                        },
                        WatchListItem.getWorkerHandler());
            }
        }
        // Marks the counter data as not coming from the streaming feed.
        selectedCounter.setFromLG(false);

        final boolean priceEmptyCurrCopyCatched = priceEmpty;
        WatchListItem.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!isVisible())
                    return;

                updateCounterInfo();
                if (orderVC != null && (orderVC.priceBasic.editText.getText().toString().equals("--") ||
                        Utility.getInstance().parseAbbreviatedNumber(orderVC.priceBasic.editText.getText().toString()) == 0
                        || orderVC.priceBasic.editText.getText().length() == 0) && !orderVC.priceBasic.editText.isFocused()) {
                    boolean isPriceInDecimal = OrderLookup.getInstance().isUsExchange(selectedCounter.getExchCode()) || OrderLookup.getInstance().isLseOrTsxExchange(selectedCounter.getExchCode());
                    orderVC.priceBasic.setTrimDecimals(isPriceInDecimal);
                    if (isPriceInDecimal) {
                        DecimalFormat f = new DecimalFormat(Utility.getInstance().parseAbbreviatedNumber(selectedCounter.getLastDone()) >= 1 ? "#.##" : "#.###", new DecimalFormatSymbols(Locale.US));
                        f.setRoundingMode(RoundingMode.DOWN);
                        // On this path a zero last done is formatted into the box too, instead of
                        // clearing it.
                        orderVC.priceBasic.editText.setText(f.format(Utility.getInstance().parseAbbreviatedNumber(selectedCounter.getLastDone())));
                    } else
                        orderVC.priceBasic.editText.setText(orderVC.priceBasic.getFormatter().format(Utility.getInstance().parseAbbreviatedNumber(selectedCounter.getLastDone())));
                }
                if (priceEmptyCurrCopyCatched && orderVC != null)
                    orderVC.refreshIncrement();
            }
        });
    }

    /**
     * Asks the host, through a local broadcast carrying view ID "30", to show another screen. It
     * is called after a successful order's result view is closed.
     */
    private void redirectToOrderbook() {
        Intent intent = new Intent("sg.com.sollab.mobile.view.show");
        intent.putExtra("viewId", "30");
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(intent);
    }

    /**
     * Blanks open, bid, ask, low/high and lot size in both panels, then calls updateCounterInfo.
     * That method refills them only when its snapshot gate passes, so after a snapshot error they
     * can stay blank until data is allowed again.
     */
    private void resetCounterAndInfo() {
        textViewOpen.setText("");
        textViewBid.setText("");
        textViewAsk.setText("");
        textViewLoHi.setText("");
        textViewLotSize.setText("");
        textViewOpenLand.setText("");
        textViewBidLand.setText("");
        textViewAskLand.setText("");
        textViewLoHiLand.setText("");
        textViewLotSizeLand.setText("");
        updateCounterInfo();
    }

    /**
     * Shows the advanced-order terms for the counter's exchange: SGX-prefixed codes use the SGX
     * link, HKG uses the HK link, and every other code uses the US link. The terms view receives
     * methods of this class looked up by name. Renaming setupADVDisclaimer, onRejectADVDisclaimer
     * or onAcceptADVDisclaimer makes the lookup throw, which lands in the catch; it alerts and
     * rolls back through onRejectADVDisclaimer.
     */
    private void setupADVTC() {
        String linkURL;
        try {
            if (selectedCounter.getExchCode().startsWith("SGX"))
                linkURL = Trading.sgAdvOrdersUrl;
            else if (selectedCounter.getExchCode().equals("HKG"))
                linkURL = Trading.hkAdvOrdersUrl;
            else linkURL = Trading.usAdvOrdersUrl;
            termCondition = new TermsConditionView(linkURL,
                    this.getClass().getDeclaredMethod("setupADVDisclaimer"),
                    this.getClass().getDeclaredMethod("onRejectADVDisclaimer"),
                    this.getClass().getDeclaredMethod("onAcceptADVDisclaimer"), this);
            ((ViewGroup) getView()).addView(termCondition);
        } catch (Exception e) {
            AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("GENERIC_ERROR_MSG"), getResources().getString(R.string.button_ok), new Runnable() {
                @Override
                public void run() {
                    onRejectADVDisclaimer();
                }
            }, WatchListItem.getMainHandler());
        }
    }

    /**
     * Copies the form into an OrderDetail for display and opens the confirm overlay with two
     * submit listeners, one for the password and one for biometrics. DR accounts take the account
     * from the searched client; other accounts take it from the account button's text.
     */
    private void setupAndShowConfirmView() {
        OrderDetail currentEntity = new OrderDetail();
        if (Trading.accountType == Trading.AccountType.DR)
            currentEntity.setAccount(orderVC.getLocalSearchedClient().getAccount().getUserId());
        else
            currentEntity.setAccount(orderVC.accountButton.getText().toString());
        // Any side other than Buy, ShortSell included, shows as "S"; a short sell is also flagged
        // separately.
        currentEntity.setActionType(orderVC.side == Trading.TradeSide.Buy ? "B" : "S");
        if (orderVC.side == Trading.TradeSide.ShortSell)
            currentEntity.setShortSell("Y");
        currentEntity.setStockCode(selectedCounter.getStockCode() + ":" + selectedCounter.getExchCode());
        currentEntity.setStockName(selectedCounter.getStockName());
        // The price appears only when the price box is visible, reformatted through the box's
        // formatter.
        if (orderVC.priceBasic.getVisibility() == View.VISIBLE)
            currentEntity.setOrderPrice(orderVC.priceBasic.getFormatter().format(Utility.getInstance().parseAbbreviatedNumber(orderVC.priceBasic.editText.getText().toString())));
        currentEntity.setOrderQuantity(Long.toString(Utility.getInstance().parseAbbreviatedNumber(orderVC.quantity.editText.getText().toString()).longValue()));
        currentEntity.setOrderType(orderVC.orderTypeNames.get(orderVC.orderTypeSpinner.getSelectedIndex()));
        currentEntity.setPaymentMode(LanguageManager.getInstance().translate((String) orderVC.modes.get(orderVC.modeSpinner.getSelectedIndex()).getValue()));
        currentEntity.setSettleCcy(orderVC.accounts.get(orderVC.currencyAccountSpinner.getSelectedIndex()).getUserId());
        // SGXB orders show the validity computed by checkValidity; other exchanges show the
        // spinner's choice.
        currentEntity.setValidity(orderVC.stockCounter.getExchCode().equals("SGXB") ? validity : orderVC.validityNames.get(orderVC.validitySpinner.getSelectedIndex()));

        // Trade value is price times quantity followed by the counter's currency code in brackets.
        // Price 1.25 and quantity 1000 give 1250.0 before formatting.
        if (currentEntity.getOrderPrice().equals("--"))
            currentEntity.setTradeValue(" -- ");
        else {
            Double tradeValue = ((Double) Utility.getInstance().parseAbbreviatedNumber(orderVC.priceBasic.editText.getText().toString())).doubleValue()
                    * ((Double) Utility.getInstance().parseAbbreviatedNumber(orderVC.quantity.editText.getText().toString())).doubleValue();
            currentEntity.setTradeValue(Utility.getInstance().formatNumber(tradeValue.toString(), Utility.NumberStyle.Formatter0w03Style)
                    + " (" + WatchListItem.getInstance().getCurrencyCode(selectedCounter.getStockCode(), selectedCounter.getExchCode()) + ")");
        }

        if (orderVC.dateButton.getVisibility() == View.VISIBLE)
            currentEntity.setValidityDate(orderVC.dateButton.getText().toString());

        if (orderVC.forcedSwitch.getVisibility() == View.VISIBLE)
            currentEntity.setForceOrder(orderVC.forcedSwitch.buttons.get(orderVC.forcedSwitch.getSelectedIndex()).getText().toString());

        if (orderVC.fillTypeButton.getVisibility() == View.VISIBLE)
            currentEntity.setFillType(orderVC.fillTypeNames.get(orderVC.fillTypeSpinner.getSelectedIndex()));

        // A conditional order shows either the chosen session or the trigger basis plus the
        // condition. The trigger counter and trigger price are added only in the price-trigger
        // case, when the session button is hidden.
        if (orderVC.orderTab == Trading.ConditionalOrderTab.COND) {
            currentEntity.setTriggerType(orderVC.condSwitch.buttons.get(orderVC.condSwitch.getSelectedIndex()).getText().toString());
            String condition = orderVC.sessionButton.getVisibility() == View.VISIBLE ? orderVC.sessionButton.getText().toString() :
                    orderVC.condBasedButton.getText().toString() + "\n" + orderVC.condTypes.get(orderVC.condPriceSpinner.getSelectedIndex()).getValue();
            currentEntity.setTriggerCond(condition);
            if (orderVC.sessionButton.getVisibility() != View.VISIBLE) {
                currentEntity.setTriggerStockCode(orderVC.searchCounterText.editText.getText().toString());
                currentEntity.setTriggerStockName(orderVC.searchedCounter.getStockName());
                currentEntity.setTriggerPrice(orderVC.condPrice.getFormatter().format(Utility.getInstance().parseAbbreviatedNumber(orderVC.condPrice.editText.getText().toString())));
            }
        } else if (orderVC.orderTab == Trading.ConditionalOrderTab.STOP) {
            // For stop orders on exchanges without native stop support, the trigger condition is
            // shown explicitly: the GTE text for Buy and the LTE text otherwise.
            if (!SLEnvironment.getInstance().getUserSettings().getNativeStopExchanges().contains(orderVC.stockCounter.getExchCode()))
                currentEntity.setTriggerCond(orderVC.stopBasedButton.getText().toString() + "\n" + (orderVC.side == Trading.TradeSide.Buy ? getResources().getString(R.string.S_GTE) : getResources().getString(R.string.S_LTE)));
            currentEntity.setTriggerType(getResources().getString(R.string.S_STOPPRICE));
            currentEntity.setTriggerPrice(orderVC.stopPrice.getFormatter().format(Utility.getInstance().parseAbbreviatedNumber(orderVC.stopPrice.editText.getText().toString())));
        }

        if (orderVC.amalSwitch.getVisibility() == View.VISIBLE)
            currentEntity.setAmalgamation(orderVC.amalSwitch.getSelectedIndex() == 0 ? "No" : "Yes");

        orderInfo = new SLOrderInfoViewController(currentEntity,
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View button) {
                        // The enabled check and the disable run under one lock, so two quick taps
                        // cannot both get through. The network callbacks re-enable the button on
                        // failure.
                        synchronized (lockButton) {
                            if (!button.isEnabled())
                                return;
                            button.setEnabled(false);

                            WatchListItem.getWorkerHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // DR accounts submit with no credential parameters. Other
                                    // accounts must first pass checkPass on the password field
                                    // before the E2E query runs.
                                    if (Trading.accountType == Trading.AccountType.DR) {
                                        submitOrder(new HashMap<String, String>());
                                    } else {
                                        if (orderInfo.checkPass())
                                            queryForE2ENumber();
                                        else {
                                            WatchListItem.getMainHandler().post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    orderInfo.findViewById(R.id.orderinfo_btn_submit).setEnabled(true);
                                                    AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("CHK_EMPTY_PASSWORD"), SLOrderTicket.this.getResources().getString(R.string.button_ok), null, null);
                                                    orderInfo.textFieldPwd.requestFocus();
                                                }
                                            });
                                        }

                                    }
                                }
                            });
                        }
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View button) {
                        // Uses the same lock-and-disable guard as the password button, then starts
                        // biometric authentication on the worker handler.
                        synchronized (lockButton) {
                            if (!button.isEnabled())
                                return;
                            button.setEnabled(false);

                            WatchListItem.getWorkerHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // A non-null return means authentication did not start; the
                                    // message key is translated and OK re-enables the button. The
                                    // first callback disables biometrics for this view and shows
                                    // the error container when WatchListItem reports busy. The third
                                    // continues to the E2E query.
                                    String errorMessage = TouchIdManagerProvider.getInstance().getManager().authenticate(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (WatchListItem.getInstance().getBusy()) {
                                                if (AlertViewDialog.getInstance().isShowing())
                                                    AlertViewDialog.getInstance().dismissOnUiThread();
                                                isTouchIDEnabled = false;
                                                button.setEnabled(false);
                                                orderInfo.findViewById(R.id.biometric_error_container).setVisibility(View.VISIBLE);
                                            }
                                        }
                                    }, new Runnable() {
                                        @Override
                                        public void run() {
                                            LoadSpinnerDialog.getInstance().dismiss();
                                            button.setEnabled(true);
                                        }
                                    }, new Runnable() {
                                        @Override
                                        public void run() {
                                            // Records the successful biometric authentication, so
                                            // queryForE2ENumber encrypts the stored token instead
                                            // of reading the password field.
                                            biometricIndicator = true;
                                            button.setEnabled(true);

                                            queryForE2ENumber();
                                        }
                                    }, new Runnable() {
                                        @Override
                                        public void run() {

                                        }
                                    });
                                    if (errorMessage != null) {
                                        AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate(errorMessage),
                                                SLOrderTicket.this.getResources().getString(R.string.button_ok),
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        AlertViewDialog.getInstance().dismissOnUiThread();
                                                        LoadSpinnerDialog.getInstance().dismiss();
                                                        button.setEnabled(true);
                                                    }
                                                }, null);
                                    }
                                }
                            });
                        }
                    }
                },
                null, LanguageManager.getInstance().translate("HEADER_MSG_ORD_INFO_ORDER"), false);
        ((ViewGroup) getView()).addView(orderInfo);
    }

    /**
     * Shows the FEIP terms view, reached when the order check answers errCode 10018. No reject
     * method is given. Accepting records the terms and reruns submitOrderCheck. The lookup by name
     * works as in setupADVTC, but a failure here only shows an alert.
     */
    private void setupFEIPTC() {
        try {
            termCondition = new TermsConditionView(Trading.feipUrl,
                    this.getClass().getDeclaredMethod("setupFEIPDisclaimer"),
                    null,
                    this.getClass().getDeclaredMethod("onAcceptFEIP"),
                    this);
            ((ViewGroup) getView()).addView(termCondition);
        } catch (Exception e) {
            AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("GENERIC_ERROR_MSG"), getResources().getString(R.string.button_ok), null, null);
        }
    }

    /**
     * Shows the short-sell terms view, reached from the SHORTSELL_AGREEMENT_NOT_ACCEPTED check
     * result. Accepting records SGX_SS and reruns the check.
     */
    private void setupSSTC() {
        try {
            termCondition = new TermsConditionView(Trading.shortSellUrl,
                    this.getClass().getDeclaredMethod("setupSSDisclaimer"),
                    null,
                    this.getClass().getDeclaredMethod("onAcceptSS"),
                    this);
            ((ViewGroup) getView()).addView(termCondition);
        } catch (Exception e) {
            AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("GENERIC_ERROR_MSG"), getResources().getString(R.string.button_ok), null, null);
        }
    }

    /**
     * Shows the US GTD terms view, reached on errCode 10038 when the validity code is "4" and the
     * USGTD terms are still required.
     */
    private void setupUSGTDTC() {
        try {
            termCondition = new TermsConditionView(Trading.usGtdUrl,
                    this.getClass().getDeclaredMethod("setupUSGTDDisclaimer"),
                    null,
                    this.getClass().getDeclaredMethod("onAcceptUSGTD"),
                    this);
            ((ViewGroup) getView()).addView(termCondition);
        } catch (Exception e) {
            AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("GENERIC_ERROR_MSG"), getResources().getString(R.string.button_ok), null, null);
        }
    }

    /**
     * Shows the US market-order terms view, reached on errCode 10038 when the order type code is
     * "1" and the USMARKETORDER terms are still required.
     */
    private void setupUSMarketOrderTC() {
        try {
            termCondition = new TermsConditionView(Trading.usMarketUrl,
                    this.getClass().getDeclaredMethod("setupUSMarketOrderDisclaimer"),
                    null,
                    this.getClass().getDeclaredMethod("onAcceptUSMarketOrder"),
                    this);
            ((ViewGroup) getView()).addView(termCondition);
        } catch (Exception e) {
            AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("GENERIC_ERROR_MSG"), getResources().getString(R.string.button_ok), null, null);
        }
    }

    /**
     * Leaves snapshot mode for continuous streaming. Any open alert is dismissed,
     * isDelayDataShowed makes the quote details always display, and the refresh button and
     * remaining-count labels are hidden and disabled for the rest of this view.
     */
    private void showDelayData() {
        if (AlertViewDialog.getInstance().isShowing())
            AlertViewDialog.getInstance().dismissOnUiThread();

        isDelayDataShowed = true;
        startStreaming();
        updateCounterInfo();
        buttonRefresh.setVisibility(View.INVISIBLE);
        buttonRefresh.setEnabled(false);
        textViewLabelRemainSnapshots.setVisibility(View.INVISIBLE);
        textViewRemainSnapshots.setVisibility(View.INVISIBLE);
        textViewLabelRemainSnapshotsLand.setVisibility(View.INVISIBLE);
        textViewRemainSnapshotsLand.setVisibility(View.INVISIBLE);
    }

    /**
     * Requests one quote snapshot for the counter. It runs on the main handler because it shows
     * the spinner and clears the snapshot flags that the countdown checks.
     */
    private void startSnapshotsDelayStreaming() {
        WatchListItem.getMainHandler().post(new Runnable() {
            @Override
            public void run() {

                showLoadingSpinner();
                validSnapshot = isFirstTimeSnapshot = false;
                Map<String, String> params = new HashMap<>();
                params.put("m", "s");
                params.put("nAS1", "EQUITY");
                params.put("nIT1", "QUOTE");
                params.put("nE1", selectedCounter.getExchCode());
                params.put("nS1", selectedCounter.getStockCode());
                params.put("nNs", "1");
                // The captured ID lets the reply be dropped once any later snapshot or
                // subscription has incremented subscriptionID. For example, a reply tagged 5 is
                // ignored after a resubscribe has moved the counter to 6.
                final int requestId = ++subscriptionID;

                HttpController.getInstance().sendRequest(Trading.dimtSnapShotUrl, new ResponseCallback() {
                    @Override
                    protected void run(String data) {
                        if (!isVisible())
                            return;
                        else if (requestId != subscriptionID)
                            return;

                        WatchListItem.getWorkerHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                // Parsing is handed to the worker handler;
                                // receiveSnapshotsDelayData posts its own view updates back to the
                                // main handler.
                                receiveSnapshotsDelayData(data);
                            }
                        });
                    }
                }, new ResponseCallback() {
                    @Override
                    protected void run(String data) {
                        if (!isVisible())
                            return;
                    }
                }, params, null, WatchListItem.getMainHandler());
            }
        });
    }

    /**
     * Opens or replaces the price subscription for the counter by broadcasting an LgRequest. Each
     * call builds a new caller ID from the view's counter ID and the next subscriptionID; for
     * example, subscriptionID 6 gives an ID ending in "_7".
     */
    private void startStreaming() {
        String oldCallerID = lgCallerID;
        lgCallerID = WatchListItem.getInstance().getCounterId(viewID) + "_" + (++subscriptionID);

        Map<String, String> params = new HashMap<>();
        params.put("nNS", "1");
        params.put("nDT1", "2");
        params.put("nAS1", "EQUITY");
        params.put("nIT1", "QUOTE");
        params.put("nE1", selectedCounter.getExchCode());
        params.put("nS1", selectedCounter.getStockCode());
        params.put("nCI1", lgCallerID);
        // The previous caller ID names the subscription to replace. On the first call there is
        // none, so the new ID is sent in both places.
        params.put("oCI1", oldCallerID != null ? oldCallerID : lgCallerID);
        params.put("oNCI", "1");
        // Only non-HKG requests carry RQER.
        if (!selectedCounter.getExchCode().equals("HKG"))
            params.put("RQER", "OE");

        // Unregistering first drops the filter for the old ID, so the receiver then listens on the
        // new ID alone.
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(broadcastReceiver);
        showLoadingSpinner();

        if (Trading.isFeatureOff) Log.d(TAG, "Caller ID is: " + lgCallerID);
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).registerReceiver(broadcastReceiver, new IntentFilter(lgCallerID));

        LgRequest request = new LgRequest(lgCallerID, params);
        ArrayList<LgRequest> requests = new ArrayList<>();
        requests.add(request);

        Intent intent = new Intent("com.gartador.stocktrader.mobile.islsubscribe.lg.update");
        intent.putExtra("request", requests);
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(intent);
        // Set after the broadcast. resubscribeRecv, broadcastReceiver and onDestroyView read this
        // flag.
        isStreaming = true;
    }

    /**
     * One countdown step, run each second by the Timer or directly by checkSnapshotAvailability.
     * validSnapshot is computed before the decrement, so it stays false until the step that takes
     * counter below 2. That step cancels the timer, sets validSnapshot true and restores counter
     * to 4.
     */
    private synchronized void startTimer() {
        validSnapshot = counter < 2;
        counter--;
        if (counter < 2) {
            if (timer != null)
                timer.cancel();
            timer = null;
            validSnapshot = true;
            counter = 4;
        }
    }

    /**
     * Ends the current subscription by sending its caller ID with a zero stream count, and stops
     * listening for its updates.
     */
    private void stopStreaming() {
        Map<String, String> params = new HashMap<>();

        params.put("oNCI", "1");
        params.put("oCI1", lgCallerID);
        params.put("nNS", "0");

        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(broadcastReceiver);
        LgRequest request = new LgRequest(lgCallerID, params);
        ArrayList<LgRequest> requests = new ArrayList<>();
        requests.add(request);

        Intent intent = new Intent("com.gartador.stocktrader.mobile.islsubscribe.lg.update");
        intent.putExtra("request", requests);
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(intent);
        isStreaming = false;
    }

    /**
     * Sends the order with the credential parameters built earlier, or with none for DR accounts.
     * It adds account, side, counter, validity, type, price, quantity and the conditional fields
     * from the form. The reply either opens a result overlay or shows an alert, and only a reply
     * with a non-empty RN counts as success.
     */
    private void submitOrder(Map<String, String> params) {
        params.put("rtype", "xml");
        UserInfo account;

        if (Trading.accountType == Trading.AccountType.DR) {
            account = orderVC.getLocalSearchedClient().getAccount();
            params.put("pid", orderVC.getLocalSearchedClient().getPeopleID());
            params.put("custId", orderVC.getLocalSearchedClient().getLoginID());
        } else { // Normal
            account = orderVC.userInfos.get(orderVC.accountSpinner.getSelectedIndex());
            params.put("pid", SLEnvironment.getInstance().getUserSettings().getUserId());
            params.put("custId", SLEnvironment.getInstance().getUserSettings().getLoginId());
        }

        params.put("reqId", reqId);
        // uId is a fresh millisecond timestamp for each submission; reqId comes from the preceding
        // order check.
        params.put("uId", Long.toString(System.currentTimeMillis()));
        params.put("src", SLEnvironment.getInstance().getOrderSource());
        // aon is "true" only when the fill-type button reads AON, in any letter case.
        params.put("aon", orderVC.fillTypeButton.getText().toString().toLowerCase().equals("aon") ? "true" : "false");
        params.put("acct", account.getUserId());
        params.put("acctType", account.getName());
        params.put("pay", (String) orderVC.modes.get(orderVC.modeSpinner.getSelectedIndex()).getId());

        if (orderVC.side == Trading.TradeSide.ShortSell)
            params.put("short_sell", "Y");
        params.put("ttype", orderVC.side == Trading.TradeSide.Buy ? "buy" : "sell");
        params.put("stock", selectedCounter.getStockCode());
        params.put("xchg", selectedCounter.getExchCode());
        // SGXB uses the quantity-based validity from checkValidity and other exchanges use the
        // spinner. OrderLookup turns either name into a code.
        params.put("valid", OrderLookup.getInstance().getValidityCodeByName(orderVC.stockCounter.getExchCode().equals("SGXB") ? validity : orderVC.validityNames.get(orderVC.validitySpinner.getSelectedIndex())));
        // otype becomes "2" whenever OrderLookup allows a stop order for the tab, exchange and
        // selected type; otherwise it is the selected type's code. ordType below always sends that
        // code.
        params.put("otype", OrderLookup.getInstance().isStopOrderAllowed(orderVC.orderTab, orderVC.stockCounter.getExchCode(),
                OrderLookup.getInstance().getOrderTypeCodeByName(orderVC.orderTypeNames.get(orderVC.orderTypeSpinner.getSelectedIndex()))) ? "2" :
                OrderLookup.getInstance().getOrderTypeCodeByName(orderVC.orderTypeNames.get(orderVC.orderTypeSpinner.getSelectedIndex())));

        params.put("ldp", selectedCounter.getLastDone());
        params.put("price", orderVC.priceBasic.getFormatter().format(Utility.getInstance().parseAbbreviatedNumber(orderVC.priceBasic.editText.getText().toString()).doubleValue()));
        params.put("ordType", OrderLookup.getInstance().getOrderTypeCodeByName(orderVC.orderTypeNames.get(orderVC.orderTypeSpinner.getSelectedIndex())));

        params.put("qty", Long.toString(Utility.getInstance().parseAbbreviatedNumber(orderVC.quantity.editText.getText().toString()).longValue()));
        params.put("amg", orderVC.amalSwitch.getSelectedIndex() == 1 ? "true" : "false");
        params.put("fo", (orderVC.forcedSwitch.getVisibility() == View.VISIBLE && orderVC.forcedSwitch.getSelectedIndex() == 1) ? "true" : "false");

        // mnO is "0" for plain orders and for stop orders on exchanges with native stops. The
        // other conditional and stop orders send "1" plus advBySel: "BP" for a price trigger,
        // "BSS" for a session trigger and "BSTP" for a stop.
        if (orderVC.orderTab == Trading.ConditionalOrderTab.Basic)
            params.put("mnO", "0");
        else if (orderVC.orderTab != Trading.ConditionalOrderTab.COND && orderVC.orderTab != Trading.ConditionalOrderTab.STOP)
            params.put("mnO", "0");
        else if (orderVC.orderTab == Trading.ConditionalOrderTab.STOP && SLEnvironment.getInstance().getUserSettings().getNativeStopExchanges().contains(orderVC.stockCounter.getExchCode()))
            params.put("mnO", "0");
        else {
            params.put("mnO", "1");
            params.put("advBySel", orderVC.orderTab == Trading.ConditionalOrderTab.COND ? orderVC.condSwitch.getSelectedIndex() == 0 ? "BP" : "BSS" : "BSTP");
        }

        // Price-triggered conditional orders and stop orders carry a trigger field (fid1), an
        // operator and a value. A conditional trigger uses the searched counter and its chosen
        // operator; a stop uses this counter with GTE for Buy and LTE otherwise. A JSON lookup
        // failure sends fid1 blank instead of aborting the submit.
        if (orderVC.orderTab == Trading.ConditionalOrderTab.COND && orderVC.condSwitch.getSelectedIndex() == 0
                || orderVC.orderTab == Trading.ConditionalOrderTab.STOP) {
            if (orderVC.orderTab == Trading.ConditionalOrderTab.COND) {
                params.put("fid1_xpr", (String) orderVC.condTypes.get(orderVC.condPriceSpinner.getSelectedIndex()).getId());
                params.put("fid1_val", Double.toString(Utility.getInstance().parseAbbreviatedNumber(orderVC.condPrice.editText.getText().toString())));
                try {
                    params.put("fid1", orderVC.triggerTypes.getJSONObject(orderVC.condBasedSpinner.getSelectedIndex()).getString("id"));
                } catch (JSONException e) {
                    params.put("fid1", "");
                }
                params.put("fid1_sel", "true");
                params.put("mn_exchange", orderVC.searchedCounter.getExchCode());
                params.put("mn_symbol", orderVC.searchedCounter.getStockCode());
            } else if (orderVC.orderTab == Trading.ConditionalOrderTab.STOP) {
                if (orderVC.side == Trading.TradeSide.Buy)
                    params.put("fid1_xpr", "GTE");
                else
                    params.put("fid1_xpr", "LTE");
                params.put("fid1_val", orderVC.stopPrice.getFormatter().format(Utility.getInstance().parseAbbreviatedNumber(orderVC.stopPrice.editText.getText().toString()).doubleValue()));
                try {
                    params.put("fid1", orderVC.stopTypes.getJSONObject(orderVC.stopBasedSpinner.getSelectedIndex()).getString("id"));
                } catch (JSONException e) {
                    params.put("fid1", "");
                }

                // Bid and ask are sent with stop orders only while Trading.isFeatureEnabled is
                // set.
                if (Trading.isFeatureEnabled) {
                    params.put("bidP", selectedCounter.getBuyValue());
                    params.put("askP", selectedCounter.getSellValue());
                }
                params.put("fid1_sel", "true");
                params.put("mn_exchange", selectedCounter.getExchCode());
                params.put("mn_symbol", selectedCounter.getStockCode());
                params.put("sprice", orderVC.stopPrice.getFormatter().format(Utility.getInstance().parseAbbreviatedNumber(orderVC.stopPrice.editText.getText().toString())));
            }
        } else if (orderVC.orderTab == Trading.ConditionalOrderTab.COND && orderVC.condSwitch.getSelectedIndex() == 1)
            try {
                // A session-triggered conditional order sends the chosen session ID in both
                // fid1_val_ss and ss_type.
                params.put("fid1_val_ss", orderVC.sessions.getJSONObject(orderVC.sessionSpinner.getSelectedIndex()).getString("id"));
                params.put("ss_type", orderVC.sessions.getJSONObject(orderVC.sessionSpinner.getSelectedIndex()).getString("id"));
            } catch (JSONException e) {
                params.put("fid1_val_ss", "");
                params.put("ss_type", "");
            }

        params.put("gtd", orderVC.dateButton.getText().toString());
        // selectedTab names the tab for the server: TIF maps to TIFTAB, COND to CONGTAB and STOP
        // to STLMTAB. The basic tab sends a blank value.
        params.put("selectedTab", orderVC.orderTab == Trading.ConditionalOrderTab.TIF ? "TIFTAB" : orderVC.orderTab == Trading.ConditionalOrderTab.COND ? "CONGTAB" : orderVC.orderTab == Trading.ConditionalOrderTab.STOP ? "STLMTAB" : "");

        // While Trading.isLoggingDisabled is set, the settlement currency, the combined
        // account-and-currency value and the reserved counter-party value are also sent. Otherwise
        // only currency is sent, taken from the settlement-account spinner.
        if (Trading.isLoggingDisabled) {
            params.put("currency", WatchListItem.getInstance().getCurrencyCode(selectedCounter.getStockCode(), selectedCounter.getExchCode()));
            params.put("setCcy", orderVC.accounts.get(orderVC.currencyAccountSpinner.getSelectedIndex()).getUserId());
            params.put("setAcct", account.getUserId() + "-" + orderVC.accounts.get(orderVC.currencyAccountSpinner.getSelectedIndex()).getUserId());
            params.put("ctrPrty", OrderLookup.getInstance().getReservedValue(selectedCounter.getExchCode(), orderVC.userInfos.get(orderVC.accountSpinner.getSelectedIndex()).getNote()));
        } else params.put("currency", orderVC.accounts.get(orderVC.currencyAccountSpinner.getSelectedIndex()).getUserId());

        params.put("cap", !selectedCounter.getCap().equals("--") ? selectedCounter.getCap() : "");
        // If the environment cannot supply a language ID, the en_US ISO-8859-1 ID is sent instead.
        try {
            params.put("langID", SLEnvironment.getInstance().getCurrentLanguageApiID());
        } catch (Exception e) {
            // fallback to default
            params.put("langID", "en_US_ISO-8859-1");
        }
        LoadSpinnerDialog.getInstance().showMessage(LanguageManager.getInstance().translate("LOADING_ORDER_SUBMIT"));

        HttpController.getInstance().sendRequest(Trading.orderServletSecondaryUrl, new ResponseCallback() {
            @Override
            protected void run(String data) {
                data = data.replace("\n", "");
                LoadSpinnerDialog.getInstance().dismiss();

                // The result entity starts as a copy of the confirmed order, so any field the
                // reply omits keeps its confirmed value.
                OrderDetail entity = new OrderDetail(((OrderDetail) orderInfo.adapter.currentEntity));
                boolean isSuccess = false;

                // Check for error
                ServerError error = ServerError.parse(data);
                // A server error opens the result overlay with the error message and a close
                // button; the order form stays open behind it.
                if (error != null) {
                    entity.setMessage(error.getErrorMessage());
                    orderInfo = new SLOrderInfoViewController(entity, null, null, new View.OnClickListener() {
                        @Override
                        public void onClick(View button) {
                            ((ViewGroup) getView()).removeView(orderInfo);
                        }
                    }, LanguageManager.getInstance().translate("HEADER_MSG_ORD_INFO_ORDER"), true);
                    ((ViewGroup) getView()).addView(orderInfo);
                    return;
                }

                // Reply fields override the copied entity. PO is translated into the message and
                // MSG is used as is. ORDTY maps to its official name, BS maps "buy" to "B" and
                // anything else to "S", and FORCED maps false to NO and anything else to YES.
                // EXCHG and CTR are joined into the stock code only when both are present.
                if (data.contains("<D>")) {
                    String[] nameValueArray = data.split("><");
                    String counterName = "";
                    String counterCode = "";

                    for (String nameValueText : nameValueArray) {
                        NameValue nameValue = NameValue.parse(nameValueText);
                        if (nameValue.name.equals("PO"))
                            entity.setMessage(LanguageManager.getInstance().translate(nameValue.value));
                        else if (nameValue.name.equals("MSG"))
                            entity.setMessage(nameValue.value);
                        else if (nameValue.name.equals("QTY"))
                            entity.setOrderQuantity(nameValue.value);
                        else if (nameValue.name.equals("PRICE"))
                            entity.setOrderPrice(nameValue.value);
                        else if (nameValue.name.equals("ORDTY"))
                            entity.setOrderType(OrderLookup.getInstance().getOrderTypeValue(nameValue.value, "", "official"));
                        else if (nameValue.name.equals("EXCHG"))
                            counterCode = nameValue.value;
                        else if (nameValue.name.equals("CTR"))
                            counterName = nameValue.value;
                        else if (nameValue.name.equals("AC"))
                            entity.setAccount(nameValue.value);
                        else if (nameValue.name.equals("PAYMNT"))
                            entity.setPaymentMode(LanguageManager.getInstance().translate(OrderLookup.getInstance().getUserSettingValue(nameValue.value)));
                        else if (nameValue.name.equals("BS"))
                            entity.setActionType(nameValue.value.equals("buy") ? "B" : "S");
                        else if (nameValue.name.equals("SHORT-SELL"))
                            entity.setShortSell(nameValue.value);
                        else if (nameValue.name.equals("FORCED"))
                            entity.setForceOrder(nameValue.value.equals("false") ? "NO" : "YES");
                        else if (nameValue.name.equals("RN")) {
                            // A non-empty reference number is the only signal of success.
                            if (nameValue.value != null && nameValue.value.length() != 0) {
                                entity.setRefNumber(nameValue.value);
                                isSuccess = true;
                            }
                        }
                    }
                    if (counterName.length() > 0 && counterCode.length() > 0)
                        entity.setStockCode(counterName + ":" + counterCode);

                    // Trade value is recomputed from the returned price and quantity: PRICE 2.5
                    // and QTY 400 give 1000.0 before formatting.
                    if (entity.getOrderPrice().equals("--"))
                        entity.setTradeValue(" -- ");
                    else {
                        Double tradeValue = ((Double) Utility.getInstance().parseAbbreviatedNumber(entity.getOrderPrice())).doubleValue()
                                * ((Double) Utility.getInstance().parseAbbreviatedNumber(entity.getOrderQuantity())).doubleValue();
                        entity.setTradeValue(Utility.getInstance().formatNumber(tradeValue.toString(), Utility.NumberStyle.Formatter0w03Style)
                                + " (" + WatchListItem.getInstance().getCurrencyCode(selectedCounter.getStockCode(), selectedCounter.getExchCode()) + ")");
                    }
                }

                // Without a reference number, the message goes to an alert and the form stays open
                // for another try.
                if (!isSuccess) {
                    AlertViewDialog.getInstance().showCenterButton(entity.getMessage(),
                            SLOrderTicket.this.getResources().getString(R.string.button_ok), null, null);
                } else {
                    // Success replaces orderInfo with a result overlay and broadcasts an order
                    // refresh. Closing the overlay clears the searched client, removes this
                    // fragment and calls redirectToOrderbook.
                    orderInfo = new SLOrderInfoViewController(entity,
                            null,
                            null,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View button) {
                                    ((ViewGroup) getView()).removeView(orderInfo);
                                    orderVC.setLocalSearchedClient(null);
                                    removeFromFragment();
                                    redirectToOrderbook();
                                }
                            }, LanguageManager.getInstance().translate("HEADER_MSG_ORD_INFO_ORDER"), true);
                    ((ViewGroup) getView()).addView(orderInfo);
                    // Notify listeners to refresh orders
                    Intent intent = new Intent("com.gartador.stocktrader.mobile.islorder.refresh");
                    LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(intent);
                }
            }
        }, new ResponseCallback() {
            // A failed submit closes the spinner and re-enables the submit button of the view
            // orderInfo points to.
            @Override
            protected void run(String data) {
                LoadSpinnerDialog.getInstance().dismiss();
                orderInfo.findViewById(R.id.orderinfo_btn_submit).setEnabled(true);
            }
        }, params, null, WatchListItem.getMainHandler());
    }

    /**
     * Builds the order form on first use, then applies any pending external price and quantity and
     * reloads the form for the selected tab. It is called on the first resume, on tab changes and
     * after the ADV terms are accepted for exchanges other than HKG.
     */
    private void switchToNewOrderMode() {

        if (orderVC == null) {
            OrderPlaceView item = new OrderPlaceView(new View.OnClickListener() {
                @Override
                public void onClick(View button) {
                    // Update current price

                    Utility.getInstance().hideKeyboard();
                    // Preview stays disabled while validation and the order check run; those paths
                    // re-enable it.
                    orderVC.previewButton.setEnabled(false);
                    // The typed price is written back through the form's formatter, so the checks
                    // and the confirm view read the formatted number.
                    orderVC.priceBasic.editText.setText(orderVC.priceBasic.getFormatter().format(Utility.getInstance().parseAbbreviatedNumber(orderVC.priceBasic.editText.getText().toString()).doubleValue()));
                    if (((RelativeLayout) orderVC.stopPrice.getParent()).getVisibility() == View.VISIBLE)
                        orderVC.stopPrice.editText.setText(orderVC.stopPrice.getFormatter().format(Utility.getInstance().parseAbbreviatedNumber(orderVC.stopPrice.editText.getText().toString()).doubleValue()));

                    if (orderVC.validateOrder()) {
                        // SGXB orders must pass the quantity-based validity check before the
                        // server check.
                        if (orderVC.stockCounter.getExchCode().equals("SGXB")) {

                            if (checkValidity())
                                submitOrderCheck();
                        } else {
                            submitOrderCheck();
                        }
                    } else orderVC.previewButton.setEnabled(true);
                }
            }, new View.OnClickListener() {
                // Cancel clears any searched client and removes the fragment.
                @Override
                public void onClick(View button) {
                    Utility.getInstance().hideKeyboard();
                    orderVC.setLocalSearchedClient(null);
                    removeFromFragment();

                }
            }, selectedCounter, initActionType);
            orderVC = item;
            orderContainer.addView(item);
        }

        // External values are used once, so a later reload does not put them back.
        if (quantityExterApp != null) {
            orderVC.setQuantityExterApp(quantityExterApp);
            quantityExterApp = null;
        }
        if (priceExterApp != null) {
            orderVC.setPriceExterApp(priceExterApp);
            priceExterApp = null;
        }
        // The selected tab's title is mapped to an order tab type before the form reloads.
        orderVC.setOrderTab(OrderLookup.getInstance().getOrderTypeByName(orderTabList.get(currentTab)));
        orderVC.reloadForm();
    }

    /**
     * Writes the counter's quote into both the portrait and landscape panels and colours last done
     * and change against the previous price. It ends by hiding the loading spinner, which both
     * price paths and the snapshot reset rely on.
     */
    private void updateCounterInfo() {
        if (isBottomNavJourney) {
            textViewHeader.setText(R.string.ORDER_TICKET);
        } else {
            textViewHeader.setText(StringEscapeUtils.unescapeHtml4(selectedCounter.getStockName()) + "\n" + selectedCounter.getStockCode() + ":" + selectedCounter.getExchCode());
        }
        textViewLastDone.setText(Utility.getInstance().formatNumber(selectedCounter.getLastDone(), Utility.NumberStyle.PriceStyle));
        // Last done above the previous price uses the up colour, below it the down colour, and
        // equal the unchanged colour.
        if (Utility.getInstance().parseAbbreviatedNumber(selectedCounter.getLastDone()) > Utility.getInstance().parseAbbreviatedNumber(selectedCounter.getPrevious()))
            textViewLastDone.setTextColor(getResources().getColor(R.color.colorUpLastDone));
        else if (Utility.getInstance().parseAbbreviatedNumber(selectedCounter.getLastDone()) < Utility.getInstance().parseAbbreviatedNumber(selectedCounter.getPrevious()))
            textViewLastDone.setTextColor(getResources().getColor(R.color.colorDownLastDone));
        else
            textViewLastDone.setTextColor(getResources().getColor(R.color.colorUnchangedLastDone));

        textViewInd.setText(selectedCounter.getInd());
        // Change reads as the absolute change followed by the percentage in brackets; the digits
        // shown depend on the number styles.
        textViewChange.setText(String.format("%s(%s%%)", Utility.getInstance().formatNumber(selectedCounter.getAbsChange(), Utility.NumberStyle.PriceStyle),
                Utility.getInstance().formatNumber(selectedCounter.getPercChange(), Utility.NumberStyle.PriceOneStyle)));
        if (Utility.getInstance().parseAbbreviatedNumber(selectedCounter.getAbsChange()) > 0) {
            textViewChange.setTextColor(getResources().getColor(R.color.colorUpLastDone));
            imgIndicator.setImageResource(R.drawable.arrow_green_up);
            imgIndicator.setVisibility(View.VISIBLE);
        } else if (Utility.getInstance().parseAbbreviatedNumber(selectedCounter.getAbsChange()) < 0) {
            textViewChange.setTextColor(getResources().getColor(R.color.colorDownLastDone));
            imgIndicator.setImageResource(R.drawable.arrow_red_down);
            imgIndicator.setVisibility(View.VISIBLE);
        } else {
            textViewChange.setTextColor(getResources().getColor(R.color.colorUnchangedLastDone));
            imgIndicator.setVisibility(View.INVISIBLE);
        }
        // The detail fields are written when the exchange has no snapshot config, when snapshots
        // remain, or once delayed streaming is shown. The first call re-sets
        // isSnapshotsCountAvailable, so for a snapshot market the middle test comes down to
        // remainSnapshots > 0.
        if (!checkSnapshotsPriceAvailable() ||
                (isSnapshotsCountAvailable && remainSnapshots > 0) || isDelayDataShowed) {
            textViewOpen.setText(Utility.getInstance().formatNumber(selectedCounter.getOpen(), Utility.NumberStyle.PriceStyle));
            textViewBid.setText(Utility.getInstance().formatNumber(selectedCounter.getBuyValue(), Utility.NumberStyle.PriceStyle)
                    + "(" + Utility.getInstance().formatNumber(selectedCounter.getBuyVol(), Utility.NumberStyle.VolumeStyle) + ")");
            textViewAsk.setText(Utility.getInstance().formatNumber(selectedCounter.getSellValue(), Utility.NumberStyle.PriceStyle)
                    + "(" + Utility.getInstance().formatNumber(selectedCounter.getSellVol(), Utility.NumberStyle.VolumeStyle) + ")");
            textViewLoHi.setText(Utility.getInstance().formatNumber(selectedCounter.getDayLow(), Utility.NumberStyle.PriceStyle)
                    + " / "
                    + Utility.getInstance().formatNumber(selectedCounter.getDayHigh(), Utility.NumberStyle.PriceStyle));
            textViewLotSize.setText(Utility.getInstance().formatNumber(selectedCounter.getLotSize(), Utility.NumberStyle.QuantityStyle));
            texViewRmk.setText(Utility.getInstance().formatNumber(selectedCounter.getRemark(), Utility.NumberStyle.NoStyle));
        }
        // An unknown count (-1) is stored and shown as "(0)" once the label is visible.
        if (textViewRemainSnapshots.getVisibility() == View.VISIBLE) {
            if (remainSnapshots == -1)
                remainSnapshots = 0;
            textViewRemainSnapshots.setText("(" + remainSnapshots + ")");
        }

        textViewLastDoneLand.setText(Utility.getInstance().formatNumber(selectedCounter.getLastDone(), Utility.NumberStyle.PriceStyle));
        if (Utility.getInstance().parseAbbreviatedNumber(selectedCounter.getLastDone()) > Utility.getInstance().parseAbbreviatedNumber(selectedCounter.getPrevious()))
            textViewLastDoneLand.setTextColor(getResources().getColor(R.color.colorUpLastDone));
        else if (Utility.getInstance().parseAbbreviatedNumber(selectedCounter.getLastDone()) < Utility.getInstance().parseAbbreviatedNumber(selectedCounter.getPrevious()))
            textViewLastDoneLand.setTextColor(getResources().getColor(R.color.colorDownLastDone));
        else
            textViewLastDoneLand.setTextColor(getResources().getColor(R.color.colorUnchangedLastDone));

        textViewIndLand.setText(selectedCounter.getInd());
        textViewChangeLand.setText(String.format("%s(%s%%)", Utility.getInstance().formatNumber(selectedCounter.getAbsChange(), Utility.NumberStyle.PriceStyle),
                Utility.getInstance().formatNumber(selectedCounter.getPercChange(), Utility.NumberStyle.PriceOneStyle)));
        if (Utility.getInstance().parseAbbreviatedNumber(selectedCounter.getAbsChange()) > 0) {
            textViewChangeLand.setTextColor(getResources().getColor(R.color.colorUpLastDone));
            imgIndicatorLand.setImageResource(R.drawable.arrow_green_up);
            imgIndicatorLand.setVisibility(View.VISIBLE);

        } else if (Utility.getInstance().parseAbbreviatedNumber(selectedCounter.getAbsChange()) < 0) {
            textViewChangeLand.setTextColor(getResources().getColor(R.color.colorDownLastDone));
            imgIndicatorLand.setImageResource(R.drawable.arrow_red_down);
            imgIndicatorLand.setVisibility(View.VISIBLE);
        } else {
            textViewChangeLand.setTextColor(getResources().getColor(R.color.colorUnchangedLastDone));
            imgIndicatorLand.setVisibility(View.INVISIBLE);
        }
        if (!checkSnapshotsPriceAvailable() || (isSnapshotsCountAvailable && remainSnapshots > 0)
                || isDelayDataShowed) {
            textViewOpenLand.setText(Utility.getInstance().formatNumber(selectedCounter.getOpen(), Utility.NumberStyle.PriceStyle));
            textViewBidLand.setText(Utility.getInstance().formatNumber(selectedCounter.getBuyValue(), Utility.NumberStyle.PriceStyle)
                    + "(" + Utility.getInstance().formatNumber(selectedCounter.getBuyVol(), Utility.NumberStyle.VolumeStyle) + ")");
            textViewAskLand.setText(Utility.getInstance().formatNumber(selectedCounter.getSellValue(), Utility.NumberStyle.PriceStyle)
                    + "(" + Utility.getInstance().formatNumber(selectedCounter.getSellVol(), Utility.NumberStyle.VolumeStyle) + ")");
            textViewLoHiLand.setText(Utility.getInstance().formatNumber(selectedCounter.getDayLow(), Utility.NumberStyle.PriceStyle)
                    + " / "
                    + Utility.getInstance().formatNumber(selectedCounter.getDayHigh(), Utility.NumberStyle.PriceStyle));
            textViewLotSizeLand.setText(Utility.getInstance().formatNumber(selectedCounter.getLotSize(), Utility.NumberStyle.QuantityStyle));
            texViewRmkLand.setText(Utility.getInstance().formatNumber(selectedCounter.getRemark(), Utility.NumberStyle.NoStyle));
        }
        if (textViewRemainSnapshotsLand.getVisibility() == View.VISIBLE) {
            if (remainSnapshots == -1)
                remainSnapshots = 0;
            textViewRemainSnapshotsLand.setText("(" + remainSnapshots + ")");
        }

        // The refresh button is usable only while the count is not zero; a disabled button is
        // drawn at 30% opacity.
        if (buttonRefresh.getVisibility() == View.VISIBLE) {
            buttonRefresh.setEnabled((remainSnapshots != 0));
            buttonRefresh.setAlpha(!buttonRefresh.isEnabled() ? .3f : 1f);
        }

        hideLoadingSpinner();
    }

    /**
     * Updates only the header and the refresh button state, then hides the spinner; the quote
     * fields are left as they are.
     */
    private void updateCounterInfoLand() {
        if (isBottomNavJourney) {
            textViewHeader.setText(R.string.ORDER_TICKET);
        } else {
            textViewHeader.setText(StringEscapeUtils.unescapeHtml4(selectedCounter.getStockName()) + "\n" + selectedCounter.getStockCode() + ":" + selectedCounter.getExchCode());
        }
        if (buttonRefresh.getVisibility() == View.VISIBLE) {
            buttonRefresh.setEnabled((remainSnapshots != 0));
            buttonRefresh.setAlpha(!buttonRefresh.isEnabled() ? .3f : 1f);
        }

        hideLoadingSpinner();
    }

    public SLOrderInfoViewController getOrderInfo() {
        return orderInfo;
    }

    public String getPriceExterApp() {
        return priceExterApp;
    }

    public String getQuantityExterApp() {
        return quantityExterApp;
    }

    // The onAccept/onReject and setup*Disclaimer methods are invoked by reflection from TermsConditionView
    public void onAcceptADVDisclaimer() {
        // Records acceptance under the exchange's key; exchanges other than SGX-prefixed codes,
        // HKG and the three US codes record nothing. HKG stays on the current form, while the
        // other exchanges switch the form to the chosen tab.
        if (selectedCounter.getExchCode().startsWith("SGX"))
            SLEnvironment.getInstance().getUserSettings().getAcceptedTerms().put("SGX_ADV", true);
        else if (selectedCounter.getExchCode().equals("HKG"))
            SLEnvironment.getInstance().getUserSettings().getAcceptedTerms().put("HK_ADV", true);
        else if (selectedCounter.getExchCode().equals("NYS") || selectedCounter.getExchCode().equals("NMS") || selectedCounter.getExchCode().equals("ASE"))
            SLEnvironment.getInstance().getUserSettings().getAcceptedTerms().put("US_ADV", true);
        if (!selectedCounter.getExchCode().equals("HKG"))
            switchToNewOrderMode();
    }

    /**
     * Records FEIP acceptance and repeats the order check.
     */
    public void onAcceptFEIP() {
        SLEnvironment.getInstance().getUserSettings().getAcceptedTerms().put("FEIP", true);
        submitOrderCheck();
    }

    /**
     * Records short-sell acceptance and repeats the order check.
     */
    public void onAcceptSS() {
        SLEnvironment.getInstance().getUserSettings().getAcceptedTerms().put("SGX_SS", true);
        submitOrderCheck();
    }

    /**
     * Records US GTD acceptance and repeats the order check.
     */
    public void onAcceptUSGTD() {
        SLEnvironment.getInstance().getUserSettings().getAcceptedTerms().put("USGTD", true);
        submitOrderCheck();
    }

    /**
     * Records US market-order acceptance and repeats the order check.
     */
    public void onAcceptUSMarketOrder() {
        SLEnvironment.getInstance().getUserSettings().getAcceptedTerms().put("USMARKETORDER", true);
        submitOrderCheck();
    }

    /**
     * Back first closes a shown confirm or result overlay; otherwise it hides the keyboard and
     * leaves the ticket. It always reports the press as handled.
     */
    @Override
    public boolean onBackPressed() {
        if (orderInfo != null && orderInfo.isShown) {
            orderInfo.dismiss();
            return true;
        }
        Utility.getInstance().hideKeyboard();
        removeFromFragment();
        return true;
    }


    /**
     * Shows the quote panel that matches the orientation, or neither on the bottom-nav journey,
     * and resizes the form container.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (isBottomNavJourney) {
            containerCounterInfo.setVisibility(View.GONE);
            containerCounterInfoLand.setVisibility(View.GONE);
        } else {
            if (isLandscape) {
                containerCounterInfo.setVisibility(View.GONE);
                containerCounterInfoLand.setVisibility(View.VISIBLE);
            } else {
                containerCounterInfo.setVisibility(View.VISIBLE);
                containerCounterInfoLand.setVisibility(View.GONE);
            }
        }
        // calculate Width size
        calculateWidthSize();

        tabStrip.setShouldExpand(isLandscape);
        tabStrip.j();
    }

    /**
     * Builds the ticket's views. It looks up the quote fields, sets up the placeholder pager and
     * tab listener, wires the refresh, search, info and back buttons, and fills the quote.
     * selectedCounter is read throughout, so setupOrderTicket must already have run.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // These fields are set before super.onCreateView is called, so they are in place during
        // that call.
        layoutID = R.layout.fragment_orderticket;
        progressBarContainer = R.id.orderticket_counterdetail;
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // To make sure there are no onTouch event left to underneath view
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        //---field mapping for lg
        keyNValueMap = LocalSettingsStore.getInstance().getFidMap("11_0_1");

        textViewHeader = (TextView) rootView.findViewById(R.id.orderticket_header_text);
        textViewLastDone = (TextView) rootView.findViewById(R.id.orderticket_counter_last);
        textViewOpen = (AutoResizeTextView) rootView.findViewById(R.id.orderticket_counter_open);
        textViewOpen.setAdjustSizeToFitWidth(true);
        textViewOpen.setMaxTextSize(2.1311657E9F);
        textViewBid = (AutoResizeTextView) rootView.findViewById(R.id.orderticket_counter_bid);
        textViewBid.setAdjustSizeToFitWidth(true);
        textViewBid.setMaxTextSize(2.1311657E9F);
        textViewAsk = (AutoResizeTextView) rootView.findViewById(R.id.orderticket_counter_ask);
        textViewAsk.setAdjustSizeToFitWidth(true);
        textViewAsk.setMaxTextSize(2.1311657E9F);
        textViewLoHi = (AutoResizeTextView) rootView.findViewById(R.id.orderticket_counter_lohi);
        textViewLoHi.setAdjustSizeToFitWidth(true);
        textViewLoHi.setMaxTextSize(2.1311657E9F);
        textViewLotSize = (AutoResizeTextView) rootView.findViewById(R.id.orderticket_counter_lot);
        textViewLotSize.setAdjustSizeToFitWidth(true);
        textViewLotSize.setMaxTextSize(2.1311657E9F);
        texViewRmk = (AutoResizeTextView) rootView.findViewById(R.id.orderticket_counter_rmk);
        texViewRmk.setAdjustSizeToFitWidth(true);
        texViewRmk.setMaxTextSize(2.1311657E9F);
        textViewInd = (AutoResizeTextView) rootView.findViewById(R.id.orderticket_counter_ind);
        textViewInd.setMaxTextSize(2.1311657E9F);
        textViewRemainSnapshots = (AutoResizeTextView) rootView.findViewById(R.id.orderticket_remainSnapshot);
        textViewRemainSnapshots.setAdjustSizeToFitWidth(true);
        textViewRemainSnapshots.setMaxTextSize(2.1311657E9F);
        textViewLabelRemainSnapshots = (TextView) rootView.findViewById(R.id.orderticket_label_remainSnapshot);
        textViewChange = (TextView) rootView.findViewById(R.id.orderticket_counter_change);
        imgIndicator = rootView.findViewById(R.id.image_indicator);

        // For Landscape Mode
        textViewLastDoneLand = (TextView) rootView.findViewById(R.id.orderticket_counter_last_land);
        textViewOpenLand = (AutoResizeTextView) rootView.findViewById(R.id.orderticket_counter_open_land);
        textViewOpenLand.setAdjustSizeToFitWidth(true);
        textViewOpenLand.setMaxTextSize(2.1311657E9F);
        textViewBidLand = (AutoResizeTextView) rootView.findViewById(R.id.orderticket_counter_bid_land);
        textViewBidLand.setAdjustSizeToFitWidth(true);
        textViewBidLand.setMaxTextSize(2.1311657E9F);
        textViewAskLand = (AutoResizeTextView) rootView.findViewById(R.id.orderticket_counter_ask_land);
        textViewAskLand.setAdjustSizeToFitWidth(true);
        textViewAskLand.setMaxTextSize(2.1311657E9F);
        textViewLoHiLand = (AutoResizeTextView) rootView.findViewById(R.id.orderticket_counter_lohi_land);
        textViewLoHiLand.setAdjustSizeToFitWidth(true);
        textViewLoHiLand.setMaxTextSize(2.1311657E9F);
        textViewLotSizeLand = (AutoResizeTextView) rootView.findViewById(R.id.orderticket_counter_lot_land);
        textViewLotSizeLand.setAdjustSizeToFitWidth(true);
        textViewLotSizeLand.setMaxTextSize(2.1311657E9F);
        texViewRmkLand = (AutoResizeTextView) rootView.findViewById(R.id.orderticket_counter_rmk_land);
        texViewRmkLand.setAdjustSizeToFitWidth(true);
        texViewRmkLand.setMaxTextSize(2.1311657E9F);
        textViewIndLand = (AutoResizeTextView) rootView.findViewById(R.id.orderticket_counter_ind_land);
        textViewIndLand.setMaxTextSize(2.1311657E9F);
        textViewRemainSnapshotsLand = (AutoResizeTextView) rootView.findViewById(R.id.orderticket_remainSnapshot_land);
        textViewRemainSnapshotsLand.setAdjustSizeToFitWidth(true);
        textViewRemainSnapshotsLand.setMaxTextSize(2.1311657E9F);
        textViewLabelRemainSnapshotsLand = (TextView) rootView.findViewById(R.id.orderticket_label_remainSnapshot_land);
        textViewChangeLand = (TextView) rootView.findViewById(R.id.orderticket_counter_change_land);
        imgIndicatorLand = rootView.findViewById(R.id.image_indicator_land);

        viewSearchContainer = rootView.findViewById(R.id.addct_search_container);
        imgBtnsearchCounter = (ImageButton) rootView.findViewById(R.id.searchCounterField);
        searchCounterController = rootView.findViewById(R.id.addct_searchbar);
        searchBg = (ImageView) rootView.findViewById(R.id.addct_searchbar_bg);


        orderContainer = rootView.findViewById(R.id.orderticket_content);
        pager = (ViewPager) rootView.findViewById(R.id.orderticket_fakepager);
        tabStrip = rootView.findViewById(R.id.orderticket_tab);
        containerCounterInfo = rootView.findViewById(R.id.orderticket_counterinfo);
        containerCounterInfoLand = rootView.findViewById(R.id.orderticket_counterinfo_land);
        buttonRefresh = rootView.findViewById(R.id.orderticket_ico_refresh);
        buttonInfo = rootView.findViewById(R.id.orderticket_btn_info);
        // Biometric state at view creation; queryForE2ENumber reads it again before use.
        isTouchIDEnabled = TouchIdManagerProvider.getInstance().getManager().getErrorCode() == null && TouchIdManagerProvider.getInstance().getManager().hasStoredToken();
        checkTouchIDStatus = SLEnvironment.getInstance().getUserSettings().getTouchIdSetting() != null &&
                SLEnvironment.getInstance().getUserSettings().getTouchIdSetting().equalsIgnoreCase("Y");

        // The countdown starts at its reset value, so the first refresh starts the Timer.
        counter = 4;
        isFirstTimeSnapshot = isFirstTimeRefresh = true;
        if (!isBottomNavJourney) {
            tabStrip.setVisibility(View.VISIBLE);
            orderContainer.setVisibility(View.VISIBLE);
        }

        // Initialize view and pager
        orderTabList = OrderLookup.getInstance().getExchangeCurrencies(selectedCounter.getExchCode());
        // Every page is an empty Fragment cached per index; the pager only supplies tab titles and
        // selection events.
        pager.setAdapter(new FragmentStatePagerAdapter(getFragmentManager()) {
            private SparseArray<Fragment> fragments = new SparseArray<Fragment>();

            @Override
            public int getCount() {
                return orderTabList.size();
            }

            @Override
            public Fragment getItem(int i) {
                if (fragments.get(i) == null) {
                    Fragment f = new Fragment();
                    fragments.put(i, f);
                }

                return fragments.get(i);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return orderTabList.get(position);
            }
        });
        tabStrip.setSelectedTheme(R.style.ThemeTypeTabSelected);

        // A single tab with a blank title gets a transparent indicator.
        if (orderTabList.size() == 1 && orderTabList.get(0).length() == 0)
            tabStrip.setIndicatorColorResource(android.R.color.transparent);

        tabStrip.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        tabStrip.setViewPager(pager);
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                tabStrip.j();
                super.onPageSelected(position);
                // Stored before the branch so switchToNewOrderMode reads the new tab.
                currentTab = position;
                // Tabs after the first need advanced-order terms, keyed by exchange: SGX-prefixed
                // codes use SGX_ADV, HKG uses HK_ADV, NYS, NMS or ASE use US_ADV, and any other
                // code uses that code plus "_ADV". Otherwise, an exchange outside the user's
                // exchange codes sends the pager back to the first tab with an alert, and any
                // other case reloads the form.
                if (currentTab != 0 && TermsConditionView.isTermsRequired(
                        selectedCounter.getExchCode().startsWith("SGX") ? "SGX_ADV" :
                                selectedCounter.getExchCode().equals("HKG") ? "HK_ADV" :
                                        selectedCounter.getExchCode().equals("NYS") || selectedCounter.getExchCode().equals("NMS") || selectedCounter.getExchCode().equals("ASE") ? "US_ADV" : selectedCounter.getExchCode() + "_ADV")) {
                    setupADVTC();
                } else if (!SLEnvironment.getInstance().getUserSettings().getExchangeCodes().contains(selectedCounter.getExchCode())) {
                    AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("ACC_NO_ACCESS"), getResources().getString(R.string.button_ok), null, null);
                    pager.setCurrentItem(0);
                } else {
                    // new order
                    switchToNewOrderMode();
                }
            }
        });

        // A currency of "--" or blank is filled in from the watch list before the first display.
        if (selectedCounter.getCcy().equals("--") || selectedCounter.getCcy().length() == 0)
            selectedCounter.setCcy(WatchListItem.getInstance().getCurrencyCode(selectedCounter.getStockCode(), selectedCounter.getExchCode()));

        updateCounterInfo();

        if (isBottomNavJourney) {
            containerCounterInfo.setVisibility(View.GONE);
            containerCounterInfoLand.setVisibility(View.GONE);
        } else {
            if (isLandscape) {
                containerCounterInfo.setVisibility(View.GONE);
                containerCounterInfoLand.setVisibility(View.VISIBLE);
            } else {
                containerCounterInfo.setVisibility(View.VISIBLE);
                containerCounterInfoLand.setVisibility(View.GONE);
            }
        }


        // A tap marks the button as selected, which the refresh path requires, then runs the
        // countdown check.
        buttonRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buttonRefresh.setSelected(true);
                checkSnapshotAvailability();
            }
        });

        // The refresh button shows when the exchange has snapshot config or its market info is
        // active.
        MarketInfo market = (MarketInfo) SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().get(selectedCounter.getExchCode());
        if (!SLEnvironment.getInstance().getUserSettings().getSnapshotMarkets().isEmpty()
                && SLEnvironment.getInstance().getUserSettings().getSnapshotMarkets().containsKey(selectedCounter.getExchCode())
                && SLEnvironment.getInstance().getUserSettings().getSnapshotMarkets().size() != 0)
            buttonRefresh.setVisibility(View.VISIBLE);
        else if (market != null && market.getActive()) {
            buttonRefresh.setVisibility(View.VISIBLE);
        } else {
            buttonRefresh.setVisibility(View.GONE); // 	hide the refresh button
        }


        // The remaining-count labels copy the refresh button's visibility in both panels, which
        // updateCounterInfo then checks before writing the count.
        textViewLabelRemainSnapshots.setVisibility(buttonRefresh.getVisibility());
        textViewRemainSnapshots.setVisibility(textViewLabelRemainSnapshots.getVisibility());
        textViewLabelRemainSnapshotsLand.setVisibility(buttonRefresh.getVisibility());
        textViewRemainSnapshotsLand.setVisibility(textViewLabelRemainSnapshotsLand.getVisibility());

        // Toggles the search bar; opening it puts focus in the search field.
        imgBtnsearchCounter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // toggle search bar
                if (viewSearchContainer.isShown()) {
                    viewSearchContainer.setVisibility(View.GONE);
                } else {
                    viewSearchContainer.setVisibility(View.VISIBLE);
                    searchCounterController.focusField();
                }
            }
        });

        // Tapping the backdrop closes search and the keyboard; a successful counter pick also
        // clicks it programmatically.
        searchBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewSearchContainer.setVisibility(View.GONE);
                Utility.getInstance().hideKeyboard();
            }

        });

        // A pick arrives as colon-separated text. With more than two parts, all parts but the last
        // are joined without colons as the stock code and the last part is the exchange, so
        // "A:B:X" gives stock "AB" on exchange "X". Text with fewer than two parts is ignored, and
        // SGXB is refused when the local exchange is SGX.
        searchCounterController.setup(SLSearchCounterController.CounterPopupDirection.Down, new SLSearchCounterController.CounterSelectListener() {
            @Override
            public void getValue(String text) {
                searchCounterController.dismissPopup();
                Utility.getInstance().hideKeyboard();
                String[] textSplit = text.split(":");
                if (textSplit.length < 2) return;

                String stockCode, exchangeCode;
                StockCounter newCounter;

                if (textSplit.length > 2) {
                    String concat = "";
                    String symbolCode = "";
                    for (int i = 0; i < textSplit.length; i++) {
                        if (i < textSplit.length - 1) {
                            concat = concat.concat(textSplit[i]);
                        } else
                            symbolCode = textSplit[i];

                    }
                    if (SLEnvironment.getInstance().getLocalExchangeCode().equals("SGX")) {
                        if (symbolCode.equals("SGXB")) {
                            AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("INVALID_EXCHANGE"), getResources().getString(R.string.button_ok), null, null);
                            return;
                        }
                    }
                    stockCode = concat;
                    exchangeCode = symbolCode;
                    newCounter = new StockCounter();
                    newCounter.setStockCode(stockCode);
                    newCounter.setExchCode(exchangeCode);
                } else {
                    stockCode = textSplit[0];
                    exchangeCode = textSplit[1];
                    if (SLEnvironment.getInstance().getLocalExchangeCode().equals("SGX")) {
                        if (exchangeCode.equals("SGXB")) {
                            AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("INVALID_EXCHANGE"), getResources().getString(R.string.button_ok), null, null);
                            return;
                        }
                    }
                    newCounter = new StockCounter();
                    newCounter.setStockCode(stockCode);
                    newCounter.setExchCode(exchangeCode);
                }


                // The searched counter is kept apart from selectedCounter. Only when
                // isCounterBlocked returns true does the search close and, for a different
                // counter, a place-select request go out with side None. Otherwise an alert is shown.
                if (WatchListItem.getInstance().isCounterBlocked(newCounter.getStockCode(), newCounter.getExchCode())) {
                    imgBtnsearchCounter.setVisibility(View.VISIBLE);
                    searchBg.performClick();
                    // Only a counter different from the form's current counter triggers the
                    // place-select broadcast, which carries the counter and side None.
                    if (!orderVC.stockCounter.getStockCode().equals(newCounter.getStockCode()) || !orderVC.stockCounter.getExchCode().equals(newCounter.getExchCode())) {
                        Intent intent = new Intent("com.gartador.stocktrader.mobile.islorder.place.select");
                        ArrayList<Object> list = new ArrayList<>();
                        list.add(newCounter);
                        Map<String, Trading.TradeSide> dict = new HashMap<>();
                        dict.put("Action Type", Trading.TradeSide.None);
                        list.add(dict);
                        intent.putExtra("data", list);
                        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(intent);
                    }
                } else {
                    AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("SEARCHING_INDEX_BUYSELL"), getResources().getString(R.string.button_ok), null, null);

                }

            }
        });


        // The info button lists the exchange's delay info in a popup under the button. The button
        // itself is hidden right after this setup.
        buttonInfo = rootView.findViewById(R.id.orderticket_btn_info);
        buttonInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MarketDelayInfo info = new MarketDelayInfo();
                info.setupData(selectedCounter.getExchCode());

                LayoutInflater inflater = (LayoutInflater) WatchListItem.getInstance().getAppContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View popupView = inflater.inflate(R.layout.fragment_delayinfo, null, false);

                ListView list = (ListView) popupView.findViewById(R.id.delayinfo_list);
                list.setAdapter(new MarketDelayInfo.DelayAdapter(WatchListItem.getInstance().getAppContext(), info.getDataList(), R.layout.view_detail_item, info.getDetailDataList()));
                list.setEmptyView(popupView.findViewById(R.id.delayinfo_nodata));
                list.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);

                // The popup is 350 dp wide and one row taller than the data plus a header: three
                // rows give four item heights plus the header height.
                PopupWindow popup = new PopupWindow(popupView, (int) (350 * getResources().getDisplayMetrics().density),
                        (info.getDataList().size() + 1) * getResources().getDimensionPixelSize(R.dimen.height_detail_item) + getResources().getDimensionPixelSize(R.dimen.table_headerHeight));
                popup.setFocusable(true);
                popup.setOutsideTouchable(true);
                popup.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_border));
                popup.showAsDropDown(buttonInfo);
            }
        });
        buttonInfo.setVisibility(View.GONE);

        ((ImageButton) rootView.findViewById(R.id.orderticket_btn_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utility.getInstance().hideKeyboard();
                removeFromFragment();
            }
        });

        // Initialize pager
        pager.setCurrentItem(currentTab);

        // Adjust view size for screen orientation
        tabStrip.setShouldExpand(isLandscape);
        tabStrip.j();

        // calculate Width size
        calculateWidthSize();

        // The quote is filled again after the layout and sizing work above.
        updateCounterInfo();

        return rootView;
    }

    /**
     * Ends any subscription before the view goes, then removes the keyboard layout listener,
     * choosing the remove method by API level.
     */
    @Override
    public void onDestroyView() {
        if (isStreaming)
            stopStreaming();
        if (orderContainer != null && keyboardListener != null) {
            if (Build.VERSION.SDK_INT > 16)
                orderContainer.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
            else
                orderContainer.getViewTreeObserver().removeGlobalOnLayoutListener(keyboardListener);
        }
        super.onDestroyView();
    }

    /**
     * The resubscribe receiver is registered only between onResume and onPause.
     */
    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(resubscribeRecv);
        super.onPause();
    }

    /**
     * Declining the advanced-order terms undoes the choice that needed them: HKG resets the order
     * type to its first entry, and other exchanges go back to the first tab.
     */
    public void onRejectADVDisclaimer() {
        if (selectedCounter.getExchCode().equals("HKG"))
            orderVC.orderTypeSpinner.setSelectedIndex(0);
        else
            pager.setCurrentItem(0);
    }

    /**
     * On the first resume, when there is no form yet, a worker task waits until the fragment is
     * visible, then builds the form on the main handler. It starts price data with a refresh click
     * for snapshot markets and streaming otherwise. Later resumes restart the data directly. In
     * both cases the resubscribe receiver is registered and the buy/sell help is offered.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (orderVC == null) {
            WatchListItem.getWorkerHandler().post(new Runnable() {
                @Override
                public void run() {
                    // wait until the fragment is visible; the pause lets each round see the
                    // main thread's changes
                    while (!isVisible()) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            // An interrupt abandons this setup, so the form is not built by this
                            // resume.
                            return;
                        }
                    }

                    WatchListItem.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            switchToNewOrderMode();
                            if (checkSnapshotsPriceAvailable())
                                buttonRefresh.performClick(); //start snapshot streaming
                            else
                                startStreaming();
                            // The bottom-nav journey opens search with the keyboard once the
                            // search view has been laid out, then resets the journey on the main
                            // controller. Otherwise search is hidden and the keyboard closed.
                            if (isBottomNavJourney) {
                                viewSearchContainer.setVisibility(View.VISIBLE);
                                searchCounterController.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        searchCounterController.focusField();
                                        searchCounterController.setHintText(R.string.SEARCH_COUNTER_PLACEHOLDER);
                                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.showSoftInput(searchCounterController, InputMethodManager.SHOW_IMPLICIT);
                                        ((Login) WatchListItem.getInstance().getActivity()).getMainController().resetUserJourney(false);
                                    }
                                });

                            } else {
                                viewSearchContainer.setVisibility(View.GONE);
                                searchCounterController.clearFocus();
                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
                            }

                        }
                    });
                }
            });

        } else if (checkSnapshotsPriceAvailable())
            checkSnapshotAvailability(); //restart snapshot streaming
        else
            startStreaming();

        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext())
                .registerReceiver(resubscribeRecv, new IntentFilter("com.gartador.stocktrader.mobile.islsubscribe.re"));

        HelpScreenView.getInstance().showHelp("help_buysell");
    }

    public void setBottomNavJourney(boolean bottomNavJourney) {
        isBottomNavJourney = bottomNavJourney;
    }

    public void setOrderInfo(SLOrderInfoViewController orderInfo) {
        this.orderInfo = orderInfo;
    }

    public void setPriceExterApp(String priceExterApp) {
        this.priceExterApp = priceExterApp;
    }

    public void setQuantityExterApp(String quantityExterApp) {
        this.quantityExterApp = quantityExterApp;
    }

    /**
     * Terms-view callback reached through the lookup by name. It returns the EXG parameter: REACH
     * for SGX-prefixed codes, HK_ADV_ORDER for HKG, US_ADV_ORDER for NMS, NYS or ASE, and the raw
     * exchange code otherwise.
     */
    public HashMap<String, String> setupADVDisclaimer() {
        HashMap<String, String> params = new HashMap<>();

        String exchangeCode;
        if (selectedCounter.getExchCode().startsWith("SGX"))
            exchangeCode = "REACH";
        else if (selectedCounter.getExchCode().equals("HKG"))
            exchangeCode = "HK_ADV_ORDER";
        else if (selectedCounter.getExchCode().equals("NMS") || selectedCounter.getExchCode().equals("NYS")
                || selectedCounter.getExchCode().equals("ASE"))
            exchangeCode = "US_ADV_ORDER";
        else exchangeCode = selectedCounter.getExchCode();

        params.put("EXG", exchangeCode);
        return params;
    }

    // For TC condition
    public HashMap<String, String> setupFEIPDisclaimer() {
        // Fixed EXG parameter for the FEIP terms view.
        HashMap<String, String> params = new HashMap<>();
        params.put("EXG", "FEIP");
        return params;
    }

    /**
     * Builds selectedCounter as a new StockCounter from the given one and stores the starting
     * side.
     */
    public void setupOrderTicket(StockCounter item, Trading.TradeSide aType) {
        this.selectedCounter = new StockCounter(item);
        this.initActionType = aType;
    }

    /**
     * Fixed EXG parameter for the short-sell terms view.
     */
    public HashMap<String, String> setupSSDisclaimer() {
        HashMap<String, String> params = new HashMap<>();
        params.put("EXG", "SGX_SS");
        return params;
    }

    /**
     * Fixed EXG parameter for the US GTD terms view.
     */
    public HashMap<String, String> setupUSGTDDisclaimer() {
        HashMap<String, String> params = new HashMap<>();
        params.put("EXG", "USGTD");
        return params;
    }

    /**
     * Fixed EXG parameter for the US market-order terms view.
     */
    public HashMap<String, String> setupUSMarketOrderDisclaimer() {
        HashMap<String, String> params = new HashMap<>();
        params.put("EXG", "USMARKETORDER");
        return params;
    }

    /**
     * Runs the server pre-check for the current form and routes the answer. It can go to the
     * confirm view, directly or after an SRS/CPF or SIP prompt, to one of the terms views, or to
     * an alert. The preview button is re-enabled after any parsed answer and after an error reply.
     */
    public void submitOrderCheck() {
        UserInfo account;
        if (Trading.accountType == Trading.AccountType.DR) {
            account = orderVC.getLocalSearchedClient().getAccount();
        } else {
            account = orderVC.userInfos.get(orderVC.accountSpinner.getSelectedIndex());
        }
        // Both flags start as passed for each check, so only this check's reply can clear them.
        isSRSChecked = true;
        isSIPChecked = true;
        LoadSpinnerDialog.getInstance().showMessage(LanguageManager.getInstance().translate("LOADING_ORDER_CHECK"));
        Map<String, String> params = new HashMap<>();
        params.put("acct", account.getUserId());
        params.put("stock", selectedCounter.getStockCode());
        params.put("pay", (String) orderVC.modes.get(orderVC.modeSpinner.getSelectedIndex()).getId());
        params.put("xchg", selectedCounter.getExchCode());
        params.put("acctType", account.getName());
        params.put("setCcy", orderVC.accounts.get(orderVC.currencyAccountSpinner.getSelectedIndex()).getUserId());
        params.put("ccy", orderVC.accounts.get(orderVC.currencyAccountSpinner.getSelectedIndex()).getUserId());
        params.put("otype", OrderLookup.getInstance().isStopOrderAllowed(orderVC.orderTab, orderVC.stockCounter.getExchCode(),
                OrderLookup.getInstance().getOrderTypeCodeByName(orderVC.orderTypeNames.get(orderVC.orderTypeSpinner.getSelectedIndex()))) ? "2" :
                OrderLookup.getInstance().getOrderTypeCodeByName(orderVC.orderTypeNames.get(orderVC.orderTypeSpinner.getSelectedIndex())));
        params.put("ttype", orderVC.side == Trading.TradeSide.Buy ? "buy" : "sell");
        params.put("fid1_sel", orderVC.orderTab == Trading.ConditionalOrderTab.COND ? "true" : "false");
        // feip is sent only for non-DR accounts: "N" while FEIP terms are still required, and "Y"
        // once they have been accepted.
        if (Trading.accountType != Trading.AccountType.DR)
            params.put("feip", TermsConditionView.isTermsRequired("FEIP") ? "N" : "Y");
        params.put("qty", Long.toString(Utility.getInstance().parseAbbreviatedNumber(orderVC.quantity.editText.getText().toString()).longValue()));
        params.put("price", orderVC.priceBasic.getFormatter().format(Utility.getInstance().parseAbbreviatedNumber(orderVC.priceBasic.editText.getText().toString()).doubleValue()));
        if (orderVC.orderTab == Trading.ConditionalOrderTab.COND) {
            params.put("mn_exchange", orderVC.searchedCounter.getExchCode());
            params.put("mn_symbol", orderVC.searchedCounter.getStockCode());
        }
        params.put("ctrPrty", OrderLookup.getInstance().getReservedValue(selectedCounter.getExchCode(), account.getNote()));
        params.put("valid", OrderLookup.getInstance().getValidityCodeByName(orderVC.stockCounter.getExchCode().equals("SGXB") ? validity : orderVC.validityNames.get(orderVC.validitySpinner.getSelectedIndex())));
        // mnO and advBySel follow the same rules as in submitOrder, but plain orders send neither.
        if (orderVC.orderTab == Trading.ConditionalOrderTab.COND || orderVC.orderTab == Trading.ConditionalOrderTab.STOP) {
            if (orderVC.orderTab == Trading.ConditionalOrderTab.STOP && SLEnvironment.getInstance().getUserSettings().getNativeStopExchanges().contains(orderVC.stockCounter.getExchCode()))
                params.put("mnO", "0");
            else {
                params.put("mnO", "1");
                params.put("advBySel", orderVC.orderTab == Trading.ConditionalOrderTab.COND ? orderVC.condSwitch.getSelectedIndex() == 0 ? "BP" : "BSS" : "BSTP");

            }
        }

        HttpController.getInstance().sendRequest(Trading.orderEntryChecksUrl, new ResponseCallback() {
            @Override
            protected void run(final String data) {
                LoadSpinnerDialog.getInstance().dismiss();

                // Check for error
                ServerError error = ServerError.parse(data);
                if (error != null) {
                    orderVC.previewButton.setEnabled(true);
                    return;
                }

                WatchListItem.getWorkerHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        String errStr = "";
                        String errCode = "";
                        boolean isPass = false;
                        // A passing errCode is "0". Any other code is translated into errStr. The
                        // SRS and CPF account codes also clear isSRSChecked and still pass, while
                        // other codes leave isPass unchanged. If rErrCode appears in the reply, it
                        // overwrites errCode for the routing below.
                        if (data.contains("<P>")) {
                            String[] nameValueArray = data.replaceAll("<br>", "\n").split("><");
                            isPass = false;
                            for (String nameValueText : nameValueArray) {
                                NameValue nameValue = NameValue.parse(nameValueText);
                                // Kept for the submitOrder call that follows.
                                if (nameValue.name.equals("reqId"))
                                    reqId = nameValue.value;
                                else if (nameValue.name.equals("errCode")) {
                                    errCode = nameValue.value;
                                    if (!errCode.equals("0")) {
                                        errStr = LanguageManager.getInstance().translate(nameValue.value);
                                        // SRS/CPF account warnings still pass the check
                                        if (!nameValue.value.equals("MSG_ORDER_VALIDATION_SRS_ACCT") && !nameValue.value.equals("MSG_ORDER_VALIDATION_CPF_ACCT"))
                                            continue;
                                        isSRSChecked = false;
                                    }
                                    isPass = true;
                                } else if (nameValue.name.equals("MSG"))
                                    errStr = nameValue.value.replaceAll("<br>", "\n");
                                else if (nameValue.name.equals("sipChkMsg")) {
                                    errStr = nameValue.value;
                                    isSIPChecked = false;
                                } else if (nameValue.name.equals("rErrCode")) {
                                    errCode = nameValue.value;
                                }
                            }
                        }

                        // For example, errCode 0 together with a sipChkMsg gives isPass true but
                        // isSIPChecked false, so the Cancel/Proceed prompt shows and Proceed opens
                        // the confirm view.
                        if (isPass && isSIPChecked) {
                            if (isSRSChecked)
                                WatchListItem.getMainHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        setupAndShowConfirmView();
                                    }
                                });
                            else {
                                AlertViewDialog.getInstance().showCenterButton(errStr,
                                        getResources().getString(R.string.button_ok),
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                AlertViewDialog.getInstance().dismissOnUiThread();
                                                setupAndShowConfirmView();
                                            }
                                        }, null);
                            }

                        } else if (!isSIPChecked)
                            AlertViewDialog.getInstance().showTwoButtons(errStr, getResources().getString(R.string.button_cancel), null,
                                    null, getResources().getString(R.string.button_proceed), new Runnable() {
                                        @Override
                                        public void run() {
                                            AlertViewDialog.getInstance().dismissOnUiThread();
                                            setupAndShowConfirmView();
                                        }
                                    }, WatchListItem.getMainHandler());
                        else if (errCode.equals("10018"))
                            WatchListItem.getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    setupFEIPTC();
                                }
                            });
                        else if (errCode.equals("SHORTSELL_AGREEMENT_NOT_ACCEPTED"))
                            WatchListItem.getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    setupSSTC();
                                }
                            });

                        else if (errCode.equals("10038")) {
                            // For 10038, the GTD terms come first when the validity code is "4",
                            // then the market-order terms when the resulting order type code is
                            // "1"; otherwise only the message is shown.
                            if ("4".equals(OrderLookup.getInstance().getValidityCodeByName(orderVC.stockCounter.getExchCode().equals("SGXB") ? validity : orderVC.validityNames.get(orderVC.validitySpinner.getSelectedIndex()))) && TermsConditionView.isTermsRequired("USGTD"))
                                WatchListItem.getMainHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        setupUSGTDTC();
                                    }
                                });
                            else if ("1".equals(OrderLookup.getInstance().isStopOrderAllowed(orderVC.orderTab, orderVC.stockCounter.getExchCode(),
                                    OrderLookup.getInstance().getOrderTypeCodeByName(orderVC.orderTypeNames.get(orderVC.orderTypeSpinner.getSelectedIndex()))) ? "2" :
                                    OrderLookup.getInstance().getOrderTypeCodeByName(orderVC.orderTypeNames.get(orderVC.orderTypeSpinner.getSelectedIndex()))) && TermsConditionView.isTermsRequired("USMARKETORDER"))
                                WatchListItem.getMainHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        setupUSMarketOrderTC();
                                    }
                                });
                            else
                                AlertViewDialog.getInstance().showCenterButton(errStr,
                                        getResources().getString(R.string.button_ok),
                                        null,
                                        null);
                        } else
                            AlertViewDialog.getInstance().showCenterButton(errStr,
                                    getResources().getString(R.string.button_ok),
                                    null,
                                    null);

                        // The preview button is re-enabled after every parsed reply, whichever
                        // branch ran.
                        WatchListItem.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                orderVC.previewButton.setEnabled(true);
                            }
                        });
                    }
                });
            }
        }, new ResponseCallback() {
            @Override
            protected void run(String data) {
                LoadSpinnerDialog.getInstance().dismiss();
            }
        }, params, null, WatchListItem.getMainHandler());
    }

}
