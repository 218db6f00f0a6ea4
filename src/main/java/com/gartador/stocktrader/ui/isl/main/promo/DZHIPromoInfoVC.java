/*
 * Shows a promotion dialog fragment whose texts are stored by prepareAndShowPromo and written into
 * the header and message views on the next onResume, posted to the main handler. The Redeem,
 * Cancel and stop-showing controls report the user's choice to the PromotionInfoDelegate given
 * through setDelegate, then dismiss the view on the activity's UI thread. Dismissal clears the
 * texts, unticks the stop-showing box and removes the fragment. The isShowing flag stops a later
 * onResume from refilling the views while the dialog is up.
 */
package com.gartador.stocktrader.ui.isl.main.promo;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.gartador.stocktrader.ui.utils.AlertViewDialog;
import com.gartador.stocktrader.ui.utils.WebPopupView;

import app.ui.table.BaseFragment;
import app.core.WatchListItem;
import app.core.Trading;

import org.apache.commons.lang3.StringEscapeUtils;

import sg.com.utrade.androidapp.R;

public class DZHIPromoInfoVC extends BaseFragment {

    /**
     * Receives the dialog's outcome; setDelegate must have been called before Cancel or Redeem is
     * tapped, because both paths call the delegate directly.
     */
    public interface PromotionInfoDelegate {

        /**
         * dontShowAgain carries the tick box state at the moment Cancel is tapped.
         */
        public void didCancelRedemption(String productID, boolean dontShowAgain);

        public void didProceedToRedeem(String productID);
        }

    /**
     * Set once onResume has filled the views and cleared by the dismiss runnable; while true, a
     * later onResume leaves the texts as they are.
     */
    private boolean isShowing = false;

    private PromotionInfoDelegate delegate;

    private TextView textViewHeader;
    private TextView textViewMessage;
    private TextView textViewTC;
    private ImageView chkBoxStopPromo;
    private Button buttonRedeem;
    private Button buttonCancel;
    private LinearLayout layoutStopPromo;

    /**
     * Changed only by the layoutStopPromo click listener, which also swaps the tick image.
     */
    private boolean stopPromoChecked = false;

    private String productID;
    private String productName;
    private String message;
    private String term;

    public DZHIPromoInfoVC() {
        super();
        TAG = "Promotion View";
    }

    /**
     * Unticking goes through performClick so the flag and the tick image change together through
     * the same listener.
     */
    private void resetPromotionView() {
        if (stopPromoChecked) {
            layoutStopPromo.performClick();
        }
        textViewHeader.setText("");
        textViewMessage.setText("");
    }

    /**
     * Posts the dismissal to the UI thread, so it can be called from any thread, such as an
     * alert's button callback.
     */
    public void dismissPromotionView() {
        WatchListItem.getInstance().getActivity().runOnUiThread(runnableDismiss);
    }

    private Runnable runnableDismiss = new Runnable() {
        @Override
        public void run() {
            isShowing = false;
            resetPromotionView();
            removeFromFragment();
        }
    };

    public boolean isShowing() {
        return isShowing;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Set before the base onCreateView so the view it returns holds the promotion ids looked
        // up below.
        layoutID	= R.layout.dialog_promotion;

        View view = super.onCreateView(inflater, container, savedInstanceState);

        textViewHeader = view.findViewById(R.id.promotion_header);
        textViewMessage = view.findViewById(R.id.promotion_textFieldAlertMessage);
        // Lets a long message scroll inside its TextView.
        textViewMessage.setMovementMethod(new ScrollingMovementMethod());

        chkBoxStopPromo = view.findViewById(R.id.chkbox_promotion);
        layoutStopPromo = view.findViewById(R.id.layout_stopshow_promotion);

        textViewTC = view.findViewById(R.id.promotion_tc);

        buttonRedeem = view.findViewById(R.id.promotion_redeem);
        buttonCancel = view.findViewById(R.id.promotion_cancel);

        buttonRedeem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the cache is off and the terms are non-blank, the terms appear in an alert
                // and redemption happens only from its OK button; otherwise redemption runs at
                // once. Example: a term of two spaces trims to length 0, so Redeem goes straight
                // through.
                if (!Trading.isCacheEnabled && term != null && term.trim().length() > 0) {
                    AlertViewDialog.getInstance().showCenterButton(term, "OK", new Runnable() {
                        @Override
                        public void run() {
                            AlertViewDialog.getInstance().dismissOnUiThread();
                            redeemPromo();
                        }
                    }, null);
                } else {
                    redeemPromo();
                }
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports the tick state before dismissing, because the dismissal resets
                // stopPromoChecked to false.
                delegate.didCancelRedemption(productID, stopPromoChecked);
                dismissPromotionView();
            }
        });

        layoutStopPromo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (stopPromoChecked) {
                    stopPromoChecked = false;
                    chkBoxStopPromo.setImageResource(R.drawable.tick_unselected);
                } else {
                    stopPromoChecked = true;
                    chkBoxStopPromo.setImageResource(R.drawable.tick_selected);
                }
            }
        });

        textViewTC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Newlines in the terms become HTML line breaks for the web popup, which is added
                // on top of the activity's layout_main container.
                final WebPopupView webPopupView = new WebPopupView(
                        term.replace("\n", "<br>"),
                        "Terms & Conditions");
                ViewGroup root = WatchListItem.getInstance().getActivity().findViewById(R.id.layout_main);
                root.addView(webPopupView);
            }
        });

        return view;
    }

    @Override
    public void onResume() {

        super.onResume();

        // Update to UI
        WatchListItem.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!isShowing()) {
                    resetPromotionView();

                    // Server text carries the two-character sequence backslash-n, which is turned
                    // into real newlines; the message is HTML-unescaped first, so &amp; in it
                    // shows as &.
                    textViewHeader.setText(productName.replace("\\n", "\n"));
                    textViewMessage.setText(StringEscapeUtils.unescapeHtml4(message).replace("\\n", "\n"));

                    // The terms link is shown only when the cache is on and the terms are
                    // non-blank, the opposite case to the alert on Redeem, so non-blank terms are
                    // reached one way or the other.
                    if (Trading.isCacheEnabled && term != null && term.trim().length() > 0) {
                        textViewTC.setVisibility(View.VISIBLE);
                    } else {
                        textViewTC.setVisibility(View.GONE);
                    }

                    isShowing = true;
                }
            }
        });
    }


    /**
     * Only stores the values; the views are filled in the next onResume, and only if the dialog is
     * not already showing.
     */
    public void prepareAndShowPromo(final String productID, final String productName,
                                    final String message, final String term) {
        this.productName = productName;
        this.message = message;
        this.term = term;
        this.productID = productID;
    }

    /**
     * Notifies the delegate with the stored product ID, then dismisses; reached from the Redeem
     * button directly or from the terms alert's OK.
     */
    public void redeemPromo() {
        delegate.didProceedToRedeem(productID);
        dismissPromotionView();
    }

    public void setDelegate(PromotionInfoDelegate delegate) {
        this.delegate = delegate;
    }
}
