/*
 * Shows a modal message dialog with either one centred button or a left and right pair, plus an
 * optional checkbox row, reused app-wide through getInstance. Each show method moves to the
 * activity's UI thread and calls show() so that onCreate has bound the views. It then clears the
 * previous alert with reset, stores each button's action and handler, and renders the HTML message
 * in updateMessage or updateMessageWithTitle. A button tap disables that button and posts its
 * action to its handler. The default action goes back to the UI thread, resets and dismisses,
 * while back presses and outside touches leave the dialog open.
 */
package com.gartador.stocktrader.ui.utils;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.apache.commons.lang3.StringEscapeUtils;

import app.core.WatchListItem;
import app.core.Utility;
import app.network.ResponseCallback;
import sg.com.utrade.androidapp.R;

/**
 * Single app-wide alert dialog. It is bound to the activity that WatchListItem holds when it is
 * first built. Every show method does nothing while an alert is already visible, so only one alert
 * appears at a time.
 */
public class AlertViewDialog extends Dialog {

    /**
     * Default action for any button given a null runnable. It is posted to that button's handler,
     * which may not run on the UI thread, so it closes the dialog through dismissOnUiThread rather
     * than dismissing directly.
     */
    private Runnable dismissAction = new Runnable() {
        @Override
        public void run() {
            dismissOnUiThread();
        }
    };
    /**
     * Per-button handler and action pairs filled by the show methods. A click posts the action to
     * the matching handler, so the action runs later on that handler's thread, not inside the
     * click.
     */
    private Handler leftHandler;
    private Handler rightHandler;
    private Handler centerHandler;
    private Handler checkboxHandler;
    private Runnable leftAction;
    private Runnable rightAction;
    private Runnable centerAction;
    /**
     * Given the new ticked state on each checkbox tap, then posted through checkboxHandler.
     */
    private ResponseCallback checkboxCallback;
    private Button leftButton;
    private Button rightButton;
    private Button centerButton;
    private TextView messageView;
    private TextView titleView;
    /**
     * Holds the caller's raw text until updateMessage overwrites it with the unescaped,
     * list-converted markup it renders.
     */
    private String message;
    private String title;
    /**
     * The dialog keeps the context of the activity it was built with. After release(), the next
     * getInstance() builds one for the activity WatchListItem holds then.
     */
    private static AlertViewDialog instance = null;
    /**
     * Chooses which buttons updateMessage makes visible; any value other than the two constants
     * below leaves every button hidden after reset.
     */
    private int buttonMode;
    private static final int CENTER_BUTTON_MODE = 1;
    private static final int TWO_BUTTON_MODE = 2;
    private LinearLayout checkboxLayout;
    private ImageView checkboxImage;
    private TextView checkboxText;
    private boolean checkboxChecked = false;

    // Singleton
    private AlertViewDialog(Activity activity) {
        super(activity);
    }

    /**
     * Builds the dialog lazily on the first call; synchronized so threads racing on that first
     * call get the same instance.
     */
    synchronized public static AlertViewDialog getInstance() {
        if (instance == null) {
            instance = new AlertViewDialog(WatchListItem.getInstance().getActivity());
        }
        return instance;
    }

    // Private helper functions
    private void reset() {
        // Everything hidden and nullified
        centerHandler = null;
        leftHandler = null;
        rightHandler = null;
        checkboxHandler = null;
        centerAction = null;
        leftAction = null;
        rightAction = null;
        checkboxCallback = null;
        message = "";
        messageView.setText("");
        titleView.setVisibility(View.GONE);
        centerButton.setVisibility(View.INVISIBLE);
        leftButton.setVisibility(View.INVISIBLE);
        rightButton.setVisibility(View.INVISIBLE);
        checkboxLayout.setVisibility(View.GONE);
        // The tick image is swapped back only when it was ticked, so every alert starts with the
        // checkbox unticked.
        if (checkboxChecked) {
            checkboxChecked = false;
            checkboxImage.setImageResource(R.drawable.tick_unselected);
        }
    }

    /**
     * Clears the alert's actions, text and checkbox state, then dismisses; dismissOnUiThread runs
     * it on the UI thread.
     */
    private Runnable resetAndDismiss = new Runnable() {
        @Override
        public void run() {
            reset();
            AlertViewDialog.this.dismiss();
        }
    };

    /**
     * Only drops the static reference and does not dismiss a dialog that is showing; the next
     * getInstance builds a new dialog.
     */
    synchronized public static void release() {
        instance = null;
    }

