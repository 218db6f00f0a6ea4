/*
 * Shows a sortable five-column table of dividend rows for the subscribed markets, fed by a
 * TrainerManager through the DividendDataCallback listener. The market and date-filter spinners in
 * the action bar, the refresh item and the search box change the manager's filters and clear its
 * dividends. Results come back through onResults and are copied into the table adapter by a worker
 * thread, which posts each UI change to the main-thread handler. A connection error shows a
 * retry-or-exit dialog, at most one at a time. Tapping a row builds a de-duplicated row list and
 * hands a navigator script to the activity-scoped ChartViewModel.
 */
package com.ralmeto.sdk.marketdividend;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.view.MenuHost;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.ralmeto.sdk.AppIds;
import com.ralmeto.sdk.CNXEntryActivity;
import com.ralmeto.sdk.LayoutIds;
import com.ralmeto.sdk.MenuIds;
import com.ralmeto.sdk.ResourceIds;
import com.ralmeto.sdk.common.tableview.dividend.DividendDataAdapter;
import com.ralmeto.sdk.common.tableview.dividend.DividendHeaderFactory;
import com.ralmeto.sdk.common.tableview.dividend.DividendMySortableTableView;
import com.ralmeto.sdk.trainer.DividendEntry;
import com.ralmeto.sdk.trainer.JsCommands;
import com.ralmeto.sdk.trainer.LocalizedStrings;
import com.ralmeto.sdk.trainer.MarketMapper;
import com.ralmeto.sdk.trainer.TrainerManager;
import com.ralmeto.sdk.trainer.comparators.dividends.CountComparator;
import com.ralmeto.sdk.trainer.comparators.dividends.IndexComparator;
import com.ralmeto.sdk.trainer.comparators.dividends.RankComparator;
import com.ralmeto.sdk.trainer.comparators.dividends.TitleComparator;
import com.ralmeto.sdk.trainer.comparators.dividends.ValueComparator;
import com.ralmeto.sdk.alerts.ui.MarketAlertsFragment;
import com.ralmeto.sdk.chart.ChartViewModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link MarketDividendFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MarketDividendFragment extends Fragment 
{
  private final String TAG = MarketDividendFragment.class.getSimpleName();
  
  /**
   * Built lazily by getProgressDialog and reused for every later show and dismiss.
   */
  Dialog progressDialog;
  /**
   * Cached by getLoadingBar after the first lookup in the fragment view.
   */
  ProgressBar loadingBar;
  ValueComparator exDateColumn;
  IndexComparator payDateColumn;
  CountComparator nameColumn;
  RankComparator amountColumn;
  /**
   * Cached by getYieldColumn; the table's header factory is cached separately, in
   * headerAdapterHolder.
   */
  TitleComparator headerAdapter;
  DividendHeaderFactory headerAdapterHolder;
  DividendDataAdapter dataAdapter;
  DividendMySortableTableView tableView;
  
  /**
   * Created on first use by getDividendManager and never replaced, so the host and result listener
   * set on it persist across view re-creation.
   */
  private TrainerManager dividendManager;  
  private ChartViewModel viewModel;
  
  /**
   * Created once in onCreate and filled in onHiddenChanged; onCreateMenu reads the saved spinner
   * positions back from it.
   */
  private Bundle savedState;
  private Spinner marketSpinner;
  private Spinner dividendSpinner;
  /**
   * Created once in registerCallback and handed to the manager as its result listener.
   */
  private TrainerManager.RowsListener dataCallback;
  /**
   * Raised in onCreateMenu so the selection event fired after the adapter and saved position are
   * applied updates the manager's market without a reload; that first event clears it.
   */
  private boolean suppressMarketReload;
  /**
   * Same rule as suppressMarketReload, applied to the date-filter spinner.
   */
  private boolean suppressDividendReload;
  
  public MarketDividendFragment()
  {
    // Required empty public constructor
  }
  
  /**
  *  Show the dividend results in the UI
  *         
  */
  private void showDividends(ArrayList<DividendEntry> entries)
  {  	
  	// The bar is shown here only until a result with at least one row has gone through
  	// populateList, which then clears firstLoad.
  	if (this.firstLoad)
  	{
  	  this.setLoadingVisible(true);
  	}
  	try
  	{
      populateList(entries);
  	}
  	finally
    {
  	  // populateList returns as soon as its worker thread starts, so this hide is queued without
  	  // waiting for the worker's posts.
  	  handler.post(new Runnable() 
      {  		   
	    @Override
  	    public void run() 
  	    {
  	      setLoadingVisible(false);
  	    }
      });  	   
    }
    
  }
    
  /**
  *  Whether the connection error dialog is currently showing
  *         
  */
  boolean dialogShown = false;
  
  /**
  *  Set when the last result set added at least one row
  */
  boolean dataLoaded = false;
  
  /**
   * Copies a result set into the adapter from a worker thread. Every adapter call is posted to the
   * same handler, which runs posts in order, so the table is cleared, then filled, then notified.
   * Null or empty input leaves the table cleared.
   */
  private void populateList(ArrayList<DividendEntry> entries)
  {  	
  	Thread thread = new Thread(new Runnable()
    {
  	  @Override
      public void run()
  	  {  		  
  	  	// clear view
  		handler.post(new Runnable()
  		{ 
  		  @Override
  		  public void run()
  		  {
  			getDataAdapter().clear();
  		  }
  		});
  	    // Reset for each result set so firstLoad is cleared only when this set adds rows.
  	    MarketDividendFragment.this.dataLoaded = false;
  	    try
  	    { 	    	
  	  	  if (entries != null && entries.size() > 0)
  	  	  {
  	  	    handler.post(new Runnable() 
  	        {  		  
              @Override
              public void run()
  	          {
  	  		    getDataAdapter().addAll(entries);
  	          }
  	        });
  	       
  	  	    // Set on the worker thread right after posting addAll, so it records that rows were
  	  	    // queued, not that the adapter already holds them.
  	  	    if (!MarketDividendFragment.this.dataLoaded)
  	  	    	MarketDividendFragment.this.dataLoaded = true;
  	  	  }
  	    }  	    
  	    finally
  	    {
  	      // Inside finally, so the adapter is notified even if queuing the rows throws.
  	      handler.post(new Runnable() 
  	      {  		  
   	  	    @Override
            public void run()
  	        {
  	          getDataAdapter().notifyDataSetChanged();
  	        }  	  	          
  	      });
  	      
  	      if (MarketDividendFragment.this.dataLoaded)
  	      {
  	        MarketDividendFragment.this.firstLoad = false;
  	      }
  	    }  		  
  	  }
    });    
    thread.start();
  }
  
  /**
   * True until the first non-empty result; while it is true, showDividends shows the loading bar
   * for each incoming result.
   */
  private boolean firstLoad = true;
  
  /**
   * Clears the manager's dividends; reload and setupHeaderAdapter go through here, while the
   * search box calls clearDividends directly.
   */
  private void refreshData()
  {
    this.getDividendManager().clearDividends();    
  }
  
  /**
   * Posted so it can be called from any thread; getLoadingBar needs the fragment view when the
   * post runs, as requireView throws without one.
   */
  private void setLoadingVisible(boolean visible)
  {
	handler.post(() ->
	{
    	getLoadingBar().setVisibility((visible ? View.VISIBLE : View.INVISIBLE));
	});    	
  }
  
  /**
   * Update the result set
   */
  private void reload()
  {    	  
    this.refreshData();
    // The bar stays visible until showDividends hides it for the next result.
    this.setLoadingVisible(true);
  }  
  
  /**
  *  Data for filters
  */   
  int[] selection = null;  
  
  /**
  *  Keys for the saved spinner positions
  */
  private final String marketSpinnerKey = "spinnerMarket";
  private final String dividendSpinnerKey = "spinnerDividend";
  
  /**
  *  Lazily creates the dividend manager
  *         
  */
  final TrainerManager getDividendManager()
  {
    // The host is set only once, with the current selection, so selection must be assigned first;
    // onCreate reaches this only through registerCallback, which does that.
    if (this.dividendManager == null)
    {
      this.dividendManager = new TrainerManager();
      this.dividendManager.setDividendHost(CNXEntryActivity.cnxConfig.getDividendHostPath(), this.selection);
    }  	
    return this.dividendManager;
  }
  
  /**
  *  Receives dividend results and connection errors from the dividend manager
  */
  class DividendDataCallback implements TrainerManager.RowsListener
  {
    /**
     * Exposes the outer fragment to the dialog listeners, which are separate classes and reach it
     * only through this field.
     */
    final MarketDividendFragment fragment = MarketDividendFragment.this;

    @Override
    public void onError()
    {
    	// Further errors are dropped while the dialog is showing, and also once the manager
    	// reports dividends loaded.
    	if (dialogShown)
    	{        		
    		return;
    	}
    	else
    	{
    		if (getDividendManager().isDividendsLoaded())
    		{
      		  return;
    		}
    		
    	    // Posted to the main thread. The retry listener re-enables dividends, the exit
    	    // listener disables them and finishes the activity, and both clear dialogShown.
    	    handler.post(() ->
  	        {
  		      new AlertDialog.Builder(getActivity())
  		             .setTitle(LocalizedStrings.connectionFailedLabel[LocalizedStrings.languageIndex])
  		             .setMessage(LocalizedStrings.retrieveErrorLabel[LocalizedStrings.languageIndex])
  		             .setPositiveButton(LocalizedStrings.tryAgainLabel[LocalizedStrings.languageIndex], new ContinueDialogListener(DividendDataCallback.this))
  		             .setNegativeButton(LocalizedStrings.exitLabel[LocalizedStrings.languageIndex], new ExitDialogListener(DividendDataCallback.this))
  		             .show()
  		             .setCanceledOnTouchOutside(false);
  		      dialogShown = true;            		                		      
  	        });         		
    	}
    }

    @Override
    public void onResults(ArrayList<DividendEntry> dividends)
    {        	
      // Results may arrive on any thread; showDividends and populateList post all view work to the
      // handler.
      showDividends(dividends);
    }
  }
  
  /**
  *  Registers the result callback with the dividend manager
  *         
  */
  private void registerCallback()
  {    
    // Needs at least one subscribed market id: reading selection[0] below throws
    // ArrayIndexOutOfBoundsException on an empty array.
    this.selection = CNXEntryActivity.cnxConfig.getSubscribedMarketIds();
    int dividendsRequested = this.selection[0];
    
    // create the callback    
    if (this.dataCallback == null)
    {
      this.dataCallback = new DividendDataCallback();
    }    
    this.getDividendManager().setResultListener(this.dataCallback);
  }
  
  /**
   * Built with the no-argument constructor, so it is bound to the looper of the thread that
   * constructs the fragment; posts run there in the order they were made.
   */
  private Handler handler = new Handler();
  
  /**
   * Index of the tapped row within the de-duplicated list from buildRowsJson; onRowSelected passes
   * it to the navigator script.
   */
  private int selectedRow = 0;

  /**
   * Use this factory method to create a new instance of
   * this fragment.
   * 
   * @return A new instance of this fragment.
   */
  public static MarketDividendFragment newInstance() 
  {
    MarketDividendFragment fragment = new MarketDividendFragment();
    return fragment;
  }
  
  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) 
  {	
    super.onCreate(savedInstanceState);
    
    // Casts the host to AppCompatActivity, so the fragment must be hosted by one; the title and up
    // arrow are set only when an action bar exists.
    if (((AppCompatActivity)this.getActivity()).getSupportActionBar() != null)
	{
	  ((AppCompatActivity)this.getActivity()).getSupportActionBar().setTitle(ResourceIds.title_market_dividends);
	  ((AppCompatActivity)this.getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true); 	 
	}
    
    // Kept as a field across view re-creation and created only once per fragment instance.
    if (this.savedState == null)
    	this.savedState = new Bundle();
    
    // Scoped to the activity, so the bottom layout, period and script are shared with the other
    // fragments of that activity.
    this.viewModel = new ViewModelProvider(requireActivity()).get(ChartViewModel.class);
    
    this.registerCallback(); 
  }
  
  /**
  *  Listener for user actions
  */
  private MenuHost menuHost;
  private MenuProvider menuProvider;
  
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)   
  {
    View view = inflater.inflate(LayoutIds.fragment_market_dividends, container, false);
    // The activity hosts the menu; the provider is added here, removed in onDestroyView and
    // toggled in onHiddenChanged.
    this.menuHost = requireActivity();
    this.menuProvider = new MenuProvider()
    {
      @Override
      public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater)
      {
        // Both flags are raised before the spinners get adapters and saved positions, so the
        // selection events those cause set the filters without reloading.
        MarketDividendFragment.this.suppressMarketReload = true;
        MarketDividendFragment.this.suppressDividendReload = true;
        // Cleared first so that re-creating the menu does not add the items twice.
        menu.clear();
        
        menuInflater.inflate(MenuIds.top_menu_mkt_dividends, menu);
        
        MenuItem marketItem = menu.findItem(AppIds.mkt_dividends_action_spinner_market);
        // The spinners are the action views of their menu items, so these fields are replaced each
        // time the menu is created.
        MarketDividendFragment.this.marketSpinner = (Spinner) marketItem.getActionView();
        CNXEntryActivity.getSdk().getMarketAdapter();
        MarketDividendFragment.this.marketSpinner.setAdapter(CNXEntryActivity.getSdk().getMarketAdapter());
  	  
        MenuItem dividendItem = menu.findItem(AppIds.mkt_dividends_action_spinner_dividend);
        MarketDividendFragment.this.dividendSpinner = (Spinner) dividendItem.getActionView();
        MarketDividendFragment.this.dividendSpinner.setAdapter(CNXEntryActivity.getSdk().getPeriodAdapter());
          	  
        // Positions default to 0 when nothing has been saved yet.
        if (MarketDividendFragment.this.savedState != null)
        {
          MarketDividendFragment.this.marketSpinner.setSelection(MarketDividendFragment.this.savedState.getInt(MarketDividendFragment.this.marketSpinnerKey, 0));
          MarketDividendFragment.this.dividendSpinner.setSelection(MarketDividendFragment.this.savedState.getInt(MarketDividendFragment.this.dividendSpinnerKey, 0));
        }
        // listen for changes
        MarketDividendFragment.this.marketSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
        {
          @Override
          public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
          {
            /* user changed */
        	int selectedMarket = MarketMapper.getMarketId(MarketDividendFragment.this.marketSpinner.getSelectedItem().toString());
        	// The market is set on every selection, including the suppressed first one, so the
        	// manager follows the spinner even without a reload.
        	MarketDividendFragment.this.getDividendManager().setMarket(selectedMarket);  
        	
        	// onItemSelected runs on the main thread, where runOnUiThread runs the block at once,
        	// so the flag is checked before it is cleared below.
        	MarketDividendFragment.this.requireActivity().runOnUiThread(() ->
  	        {                       
  		      if (!MarketDividendFragment.this.suppressMarketReload)
  		      {
  		        /* update the data */
  			    MarketDividendFragment.this.reload();  	
  		      }
              MarketDividendFragment.this.getTableView().g();
            });      	  
          	// Clearing after the first event lets each later user selection reload.
          	MarketDividendFragment.this.suppressMarketReload = false;
          }

          @Override
          public void onNothingSelected(AdapterView<?> parent) {}
        });
        
        MarketDividendFragment.this.dividendSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
        {
          @Override
          public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
          {
            /* user changed */
        	MarketDividendFragment.this.getDividendManager().setDateFilter(MarketDividendFragment.this.dividendSpinner.getSelectedItem().toString());
            
            // Same ordering as the market spinner: the block runs at once, before the flag is
            // cleared.
            MarketDividendFragment.this.requireActivity().runOnUiThread(() ->
  	        {           	   
  		      if (!MarketDividendFragment.this.suppressDividendReload)
  		      {
  		        /* update the data */
  			    MarketDividendFragment.this.reload();
  		      }
              MarketDividendFragment.this.getTableView().g();
            });      	  
          	MarketDividendFragment.this.suppressDividendReload = false;
          }

          @Override
          public void onNothingSelected(AdapterView<?> parent) {}
        });
      }
      
      @Override
      public boolean onMenuItemSelected(@NonNull MenuItem menuItem)
      {
        // handle menu action
        if (menuItem.getItemId() == AppIds.mkt_dividends_action_refresh)
        {
          // Clears the manager's dividends and shows the loading bar; returning true marks the
          // item handled, while false leaves other items to other handlers.
          MarketDividendFragment.this.reload();
          return true;
        }
        return false;
      }
    };
    this.menuHost.addMenuProvider(this.menuProvider);
    return view;
  }

  /**
   * The platform calls this method when your fragment is no longer used. Override this
   * method in order to remove your MenuProvider from the MenuHost.
   */
  @Override
  public void onDestroyView()
  {
    super.onDestroyView();
    // Paired with addMenuProvider in onCreateView so a destroyed view leaves no menu behind; the
    // search term is static in TrainerManager and outlives this view, so it is reset here.
    this.menuHost.removeMenuProvider(this.menuProvider);
    TrainerManager.setSearchTerm("");
  }
  
  /**
  *  Prepare for view rendering 
  */
  @Override
  public void onHiddenChanged(boolean hidden)
  {
    super.onHiddenChanged(hidden);
    if (!hidden)
    {
      // Showing again re-adds the menu, whose onCreateMenu restores the positions saved below.
      this.menuHost.addMenuProvider(menuProvider);
      ((AppCompatActivity)this.getActivity()).getSupportActionBar().setTitle(ResourceIds.title_market_dividends);
    }
    else
    {
      // Needs the spinners, which exist only after onCreateMenu has run once.
      this.menuHost.removeMenuProvider(menuProvider);
      // save the current spinner selection
  	  this.savedState.putInt(this.marketSpinnerKey, this.marketSpinner.getSelectedItemPosition());
  	  this.savedState.putInt(this.dividendSpinnerKey, this.dividendSpinner.getSelectedItemPosition());
    }
  }
  
  @Override
  public void onPause()
  {
    super.onPause();
    // Dividends are enabled only while the fragment is resumed; the dialog listeners also toggle
    // this same setting.
    this.getDividendManager().setDividendsEnabled(false);
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
    this.getDividendManager().setDividendsEnabled(true);
  }
  
