/*
 * Builds a bottom icon bar from the feature list in the static cnxConfig and swaps three fragments
 * (alerts, dividend, chart) in one container with show and hide transactions, tracking the visible
 * one in currentFragment. Chart-type features share the single chart fragment and differ only in
 * the period, script, title and refreshing flag they push into a shared ChartViewModel, which also
 * receives each feature's icon layout. highlightTab colours icons by their position in the bar, so
 * icon order must follow the feature array order. The static searchToolbarShown flag is cleared by
 * closeSearchToolbar, which back presses, the search back button and switches to the alert or
 * dividend tab call. onCreate also replaces the thread policy, registers fonts by name and builds
 * the static MarketSpinnerData that getSdk returns.
 */
package com.ralmeto.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.ralmeto.sdk.trainer.DisplayUtils;
import com.ralmeto.sdk.trainer.JsCommands;
import com.ralmeto.sdk.trainer.LocalizedStrings;
import com.ralmeto.sdk.alerts.ui.MarketAlertsFragment;
import com.ralmeto.sdk.chart.ChartFragment;
import com.ralmeto.sdk.chart.ChartViewModel;
import com.ralmeto.sdk.marketdividend.MarketDividendFragment;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Host screen with a bottom icon bar built from cnxConfig.getFeatures(); each icon swaps fragments
 * in nav_host_fragment. onCreate reads the static cnxConfig, so the config constructor must have
 * set it before the activity is created; without it the activity finishes.
 */
public class CNXEntryActivity extends AppCompatActivity {

    /**
     * Prefix of each icon layout's tag; followed by the icon's position, as in icon0, it lets
     * onConfigurationChanged find each icon again with findViewWithTag.
     */
    private final String iconTagPrefix = "icon";

    private static final String TAG = CNXEntryActivity.class.getSimpleName();

    private MarketAlertsFragment alertFragment ;
    /**
     * The fragment now shown in nav_host_fragment; every click handler compares against it to skip
     * a switch to the fragment already shown, and hides it in the same transaction that shows the
     * new one.
     */
    private Fragment currentFragment ;
    private MarketDividendFragment dividendFragment ;
    private ChartFragment chartFragment ;
    /**
     * Reused for every switch: each handler begins a fresh transaction here and commits it before
     * returning.
     */
    private FragmentTransaction transaction ;
    /**
     * Activity-scoped ViewModel; each feature's icon layout is handed to it, and the chart tabs
     * pass their period, script, title and refreshing flag through it.
     */
    private ChartViewModel viewModel;

    /**
     * Holds this instance; highlightTab calls from the click listeners use it.
     */
    private Activity activity ;
    /**
     * Static, so one value spans all instances; true while the custom search toolbar is shown, and
     * closeSearchToolbar is the only method in this class that writes it, setting it back to
     * false.
     */
    public static boolean searchToolbarShown = false;
    /**
     * Set by the RalmeToConfig constructor and read in onCreate for the feature list and the
     * subscribed market ids.
     */
    public static WidgetConfig cnxConfig;

    private LinearLayout searchToolbar ;
    private ImageView searchBackButton ;

    /**
     * Number of feature icons; onConfigurationChanged walks the tags icon0 to icon(iconCount-1)
     * with it and divides the screen width by it.
     */
    private int iconCount;
    private LinearLayout iconBar ;
    private Toolbar topToolbar;

    /**
     * Static so getSdk can hand it out without an activity reference; rebuilt by each onCreate
     * that gets past the config check.
     */
    private static MarketSpinnerData sdk;


    public CNXEntryActivity() {
        super();
    }

    /**
     * The system builds activities through the no-arg constructor, so the lasting effect of this
     * one is the static cnxConfig it sets, which a later instance reads in onCreate.
     */
    public CNXEntryActivity(RalmeToConfig config) {
        super();
        cnxConfig = new WidgetConfig(config);

    }