    /**
     * Unescapes HTML entities first so markup passed in escaped form, such as &lt;b&gt;, is parsed
     * as a tag, then runs Utility.convertHtmlLists before Html.fromHtml renders it with a
     * ListTagHandler, using the flag overload from API 24 up and the older one below.
     */
    private void updateMessage() {
        // set text
        message = Utility.convertHtmlLists(StringEscapeUtils.unescapeHtml4(message));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            messageView.setText(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY, null,new ListTagHandler()));
        } else {
            messageView.setText(Html.fromHtml(message, null, new ListTagHandler()));
        }
        // enable button clicks
        leftButton.setEnabled(true);
        // Re-enables buttons that a click on the previous alert disabled; all three are enabled,
        // but only the ones made visible below can be tapped.
        centerButton.setEnabled(true);
        rightButton.setEnabled(true);
        // activate buttons
        switch (buttonMode) {
            case CENTER_BUTTON_MODE:
                centerButton.setVisibility(View.VISIBLE);
                break;
            case TWO_BUTTON_MODE:
                leftButton.setVisibility(View.VISIBLE);
                rightButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Same rendering as updateMessage, but also shows the title, which is only entity-unescaped
     * and set as plain text, not parsed as HTML.
     */
    private void updateMessageWithTitle() {
        // set text
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(StringEscapeUtils.unescapeHtml4(title));
        message = Utility.convertHtmlLists(StringEscapeUtils.unescapeHtml4(message));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            messageView.setText(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY, null,new ListTagHandler()));
        } else {
            messageView.setText(Html.fromHtml(message, null, new ListTagHandler()));
        }
        // enable button clicks
        leftButton.setEnabled(true);
        centerButton.setEnabled(true);
        rightButton.setEnabled(true);
        // activate buttons
        switch (buttonMode) {
            case CENTER_BUTTON_MODE:
                centerButton.setVisibility(View.VISIBLE);
                break;
            case TWO_BUTTON_MODE:
                leftButton.setVisibility(View.VISIBLE);
                rightButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Callable from any thread: the reset and dismiss are handed to the current activity's UI
     * thread.
     */
    public void dismissOnUiThread() {
        WatchListItem.getInstance().getActivity().runOnUiThread(resetAndDismiss);
    }

    // Loads single button alert. Can be called from Main Thread and other Threads
    // Defaults to just dismissing on center button press
    public void showCenterButton(final String message, final String buttonTitle, final Runnable runnable, final Handler handler) {
        // Everything below touches views, so it runs on the UI thread; a request that arrives
        // while an alert is visible is dropped, not queued.
        WatchListItem.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isShowing()) {
                    // show() comes before reset() because the first show() runs onCreate, which
                    // binds the views that reset() writes to.
                    show();
                    // Reset first
                    reset();
                    // Setup properties
                    buttonMode = CENTER_BUTTON_MODE;
                    AlertViewDialog.this.message = message;
                    // A null handler posts to WatchListItem's main handler. A null runnable just
                    // closes the alert. A custom runnable is only posted, so it must close the
                    // alert itself, for example through dismissOnUiThread.
                    centerHandler = handler == null ? WatchListItem.getInstance().getMainHandler() : handler;
                    centerAction = runnable == null ? dismissAction : runnable;
                    centerButton.setText(buttonTitle);
                    updateMessage();
                }
            }
        });
    }

    /**
     * Same flow as showCenterButton with a title line added; a null runnable or handler falls back
     * the same way.
     */
    public void showWithTitle(final String message, final String title, final String buttonTitle, final Runnable runnable, final Handler handler) {
        WatchListItem.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isShowing()) {
                    show();
                    // Reset first
                    reset();
                    // Setup properties
                    buttonMode = CENTER_BUTTON_MODE;
                    AlertViewDialog.this.message = message;
                    AlertViewDialog.this.title = title;
                    centerHandler = handler == null ? WatchListItem.getInstance().getMainHandler() : handler;
                    centerAction = runnable == null ? dismissAction : runnable;
                    centerButton.setText(buttonTitle);
                    updateMessageWithTitle();
                }
            }
        });
    }


    // Loads two button alert (left button first then right button). Can be called from Main Thread and other Threads
    public void showTwoButtons(final String message, final String leftTitle, final Runnable leftRunnable, final Handler leftHandler,
                               final String rightTitle, final Runnable rightRunnable, final Handler rightHandler) {

        // Same UI-thread hop and visible-alert check as the single-button form; each side gets its
        // own handler and action with the same null fallbacks.
        WatchListItem.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isShowing()) {
                    show();
                    // Reset first
                    reset();
                    // Setup properties
                    buttonMode = TWO_BUTTON_MODE;
                    AlertViewDialog.this.message = message;
                    AlertViewDialog.this.rightHandler = rightHandler == null ? WatchListItem.getInstance().getMainHandler() : rightHandler;
                    AlertViewDialog.this.rightAction = rightRunnable == null ? dismissAction : rightRunnable;
                    rightButton.setText(rightTitle);
                    AlertViewDialog.this.leftHandler = leftHandler == null ? WatchListItem.getInstance().getMainHandler() : leftHandler;
                    AlertViewDialog.this.leftAction = leftRunnable == null ? dismissAction : leftRunnable;
                    leftButton.setText(leftTitle);
                    updateMessage();
                }
            }
        });

    }

    // Two button alert with an optional checkbox layout
    public void showTwoButtonsWithCheckbox(final String message, final String leftTitle, final Runnable leftRunnable, final Handler leftHandler,
                               final String rightTitle, final Runnable rightRunnable, final Handler rightHandler, final boolean showCheckbox,
                                           final String checkboxStr, final ResponseCallback callback, final Handler checkboxHandler) {

        // Adds a checkbox row to the two-button form. The checkbox handler falls back to the main
        // handler like the buttons do, while a null callback leaves checkboxCallback at the null
        // that reset() set.
        WatchListItem.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isShowing()) {
                    show();
                    // Reset first
                    reset();
                    // Setup properties
                    buttonMode = TWO_BUTTON_MODE;
                    AlertViewDialog.this.message = message;
                    AlertViewDialog.this.rightHandler = rightHandler == null ? WatchListItem.getInstance().getMainHandler() : rightHandler;
                    AlertViewDialog.this.rightAction = rightRunnable == null ? dismissAction : rightRunnable;
                    rightButton.setText(rightTitle);
                    AlertViewDialog.this.leftHandler = leftHandler == null ? WatchListItem.getInstance().getMainHandler() : leftHandler;
                    AlertViewDialog.this.leftAction = leftRunnable == null ? dismissAction : leftRunnable;
                    leftButton.setText(leftTitle);

                    AlertViewDialog.this.checkboxHandler = checkboxHandler == null ? WatchListItem.getInstance().getMainHandler() : checkboxHandler;
                    if (callback != null) {
                        checkboxCallback = callback;
                    }
                    // With showCheckbox false the row stays hidden from reset(), and checkboxStr
                    // is not applied.
                    if (showCheckbox) {
                        checkboxLayout.setVisibility(View.VISIBLE);
                        checkboxText.setText(checkboxStr);
                    }

                    updateMessage();
                }
            }
        });

    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to come before any content is set, so it precedes
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_alertview);

        // Set up UI and action listeners
        centerButton = (Button) findViewById(R.id.alertview_buttonAlertCenter);
        leftButton = (Button) findViewById(R.id.alertview_buttonAlertLeft);
        rightButton = (Button) findViewById(R.id.alertview_buttonAlertRight);
        messageView = (TextView) findViewById(R.id.alertview_textFieldAlertMessage);
        titleView = (TextView) findViewById(R.id.alertview_textFieldTitle);
        messageView.setMovementMethod(new ScrollingMovementMethod());
        checkboxLayout = (LinearLayout) findViewById(R.id.layout_checkbox);
        checkboxImage = (ImageView) findViewById(R.id.chkbox_alert);
        checkboxText = (TextView) findViewById(R.id.chkbox_alert_msg);

        // Set up button actions
        centerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling before posting stops a double tap from posting the action twice;
                // updateMessage re-enables the button for the next alert.
                centerButton.setEnabled(false);
                centerHandler.post(centerAction);
            }
        });
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rightButton.setEnabled(false);
                rightHandler.post(rightAction);
            }
        });
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leftButton.setEnabled(false);
                leftHandler.post(leftAction);
            }
        });

        // Checkbox onClickListener
        checkboxLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the stored state and the tick image together so they stay in step.
                if (checkboxChecked) {
                    checkboxChecked = false;
                    checkboxImage.setImageResource(R.drawable.tick_unselected);
                } else {
                    checkboxChecked = true;
                    checkboxImage.setImageResource(R.drawable.tick_selected);
                }
                // Handler.post takes a Runnable, so the callback runs on checkboxHandler's thread
                // and receives the new state as the string "true" or "false".
                checkboxCallback.setData(String.valueOf(checkboxChecked));
                checkboxHandler.post(checkboxCallback);
            }
        });

        checkboxLayout.setVisibility(View.GONE);
        // Together with the empty onBackPressed, this leaves closing to the button actions and
        // dismissOnUiThread.
        setCanceledOnTouchOutside(false);
        // LinkMovementMethod extends ScrollingMovementMethod, so this replaces the earlier
        // setting, keeps scrolling and makes links in the HTML message tappable.
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onBackPressed() {
        // Not allowed to be dismissed
    }

}
