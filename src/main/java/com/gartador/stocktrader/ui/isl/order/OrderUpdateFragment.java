/*
 * Lets the user amend or withdraw one open order. onCreateView wires the views, and applySideMode
 * with setupKeyElements fills the form for the chosen segment from orderDetail. Submit checks the
 * fields and shows an SLOrderInfoViewController confirmation overlay built from a summary
 * OrderDetail. Confirming it either posts straight away (DR accounts) or first calls
 * queryForE2ENumber, which builds a password or biometric payload and hands it to submitAmend or
 * submitWithdraw. orderDetail and isAmendMode must be set before the view is created, because
 * building the form reads them. A finished request closes the fragment and sends a local refresh
 * broadcast.
 */
package com.gartador.stocktrader.ui.isl.order;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.ui.entity.OrderDetail;
import com.gartador.stocktrader.ui.entity.SLMap;
import com.gartador.stocktrader.ui.entity.StockCounter;
import com.gartador.stocktrader.ui.isl.main.info.SLOrderDetailViewController;
import com.gartador.stocktrader.ui.utils.AlertViewDialog;
import com.gartador.stocktrader.ui.utils.BackPressListener;
import com.gartador.stocktrader.ui.utils.Callback;
import com.gartador.stocktrader.ui.utils.LoadSpinnerDialog;
import com.gartador.stocktrader.ui.utils.PopupSpinner;
import com.gartador.stocktrader.ui.utils.SLPlusMinusTextView;
import com.gartador.stocktrader.ui.utils.SLSwitch;
import com.gartador.stocktrader.user.MarketInfo;
import com.gartador.stocktrader.user.UserFlags;
import com.gartador.stocktrader.user.SLEnvironment;

import app.core.E2EPayloads;
import app.core.E2eeRequestBuilder;
import app.core.LanguageManager;
import app.core.WatchListItem;
import app.core.OrderLookup;
import app.core.Trading;
import app.core.Utility;
import app.network.HttpController;
import app.network.NameValue;
import app.network.ResponseCallback;
import app.secure.TouchIdManagerProvider;
import app.ui.table.BaseFragment;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sg.com.utrade.androidapp.R;

/**
 * 修改/刪除訂單
 */
public class OrderUpdateFragment extends BaseFragment implements BackPressListener {
      /**
       * Holds the editable amend fields. It is hidden for withdraw, and validateField then skips
       * the price and quantity checks because it tests this container's visibility.
       */
      private LinearLayout detailContainer;
      private TextView headerView;
      /**
       * The currency and payment toggles show the chosen dropdown value. Whether their parent rows
       * are visible decides if they are compared, shown on the confirmation and sent with the
       * amend.
       */
      private ToggleButton ccyToggle;
      private ToggleButton paymentToggle;
      private SLPlusMinusTextView qtyField;
      private SLPlusMinusTextView priceField;
      private SLPlusMinusTextView stopPriceField;
      /**
       * Picks the starting segment in onCreateView, so it must be set before the view is built.
       * applySideMode keeps it in step with the switch, and it gates the stop-price trigger in the
       * confirmation and the edited "sprice" value.
       */
      public boolean isAmendMode;
      /**
       * Index 0 is amend and index 1 is withdraw. Every branch in this class reads
       * getSelectedIndex at the moment it runs.
       */
      protected SLSwitch segmentSwitch;
      protected EditText passwordField;
      private LinearLayout passwordContainer;
      private Button submitButton;

      /**
       * Set in setupKeyElements from the tradability lookups. When false, the price, currency and
       * payment rows and the quantity plus button are hidden, and validation rejects any quantity
       * above the order balance.
       */
      private boolean isQtyAmendable;

      /**
       * Rebuilt on each amend setup. The previously selected entry's user id is passed back to
       * getCurrencyAccounts so the lookup can keep that choice.
       */
      private List<UserFlags> ccyList;
      private PopupSpinner ccyDropdown;

      /**
       * Each SLMap value is shown in the payment dropdown and matched against the order's payment
       * mode, while its id is what submitAmend sends as "pay".
       */
      private List<SLMap> paymentModeList;
      private PopupSpinner paymentDropdown;

      /**
       * Three decimals with US symbols, so the decimal separator is always a dot whatever the
       * device locale; for example 12.5 becomes "12.500".
       */
      private DecimalFormat priceFormat;

      /**
       * The order being changed. It is replaced by setOrderDetail, by refreshWithOrder, and by
       * submitAmend from the detail controller's list just before an amend is posted.
       */
      protected OrderDetail orderDetail;
      /**
       * Child fragment that shows the order detail. Its first orderDetailList entry takes over
       * orderDetail when an amend is submitted.
       */
      private SLOrderDetailViewController detailController;

      /**
       * Confirmation overlay, created anew on each submit tap and null before the first one;
       * onBackPressed checks it before closing the fragment.
       */
      private SLOrderInfoViewController orderInfoController;

      /**
       * True only when the biometric manager reports no error code and an enrollment. The
       * authenticate failure runnable clears it.
       */
      private boolean useBiometric;
      /**
       * True when the stored touch ID setting equals "Y" ignoring case, and false when the setting
       * is null. It is one of the three flags that pick the token-encryption path in
       * queryForE2ENumber.
       */
      private boolean updateSideMode;
      /**
       * Set only by the authenticate success runnable, just before queryForE2ENumber reads it.
       */
      private boolean biometricPassed = false;