    /**
     * Colours the icon and title at index with the toolbar colour and greys every other child of
     * the bar. Each child must be a LinearLayout holding an ImageView then a TextView, as onCreate
     * builds them. An index of -1, or one past the last child, matches no child, so every icon
     * turns grey.
     */
    private static void highlightTab(int index, Activity activity) {

        LinearLayout horizontalLayout = activity.findViewById(R.id.cnx_horizontalLinearLayout);
        for (int i = 0; i < horizontalLayout.getChildCount(); i++) {
            LinearLayout subLinearLayout = (LinearLayout) horizontalLayout.getChildAt(i);
            ImageView imageView = (ImageView) subLinearLayout.getChildAt(0);
            TextView textView = (TextView) subLinearLayout.getChildAt(1);

            if (i == index) {
                imageView.setColorFilter(ContextCompat.getColor(activity, R.color.ralmeto_top_toolbar_bg), PorterDuff.Mode.SRC_ATOP);
                textView.setTextColor(ContextCompat.getColor(activity, R.color.ralmeto_top_toolbar_bg));
            } else {
                imageView.clearColorFilter();
                textView.setTextColor(ContextCompat.getColor(activity, R.color.bottom_icon_grey));

            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated in a new process, the static config is gone: back to the app's screen.
        if (cnxConfig == null) { finish(); return; }

        setContentView(R.layout.activity_cnxentry);
        viewModel = new ViewModelProvider(this).get(ChartViewModel.class);
        activity = this;

        // First launch adds only the alert fragment; the other two are created here but added on
        // their first tab click, which is why each handler checks isAdded before choosing add or
        // show.
        if (savedInstanceState == null) {
            // Create a new fragment instance
            alertFragment = MarketAlertsFragment.newInstance();
            dividendFragment =MarketDividendFragment.newInstance();
            chartFragment = ChartFragment.newInstance();

            currentFragment = alertFragment;

            transaction = getSupportFragmentManager().beginTransaction();
            transaction.setReorderingAllowed(true)
                    .add(R.id.nav_host_fragment, alertFragment)
                    .commit();
        } else {
            // Restored fragments are picked up again; the visible one becomes currentFragment.
            for (Fragment f : getSupportFragmentManager().getFragments()) {
                if (f instanceof MarketAlertsFragment) {
                    alertFragment = (MarketAlertsFragment) f;
                } else if (f instanceof MarketDividendFragment) {
                    dividendFragment = (MarketDividendFragment) f;
                } else if (f instanceof ChartFragment) {
                    chartFragment = (ChartFragment) f;
                } else {
                    // Skipping here also skips the isHidden check, so a fragment of any other type
                    // never becomes currentFragment.
                    continue;
                }
                if (!f.isHidden()) {
                    currentFragment = f;
                }
            }
            // A fragment type that had not been added before recreation has no restored instance,
            // so a fresh one is made for its first click to add.
            if (alertFragment == null) {
                alertFragment = MarketAlertsFragment.newInstance();
            }
            if (dividendFragment == null) {
                dividendFragment = MarketDividendFragment.newInstance();
            }
            if (chartFragment == null) {
                chartFragment = ChartFragment.newInstance();
            }
        }

        // Walks the view tree as it stands now, giving each view a touch listener that hides the
        // soft keyboard; views created afterwards, such as the icons built below, are not covered.
        View rootView = findViewById(R.id.cnx_main_container);
        setActivityDismissListener(rootView);

        String[] rightSideArr = cnxConfig.getFeatures();
        int screenWidth, iconWidth;
        iconCount =rightSideArr.length;

        // divide screen width to fit 5 on each page
        if(iconCount <= 5 ){
            // Example: a 1080-pixel-wide screen with 3 features gives icons 1080/3 = 360 px wide;
            // with 8 features each icon gets 1080/5 = 216 px, so the eight together take 1728 px,
            // more than the screen.
            screenWidth = getScreenWidth()/ iconCount;
            iconWidth = screenWidth;
        } else {
            screenWidth = getScreenWidth()/ 5;
            iconWidth = screenWidth ;
        }

        iconBar = findViewById(R.id.cnx_horizontalLinearLayout);
        // Stays -1 unless a GLOBAL_ALERT feature exists; used after the loop for the starting
        // highlight.
        int alertIndex = -1;
        for (int i = 0; i < iconCount; i++) {
            LinearLayout iconLayout = new LinearLayout(this);
            LinearLayout.LayoutParams iconLayoutParams = new LinearLayout.LayoutParams(iconWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            iconLayoutParams.gravity = Gravity.CENTER;
            iconLayout.setLayoutParams(iconLayoutParams);
            iconLayout.setOrientation(LinearLayout.VERTICAL);


            // Any name containing GLOBAL, matched case-sensitively, gets the rounded background,
            // while the click handlers below match names ignoring case.
            if(rightSideArr[i].contains("GLOBAL")){
                iconLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.rounded_rectangle, null));
            }
            int padding = 3;
            // A 3 dp margin around the icon, converted to pixels for the layout params.
            int paddingInDp = DisplayUtils.dpToPx(padding);

            //init icon
            ImageView featureIcon = new ImageView(this);
            iconLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            iconLayoutParams.gravity = Gravity.CENTER;
            iconLayoutParams.setMargins(paddingInDp, paddingInDp, paddingInDp, paddingInDp);
            featureIcon.setLayoutParams(iconLayoutParams);

            // The feature name picks both this drawable and the title string resource below
            // through LocalizedStrings.
            featureIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), LocalizedStrings.iconResIdFor(rightSideArr[i]), null));

