/*
 * Provides a counter search box whose typed text queries the cached counter table, limited to the
 * selected exchanges, and lists the rows in a popup grouped under exchange headers. setup or
 * setupWithWidth must run first, because they create the field, result view, adapter and
 * listeners. Each text change reruns refreshResults, which rebuilds displayLabels and
 * headerPositions, the two lists read by the adapter and the scroll listener. updatePopup then
 * shows the popup for non-empty text and dismisses it for empty text. A synchronized static
 * registry records controllers whose popup has been shown, so dismissAll can close them all at
 * once.
 */
package com.gartador.stocktrader.ui.isl.Search;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.gartador.stocktrader.user.SLEnvironment;

import app.core.Utility;
import app.core.db.DBController;

import java.util.ArrayList;
import java.util.Iterator;

import sg.com.utrade.androidapp.R;

public class SLSearchCounterController extends LinearLayout implements PopupWindow.OnDismissListener {
	
    public enum CounterPopupDirection {
        Down,
        Right
    }
	
    public interface CounterSelectListener {
        public void getValue(String value);
    }
	
    /**
     * Controllers whose popup has been shown. It is created on the first register and dropped by
     * clearRegistry, and all access goes through the synchronized static methods.
     */
    private static ArrayList<SLSearchCounterController> instances;

	private Context context;
	public PopupWindow popupWindow;

	private ExchangeSelectorView resultView;
	private ExchangeItemAdapter resultAdapter;
	
	private EditText searchField;
	private RelativeLayout popupContainer;
	
	private CounterPopupDirection popupDirection;
	
    /**
     * When true, the popup is as wide as its content, with a 20 px right margin when opening Down;
     * otherwise it matches the field's width.
     */
    private boolean fullWidth;
	
	/**
	 * Exchanges the query is limited to and ranked by, in this order. It starts as a copy of the
	 * user's exchange codes and is replaced whenever the selector reports a new choice.
	 */
	private ArrayList<String> exchangeCodes;
	
    /**
     * Flat list shown by the adapter: each exchange header label followed by its counter rows.
     * headerPositions holds the indices of the headers within it.
     */
    ArrayList<String> displayLabels = new ArrayList<String>();
    ArrayList<Integer> headerPositions = new ArrayList<Integer>();
    
    
    public SLSearchCounterController(Context context, AttributeSet attrs) {
        super(context, attrs);
        setContext(context);
    }
    
    private void setContext(Context context) {
        this.context = context;
        this.setOrientation(HORIZONTAL);
    }

    /**
     * Adds the controller once; registering one that is already listed has no effect.
     */
    public static synchronized void register(SLSearchCounterController controller) {
        if(instances == null)
            instances = new ArrayList<SLSearchCounterController>();

        if(!instances.contains(controller))
            instances.add(controller);
    }
    
    /**
     * Every display re-registers, so dismissAll can reach this popup. The popup fills the screen,
     * and the result view is placed by the margins from updatePopup.
     */
    private void showPopup() {
        resultView.setVisibility(View.VISIBLE);
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popupWindow.showAtLocation(searchField, Gravity.NO_GRAVITY, 0, 0);
        register(this);
    }
    
    public static synchronized void unregister(SLSearchCounterController controller) {
        if(instances != null && instances.contains(controller)) {
            instances.remove(controller);
        }
    }
    
    /**
     * Dismisses each registered popup and empties the registry as it goes. Only controllers that
     * reached showPopup are listed, so each one has a popup.
     */
    public static synchronized void dismissAll() {
        if(instances != null) {
            Iterator<SLSearchCounterController> iter = instances.iterator();
            while (iter.hasNext()) {
                SLSearchCounterController controller = iter.next();
                controller.popupWindow.dismiss();
                iter.remove();
            }
        }
    }
    
    
    /**
     * Drops the list itself; the next register starts a new one.
     */
    public static synchronized void clearRegistry() {
        if(instances != null) {
            instances = null;
        }
    }
    