      @Override
      public View onCreateView(
              LayoutInflater inflater,
              ViewGroup container,
              Bundle savedInstanceState
      ) {
            layoutID = R.layout.fragment_orderupdate;
            // The base call returns the root view, and every findViewById below searches it.
            View view = super.onCreateView(inflater, container, savedInstanceState);

            view.setOnClickListener(new View.OnClickListener() {
                  public void onClick(View view) {
                        // do nothing, avoid the view behind the frager be touched
                  }
            });

            priceFormat = new DecimalFormat("0.000", new DecimalFormatSymbols(Locale.US));

            detailContainer = view.findViewById(R.id.orderupdate_container);

            headerView = view.findViewById(R.id.orderupdate_header);

            ccyToggle = view.findViewById(R.id.orderupdate_field_ccy);
            paymentToggle = view.findViewById(R.id.orderupdate_field_mode);
            qtyField = view.findViewById(R.id.orderupdate_field_qty);
            priceField = view.findViewById(R.id.orderupdate_field_price);
            stopPriceField = view.findViewById(R.id.orderupdate_field_stopprice);
            passwordField = view.findViewById(R.id.orderupdate_field_pwd);
            passwordContainer = view.findViewById(R.id.orderupdate_container_pwd);
            // getErrorCode is checked first; when it reports any error, isEnrolled is never asked
            // and biometrics stay off.
            useBiometric = TouchIdManagerProvider.getInstance().getManager().getErrorCode() == null ? TouchIdManagerProvider.getInstance().getManager().isEnrolled() : false;
            updateSideMode = SLEnvironment.getInstance().getUserSettings().getTouchIdSetting()==null ? false : SLEnvironment.getInstance().getUserSettings().getTouchIdSetting().equalsIgnoreCase("Y");


            //------ order amend ------//
            //button cancel
            ((Button) view.findViewById(R.id.orderupdate_btn_cancel)).setOnClickListener(new View.OnClickListener() {
                  // Hides the keyboard before removing the fragment so it does not stay open over
                  // the screen underneath.
                  public void onClick(View view) {
                        Utility.getInstance().hideKeyboard();
                        removeFromFragment();
                  }
            });

            //button submit
            submitButton = view.findViewById(R.id.orderupdate_btn_submit);
            // Submit runs in a fixed order: normalize the price text, validate, reject an
            // unchanged amend, show any forced-order notice, build the summary, then add the
            // confirmation overlay on top of this view.
            submitButton.setOnClickListener(new View.OnClickListener() {
                  public void onClick(View view) {
                        // Hide keyboard
                        Utility.getInstance().hideKeyboard();

                        // Normalize the price formatting
                        priceField.editText.setText(priceField.getFormatter().format(Utility.getInstance().parseAbbreviatedNumber(priceField.editText.getText().toString())));
                        // The stop price is normalized only when its row is visible, so a hidden
                        // stop field keeps its text untouched.
                        if (((LinearLayout)stopPriceField.getParent()).getVisibility() == View.VISIBLE) {
                              stopPriceField.editText.setText(stopPriceField.getFormatter().format(Utility.getInstance().parseAbbreviatedNumber(stopPriceField.editText.getText().toString())));
                        }

                        // Validate fields before read for data
                        boolean isValidated = validateField(passwordField)
                                && validateField(priceField.editText)
                                && validateField(qtyField.editText)
                                && validateField(stopPriceField.editText);
                        // The && chain stops at the first failure, so only one alert appears; the
                        // checks run as password, price, quantity, then stop price.
                        if (!isValidated) {
                              return;
                        }

                        // Check if anything is changed
                        if (segmentSwitch.getSelectedIndex() == 0) {
                              // Only the amend segment checks for changes. A hidden row counts as
                              // unchanged, numbers are compared as parsed Double values, and the
                              // toggle texts are compared case-insensitively. When isQtyAmendable
                              // is false, the price, currency and payment rows are hidden, so only
                              // quantity and any visible stop price decide.
                              if (Utility.getInstance().parseAbbreviatedNumber(orderDetail.getBalance()).equals(Utility.getInstance().parseAbbreviatedNumber(qtyField.editText.getText().toString())) &&
                                      (((LinearLayout) priceField.getParent()).getVisibility() == View.GONE || Utility.getInstance().parseAbbreviatedNumber(orderDetail.getOrderPrice()).equals(Utility.getInstance().parseAbbreviatedNumber(priceField.editText.getText().toString()))) &&
                                      (((LinearLayout) paymentToggle.getParent()).getVisibility() == View.GONE || paymentToggle.getText().toString().toUpperCase().equals(orderDetail.getPaymentMode().toUpperCase())) &&
                                      (((LinearLayout) ccyToggle.getParent()).getVisibility() == View.GONE || ccyToggle.getText().toString().toUpperCase().equals(orderDetail.getSettleCcy().toUpperCase())) &&
                                      (((LinearLayout) stopPriceField.getParent()).getVisibility() == View.GONE || Utility.getInstance().parseAbbreviatedNumber(orderDetail.getStopPrice()).equals(Utility.getInstance().parseAbbreviatedNumber(stopPriceField.editText.getText().toString())))) {
                                    AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("AMEND_UNCHANGED"), getResources().getString(R.string.button_ok), null, null);
                                    return;
                              }
                        }

                        // Only a notice: it does not return, so the confirmation still follows. It
                        // fires when the price changed or the quantity rose above the balance. The
                        // message depends on the force-order flag being "Y" or "N", and any other
                        // value shows nothing.
                        if (isQtyAmendable && segmentSwitch.getSelectedIndex() == 0 && orderDetail.getStockExchange().equals("SGX")) {
                              Double amendPrice = Utility.getInstance().parseAbbreviatedNumber(priceField.editText.getText().toString());
                              Double amendQty = Utility.getInstance().parseAbbreviatedNumber(qtyField.editText.getText().toString());
                              if (!amendPrice.equals(Utility.getInstance().parseAbbreviatedNumber(orderDetail.getOrderPrice())) ||
                                      amendQty > Utility.getInstance().parseAbbreviatedNumber(orderDetail.getBalance())) {
                                    if (orderDetail.getForceOrder().equals("Y")) {
                                          AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("MSG_FORCE_ORDER_Y"), getResources().getString(R.string.button_ok), null, null);
                                    } else if (orderDetail.getForceOrder().equals("N")) {
                                          AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("MSG_FORCE_ORDER_N"), getResources().getString(R.string.button_ok), null, null);
                                    }
                              }
                        }

                        // Prepare for confirmation view
                        OrderDetail checkDetail = new OrderDetail();
                        // The confirmation shows the stock as code:exchange, while the exchange is
                        // also stored on its own.
                        checkDetail.setStockCode(orderDetail.getStockCode() + ":" + orderDetail.getStockExchange());
                        checkDetail.setStockExchange(orderDetail.getStockExchange());
                        checkDetail.setActionType(orderDetail.getActionType());
                        checkDetail.setShortSell(orderDetail.getShortSell());
                        // Amend shows the edited price, formatted by the field's formatter, and
                        // the typed quantity. Currency and payment come from the toggles only when
                        // their rows are visible, otherwise from the order. Withdraw copies the
                        // original values.
                        if (segmentSwitch.getSelectedIndex() == 0) {
                              checkDetail.setOrderPrice(priceField.getFormatter().format(Utility.getInstance().parseAbbreviatedNumber(priceField.editText.getText().toString())));
                              checkDetail.setAmendedQty(qtyField.editText.getText().toString());
                              if (((ViewGroup) ccyToggle.getParent()).getVisibility() == View.VISIBLE) {
                                    checkDetail.setSettleCcy(ccyToggle.getText().toString());
                              } else {
                                    checkDetail.setSettleCcy(orderDetail.getSettleCcy());
                              }
                              if (((ViewGroup) paymentToggle.getParent()).getVisibility() == View.VISIBLE) {
                                    checkDetail.setPaymentMode(paymentToggle.getText().toString());
                              } else {
                                    checkDetail.setPaymentMode(orderDetail.getPaymentMode());
                              }

                        } else {
                              checkDetail.setOrderPrice(orderDetail.getOrderPrice());
                              checkDetail.setOrderQuantity(orderDetail.getOrderQuantity());
                              checkDetail.setSettleCcy(orderDetail.getSettleCcy());
                              checkDetail.setPaymentMode(orderDetail.getPaymentMode());
                        }

                        // Balance is copied for both segments. The trigger fields are added only
                        // in amend mode while the stop row is visible.
                        checkDetail.setBalance(orderDetail.getBalance());
                        if (((LinearLayout) stopPriceField.getParent()).getVisibility() == View.VISIBLE) {
                              if (isAmendMode) {
                                    checkDetail.setTriggerType(getResources().getString(R.string.S_STOPPRICE));
                                    checkDetail.setTriggerPrice(stopPriceField.getFormatter().format(Utility.getInstance().parseAbbreviatedNumber(stopPriceField.editText.getText().toString())));
                              }
                        }

                        // Runs when the overlay's confirm button is tapped. If
                        // orderInfoController.checkPass() fails, the overlay button is re-enabled
                        // and an empty-password alert is shown on the main handler. Otherwise the
                        // overlay is removed and the request starts.
                        View.OnClickListener checkPass = new View.OnClickListener() {
                              @Override
                              public void onClick(View button) {
                                    if (orderInfoController.checkPass()) {
                                          synchronized ("LOCK BUTTON"){
                                                // Disabling the tapped button inside the check stops
                                                // a second tap from starting a second request.
                                                if (!button.isEnabled()){
                                                      return;
                                                }else{
                                                      button.setEnabled(false);
                                                }
                                                ((ViewGroup) getView()).removeView(orderInfoController);
                                                // DR accounts skip the E2E step and pass an empty
                                                // map, which the submit methods then fill. Other
                                                // accounts fetch key material first.
                                                if (Trading.accountType == Trading.AccountType.DR){
                                                      if (segmentSwitch.getSelectedIndex() == 0) {
                                                            submitAmend(new HashMap<String, String>());
                                                      } else {
                                                            submitWithdraw(new HashMap<String, String>());
                                                      }
                                                }else{
                                                      OrderUpdateFragment.this.queryForE2ENumber();
                                                }

                                          }
                                    }else{
                                          // Posted to the main handler because it changes views
                                          // and shows a dialog.
                                          WatchListItem.getMainHandler().post(new Runnable() {
                                                @Override
                                                public void run() {
                                                      orderInfoController.findViewById(R.id.orderinfo_btn_submit).setEnabled(true);
                                                      AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("CHK_EMPTY_PASSWORD"), getResources().getString(R.string.button_ok), null, null);
                                                      orderInfoController.textFieldPwd.requestFocus();
                                                }
                                          });

                                    }
                              }
                        };