            //init text
            TextView itemTitle = new TextView(this);
            // The title reuses the icon's LayoutParams object, so this gravity and the 3 dp
            // margins apply to both views at once.
            iconLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
            itemTitle.setLayoutParams(iconLayoutParams);
            itemTitle.setSingleLine();
            itemTitle.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            itemTitle.setTextColor(ResourcesCompat.getColor(getResources(), R.color.bottom_icon_grey, null));
            itemTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            itemTitle.setText(LocalizedStrings.titleResIdFor(rightSideArr[i]));

            iconLayout.addView(featureIcon);
            iconLayout.addView(itemTitle);
            // Copied to an effectively final local so each click lambda captures its own icon
            // position, which highlightTab and setPeriod receive.
            final int index = i ;
            iconLayout.setTag(iconTagPrefix+i);
            // Added in feature order, so a child's position in the bar equals the index the
            // handlers pass to highlightTab.
            iconBar.addView(iconLayout);
            //define actions for each function
            if(rightSideArr[i].equalsIgnoreCase("GLOBAL_ALERT")){
                viewModel.setHeaderLayout(iconLayout);
                alertIndex = i;
                iconLayout.setOnClickListener(view -> {
                    // Clicking the tab already shown does nothing, not even re-highlighting or
                    // closing the search toolbar.
                    if(currentFragment != alertFragment) {
                        transaction = getSupportFragmentManager().beginTransaction();

                        // Check if the fragment is not yet added
                        if (!alertFragment.isAdded()) {
                            transaction.add(R.id.nav_host_fragment, alertFragment);
                        } else {
                            transaction.show(alertFragment);
                        }

                        // Hiding the previous fragment instead of removing it keeps it and its
                        // state for the next show.
                        transaction.hide(currentFragment);
                        currentFragment = alertFragment;
                        transaction.commit();
                        highlightTab(index, activity);
                        if(CNXEntryActivity.searchToolbarShown) {
                            closeSearchToolbar();
                        }
                    }
                });
            }

            if(rightSideArr[i].equalsIgnoreCase("GLOBAL_DIVIDEND")){
                viewModel.setFooterLayout(iconLayout);
                iconLayout.setOnClickListener(view -> {
                    if(currentFragment != dividendFragment) {
                        transaction = getSupportFragmentManager().beginTransaction();

                        // Check if the fragment is not yet added
                        if (!dividendFragment.isAdded()) {
                            transaction.add(R.id.nav_host_fragment, dividendFragment);
                        } else {
                            transaction.show(dividendFragment);
                        }

                        transaction.hide(currentFragment);
                        currentFragment = dividendFragment;
                        transaction.commit();
                        highlightTab(index, activity);
                        if(CNXEntryActivity.searchToolbarShown) {
                            closeSearchToolbar();
                        }
                    }
                });
            }
            //features within chart reuse the fragment and change the script
            if(rightSideArr[i].equalsIgnoreCase("CHART")){
                viewModel.setPanelLayout(iconLayout);
                iconLayout.setOnClickListener(view -> {
                    // Unlike the two global tabs, the chart-type handlers re-highlight and push a
                    // new script on every click, even when the chart fragment is already visible,
                    // because switching among them keeps the same fragment; they leave the search
                    // toolbar open.
                    if(currentFragment != chartFragment) {
                        transaction = getSupportFragmentManager().beginTransaction();

                        if (!chartFragment.isAdded()) {
                            transaction.add(R.id.nav_host_fragment, chartFragment);
                        } else {
                            transaction.show(chartFragment);
                        }

                        transaction.hide(currentFragment);
                        currentFragment = chartFragment;
                        transaction.commit();

                    }

                    highlightTab(index, activity);
                    // The icon's position in the bar is sent as the period; the third icon, for
                    // example, sends 2.
                    viewModel.setPeriod(index);
                    viewModel.setScript(JsCommands.chartScript);
                    // CHART and SECTOR_INFO send refreshing false, while DIVIDEND and TRADE_FOCUS
                    // send true.
                    viewModel.setRefreshing(false);
                });
            }

