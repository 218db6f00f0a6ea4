/*
 * Hosts the secure token screens in a single frame and returns the user to Login when they leave.
 * onCreate resets the shared dialog singletons, registers this activity with WatchListItem,
 * listens for the session timeout broadcast, and chooses the first fragment. That choice depends
 * on the intent extras, the connection state and the "linkedStatus" preference. Back press, the
 * back button and the timeout broadcast all go through close(). onStart registers this activity
 * again when another one has taken its place.
 */
package com.gartador.stocktrader.ui.isl.main.secureToken;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gartador.stocktrader.ui.isl.main.Login;
import com.gartador.stocktrader.ui.utils.AlertViewDialog;
import com.gartador.stocktrader.ui.utils.LoadSpinnerDialog;

import app.core.WatchListItem;
import app.core.OrientationLock;
import app.core.Utility;
import app.network.ResponseCallback;

import sg.com.utrade.androidapp.R;

/**
 * Provide fragment container for registration secure token and generating secure token OTP.
 *
 */

public class SLSecureTokenContainer extends FragmentActivity {

    private ImageButton backButton;

    /**
     * The "Login" preferences; only linkedStatus is read, and a missing value counts as linked.
     */
    private SharedPreferences sharedPreferences;

    /**
     * Hides the keyboard first, then goes to Login.
     */
    private void close() {
        Utility.getInstance().hideKeyboard();
        goBack();
        return;
    }

    private void goBack() {

        // WatchListItem is marked active before Login is opened with CLEAR_TOP.
        WatchListItem.getInstance().setActive(true);
        Intent myIntent = new Intent(getApplicationContext(), Login.class);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(myIntent);
    }


    @Override
    public void onBackPressed() {
        close();
    }


    /**
     * Fires on the session timeout broadcast, which is registered in onCreate and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver receiveSessionTimeoutNotifReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            close();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Passing null instead of the saved state means the framework restores no earlier
        // fragments, so a fragment is always chosen afresh below.
        super.onCreate(null);
        setContentView(R.layout.fragment_securetoken_container);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        // The order matters: the dialog singletons are released, this activity is registered in
        // WatchListItem, and only then are new instances created.
        AlertViewDialog.release();
        LoadSpinnerDialog.release();
        WatchListItem.getInstance().setActivity(this);
        AlertViewDialog.getInstance();
        LoadSpinnerDialog.getInstance();

        backButton = findViewById(R.id.securetoken_backbutton);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                close();
            }
        });
        sharedPreferences = getSharedPreferences("Login", Context.MODE_PRIVATE);
        // Monitor broadcast event from server session timeout.
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).registerReceiver(receiveSessionTimeoutNotifReceiver,
                new IntentFilter("com.gartador.stocktrader.mobile.islsg.com.sollab.mobile.timeout.session"));
        // With extras, only the "from D2FA" flag (with a space) leads to the selection screen, and
        // that screen is given a "fromD2FA" argument.
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().getBoolean("from D2FA")) {
                // An unlinked token opens channel selection; a linked or unknown state shows the
                // linked alert, whose OK closes this activity.
                if (!sharedPreferences.getBoolean("linkedStatus", true)) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("fromD2FA", true);
                    Fragment securityTokenSelectionFragment = new SLSecureTokenAuthSelection();
                    securityTokenSelectionFragment.setArguments(bundle);
                    getSupportFragmentManager().beginTransaction().replace(R.id.securetoken_frameLayout, securityTokenSelectionFragment).commit();
                } else {
                    AlertViewDialog.getInstance()
                            .showCenterButton(WatchListItem.getInstance().lookupMessage("SECURE_TOKEN_LINKED"),
                                    getResources().getString(R.string.button_ok),
                                    new ResponseCallback() {
                                        @Override
                                        protected void run(String response) {
                                            AlertViewDialog.getInstance().dismissOnUiThread();
                                            SLSecureTokenContainer.this.finish();

                                        }
                                    }, null);
                }
            }
        } else {
            // Without extras, a connected session shows the code generator; otherwise an unlinked
            // token goes to the login screen.
            if (WatchListItem.getInstance().getConnected()) {
                getSupportFragmentManager().beginTransaction().replace(R.id.securetoken_frameLayout, new SLSecureTokenDigitalTokenGenerator()).commit();
            } else {
                if (!sharedPreferences.getBoolean("linkedStatus", true)) {
                    getSupportFragmentManager().beginTransaction().replace(R.id.securetoken_frameLayout, new SLSecureTokenLoginVC()).commit();
                } else {
                    AlertViewDialog.getInstance()
                            .showCenterButton(WatchListItem.getInstance().lookupMessage("SECURE_TOKEN_LINKED"),
                                    getResources().getString(R.string.button_ok),
                                    new ResponseCallback() {
                                        @Override
                                        protected void run(String response) {
                                            AlertViewDialog.getInstance().dismissOnUiThread();
                                            SLSecureTokenContainer.this.finish();

                                        }
                                    }, null);
                }

            }
        }
    }

    @Override
    protected void onDestroy() {
        // Unregister for session timeout notification.
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(receiveSessionTimeoutNotifReceiver);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // If another activity has become the current one, the dialogs are released and this
        // activity is made current again; the dialogs themselves are created again later by their
        // getInstance calls.
        if (!WatchListItem.getInstance().getActivity().equals(SLSecureTokenContainer.this)) {
            AlertViewDialog.release();
            LoadSpinnerDialog.release();
            WatchListItem.getInstance().setActivity(SLSecureTokenContainer.this);
            OrientationLock.resetAndLock();
        }
    }
}