                        // Disables the tapped button and runs authenticate on the worker handler.
                        // The first runnable hides any alert, turns off useBiometric and shows the
                        // biometric error row when the app is active. The second dismisses the
                        // spinner and re-enables the button. The third marks success and
                        // continues. The fourth does nothing.
                        View.OnClickListener touchIDListener = new View.OnClickListener() {
                              @Override
                              public void onClick(View button) {
                                    synchronized ("LOCK BUTTON"){
                                          if (!button.isEnabled()){
                                                return;
                                          }else{
                                                button.setEnabled(false);
                                          }
                                          WatchListItem.getWorkerHandler().post(new Runnable() {
                                                @Override
                                                public void run() {
                                                      // Returns an error message key on failure
                                                      String result = TouchIdManagerProvider.getInstance().getManager().authenticate(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                  // The error row is shown only while WatchListItem
                                                                  // reports the app as active.
                                                                  if (WatchListItem.getInstance().getActive()) {
                                                                        if (AlertViewDialog.getInstance().isShowing()) {
                                                                              AlertViewDialog.getInstance().dismissOnUiThread();
                                                                        }
                                                                        button.setEnabled(false);
                                                                        OrderUpdateFragment.this.useBiometric = false;
                                                                        OrderUpdateFragment.this.orderInfoController.findViewById(R.id.biometric_error_container).setVisibility(View.VISIBLE);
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
                                                                  // The flag is set before queryForE2ENumber because
                                                                  // that method needs it, along with useBiometric and
                                                                  // updateSideMode, to choose the stored-token path.
                                                                  OrderUpdateFragment.this.biometricPassed = true;
                                                                  button.setEnabled(true);
                                                                  OrderUpdateFragment.this.queryForE2ENumber();
                                                            }
                                                      }, new Runnable() {
                                                            @Override
                                                            public void run() {
                                                            }
                                                      });
                                                      // A non-null result is a message key. Its alert's OK
                                                      // action dismisses the spinner and re-enables the
                                                      // button so the user can try again.
                                                      if (result != null) {
                                                            AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate(result), getResources().getString(R.string.button_ok), new Runnable() {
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
                        };

                        //show check details
                        View.OnClickListener warningMsg = null;
                        // The overlay title follows the current segment. A new controller replaces
                        // the old reference on every submit tap.
                        orderInfoController = new SLOrderInfoViewController(checkDetail, checkPass, touchIDListener, warningMsg, segmentSwitch.getSelectedIndex() == 0 ? getResources().getString(R.string.header_amend) : getResources().getString(R.string.header_withdraw));
                        ((ViewGroup) getView()).addView(orderInfoController);
                  }
            });

            //segment switch - amend / withdraw
            segmentSwitch = view.findViewById(R.id.orderupdate_segment);
            // The starting segment comes from isAmendMode, which is why callers set it before the
            // view exists.
            segmentSwitch.setSelectedIndex(isAmendMode ? 0 : 1);
            // Each segment change re-runs applySideMode, which rebuilds the form from orderDetail
            // and drops any edits.
            segmentSwitch.setListener(new SLSwitch.OnSwitchListener() {
                  @Override
                  public void onSwitch(int selectedIndex) {
                        applySideMode();
                  }
            });

            // Called once at creation so the header, button style and form match the starting
            // segment before the detail fragment is added.
            applySideMode();
            //setup details
            setupDetailView();

            //reformat prices to three decimals when the field loses focus
            priceField.editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                  // When focus leaves the field, its text is reparsed and shown with priceFormat,
                  // e.g. "7.1" becomes "7.100". Submit instead reformats with the field's own
                  // formatter.
                  @Override
                  public void onFocusChange(View view, boolean b) {
                        if (!b) {
                              priceField.editText.setText(priceFormat.format(Utility.getInstance().parseAbbreviatedNumber(priceField.editText.getText().toString())));
                        }
                  }
            });
            // Same three-decimal reformat for the stop price when it loses focus.
            stopPriceField.editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                  @Override
                  public void onFocusChange(View view, boolean b) {
                        if (!b) {
                              stopPriceField.editText.setText(priceFormat.format(Utility.getInstance().parseAbbreviatedNumber(stopPriceField.editText.getText().toString())));
                        }
                  }
            });

            // DR accounts hide the password row, and validateField also skips the password check
            // for DR.
            if (Trading.accountType == Trading.AccountType.DR) {
                  passwordField.setVisibility(View.GONE);
                  passwordContainer.setVisibility(View.GONE);
            }

            return view;
      }

      ////////////////////////////////
      // Protected / private functions
      ////////////////////////////////

      private void applySideMode() {
            // Both branches clear the password so text typed under one segment never carries over
            // to the other; setupKeyElements then rebuilds the form.
            if (segmentSwitch.getSelectedIndex() == 0) {
                  isAmendMode = true;
                  headerView.setText(getResources().getString(R.string.header_amend));
                  submitButton.setBackgroundResource(R.drawable.btn_buy);
                  passwordField.getText().clear();
            } else {
                  isAmendMode = false;
                  headerView.setText(getResources().getString(R.string.header_withdraw));
                  submitButton.setBackgroundResource(R.drawable.btn_sell);
                  passwordField.getText().clear();
            }

            setupKeyElements();
      }

      /**
       * Sets the plus/minus step to the tick size for the given price. A lookup result of -1 falls
       * back to 0.01, so a stock with no tick data steps from 1.000 to 1.010.
       */
      private void applyPriceIncrement(SLPlusMinusTextView field, String price) {
            //set up increment
            double mpCode = OrderLookup.getInstance().getTickSize(orderDetail.getStockCode(), orderDetail.getStockExchange(), price, orderDetail.getTradedCcy());
            if (mpCode == -1) {
                  field.setIncrementUnit(0.01);
            } else {
                  field.setIncrementUnit(mpCode);
            }
      }

      /**
       * Shows a spinner and requests e2eDataUrl with an empty "uid". The response becomes a
       * payload map that goes to submitAmend or submitWithdraw, chosen by the segment selected
       * when the response arrives. A parsed ServerError ends the flow after the spinner is
       * dismissed.
       */
      private void queryForE2ENumber() {
            LoadSpinnerDialog.getInstance().showMessage(LanguageManager.getInstance().translate("LOADING_E2E"));
            Map<String, String> e2eParam = new HashMap<String, String>();
            e2eParam.put("uid", "");
            HttpController.getInstance().sendRequest(Trading.e2eDataUrl, new ResponseCallback() {
                  @Override
                  protected void run(String response) {
                        LoadSpinnerDialog.getInstance().dismiss();

                        final ServerError se = ServerError.parse(response);
                        if (se != null) {
                              return;
                        }

                        try {
                              JSONObject respAry = new JSONObject(response);
                              Map<String, String> e2eMap = new HashMap<String, String>();
                              // Stored-token path, taken only when all three biometric flags are
                              // true. The stored token is encrypted with the response and the
                              // environment's public key, and a non-null result gets "tid" set to
                              // "Y".
                              if (useBiometric && updateSideMode && biometricPassed) {
                                    e2eMap = TouchIdManagerProvider.getInstance().getManager().encryptParams(TouchIdManagerProvider.getInstance().getManager().loadStoredToken(), respAry, SLEnvironment.getInstance().getPublicKey(), new Callback() {
                                          @Override
                                          public Object doCallback(Object obj) {
                                                return null;
                                          }
                                    });
                                    if (e2eMap != null) {
                                          e2eMap.put("tid", "Y");
                                    }
                              } else {
                                    // Password path. It starts from the plain "pwd" payload. If
                                    // any of CD, PK, RN, HA or SID is present and not null, the
                                    // E2EE login params are merged on top, and putAll lets them
                                    // override keys with the same name. Otherwise, if dE2EPP or
                                    // dE2EPK is present, "pwd" is set to an empty string.
                                    e2eMap.putAll(E2EPayloads.buildPlainPayload(orderInfoController.textFieldPwd.getText().toString(), "pwd", respAry));

                                    if (((respAry.has("CD") && !respAry.isNull("CD")) ||
                                            (respAry.has("PK") && !respAry.isNull("PK")) ||
                                            (respAry.has("RN") && !respAry.isNull("RN")) ||
                                            (respAry.has("HA") && !respAry.isNull("HA")) ||
                                            (respAry.has("SID") && !respAry.isNull("SID")))) {
                                          //new E2E
                                          e2eMap.putAll(E2eeRequestBuilder.buildLoginParams((orderInfoController.textFieldPwd.getText().toString()), "pwd", respAry));
                                    } else if ((respAry.has("dE2EPP") && !respAry.isNull("dE2EPP")) ||
                                            (respAry.has("dE2EPK") && !respAry.isNull("dE2EPK"))) {
                                          e2eMap.put("pwd", "");
                                    }
                              }

                              // Only the stored-token path can yield null here; the user gets the
                              // E2E failure alert and nothing is submitted.
                              if (e2eMap == null) {
                                    AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("E2E_FAILED"), getResources().getString(R.string.button_ok), null, null);
                                    return;
                              }
                              orderInfoController.findViewById(R.id.biometric_error_container).isShown();
                              // Hides the biometric error row before the request is sent.
                              orderInfoController.findViewById(R.id.biometric_error_container).setVisibility(View.GONE);

                              if (segmentSwitch.getSelectedIndex() == 0) {
                                    submitAmend(e2eMap);
                              } else {
                                    submitWithdraw(e2eMap);
                              }
                        } catch (JSONException e) {
                              // Malformed JSON in the response shows the same E2E failure alert
                              // and submits nothing.
                              AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("E2E_FAILED"), getResources().getString(R.string.button_ok), null, null);
                        }
                  }
            }, new ResponseCallback() {
                  @Override
                  protected void run(String response) {
                        // On a request failure the spinner is dismissed and the E2E failure alert
                        // shown, and the fragment stays open.
                        LoadSpinnerDialog.getInstance().dismiss();
                        AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("E2E_FAILED"), getResources().getString(R.string.button_ok), null, null);
                  }
            }, e2eParam, null, WatchListItem.getMainHandler());
      }

      /**
       * Get change code based on comparison of old (orderDetail) and new (edit texts) quantity and price
       *
       * @return change code
       * RA / IA - quantity and price changed (RA when the old total value exceeds the new one)
       * IV / RV - only quantity changed (IV when it increases)
       * IP / RP - only price changed (IP when it increases)
       * empty string when nothing changed
       */
      private String getChangeCode() {
            // Old quantity is the balance, not the full order quantity. For example, balance 1000
            // at 0.500 changed to 2000 at 0.200 gives totals 500 and 400, so "RA". Only 1000 to
            // 1500 gives "IV", and only 0.500 to 0.450 gives "RP".
            Double oldQty = Utility.getInstance().parseAbbreviatedNumber(orderDetail.getBalance());
            Double newQty = Utility.getInstance().parseAbbreviatedNumber(qtyField.editText.getText().toString());
            Double oldPrice = Utility.getInstance().parseAbbreviatedNumber(orderDetail.getOrderPrice());
            Double newPrice = Utility.getInstance().parseAbbreviatedNumber(priceField.editText.getText().toString());
            double oldTotalPrice = oldPrice * oldQty;
            double newTotalPrice = newPrice * newQty;
            boolean qtyIsChanged = !oldQty.equals(newQty);
            boolean priceIsChanged = !oldPrice.equals(newPrice);

            // Equal totals fall to "IA"; for example 1000 at 0.5 against 500 at 1.0 are both 500.
            if (qtyIsChanged && priceIsChanged) {
                  if (oldTotalPrice > newTotalPrice) {
                        return "RA"; // old total price > new total price
                  } else {
                        return "IA";
                  }
            } else if (qtyIsChanged) {
                  if (oldQty < newQty) {
                        return "IV";
                  } else {
                        return "RV";
                  }
            } else if (priceIsChanged) {
                  if (oldPrice < newPrice) {
                        return "IP";
                  } else {
                        return "RP";
                  }
            }
            return "";
      }

      /**
       * Setup view with selected amend / withdraw
       */
      private void setupKeyElements() {
            //enable amend / withdraw segment based on the order
            segmentSwitch.buttons.get(0).setEnabled(OrderLookup.getInstance().canAmendOrder(orderDetail));
            // Each segment button is enabled from the order lookups, but the selected index is not
            // changed here.
            segmentSwitch.buttons.get(1).setEnabled(OrderLookup.getInstance().canWithdrawOrder(orderDetail));

            if (segmentSwitch.getSelectedIndex() == 0) {
                  detailContainer.setVisibility(View.VISIBLE);
                  // This counter lets getCurrencyAccounts pick the accounts for the order's stock,
                  // exchange and traded currency.
                  StockCounter stockCounter = new StockCounter();
                  stockCounter.setStockCode(orderDetail.getStockCode());
                  stockCounter.setExchCode(orderDetail.getStockExchange());
                  stockCounter.setCcy(orderDetail.getTradedCcy());

                  // DR accounts check tradability by exchange only, while other accounts also pass
                  // the order's account.
                  if (Trading.accountType == Trading.AccountType.DR) {
                        isQtyAmendable = OrderLookup.getInstance().isTradable(orderDetail.getStockExchange());
                  } else {
                        isQtyAmendable = OrderLookup.getInstance().isTradableWith(orderDetail.getStockExchange(), orderDetail.getAccount());
                  }

                  // A lot size of -1 falls back to 1. With a lot size of 100 the quantity steps by
                  // 100, and validateField reads this increment as the lot size.
                  int qtyIncrement = OrderLookup.getInstance().getLotSize(orderDetail.getStockCode(), orderDetail.getStockExchange());
                  qtyIncrement = qtyIncrement == -1 ? 1 : qtyIncrement;
                  qtyField.setIncrementUnit(qtyIncrement);
                  // Quantity and price are reset from the order's balance and price each time this
                  // runs.
                  qtyField.editText.setText(Utility.getInstance().formatNumber(orderDetail.getBalance(), Utility.NumberStyle.QuantityStyle));
                  priceField.editText.setText(priceFormat.format(Utility.getInstance().parseAbbreviatedNumber(orderDetail.getOrderPrice())));

                  // The order type code drives which rows appear: the listed codes below hide the
                  // price, and "2" on a native-stop exchange shows the stop price.
                  String odrType = OrderLookup.getInstance().getOrderTypeCodeByName(orderDetail.getOrderType());
                  if (isQtyAmendable) {
                        ((LinearLayout) priceField.getParent()).setVisibility(View.VISIBLE);
                        qtyField.plusButton.setVisibility(View.VISIBLE);

                        //Settle Currency
                        List<Object> temp = OrderLookup.getInstance().getCurrencyAccounts(stockCounter, ccyList == null || ccyList.size() == 0 || ccyDropdown == null ? null : ccyList.get(ccyDropdown.getSelectedIndex()).getUserId(), !orderDetail.getActionType().equals("B") && !orderDetail.getActionType().equals(LanguageManager.getInstance().translate("T_BUY")) ? (orderDetail.getShortSell().equals("Y") ? Trading.TradeSide.ShortSell : Trading.TradeSide.Sell) : Trading.TradeSide.Buy);
                        // The lookup returns the list and a default index. The previous selection
                        // is passed in only when a list and dropdown already exist, otherwise
                        // null. The side is Buy for "B" or the translated buy label, otherwise
                        // ShortSell when shortSell is "Y", else Sell.
                        ccyList = (List<UserFlags>) temp.get(0);
                        int selectedIdx = (int) temp.get(1);

                        // The order's settle currency, matched ignoring case, overrides the
                        // default index, and the first match wins.
                        for (UserFlags ii : ccyList) {
                              if (orderDetail.getSettleCcy().toUpperCase().equals(ii.getUserId().toUpperCase())) {
                                    selectedIdx = ccyList.indexOf(ii);
                                    break;
                              }
                        }
                        String[] a1 = new String[ccyList.size()];
                        for (int ii = 0; ii < ccyList.size(); ii++) {
                              a1[ii] = ccyList.get(ii).getUserId();
                        }

                        // A new PopupSpinner is bound to the toggle on every amend setup, with the
                        // user ids as its labels.
                        ccyDropdown = new PopupSpinner(ccyToggle, a1, PopupSpinner.PopupDirection.Down);
                        ccyDropdown.setSelectedIndex(selectedIdx);

                        //Payment Mode
                        temp = OrderLookup.getInstance().getSettlementOptions(orderDetail.getStockExchange(), orderDetail.getAccount(), paymentModeList == null || paymentModeList.size() == 0 || paymentDropdown == null ? null : (String) paymentModeList.get(paymentDropdown.getSelectedIndex()).getValue(), !orderDetail.getActionType().equals("B") && !orderDetail.getActionType().equals(LanguageManager.getInstance().translate("T_BUY")) ? (orderDetail.getShortSell().equals("Y") ? Trading.TradeSide.ShortSell : Trading.TradeSide.Sell) : Trading.TradeSide.Buy);
                        // Same pattern for settlement options, with the previous payment value
                        // passed back and the order's payment mode overriding the default index.
                        paymentModeList = (List<SLMap>) temp.get(0);
                        selectedIdx = (int) temp.get(1);
                        for (SLMap ii : paymentModeList) {
                              if (ii.getValue().toString().toUpperCase().equals(orderDetail.getPaymentMode().toUpperCase())) {
                                    selectedIdx = paymentModeList.indexOf(ii);
                                    break;
                              }
                        }
                        a1 = new String[paymentModeList.size()];
                        for (int ii = 0; ii < paymentModeList.size(); ii++) {
                              a1[ii] = (String) paymentModeList.get(ii).getValue();
                        }
                        paymentDropdown = new PopupSpinner(paymentToggle, a1, PopupSpinner.PopupDirection.Down);
                        paymentDropdown.setSelectedIndex(selectedIdx);

                        paymentDropdown.setOnSelectListener(new PopupSpinner.OnSelectAction() {
                              @Override
                              public void DoAction(int index) {
                              }
                        });

                        // The currency row follows isAmendAllowed for the exchange, and the
                        // payment row follows isWithdrawAllowed.
                        if (OrderLookup.getInstance().isAmendAllowed(orderDetail.getStockExchange())) {
                              ((LinearLayout) ccyToggle.getParent()).setVisibility(View.VISIBLE);
                        } else {
                              ((LinearLayout) ccyToggle.getParent()).setVisibility(View.GONE);
                        }

                        if (OrderLookup.getInstance().isWithdrawAllowed(orderDetail.getStockExchange())) {
                              ((LinearLayout) paymentToggle.getParent()).setVisibility(View.VISIBLE);
                        } else {
                              ((LinearLayout) paymentToggle.getParent()).setVisibility(View.GONE);
                        }

                        // For these order type codes the price row is hidden. The unchanged check
                        // then ignores price, and submitAmend sends "0.0". Other types get a
                        // tick-size step from the order's price.
                        if (odrType.equals("1") || odrType.equals("9") || odrType.equals("5") ||
                                odrType.equals("1_12") || odrType.equals("9_12") || odrType.equals("1_10") ||
                                odrType.equals("9_10") || odrType.equals("7")) { // these order types hide the price field
                              ((LinearLayout) priceField.getParent()).setVisibility(View.GONE);
                        } else {
                              ((LinearLayout) priceField.getParent()).setVisibility(View.VISIBLE);
                              applyPriceIncrement(priceField, orderDetail.getOrderPrice());
                        }
                  } else {
                        ((LinearLayout) priceField.getParent()).setVisibility(View.GONE);
                        // With the plus button hidden, the quantity can still be typed, but
                        // validateField rejects anything above the balance.
                        qtyField.plusButton.setVisibility(View.GONE);
                        ((LinearLayout) ccyToggle.getParent()).setVisibility(View.GONE);
                        ((LinearLayout) paymentToggle.getParent()).setVisibility(View.GONE);
                  }

                  //stop prices
                  if ((SLEnvironment.getInstance().getUserSettings().getNativeStopExchanges().contains(orderDetail.getStockExchange())) && odrType.equalsIgnoreCase("2")) {
                        ((LinearLayout) stopPriceField.getParent()).setVisibility(View.VISIBLE);
                        // The stop row is shown only for exchanges in the native stop list with
                        // order type "2". It is filled from the order's stop price and stepped by
                        // that price's tick size.
                        stopPriceField.editText.setText(stopPriceField.getFormatter().format(Utility.getInstance().parseAbbreviatedNumber(orderDetail.getStopPrice())));
                        applyPriceIncrement(stopPriceField, orderDetail.getStopPrice());
                  } else {
                        ((LinearLayout) stopPriceField.getParent()).setVisibility(View.GONE);
                  }
            } else {
                  // In withdraw mode the whole detail block is hidden, so the field checks pass
                  // without looking at values.
                  detailContainer.setVisibility(View.GONE);
            }
      }

      /**
       * Works out the order's side code the same way as the currency lookup and reports whether
       * the exchange's MarketInfo positions list contains it.
       */
      private Boolean requiresLotSize() {
            // Check whether lot size value is needed
            String actionKey = (orderDetail.getActionType().equals("B") || orderDetail.getActionType().equals(LanguageManager.getInstance().translate("T_BUY")) ? (Trading.TradeSide.Buy) : (orderDetail.getShortSell().equals("Y") ? Trading.TradeSide.ShortSell : Trading.TradeSide.Sell)).getCode();
            return (Utility.getInstance().listContains(actionKey,
                    ((MarketInfo) SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().get(orderDetail.getStockExchange()))
                                    .getPositions())
            );
      }

      /**
       * Picks its rule by comparing the EditText reference to each known field; a field that
       * matches no rule, or whose row is hidden, returns true. Prices must be above zero, or the
       * text is set to "0". Stop price must be above the limit for non-buys and below it for "B",
       * ignoring case. A sell at limit 1.000 with stop 1.000 is rejected.
       */
      private boolean validateField(EditText field) {
            //price error
            if ((field == priceField.editText && ((LinearLayout) priceField.getParent()).getVisibility() == View.VISIBLE) ||
                    (field == stopPriceField.editText && ((LinearLayout) stopPriceField.getParent()).getVisibility() == View.VISIBLE)) {
                  if (detailContainer.getVisibility() == View.VISIBLE) {
                        Double thisPrice = Utility.getInstance().parseAbbreviatedNumber(field.getText().toString());
                        if (thisPrice <= 0) {
                              field.setText("0");
                              AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("PRICE_INVALID"), getResources().getString(R.string.button_ok), null, null);
                              return false;
                        } else {
                              // stop price must be above the limit price for sells and below it for buys
                              if (field == stopPriceField.editText) {
                                    if (!orderDetail.getActionType().equalsIgnoreCase("B")) {
                                          if (Utility.getInstance().parseAbbreviatedNumber(stopPriceField.editText.getText().toString()) <= Utility.getInstance().parseAbbreviatedNumber(priceField.editText.getText().toString())) {
                                                AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("MSG_LIMIT_GTE_STOP_PRICE"), getResources().getString(R.string.button_ok), null, null);
                                                return false;
                                          }
                                    } else {
                                          if (Utility.getInstance().parseAbbreviatedNumber(stopPriceField.editText.getText().toString()) >= Utility.getInstance().parseAbbreviatedNumber(priceField.editText.getText().toString())) {
                                                AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("MSG_STOP_GTE_LIMIT_PRICE"), getResources().getString(R.string.button_ok), null, null);
                                                return false;
                                          }
                                    }
                              }
                        }
                  }
            } else if ((field == qtyField.editText) && ((LinearLayout) qtyField.getParent()).getVisibility() == View.VISIBLE) {
                  //qty error
                  if (detailContainer.getVisibility() == View.VISIBLE) {
                        // Each quantity failure restores the text to the order balance before
                        // alerting.
                        Double thisQty = Utility.getInstance().parseAbbreviatedNumber(field.getText().toString());

                        //if new qty is 0 => alert message
                        if (thisQty <= 0) {
                              field.setText(Utility.getInstance().formatNumber(orderDetail.getBalance(), Utility.NumberStyle.QuantityStyle));
                              AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("QTY_INVALID"), getResources().getString(R.string.button_ok), null, null);

                              return false;
                        }

                        //lot size
                        int lotSize = (int) qtyField.getIncrementUnit();

                        // The lot size is the quantity field's increment cast to int. With lot 100
                        // and quantity 150, 150 % 100 is 50, so it is rejected with "xxx" replaced
                        // by "100".
                        if (requiresLotSize() && (thisQty % lotSize) != 0) {
                              field.setText(Utility.getInstance().formatNumber(orderDetail.getBalance(), Utility.NumberStyle.QuantityStyle));
                              AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("LOT_SIZE_INVALID").replace("xxx", String.valueOf(lotSize)), getResources().getString(R.string.button_ok), null, null);
                              return false;
                        }

                        // Non-amendable orders may only keep or lower the quantity.
                        if (!isQtyAmendable) {
                              if (Utility.getInstance().parseAbbreviatedNumber(qtyField.editText.getText().toString()) > Utility.getInstance().parseAbbreviatedNumber(orderDetail.getBalance())) { //按加號/打錯數字，就會有此問題
                                    field.setText(Utility.getInstance().formatNumber(orderDetail.getBalance(), Utility.NumberStyle.QuantityStyle));
                                    AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("NEW_QTY_IS_INVALID"), getResources().getString(R.string.button_ok), null, null);
                                    return false;
                              }
                        }
                  }
            } else if ((field == passwordField) && (Trading.accountType != Trading.AccountType.DR) && (passwordField.getVisibility() != View.GONE)) {
                  // Checked only for non-DR accounts with the field shown, and only for empty
                  // text.
                  if (field.getText().length() == 0) {
                        AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("CHK_EMPTY_PASSWORD"), getResources().getString(R.string.button_ok), null, null);
                        return false;
                  }
            }

            return true;
      }

      private void submitAmend(
              Map<String, String> paramsMap
      ) {
            // Uses the detail controller's first order when it has one, so the request carries
            // that entry's reference and quantities.
            if (detailController.orderDetailList.size() > 0) {
                  setOrderDetail(detailController.orderDetailList.get(0));
            }
            // Fills the caller's map, which is either empty for DR or holds the E2E fields, so
            // both sets go out in one request.
            paramsMap.put("rtype", "xml");
            paramsMap.put("src", SLEnvironment.getInstance().getOrderSource());
            // DR accounts send the order's client pid; other accounts send the logged-in user id.
            paramsMap.put("pid", Trading.accountType == Trading.AccountType.DR ? orderDetail.getClientPid() : SLEnvironment.getInstance().getUserSettings().getUserId());
            paramsMap.put("acct", orderDetail.getAccount());
            paramsMap.put("ttype", "amend");
            paramsMap.put("ref_num", orderDetail.getRefNumber());
            // Amend sends only the first character of the action type as "side", while withdraw
            // sends the whole value.
            paramsMap.put("side", orderDetail.getActionType().substring(0, 1));
            paramsMap.put("xchg", orderDetail.getStockExchange());
            paramsMap.put("stock", orderDetail.getStockCode());
            paramsMap.put("otype", OrderLookup.getInstance().getOrderTypeCodeByName(orderDetail.getOrderType()));
            paramsMap.put("at", getChangeCode());   // Change code
            paramsMap.put("qtyDn", orderDetail.getDoneQuantity());
            paramsMap.put("uiQty", orderDetail.getUiQty());
            // The new quantity is sent as a whole number by truncating the parsed value with
            // longValue.
            paramsMap.put("qty", Long.toString(Utility.getInstance().parseAbbreviatedNumber(qtyField.editText.getText().toString()).longValue()));  // New qty
            paramsMap.put("pQty", orderDetail.getOrderQuantity());

            paramsMap.put("balance", orderDetail.getBalance());

            //amended stop price
            if ((((LinearLayout) stopPriceField.getParent()).getVisibility() == View.VISIBLE) && isAmendMode) {
                  // The edited stop price is sent only when the stop row is visible in amend mode;
                  // otherwise the order's stop price is sent.
                  paramsMap.put("sprice", stopPriceField.getFormatter().format(Utility.getInstance().parseAbbreviatedNumber(stopPriceField.editText.getText().toString()).doubleValue()));
            } else {
                  paramsMap.put("sprice", orderDetail.getStopPrice());    // Trigger price
            }

            // The current and balance quantities are added only when logging is not disabled.
            if (!Trading.isLoggingDisabled) {
                  paramsMap.put("curQty", orderDetail.getOrderQuantity()); // Current quantity
                  paramsMap.put("balQty", orderDetail.getBalance()); // Balance quantity
            }

            // Price is first taken from the field. For amendable orders it is overwritten, and a
            // hidden price row sends "0.0". For non-amendable orders the field still holds the
            // order's own price from setup.
            paramsMap.put("price", priceField.getFormatter().format(Utility.getInstance().parseAbbreviatedNumber(priceField.editText.getText().toString()).doubleValue()));
            if (isQtyAmendable) {
                  if (((LinearLayout) priceField.getParent()).getVisibility() == View.GONE) {
                        paramsMap.put("price", "0.0");
                  } else {
                        paramsMap.put("price", priceField.getFormatter().format(Utility.getInstance().parseAbbreviatedNumber(priceField.editText.getText().toString()).doubleValue()));
                  }
                  // Currency and pay are added only for visible rows, and "pay" sends the selected
                  // entry's id rather than its shown value.
                  if (((LinearLayout) ccyToggle.getParent()).getVisibility() == View.VISIBLE) {
                        paramsMap.put("currency", ccyToggle.getText().toString());
                  }
                  if (((LinearLayout) paymentToggle.getParent()).getVisibility() == View.VISIBLE) {
                        paramsMap.put("pay", (String) paymentModeList.get(paymentDropdown.getSelectedIndex()).getId());
                  }
            }

            try {
                  // Any exception while reading the language id falls back to the fixed default.
                  paramsMap.put("langID", SLEnvironment.getInstance().getCurrentLanguageApiID());
            } catch (Exception e) {
                  paramsMap.put("langID", "en_US_ISO-8859-1");
            }

            LoadSpinnerDialog.getInstance().showMessage(LanguageManager.getInstance().translate("LOADING_ORDER_UPDATE"));
            HttpController.getInstance().sendRequest(Trading.orderServletUrl, new ResponseCallback() {
                  @Override
                  protected void run(String response) {
                        LoadSpinnerDialog.getInstance().dismiss();

                        String msg;
                        String ao = "";
                        // Newlines are removed first so splitting on "><" yields one tag per
                        // fragment.
                        response = response.replace("\n", "");

                        final ServerError se = ServerError.parse(response);
                        if (se != null) {
                              return;
                        }

                        {
                              // "<D>" marks a success reply, and only AO and MSG are kept from its
                              // tags. A reply without it leaves both empty, so no alert appears,
                              // yet the fragment still closes and the refresh is sent.
                              if (response.contains("<D>")) {        //Success

                                    msg = "";

                                    String[] components = response.split("><");
                                    for (String comp : components) {
                                          NameValue nv = NameValue.parse(comp);
                                          if (nv.name.equals("AO")) {
                                                ao = nv.value;
                                          } else if (nv.name.equals("MSG")) {
                                                msg = nv.value;
                                          } else if (nv.name.equals("AC")) {
                                          } else if (nv.name.equals("QTY")) {
                                          }
                                    }
                              } else {
                                    msg = "";
                              }

                              //alert the user about the confirmation
                              if (!(ao.length() == 0 && msg.length() == 0)) {
                                    // MSG is shown as it is when present; otherwise AO is
                                    // translated as a message key.
                                    AlertViewDialog.getInstance().showCenterButton(msg.length() == 0 ? LanguageManager.getInstance().translate(ao) : msg, getResources().getString(R.string.button_ok), null, null);

                              }

                              // Closes this view and sends the local refresh broadcast so
                              // receivers registered for that action can reload orders.
                              removeFromFragment();
                              LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(new Intent("com.gartador.stocktrader.mobile.islorder.refresh"));
                        }
                  }
            }, new ResponseCallback() {
                  @Override
                  protected void run(String response) {
                        // On failure only the spinner is dismissed, and the form stays open for
                        // another try.
                        LoadSpinnerDialog.getInstance().dismiss();
                  }
            }, paramsMap, null, WatchListItem.getMainHandler());
      }

      /**
       * Sends only the identifying fields plus "ttype" withdraw, with no quantity, price or change
       * code. Unlike submitAmend, it does not first take the detail controller's order.
       */
      protected void submitWithdraw(
              Map<String, String> paramsMap
      ) {
            paramsMap.put("rtype", "xml");
            paramsMap.put("src", SLEnvironment.getInstance().getOrderSource());
            paramsMap.put("pid", Trading.accountType == Trading.AccountType.DR ? orderDetail.getClientPid() : SLEnvironment.getInstance().getUserSettings().getUserId());
            paramsMap.put("acct", orderDetail.getAccount());
            paramsMap.put("ttype", "withdraw");
            paramsMap.put("ref_num", orderDetail.getRefNumber());
            paramsMap.put("side", orderDetail.getActionType());
            paramsMap.put("xchg", orderDetail.getStockExchange());
            paramsMap.put("stock", orderDetail.getStockCode());

            try {
                  paramsMap.put("langID", SLEnvironment.getInstance().getCurrentLanguageApiID());
            } catch (Exception e) {
                  paramsMap.put("langID", "en_US_ISO-8859-1");
            }

            LoadSpinnerDialog.getInstance().showMessage(LanguageManager.getInstance().translate("LOADING_ORDER_UPDATE"));
            HttpController.getInstance().sendRequest(Trading.orderServletUrl, new ResponseCallback() {
                  @Override
                  protected void run(String response) {
                        LoadSpinnerDialog.getInstance().dismiss();

                        String msg;
                        String wo = "";
                        response = response.replace("\n", "");

                        final ServerError se = ServerError.parse(response);
                        if (se != null) {
                              return;
                        }

                        {
                              // Same reply handling as amend, but the confirmation key is WO.
                              if (response.contains("<D>")) {        //Success

                                    msg = "";

                                    String[] components = response.split("><");
                                    for (String comp : components) {
                                          NameValue nv = NameValue.parse(comp);
                                          if (nv.name.equals("WO")) {
                                                wo = nv.value;
                                          } else if (nv.name.equals("MSG")) {
                                                msg = nv.value;
                                          } else if (nv.name.equals("AC")) {
                                          } else if (nv.name.equals("QTY")) {
                                          }
                                    }
                              } else {
                                    msg = "";
                              }

                              //alert the user about the confirmation
                              if (!(wo.length() == 0 && msg.length() == 0)) {
                                    AlertViewDialog.getInstance().showCenterButton(msg.length() == 0 ? LanguageManager.getInstance().translate(wo) : msg, getResources().getString(R.string.button_ok), null, null);
                              }

                              removeFromFragment();
                              LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(new Intent("com.gartador.stocktrader.mobile.islorder.refresh"));
                        }
                  }
            }, new ResponseCallback() {
                  @Override
                  protected void run(String response) {
                        LoadSpinnerDialog.getInstance().dismiss();
                  }
            }, paramsMap, null, WatchListItem.getMainHandler());
      }

      /**
       * Swaps in a new order but refreshes only the stop field. Its text is replaced only when it
       * currently parses to 0, so a typed stop price is kept, and its tick step is recomputed.
       */
      public void refreshWithOrder(OrderDetail orderDetail) {
            this.orderDetail = orderDetail;
            if (((LinearLayout) stopPriceField.getParent()).getVisibility() == View.VISIBLE) {
                  if (Utility.getInstance().parseAbbreviatedNumber(stopPriceField.editText.getText().toString()) == 0) {
                        stopPriceField.editText.setText(stopPriceField.getFormatter().format(Utility.getInstance().parseAbbreviatedNumber(orderDetail.getStopPrice())));
                  }
                  applyPriceIncrement(stopPriceField, orderDetail.getStopPrice());
            }
      }

      /**
       * Adds the order detail as a child fragment inside the orderupdate_detail container, handing
       * it a new OrderDetail built from orderDetail.
       */
      protected void setupDetailView() {
            detailController = new SLOrderDetailViewController();
            //no amend button inside the order update view; this fragment is the amend view delegate
            detailController.showAmend = false;
            detailController.amendViewDelegate = this;

            detailController.updateInfoWithOrder(new OrderDetail(orderDetail));

            getChildFragmentManager().beginTransaction().add(R.id.orderupdate_detail, detailController).commit();
      }

      /**
       * Callers set the order here before the view is created, and submitAmend also uses it.
       */
      public void setOrderDetail(OrderDetail orderDetail) {
            this.orderDetail = orderDetail;
      }

      @Override
      public boolean onBackPressed() {
            // An open confirmation overlay is dismissed first; otherwise the keyboard is hidden
            // and the fragment is removed. The back press is always reported as handled.
            if (orderInfoController != null && orderInfoController.isShown) {
                  orderInfoController.dismiss();
                  return true;
            }

            Utility.getInstance().hideKeyboard();
            removeFromFragment();
            return true;
      }

}