            if(rightSideArr[i].equalsIgnoreCase("SECTOR_INFO")){
                viewModel.setSideLayout(iconLayout);
                iconLayout.setOnClickListener(view -> {
                    if(currentFragment != chartFragment) {
                        transaction = getSupportFragmentManager().beginTransaction();

                        if (!chartFragment.isAdded()) {
                            transaction.add(R.id.nav_host_fragment, chartFragment);
                        } else {
                            transaction.show(chartFragment);
                        }

                        transaction.hide(currentFragment);
                        currentFragment = chartFragment;
                        transaction.commit();
                    }
                    highlightTab(index, activity);
                    viewModel.setPeriod(index);
                    viewModel.setScript(JsCommands.sectInfoScript);
                    viewModel.setRefreshing(false);
                });
            }

            if(rightSideArr[i].equalsIgnoreCase("DIVIDEND")){
                viewModel.setBottomLayout(iconLayout);
                iconLayout.setOnClickListener(view -> {
                    if(currentFragment != chartFragment) {
                        transaction = getSupportFragmentManager().beginTransaction();

                        // Check if the fragment is not yet added
                        if (!chartFragment.isAdded()) {
                            transaction.add(R.id.nav_host_fragment, chartFragment);
                        } else {
                            transaction.show(chartFragment);
                        }

                        transaction.hide(currentFragment);
                        currentFragment = chartFragment;
                        transaction.commit();

                    }
                    highlightTab(index, activity);
                    viewModel.setPeriod(index);
                    viewModel.setScript(JsCommands.dividendScript);
                    viewModel.setRefreshing(true);
                });
            }