    public String getText() {
        return searchField.getText().toString();
    }
    
    
    /**
     * Must be called once before use, and returns at once without a context. It builds the
     * selector view at default width, loads the exchange codes, adds the field, and wires text,
     * focus, touch, click, scroll and selection handling.
     */
    public void setup(CounterPopupDirection direction, final CounterSelectListener cb) {
        
        if(context == null)
            return;
        
        fullWidth = false;
        
        resultView = new ExchangeSelectorView(context);
        
        resultView.setOnSelectListener(new ExchangeSelectorView.ExchangeSelectListener(){

            @Override
            public void onSelect(ArrayList<String> selectedExchanges) {
                // Choosing exchanges replaces the filter list and reruns the query for the current
                // text.
                exchangeCodes = selectedExchanges;
                refreshResults();
            }});
        
        popupDirection =direction;
        exchangeCodes = new ArrayList<String>(SLEnvironment.getInstance().getUserSettings().getExchangeCodes());
        
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        searchField = (EditText) inflater.inflate(R.layout.edit_text, this, false);
        addView(searchField);
        popupContainer = new RelativeLayout(context);
        searchField.addTextChangedListener(textWatcher);
        searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(!hasFocus) {
                        InputMethodManager inputManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
                    }
                }
        });

        searchField.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Restores the touch focusability that setText turns off, then lets the touch pass
                // on.
                searchField.setFocusableInTouchMode(true);
                return false;
            }
        });

        popupContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The container covers the screen, so this is a tap outside the list. The popup
                // closes unless getSelectExchangeState reports true, and the keyboard is hidden
                // either way.
                if(!resultView.getSelectExchangeState())
                    dismissPopup();
                
                InputMethodManager imm = (InputMethodManager) SLSearchCounterController.this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
            }
        });
        resultView.getListView().setOnScrollListener(new AbsListView.OnScrollListener(){

            @Override
            public void onScroll(AbsListView view, int firstVisibileItem,
                    int visibleItemCount, int totalItemCount) {
                // Walks the header indices from last to first and shows the label of the last
                // header at or before the first visible row. With headers at 0 and 5 and row 7 on
                // top, the label at index 5 is shown.
                for(int i = headerPositions.size()-1; i >= 0; i--) {
                    if(firstVisibileItem >= headerPositions.get(i)) {
                        resultView.setCurrentCounter(displayLabels.get(headerPositions.get(i)));
                        break;
                    }
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState){
            }});
        
        resultAdapter = new ExchangeItemAdapter(headerPositions, displayLabels, cb);
        resultView.getListView().setAdapter(resultAdapter);
        resultView.getListView().setOnTouchListener(new OnTouchListener() {
                
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                resultView.getSelectExchangeState();
                return false;
            }
        });
    }
    
    /**
     * Same wiring as setup, except that the selector view and the popup width follow
     * userFullWidth.
     */
    public void setupWithWidth(CounterPopupDirection direction, final CounterSelectListener cb, boolean userFullWidth) {
        
        if(context == null)
            return;
        
        fullWidth = userFullWidth;
        
        resultView = new ExchangeSelectorView(context, userFullWidth);
        
        resultView.setOnSelectListener(new ExchangeSelectorView.ExchangeSelectListener(){

            @Override
            public void onSelect(ArrayList<String> selectedExchanges) {
                exchangeCodes = selectedExchanges;
                refreshResults();
            }});
        
        popupDirection =direction;
        exchangeCodes = new ArrayList<String>(SLEnvironment.getInstance().getUserSettings().getExchangeCodes());
        
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        searchField = (EditText) inflater.inflate(R.layout.edit_text, this, false);
        addView(searchField);
        popupContainer = new RelativeLayout(context);
        searchField.addTextChangedListener(textWatcher);
        searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(!hasFocus) {
                        InputMethodManager inputManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
                    }
                }
        });

        searchField.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                searchField.setFocusableInTouchMode(true);
                return false;
            }
        });

        popupContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!resultView.getSelectExchangeState())
                    dismissPopup();
                
                InputMethodManager imm = (InputMethodManager) SLSearchCounterController.this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
            }
        });
        resultView.getListView().setOnScrollListener(new AbsListView.OnScrollListener(){

            @Override
            public void onScroll(AbsListView view, int firstVisibileItem,
                    int visibleItemCount, int totalItemCount) {
                for(int i = headerPositions.size()-1; i >= 0; i--) {
                    if(firstVisibileItem >= headerPositions.get(i)) {
                        resultView.setCurrentCounter(displayLabels.get(headerPositions.get(i)));
                        break;
                    }
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState){
            }});
        
        resultAdapter = new ExchangeItemAdapter(headerPositions, displayLabels, cb);
        resultView.getListView().setAdapter(resultAdapter);
        resultView.getListView().setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                resultView.getSelectExchangeState();
                return false;
            }
        });
    }

    public void setHintText(int value) {
        searchField.setHint(value);
    }

	/**
	 * Unregisters even when nothing is showing. Clearing the text after dismissing fires the
	 * watcher, so refreshResults runs on empty text and empties both lists.
	 */
	public boolean dismissPopup() {
        unregister(this);
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
			searchField.getText().clear();
			return true;
		}
		return false;
	}
	
	private TextWatcher textWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			refreshResults();
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		
		@Override
		public void afterTextChanged(Editable s) {}
	};
	
	/**
	 * Rebuilds the flat list from the cache database. For non-empty text it selects counters of
	 * the chosen exchanges whose code starts with the text or whose name starts with it, or, from
	 * two characters on, contains it. Rows are ordered as built below and grouped under one header
	 * per exchange. Empty text leaves both lists empty. The adapter is updated and the popup is
	 * shown or hidden in every case.
	 */
	public void refreshResults() {

        displayLabels.clear();
        headerPositions.clear();
        
        String curExchange = "";
        // rank by the order of the selected exchanges, then by exact and prefix matches
        String sql_ordering = " CASE exchange_code ";
        String str_exchangecodes = "";
        // Each code is quoted into the IN list and given its rank in the CASE. For codes X and Y
        // this yields 'X','Y' and CASE exchange_code WHEN 'X' THEN 0 WHEN 'Y' THEN 1, which is
        // closed below with ELSE 2 END.
        for(int i = 0; i < exchangeCodes.size(); i++) {
            str_exchangecodes += "'" + exchangeCodes.get(i) + "'" + (i == exchangeCodes.size()-1 ? "" : ",");
            sql_ordering += "WHEN '" + exchangeCodes.get(i) + "' THEN " + i + " ";
        }

        
		if (searchField.getText().length() > 0) {
            String searchText = searchField.getText().toString();
            // In SQL LIKE the doubled % acts as a single wildcard, so "ab" becomes a prefix
            // pattern.
            String likePrefix = searchText + "%%";
            sql_ordering += "ELSE " + exchangeCodes.size() + " END, " + 
                    "counter_code=? DESC, " +
                    "counter_name=? DESC, " +
                    "counter_code LIKE ? DESC, " +
                    "counter_name LIKE ? DESC, " +
                    "counter_name";

            String sql_query = null;
            String[] sql_args = null;
            
			if(searchText.length() == 1) {
	            sql_query = "Select * FROM counter " + 
	                        "WHERE (counter_code LIKE ? OR counter_name LIKE ?) " + 
	                        "AND exchange_code in (" + str_exchangecodes + ") " +
	                        "order by " + sql_ordering;
                // Arguments follow the placeholders in order: two for the WHERE clause, then exact
                // code, exact name, code prefix and name prefix for the ordering, six in all.
                sql_args = new String[] {likePrefix, likePrefix, searchText, searchText, likePrefix, likePrefix};
            } else {
                sql_query = "Select * FROM counter " +
                        "WHERE (counter_code LIKE ? OR counter_name LIKE ? " +
                        "OR  counter_name LIKE ?) " +
                        "AND exchange_code in (" + str_exchangecodes + ") " +
                        "order by " + sql_ordering;
                // Longer text adds a name-contains pattern as the third WHERE argument, giving
                // seven arguments.
                sql_args = new String[] {likePrefix, likePrefix, "%%" + searchText + "%%", searchText, searchText, likePrefix, likePrefix};
            }
            
            SQLiteDatabase db = DBController.getInstance().getCacheDatabase();
            
            Cursor cs = db.rawQuery(sql_query, sql_args);

            // Keeps up to 20 rows per exchange when several exchanges are selected, and 100 when
            // only one is.
            int limit = (exchangeCodes.size() > 1) ? 20 : 100;

            if(cs.moveToFirst()) {
                int headerCounter = 0;
                int counterCount = 0;
                do {
                    // Column 0 is the exchange. Each exchange gets its own rank in the ordering,
                    // so its rows come together, and a change of value starts a new header at the
                    // current list size. For one exchange X with two rows, the labels become
                    // header X and the two rows, and headerPositions is [0].
                    if(!curExchange.equals(cs.getString(0))) {
                        headerPositions.add(headerCounter);
                        curExchange = cs.getString(0);
                        displayLabels.add(cs.getString(0));
                        headerCounter++;
                        counterCount = 0;
                    }
                    // Rows beyond the limit are skipped but still read, and headerCounter stays
                    // equal to the list size.
                    if(counterCount < limit) {
                        // Each row label is column 2, a newline, then column 1 and the exchange
                        // joined by a colon.
                        displayLabels.add(cs.getString(2) + "\n" + cs.getString(1) + ":" + cs.getString(0));
                        headerCounter++;
                        counterCount++;
                    }
                } while (cs.moveToNext());
            }
            cs.close();
		} 
        
		resultAdapter.updateItems(headerPositions, displayLabels);
		updatePopup();
	}
	
	public void resetResultView() {
        // Only refreshes the selector's button labels; the results are left as they are.
        resultView.refreshButtonLabels();
	}

    public void focusField() {
        Utility.getInstance().focusAndShowKeyboard(searchField);
    }

    @Override
    public void onDismiss() {
        // Reopens the popup once and detaches itself, so a later dismissal stays closed.
        showPopup();
        popupWindow.setOnDismissListener(null);
    }
	
	/**
	 * Dismisses the popup for empty text. Otherwise it creates the popup once and re-places the
	 * result view on every call from the field's current window position. The view goes 10 px
	 * below the field or 10 px to its right, less the status bar height. For example, a field at
	 * (0, 200) that is 50 high, with a 25 px status bar, opens Down with a top margin of 235.
	 */
	public void updatePopup() {
		

		if (searchField.getText().toString().length() == 0) {
			if(popupWindow != null) {
                popupWindow.dismiss();
            }
		} else {
            if (popupWindow == null)
                popupWindow = new PopupWindow(popupContainer, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

			RelativeLayout.LayoutParams param;
			if(fullWidth) {
			    param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			} else {
			    param = new RelativeLayout.LayoutParams(searchField.getWidth(), LayoutParams.MATCH_PARENT);
			}
			
			// The view is removed first because it is added again with new margins, and a view can
			// have only one parent.
			if(popupContainer != null)
                popupContainer.removeView(resultView);
			
			final int[] location = new int[2];
			searchField.getLocationInWindow(location);
			if (popupDirection == CounterPopupDirection.Down) {
				param.leftMargin = location[0];
				param.topMargin = location[1] + searchField.getHeight() + 10 - Utility.getInstance().getStatusBarHeight();
				param.rightMargin = (fullWidth)? 20 : 0;
			} else {
				param.leftMargin = location[0] + searchField.getWidth() + 10;
				param.topMargin = location[1] - Utility.getInstance().getStatusBarHeight();
			}
			popupContainer.addView(resultView, param);
            resultView.refreshButtonLabels();
            showPopup();
		}
	}
	
	/**
	 * Sets the text without triggering a query, and makes the field unfocusable until the next
	 * touch restores it.
	 */
	public void setText(String str) {
		searchField.removeTextChangedListener(textWatcher);
		searchField.setText(str);
		searchField.addTextChangedListener(textWatcher);
        searchField.setFocusable(false);
	}
	
}