// ********************************* PROGRESS DISPLAY ************************************  
    
  Dialog getProgressDialog()
  {
    if (this.progressDialog == null)
    {
      // Takes its context from the fragment view, so it can only be built while that view exists.
      this.progressDialog = new Dialog(this.getView().getContext());
      
      this.progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      this.progressDialog.setContentView(LayoutIds.custom_progress_dialog);
      this.progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
      // Neither back nor outside touches close it; it is dismissed through
      // setProgressVisible(false).
      this.progressDialog.setCancelable(false);
      this.progressDialog.setCanceledOnTouchOutside(false);
    }
    return this.progressDialog;
  }
  
  public void setProgressVisible(final boolean visible)
  {
	// Posted so that callers on any thread can toggle it; show and dismiss run in posting order.
	handler.post(() ->
	{
    	if (visible)
    	{
          this.getProgressDialog().show();
    	}
        else
        {
          this.getProgressDialog().dismiss();
        }
	});    	
  }
    
// ********************************* TABLE RENDERING ************************************
  
  DividendHeaderFactory getHeaderAdapter()
  {
    if (this.headerAdapterHolder == null)
    {
      // Built for five columns, matching the table view's column count.
      this.headerAdapterHolder = new DividendHeaderFactory(this.getContext(), 5);
    }
    
    return this.headerAdapterHolder;
  }
  
  DividendMySortableTableView getTableView()
  {
    if (this.tableView == null)
    {
      // Looked up once and cached, so the configuration below runs only on the first call; it
      // needs the fragment view.
      this.tableView = this.getView().findViewById(AppIds.dividend_table_view);
      this.tableView.setColumnCount(5);
      this.tableView.setHeaderElevation(40);
      this.tableView.h(0, 4);
      this.tableView.h(1, 4);
      this.tableView.h(2, 5);
      this.tableView.h(3, 4);
      this.tableView.h(4, 4);
      this.tableView.m(0, this.getNameColumn());
      this.tableView.m(1, this.getYieldColumn());
      this.tableView.m(2, this.getExDateColumn());
      this.tableView.m(3, this.getPayDateColumn());
      this.tableView.m(4, this.getAmountColumn());
      this.tableView.setDataAdapter(this.getDataAdapter()); 
      // The anonymous listener casts each reported row object to DividendEntry and forwards it
      // with its index to onRowSelected.
      this.tableView.d(new e.a.a.g.a()
      {
        @Override
        public void a(int rowIndex, Object rowObject) 
        {
          DividendEntry entry = (DividendEntry) rowObject;
          MarketDividendFragment.this.onRowSelected(entry, rowIndex);
        }
      });    
    }
    return this.tableView;
  }
  
  /**
   * Only the first tap that reaches the chart waits behind the progress dialog.
   */
  private boolean firstTap = true;
  
  /**
  *  Row tapped - pass the clicked dividend to the Navigator 
  */
  private void onRowSelected(DividendEntry dividendEntry, int rowIndex)
  {  	
  	// Taps are ignored with a toast until the shared chart flag reports ready.
  	if (!MarketAlertsFragment.chartReady)
  	{
      Toast.makeText(this.getContext(), LocalizedStrings.chartLoadingText[LocalizedStrings.languageIndex], Toast.LENGTH_SHORT).show();	
      return;
  	}
  	
    if (dividendEntry == null)
    {
      return;
    }
        	
  	// Java evaluates arguments left to right, so buildRowsJson updates selectedRow before it is
  	// read here. Example: rows A, B, A, C with C tapped at 3 give the list [A, B, C] and index 2.
  	String script = JsCommands.loadNavigatorScript(this.buildRowsJson(rowIndex), this.selectedRow);
  	
    // Nothing is sent when the view model holds no bottom layout.
    if (this.viewModel.getBottomLayout().getValue() != null)
    {
      // Defaults to 2 when the view model holds no period; the same value is written back after
      // the script is sent.
      int period = 2;
      if (this.viewModel.getPeriod().getValue() != null)
      {
        period = this.viewModel.getPeriod().getValue().intValue();
      }

      ((LinearLayout)this.viewModel.getBottomLayout().getValue()).callOnClick(); // show

      // The first tap shows the progress dialog and sends the script after 1000 ms, then hides the
      // dialog; later taps send the script at once.
      if (this.firstTap)
      {
        this.firstTap = false;
        setProgressVisible(true);
      	this.handler.postDelayed(() ->
	    {
      	  this.viewModel.setScript(script);
      	  this.setProgressVisible(false);
	    }, 1000);
      }
      else
      {
        this.viewModel.setScript(script);
      }

      this.viewModel.setPeriod(period);
    }
  }
  
  /**
  * Builds the rows as a list of [ topic, "code", "title" ], skipping duplicate codes,
  * and stores the tapped row's index within that list.
  */
  private String buildRowsJson(int rowIndex)
  {  	
    // Each element is a three-item list. ArrayList.toString renders each one as [topic, "code",
    // "title"], with the code and title JSON-quoted and the topic inserted as plain text.
    ArrayList<Object> jsonContent = new ArrayList<Object>();
    List<DividendEntry> entries = this.getDataAdapter().c(); 
    
    // Codes already emitted, in output order, so indexOf gives a code's position in the output
    // list.
    ArrayList<String> checkedRows = new ArrayList<String>(); 
    
    int indexTracker = -1;  
    // Starts at the tapped table index and is corrected as duplicates are found.
    this.selectedRow = rowIndex; // temp save of row index        
    for(DividendEntry entry : entries)
    {
      indexTracker += 1;
      
      String counter = entry.counter.getCounterSymbol();
      
      if (checkedRows.contains(counter))
      {
    	// Example: rows A, B, A with the second A tapped at 2; A is at output index 0, so
    	// selectedRow becomes 0.
    	if (indexTracker == rowIndex) this.selectedRow = checkedRows.indexOf(counter); // tapped duplicate selects its first occurrence
    	else if (indexTracker < rowIndex) this.selectedRow -= 1; // skipped duplicates shift the tapped row up
      }
      else
      {
        checkedRows.add(counter);
      
        String topic = entry.counter.getMarketIdText();
        counter = JSONObject.quote(counter);  
        String title = JSONObject.quote(entry.counter.getCounterName());       
          
        // put it all together
        ArrayList<Object> jsonParams = new ArrayList<Object>();
            
        jsonParams.add(topic);
        jsonParams.add(counter);
        jsonParams.add(title);
          
        jsonContent.add(jsonParams);
      }
    }
    return jsonContent.toString();
  }
  
  
