/*
 * Shows a shared modal loading spinner with a message that the back key and outside touches cannot
 * close. showMessage stores the text and moves to the UI thread, where the dialog is dismissed if
 * visible and shown again so the new text is applied. show sets the text only after super.show,
 * because onCreate, which binds messageView, runs during the first show; then it resizes the
 * window to wrap its content.
 */
package com.gartador.stocktrader.ui.utils;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import app.core.WatchListItem;
import sg.com.utrade.androidapp.R;

public class LoadSpinnerDialog extends Dialog {

    private TextView messageView;

    private static LoadSpinnerDialog instance = null;
    private String message;

    private void resizeWindow() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);
    }

    // Singleton
    private LoadSpinnerDialog(Activity activity) {
        super(activity);
    }

    synchronized public static LoadSpinnerDialog getInstance() {
        if (instance == null) {
            instance = new LoadSpinnerDialog(WatchListItem.getInstance().getActivity());
        }
        return instance;
    }

    /**
     * Unlike AlertViewDialog.release, this also dismisses a showing spinner before dropping the
     * instance; the next getInstance binds to the activity WatchListItem holds then.
     */
    synchronized public static void release() {
        if (instance != null)
            instance.dismiss();
        instance = null;
    }

    public void showMessage(String message) {
        this.message = message;
        WatchListItem.getInstance().getActivity().runOnUiThread(showRunnable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_loadspinner);
        messageView = (TextView) findViewById(R.id.loadspinner_textViewMessage);
        setCanceledOnTouchOutside(false);
    }
    @Override
    public void show() {
        super.show();
        messageView.setText(message);
        resizeWindow();
    }

    private Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            if (isShowing())
                dismiss();
            show();
        }
    };

    @Override
    public void onBackPressed() {
        // Disable back key
    }

}
