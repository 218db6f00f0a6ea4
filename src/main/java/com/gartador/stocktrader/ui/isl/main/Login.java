/*
 * Runs the sign-in screen. It prepares the bundled encrypted databases on first start and reads a
 * user id and password or a stored biometric token. It sends the pre-login and login requests and
 * parses the login reply into SLEnvironment and its current UserSettings. It then passes through
 * OTP, device-2FA, password-change and terms screens, loads caches and finally adds
 * MainController. The login pipeline is a staged state machine in loginStage: beginLogin sets 1
 * and arms a timeout, doStage2 sets 2, doStage3 sets 3 and createMainView sets 4, and each stage
 * returns early once timerExpired has reset the field to 0. Work moves between the UI thread,
 * WatchListItem's worker handler, plain threads and callbacks from HttpController and
 * CounterCache, fragment results come back as local broadcasts, and most failure paths end in
 * doLogout, which finishes and restarts this activity with its own intent.
 */
package com.gartador.stocktrader.ui.isl.main;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.Ostermiller.util.Base64;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.ui.entity.Banner;
import com.gartador.stocktrader.ui.entity.SLMap;
import com.gartador.stocktrader.ui.entity.SwipeUpModel;
import com.gartador.stocktrader.ui.isl.Search.SLSearchCounterController;
import com.gartador.stocktrader.ui.isl.main.info.SLTabContainer;
import com.gartador.stocktrader.ui.isl.main.secureToken.SLD2FAOTPViewController;
import com.gartador.stocktrader.ui.isl.main.secureToken.SLOTPViewController;
import com.gartador.stocktrader.ui.isl.main.secureToken.SLSecureTokenContainer;
import com.gartador.stocktrader.ui.utils.AlertViewDialog;
import com.gartador.stocktrader.ui.utils.AutoResizeTextView;
import com.gartador.stocktrader.ui.utils.BackPressListener;
import com.gartador.stocktrader.ui.utils.Callback;
import com.gartador.stocktrader.ui.utils.HelpScreenView;
import com.gartador.stocktrader.ui.utils.LoadSpinnerDialog;
import com.gartador.stocktrader.ui.utils.PopupSpinner;
import com.gartador.stocktrader.ui.utils.PushNotifManager;
import com.gartador.stocktrader.ui.utils.SwipeUpAdapter;
import com.gartador.stocktrader.ui.utils.TermsConditionView;
import com.gartador.stocktrader.ui.utils.WebPopupView;
import com.gartador.stocktrader.user.ClientAccount;
import com.gartador.stocktrader.user.MarketInfo;
import com.gartador.stocktrader.user.ProfileInfo;
import com.gartador.stocktrader.user.SLEnvironment;
import com.gartador.stocktrader.user.UserFlags;
import com.gartador.stocktrader.user.UserInfo;
import com.gartador.stocktrader.user.UserSettings;

import app.ui.sheet.SheetBuilder;
import app.ui.sheet.SlideUpSheet;
import app.secure.TouchIdManager;
import app.secure.TouchIdManagerProvider;
import app.core.db.DBController;
import app.core.db.LocalSettingsStore;
import app.network.HttpController;
import app.network.NameValue;
import app.network.ResponseCallback;
import app.security.Credentials;
import app.security.CryptoUtils;
import app.security.SecondaryCredentials;
import app.core.Trading;
import app.core.CounterCache;
import app.core.DeepLinkHandler;
import app.core.E2EPayloads;
import app.core.E2eeRequestBuilder;
import app.core.LanguageManager;
import app.core.WatchListItem;
import app.core.OrientationLock;
import app.core.PromoManager;
import app.core.SecureStore;
import app.core.Utility;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.com.utrade.androidapp.R;

public class Login extends FragmentActivity implements SwipeUpAdapter.OnItemClickListener {
    /**
     * Log tag; most Log.e calls using it are guarded by Trading.debugEnabled, while
     * secureTokenCheck logs its pre-application failure without that guard.
     */
    private static final String TAG = "Login";
    /**
     * Starts at 0 for each logout request. The first of the three logout paths in createMainView's
     * listener (five second timer, logoff success, logoff failure) that takes logoutLock sets it
     * to 1 and calls doLogout. The other two then see 1 and return, so a request ends in exactly
     * one doLogout.
     */
    private int logoutCheck = 0;
    /**
     * Monitor for the test-and-set on logoutCheck; the timer thread and the HTTP callbacks can
     * reach it at the same time.
     */
    private Object logoutLock = new Object();
    /**
     * Static, so it outlives each restart done by doLogout. doLogout and createMainView set it to
     * false, and onResume sets it back to true while loginStage is null or 0. It is one of the
     * conditions for starting the biometric login automatically, so the first onResume after a
     * logout does not prompt again.
     */
    private static Boolean canShowTouchID = true;
    /**
     * Static banner rotation state: currentPage is the next page to show and NUM_PAGES the banner
     * count from the last banner reply; the rotation wraps currentPage to 0 when it reaches
     * NUM_PAGES.
     */
    private static int currentPage, NUM_PAGES;
    /**
     * Static pager holding the banner images, looked up again on each banner reply.
     */
    private static ViewPager mPager;
    /**
     * Pending deep link; Uri.EMPTY means none. createMainView compares it by identity with
     * Uri.EMPTY, so it must be reset to that same constant, not to a parsed empty Uri, once handed
     * over.
     */
    private Uri externalUri = Uri.EMPTY;
    private EditText textFieldPassword, textFieldUsername;
    private Button buttonEAccount, buttonDemoAccount, buttonLangFirst, buttonLangSecond;
    private Button buttonSignup, buttonLogin, buttonSecurityAdvisory, buttonReadRestriction;
    private AutoResizeTextView openAccountTextView, importantNoticeTextView, contactUsTextView;
    private ImageButton buttonShowPassword;
    private ImageView buttonForgetIdPassword, buttonTouchID, splashImage;
    private ConstraintLayout touchIDContainer;
    private ConstraintLayout secureTokenContainer;
    private ArrayList<Button> buttonList;
    private ArrayList<Banner> bannerList;
    private MainController mainController;
    private String versionName;
    private TextView textViewTerms, textviewVersion, textViewCopyrights;
    private Timer timer, swipeTimer;
    private LinearLayout rows;
    private RelativeLayout splashLayout;
    private ProgressBar progressLauncher;
    /**
     * Static splash marker: 0 until the splash thread in onCreate has installed the databases and
     * sets it to 1. While nonzero, onCreate hides the splash and skips the database setup, and
     * onResume runs secureTokenCheck and banner loading.
     */
    private static int firstLaunch;
    /**
     * Private "Login" preferences holding the first-launch flag, the encrypted device UUID and its
     * IV, and the linked-status keys; null when onCreate stopped at the root check.
     */
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor sharedPreferencesEditor;
    /**
     * Login pipeline stage: 0 is idle or aborted, 1 to 4 are beginLogin, doStage2, doStage3 and
     * createMainView. Writes in those methods and in timerExpired are done under
     * synchronized(this), so a timeout that resets it to 0 stops any stage that has not yet
     * started.
     */
    private Integer loginStage;
    private ViewGroup layoutMain;
    /**
     * Which language button is shown as selected; restored from saved state and applied by
     * adjustLangSelectionButtonColor, where exactly one true flag marks a button.
     */
    private Boolean LangFirstSelected = false, LangSecondSelected = false;
    /**
     * Menu id saved from MainController.currentMenuID in onSaveInstanceState and handed back to
     * the next MainController in createMainView.
     */
    private String lastMenu;
    /**
     * isFromWebView is true when the top child of layout_main is a web popup, which suppresses the
     * automatic biometric login. isFromOTPScreen is set once the OTP fragment has answered, so the
     * next pass through getLoginData skips the OTP screen and a 414 result goes straight on to
     * startLoginProcess.
     */
    private boolean isFromWebView, isFromOTPScreen = false;
    /**
     * Set when the OTP screen returns the same response string it was given; the next getLoginData
     * then skips parseLoginData and treats the result as 0, reusing the settings already parsed
     * from that response.
     */
    private boolean isNoToken = false;
    /**
     * Device key store wrapper, created in onCreate after the root check; secureTokenCheck returns
     * at once while it is still null.
     */
    private SecureStore keyStoreHandler;
    /**
     * Captured from WatchListItem's loaded and refreshing flags in onCreate. When set, they mark a
     * return from biometric or secure-token registration, which keeps SLEnvironment and
     * HttpController and lets onResume continue the login instead of showing an empty form.
     */
    private boolean isFromTouchIDReg, isFromSecureTokenReg;
    /**
     * Login data left in WatchListItem's token by the OTP flow; onResume feeds it to getLoginData
     * after a secure-token registration when it is non-empty.
     */
    private String tempDataFromOTPVC;
    /**
     * Password-change fragment added by changeLoginPassword; its receiver removes it when a result
     * broadcast arrives.
     */
    private SLChangePasswordViewController changePasswordController;
    /**
     * mSliderView is the bottom sheet for the forgot id/password options; dim is the overlay
     * behind it, faded by the sheet's slide callback and tapped to collapse the sheet.
     */
    private View mSliderView, dim;
    private RecyclerView mSliderRecyclerView;
    private SwipeUpAdapter mSwipeUpAdapter;
    /**
     * Sheet built in initSlider, shown from the forgot id/password container and collapsed from
     * the dim overlay or after an option is opened.
     */
    private SlideUpSheet mSlideUp;
    /**
     * True between onResume and onPause and also set in getLoginData's onPostExecute. doStage3's
     * worker code loops until it is true before posting createMainView, so the main view is only
     * added while this activity is in the foreground.
     */
    private boolean isForeground;

    /**
     * End of the terms chain: called when the last required terms screen is accepted or after the
     * eStatement rejection is sent. The spinner is shown again because each terms screen dismissed
     * it, then the staged login starts.
     */
    private void actionAfterTC() {
        LoadSpinnerDialog.getInstance().showMessage(LanguageManager.getInstance().translate("LOADING_LOGIN"));
        beginLogin();
    }

    /**
     * Applies the selected style only when exactly one of the two flags is true; both true or both
     * false leave both buttons in the normal style.
     */
    private void adjustLangSelectionButtonColor() {
        if (LangFirstSelected && !LangSecondSelected) {
            // setTextAppearance(int) exists only from API 23; older devices use the deprecated
            // form that also takes a Context.
            if (Build.VERSION.SDK_INT >= 23) {
                ((Button) findViewById(R.id.login_buttonLangFirst)).setTextAppearance(R.style.ThemeTypeLoginLangButtonSelected);
                ((Button) findViewById(R.id.login_buttonLangSecond)).setTextAppearance(R.style.ThemeTypeLoginLangButtonNormal);
            } else {
                ((Button) findViewById(R.id.login_buttonLangFirst)).setTextAppearance(buttonLangFirst.getContext(), R.style.ThemeTypeLoginLangButtonSelected);
                ((Button) findViewById(R.id.login_buttonLangSecond)).setTextAppearance(buttonLangSecond.getContext(), R.style.ThemeTypeLoginLangButtonNormal);
            }
        } else if (LangSecondSelected && !LangFirstSelected) {
            if (Build.VERSION.SDK_INT >= 23) {
                ((Button) findViewById(R.id.login_buttonLangSecond)).setTextAppearance(R.style.ThemeTypeLoginLangButtonSelected);
                ((Button) findViewById(R.id.login_buttonLangFirst)).setTextAppearance(R.style.ThemeTypeLoginLangButtonNormal);
            } else {
                ((Button) findViewById(R.id.login_buttonLangSecond)).setTextAppearance(buttonLangFirst.getContext(), R.style.ThemeTypeLoginLangButtonSelected);
                ((Button) findViewById(R.id.login_buttonLangFirst)).setTextAppearance(buttonLangSecond.getContext(), R.style.ThemeTypeLoginLangButtonNormal);
            }
        } else {
            if (Build.VERSION.SDK_INT >= 23) {
                ((Button) findViewById(R.id.login_buttonLangFirst)).setTextAppearance(R.style.ThemeTypeLoginLangButtonNormal);
                ((Button) findViewById(R.id.login_buttonLangSecond)).setTextAppearance(R.style.ThemeTypeLoginLangButtonNormal);
            } else {
                ((Button) findViewById(R.id.login_buttonLangFirst)).setTextAppearance(buttonLangFirst.getContext(), R.style.ThemeTypeLoginLangButtonNormal);
                ((Button) findViewById(R.id.login_buttonLangSecond)).setTextAppearance(buttonLangSecond.getContext(), R.style.ThemeTypeLoginLangButtonNormal);
            }
        }
    }

    /**
     * One-time device setup, keyed on "firstLaunchFlag" in the "Login" preferences. createKey must
     * run before setUUID, because setUUID encrypts the new UUID with that key. The linked status
     * starts as false, and commit writes synchronously, so a crash right after cannot leave the
     * flag set without the key and UUID.
     */
    private void appLaunchSetup() {
        String flag = sharedPreferences.getString("firstLaunchFlag", null);

        if (flag == null) {
            keyStoreHandler.createKey();
            setUUID();
            sharedPreferencesEditor.putString("firstLaunchFlag", "1");
            sharedPreferencesEditor.putBoolean("linkedStatus", false);
            sharedPreferencesEditor.commit();
        }
    }