// ********************************* TABLE DATA MODEL ************************************      
  
  public void setupHeaderAdapter()
  {    
    // After the header factory is attached, refreshData clears the manager's dividends.
    this.getTableView().setHeaderAdapter(this.getHeaderAdapter());
    this.refreshData();
  }    
  
  /**
   * Each column comparator is created on first request and cached, so the table gets the same
   * instance from every call.
   */
  ValueComparator getExDateColumn()
  {
    if (this.exDateColumn == null)
    {
      this.exDateColumn = new ValueComparator();
    }
    return this.exDateColumn;
  }
  
  IndexComparator getPayDateColumn()
  {
    if (this.payDateColumn == null)
    {
      this.payDateColumn = new IndexComparator();
    }
    return this.payDateColumn;
  }
  
  CountComparator getNameColumn()
  {
    if (this.nameColumn == null)
    {
      this.nameColumn = new CountComparator();
    }
    return this.nameColumn;
  }
  
  ProgressBar getLoadingBar()
  {
    if (this.loadingBar == null)
    {
      // The first lookup forces the bar visible; requireView throws if the view is gone.
      this.loadingBar = this.requireView().findViewById(AppIds.dividend_loading_progress);
      this.loadingBar.setVisibility(View.VISIBLE);
    }
    return this.loadingBar;
  }  
  
  RankComparator getAmountColumn()
  {
    if (this.amountColumn == null)
    {
      this.amountColumn = new RankComparator();
    }
    return this.amountColumn;
  }
  
  TitleComparator getYieldColumn()
  {
    if (this.headerAdapter == null)
    {
      this.headerAdapter = new TitleComparator();
    }
    return this.headerAdapter;
  }  

  DividendDataAdapter getDataAdapter()
  {
    // Starts with an empty list that populateList fills; getContext is read on first use, so the
    // first call needs the fragment attached.
    if (this.dataAdapter == null)
    {
      // create data adapter with an empty list
      this.dataAdapter = new DividendDataAdapter(this.getContext(), new ArrayList<>());
    }
    return this.dataAdapter;
  }
  
  /**
  *  Prepares controls for rendering 
  *         
  */
  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    
    // Builds and configures the table before setupHeaderAdapter attaches the header factory to it.
    this.resetTable();
    
    this.setupHeaderAdapter();       
	// add listener to dismiss keyboard automatically
	CNXEntryActivity.setKeyboardDismissListener(view, this.requireContext());
    // Attach listener for filter change
    AppCompatEditText searchView = this.requireView().findViewById(AppIds.mkt_dividends_search_view);
    // Each edit stores the lowercased text as TrainerManager's static search term and clears the
    // manager's dividends. onTextChanged runs on the main thread, so the runOnUiThread block runs
    // at once.
    searchView.addTextChangedListener(new TextWatcher() 
    {
      @Override
      public void afterTextChanged(Editable editable) {}

      @Override
      public void beforeTextChanged(CharSequence cs, int start, int count, int after) {}

      @Override
      public void onTextChanged(CharSequence cs, int start, int before, int count) 
      {
        // user updated search
        TrainerManager.setSearchTerm(cs.toString().toLowerCase());
        // clear view first
        MarketDividendFragment.this.requireActivity().runOnUiThread(() ->
        {
          MarketDividendFragment.this.getDividendManager().clearDividends();
        });
      }
    });
  }  
  
  private void resetTable()
  {
	// The first call configures and caches the table view.
	this.getTableView();	 
	// reset the view
    this.getTableView().n(0, false);
    // The bar stays visible until showDividends hides it after the next result.
    this.setLoadingVisible(true);
  }    
}