            if(rightSideArr[i].equalsIgnoreCase("TRADE_FOCUS")){
                viewModel.setOverlayLayout(iconLayout);
                iconLayout.setOnClickListener(view -> {
                    if(currentFragment != chartFragment) {
                        transaction = getSupportFragmentManager().beginTransaction();

                        // Check if the fragment is not yet added
                        if (!chartFragment.isAdded()) {
                            transaction.add(R.id.nav_host_fragment, chartFragment);
                        } else {
                            transaction.show(chartFragment);
                        }

                        transaction.hide(currentFragment);
                        currentFragment = chartFragment;
                        transaction.commit();

                    }
                    highlightTab(index, activity);
                    viewModel.setPeriod(index);
                    // The title is picked by the current language index, so languageIndex must be
                    // a valid index into tradeFocusLabel.
                    String title = LocalizedStrings.tradeFocusLabel[LocalizedStrings.languageIndex];
                    viewModel.setTitle(title);
                    viewModel.setScript(JsCommands.selectCounterScript);
                    viewModel.setRefreshing(true);
                });
            }
        }

        // The alert tab starts highlighted, matching the alerts fragment shown first; without an
        // alert tab every tab is grey.
        CNXEntryActivity.highlightTab(alertIndex, activity) ;

        // install fonts
        registerFont("Roboto-Black", ResourcesCompat.getFont(getApplicationContext(), R.font.roboto_black));
        // Each name is registered through registerFont; a false return, when the reflective write
        // fails, is ignored here and the font is then simply not registered.
        registerFont("Roboto-Regular", ResourcesCompat.getFont(getApplicationContext(), R.font.roboto_regular));
        registerFont("Roboto-Bold", ResourcesCompat.getFont(getApplicationContext(), R.font.roboto_bold));
        registerFont("Roboto-Light", ResourcesCompat.getFont(getApplicationContext(), R.font.roboto_light));
        registerFont("Roboto-Italic", ResourcesCompat.getFont(getApplicationContext(), R.font.roboto_lightitalic));

        // permitAll lifts all StrictMode thread checks for the thread running onCreate, the main
        // thread, so disk or network work done on it afterwards is not flagged.
        if (Build.VERSION.SDK_INT > 8)
        {
            StrictMode.ThreadPolicy policy = new
                    StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        // Rebuilt with the subscribed market ids on each create; getSdk returns null until some
        // instance has reached this line.
        sdk = new MarketSpinnerData(getApplicationContext(), cnxConfig.getSubscribedMarketIds());

        topToolbar = (Toolbar) findViewById(R.id.cnx_top_toolbar);
        setSupportActionBar(topToolbar);

        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns the action bar backed by the toolbar set just above, so it
        // is not null here.
        actionBar.setHomeAsUpIndicator(R.drawable.ic_button_back);

        searchToolbar = (LinearLayout) findViewById(R.id.custom_search_toolbar);
        searchBackButton = (ImageView) findViewById(R.id.custom_search_toolbar_back_button);
        searchBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSearchToolbar();
            }
        });
    }

    /**
     * Shows the top toolbar again, hides the search bar, empties its text and sends the
     * cancel-search script through the ViewModel before clearing the static flag.
     */
    private void closeSearchToolbar(){
        topToolbar.setVisibility(View.VISIBLE);
        searchToolbar.setVisibility(View.GONE);
        AppCompatEditText searchView = (AppCompatEditText) findViewById(R.id.custom_search_view_edit_text);
        searchView.getText().clear();
        viewModel.setScript(JsCommands.cancelSearchScript);
        searchToolbarShown = false;
        Log.v(TAG,"closeSearchToolbar") ;
    }

    /**
     * Returns the spinner data built by the latest onCreate, or null if none has built it yet.
     */
    public static MarketSpinnerData getSdk(){
        return sdk;
    }

    @Override
    protected void onStop() {
        // Flushing before super.onStop writes WebView cookies to persistent storage as the
        // activity leaves the foreground.
        CookieManager.getInstance().flush();
        super.onStop();
        Log.v("TestLifecycle","onStop");
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Calls the base back handling directly, bypassing the override below, so the up arrow
        // leaves the screen even while the search toolbar is open; the base up result is then
        // returned.
        super.onBackPressed();
        return super.onSupportNavigateUp();
    }

    @Override
    public void onBackPressed() {
        Log.v(TAG,"isSearchToolbarDisplayed: " + searchToolbarShown) ;
        // While searching, back only closes the search toolbar; the next back press leaves the
        // screen.
        if(searchToolbarShown){
            closeSearchToolbar();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Width in pixels of the default display in its current orientation, so a rotation changes the
     * result.
     */
    private int getScreenWidth() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    /**
     * After a configuration change such as a rotation, recomputes the icon width as onCreate does
     * and sets it on every icon found by tag; nothing happens if onCreate ended before the icon
     * bar was found.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int screenWidth, iconWidth;

        if(iconBar != null) {
            if(iconCount <= 5 ){
                screenWidth = getScreenWidth()/ iconCount;
                iconWidth = screenWidth;
            } else {
                screenWidth = getScreenWidth()/ 5;
                iconWidth = screenWidth ;
            }

            LinearLayout subLinearLayout;
            // One params instance is set on all icons, so a later change to it would affect every
            // icon.
            LinearLayout.LayoutParams subLinearLayoutParams = new LinearLayout.LayoutParams(iconWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            subLinearLayoutParams.gravity = Gravity.CENTER;
            for (int iconIdx = 0; iconIdx < iconCount; iconIdx++) {
                subLinearLayout = iconBar.findViewWithTag(iconTagPrefix+iconIdx);
                subLinearLayout.setLayoutParams(subLinearLayoutParams);
            }
        }
    }

    //allow touch on non-edittext to hide soft keyboard
    private void hideKeyboard(Activity activity) {
        // Hides the keyboard only when some view has focus and the input method reports it is
        // accepting text, using the focused view's window token.
        if (activity != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
            //Find the currently focused view, so we can grab the correct window token from it.
            View view = activity.getCurrentFocus();
            if (view != null && imm.isAcceptingText()) {
                imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    /**
     * Static variant that takes the window token from the given view, so callers outside this
     * activity can use it.
     */
    public static void hideKeyboardFor(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);
        if (imm.isAcceptingText()) { // verify if the soft keyboard is open
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Recursively gives each view in the tree a touch listener that hides the keyboard, replacing
     * any listener it had; returning false lets the touch carry on to the view's own handling. A
     * SearchView gets no listener, but its children are still visited.
     */
    public static void setKeyboardDismissListener(View view, Context context) {
        if(!(view instanceof SearchView)){
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboardFor(context, view);
                    return false;
                }
            });
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setKeyboardDismissListener(innerView, context);
            }
        }
    }

    /**
     * Same walk as setKeyboardDismissListener, but each listener hides the keyboard through this
     * activity's focused view.
     */
    private void setActivityDismissListener(View view) {
        if(!(view instanceof SearchView)){
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard(CNXEntryActivity.this);
                    return false;
                }
            });
        }

        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setActivityDismissListener(innerView);
            }
        }
    }

    /**
     * Puts the typeface under the given name into Typeface's private static sSystemFontMap through
     * reflection, so later lookups by family name can find it; any exception while reaching or
     * writing the field returns false with nothing registered.
     */
    private boolean registerFont(String name, Typeface typeface) {
        try {
            final Field staticField = Typeface.class.getDeclaredField("sSystemFontMap");
            staticField.setAccessible(true);
            Map<String, Typeface> fonts = (Map<String, Typeface>) staticField.get(null);
            fonts.put(name, typeface);
            return true;
        } catch (Exception e) {
            return false;
        }
    }


}