    /**
     * Stage 1 of the login. It arms a timeout that ends in timerExpired, then on a background
     * thread prepares the user database, applies pending schema upgrades, refreshes the counter
     * caches and continues to doStage2. enableLogin cancels the timer, and a new Timer is created
     * on each call because a cancelled one cannot be scheduled again.
     */
    private void beginLogin() {
        loginStage = 1;
        // The TimerTask runs on the timer's own thread, so it hops to the UI thread before
        // timerExpired touches dialogs and the activity.
        timer = new Timer("Login Timer");
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                Login.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Login.this.timerExpired();
                    }
                });
            }

        }, Trading.timeoutMillis.intValue());

        Thread thread = new Thread(new Runnable() {
            public void run() {
                // A result of 1 or -1 means a user database is available and gets the checks
                // below; 0 marks failure. The number is then reused to pick the message: 1 gives
                // the first-time loading text, any other nonzero value the second-time text.
                Integer dbCreated = DBController.copyUserDatabase();
                boolean isUpgraded = false;

                if ((dbCreated.intValue() == 1) || (dbCreated.intValue() == -1)) {
                    // Sets the per-user database name through WatchListItem.setLanguage: the user
                    // id is encrypted with the combined user key, then a fixed suffix is appended.
                    // The same value is later passed to getFileStreamPath to find the file.
                    WatchListItem.getInstance().setLanguage(Utility.getInstance().encryptString(SLEnvironment.getInstance().getUserSettings().getUserId(), SecondaryCredentials.getInstance().getUserKeyPrefix() + Credentials.getInstance().getUserKeySuffix()) + "_sl_v2");

                    // All database handles are closed before hasViews reopens and checks the file,
                    // and before the file may be deleted.
                    DBController.closeAll();

                    // A copied database without its views counts as a failed creation: the file is
                    // deleted and the result becomes 0, so the failure alert is shown below.
                    if (!DBController.getInstance().hasViews()) {
                        File fileDB = WatchListItem.getInstance().getAppContext().getFileStreamPath(WatchListItem.getInstance().getLanguage());

                        if (fileDB.exists()) {
                            fileDB.delete();
                        }

                        dbCreated = 0;
                    }
                }

                // A missing system profile also counts as a failed creation, whatever
                // copyUserDatabase returned.
                if (!DBController.getInstance().hasSystemProfile()) {
                    dbCreated = 0;
                }

                if (dbCreated.intValue() != 0) {
                    if (dbCreated.intValue() == 1) {
                        LoadSpinnerDialog.getInstance().showMessage(LanguageManager.getInstance().translate("LOADING_FIRST_TIME_APP"));
                    } else {
                        LoadSpinnerDialog.getInstance().showMessage(LanguageManager.getInstance().translate("LOADING_SECOND_TIME_APP"));
                    }
                } else {
                    // The alert's OK button logs out; the thread itself continues with the version
                    // checks below.
                    AlertViewDialog.getInstance().showCenterButton(
                            LanguageManager.getInstance().translate("DB_CREATE_FAILED"),
                            WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_ok),
                            new Runnable() {
                                @Override
                                public void run() {
                                    doLogout();
                                }
                            }, WatchListItem.getMainHandler());
                }

                // Loads the stored user and cache database versions so they can be compared with
                // the latest versions.
                SLEnvironment.getInstance().readDBVersion();

                // A differing user database version applies the pending user schema changes; the
                // version is read again below so later code sees the upgraded number.
                if (SLEnvironment.getInstance().getUserDBVersion() != SLEnvironment.getInstance().getUserDBLatestVersion()) {
                    isUpgraded = true;

                    DBController.getInstance().applyUserDbChanges();
                }

                // Same check and upgrade for the cache database.
                if (SLEnvironment.getInstance().getCacheDBVersion() != SLEnvironment.getInstance().getCacheDBLatestVersion()) {
                    isUpgraded = true;

                    DBController.getInstance().applyCacheDbChanges();
                }

                // Reread only when an upgrade ran, so the stored versions in SLEnvironment match
                // the upgraded files.
                if (isUpgraded) {
                    SLEnvironment.getInstance().readDBVersion();
                }

                // Profile information is fetched before the counter caches; the return value is
                // not used here.
                SLEnvironment.getInstance().getProfileInfo();
                // Captured before the fetch so the counter-list version is bumped only after this
                // reload has run through fetchCounterCaches and reloadAll.
                final boolean shouldReloadCounterListCache = CounterCache.getInstance().isTableOutdated("version_counter_list_cache");
                // Nested callbacks: first fetch the counter caches (forced when the table is
                // outdated), then reload all caches, then move on to doStage2 from the reload
                // callback.
                CounterCache.getInstance().fetchCounterCaches(null, shouldReloadCounterListCache, new Callback() {

                    @Override
                    public Object doCallback(Object parameter) {
                        CounterCache.getInstance().reloadAll(new Callback() {

                            @Override
                            public Object doCallback(Object parameter) {
                                if (shouldReloadCounterListCache) {
                                    CounterCache.getInstance().updateTableVersion("version_counter_list_cache");
                                }
                                doStage2();
                                return null;
                            }

                        });
                        return null;
                    }

                });
            }
        }, "Check DB");

        thread.start();
    }

    /**
     * Shows the password-change fragment during login. The receiver is registered before the
     * fragment is added so its result cannot be missed, and it unregisters itself on the first
     * broadcast. enableLogin first cancels the login timeout, hides the spinner and clears the
     * password field.
     */
    private void changeLoginPassword() {
        if (AlertViewDialog.getInstance().isShowing()) {
            AlertViewDialog.getInstance().dismissOnUiThread();
        }

        // The broadcast's "data" extra is a list: index 0 is a Boolean result, and on success
        // index 1 holds the new login response, which goes back through getLoginData.
        BroadcastReceiver loginPasswordChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Removal of the fragment is posted to the main handler, so it runs after this
                // receiver has finished.
                WatchListItem.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        changePasswordController.removeFromFragment();
                    }
                });
                Boolean result = (Boolean) ((ArrayList) intent.getExtras().get("data")).get(0);
                LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(this);

                if (result) {
                    String response = ((ArrayList) intent.getExtras().get("data")).get(1).toString();

                    getLoginData(response);

                } else {
                    doLogout();
                }
            }

        };
        // Cancels the login timer before the user spends time on the form, so timerExpired cannot
        // log out while the fragment is open.
        enableLogin();
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).registerReceiver(loginPasswordChangeReceiver, new IntentFilter("com.gartador.stocktrader.changepassword"));

        changePasswordController = new SLChangePasswordViewController();
        Bundle bundle = new Bundle();
        // Tells the fragment it was opened from the login flow.
        bundle.putBoolean("loginChangePassword", true);
        changePasswordController.setArguments(bundle);

        getSupportFragmentManager().beginTransaction().add(R.id.layout_main, changePasswordController).commit();
    }

    /**
     * Stage 4. Under the same lock as timerExpired, it returns if the login was aborted (stage 0),
     * otherwise marks stage 4 so a later timeout only re-enables the form. When LocalSettingsStore
     * reports the view menu as unique, it adds MainController; otherwise it clears the watchlist
     * and view menu and runs doStage3 again after 200 ms, which comes back here.
     */
    private void createMainView() {
        synchronized (this) {
            if (loginStage == 0) {
                return;
            }
            loginStage = 4;
        }
        // The main-view branch also disables the automatic biometric prompt and resets the login
        // form, cancelling the timer.
        if (LocalSettingsStore.getInstance().isViewMenuUnique()) {
            canShowTouchID = false;
            enableLogin();

            mainController = new MainController();
            mainController.currentMenuID = lastMenu;
            // Logout from the main view runs on the worker handler. It starts a five second timer
            // and a logoff request at the same time, and whichever finishes first claims
            // logoutCheck and calls doLogout. Example: the server answers in 1 s, the success
            // callback sets logoutCheck to 1 and logs out, and at 5 s the timer sees 1 and
            // returns.
            mainController.logoutListener = new MainController.OnLogoutListener() {
                @Override
                public void logout() {
                    WatchListItem.getWorkerHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // Reset for each logout request, so a second logout after a restart
                            // can claim the check again.
                            logoutCheck = 0;
                            Timer logoutCheckTimer = new Timer("Logout timer");
                            logoutCheckTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // Test and set under logoutLock, so only one of the timer and
                                    // the two HTTP callbacks proceeds.
                                    synchronized (logoutLock) {
                                        if (logoutCheck != 0) {
                                            return;
                                        }
                                        logoutCheck = 1;
                                    }
                                    // The timer thread cannot touch the activity, so doLogout is
                                    // posted to the main handler.
                                    WatchListItem.getMainHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            doLogout();
                                        }
                                    });
                                }
                            }, 5000);
                            // Both callbacks of the logoff request lead to the same
                            // claim-and-logout code, so the outcome of the request does not change
                            // what happens locally.
                            HttpController.getInstance().sendRequest(Trading.mobileLogoffUrl,
                                    new ResponseCallback() {
                                        @Override
                                        protected void run(String response) {
                                            synchronized (logoutLock) {
                                                if (logoutCheck != 0) {
                                                    return;
                                                }
                                                logoutCheck = 1;
                                            }
                                            doLogout();
                                        }
                                    },
                                    new ResponseCallback() {
                                        @Override
                                        protected void run(String response) {
                                            synchronized (logoutLock) {
                                                if (logoutCheck != 0) {
                                                    return;
                                                }
                                                logoutCheck = 1;
                                            }
                                            doLogout();
                                        }
                                    }, null, WatchListItem.getInstance().getActivity(), null);
                        }
                    });
                }
            };
            // The launch intent's extras, including any "Notification" bundle from
            // putNotificationExtras or the push path, go to MainController before that extra is
            // removed below.
            mainController.setArguments(getIntent().getExtras());
            // commitAllowingStateLoss lets the transaction run even when this stage finishes after
            // the activity state was saved, where commit would throw.
            getSupportFragmentManager().beginTransaction().add(R.id.layout_main, mainController).commitAllowingStateLoss();

            // Clears the orientation lock before the main view takes over; onCreate had fixed this
            // activity to portrait.
            OrientationLock.resetAndUnlock();

            // A pending deep link is handed to MainController once, then cleared here and on the
            // intent, so a later restart with getIntent does not replay it.
            if (externalUri != Uri.EMPTY) {
                mainController.setExternalUri(externalUri);
                externalUri = Uri.EMPTY;
                getIntent().setData(null);
            }

            // Removes the notification extra so the same notification is not delivered again when
            // doLogout restarts the activity with this intent.
            getIntent().removeExtra("Notification");
        } else {
            LoadSpinnerDialog.getInstance().showMessage(LanguageManager.getInstance().translate("RELOAD_CACHE_INFO"));

            WatchListItem.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    LocalSettingsStore.getInstance().clearWatchListAndViewMenu();
                    Login.this.doStage3();
                }
            }, 200);
        }
    }

    /**
     * Excludes the whole window, including both text fields, from autofill. The API exists only
     * from Android O, and onCreate checks the SDK level before calling.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void disableAutoFill() {
        getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
    }

    /**
     * Final login request for the password flow. It checks the password against the server's
     * maximum length, adds the fixed request fields to the parameters built in onClickButton, and
     * sends them to the login URL. The reply goes to getLoginData; the second callback logs out.
     */
    private void doLogin(Map<String, String> parameters, String minLength, String maxLength) {
        final EditText passwordField = (EditText) findViewById(R.id.login_textFieldPassword);
        final EditText userIDField = (EditText) findViewById(R.id.login_textFieldUsername);
        final String password = passwordField.getText().toString();
        final String userID = userIDField.getText().toString();
        // 0 means no maximum. The minimum is parsed only as a check: when it is not numeric the
        // exception skips the maximum parse, so the length check below is skipped too.
        Integer maxPasswordLength = 0;

        try {
            Integer.parseInt(minLength);
            maxPasswordLength = Integer.parseInt(maxLength);
        } catch (NumberFormatException e) {
            // Swallow the exception
        }

        // Example: maxLength "12" and a 13-character password gives the alert, whose OK button
        // re-enables the form; with maxLength "0" or a non-numeric value the check does not apply.
        if (maxPasswordLength != 0 && password.length() > maxPasswordLength) {
            AlertViewDialog.getInstance().showCenterButton(WatchListItem.getInstance().lookupMessage("PASSWORD_MAX_1") + " " + maxLength + " " + WatchListItem.getInstance().lookupMessage("PASSWORD_MAX_2"),
                    getResources().getString(R.string.button_ok),
                    new Runnable() {
                        @Override
                        public void run() {
                            enableLogin();
                        }
                    }, WatchListItem.getMainHandler());
            return;
        }

        // Same keys as prepareCommonLoginParams, except that "vn" comes from the installed
        // package's versionName read in onCreate, and "id" and "tid" are added. "tid" "N" marks
        // this as a non-biometric login.
        parameters.put("id", userID);
        parameters.put("at", Trading.accountType.getCode());
        parameters.put("vn", this.versionName);
        parameters.put("cv", SLEnvironment.getInstance().getAppName());
        parameters.put("ov", Integer.toString(Build.VERSION.SDK_INT));   // os version
        parameters.put("rn", Integer.toString(240400901));
        parameters.put("dt", Build.BRAND.toUpperCase() + "-" + Build.MODEL);
        parameters.put("tid", "N");

        HttpController.getInstance().sendRequest(Trading.mobileLoginUrl,
                new ResponseCallback() {
                    @Override
                    protected void run(String response) {
                        getLoginData(response);
                    }
                },
                new ResponseCallback() {
                    @Override
                    protected void run(String response) {
                        doLogout();
                    }
                }, parameters, this, null);
    }

    /**
     * Stage 2. Under the lock it stops if the login was aborted, otherwise marks stage 2. With
     * push enabled it registers the update receiver and asks for the messaging token. It then
     * collects every cache table whose version is outdated and loads those before doStage3, or
     * goes straight to doStage3 when none are.
     */
    private void doStage2() {
        synchronized (this) {
            if (loginStage == 0) {
                return;
            }
            loginStage = 2;
        }

        if (Trading.isPushEnabled) {
            // Unregister before register keeps a single registration of the update receiver when
            // the login runs more than once in the same activity.
            LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(broadcastReceiverPushNotifUpdate);
            IntentFilter intentFilter = new IntentFilter("sg.com.sollab.mobile.push.notif.update");
            LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).registerReceiver(broadcastReceiverPushNotifUpdate, intentFilter);

            // Get registration token
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(@NonNull Task<String> task) {
                    if (!task.isSuccessful()) {
                        return;
                    }
                    String token = task.getResult();

                    SLEnvironment.getInstance().setPushNotif_tokenID(token);
                    LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).sendBroadcast(new Intent("sg.com.sollab.mobile.push.notif.token"));
                }
            });

            // A non-empty stored token starts listening at once; otherwise the token is saved and
            // sent only when PushNotifManager reports that no new registration is needed.
            String storedToken = PushNotifManager.getInstance().getStoredToken();

            if (storedToken != null && storedToken.length() > 0) {
                PushNotifManager.getInstance().startListening();
            } else if (!PushNotifManager.getInstance().needsRegistration()) {
                PushNotifManager.getInstance().saveTokenAndUpdate();
            }
        }

        // Keys of getCacheTableVersion are version names; each value is a map whose "table_name"
        // entry names the table to reload. Example: a key whose version is outdated and whose map
        // has "table_name" "x" adds "x" to the list.
        ArrayList<String> tableNames = new ArrayList<String>();
        Iterator iterator = SLEnvironment.getInstance().getCacheTableVersion().keySet().iterator();

        while (iterator.hasNext()) {
            String tableName = (String) iterator.next();

            if (CounterCache.getInstance().isTableOutdated(tableName)) {
                tableNames.add((String) ((Map) SLEnvironment.getInstance().getCacheTableVersion().get(tableName)).get("table_name"));
            }
        }

        if (tableNames.size() != 0) {
            CounterCache.getInstance().loadTableCaches(tableNames, new Callback() {

                @Override
                public Object doCallback(Object parameter) {
                    doStage3();
                    return null;
                }

            });
        } else {
            doStage3();
        }
    }

    /**
     * Stage 3 loads the watchlist. If its cache version is outdated, every account key parsed from
     * the JSOND WatchList rows is requested. Otherwise the items come from
     * LocalSettingsStore.syncViewMenu. Nothing is loaded when the version is current and that list
     * is empty. It then continues to getClientList or createMainView.
     */
    private void doStage3() {
        synchronized (this) {
            if (loginStage == 0) {
                return;
            }
            loginStage = 3;
        }

        ArrayList<String> itemCodes = new ArrayList<String>();
        // Captured once so both the choice of items and the later version bump use the same
        // answer.
        final boolean shouldReloadWatchlist = CounterCache.getInstance().isTableOutdated("version_watchlist_cache");

        if (shouldReloadWatchlist) {
            for (ClientAccount clientContact : SLEnvironment.getInstance().getUserSettings().getAccounts()) {
                itemCodes.add(clientContact.getAccountKey());
            }
        } else {
            itemCodes = LocalSettingsStore.getInstance().syncViewMenu();
        }

        // Example: a current version with an empty synced list skips loadWatchList and takes one
        // of the two branches below directly.
        if (shouldReloadWatchlist || itemCodes.size() != 0) {
            CounterCache.getInstance().loadWatchList(itemCodes, new Callback() {

                @Override
                public Object doCallback(Object parameter) {
                    // The callback parameter is a Boolean success flag; false shows the retrieval
                    // error, whose OK button logs out.
                    if (((Boolean) parameter).booleanValue()) {
                        WatchListItem.getWorkerHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                // The version is bumped only after a successful load, so an
                                // interrupted load is retried on the next login.
                                if (shouldReloadWatchlist) {
                                    CounterCache.getInstance().updateTableVersion("version_watchlist_cache");
                                }

                                // The worker thread waits here until onResume or getLoginData has
                                // marked the activity as foreground; the fragment transaction in
                                // createMainView is posted only after that.
                                while (!isForeground) {}

                                WatchListItem.getMainHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        /* Get client list */
                                        if (SLEnvironment.getInstance().getUserSettings().isLocalClientSearch() && Trading.accountType == Trading.AccountType.DR) {
                                            getClientList();
                                        } else {
                                            createMainView();
                                        }
                                    }
                                });
                            }
                        });
                    } else {
                        AlertViewDialog.getInstance().showCenterButton(
                                LanguageManager.getInstance().translate("WL_RETRIEVE_ERROR"),
                                WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_ok),
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        doLogout();
                                    }
                                }, WatchListItem.getMainHandler());
                    }
                    return null;
                }

            });
        } else if (SLEnvironment.getInstance().getUserSettings().isLocalClientSearch() && Trading.accountType == Trading.AccountType.DR) {
            /* Get client list */
            WatchListItem.getWorkerHandler().post(new Runnable() {
                @Override
                public void run() {
                    getClientList();
                }
            });
        } else {
            WatchListItem.getWorkerHandler().post(new Runnable() {
                @Override
                public void run() {
                    while (!isForeground) {}

                    WatchListItem.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            createMainView();
                        }
                    });
                }
            });
        }
    }

    /**
     * Biometric login. It starts from a fresh UserSettings, which parseLoginData later fills, and
     * marks the session as a biometric login. It asks for pre-login info with "tid" "Y", stores
     * the length limits, token salt and server keys, then encrypts the stored token into request
     * parameters for queryForTouchIDLogin.
     */
    private void doTouchIDLogin() {
        Utility.getInstance().hideKeyboard();
        enableLoginButtons(false);
        LoadSpinnerDialog.getInstance().showMessage(LanguageManager.getInstance().translate("LOADING_LOGIN"));
        SLEnvironment.getInstance().setUserSettings(new UserSettings());
        SLEnvironment.getInstance().setIsTouchIDLogin(true);

        Map<String, String> parameters = new HashMap<String, String>();

        parameters.put("tid", "Y");

        queryForPreLoginInfo(
                new ResponseCallback() {
                    @Override
                    protected void run(String response) {
                        try {
                            // parse, not parseAndShow: a server error here only dismisses the
                            // spinner and leaves the form as it is.
                            ServerError serverError = ServerError.parse(response);

                            if (serverError != null) {
                                LoadSpinnerDialog.getInstance().dismiss();
                                return;
                            }

                            JSONObject loginDataJson = new JSONObject(response);
                            Integer minUserPwdLength = Integer.valueOf(0);
                            Integer maxUserPwdLength = Integer.valueOf(0);
                            Integer minUserIdLength = Integer.valueOf(0);
                            Integer maxUserIdLength = Integer.valueOf(0);
                            String tokenSalt = null;
                            String tokenSaltPassword = null;
                            Integer tokenWaitTime = Integer.valueOf(0);

                            // A NumberFormatException stops this block at the failing field; the
                            // values not yet read keep the defaults above (0 or null). Example: a
                            // non-numeric "pwd_min_size" leaves all four limits at 0, the salt
                            // null and the wait time 0. A missing key throws JSONException
                            // instead, which goes to the outer catch and its unknown-failure
                            // alert.
                            try {
                                minUserPwdLength = Integer.parseInt(loginDataJson.getString("pwd_min_size"));
                                maxUserPwdLength = Integer.parseInt(loginDataJson.getString("pwd_max_size"));
                                minUserIdLength = Integer.parseInt(loginDataJson.getString("userid_min_size"));
                                maxUserIdLength = Integer.parseInt(loginDataJson.getString("userid_max_size"));
                                tokenSalt = loginDataJson.getString("d2FAOTPSalt");
                                tokenSaltPassword = loginDataJson.getString("d2FAOTPSaltPwd");
                                tokenWaitTime = Integer.parseInt(loginDataJson.getString("d2FAOTPWaitTime"));
                                /* Extract server public key */
                                if (loginDataJson.has("pK") && !loginDataJson.isNull("pK")) {
                                    SLEnvironment.getInstance().setPublicKey(loginDataJson.getString("pK"));
                                }
                                /* Extract device server public key */
                                if (loginDataJson.has("dE2EPK") && !loginDataJson.isNull("dE2EPK")) {
                                    SLEnvironment.getInstance().setdE2ePublicKey(loginDataJson.getString("dE2EPK"));
                                }
                            } catch (NumberFormatException e) {
                                if (Trading.debugEnabled) {
                                    Log.e(TAG, "Exception while getting min/max password length - " + e.getMessage());
                                }
                            }

                            SLEnvironment.getInstance().setMinUserPwd(minUserPwdLength);
                            SLEnvironment.getInstance().setMaxUserPwd(maxUserPwdLength);
                            SLEnvironment.getInstance().setMinUserID(minUserIdLength);
                            SLEnvironment.getInstance().setMaxUserID(maxUserIdLength);

                            SLEnvironment.getInstance().setTokenSalt(CryptoUtils.decryptAes(tokenSalt, tokenSaltPassword));
                            SLEnvironment.getInstance().setD2FAOTPWaitTime(tokenWaitTime);

                            /* Extract server public key */
                            if (loginDataJson.has("pK") && !loginDataJson.isNull("pK")) {
                                SLEnvironment.getInstance().setPublicKey(loginDataJson.getString("pK"));
                            }
                            /* Extract device server public key */
                            if (loginDataJson.has("dE2EPK") && !loginDataJson.isNull("dE2EPK")) {
                                SLEnvironment.getInstance().setdE2ePublicKey(loginDataJson.getString("dE2EPK"));
                            }

                            // encryptRequest gets the stored token and the whole pre-login JSON;
                            // its callback receives the request parameter map, or null when
                            // encryption failed.
                            TouchIdManagerProvider.getInstance().getManager().encryptRequest(
                                    TouchIdManagerProvider.getInstance().getManager().loadStoredToken(),
                                    loginDataJson,
                                    new Callback() {
                                        @Override
                                        public Object doCallback(Object parameter) {
                                            // Null shows the end-to-end failure alert with no
                                            // action, and the spinner is dismissed, leaving the
                                            // form for a new attempt.
                                            if (parameter == null) {
                                                AlertViewDialog.getInstance().showCenterButton(
                                                        LanguageManager.getInstance().translate("E2E_FAILED"),
                                                        getResources().getString(R.string.button_ok),
                                                        null, null);
                                                LoadSpinnerDialog.getInstance().dismiss();
                                            } else {
                                                queryForTouchIDLogin((Map) parameter);
                                            }
                                            return null;
                                        }
                                    });
                        } catch (JSONException e) {
                            AlertViewDialog.getInstance().showCenterButton(
                                    LanguageManager.getInstance().translate("LOGIN_FAILED_UNKNOWN"),
                                    getResources().getString(R.string.button_ok),
                                    null, null);
                            LoadSpinnerDialog.getInstance().dismiss();

                            if (Trading.debugEnabled) {
                                Log.e(TAG, "Exception while parsing pre-login info - " + e.getMessage());
                            }
                        }
                    }
                },
                new ResponseCallback() {
                    @Override
                    protected void run(String response) {
                        LoadSpinnerDialog.getInstance().dismiss();
                    }
                }, parameters);
    }

    /**
     * Resets the form after a failure or before a fragment takes over: dismisses any alert,
     * cancels the login timeout so timerExpired will not fire, hides the spinner, enables both
     * login buttons and clears the password. It does not change loginStage.
     */
    private void enableLogin() {
        if (AlertViewDialog.getInstance().isShowing()) {
            AlertViewDialog.getInstance().dismissOnUiThread();
        }

        if (timer != null) {
            // After cancel, purge drops the cancelled task from the timer's queue; the timer
            // cannot be reused, so beginLogin creates a new one.
            timer.cancel();
            timer.purge();
        }

        if (LoadSpinnerDialog.getInstance().isShowing()) {
            LoadSpinnerDialog.getInstance().dismiss();
        }

        enableLoginButtons(true);

        textFieldPassword.setText("");
    }

    /**
     * Enables or disables the password login button and the biometric button together, so neither
     * can start a second login while one is running.
     */
    private void enableLoginButtons(Boolean isEnabled) {
        buttonLogin.setEnabled(isEnabled);
        buttonTouchID.setEnabled(isEnabled);
    }

    /**
     * Central handler for a login reply. A server error shows its message and logs out. Otherwise
     * parseLoginData runs in an AsyncTask, and onPostExecute acts on the result code on the UI
     * thread. Result 0 passes through the 2FA and OTP checks, 414 offers a password change, and
     * every other code ends in an alert. finalResponse keeps the raw reply for the OTP screen and
     * for login().
     */
    private void getLoginData(String response) {
        final String finalResponse = response;
        ServerError loginError = ServerError.parseAndShow(response, false);

        if (loginError != null) {
            AlertViewDialog.getInstance().showCenterButton(
                    loginError.getErrorMessage(),
                    getResources().getString(R.string.button_ok),
                    new Runnable() {
                        @Override
                        public void run() {
                            doLogout();
                        }
                    }, WatchListItem.getMainHandler());
            return;
        }

        new AsyncTask<String, Integer, Integer>() {
            @Override
            protected Integer doInBackground(String... response) {
                // When the OTP screen returned the same response, the settings from the first
                // parse are reused and 0 is returned without parsing again.
                if (!isNoToken) {
                    return Login.parseLoginData(response[0]);
                }
                return 0;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                // Marks the activity as foreground, so doStage3's wait can end even if onResume
                // has not run since the last onPause.
                isForeground = true;

                if (result == 0) {
                    // The global 2FA flag comes from secureTokenCheck's pre-application reply.
                    // When it is off, result 0 goes straight to startLoginProcess.
                    if (SLEnvironment.getInstance().isGlobal2FAEnabled()) {
                        // An OTP link state of "A" without device 2FA (region code other than "Y")
                        // forces registration. The alert opens the secure-token screen with "from
                        // D2FA" and returns, so this login does not continue here.
                        if (SLEnvironment.getInstance().getOtpLinked() != null && SLEnvironment.getInstance().getOtpLinked().equalsIgnoreCase("A")
                                && !SLEnvironment.getInstance().getUserSettings().getRegionCode().equalsIgnoreCase("Y")) {
                            AlertViewDialog.getInstance().showCenterButton(
                                    WatchListItem.getInstance().lookupMessage("D2FA_FORCE_REGISTER"),
                                    getResources().getString(R.string.button_register),
                                    new Runnable() {

                                        @Override
                                        public void run() {
                                            AlertViewDialog.getInstance().dismissOnUiThread();
                                            Intent intent = new Intent(WatchListItem.getInstance().getAppContext(), SLSecureTokenContainer.class);
                                            intent.putExtra("from D2FA", true);
                                            WatchListItem.getInstance().getActivity().startActivity(intent);
                                        }

                                    },
                                    WatchListItem.getMainHandler());
                            return;
                        }

                        // The region code comes from the "D2FA" row. "Y" requires a device OTP
                        // unless this device is already linked to the same user. No stored
                        // "ivLinkedPid", or a linked pid that differs case-insensitively from the
                        // user id, adds the device OTP fragment. Otherwise beginLogin starts
                        // directly, skipping the terms screens.
                        if (SLEnvironment.getInstance().getUserSettings().getRegionCode().equalsIgnoreCase("Y")) {
                            if ((sharedPreferences.getString("ivLinkedPid", null) == null) || (!SLEnvironment.getInstance().getUserSettings().getUserId().equalsIgnoreCase(keyStoreHandler.loadLinkedPid()))) {
                                BroadcastReceiver mReceiver = new BroadcastReceiver() {
                                    @Override
                                    public void onReceive(Context context, Intent intent) {
                                        // Index 0 of the broadcast's "data" list is the success
                                        // flag. On failure, index 1 may hold a ServerError whose
                                        // message, or the translated error code when the message
                                        // is empty, is shown before doLogout runs.
                                        Boolean success = (Boolean) ((ArrayList) intent.getExtras().get("data")).get(0);

                                        if (success) {
                                            LoadSpinnerDialog.getInstance().showMessage(WatchListItem.getInstance().lookupMessage("LOADING_LOGIN"));
                                            startLoginProcess();
                                            LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(this);
                                        } else {
                                            LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(this);
                                            if (((ArrayList) intent.getExtras().get("data")).size() > 1) {
                                                ServerError serverError = (ServerError) ((ArrayList) intent.getExtras().get("data")).get(1);

                                                if (serverError != null) {
                                                    AlertViewDialog.getInstance().showCenterButton((serverError.getErrorMessage() != null && serverError.getErrorMessage().length() != 0) ?
                                                                    serverError.getErrorMessage() : LanguageManager.getInstance().translate(serverError.getErrorCode()),
                                                            "OK", new ResponseCallback() {
                                                                @Override
                                                                protected void run(String errorAction) {
                                                                    doLogout();
                                                                }
                                                            }, null);
                                                }
                                            }
                                            // On failure doLogout runs right away, whether or not
                                            // an error alert was shown above.
                                            doLogout();
                                        }
                                    }
                                };

                                // Registered before the fragment is added. The receiver
                                // unregisters on the first result.
                                LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).registerReceiver(mReceiver, new IntentFilter("com.gartador.stocktrader.d2fa.otplogin"));

                                SLD2FAOTPViewController fragment = new SLD2FAOTPViewController();
                                LoadSpinnerDialog.getInstance().dismiss();
                                getSupportFragmentManager().beginTransaction().add(R.id.layout_main, fragment, "D2FAOTP").commit();
                            } else {
                                beginLogin();
                            }
                        } else if (SLEnvironment.getInstance().isOTPEnabled() && SLEnvironment.getInstance().getOtpLinked() != null && SLEnvironment.getInstance().getOtpLinked().length() > 0
                                && !isFromOTPScreen) {
                            BroadcastReceiver otpLoginReceiver = new BroadcastReceiver() {

                                @Override
                                public void onReceive(Context context, Intent intent) {
                                    // Set before anything else, so the getLoginData call below
                                    // does not open the OTP screen again.
                                    isFromOTPScreen = true;
                                    Boolean success = (Boolean) ((ArrayList) intent.getExtras().get("data")).get(0);

                                    LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(this);

                                    if (success) {
                                        ArrayList list = (ArrayList) intent.getExtras().get("data");

                                        // A third list entry "tokenReg" means the user chose token
                                        // registration; the secure-token screen opens instead of
                                        // continuing the login.
                                        if (list.size() > 2) {
                                            String source = list.get(2).toString();

                                            if (source.equalsIgnoreCase("tokenReg")) {
                                                Intent tokenIntent = new Intent(WatchListItem.getInstance().getActivity(), SLSecureTokenContainer.class);
                                                tokenIntent.putExtra("from D2FA", true);
                                                WatchListItem.getInstance().getActivity().startActivity(tokenIntent);
                                                return;
                                            }
                                        }

                                        String response = list.get(1).toString();

                                        // When the OTP screen returns the very string it received,
                                        // isNoToken makes the next pass skip parsing; a different
                                        // string is parsed into the current UserSettings.
                                        isNoToken = response.equals((finalResponse));
                                        getLoginData(response);
                                        return;
                                    } else {
                                        if (((ArrayList) intent.getExtras().get("data")).size() > 1) {
                                            ServerError serverError = (ServerError) ((ArrayList) intent.getExtras().get("data")).get(1);

                                            if (serverError != null) {
                                                AlertViewDialog.getInstance().showCenterButton((serverError.getErrorMessage() != null && serverError.getErrorMessage().length() != 0) ?
                                                                serverError.getErrorMessage() : WatchListItem.getInstance().lookupMessage(serverError.getErrorCode()),
                                                        "OK", new ResponseCallback() {
                                                            @Override
                                                            protected void run(String errorAction) {
                                                                doLogout();
                                                            }
                                                        }, null);
                                            }
                                        }
                                        doLogout();
                                    }
                                }

                            };
                            LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).registerReceiver(otpLoginReceiver, new IntentFilter("com.gartador.stocktrader.otplogin"));
                            Fragment otpViewController = new SLOTPViewController();
                            Bundle bundle = new Bundle();

                            bundle.putString("dataForDeviceNotLinked", finalResponse);
                            otpViewController.setArguments(bundle);
                            LoadSpinnerDialog.getInstance().dismiss();
                            getSupportFragmentManager().beginTransaction().add(R.id.layout_main, otpViewController).commit();
                        } else {
                            // Clear token if login was NF
                            if (SLEnvironment.getInstance().getUserSettings().getLoginHint() != null && SLEnvironment.getInstance().getUserSettings().getLoginHint().equalsIgnoreCase("NF"))
                                TouchIdManagerProvider.getInstance().getManager().deleteStoredToken();

                            startLoginProcess();
                        }

                    } else {
                        startLoginProcess();
                    }
                } else if (result == -1000) {
                    AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("FIRST_TIME_LOGIN"),
                            getResources().getString(R.string.button_ok),
                            new Runnable() {

                                @Override
                                public void run() {
                                    doLogout();
                                }
                            }, WatchListItem.getMainHandler());
                } else if (result == 404 || result == 999) {
                    AlertViewDialog.getInstance().showCenterButton(
                            LanguageManager.getInstance().translate("PWD_EXPIRED_PROMPT"),
                            WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_ok),
                            new Runnable() {
                                @Override
                                public void run() {
                                    changeLoginPassword();
                                }
                            }, null);
                } else if (result == 414) {
                    // After the OTP screen has answered, the expiry prompt is skipped and the
                    // login continues.
                    if (isFromOTPScreen) {
                        startLoginProcess();
                    } else {
                        String daysLeft = null;

                        if (SLEnvironment.getInstance().getUserSettings().getTradingDay() != null) {
                            Integer days = Integer.parseInt(SLEnvironment.getInstance().getUserSettings().getTradingDay());

                            daysLeft = days <= 1 ? String.format("%s day", SLEnvironment.getInstance().getUserSettings().getTradingDay())
                                    : String.format("%s days", SLEnvironment.getInstance().getUserSettings().getTradingDay());
                        }
                        if (daysLeft != null) {
                            AlertViewDialog.getInstance().showTwoButtons(
                                    LanguageManager.getInstance().translate("PWD_EXPIRY_PROMPT").replace("<xxx>", daysLeft),
                                    WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_no),
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            login(finalResponse);
                                        }
                                    }, null,
                                    WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_yes),
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            changeLoginPassword();
                                        }
                                    }, null);
                        }
                    }
                } else if (result == -1) {
                    AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("LOGIN_FAILED_UNKNOWN"),
                            getResources().getString(R.string.button_ok),
                            new Runnable() {
                                @Override
                                public void run() {
                                    doLogout();
                                }
                            }, WatchListItem.getMainHandler());
                } else if (result == 555) {
                    AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("WRONG_APP"),
                            getResources().getString(R.string.button_ok),
                            new Runnable() {
                                @Override
                                public void run() {
                                    doLogout();
                                }
                            }, WatchListItem.getMainHandler());
                } else if (result == 408) {
                    AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("408"),
                            getResources().getString(R.string.button_ok),
                            new Runnable() {
                                @Override
                                public void run() {
                                    redirectAppStoreAndLogout();
                                }
                            }, WatchListItem.getMainHandler());
                } else if (result == 996 || result == 997 || result == 998) {
                    AlertViewDialog.getInstance().showCenterButton(WatchListItem.getInstance().lookupMessage("SPECIAL_JOURNEY"),
                            getResources().getString(R.string.button_ok),
                            new Runnable() {
                                @Override
                                public void run() {
                                    doLogout();
                                }
                            }, WatchListItem.getMainHandler());
                } else {
                    // Any other code is shown through the translation of its own number. Code 666
                    // also deletes the stored biometric token first.
                    if (result == 666) {
                        TouchIdManagerProvider.getInstance().getManager().deleteStoredToken();
                    }

                    AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate(Integer.toString(result)),
                            getResources().getString(R.string.button_ok),
                            new Runnable() {
                                @Override
                                public void run() {
                                    doLogout();
                                }
                            }, WatchListItem.getMainHandler());
                }
            }

        }.execute(response);
    }

    /**
     * Builds the forgot id/password sheet: one item per Trading.ForgotOption (code and URL), a
     * hidden draggable sheet, and a dim overlay. The overlay is clickable only while the sheet is
     * visible, and tapping it while the sheet is expanded collapses the sheet.
     */
    private void initSlider() {
        ArrayList<SwipeUpModel> itemList = new ArrayList<>();

        for (Trading.ForgotOption option : Trading.ForgotOption.values()) {
            itemList.add(new SwipeUpModel(option.getCode(), option.getUrl()));
        }

        mSliderRecyclerView.setHasFixedSize(false);
        mSwipeUpAdapter = new SwipeUpAdapter(this, itemList);

        SheetBuilder builder = new SheetBuilder(mSliderView);

        // One local class serves as both the slide and the visibility listener, so a single object
        // is passed to setSheetCallbacks.
        class SlideUpCallbacks implements SlideUpSheet.SheetCallbacks.OnSlideListener,
                SlideUpSheet.SheetCallbacks.OnVisibilityListener {

            // Slide offset runs from 0 to 100; the dim fades from 1.0 to 0.0
            @Override
            public void onSlide(float percent) {
                // Example: a slide of 25 gives alpha 1.0 - 0.25 = 0.75; 100 gives 0.0.
                float alpha = 1.0f - (percent / 100.0f);
                dim.setAlpha(alpha);
            }

            @Override
            public void onVisibilityChanged(int visibility) {
                // Only a visible sheet makes the overlay take taps, so the hidden overlay does not
                // block the form.
                dim.setClickable(visibility == View.VISIBLE);
            }
        }

        SlideUpCallbacks callback = new SlideUpCallbacks();
        builder.setSheetCallbacks(callback);

        builder.setPeekHeight(80);
        builder.setDraggable(true);
        builder.setDimBackground(true);
        builder.setCancelable(true);
        builder.setInitialState(SlideUpSheet.SheetState.HIDDEN);
        mSlideUp = builder.build();

        // Collapsing happens only when expanded; a tap in any other state does nothing.
        dim.setOnClickListener(view -> {
            if (mSlideUp.isExpanded()) {
                dim.setVisibility(View.GONE);
                mSlideUp.collapse();
            }
        });
    }

    /**
     * Continues a login from a saved reply, used when the user declines the password change after
     * a 414 result. It follows the same device-OTP and OTP branches as getLoginData's result 0,
     * without the global 2FA and forced-registration checks, and falls through to
     * startLoginProcess.
     */
    private void login(String response) {
        if (AlertViewDialog.getInstance().isShowing()) {
            AlertViewDialog.getInstance().dismissOnUiThread();
        }
        if (SLEnvironment.getInstance().getUserSettings().getRegionCode().equalsIgnoreCase("Y")) {
            if ((sharedPreferences.getString("ivLinkedPid", null) == null) || (!SLEnvironment.getInstance().getUserSettings().getUserId().equalsIgnoreCase(keyStoreHandler.loadLinkedPid()))) {
                BroadcastReceiver mReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        Boolean success = (Boolean) ((ArrayList) intent.getExtras().get("data")).get(0);

                        if (success) {
                            LoadSpinnerDialog.getInstance().showMessage(WatchListItem.getInstance().lookupMessage("LOADING_LOGIN"));
                            startLoginProcess();
                            LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(this);
                        } else {
                            // On failure the optional ServerError at index 1 is shown and doLogout
                            // runs right away; this receiver unregisters itself only on success.
                            if (((ArrayList) intent.getExtras().get("data")).size() > 1) {
                                ServerError serverError = (ServerError) ((ArrayList) intent.getExtras().get("data")).get(1);

                                if (serverError != null) {
                                    AlertViewDialog.getInstance().showCenterButton(
                                            (serverError.getErrorMessage() != null && serverError.getErrorMessage().length()
                                                    != 0) ? serverError.getErrorMessage() : WatchListItem.getInstance().lookupMessage(serverError.getErrorCode()),
                                            "OK",
                                            new ResponseCallback() {
                                                @Override
                                                protected void run(String errorAction) {
                                                    doLogout();
                                                }
                                            }, null);
                                }
                            }
                            doLogout();
                        }
                    }
                };

                LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).registerReceiver(mReceiver, new IntentFilter("com.gartador.stocktrader.d2fa.otplogin"));

                SLD2FAOTPViewController fragment = new SLD2FAOTPViewController();
                LoadSpinnerDialog.getInstance().dismiss();
                getSupportFragmentManager().beginTransaction().add(R.id.layout_main, fragment, "D2FAOTP").commit();
            } else {
                beginLogin();
            }
        } else if (SLEnvironment.getInstance().isOTPEnabled() && SLEnvironment.getInstance().getOtpLinked() != null && SLEnvironment.getInstance().getOtpLinked().length() > 0
                && !isFromOTPScreen) {
            BroadcastReceiver mReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    // Set first so the reply passed to getLoginData below does not lead back to
                    // the OTP screen.
                    isFromOTPScreen = true;
                    Boolean success = (Boolean) ((ArrayList) intent.getExtras().get("data")).get(0);

                    LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(this);

                    if (success) {
                        String response = ((ArrayList) intent.getExtras().get("data")).get(1).toString();

                        getLoginData(response);
                    } else {
                        // With a server error, the alert's button dismisses the dialog and logs
                        // out; with no error entry, the logout happens at once.
                        if (((ArrayList) intent.getExtras().get("data")).size() > 1) {
                            ServerError serverError = (ServerError) ((ArrayList) intent.getExtras().get("data")).get(1);

                            if (serverError != null) {
                                AlertViewDialog.getInstance().showCenterButton(
                                        (serverError.getErrorMessage() != null && serverError.getErrorMessage().length() != 0) ? serverError.getErrorMessage()
                                                : WatchListItem.getInstance().lookupMessage(serverError.getErrorCode()),
                                        Login.this.getResources().getString(R.string.button_ok),
                                        new ResponseCallback() {
                                            @Override
                                            protected void run(String errorAction) {
                                                AlertViewDialog.getInstance().dismissOnUiThread();
                                                doLogout();
                                            }
                                        }, null);
                            }
                        } else {
                            doLogout();
                        }
                    }
                }

            };
            LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).registerReceiver(mReceiver, new IntentFilter("com.gartador.stocktrader.otplogin"));
            Fragment fragment = new SLOTPViewController();
            Bundle bundle = new Bundle();

            bundle.putString("dataForDeviceNotLinked", response);
            fragment.setArguments(bundle);
            LoadSpinnerDialog.getInstance().dismiss();
            getSupportFragmentManager().beginTransaction().add(R.id.layout_main, fragment).commit();
        } else {
            startLoginProcess();
        }
    }

    /**
     * Picks the splash image for the orientation; any other value leaves the current image in
     * place.
     */
    private void onOrientationChanged(int orientation) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            splashImage.setImageResource(R.drawable.splash_landscape);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            splashImage.setImageResource(R.drawable.splash_portrait);
        }
    }

    /**
     * Parses the login reply into SLEnvironment and its current UserSettings. The reply is split
     * on "><" into rows, and each row is read by NameValue.parseWrapped. Rows are order-sensitive:
     * "ex", "acct", "exch_ext", "pm" and "cur_excg" open a current block that later rows fill.
     * Returns the "login" status, -1 when no such row appears or the JSOND row is malformed, and
     * stops at the first status other than 0 or 414.
     */
    public static Integer parseLoginData(String loginData) {
        String[] rows = loginData.split("><");
        // Stays -1 when no "login" row is present; rows before the status row are still applied.
        Integer result = -1;
        String deviceSalt = "";
        UserInfo currentAccount = null;
        UserFlags currentClientCurrency = null;
        String currentExchange = "";
        MarketInfo currentMarket = null;
        SLMap tempMap = null;

        for (int i = 0; i < rows.length; i++) {
            NameValue nameValue = NameValue.parseWrapped(rows[i]);

            if (nameValue.name.equalsIgnoreCase("login")) {

                try {
                    result = Integer.parseInt(nameValue.value);
                } catch (NumberFormatException e) {
                    if (Trading.debugEnabled) {
                        Log.e(TAG, "Exception while getting login status - " + e.getMessage());
                    }
                    result = -1;
                }

                // Example: a status of 5 returns 5 at once and leaves the rest of the rows
                // unparsed; 0 and 414 carry on.
                if (result != 0 && result != 414) {         // end loop if login failed
                    return result;
                }

            } else if (nameValue.name.equalsIgnoreCase("pwdExpiryDate")) {
                // The expiry value goes to tradingDay, which getLoginData's 414 branch parses as a
                // count of days.
                SLEnvironment.getInstance().getUserSettings().setTradingDay(nameValue.value);
            } else if (nameValue.name.equalsIgnoreCase("fl")) {
                // "Y" marks the user as logged in; setupSGXDisclaimer then sends "LOGIN" instead
                // of "SGX".
                SLEnvironment.getInstance().getUserSettings().setLoggedIn(nameValue.value.equalsIgnoreCase("Y"));
            } else if (nameValue.name.equalsIgnoreCase("lastlogin")) {
                SLEnvironment.getInstance().getUserSettings().setUserKey(nameValue.value);
            } else if (nameValue.name.equalsIgnoreCase("LG_ZIP")) {
                SLEnvironment.getInstance().setIsLGCompressed(nameValue.value.equalsIgnoreCase("Y"));
            }
/* 2FA */
            else if (nameValue.name.equalsIgnoreCase("2FA")) {
                SLEnvironment.getInstance().setIsOTPEnabled(nameValue.value.equalsIgnoreCase("Y"));
            } else if (nameValue.name.equalsIgnoreCase("2FA_link")) {
                SLEnvironment.getInstance().setOtpLinked(nameValue.value);
            } else if (nameValue.name.equalsIgnoreCase("2FA_type")) {
                SLEnvironment.getInstance().setOtpType(nameValue.value);
            }
/* D2FA */
            else if (nameValue.name.equalsIgnoreCase("D2FA")) {
                // The "D2FA" value is stored as the region code; getLoginData and login() test it
                // for "Y" to choose the device-OTP path.
                SLEnvironment.getInstance().getUserSettings().setRegionCode(nameValue.value);
            } else if (nameValue.name.equalsIgnoreCase("D2FALINK")) {
                SLEnvironment.getInstance().getUserSettings().setSourceKey(nameValue.value);
            } else if (nameValue.name.equalsIgnoreCase("D2FACD")) {
                SLEnvironment.getInstance().setD2FACutOffDate(nameValue.value);
            } else if (nameValue.name.equalsIgnoreCase("D2FAMode")) {
                SLEnvironment.getInstance().setD2FAMode(nameValue.value);
            } else if (nameValue.name.equalsIgnoreCase("D2FAInfo")) {
                SLEnvironment.getInstance().setD2FAInfo(nameValue.value);
            } else if (nameValue.name.equalsIgnoreCase("role")) {
                SLEnvironment.getInstance().getUserSettings().setAccountType(nameValue.value);
            } else if (nameValue.name.equalsIgnoreCase("lid")) {
                SLEnvironment.getInstance().getUserSettings().setCustomerId(nameValue.value);
            } else if (nameValue.name.equalsIgnoreCase("ssi")) {
                SLEnvironment.getInstance().getUserSettings().setOrderRef(nameValue.value);
            } else if (nameValue.name.equalsIgnoreCase("nssi")) {
                SLEnvironment.getInstance().getUserSettings().setPinCode(nameValue.value);
            } else if (nameValue.name.equalsIgnoreCase("enpid")) {
                SLEnvironment.getInstance().getUserSettings().setMarketGroup(nameValue.value);
            } else if (nameValue.name.equalsIgnoreCase("mdsubs")) {
                SLEnvironment.getInstance().getUserSettings().setSessionId(nameValue.value);
            } else if (nameValue.name.equalsIgnoreCase("pi")) {
                SLEnvironment.getInstance().getUserSettings().setUserId(nameValue.value);
            } else if (nameValue.name.equalsIgnoreCase("cNm")) {
                SLEnvironment.getInstance().getUserSettings().setServerId(nameValue.value);
            } else if (nameValue.name.equalsIgnoreCase("ex")) {
                // "ex" opens an exchange block. The rows that follow, up to "tr_exg_info", fill
                // this MarketInfo, which is also registered under its id in the exchange map and
                // in the exchange codes. Exchange rows must follow an "ex" row, since they write
                // to currentMarket directly.
                currentMarket = new MarketInfo(nameValue.value);
                SLEnvironment.getInstance().getUserSettings().getExchangeCodes().add(nameValue.value);
                SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().put(nameValue.value, currentMarket);
            } else if (nameValue.name.equalsIgnoreCase("exn_zhCN")) {
                // Exchange rows write to currentMarket without a null check, so they must come
                // between an "ex" row and the closing "tr_exg_info" row. The map lookup returns
                // the same MarketInfo put there at "ex".
                currentMarket.setMarketName(nameValue.value);
                SLEnvironment.getInstance().getUserSettings().getTradableSymbols().add(nameValue.value);
                ((MarketInfo) SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().get(currentMarket.getMarketId())).setMarketName(nameValue.value);
            } else if (nameValue.name.equalsIgnoreCase("exn")) {
                currentMarket.setMarketCode(nameValue.value);
                SLEnvironment.getInstance().getUserSettings().getWatchSymbols().add(nameValue.value);
                ((MarketInfo) SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().get(currentMarket.getMarketId())).setMarketCode(nameValue.value);
            } else if (nameValue.name.equalsIgnoreCase("dt")) {
                try {
                    // The numeric value maps through Trading.QuoteMode.fromValue; a non-numeric
                    // value falls back to Delay.
                    currentMarket.setPriceMode(Trading.QuoteMode.fromValue(Integer.parseInt(nameValue.value)));
                } catch (NumberFormatException e) {
                    currentMarket.setPriceMode(Trading.QuoteMode.Delay);

                    if (Trading.debugEnabled) {
                        Log.e(TAG, "Exception while getting DelayType for " + currentMarket.getMarketId() + " - " + e.getMessage());
                    }
                }
            } else if (nameValue.name.equalsIgnoreCase("rfhBtn")) {
                currentMarket.setActive(nameValue.value.equalsIgnoreCase("true"));
            } else if (nameValue.name.equalsIgnoreCase("ssellInd")) {
                currentMarket.setSubscribed(nameValue.value.equalsIgnoreCase("Y"));
            } else if (nameValue.name.equalsIgnoreCase("tc_dji_flg")) {
                currentMarket.setExpired(nameValue.value.equalsIgnoreCase("Y"));
            } else if (nameValue.name.equalsIgnoreCase("adv_amend")) {
                // Each of the three flags defaults to false on its own when its key is missing;
                // JSON that cannot be parsed at all leaves all three unchanged.
                try {
                    JSONObject advInfo = new JSONObject(nameValue.value);

                    try {
                        currentMarket.setHasDelay(advInfo.getString("amend_enabled").equalsIgnoreCase("Y"));
                    } catch (JSONException e) {
                        currentMarket.setHasDelay(false);
                    }
                    try {
                        currentMarket.setHidden(advInfo.getString("amend_ccy").equalsIgnoreCase("Y"));
                    } catch (JSONException e) {
                        currentMarket.setHidden(false);
                    }
                    try {
                        currentMarket.setClosed(advInfo.getString("amend_pay").equalsIgnoreCase("Y"));
                    } catch (JSONException e) {
                        currentMarket.setClosed(false);
                    }
                } catch (JSONException e) {
                    if (Trading.debugEnabled) {
                        Log.e(TAG, "Exception while getting Adv Amendment Info - " + e.getMessage());
                    }
                }
            } else if (nameValue.name.equalsIgnoreCase("show_order_queue")) {
                currentMarket.setReady(nameValue.value.equalsIgnoreCase("Y"));
            } else if (nameValue.name.equalsIgnoreCase("custom_indices_seq")) {
                // The JSON array of strings becomes the market's watchlist in array order.
                try {
                    JSONArray customArray = new JSONArray(nameValue.value);
                    ArrayList<String> customWatchList = new ArrayList<>();

                    for (int j = 0; j < customArray.length(); j++) {
                        customWatchList.add(customArray.getString(j));
                    }
                    currentMarket.setWatchlist(customWatchList);
                } catch (JSONException e) {
                    if (Trading.debugEnabled) {
                        Log.e(TAG, "Exception while getting Custom Indices Seq JSON - " + e.getMessage());
                    }
                }
            } else if (nameValue.name.equalsIgnoreCase("filled_type")) {
                // Malformed JSON stores an empty object, so readers always find a JSONObject.
                try {
                    JSONObject marketJson = new JSONObject(nameValue.value);

                    currentMarket.setMarketJson(marketJson);
                } catch (JSONException e) {
                    currentMarket.setMarketJson(new JSONObject());

                    if (Trading.debugEnabled) {
                        Log.e(TAG, "Exception while getting filled type - " + e.getMessage());
                    }
                }
            } else if (nameValue.name.equalsIgnoreCase("exg_info")) {
                // The four arrays are read before any setter runs, so a missing array key leaves
                // the market unchanged. The two strings are read after the list setters. Example:
                // a missing "vldSeq" sets nothing; a missing "gtdInfo" sets the four lists but not
                // the currency or the visibility.
                try {
                    JSONObject marketJson = new JSONObject(nameValue.value);
                    JSONArray goodArray = marketJson.getJSONArray("paymode");
                    JSONArray allArray = marketJson.getJSONArray("lot_check");
                    JSONArray hitArray = marketJson.getJSONArray("ordClassSeq");
                    JSONArray missArray = marketJson.getJSONArray("vldSeq");
                    ArrayList<String> goodList = new ArrayList<>();
                    ArrayList<String> allList = new ArrayList<>();
                    ArrayList<String> hitList = new ArrayList<>();
                    ArrayList<String> missList = new ArrayList<>();

                    for (int j = 0; j < goodArray.length(); j++) {
                        goodList.add(goodArray.getString(j));
                    }
                    for (int j = 0; j < allArray.length(); j++) {
                        allList.add(allArray.getString(j));
                    }
                    for (int j = 0; j < hitArray.length(); j++) {
                        hitList.add(hitArray.getString(j));
                    }
                    for (int j = 0; j < missArray.length(); j++) {
                        missList.add(missArray.getString(j));
                    }
                    currentMarket.setTradableCodes(goodList);
                    currentMarket.setPositions(allList);
                    currentMarket.setOrders(hitList);
                    currentMarket.setFilters(missList);
                    currentMarket.setCurrency(marketJson.getString("gtdInfo"));
                    // The market is visible only when "hide_localccy" is exactly "N",
                    // case-insensitively; any other value hides it.
                    currentMarket.setVisible(marketJson.getString("hide_localccy").equalsIgnoreCase("N"));
                } catch (JSONException e) {
                    if (Trading.debugEnabled) {
                        Log.e(TAG, "Exception while getting Exchange Info - " + e.getMessage());
                    }
                }
            } else if (nameValue.name.equalsIgnoreCase("tr_exg_info")) {
                try {
                    try {
                        JSONObject dealerJson = new JSONObject(nameValue.value);

                        if (!Trading.isSingleExchangeTradeInfo) {
                            for (String code : SLEnvironment.getInstance().getUserSettings().getExchangeCodes()) {
                                MarketInfo info = (MarketInfo) SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().get(code);

                                info.setCashOnly(dealerJson.getString("adv_flag").equalsIgnoreCase("Y"));
                                JSONObject accountObject = dealerJson.getJSONObject("ordClass");
                                JSONArray accountKeys = accountObject.names();
                                ArrayList<String> cashAccounts = new ArrayList<>();

                                for (int j = 0; j < accountKeys.length(); j++) {
                                    // Keys are matched case-insensitively and only the first match
                                    // is used; an exchange without a key gets an empty list.
                                    if (accountKeys.getString(j).equalsIgnoreCase(code)) {
                                        JSONArray cashArray = (JSONArray) accountObject.get(accountKeys.getString(j));

                                        for (int k = 0; k < cashArray.length(); k++) {
                                            cashAccounts.add(cashArray.getString(k));
                                        }
                                        break;
                                    }
                                }
                                info.setCashAccounts(cashAccounts);
                                JSONObject indexObject = dealerJson.getJSONObject("contigent");
                                JSONArray indexKeys = indexObject.names();
                                ArrayList<String> indexList = new ArrayList<>();

                                for (int j = 0; j < indexKeys.length(); j++) {
                                    if (indexKeys.getString(j).equalsIgnoreCase(code)) {
                                        JSONArray indexArray = (JSONArray) indexObject.get(indexKeys.getString(j));

                                        for (int k = 0; k < indexArray.length(); k++) {
                                            indexList.add(indexArray.getString(k));
                                        }
                                        break;
                                    }
                                }
                                info.setIndexCodes(indexList);
                                JSONObject validityObject = dealerJson.getJSONObject("validity");
                                JSONArray validityKeys = validityObject.names();
                                ArrayList<String> validityList = new ArrayList<>();

                                for (int j = 0; j < validityKeys.length(); j++) {
                                    if (validityKeys.getString(j).equalsIgnoreCase(code)) {
                                        JSONArray validityArray = (JSONArray) validityObject.get(validityKeys.getString(j));

                                        for (int k = 0; k < validityArray.length(); k++) {
                                            validityList.add(validityArray.getString(k));
                                        }
                                        break;
                                    }
                                }
                                info.setStockCodes(validityList);
                            }
                        } else {
                            currentMarket.setCashOnly(dealerJson.getString("adv_flag").equalsIgnoreCase("Y"));
                            JSONArray accountArray = dealerJson.getJSONArray("ordClass");
                            ArrayList<String> accountList = new ArrayList<>();

                            for (int j = 0; j < accountArray.length(); j++) {
                                accountList.add(accountArray.getString(j));
                            }
                            currentMarket.setCashAccounts(accountList);
                            JSONArray contigentArray = dealerJson.getJSONArray("contigent");
                            ArrayList<String> contigentList = new ArrayList<>();

                            for (int j = 0; j < contigentArray.length(); j++) {
                                contigentList.add(contigentArray.getString(j));
                            }
                            currentMarket.setIndexCodes(contigentList);
                            JSONArray validityArray = dealerJson.getJSONArray("validity");
                            ArrayList<String> validityList = new ArrayList<>();

                            for (int j = 0; j < validityArray.length(); j++) {
                                validityList.add(validityArray.getString(j));
                            }
                            currentMarket.setStockCodes(validityList);
                        }
                    } catch (JSONException e) {
                        if (Trading.debugEnabled) {
                            Log.e(TAG, "Exception while getting Dealer Exchange Info - " + e.getMessage());
                        }
                    }
                } finally {
                    // Later exchange rows no longer refer to this market; "cur_excg" can select a
                    // market again by code.
                    currentMarket = null;
                }
            } else if (nameValue.name.equalsIgnoreCase("exi")) {
                SLEnvironment.getInstance().getUserSettings().setAccountName(nameValue.value);
            } else if (nameValue.name.equalsIgnoreCase("excd")) {
                try {
                    JSONObject countryJson = new JSONObject(nameValue.value);

                    SLEnvironment.getInstance().getUserSettings().setNewsCountries(countryJson);
                } catch (JSONException e) {
                    SLEnvironment.getInstance().getUserSettings().setNewsCountries(new JSONObject());

                    if (Trading.debugEnabled) {
                        Log.e(TAG, "Exception while getting country code list - " + e.getMessage());
                    }
                }
            } else if (nameValue.name.equalsIgnoreCase("estmdesc")) {
                try {
                    JSONObject jsonObject = new JSONObject(nameValue.value);

                    SLEnvironment.getInstance().getUserSettings().applyMarketJson(jsonObject);
                } catch (JSONException e) {
                    SLEnvironment.getInstance().getUserSettings().applyMarketJson(new JSONObject());

                    if (Trading.debugEnabled) {
                        Log.e(TAG, "Exception while getting country code list - " + e.getMessage());
                    }
                }
            } else if (nameValue.name.equalsIgnoreCase("estmMenuSeq")) {
                try {
                    JSONArray jsonArray = new JSONArray(nameValue.value);

                    SLEnvironment.getInstance().getUserSettings().applyArrayData(jsonArray);
                } catch (JSONException e) {
                    SLEnvironment.getInstance().getUserSettings().applyArrayData(new JSONArray());

                    if (Trading.debugEnabled) {
                        Log.e(TAG, "Exception while getting eStatement Menu Sequence - " + e.getMessage());
                    }
                }
            } else if (nameValue.name.equalsIgnoreCase("glob_force_flg")) {
                // Exact "Y" only: this comparison is case-sensitive, unlike most flags in this
                // method.
                SLEnvironment.getInstance().getUserSettings().setSkipCache(nameValue.value.equals("Y"));
            } else if (nameValue.name.equalsIgnoreCase("acct")) {
                // Opens an account block. "defAC" adds it to the user list, and "acct_info" closes
                // it. Account rows between them assume this object exists.
                currentAccount = new UserInfo(nameValue.value);
            } else if (nameValue.name.equalsIgnoreCase("acct_type")) {
                currentAccount.setName(nameValue.value);
            } else if (nameValue.name.equalsIgnoreCase("acct_auto_trust")) {
                currentAccount.setToken(nameValue.value);
            } else if (nameValue.name.equalsIgnoreCase("forceflg")) {
                currentAccount.setDemo(nameValue.value.equalsIgnoreCase("Y"));
            } else if (nameValue.name.equalsIgnoreCase("desc")) {
                currentAccount.setEnglishName(nameValue.value);
            } else if (nameValue.name.equalsIgnoreCase("desc_zhCN")) {
                currentAccount.setChineseName(nameValue.value);
            } else if (nameValue.name.equalsIgnoreCase("segmentCode")) {
                currentAccount.setNote(nameValue.value);
            } else if (nameValue.name.equalsIgnoreCase("shortSell")) {
                currentAccount.setTwoFactor(nameValue.value.equals("Y"));
            } else if (nameValue.name.equalsIgnoreCase("defAC")) {
                // "B" puts the account at the front of the list, others at the end. Example:
                // account A with "N" then account B with "B" gives the list [B, A].
                currentAccount.setSuspended(nameValue.value.equalsIgnoreCase("B"));
                if (currentAccount.getSuspended()) {
                    SLEnvironment.getInstance().getUserSettings().getUsers().add(0, currentAccount);
                } else {
                    SLEnvironment.getInstance().getUserSettings().getUsers().add(currentAccount);
                }
            } else if (nameValue.name.equalsIgnoreCase("acct_info")) {
                if (currentAccount != null) {
                    try {
                        JSONObject accountJson = new JSONObject(nameValue.value);
                        JSONArray goodArray = accountJson.getJSONArray("paymode");
                        ArrayList<String> goodList = new ArrayList<>();

                        for (int j = 0; j < goodArray.length(); j++) {
                            goodList.add(goodArray.getString(j));
                        }
                        currentAccount.setHistory(goodList);
                    } catch (JSONException e) {
                        if (Trading.debugEnabled) {
                            Log.e(TAG, "Exception while getting Exchange Info - " + e.getMessage());
                        }
                    }
                }
                // Closes the account block whether or not the JSON parsed.
                currentAccount = null;
            } else if (nameValue.name.equalsIgnoreCase("cu_holding_local")) {
                currentAccount.setReadOnly(nameValue.value.equalsIgnoreCase("Y"));
            } else if (nameValue.name.equalsIgnoreCase("cu_holding_foreign")) {
                currentAccount.setTrading(nameValue.value.equalsIgnoreCase("Y"));
            } else if (nameValue.name.equalsIgnoreCase("acct_ext")) {
                // Reopens an existing account, matched case-insensitively by user id, for the
                // per-exchange rows that follow. When no id matches, currentAccount keeps its
                // previous value.
                for (int j = 0; j < SLEnvironment.getInstance().getUserSettings().getUsers().size(); j++) {
                    UserInfo state = (UserInfo) SLEnvironment.getInstance().getUserSettings().getUsers().get(j);

                    if (state.getUserId().equalsIgnoreCase(nameValue.value)) {
                        currentAccount = state;
                        break;
                    }
                }
            } else if (nameValue.name.equalsIgnoreCase("exch_ext")) {
                currentExchange = nameValue.value;
            } else if (nameValue.name.equalsIgnoreCase("exgInfo") && currentExchange.length() != 0) {
                if (currentAccount != null) {
                    try {
                        JSONObject countryJson = new JSONObject(nameValue.value);
                        JSONArray goodArray = countryJson.getJSONArray("validity");
                        ArrayList<String> goodList = new ArrayList<>();

                        for (int j = 0; j < goodArray.length(); j++) {
                            goodList.add(goodArray.getString(j));
                        }
                        currentAccount.getMarketAccess().put(currentExchange, goodList);
                        JSONArray allArray = countryJson.getJSONArray("contigent");
                        ArrayList<String> allList = new ArrayList<>();

                        for (int j = 0; j < allArray.length(); j++) {
                            allList.add(allArray.getString(j));
                        }
                        currentAccount.getOrderMap().put(currentExchange, allList);
                        JSONArray hitArray = countryJson.getJSONArray("ordClass");
                        ArrayList<String> hitList = new ArrayList<>();

                        for (int j = 0; j < hitArray.length(); j++) {
                            hitList.add(hitArray.getString(j));
                        }
                        currentAccount.getPortfolioMap().put(currentExchange, hitList);
                        currentAccount.getDetailMap().put(currentExchange, countryJson.getJSONObject("ordClassAccess"));
                        currentExchange = "";
                    } catch (JSONException e) {
                        if (Trading.debugEnabled) {
                            Log.e(TAG, "Exception while getting Exchange Info - " + e.getMessage());
                        }
                    }
                }
            } else if (nameValue.name.equalsIgnoreCase("pm")) {
                // "pm" opens a pair and "pm_desc" completes it and adds it to the map list; a
                // "pm_desc" without an open pair is ignored.
                tempMap = new SLMap(nameValue.value);
            } else if (nameValue.name.equalsIgnoreCase("pm_desc")) {
                if (tempMap != null) {
                    tempMap.setValue(nameValue.value);
                    SLEnvironment.getInstance().getUserSettings().getMapList().add(tempMap);
                    tempMap = null;
                }
            } else if (nameValue.name.equalsIgnoreCase("gtdMaxDate")) {
                try {
                    SLEnvironment.getInstance().getUserSettings().setRetryTimeout(Integer.parseInt(nameValue.value));
                } catch (NumberFormatException e) {
                    SLEnvironment.getInstance().getUserSettings().setRetryTimeout(30);

                    if (Trading.debugEnabled) {
                        Log.e(TAG, "Exception while getting GTD interval - " + e.getMessage());
                    }
                }
            } else if (nameValue.name.equalsIgnoreCase("amal")) {
                SLEnvironment.getInstance().getUserSettings().setCanTrade(nameValue.value.equalsIgnoreCase("Y"));
            } else if (nameValue.name.equalsIgnoreCase("cur_excg")) {
                // Selects a market by exchange code for the currency rows that follow. An unknown
                // code gives null, so those rows are ignored. The currency cursor is reset in
                // either case.
                currentMarket = (MarketInfo) SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().get(nameValue.value);
                currentClientCurrency = null;
            } else if (nameValue.name.equalsIgnoreCase("cur_code")) {
                if (currentMarket != null) {
                    // Each currency code gets a new flags object registered under that code in the
                    // market's accounts map; the four flag rows below fill it.
                    currentClientCurrency = new UserFlags(nameValue.value);
                    currentMarket.getAccounts().put(nameValue.value, currentClientCurrency);
                }
            } else if (nameValue.name.equalsIgnoreCase("xchg_bccy")) {
                if (currentClientCurrency != null) {
                    currentClientCurrency.setEnabled(nameValue.value.equalsIgnoreCase("Y"));
                }
            } else if (nameValue.name.equalsIgnoreCase("xchg_sccy")) {
                if (currentClientCurrency != null) {
                    currentClientCurrency.setLocked(nameValue.value.equalsIgnoreCase("Y"));
                }
            } else if (nameValue.name.equalsIgnoreCase("cpref_bccy")) {
                if (currentClientCurrency != null) {
                    currentClientCurrency.setPending(nameValue.value.equalsIgnoreCase("Y"));
                }
            } else if (nameValue.name.equalsIgnoreCase("cpref_sccy")) {
                if (currentClientCurrency != null) {
                    currentClientCurrency.setVerified(nameValue.value.equalsIgnoreCase("Y"));
                }
            } else if (nameValue.name.equalsIgnoreCase("acceptFlg")) {
                // Every key becomes a boolean in the accepted-terms map: "Y" in any case is true
                // and anything else false. The onAccept methods write to the same map.
                try {
                    JSONObject aShortJson = new JSONObject(nameValue.value);
                    JSONArray aShortNames = aShortJson.names();

                    for (int j = 0; j < aShortNames.length(); j++) {
                        String name = aShortJson.getString(aShortNames.getString(j));
                        SLEnvironment.getInstance().getUserSettings().getAcceptedTerms().put(aShortNames.getString(j), name.equalsIgnoreCase("Y"));
                    }
                } catch (JSONException e) {
                    if (Trading.debugEnabled) {
                        Log.e(TAG, "Exception while getting subscription access - " + e.getMessage());
                    }
                }
            } else if (nameValue.name.equalsIgnoreCase("HBINT")) {
                try {
                    // The interval is doubled. Example: "30" gives 60, and a non-numeric value
                    // gives 120.
                    SLEnvironment.getInstance().setHbInterval(Integer.parseInt(nameValue.value) * 2);
                } catch (NumberFormatException e) {
                    SLEnvironment.getInstance().setHbInterval(120);

                    if (Trading.debugEnabled) {
                        Log.e(TAG, "Exception while getting Heartbeat interval - " + e.getMessage());
                    }
                }
            } else if (nameValue.name.equalsIgnoreCase("buypower")) {
                SLEnvironment.getInstance().getUserSettings().setHasAgreed(nameValue.value.equalsIgnoreCase("Y"));
            } else if (nameValue.name.equalsIgnoreCase("DeviceInfoSLT")) {
                // Must arrive before "DeviceInfo", which uses it as the decryption salt; otherwise
                // the salt stays the empty string set above.
                deviceSalt = Base64.decode(nameValue.value);
            } else if (nameValue.name.equalsIgnoreCase("DeviceInfo")) {

                try {
                    JSONArray jsonArray = new JSONArray(nameValue.value);
                    // The decryption key is the Base64 decoding of the combined user key parts.
                    String raw = Base64.decode(Credentials.getInstance().getUserKeyPrefix() + SecondaryCredentials.getInstance().getUserKeySuffix());
                    for (int j = 0; j < jsonArray.length(); j++) {

                        // Element j keeps its fields under the key "Token ID " plus j. Example:
                        // element 0 is read from "Token ID 0". The token id is decrypted, and the
                        // device name is Base64-decoded before backquotes are turned back into
                        // apostrophes.
                        JSONObject demoJObject = jsonArray.getJSONObject(j);

                        ProfileInfo info = new ProfileInfo();
                        info.setAccountNo(CryptoUtils.decryptAesWithSalt(demoJObject.getJSONObject("Token ID " + j).getString("token_id"), raw, deviceSalt));
                        info.setEmail(demoJObject.getJSONObject("Token ID " + j).getString("device_model"));
                        info.setAddress(demoJObject.getJSONObject("Token ID " + j).getString("contact_type"));
                        demoJObject.getJSONObject("Token ID " + j).getString("device_name");
                        info.setPhone(unescapeStringFromSQL(Base64.decode(demoJObject.getJSONObject("Token ID " + j).getString("device_name"))));

                        SLEnvironment.getInstance().getUserSettings().getProfiles().add(info);

                    }
                } catch (JSONException e1) {
                    if (Trading.debugEnabled) {
                        Log.e(TAG, "Exception while getting device info - " + e1.getMessage());
                    }
                }

            } else if (nameValue.name.equalsIgnoreCase("JSOND")) {
                // Each known key is handled on its own and unknown keys are ignored. This is the
                // only row whose JSON error changes the result: it returns -1, abandoning the
                // login.
                try {
                    JSONObject jsondJson = new JSONObject(nameValue.value);
                    JSONArray names = jsondJson.names();

                    if (names != null) {
                        for (int j = 0; j < names.length(); j++) {
                            String key = names.getString(j);

                            // The visibility object is stored only when the key holds a JSON
                            // object.
                            if (key.equalsIgnoreCase("MRD_TRD_VISIBLE") && jsondJson.getJSONObject(key) != null) {
                                SLEnvironment.getInstance().getUserSettings().setMrdTrdVisible(jsondJson.getJSONObject(key));
                            } else if (key.equalsIgnoreCase("ORD_PURPOSE")) {
                                JSONArray purposeArray = jsondJson.getJSONArray(key);
                                HashMap<String, String> purposeMap = new HashMap<String, String>();

                                // The map is stored inverted, value to key. Example: an element
                                // {"A":"x"} stores "x" mapped to "A", and a repeated value keeps
                                // the last key read.
                                for (int k = 0; k < purposeArray.length(); k++) {
                                    JSONObject leafJson = purposeArray.getJSONObject(k);
                                    Iterator<String> iterator = leafJson.keys();

                                    while (iterator.hasNext()) {
                                        String code = iterator.next();

                                        purposeMap.put(leafJson.getString(code), code);
                                    }
                                }
                                SLEnvironment.getInstance().getUserSettings().setPreferences(purposeMap);
                            } else if (key.equalsIgnoreCase("CTR_PRTY_PREFIX")) {
                                SLEnvironment.getInstance().getUserSettings().applyQuoteArray(jsondJson.getJSONArray(key));
                            } else if (key.equalsIgnoreCase("MKTINFOSS")) {
                                SLEnvironment.getInstance().getUserSettings().setMarketInfos(jsondJson.getJSONArray(key));
                            } else if (key.equalsIgnoreCase("CACHEVERSION")) {
                                // Latest cache table versions from the server; doStage2 and
                                // doStage3 compare against them to decide which caches are
                                // outdated.
                                SLEnvironment.getInstance().setCacheTableLatestVersion(jsondJson.getJSONObject(key));
                            } else if (key.equalsIgnoreCase("MKTSUM_EXG")) {
                                JSONArray codeArray = jsondJson.getJSONArray(key);

                                for (int k = 0; k < codeArray.length(); k++) {
                                    SLEnvironment.getInstance().getUserSettings().getMarketCodes().add(codeArray.getString(k));
                                }
                            } else if (key.equalsIgnoreCase("SECTORIAL_INDICES_EXG")) {
                                JSONArray codeArray = jsondJson.getJSONArray(key);

                                for (int k = 0; k < codeArray.length(); k++) {
                                    SLEnvironment.getInstance().getUserSettings().getFavourites().add(codeArray.getString(k));
                                }
                            } else if (key.equalsIgnoreCase("SECTORIAL_INDICES_EXG_MAPPING")) {
                                JSONObject mappingJson = jsondJson.getJSONObject(key);
                                HashMap<String, String> mappingMap = new HashMap<String, String>();
                                Iterator<String> iterator = mappingJson.keys();

                                while (iterator.hasNext()) {
                                    String code = iterator.next();

                                    mappingMap.put(code, mappingJson.getString(code));
                                }
                                SLEnvironment.getInstance().getUserSettings().setSettingsMap(mappingMap);
                            } else if (key.equalsIgnoreCase("DEF_EXG_CCY")) {
                                SLEnvironment.getInstance().getUserSettings().setSessionJson(jsondJson.getJSONObject(key));
                            } else if (key.equalsIgnoreCase("AMAL_VISIBLE")) {
                                SLEnvironment.getInstance().getUserSettings().setTradingRules(jsondJson.getJSONObject(key));
                            } else if (key.equalsIgnoreCase("QUOTE_INFO_SNAPSHOT_COUNT")) {
                                JSONArray productArray = jsondJson.getJSONArray(key);
                                HashMap<String, JSONObject> snapshotMarkets = new HashMap<String, JSONObject>();

                                for (int k = 0; k < productArray.length(); k++) {
                                    JSONObject leafJson = productArray.getJSONObject(k);
                                    Iterator<String> iterator = leafJson.keys();

                                    while (iterator.hasNext()) {
                                        String code = iterator.next();

                                        snapshotMarkets.put(code, leafJson.getJSONObject(code));
                                    }
                                }
                                SLEnvironment.getInstance().getUserSettings().setSnapshotMarkets(snapshotMarkets);
                            } else if (key.equalsIgnoreCase("NO_MARKETDATA_LIST")) {
                                JSONArray codeArray = jsondJson.getJSONArray(key);

                                for (int k = 0; k < codeArray.length(); k++) {
                                    SLEnvironment.getInstance().getUserSettings().getSymbolCodes().add(codeArray.getString(k));
                                }
                            } else if (key.equalsIgnoreCase("STOP_LOSS_BASIC_EXG")) {
                                JSONArray codeArray = jsondJson.getJSONArray(key);

                                for (int k = 0; k < codeArray.length(); k++) {
                                    SLEnvironment.getInstance().getUserSettings().getNativeStopExchanges().add(codeArray.getString(k));
                                }
                            } else if (key.equalsIgnoreCase("WL_ALLOWED_CHARS")) {
                                JSONArray jsonArray = jsondJson.getJSONArray(key);
                                ArrayList<String> codeList = new ArrayList<String>();

                                for (int k = 0; k < jsonArray.length(); k++) {
                                    codeList.add(jsonArray.getString(k));
                                }
                                SLEnvironment.getInstance().getUserSettings().setSelectedCodes(codeList);
                            } else if (key.equalsIgnoreCase("MAX_ALERTS")) {
                                Integer maxAlertCount = 0;

                                try {
                                    // A missing, zero or non-numeric value keeps the existing
                                    // maximum; only a nonzero number replaces it. The same rule
                                    // applies to the "max_wl", "max_wl_ctr", "int_ref_ord",
                                    // "int_ref_unreadAlert" and "touchid_len" rows below.
                                    maxAlertCount = Integer.parseInt(jsondJson.getString(key));
                                } catch (NumberFormatException e) {
                                    // Keep the default of 0
                                }
                                if (maxAlertCount != 0) {
                                    SLEnvironment.getInstance().getUserSettings().setMaxAlertCount(maxAlertCount);
                                }
                            } else if (key.equalsIgnoreCase("BQ_HK_LIVE")) {
                                SLEnvironment.getInstance().setBrokerQueueEnabled(jsondJson.getString(key).equalsIgnoreCase("Y"));
                            } else if (key.equalsIgnoreCase("WatchList")) {
                                JSONArray jsonArray = jsondJson.getJSONArray(key);

                                for (int k = 0; k < jsonArray.length(); k++) {
                                    JSONObject leafJson = jsonArray.getJSONObject(k);
                                    // Each element is an object with a single key, the account
                                    // key; its nested object gives the name and the two update
                                    // fields.
                                    String accountKey = leafJson.names().getString(0);
                                    ClientAccount contact = new ClientAccount(accountKey);

                                    // The name arrives with HTML entities; for example "&amp;"
                                    // becomes "&".
                                    contact.setBranch(StringEscapeUtils.unescapeHtml4(leafJson.getJSONObject(accountKey).getString("NAME")));
                                    contact.setClientType(leafJson.getJSONObject(accountKey).getString("LUpdDT"));
                                    contact.setClientName(leafJson.getJSONObject(accountKey).getString("LUpdDT_CTR"));
                                    SLEnvironment.getInstance().getUserSettings().getAccounts().add(contact);
                                }
                            } else if (key.equalsIgnoreCase("LOYALTY")) {
                                JSONArray loyaltyArray = jsondJson.getJSONArray(key);
                                ArrayList<HashMap<String, String>> loyaltyList = new ArrayList<HashMap<String, String>>();

                                for (int k = 0; k < loyaltyArray.length(); k++) {
                                    HashMap<String, String> map = new HashMap<>();
                                    JSONObject leafJson = loyaltyArray.getJSONObject(k);

                                    // Each element becomes a string map of all its fields, and the
                                    // list goes to PromoManager in array order.
                                    for (int l = 0; l < leafJson.names().length(); l++) {
                                        String code = leafJson.names().get(l).toString();

                                        map.put(code, leafJson.getString(code));
                                    }
                                    loyaltyList.add(map);
                                }
                                PromoManager.getInstance().setPromos(loyaltyList);
                            } else if (key.equalsIgnoreCase("TOPX_MENU")) {
                                SLEnvironment.getInstance().getUserSettings().setMenuSettings(jsondJson.getJSONObject(key));
                            } else if (key.equalsIgnoreCase("PAST_ORDER_PERIOD")) {
                                SLEnvironment.getInstance().setPastOrderPeriod(jsondJson.getString(key));
                            }
                        }
                    }
                } catch (JSONException e) {
                    if (Trading.debugEnabled) {
                        Log.e(TAG, "Exception while getting JSOND - " + e.getMessage());
                    }
                    return -1;
                }
            } else if (nameValue.name.equalsIgnoreCase("DRInfo")) {
                try {
                    JSONObject drInfoJson = new JSONObject(nameValue.value);

                    // Together with a DR account type this selects getClientList in doStage3.
                    SLEnvironment.getInstance().getUserSettings().setLocalClientSearch(drInfoJson.getString("CLcache").equalsIgnoreCase("Y"));
                    try {
                        SLEnvironment.getInstance().getUserSettings().setLanguageCode(drInfoJson.getString("TRtype"));
                    } catch (JSONException e3) {
                        SLEnvironment.getInstance().getUserSettings().setLanguageCode("");
                    }
                    try {
                        SLEnvironment.getInstance().getUserSettings().setGroupCode(drInfoJson.getString("TRCode"));
                    } catch (JSONException e3) {
                        SLEnvironment.getInstance().getUserSettings().setGroupCode("");
                    }
                    try {
                        SLEnvironment.getInstance().getUserSettings().setOrderMode(drInfoJson.getString("DisasterFlg"));
                    } catch (JSONException e3) {
                        SLEnvironment.getInstance().getUserSettings().setOrderMode("N");
                    }
                    SLEnvironment.getInstance().getUserSettings().setStatusCode(drInfoJson.getString("brkOver"));
                } catch (JSONException e) {
                    if (Trading.debugEnabled) {
                        Log.e(TAG, "Exception while getting DR Info" + e.getMessage());
                    }
                }
            } else if (nameValue.name.equalsIgnoreCase("max_wl")) {
                Integer pollSeconds = 0;

                try {
                    pollSeconds = Integer.parseInt(nameValue.value);
                } catch (NumberFormatException e) {
                    // Keep the default of 0
                }
                if (pollSeconds != 0) {
                    SLEnvironment.getInstance().getUserSettings().setPollSeconds(pollSeconds);
                }
            } else if (nameValue.name.equalsIgnoreCase("max_wl_ctr")) {
                Integer maxWatchListCounters = 0;

                try {
                    maxWatchListCounters = Integer.parseInt(nameValue.value);
                } catch (NumberFormatException e) {
                    // Keep the default of 0
                }
                if (maxWatchListCounters != 0) {
                    SLEnvironment.getInstance().getUserSettings().setMaxWatchListCounters(maxWatchListCounters);
                }
            } else if (nameValue.name.equalsIgnoreCase("int_ref_ord")) {
                Integer refreshOrderInterval = 0;

                try {
                    refreshOrderInterval = Integer.parseInt(nameValue.value);
                } catch (NumberFormatException e) {
                    // Keep the default of 0
                }
                if (refreshOrderInterval != 0) {
                    SLEnvironment.getInstance().setRefreshOrderInterval(refreshOrderInterval);
                }
            } else if (nameValue.name.equalsIgnoreCase("int_ref_unreadAlert")) {
                Integer unreadAlert = 0;

                try {
                    unreadAlert = Integer.parseInt(nameValue.value);
                } catch (NumberFormatException e) {
                    // Keep the default of 0
                }
                if (unreadAlert != 0) {
                    SLEnvironment.getInstance().setUnreadAlert(unreadAlert);
                }
            } else if (nameValue.name.equalsIgnoreCase("WL_NAME_CHK")) {
                SLEnvironment.getInstance().getUserSettings().setRefreshing(nameValue.value.equalsIgnoreCase("Y"));
            } else if (nameValue.name.equalsIgnoreCase("SMS_alert")) {
                SLEnvironment.getInstance().getUserSettings().setSmsSubscribed(nameValue.value);
            } else if (nameValue.name.equalsIgnoreCase("push_advset")) {
                SLEnvironment.getInstance().getUserSettings().setDemoMode(nameValue.value.equalsIgnoreCase("Y"));
            } else if (nameValue.name.equalsIgnoreCase("show_enroll_estm")) {
                // Presence of the row alone sets the flag, whatever its value;
                // onAcceptESTMDisclaimer clears it again.
                SLEnvironment.getInstance().getUserSettings().setEnabled(true);
            } else if (nameValue.name.equalsIgnoreCase("dj_news_stDt")) {
                SLEnvironment.getInstance().getUserSettings().setSessionKey(nameValue.value);
            } else if (nameValue.name.equalsIgnoreCase("spdji_tc_prefix")) {
                SLEnvironment.getInstance().getUserSettings().setLocale(nameValue.value);
            } else if (nameValue.name.equalsIgnoreCase("estm_start_date")) {
                SLEnvironment.getInstance().getUserSettings().setEarliestDate(nameValue.value);
            } else if (nameValue.name.equalsIgnoreCase("user_alert_preference")) {
                try {
                    JSONObject alertPreferences = new JSONObject(nameValue.value);

                    SLEnvironment.getInstance().getUserSettings().setAlertPreferences(alertPreferences);
                } catch (JSONException e) {
                    if (Trading.debugEnabled) {
                        Log.e(TAG, "Exception while getting User Alert Preference List - " + e.getMessage());
                    }
                }
            } else if (nameValue.name.equalsIgnoreCase("notif_mismatch_pre_login")) {
                SLEnvironment.getInstance().getUserSettings().setAccountNumber(nameValue.value);
            } else if (nameValue.name.equalsIgnoreCase("notif_mismatch_post_login")) {
                SLEnvironment.getInstance().getUserSettings().setTradeDate(nameValue.value);
            } else if (nameValue.name.equalsIgnoreCase("touchid")) {
                SLEnvironment.getInstance().getUserSettings().setTouchIdSetting(nameValue.value);
            } else if (nameValue.name.equalsIgnoreCase("touchid_len")) {
                Integer timeOut = 0;

                try {
                    timeOut = Integer.parseInt(nameValue.value);
                } catch (NumberFormatException e) {
                    // Keep the default of 0
                }
                if (timeOut != 0) {
                    SLEnvironment.getInstance().getUserSettings().setTimeoutSeconds(timeOut);
                }
            } else if (nameValue.name.equalsIgnoreCase("touch")) {
                SLEnvironment.getInstance().getUserSettings().setLoginHint(nameValue.value);
            } else if (nameValue.name.equalsIgnoreCase("UserDefaultSetting")) {
                // When the server's selected language differs from the app's current language API
                // id, the current id is sent to the default-language URL; neither callback acts on
                // the reply.
                try {
                    JSONObject defaultJSON = new JSONObject(nameValue.value);

                    if (defaultJSON.has("language")) {
                        String language = defaultJSON.getJSONObject("language").getString("selected");

                        if ((language != null) || (language.length() != 0)) {
                            if (!SLEnvironment.getInstance().getCurrentLanguageApiID().equalsIgnoreCase(language)) {
                                Map<String, String> parameters = new HashMap<>();
                                parameters.put("language", SLEnvironment.getInstance().getCurrentLanguageApiID());
                                HttpController.getInstance().sendRequest(Trading.defaultLanguageUrl,
                                        new ResponseCallback() {
                                            @Override
                                            protected void run(String result) {
                                                ServerError serverError = ServerError.parse(result);

                                                if (serverError != null) {

                                                }
                                            }
                                        },
                                        new ResponseCallback() {
                                            @Override
                                            protected void run(String result) {

                                            }
                                        }, parameters, null, null);
                            }
                        }
                    }
                } catch (JSONException e) {
                    if (Trading.debugEnabled) {
                        Log.e(TAG, "Exception while getting UserDefaultSettingV - " + e.getMessage());
                    }
                }
            }
        }
        return result;
    }

    /**
     * Fixed login fields used by the biometric login: the same keys as doLogin except that "vn" is
     * a literal and neither "id" nor "tid" is set.
     */
    public static HashMap<String, String> prepareCommonLoginParams() {
        HashMap<String, String> parameters = new HashMap<String, String>();

        parameters.put("at", Trading.accountType.getCode());
        parameters.put("vn", "2.21");
        parameters.put("cv", SLEnvironment.getInstance().getAppName());
        parameters.put("ov", Integer.toString(Build.VERSION.SDK_INT));
        parameters.put("rn", String.valueOf(240400901));
        parameters.put("dt", (android.os.Build.BRAND).toUpperCase() + "-" + Build.MODEL);

        return parameters;
    }

    /**
     * Opens the pre-login announcement page as a popup over the form, with a timestamp and the
     * type letter. In "yyyyMMddHHmmssSSSSSS" the millisecond field is zero-padded to six digits.
     * Example: 5 ms is written "000005".
     */
    private void processPreLoginAnnouncement(String type, String title) {
        Map<String, String> parameters = new HashMap<String, String>();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSSSSS");

        parameters.put("dt", sdf.format(new Date()));
        parameters.put("type", type);

        WebPopupView view = new WebPopupView(Trading.preLoginAnnouncementUrl, parameters, title);
        layoutMain.addView(view);
    }

    /**
     * Loads the login banners. Each reply rebuilds the list, the pager adapter and NUM_PAGES, then
     * restarts a rotation that moves one page every five seconds, starting after the first five.
     * Any earlier rotation timer is cancelled first, so repeated calls from onResume do not stack
     * timers. onPause stops it.
     */
    private void queryForBannerAds() {
        HashMap<String, String> parameters = new HashMap<String, String>();

        parameters.put("at", Trading.accountType.getCode());

        HttpController.getInstance().sendRequest(Trading.loginBannerAdsUrl,
                new ResponseCallback() {
                    @Override
                    protected void run(String response) {
                        try {
                            bannerList = new ArrayList<>();
                            JSONArray array = new JSONArray(response);

                            for (int i = 0; i < array.length(); i++) {
                                JSONObject obj = array.getJSONObject(i);
                                Banner banner = new Banner();

                                banner.setUrl(obj.getString("url"));
                                // Each banner needs both keys; a missing key ends the loop through
                                // JSONException, and no pager is set up.
                                banner.setImg_phone(obj.getString("img-phone"));
                                bannerList.add(banner);
                            }

                            mPager = (ViewPager) findViewById(R.id.pager);
                            BannerAdapter bannerAdapter = new BannerAdapter(Login.this, bannerList);
                            mPager.setAdapter(bannerAdapter);
                            NUM_PAGES = bannerList.size();

                            final Handler handler = new Handler();
                            final Runnable Update = new Runnable() {
                                public void run() {
                                    // Wraps before showing: with 3 banners the pages shown are 0,
                                    // 1, 2, then currentPage reaches 3 and is reset to 0.
                                    if (currentPage == NUM_PAGES) {
                                        currentPage = 0;
                                    }
                                    mPager.setCurrentItem(currentPage++, false);
                                }
                            };

                            if (swipeTimer != null) {
                                swipeTimer.cancel();
                                swipeTimer.purge();
                            }
                            // The task runs on the timer thread, so it posts the page change
                            // through a Handler created in this callback.
                            swipeTimer = new Timer();
                            swipeTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    handler.post(Update);
                                }
                            }, 5000, 5000);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Log.d("banner", response);
                    }
                },
                new ResponseCallback() {
                    @Override
                    protected void run(String response) {

                    }

                }, parameters, this, null);
    }

    /**
     * Sends the pre-login info request bound to WatchListItem's current activity, passing both
     * callbacks through unchanged.
     */
    private void queryForPreLoginInfo(ResponseCallback actionSuccess, ResponseCallback actionAlways, Map<String, String> parameters) {
        HttpController.getInstance().sendRequest(Trading.preLoginInfoUrl,
                actionSuccess,
                actionAlways, parameters, WatchListItem.getInstance().getActivity(), null);
    }

    /**
     * Adds the fixed login fields to the encrypted token parameters, then forces "tid" "Y" to mark
     * a biometric login. Only the spinner is dismissed on the second callback, so the form is left
     * as it is.
     */
    private void queryForTouchIDLogin(final Map<String, String> parameters) {
        parameters.putAll(prepareCommonLoginParams());
        parameters.put("tid", "Y");

        HttpController.getInstance().sendRequest(Trading.mobileLoginUrl,
                new ResponseCallback() {
                    @Override
                    protected void run(String response) {
                        getLoginData(response);
                    }
                },
                new ResponseCallback() {
                    @Override
                    protected void run(String response) {
                        LoadSpinnerDialog.getInstance().dismiss();
                    }
                }, parameters, this, null);
    }

    /**
     * Asks the server whether this device is still linked and whether 2FA and device 2FA are
     * enabled. It returns at once while the key store does not yet exist. The request runs from
     * the worker handler and its callbacks are delivered through the main handler. The connected
     * flag below is set from the linked status stored now, before this reply can clear it.
     */
    private void secureTokenCheck() {
        if (keyStoreHandler == null) {
            return;
        }
        WatchListItem.getWorkerHandler().post(new Runnable() {
            @Override
            public void run() {
                LoadSpinnerDialog.getInstance().showMessage(WatchListItem.getInstance().lookupMessage("LOADING_DEFAULT"));
                Map<String, String> parameters = new HashMap<>();

                parameters.put("pid", keyStoreHandler.loadLinkedPid());
                parameters.put("deviceid", keyStoreHandler.loadUuid());

                HttpController.getInstance().sendRequest(Trading.d2faPreApplicationUrl,
                        new ResponseCallback() {
                            @Override
                            protected void run(String response) {
                                LoadSpinnerDialog.getInstance().dismiss();
                                try {
                                    ServerError serverError = null;

                                    // After showing a server error, the method goes on to read the
                                    // same reply as JSON; a reply without the expected keys ends
                                    // in the catch below.
                                    if ((serverError = ServerError.parse(response)) != null) {
                                        AlertViewDialog.getInstance().showCenterButton(serverError.getErrorMessage(),
                                                getResources().getString(R.string.button_ok),
                                                null, null);
                                    }

                                    JSONObject jsonObject = new JSONObject(response);

                                    // A count of 0 clears the device link. putString with null
                                    // removes the key, so getLoginData and login() then see no
                                    // "ivLinkedPid" and require the device OTP.
                                    if (Integer.parseInt(jsonObject.getString("count")) == 0) {
                                        sharedPreferencesEditor.putBoolean("linkedStatus", false);
                                        sharedPreferencesEditor.putString("ivLinkedPid", null);
                                        sharedPreferencesEditor.putString("linkedPid", null);
                                        sharedPreferencesEditor.commit();
                                        Log.e("LOGIN", sharedPreferences.getBoolean("linkedStatus", false) ? "true" : "false");
                                    }
                                    // These two flags control getLoginData's 2FA branch and the
                                    // secure-token button in onClickButton.
                                    SLEnvironment.getInstance().setGlobal2FAEnabled(jsonObject.getString("2FA_Enabled").equalsIgnoreCase("Y"));
                                    SLEnvironment.getInstance().setD2FAEnabled(jsonObject.getString("D2FA_Enabled").equalsIgnoreCase("Y"));

                                } catch (JSONException e) {
                                    AlertViewDialog.getInstance().showCenterButton(WatchListItem.getInstance().lookupMessage("LOGIN_FAILED_UNKNOWN"),
                                            getResources().getString(R.string.button_ok),
                                            null, null);
                                    Log.e(TAG, "PreApp check exception - " + e.getMessage());
                                }

                            }
                        },
                        new ResponseCallback() {
                            @Override
                            protected void run(String response) {
                                LoadSpinnerDialog.getInstance().dismiss();
                            }
                        }, parameters,
                        null, WatchListItem.getMainHandler());
            }
        });
        if (sharedPreferences.getBoolean("linkedStatus", false)) {
            WatchListItem.getInstance().setConnected(true);
        } else {
            WatchListItem.getInstance().setConnected(false);
        }
    }

    /**
     * Creates the device UUID once, called from appLaunchSetup after the key exists. The UTF-8
     * bytes are encrypted by the key store, which returns the IV and the ciphertext as byte arrays
     * under "iv" and "data", and both are stored in Base64 in the preferences.
     */
    private void setUUID() {
        String uuid = UUID.randomUUID().toString();

        try {
            byte[] uuidByte = uuid.getBytes("UTF-8");
            HashMap encryptedUuid = (keyStoreHandler.encrypt(uuidByte));

            byte[] iv = (byte[]) encryptedUuid.get("iv");
            byte[] data = (byte[]) encryptedUuid.get("data");
            String enIv = android.util.Base64.encodeToString(iv, android.util.Base64.DEFAULT);
            String enUuid = android.util.Base64.encodeToString(data, android.util.Base64.DEFAULT);

            sharedPreferencesEditor.putString("iv", enIv);
            sharedPreferencesEditor.putString("uuid", enUuid);
            sharedPreferencesEditor.commit();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the first terms screen still required, in the order SGX, FTSE, PDPA, CAR, ESTM. Each
     * onAccept method continues from its own place in that order and ends in actionAfterTC. With
     * no terms pending, beginLogin starts at once. The setup, accept and reject methods are passed
     * by name through getDeclaredMethod, so renaming them throws here, which shows the
     * unknown-failure alert.
     */
    private void startLoginProcess() {
        if (AlertViewDialog.getInstance().isShowing()) {
            AlertViewDialog.getInstance().dismissOnUiThread();
        }

        // Each terms screen dismisses the spinner first, so the web page is not hidden behind it.
        if (TermsConditionView.isTermsRequired("SGX")) {
            LoadSpinnerDialog.getInstance().dismiss();
            try {
                TermsConditionView view = new TermsConditionView(Trading.sgxMarketUrl,
                        getClass().getDeclaredMethod("setupSGXDisclaimer"),
                        getClass().getDeclaredMethod("doLogout"),
                        getClass().getDeclaredMethod("onAcceptSGXDisclaimer"), this);
                layoutMain.addView(view);
            } catch (Exception e) {
                AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("LOGIN_FAILED_UNKNOWN"),
                        getResources().getString(R.string.button_ok),
                        new Runnable() {
                            @Override
                            public void run() {
                                doLogout();
                            }
                        }, WatchListItem.getMainHandler());
            }
        } else if (TermsConditionView.isTermsRequired("FTSE")) {
            LoadSpinnerDialog.getInstance().dismiss();
            try {
                TermsConditionView view = new TermsConditionView(Trading.sgxMarketUrl,
                        getClass().getDeclaredMethod("setupFTSEDisclaimer"),
                        getClass().getDeclaredMethod("doLogout"),
                        getClass().getDeclaredMethod("onAcceptFTSEDisclaimer"), this, "Proceed", null);
                layoutMain.addView(view);
            } catch (Exception e) {
                AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("LOGIN_FAILED_UNKNOWN"),
                        getResources().getString(R.string.button_ok),
                        new Runnable() {
                            @Override
                            public void run() {
                                doLogout();
                            }
                        }, WatchListItem.getMainHandler());
            }
        } else if (TermsConditionView.isTermsRequired("PDPA")) {
            LoadSpinnerDialog.getInstance().dismiss();
            try {
                TermsConditionView view = new TermsConditionView(Trading.pdpaUrl,
                        getClass().getDeclaredMethod("setupPDPADisclaimer"),
                        getClass().getDeclaredMethod("doLogout"),
                        getClass().getDeclaredMethod("onAcceptPDPADisclaimer"), this, "Proceed", null);
                layoutMain.addView(view);
            } catch (Exception e) {
                AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("LOGIN_FAILED_UNKNOWN"),
                        getResources().getString(R.string.button_ok),
                        new Runnable() {
                            @Override
                            public void run() {
                                doLogout();
                            }
                        }, WatchListItem.getMainHandler());
            }
        } else if (TermsConditionView.isTermsRequired("CAR")) {
            LoadSpinnerDialog.getInstance().dismiss();
            try {
                TermsConditionView view = new TermsConditionView(Trading.carUrl,
                        getClass().getDeclaredMethod("setupCARDisclaimer"),
                        getClass().getDeclaredMethod("doLogout"),
                        getClass().getDeclaredMethod("onAcceptCARDisclaimer"), this, getResources().getString(R.string.button_close), null);
                layoutMain.addView(view);
            } catch (Exception e) {
                AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("LOGIN_FAILED_UNKNOWN"),
                        getResources().getString(R.string.button_ok),
                        new Runnable() {
                            @Override
                            public void run() {
                                doLogout();
                            }
                        }, WatchListItem.getMainHandler());
            }
        } else if (TermsConditionView.isTermsRequired("ESTM")) {
            LoadSpinnerDialog.getInstance().dismiss();
            try {
                // Only the eStatement screen offers a reject action that does not log out:
                // onRejectESTMDisclaimer records the choice and continues the login.
                TermsConditionView view = new TermsConditionView(Trading.eStatementPageUrl,
                        getClass().getDeclaredMethod("setupESTMDisclaimer"),
                        getClass().getDeclaredMethod("onRejectESTMDisclaimer"),
                        getClass().getDeclaredMethod("onAcceptESTMDisclaimer"), this, getResources().getString(R.string.button_ok), getResources().getString(R.string.button_reject_econtract), "eStatements - now available");
                layoutMain.addView(view);
            } catch (Exception e) {
                AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("LOGIN_FAILED_UNKNOWN"),
                        getResources().getString(R.string.button_ok),
                        new Runnable() {
                            @Override
                            public void run() {
                                doLogout();
                            }
                        }, WatchListItem.getMainHandler());
            }
        } else {
            beginLogin();
        }
    }

    /**
     * Login timeout. Before stage 4 it clears the watchlist and view menu, sets stage 0 and logs
     * out; stage callbacks still in flight then find 0 and return. Example: a timeout during
     * doStage3's watchlist load makes the later createMainView return at once. At stage 4 it only
     * resets the form.
     */
    private void timerExpired() {
        synchronized (this) {
            if (loginStage < 4) {
                LocalSettingsStore.getInstance().clearWatchListAndViewMenu();
                loginStage = 0;
                doLogout();
            } else {
                enableLogin();
            }
        }
    }

    /**
     * Example: "O`Brien" becomes "O'Brien"; a string without backquotes is returned as is.
     */
    private static String unescapeStringFromSQL(String input) {
        return (input.contains("`")) ? input.replace("`", "'") : input;
    }

    /**
     * Posts the biometric button check to the main thread. The button is shown when the hardware
     * is supported and either Trading.isFeatureBlocked is set or the root check returns "YES".
     * After a biometric registration it continues the login; otherwise it starts a biometric login
     * itself under the same conditions as onResume.
     */
    private void updateTouchIDUI() {
        WatchListItem.getMainHandler().post(new Runnable() {
            public void run() {
                if (TouchIdManagerProvider.getInstance().getManager().isHardwareSupported() && (Trading.isFeatureBlocked || Utility.getInstance().isNotRooted().equals("YES"))) {
                    ((ImageView) findViewById(R.id.login_buttonTouchID)).setVisibility(View.VISIBLE);
                    if (isFromTouchIDReg) {
                        WatchListItem.getInstance().setLoaded(false);
                        isFromTouchIDReg = false;
                        LoadSpinnerDialog.getInstance().showMessage(LanguageManager.getInstance().translate("LOADING_LOGIN"));
                        startLoginProcess();
                    } else if ((TouchIdManagerProvider.getInstance().getManager().getErrorCode() == null) &&
                            TouchIdManagerProvider.getInstance().getManager().hasStoredToken() &&
                            canShowTouchID && loginStage == 0 &&
                            !LoadSpinnerDialog.getInstance().isShowing() &&
                            !AlertViewDialog.getInstance().isShowing() &&
                            !isFromWebView) {
                        onClickButton(buttonTouchID);
                    }
                } else {
                    ((ImageView) findViewById(R.id.login_buttonTouchID)).setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context lets ViewPump's interceptors apply to every view this activity
        // inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    /**
     * Restarts the login screen from scratch. The automatic biometric prompt is turned off first,
     * so the new instance's first onResume does not prompt again, because onResume sets the flag
     * back to true only after its check. The activity is finished and started again with the same
     * intent, and since firstLaunch is static and nonzero the splash is skipped.
     */
    public void doLogout() {
        canShowTouchID = false;
        enableLogin();
        loadLoginScreen(new Bundle());

        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    /**
     * Fetches the client list for DR accounts; success adds the main view, and failure shows an
     * error whose OK button logs out.
     */
    public void getClientList() {
        CounterCache.getInstance().fetchClientList(null, new Callback() {

            @Override
            public Object doCallback(Object parameter) {
                if (((Boolean) parameter).booleanValue()) {
                    createMainView();
                } else {
                    AlertViewDialog.getInstance().showCenterButton(
                            LanguageManager.getInstance().translate("CLIENT_LIST_RETRIEVE_ERROR"),
                            getResources().getString(R.string.button_ok),
                            new Runnable() {
                                @Override
                                public void run() {
                                    doLogout();
                                }
                            }, WatchListItem.getMainHandler());
                }

                return null;
            }

        });
    }

    public MainController getMainController() {
        return mainController;
    }

    /**
     * Rebuilds the form state: the biometric button, the sheet, the text watchers that enable the
     * login button, the version label, saved user id and language flags, and the stored default
     * language id. It is called from onCreate when push is disabled, from onChangeLanguage with a
     * bundle of the form's state, and from doLogout with an empty bundle.
     */
    protected void loadLoginScreen(final Bundle savedInstanceState) {
        updateTouchIDUI();

        SLEnvironment.getInstance();
        LanguageManager.getInstance();
        recreate();

        initSlider();

        textFieldPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Login is enabled only when both the password and the user id are non-empty; the
                // user id watcher below applies the same rule from the other field.
                if (s.toString().length() > 0 && textFieldUsername.getText().length() > 0) {
                    buttonLogin.setEnabled(true);
                } else {
                    buttonLogin.setEnabled(false);
                }
            }
        });

        textFieldUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() > 0 && textFieldPassword.getText().length() > 0) {
                    buttonLogin.setEnabled(true);
                } else {
                    buttonLogin.setEnabled(false);
                }
            }
        });

        ((TextView) findViewById(R.id.login_textViewVersion)).setText(String.format(getResources().getString(R.string.login_version), "2.21", 240400901 + ((Trading.isUatEnvironment) ? "(" + "production".toUpperCase() + ")" : "")));

        final List<SLMap> languageList = LanguageManager.getInstance().getLanguageList();

        if (savedInstanceState != null) {
            if (savedInstanceState.getString("UserID") != null) {
                textFieldUsername.setText(savedInstanceState.getString("UserID"));
            }
            // The bundles of onChangeLanguage and doLogout carry no launch flag; it then stays as it is, so the
            // rebuilt form does not run the splash again.
            firstLaunch = savedInstanceState.getInt("FirstLaunch", firstLaunch);
            lastMenu = savedInstanceState.getString("Last Menu");
            // getBoolean returns false for a missing key, so an empty bundle from doLogout leaves
            // both language buttons unselected.
            LangFirstSelected = savedInstanceState.getBoolean("LangFirstSelected");
            LangSecondSelected = savedInstanceState.getBoolean("LangSecondSelected");
        }

        adjustLangSelectionButtonColor();

        /* Get Device's default language translation */
        SharedPreferences pref = getSharedPreferences("APP_PREF", Context.MODE_PRIVATE);
        // The default-language id is read from "APP_PREF", where "en_US" is used when nothing is
        // stored.
        String defaultLanguageId = pref.getString("default_LID", "en_US");

        /* Check if there is any cached default language translation id */
        if (defaultLanguageId != null) {
            Boolean languageIDFound = false;

            /* Check if the language id exists in the downloaded language list */
            for (int i = 0; i < languageList.size(); i++) {
                if (languageList.get(i).getId().equals(defaultLanguageId)) {
                    languageIDFound = true;
                    break;
                }
            }

            /* Remove the cached default language id if not exists */
            if (!languageIDFound) {
                SharedPreferences.Editor editor = pref.edit();

                editor.remove("default_ID");
                editor.commit();
            }
        }

        /* Try to find if the language id exists in the downloaded language list if no cached default language translation id is found */
        if (defaultLanguageId == null) {
            String defaultLanguage = Locale.getDefault().getLanguage();
            Boolean languageFound = false;

            for (int i = 0; i < languageList.size(); i++) {
                if (languageList.get(i).getCode().equals(defaultLanguage)) {
                    SharedPreferences.Editor editor = pref.edit();

                    editor.putString("default_ID", languageList.get(i).getId().toString());
                    editor.commit();
                    languageFound = true;
                    break;
                }
            }

            if (!languageFound) {
                String generalLanguage = defaultLanguage.substring(0, 2);

                for (int i = 0; i < languageList.size(); i++) {
                    String curentLanguage = languageList.get(i).getCode().toString().substring(0, 2);

                    if (curentLanguage.equals(generalLanguage)) {
                        SharedPreferences.Editor editor = pref.edit();

                        editor.putString("default_ID", languageList.get(i).getId().toString());
                        editor.commit();
                        break;
                    }
                }
            }
        }

        // Language resources are reloaded last, after the language id may have changed.
        SLEnvironment.getInstance().reloadLanguageResources();
    }

    /**
     * Records the CAR acceptance, then shows the eStatement screen if it is still required,
     * otherwise continues with actionAfterTC.
     */
    public void onAcceptCARDisclaimer() {
        SLEnvironment.getInstance().getUserSettings().getAcceptedTerms().put("CAR", true);
        if (TermsConditionView.isTermsRequired("ESTM")) {
            try {
                TermsConditionView view = new TermsConditionView(Trading.eStatementPageUrl,
                        getClass().getDeclaredMethod("setupESTMDisclaimer"),
                        getClass().getDeclaredMethod("onRejectESTMDisclaimer"),
                        getClass().getDeclaredMethod("onAcceptESTMDisclaimer"), this, getResources().getString(R.string.button_ok), getResources().getString(R.string.button_reject_econtract), "eStatements - now available");
                layoutMain.addView(view);
            } catch (Exception e) {
                AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("LOGIN_FAILED_UNKNOWN"),
                        getResources().getString(R.string.button_ok),
                        new Runnable() {
                            @Override
                            public void run() {
                                doLogout();
                            }
                        }, WatchListItem.getMainHandler());
            }
        } else {
            actionAfterTC();
        }
    }

    /**
     * Records the eStatement acceptance and clears the flag set by the "show_enroll_estm" row;
     * this is the last screen of the chain, so the login continues.
     */
    public void onAcceptESTMDisclaimer() {
        SLEnvironment.getInstance().getUserSettings().getAcceptedTerms().put("ESTM", true);
        SLEnvironment.getInstance().getUserSettings().setEnabled(false);
        actionAfterTC();
    }

    /**
     * Records the FTSE acceptance and shows the next required screen of PDPA, CAR and ESTM, or
     * continues the login when none is pending.
     */
    public void onAcceptFTSEDisclaimer() {
        SLEnvironment.getInstance().getUserSettings().getAcceptedTerms().put("FTSE", true);
        if (TermsConditionView.isTermsRequired("PDPA")) {
            try {
                TermsConditionView view = new TermsConditionView(Trading.pdpaUrl,
                        getClass().getDeclaredMethod("setupPDPADisclaimer"),
                        getClass().getDeclaredMethod("doLogout"),
                        getClass().getDeclaredMethod("onAcceptPDPADisclaimer"), this, "Proceed", null);
                layoutMain.addView(view);
            } catch (Exception e) {
                AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("LOGIN_FAILED_UNKNOWN"),
                        getResources().getString(R.string.button_ok),
                        new Runnable() {
                            @Override
                            public void run() {
                                doLogout();
                            }
                        }, WatchListItem.getMainHandler());
            }
        } else if (TermsConditionView.isTermsRequired("CAR")) {
            try {
                TermsConditionView view = new TermsConditionView(Trading.carUrl,
                        getClass().getDeclaredMethod("setupCARDisclaimer"),
                        getClass().getDeclaredMethod("doLogout"),
                        getClass().getDeclaredMethod("onAcceptCARDisclaimer"), this, getResources().getString(R.string.button_close), null);
                layoutMain.addView(view);
            } catch (Exception e) {
                AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("LOGIN_FAILED_UNKNOWN"),
                        getResources().getString(R.string.button_ok),
                        new Runnable() {
                            @Override
                            public void run() {
                                doLogout();
                            }
                        }, WatchListItem.getMainHandler());
            }
        } else if (TermsConditionView.isTermsRequired("ESTM")) {
            try {
                TermsConditionView view = new TermsConditionView(Trading.eStatementPageUrl,
                        getClass().getDeclaredMethod("setupESTMDisclaimer"),
                        getClass().getDeclaredMethod("onRejectESTMDisclaimer"),
                        getClass().getDeclaredMethod("onAcceptESTMDisclaimer"), this, getResources().getString(R.string.button_ok), getResources().getString(R.string.button_reject_econtract), "eStatements - now available");
                layoutMain.addView(view);
            } catch (Exception e) {
                AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("LOGIN_FAILED_UNKNOWN"),
                        getResources().getString(R.string.button_ok),
                        new Runnable() {
                            @Override
                            public void run() {
                                doLogout();
                            }
                        }, WatchListItem.getMainHandler());
            }
        } else {
            actionAfterTC();
        }
    }

    /**
     * Records the PDPA acceptance and shows the next required screen of CAR and ESTM, or continues
     * the login.
     */
    public void onAcceptPDPADisclaimer() {
        SLEnvironment.getInstance().getUserSettings().getAcceptedTerms().put("PDPA", true);
        if (TermsConditionView.isTermsRequired("CAR")) {
            try {
                TermsConditionView view = new TermsConditionView(Trading.carUrl,
                        getClass().getDeclaredMethod("setupCARDisclaimer"),
                        getClass().getDeclaredMethod("doLogout"),
                        getClass().getDeclaredMethod("onAcceptCARDisclaimer"), this, getResources().getString(R.string.button_close), null);
                layoutMain.addView(view);
            } catch (Exception e) {
                AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("LOGIN_FAILED_UNKNOWN"),
                        getResources().getString(R.string.button_ok),
                        new Runnable() {
                            @Override
                            public void run() {
                                doLogout();
                            }
                        }, WatchListItem.getMainHandler());
            }
        } else if (TermsConditionView.isTermsRequired("ESTM")) {
            try {
                TermsConditionView view = new TermsConditionView(Trading.eStatementPageUrl,
                        getClass().getDeclaredMethod("setupESTMDisclaimer"),
                        getClass().getDeclaredMethod("onRejectESTMDisclaimer"),
                        getClass().getDeclaredMethod("onAcceptESTMDisclaimer"), this, getResources().getString(R.string.button_ok), getResources().getString(R.string.button_reject_econtract), "eStatements - now available");
                layoutMain.addView(view);
            } catch (Exception e) {
                AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("LOGIN_FAILED_UNKNOWN"),
                        getResources().getString(R.string.button_ok),
                        new Runnable() {
                            @Override
                            public void run() {
                                doLogout();
                            }
                        }, WatchListItem.getMainHandler());
            }
        } else {
            actionAfterTC();
        }
    }

    /**
     * Records the SGX acceptance and shows the next required screen of FTSE, PDPA, CAR and ESTM,
     * or continues the login.
     */
    public void onAcceptSGXDisclaimer() {
        SLEnvironment.getInstance().getUserSettings().getAcceptedTerms().put("SGX", true);
        if (TermsConditionView.isTermsRequired("FTSE")) {
            try {
                TermsConditionView view = new TermsConditionView(Trading.sgxMarketUrl,
                        getClass().getDeclaredMethod("setupFTSEDisclaimer"),
                        getClass().getDeclaredMethod("doLogout"),
                        getClass().getDeclaredMethod("onAcceptFTSEDisclaimer"), this, "Proceed", null);
                layoutMain.addView(view);
            } catch (Exception e) {
                AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("LOGIN_FAILED_UNKNOWN"),
                        getResources().getString(R.string.button_ok),
                        new Runnable() {
                            @Override
                            public void run() {
                                doLogout();
                            }
                        }, WatchListItem.getMainHandler());
            }
        } else if (TermsConditionView.isTermsRequired("PDPA")) {
            try {
                TermsConditionView view = new TermsConditionView(Trading.pdpaUrl,
                        getClass().getDeclaredMethod("setupPDPADisclaimer"),
                        getClass().getDeclaredMethod("doLogout"),
                        getClass().getDeclaredMethod("onAcceptPDPADisclaimer"), this, "Proceed", null);
                layoutMain.addView(view);
            } catch (Exception e) {
                AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("LOGIN_FAILED_UNKNOWN"),
                        getResources().getString(R.string.button_ok),
                        new Runnable() {
                            @Override
                            public void run() {
                                doLogout();
                            }
                        }, WatchListItem.getMainHandler());
            }
        } else if (TermsConditionView.isTermsRequired("CAR")) {
            try {
                TermsConditionView view = new TermsConditionView(Trading.carUrl,
                        getClass().getDeclaredMethod("setupCARDisclaimer"),
                        getClass().getDeclaredMethod("doLogout"),
                        getClass().getDeclaredMethod("onAcceptCARDisclaimer"), this, getResources().getString(R.string.button_close), null);
                layoutMain.addView(view);
            } catch (Exception e) {
                AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("LOGIN_FAILED_UNKNOWN"),
                        getResources().getString(R.string.button_ok),
                        new Runnable() {
                            @Override
                            public void run() {
                                doLogout();
                            }
                        }, WatchListItem.getMainHandler());
            }
        } else if (TermsConditionView.isTermsRequired("ESTM")) {
            try {
                TermsConditionView view = new TermsConditionView(Trading.eStatementPageUrl,
                        getClass().getDeclaredMethod("setupESTMDisclaimer"),
                        getClass().getDeclaredMethod("onRejectESTMDisclaimer"),
                        getClass().getDeclaredMethod("onAcceptESTMDisclaimer"), this, getResources().getString(R.string.button_ok), getResources().getString(R.string.button_reject_econtract), "eStatements - now available");
                layoutMain.addView(view);
            } catch (Exception e) {
                AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("LOGIN_FAILED_UNKNOWN"),
                        getResources().getString(R.string.button_ok),
                        new Runnable() {
                            @Override
                            public void run() {
                                doLogout();
                            }
                        }, WatchListItem.getMainHandler());
            }
        } else {
            actionAfterTC();
        }
    }

    @Override
    public void onBackPressed() {
        // The fragment in layout_main gets the first chance; when it holds more than one child
        // fragment, the last child is asked instead.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.layout_main);

        if (fragment != null) {
            List<Fragment> fragmentList = fragment.getChildFragmentManager().getFragments();

            if (fragmentList.size() > 1) {
                fragment = fragmentList.get(fragmentList.size() - 1);
            }
        }

        // A BackPressListener that consumes the event ends handling here; one that does not gets
        // the default back behaviour. Other fragments never reach super.onBackPressed.
        if (fragment instanceof BackPressListener) {
            if (((BackPressListener) fragment).onBackPressed()) {
                return;
            }

            super.onBackPressed();
        }

        // With no login in progress, back asks whether to quit, and "Yes" ends the whole process
        // through System.exit.
        if (loginStage == 0) {
            AlertViewDialog.getInstance().showTwoButtons(LanguageManager.getInstance().translate("QUIT_CONFIRM"),
                    WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_no),
                    null, null,
                    WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_yes),
                    new Runnable() {
                        @Override
                        public void run() {
                            System.exit(0);
                        }
                    }, WatchListItem.getMainHandler());
        }
    }

    /**
     * Switches the language: the id is found by matching the button's text against the language
     * list values, then the form is rebuilt through loadLoginScreen with the user id and both
     * selection flags. The password and focus flags are also put in the bundle, but
     * loadLoginScreen reads only the user id, last menu, launch flag and selection flags.
     */
    public void onChangeLanguage(final View view) {
        final List<SLMap> languageList = LanguageManager.getInstance().getLanguageList();

        for (int i = 0; i < languageList.size(); i++) {
            // The first value that matches decides; text with no match leaves the language id
            // unchanged.
            if (languageList.get(i).getValue().equals(((Button) view).getText().toString())) {
                SLEnvironment.getInstance().setLanguageID(languageList.get(i).getId().toString());
                break;
            }
        }

        /* First language button is selected */
        if (view.getId() == R.id.login_buttonLangFirst) {
            WatchListItem.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    buttonLangFirst.setSelected(true);
                    buttonLangSecond.setSelected(false);
                    if (Build.VERSION.SDK_INT >= 23) {
                        ((Button) findViewById(R.id.login_buttonLangFirst)).setTextAppearance(R.style.ThemeTypeLoginLangButtonSelected);
                        ((Button) findViewById(R.id.login_buttonLangSecond)).setTextAppearance(R.style.ThemeTypeLoginLangButtonNormal);
                    } else {
                        ((Button) findViewById(R.id.login_buttonLangFirst)).setTextAppearance(view.getContext(), R.style.ThemeTypeLoginLangButtonSelected);
                        ((Button) findViewById(R.id.login_buttonLangSecond)).setTextAppearance(view.getContext(), R.style.ThemeTypeLoginLangButtonNormal);
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("UserID", textFieldUsername.getText().toString());
                    bundle.putBoolean("isID", textFieldUsername.hasFocus());
                    bundle.putBoolean("isPassword", textFieldPassword.hasFocus());
                    bundle.putString("Password", textFieldPassword.getText().toString());
                    bundle.putBoolean("LangFirstSelected", buttonLangFirst.isSelected());
                    bundle.putBoolean("LangSecondSelected", buttonLangSecond.isSelected());

                    loadLoginScreen(bundle);
                }

            });
        }

        /* Second language button is selected */
        else if (view.getId() == R.id.login_buttonLangSecond) {
            WatchListItem.getMainHandler().post(new Runnable() {

                @Override
                public void run() {
                    buttonLangSecond.setSelected(true);
                    buttonLangFirst.setSelected(false);
                    if (Build.VERSION.SDK_INT >= 23) {
                        ((Button) findViewById(R.id.login_buttonLangSecond)).setTextAppearance(R.style.ThemeTypeLoginLangButtonSelected);
                        ((Button) findViewById(R.id.login_buttonLangFirst)).setTextAppearance(R.style.ThemeTypeLoginLangButtonNormal);
                    } else {
                        ((Button) findViewById(R.id.login_buttonLangSecond)).setTextAppearance(view.getContext(), R.style.ThemeTypeLoginLangButtonSelected);
                        ((Button) findViewById(R.id.login_buttonLangFirst)).setTextAppearance(view.getContext(), R.style.ThemeTypeLoginLangButtonNormal);
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("UserID", textFieldUsername.getText().toString());
                    bundle.putBoolean("isID", textFieldUsername.hasFocus());
                    bundle.putBoolean("isPassword", textFieldPassword.hasFocus());
                    bundle.putString("Password", textFieldPassword.getText().toString());
                    bundle.putBoolean("LangFirstSelected", buttonLangFirst.isSelected());
                    bundle.putBoolean("LangSecondSelected", buttonLangSecond.isSelected());

                    loadLoginScreen(bundle);
                }

            });
        }
    }

    /**
     * Handles every button on the form by view id. The password login validates the network and
     * the fields, then on a thread fetches pre-login info, builds the encrypted request and
     * schedules doLogin. The other branches open the forgot sheet, web popups, the biometric
     * prompt, the secure-token screen or toggle password visibility.
     */
    public void onClickButton(View view) {
        textFieldPassword.clearFocus();
        textFieldUsername.clearFocus();

        if (view.getId() == R.id.login_buttonLogin) {
            // Buttons are disabled first; each failure path gives enableLoginBlock to its alert,
            // so they come back when the alert is closed.
            enableLoginButtons(false);
            // when network is not available show a message
            if (!Utility.isNetworkAvailable()) {
                AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("E_NO_NETWORK"),
                        getResources().getText(R.string.button_ok).toString(),
                        enableLoginBlock,
                        WatchListItem.getMainHandler());
                return;
            } else if (((EditText) findViewById(R.id.login_textFieldPassword)).length() == 0 || ((EditText) findViewById(R.id.login_textFieldUsername)).length() == 0) {
                AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("EMPTY_USERID_PASSWORD"),
                        getResources().getText(R.string.button_ok).toString(),
                        enableLoginBlock,
                        WatchListItem.getMainHandler());
                return;
            } else {
                LoadSpinnerDialog.getInstance().showMessage(LanguageManager.getInstance().translate("LOADING_LOGIN"));
                Thread thread = new Thread(new Runnable() {
                    public void run() {

                        // A fresh UserSettings is installed before the request so the login reply
                        // fills a clean object.
                        SLEnvironment.getInstance().setUserSettings(new UserSettings());
                        SLEnvironment.getInstance().setIsTouchIDLogin(false);

                        Map<String, String> parameters = new HashMap<String, String>();

                        parameters.put("tid", "N");

                        HttpController.getInstance().sendRequest(Trading.preLoginInfoUrl,
                                new ResponseCallback() {
                                    @Override
                                    protected void run(String response) {
                                        try {
                                            ServerError serverError = ServerError.parseAndShow(response, false);

                                            if (serverError != null) {
                                                AlertViewDialog.getInstance().showCenterButton(serverError.getErrorMessage(),
                                                        WatchListItem.getInstance().getAppContext().getResources().getText(R.string.button_ok).toString(),
                                                        enableLoginBlock, null);
                                                return;
                                            }

                                            JSONObject loginDataJson = new JSONObject(response);
                                            Integer minUserPwdLength = Integer.valueOf(0);
                                            Integer maxUserPwdLength = Integer.valueOf(0);
                                            Integer minUserIdLength = Integer.valueOf(0);
                                            Integer maxUserIdLength = Integer.valueOf(0);
                                            Integer loginInterval = Integer.valueOf(0);
                                            Integer tokenWaitTime = Integer.valueOf(0);
                                            // Both length keys are required: a missing one throws
                                            // JSONException and shows the unknown-failure alert.
                                            // The strings are kept for doLogin's maximum-length
                                            // check.
                                            final String minLength = loginDataJson.getString("pwd_min_size");
                                            final String maxLength = loginDataJson.getString("pwd_max_size");
                                            String tokenSalt = null;
                                            String tokenSaltPassword = null;

                                            // Any exception stops this block at the failing field,
                                            // and the later values keep their defaults: 0 for
                                            // numbers and null for the salts. Example: a missing
                                            // "e2e_login_inteval" leaves the interval 0 along with
                                            // the salt and wait time read after it.
                                            try {
                                                minUserPwdLength = Integer.parseInt(minLength);
                                                maxUserPwdLength = Integer.parseInt(maxLength);
                                                minUserIdLength = Integer.parseInt(loginDataJson.getString("userid_min_size"));
                                                maxUserIdLength = Integer.parseInt(loginDataJson.getString("userid_max_size"));
                                                loginInterval = loginDataJson.getInt("e2e_login_inteval");
                                                tokenSalt = loginDataJson.getString("d2FAOTPSalt");
                                                tokenSaltPassword = loginDataJson.getString("d2FAOTPSaltPwd");
                                                tokenWaitTime = Integer.parseInt(loginDataJson.getString("d2FAOTPWaitTime"));
                                            } catch (Exception e) {
                                                if (Trading.debugEnabled) {
                                                    Log.e(TAG, "Exception while getting min/max password length - " + e.getMessage());
                                                }
                                            }

                                            SLEnvironment.getInstance().setMinUserPwd(minUserPwdLength);
                                            SLEnvironment.getInstance().setMaxUserPwd(maxUserPwdLength);
                                            SLEnvironment.getInstance().setMinUserID(minUserIdLength);
                                            SLEnvironment.getInstance().setMaxUserID(maxUserIdLength);
                                            // The interval is stored through setErrorCode and read
                                            // back below as the delay before doLogin, in seconds.
                                            SLEnvironment.getInstance().getUserSettings().setErrorCode(loginInterval);
                                            SLEnvironment.getInstance().setTokenSalt(CryptoUtils.decryptAes(tokenSalt, tokenSaltPassword));
                                            SLEnvironment.getInstance().setD2FAOTPWaitTime(tokenWaitTime);
                                            // These keys are only read: if either is missing,
                                            // JSONException ends the attempt with the
                                            // unknown-failure alert.
                                            loginDataJson.getString("existing_user_pwd_min_size");
                                            loginDataJson.getString("existing_user_pwd_max_size");

                                            /* Extract server public key */
                                            if (loginDataJson.has("pK") && !loginDataJson.isNull("pK")) {
                                                SLEnvironment.getInstance().setPublicKey(loginDataJson.getString("pK"));
                                            }
                                            /* Extract device server public key */
                                            if (loginDataJson.has("dE2EPK") && !loginDataJson.isNull("dE2EPK")) {
                                                SLEnvironment.getInstance().setdE2ePublicKey(loginDataJson.getString("dE2EPK"));
                                            }

                                            Boolean requestSuccessFlag = true;
                                            final Map<String, String> parameters = new HashMap<>();
                                            Map<String, String> persistTokenEntry;
                                            // With a server key, the stored biometric token (or
                                            // "0" when none is stored) is encrypted into the
                                            // request; a null result aborts with the end-to-end
                                            // failure alert and re-enables the form.
                                            if (loginDataJson.has("pK") && !loginDataJson.isNull("pK")) {
                                                TouchIdManager touchIdMan = TouchIdManagerProvider.getInstance().getManager();
                                                persistTokenEntry = touchIdMan.encryptRequest(touchIdMan.hasStoredToken() ? touchIdMan.loadStoredToken() : "0",
                                                        loginDataJson,
                                                        new Callback() {

                                                            @Override
                                                            public Object doCallback(Object parameter) {
                                                                return null;
                                                            }

                                                        });
                                                if (persistTokenEntry != null) {
                                                    parameters.putAll(persistTokenEntry);
                                                } else {
                                                    requestSuccessFlag = false;
                                                }
                                            }
                                            if (requestSuccessFlag) {
                                                // The plain payload is always built first. When any
                                                // of the listed keys is present, the end-to-end
                                                // parameters are merged over it, and putAll replaces
                                                // entries with the same keys.
                                                Map<String, String> passOrPinEntry = new HashMap<String, String>();
                                                passOrPinEntry.putAll((E2EPayloads.buildPlainPayload(((EditText) findViewById(R.id.login_textFieldPassword)).getText().toString(),
                                                        "password", loginDataJson)));
                                                if ((loginDataJson.has("CD") && !loginDataJson.isNull("CD")) ||
                                                        (loginDataJson.has("PK") && !loginDataJson.isNull("PK")) ||
                                                        (loginDataJson.has("RN") && !loginDataJson.isNull("RN")) ||
                                                        (loginDataJson.has("HA") && !loginDataJson.isNull("HA")) ||
                                                        (loginDataJson.has("SID") && !loginDataJson.isNull("SID"))) {
                                                    // build params for e2ee
                                                    passOrPinEntry.putAll(E2eeRequestBuilder.buildLoginParams(((EditText) findViewById(R.id.login_textFieldPassword)).getText().toString(),
                                                            "password",
                                                            loginDataJson));
                                                }
                                                // build params for clear login
                                                else if ((loginDataJson.has("dE2EPP") && !loginDataJson.isNull("dE2EPP")) ||
                                                        (loginDataJson.has("dE2EPK") && !loginDataJson.isNull("dE2EPP"))) {
                                                    passOrPinEntry.put("password", "");
                                                }
                                                parameters.putAll(passOrPinEntry);
                                            } else {
                                                AlertViewDialog.getInstance().showCenterButton(
                                                        LanguageManager.getInstance().translate("E2E_FAILED"),
                                                        getResources().getString(R.string.button_ok),
                                                        enableLoginBlock,
                                                        WatchListItem.getMainHandler());
                                                return;
                                            }
                                            // Example: an interval of 3 posts doLogin to the
                                            // worker handler after 3 × 1000 = 3000 ms; 0 runs it
                                            // at once.
                                            WatchListItem.getWorkerHandler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    doLogin(parameters, minLength, maxLength);
                                                }
                                            }, SLEnvironment.getInstance().getUserSettings().getErrorCode().intValue() * 1000);

                                        } catch (JSONException e) {
                                            AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate("LOGIN_FAILED_UNKNOWN"),
                                                    getResources().getString(R.string.button_ok),
                                                    enableLoginBlock,
                                                    null);
                                            if (Trading.debugEnabled) {
                                                Log.e(TAG, "Exception while parsing pre-login info - " + e.getMessage());
                                            }
                                        }
                                    }
                                },
                                new ResponseCallback() {
                                    @Override
                                    protected void run(String response) {
                                        enableLogin();
                                    }
                                }, parameters, WatchListItem.getInstance().getActivity(), null);
                    }
                }, "Start Login");
                thread.start();
            }
        } else if (view.getId() == R.id.login_forgotIdPassword_container) {
            // Names are refreshed before the adapter is attached, so the sheet shows the current
            // language.
            mSwipeUpAdapter.refreshLocalizedNames();
            mSliderRecyclerView.setAdapter(mSwipeUpAdapter);
            mSwipeUpAdapter.setListener(this);
            dim.setVisibility(View.VISIBLE);
            mSlideUp.show();
        } else if (view.getId() == R.id.login_contact_us) {
            WebPopupView webPopupView = new WebPopupView("https://broker.example/login/Contacts.html", null, getResources().getString(R.string.login_contact_us), WebPopupView.LoadMode.LOAD_ONLINE);
            webPopupView.setButtonBackground(getResources().getDrawable(R.drawable.bg_button_login));
            layoutMain.addView(webPopupView);
        } else if (view.getId() == R.id.login_open_account) {
            WebPopupView webPopupView = new WebPopupView("https://broker.example/login/open-trading-account.html", null, getResources().getString(R.string.login_open_account), WebPopupView.LoadMode.LOAD_ONLINE);
            webPopupView.setButtonBackground(getResources().getDrawable(R.drawable.bg_button_login));
            layoutMain.addView(webPopupView);
        } else if (view.getId() == R.id.login_important_notice) {
            WebPopupView webPopupView = new WebPopupView("https://broker.example/login/IMPNotice-Full.html", null, getResources().getString(R.string.login_important_notice), WebPopupView.LoadMode.LOAD_ONLINE);
            webPopupView.setButtonBackground(getResources().getDrawable(R.drawable.bg_button_login));
            layoutMain.addView(webPopupView);
        } else if (view.getId() == R.id.login_touch_id_container) {
            enableLoginButtons(false);
            LoadSpinnerDialog.getInstance().showMessage(LanguageManager.getInstance().translate("LOADING_DEFAULT"));
            // authenticate takes four actions: the first re-enables the buttons, the second hides
            // the spinner, the third starts doTouchIDLogin and the fourth opens the biometric
            // data-entry screen. A non-null return is an error key that is shown at once.
            String err = TouchIdManagerProvider.getInstance().getManager().authenticate(
                    new Runnable() {
                        @Override
                        public void run() {
                            enableLoginButtons(true);
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            LoadSpinnerDialog.getInstance().dismiss();
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            doTouchIDLogin();
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(WatchListItem.getInstance().getAppContext(), SLTouchIDDataEntryVC.class);
                            WatchListItem.getInstance().getActivity().startActivity(intent);
                        }
                    }
            );
            if (err != null) {
                AlertViewDialog.getInstance().showCenterButton(LanguageManager.getInstance().translate(err),
                        getResources().getString(R.string.button_ok),
                        new Runnable() {
                            @Override
                            public void run() {
                                enableLoginButtons(true);
                                AlertViewDialog.getInstance().dismissOnUiThread();
                                LoadSpinnerDialog.getInstance().dismiss();
                                // For these two error keys, closing the alert starts the scan
                                // again; other errors only reset the form.
                                if (err.equals("E_TOUCHID_NO_PASSCODE") || err.equals("E_TOUCHID_NOT_EROLLED")) {
                                    TouchIdManagerProvider.getInstance().getManager().startScan();
                                }
                            }
                        },
                        null);
            }
        } else if (view.getId() == R.id.login_secure_token_container) {
            // The device 2FA flag comes from secureTokenCheck; while it is off only a notice is
            // shown.
            if (!SLEnvironment.getInstance().isD2FAEnabled()) {
                AlertViewDialog.getInstance().showCenterButton(getResources().getString(R.string.SECURE_TOKEN_DISABLED),
                        getResources().getString(R.string.button_ok),
                        new Runnable() {
                            @Override
                            public void run() {
                                AlertViewDialog.getInstance().dismissOnUiThread();
                            }
                        }, null);
            } else {
                Intent intent = new Intent(WatchListItem.getInstance().getAppContext(), SLSecureTokenContainer.class);
                WatchListItem.getInstance().getActivity().startActivity(intent);
            }
        } else if (view.getId() == R.id.login_buttonShowPassword) {
            WatchListItem.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    // The exact type TYPE_CLASS_TEXT means the password is visible, so it is
                    // masked again; any other type, including the masked one, becomes plain text.
                    if (((EditText) findViewById(R.id.login_textFieldPassword)).getInputType() == InputType.TYPE_CLASS_TEXT) {
                        ((EditText) findViewById(R.id.login_textFieldPassword)).setInputType(InputType.TYPE_CLASS_TEXT |
                                InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    } else {
                        ((EditText) findViewById(R.id.login_textFieldPassword)).setInputType(InputType.TYPE_CLASS_TEXT);
                    }
                }
            });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The splash image is swapped before the framework handles the change, then language
        // resources are reloaded for the new configuration.
        onOrientationChanged(newConfig.orientation);
        super.onConfigurationChanged(newConfig);
        SLEnvironment.getInstance().reloadLanguageResources();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Restores the language flags by hand before super.onCreate.
        onRestoreInstanceState(savedInstanceState);

        // Passing null to super.onCreate stops the framework from restoring saved fragments, so
        // each start begins with an empty layout_main.
        super.onCreate(null);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            disableAutoFill();
        }

        // A deep link kept by DeepLinkHandler is taken once and cleared; data on this intent below
        // replaces it.
        if (DeepLinkHandler.getRetryUri() != null) {
            externalUri = DeepLinkHandler.getRetryUri();
            DeepLinkHandler.setRetryUri(null);
        }

        Intent intent = getIntent();

        // The link is broadcast to any Login instance already listening. When it came through
        // Dummy after setup (firstLaunch nonzero), this instance finishes and the broadcast alone
        // carries the link.
        if (intent.getData() != null) {
            externalUri = intent.getData();
            Intent externalLink = new Intent("com.gartador.stocktrader.external.link");

            externalLink.putExtra("data", externalUri);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(externalLink);

            if ((intent.getStringExtra("from") != null) && (intent.getStringExtra("from").equals(Dummy.class.getSimpleName()))) {
                if (firstLaunch != 0) {
                    intent.removeExtra("from");
                    finish();
                    return;
                } else {
                    intent.removeExtra("from");
                }
            }
        }

        // A launcher start that is not the task root is a duplicate launch onto an existing task;
        // finishing here brings back that task's screen instead of a second login screen.
        if (!isTaskRoot() && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER) && getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
            finish();
            return;
        }

        setContentView(R.layout.activity_login);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        textFieldPassword = (EditText) findViewById(R.id.login_textFieldPassword);
        textFieldUsername = (EditText) findViewById(R.id.login_textFieldUsername);
        buttonLogin = (Button) findViewById(R.id.login_buttonLogin);
        buttonTouchID = (ImageView) findViewById(R.id.login_buttonTouchID);
        touchIDContainer = findViewById(R.id.login_touch_id_container);
        secureTokenContainer = findViewById(R.id.login_secure_token_container);

        buttonShowPassword = (ImageButton) findViewById(R.id.login_buttonShowPassword);
        buttonForgetIdPassword = (ImageView) findViewById(R.id.login_buttonForgotIdPassword);
        openAccountTextView = (AutoResizeTextView) findViewById(R.id.txtOpenAccount);
        importantNoticeTextView = (AutoResizeTextView) findViewById(R.id.txtImportantNotice);
        contactUsTextView = (AutoResizeTextView) findViewById(R.id.txtContactUs);
        mSliderView = findViewById(R.id.cl_slide_view);
        mSliderRecyclerView = findViewById(R.id.rv_slider);
        dim = findViewById(R.id.dim);

        initSlider();

        textViewTerms = (TextView) findViewById(R.id.login_textViewLoginTerms);

        // The installed versionName is sent as "vn" by doLogin; "2.0" is used when the package
        // cannot be found.
        try {
            PackageInfo packageInf = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = packageInf.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "2.0";
        }

        textviewVersion = (TextView) findViewById(R.id.login_textViewVersion);
        textviewVersion.setText(String.format(getResources().getString(R.string.login_version), "2.21", 240400901 + ((Trading.isUatEnvironment) ? "(" + "production".toUpperCase() + ")" : "")));
        splashLayout = (RelativeLayout) findViewById(R.id.login_splash_layout);
        splashImage = (ImageView) findViewById(R.id.login_splash_image);
        // An empty click listener makes the splash take all taps, so the form underneath cannot be
        // used while it is shown.
        splashLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        progressLauncher = (ProgressBar) findViewById(R.id.login_launcher_progress);
        // The registration flags and the OTP data are captured before the singletons are reset
        // further down.
        isFromTouchIDReg = WatchListItem.getInstance().getLoaded();
        isFromSecureTokenReg = WatchListItem.getInstance().getRefreshing();
        tempDataFromOTPVC = WatchListItem.getInstance().getToken();

        // Coming back from a registration screen keeps SLEnvironment and HttpController, so the
        // parsed login state and the connection survive; any other start resets both.
        if (!isFromTouchIDReg && !isFromSecureTokenReg) {
            SLEnvironment.resetInstance();
            HttpController.reset();
        }
        // Releases dialogs and resets the shared singletons so nothing from a previous instance or
        // session is reused. The current activity is then set before AlertViewDialog is created
        // again, so the dialog binds to this activity.
        AlertViewDialog.release();
        LoadSpinnerDialog.release();
        WatchListItem.reset();
        CounterCache.reset();
        DBController.closeAll();
        HelpScreenView.release();
        SLTabContainer.resetCacheFragment();
        PushNotifManager.resetInstance();
        PromoManager.resetInstance();
        PopupSpinner.clearInstances();
        SLSearchCounterController.clearRegistry();
        WatchListItem.getInstance().setActivity(this);
        AlertViewDialog.getInstance();
        layoutMain = (ViewGroup) WatchListItem.getInstance().getActivity().findViewById(R.id.layout_main);

        // A root check other than "YES" shows an alert whose only button quits the process. The
        // return happens before the preferences and key store are set up, which secureTokenCheck
        // and onResume test for.
        if (!Utility.getInstance().isNotRooted().equals("YES")) {
            splashLayout.setVisibility(View.GONE);
            AlertViewDialog.getInstance().showWithTitle(
                    getApplicationContext().getResources().getString(R.string.E_JAILBROKEN_DETAIL),
                    getApplicationContext().getResources().getString(R.string.E_JAILBROKEN),
                    getApplicationContext().getResources().getString(R.string.button_quit),
                    new Runnable() {
                        @Override
                        public void run() {
                            System.exit(0);
                        }
                    }, null);
            return;
        }

        LoadSpinnerDialog.getInstance();

        sharedPreferences = getSharedPreferences("Login", 0);
        sharedPreferencesEditor = sharedPreferences.edit();
        keyStoreHandler = new SecureStore(this);

        if (sharedPreferences.getBoolean("linkedStatus", false)) {
            WatchListItem.getInstance().setConnected(true);
        }

        // Runs after the preferences editor and key store exist, which the first-run key and UUID
        // setup needs.
        appLaunchSetup();

        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).registerReceiver(externalLinkBroadcastReceiver,
                new IntentFilter("com.gartador.stocktrader.external.link"));

        PromoManager.getInstance();

        // A new instance always starts idle; stage callbacks left over from a previous instance
        // see 0 only through their own instance.
        loginStage = 0;
        isFromWebView = false;
        onOrientationChanged(getResources().getConfiguration().orientation);

        if (savedInstanceState != null) {
            if (savedInstanceState.getString("UserID") != null) {
                textFieldUsername.setText(savedInstanceState.getString("UserID"));
            }
            // getInt without a default gives 0 when the key is missing, so the splash runs again
            // in that case.
            firstLaunch = savedInstanceState.getInt("FirstLaunch");
            lastMenu = savedInstanceState.getString("Last Menu");
            LangFirstSelected = savedInstanceState.getBoolean("LangFirstSelected");
            LangSecondSelected = savedInstanceState.getBoolean("LangSecondSelected");
        }

        if (Trading.isPushEnabled) {
            IntentFilter intentFilter = new IntentFilter("sg.com.sollab.mobile.push.notif.before.login.app.loaded");
            LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).registerReceiver(broadcastReceiverPushNotifAlert, intentFilter);

            // A notification tapped before login arrives as the "Notification" bundle; its fields
            // are stored as the pending push message.
            Bundle bundle = getIntent().getBundleExtra("Notification");

            if (bundle != null) {
                try {
                    JSONObject data = new JSONObject();

                    data.put("title", bundle.getString("title"));
                    data.put("body", bundle.getString("body"));
                    data.put("pid", bundle.getString("pid"));
                    data.put("background", bundle.getString("background"));
                    data.put("prelogin", bundle.getString("prelogin"));
                    SLEnvironment.getInstance().setPushNotifMsg(data);
                } catch (JSONException e) {
                    if (Trading.debugEnabled) {
                        e.printStackTrace();
                    }
                }
            }
        }

        buttonLangFirst = (Button) findViewById(R.id.login_buttonLangFirst);
        buttonLangSecond = (Button) findViewById(R.id.login_buttonLangSecond);
        buttonList = new ArrayList<>();
        buttonList.add(buttonLangFirst);
        buttonList.add(buttonLangSecond);

        adjustLangSelectionButtonColor();

        // After the first setup the splash is hidden and onCreate ends here, which also skips the
        // push service start and the loadLoginScreen call below.
        if ((firstLaunch != 0)) {
            splashLayout.setVisibility(View.GONE);
            return;
        } else {
            // First-start setup off the UI thread. It removes an older "isollab" layout, then for
            // each of the two bundled databases copies the raw resource to the cache directory and
            // installs it in the "Org" directory only when its version differs. It copies the
            // tables database to the files directory, runs secureTokenCheck, waits a second, and
            // finally hides the splash and loads the banners on the UI thread.
            Thread thread = new Thread(new Runnable() {

                public void run() {
                    File existingIsollabDb = new File(WatchListItem.getInstance().getAppContext().getDir("Org", Context.MODE_PRIVATE).getAbsolutePath() +
                            File.separator + "isollab");

                    // An existing "isollab" database marks the older layout: the whole "Org" and
                    // files directories are deleted before the new databases are installed.
                    if (existingIsollabDb.exists()) {
                        DBController.deleteRecursively(WatchListItem.getInstance().getAppContext().getDir("Org", Context.MODE_PRIVATE));
                        DBController.deleteRecursively(WatchListItem.getInstance().getAppContext().getFilesDir());
                    }
                    /* Copy raw database to cache storage */
                    File dbBackupFile = DBController.copyRawResource("sl_v2", new File(WatchListItem.getInstance().getAppContext().getCacheDir(), "sl_v2"));
                    File dbFile = new File(WatchListItem.getInstance().getAppContext().getDir("Org", Context.MODE_PRIVATE).getAbsolutePath() +
                            File.separator + "sl_v2");

                    /* Copy and overwrite database file if version is different */
                    Boolean isUpdated = !DBController.isSameDbVersion(dbBackupFile, SecondaryCredentials.getInstance().getDbKeyPrefix() + Credentials.getInstance().getDbKeyPrefix() + SecondaryCredentials.getInstance().getDbKeySuffix() + Credentials.getInstance().getDbKeySuffix(), dbFile, Utility.getInstance().encryptString(SecondaryCredentials.getInstance().getDbKeyPrefix() + Credentials.getInstance().getDbKeyPrefix(), SecondaryCredentials.getInstance().getDbKeySuffix() + Credentials.getInstance().getDbKeySuffix()));

                    progressLauncher.setProgress(20);

                    // An outdated installed file is deleted before the bundled copy replaces it.
                    if (dbFile.exists() && (isUpdated)) {
                        dbFile.delete();
                    }
                    /* Copy database file into the ORG folder */
                    if (dbBackupFile != null) {
                        if (isUpdated) {
                            DBController.copyDatabase(
                                    dbBackupFile.getAbsolutePath(),
                                    SecondaryCredentials.getInstance().getDbKeyPrefix() + Credentials.getInstance().getDbKeyPrefix() + SecondaryCredentials.getInstance().getDbKeySuffix() + Credentials.getInstance().getDbKeySuffix(),
                                    dbFile.getAbsolutePath(),
                                    Utility.getInstance().encryptString(SecondaryCredentials.getInstance().getDbKeyPrefix() + Credentials.getInstance().getDbKeyPrefix(), SecondaryCredentials.getInstance().getDbKeySuffix() + Credentials.getInstance().getDbKeySuffix()));
                        }
                        dbBackupFile.delete();    // always delete the cached sl_v2 copy
                    }

                    // The progress bar advances in steps of 20 as each database step completes.
                    progressLauncher.setProgress(40);

                    /* Copy raw tables backup database to cache storage */
                    dbBackupFile = DBController.copyRawResource("sl_tbc_v2", new File(WatchListItem.getInstance().getAppContext().getCacheDir(), "sl_tbc_v2"));
                    dbFile = new File(WatchListItem.getInstance().getAppContext().getDir("Org", Context.MODE_PRIVATE).getAbsolutePath() + File.separator + "sl_tbc_v2");

                    /* Copy and overwrite database file if version is different */
                    isUpdated = !DBController.isSameDbVersion(dbBackupFile, SecondaryCredentials.getInstance().getDbKeyPrefix() + Credentials.getInstance().getDbKeyPrefix() + SecondaryCredentials.getInstance().getDbKeySuffix() + Credentials.getInstance().getDbKeySuffix(), dbFile, Utility.getInstance().encryptString(SecondaryCredentials.getInstance().getDbKeyPrefix() + Credentials.getInstance().getDbKeyPrefix(), SecondaryCredentials.getInstance().getDbKeySuffix() + Credentials.getInstance().getDbKeySuffix()));

                    progressLauncher.setProgress(60);

                    if (dbFile.exists() && (isUpdated)) {
                        dbFile.delete();
                    }
                    /* Copy database backup file into the ORG folder */
                    if (dbBackupFile != null) {
                        if (isUpdated) {
                            DBController.copyDatabase(
                                    dbBackupFile.getAbsolutePath(),
                                    SecondaryCredentials.getInstance().getDbKeyPrefix() + Credentials.getInstance().getDbKeyPrefix() + SecondaryCredentials.getInstance().getDbKeySuffix() + Credentials.getInstance().getDbKeySuffix(),
                                    WatchListItem.getInstance().getAppContext().getDir("Org", Context.MODE_PRIVATE).getAbsolutePath() + File.separator + "sl_tbc_v2",
                                    Utility.getInstance().encryptString(SecondaryCredentials.getInstance().getDbKeyPrefix() + Credentials.getInstance().getDbKeyPrefix(), SecondaryCredentials.getInstance().getDbKeySuffix() + Credentials.getInstance().getDbKeySuffix()));
                        }
                        dbBackupFile.delete();
                    }
                    progressLauncher.setProgress(80);

                    // copy the backup file to a fixed location
                    DBController.copyFile(WatchListItem.getInstance().getAppContext().getDir("Org", Context.MODE_PRIVATE).getAbsolutePath() + File.separator + "sl_tbc_v2",
                            WatchListItem.getInstance().getAppContext().getFileStreamPath("sl_tbc_v2").getAbsolutePath());

                    progressLauncher.setProgress(100);

                    secureTokenCheck();

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {

                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            splashLayout.setVisibility(View.GONE);
                            queryForBannerAds();
                            // Set only after the databases are in place, so onResume does not run
                            // secureTokenCheck or banner loading while the splash is still
                            // working.
                            firstLaunch = 1;
                        }
                    });

                }
            }, "Load SQL Cipher");

            thread.start();
        }
        // With push enabled, the wakeup service starts, and on API 33 and above the notification
        // permission is requested when it is not granted and no rationale is pending. With push
        // disabled, the form is set up here through loadLoginScreen.
        if (Trading.isPushEnabled) {
            Intent wakeupServiceIntent = new Intent(getApplicationContext(), WakeupService.class);

            startService(wakeupServiceIntent);

            if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                if (!shouldShowRequestPermissionRationale(android.Manifest.permission.POST_NOTIFICATIONS)) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                            101);
                }
            }
        } else {
            loadLoginScreen(savedInstanceState);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receivers this activity registered and stops the banner rotation, so
        // nothing keeps calling into a destroyed activity.
        if (Trading.isPushEnabled) {
            LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(broadcastReceiverPushNotifAlert);
        }
        if (swipeTimer != null) {
            swipeTimer.cancel();
            swipeTimer.purge();
            swipeTimer = null;
        }
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).unregisterReceiver(externalLinkBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    public void onItemClicked(SwipeUpModel item) {
        // Opens the option's URL with an external viewer, then hides the overlay and collapses the
        // sheet.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.getUrl())));
        dim.setVisibility(View.GONE);
        mSlideUp.collapse();
    }

    @Override
    protected void onPause() {
        // Cleared here so doStage3's worker waits until the activity is resumed before adding the
        // main view.
        this.isForeground = false;
        // Stops the banner rotation; onResume starts it again through queryForBannerAds.
        if (swipeTimer != null) {
            swipeTimer.cancel();
            swipeTimer.purge();
            swipeTimer = null;
        }
        super.onPause();
    }

    /**
     * Records the eStatement rejection and sends "Enroll" "N". The login continues only from the
     * first callback; the second does nothing, so the spinner from the terms flow stays on screen.
     */
    public void onRejectESTMDisclaimer() {
        SLEnvironment.getInstance().getUserSettings().getAcceptedTerms().put("ESTM", false);
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("EXG", "ESTM");
        parameters.put("Enroll", "N");          // string code for Enrolment (Y)es or (N)o
        HttpController.getInstance().sendRequest(
                Trading.disclaimerUrl,
                new ResponseCallback() {
                    @Override
                    protected void run(String response) {
                        actionAfterTC();
                    }
                },
                new ResponseCallback() {
                    @Override
                    protected void run(String response) {

                    }
                }, parameters, null, WatchListItem.getMainHandler());
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        // The framework also calls this after onStart with a non-null bundle; only the two
        // language flags are restored here.
        if (savedInstanceState != null) {
            LangFirstSelected = savedInstanceState.getBoolean("LangFirstSelected");
            LangSecondSelected = savedInstanceState.getBoolean("LangSecondSelected");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.isForeground = true;

        enableLoginButtons(true);

        // If another activity has become current in WatchListItem, the dialogs bound to it are
        // released and rebound here.
        if (!WatchListItem.getInstance().getActivity().equals(this)) {
            AlertViewDialog.release();
            LoadSpinnerDialog.release();
            WatchListItem.getInstance().setActivity(this);
            OrientationLock.getInstance();
            AlertViewDialog.getInstance();
            LoadSpinnerDialog.getInstance();
        }
        LocalBroadcastManager.getInstance(WatchListItem.getInstance().getAppContext()).registerReceiver(externalLinkBroadcastReceiver, new IntentFilter("com.gartador.stocktrader.external.link"));

        textviewVersion = (TextView) findViewById(R.id.login_textViewVersion);
        textviewVersion.setText(String.format(getResources().getString(R.string.login_version), "2.21", 240400901 + ((Trading.isUatEnvironment) ? "(" + "production".toUpperCase() + ")" : "")));

        View lastChild = layoutMain.getChildAt(layoutMain.getChildCount() - 1);

        // True when the last child's class is WebPopupView or one of its superclasses; it
        // suppresses the automatic biometric login below.
        isFromWebView = lastChild.getClass().isAssignableFrom(WebPopupView.class);

        // sharedPreferences is null when onCreate stopped at the root check. On the first launch the
        // splash thread runs the check once the databases are installed.
        if (sharedPreferences != null && firstLaunch != 0) {
            secureTokenCheck();
        }

        // An active session that is not being refreshed means the main view ended while this
        // screen was away, so the login screen restarts.
        if (WatchListItem.getInstance().getActive() && !WatchListItem.getInstance().getRefreshing()) {
            WatchListItem.getInstance().setActive(false);
            doLogout();
        }

        // After a secure-token registration: OTP data with a link state of "A" restarts the login
        // through startLoginProcess. Other OTP data goes back through getLoginData. No data shows
        // the spinner and starts the login.
        if (isFromSecureTokenReg) {
            WatchListItem.getInstance().setRefreshing(false);
            isFromSecureTokenReg = false;
            if ((tempDataFromOTPVC != null) && (!tempDataFromOTPVC.equalsIgnoreCase(""))) {
                if (SLEnvironment.getInstance().getOtpLinked().equalsIgnoreCase("A")) {
                    startLoginProcess();
                    return;
                }
                getLoginData(tempDataFromOTPVC);
                return;
            } else {
                LoadSpinnerDialog.getInstance().showMessage(WatchListItem.getInstance().lookupMessage("LOADING_LOGIN"));
                startLoginProcess();
            }
        } else if (TouchIdManagerProvider.getInstance().getManager().isHardwareSupported() && (Trading.isFeatureBlocked || Utility.getInstance().isNotRooted().equals("YES"))) {
            touchIDContainer.setVisibility(View.VISIBLE);
            buttonTouchID.setVisibility(View.VISIBLE);
            // Right after a biometric registration, the flag is cleared and the login continues
            // without another prompt.
            if (isFromTouchIDReg) {
                WatchListItem.getInstance().setLoaded(false);
                isFromTouchIDReg = false;
                LoadSpinnerDialog.getInstance().showMessage(WatchListItem.getInstance().lookupMessage("LOADING_LOGIN"));
                startLoginProcess();
            }
            // start the touch ID login directly when a token is stored and nothing else is showing
            else if (TouchIdManagerProvider.getInstance().getManager().getErrorCode() == null
                    && TouchIdManagerProvider.getInstance().getManager().hasStoredToken()
                    && canShowTouchID
                    && loginStage == 0
                    && !LoadSpinnerDialog.getInstance().isShowing()
                    && !AlertViewDialog.getInstance().isShowing()
                    && !isFromWebView) {
                onClickButton(touchIDContainer);
            }
        } else {
            touchIDContainer.setVisibility(View.GONE);
            buttonTouchID.setVisibility(View.GONE);
        }

        // loginStage is null only when onCreate returned before setting it; in that case, as at
        // stage 0, the automatic biometric prompt is allowed again for the next resume.
        if (loginStage == null || loginStage == 0) {
            canShowTouchID = true;
        }

        // Banners load only after the first setup; before that, the splash thread loads them when
        // it finishes.
        if (firstLaunch != 0) {
            queryForBannerAds();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys are read back in onCreate and loadLoginScreen. "Last Menu" is null until a
        // main view exists.
        outState.putString("UserID", textFieldUsername.getText().toString());
        outState.putInt("FirstLaunch", firstLaunch);
        outState.putString("Last Menu", mainController == null ? null : mainController.currentMenuID);
        outState.putBoolean("LangFirstSelected", buttonLangFirst.isSelected());
        outState.putBoolean("LangSecondSelected", buttonLangSecond.isSelected());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Copies the push data into the "Notification" extra of this activity's intent, which onCreate
     * reads when doLogout restarts with that intent and which createMainView passes to
     * MainController. Every value is copied as a string, and "prelogin" is always stored as "Y".
     */
    public void putNotificationExtras(JSONObject pushData) {
        Bundle bundle = new Bundle();
        Iterator<String> iterator = pushData.keys();

        while (iterator.hasNext()) {
            String code = iterator.next();

            try {
                if (code.equalsIgnoreCase("prelogin")) {
                    bundle.putString(code, "Y");
                } else {
                    bundle.putString(code, pushData.getString(code));
                }
            } catch (JSONException e) {
                if (Trading.debugEnabled) {
                    e.printStackTrace();
                }
            }
        }
        getIntent().putExtra("Notification", bundle);
    }

    /**
     * Opens the app store page, then restarts the login screen through doLogout.
     */
    public void redirectAppStoreAndLogout() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=com.example.tradingapp"));
        startActivity(intent);
        doLogout();
    }

    /**
     * Request parameters for the CAR terms screen; TermsConditionView gets this method through
     * reflection.
     */
    public HashMap<String, String> setupCARDisclaimer() {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("EXG", "CAR");
        return parameters;
    }

    /**
     * Parameters for the eStatement screen's accept action; "Enroll" "Y" is the counterpart of the
     * "N" sent by onRejectESTMDisclaimer.
     */
    public HashMap<String, String> setupESTMDisclaimer() {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("EXG", "ESTM");
        parameters.put("Enroll", "Y");          // string code for Enrolment (Y)es or (N)o
        return parameters;
    }

    public HashMap<String, String> setupFTSEDisclaimer() {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("EXG", "FTSE");
        return parameters;
    }

    public HashMap<String, String> setupPDPADisclaimer() {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("EXG", "PDPA");
        return parameters;
    }

    /**
     * Sends "LOGIN" when the "fl" row marked the user as logged in, otherwise "SGX".
     */
    public HashMap<String, String> setupSGXDisclaimer() {
        HashMap<String, String> parameters = new HashMap<>();

        if (SLEnvironment.getInstance().getUserSettings().isLoggedIn()) {
            parameters.put("EXG", "LOGIN");
        } else {
            parameters.put("EXG", "SGX");
        }
        return parameters;
    }

    /**
     * The popup title is the text of the button tagged "2" among the clicked view's siblings; "A",
     * "E" and "P" select announcements, events and promotions.
     */
    public void showAnnouncement(View view) {
        String type = "A";
        Button button = (Button) ((View) view.getParent()).findViewWithTag("2");
        processPreLoginAnnouncement(type, button.getText().toString());
    }

    /**
     * Opens the contact page in an external browser rather than a popup.
     */
    public void showContactUs(View view) {
        Intent webIntent = new Intent(Intent.ACTION_VIEW);
        webIntent.setData(Uri.parse("https://vendor.example/contact-us.php"));
        startActivity(webIntent);
    }

    public void showEvent(View view) {
        String type = "E";
        Button button = (Button) ((View) view.getParent()).findViewWithTag("2");
        processPreLoginAnnouncement(type, button.getText().toString());
    }

    public void showPromotion(View view) {
        String type = "P";
        Button button = (Button) ((View) view.getParent()).findViewWithTag("2");
        processPreLoginAnnouncement(type, button.getText().toString());
    }

    /**
     * Removes the main view and shows the logout spinner on the UI thread; mainController must
     * have been added by createMainView before this is called.
     */
    public void startDoingLogout() {
        Login.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSupportFragmentManager().beginTransaction().remove(mainController).commit();
                LoadSpinnerDialog.getInstance().showMessage(LanguageManager.getInstance().translate("LOADING_LOGOUT"));
            }
        });
    }

    /**
     * Registered by doStage2 when push is enabled; its onReceive does nothing.
     */
    private BroadcastReceiver broadcastReceiverPushNotifUpdate = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

        }

    };


    /**
     * Receives deep links sent by onCreate of another instance. The link is stored for
     * createMainView, and it is also set as the intent data only when the intent has none, so an
     * existing link is not overwritten.
     */
    private BroadcastReceiver externalLinkBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            WatchListItem.getMainHandler().post(new Runnable() {
                public void run() {
                    externalUri = (Uri) intent.getExtras().get("data");
                    if (getIntent().getData() == null) {
                        getIntent().setData(externalUri);
                    }
                }
            });
        }

    };

    /**
     * Pre-login push messages: the five fields are stored as the pending push message and copied
     * into the intent's "Notification" extra, so they survive a restart through doLogout.
     */
    private BroadcastReceiver broadcastReceiverPushNotifAlert = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                JSONObject data = new JSONObject();
                data.put("title", intent.getStringExtra("title"));
                data.put("body", intent.getStringExtra("body"));
                data.put("pid", intent.getStringExtra("pid"));
                data.put("background", intent.getStringExtra("background"));
                data.put("prelogin", intent.getStringExtra("prelogin"));
                SLEnvironment.getInstance().setPushNotifMsg(data);
                putNotificationExtras(data);
            } catch (JSONException e) {
                if (Trading.debugEnabled) {
                    e.printStackTrace();
                }
            }
        }

    };

    /**
     * Shared button action for alerts that should only reset the form: it cancels the timer, hides
     * the spinner, enables the buttons and clears the password.
     */
    final Runnable enableLoginBlock = new Runnable() {
        @Override
        public void run() {
            enableLogin();
        }
    };
}
