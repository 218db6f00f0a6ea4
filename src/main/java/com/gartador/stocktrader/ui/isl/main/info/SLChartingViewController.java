/*
 * Loads price history for one stock counter on a worker thread and feeds each row into a main
 * price chart, a bar chart and any added indicator plots, keeping all of them on the same
 * horizontal range. Touch input drives three modes: a long press turns on a price marker
 * (priceMode), a two-finger pinch zooms, and a one-finger drag slides the range; each change to
 * the main chart's bottom axis is copied to the bar chart and the indicator plots. The period
 * spinner sets reporttime, which picks the request: one day and one week are fetched on each load,
 * while longer periods are sliced from a single cached three-year download. After each redraw,
 * clearBackground followed by saveBackground takes fresh snapshots of the charts, and
 * setupChartImage posts that pair to the main thread. reloadData reads the counter stored by
 * updateInfoWithCounter, so that call is expected before the view is created.
 */
package com.gartador.stocktrader.ui.isl.main.info;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.gartador.stocktrader.ui.entity.StockCounter;
import com.gartador.stocktrader.ui.isl.Chart.Chart.BarChart;
import com.gartador.stocktrader.ui.isl.Chart.Chart.MainChart;
import com.gartador.stocktrader.ui.isl.Chart.GetData;
import com.gartador.stocktrader.ui.isl.Chart.SLChart;
import com.gartador.stocktrader.ui.isl.Chart.SLPlot;
import com.gartador.stocktrader.ui.isl.Chart.fType;
import com.gartador.stocktrader.ui.utils.PopupSpinner;
import com.gartador.stocktrader.user.MarketInfo;
import com.gartador.stocktrader.user.SLEnvironment;
import com.steema.teechart.DateTime;
import com.steema.teechart.Rectangle;

import app.core.db.LocalSettingsStore;
import app.ui.table.BaseFragment;
import app.core.WatchListItem;
import app.core.Trading;
import app.core.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sg.com.utrade.androidapp.R;

/**
 * Fragment that owns the chart views and listens for touches on the chart container (pview).
 */
public class SLChartingViewController extends BaseFragment implements View.OnTouchListener {

	/**
	 * Private copy of the counter made in updateInfoWithCounter; getSymbolCode and reloadData read
	 * its stock and exchange codes.
	 */
	private StockCounter entity;
	/**
	 * Once true, periods 2 to 6 reuse threeyearDataList without a new download; only construction
	 * sets it back to false.
	 */
	private boolean threeyearDataFlag = false;

	/**
	 * Static, so every instance of this fragment shares it; the technical settings are loaded only
	 * while techSettingProperty is still null.
	 */
	private static final GetData gd = new GetData();
	public MainChart mainChart;
	private BarChart barChart;
	private ViewGroup chartParentView, chartView;
	private SLChartMenu chartMenu;

	/**
	 * Plots keyed by name; closing a plot from its legend stores null under its key instead of
	 * removing it, which is why every loop over the values checks for null.
	 */
	private Map<String, SLPlot> plotDict;
	private Button clearButton;
	private ImageButton refreshButton;
	private ImageButton fullscreenButton;

	/**
	 * Rows of price data, each a HashMap with "Time", "Open Price", "High Price", "Low Price",
	 * "Last Price", "Volume" and optionally "Start"; an empty or null list means nothing to draw,
	 * and the touch and menu handlers return early.
	 */
	private List<Object> dataList;
	/**
	 * Slices of the three-year download, keyed by fType constant, as returned by
	 * gd.getThreeYearDataList.
	 */
	private SparseArray<List<Object>> threeyearDataList;
	/**
	 * Time of the last ACTION_DOWN in milliseconds; the long-press check (at least 200 ms) and the
	 * tap check (under 150 ms) both measure from it.
	 */
	private double startmoment;
	/**
	 * priceMode shows the price marker, multiMode is a pinch in progress, and fromLegendClose
	 * makes the next resizeAllPlot snapshot at once instead of posting setupChartImage.
	 */
	private boolean priceMode, multiMode, fromLegendClose;
	/**
	 * reporttime is the spinner index (0 is one day through 6 is three years); slidePixel is how
	 * many pixels a finger must move before a drag slides the chart.
	 */
	private int reporttime, slidePixel;
	private PopupSpinner mSLPopoverView;

	private ViewGroup parentView = null;
	private RelativeLayout pview = null;
	/**
	 * slideMode is a drag in progress; fullscreenMode is true while pview sits in the activity
	 * window instead of its own parent.
	 */
	private boolean slideMode, fullscreenMode;
	private Handler handler = null;

	/**
	 * Screen x of the last ACTION_DOWN, used to place the marker when the long press fires.
	 */
	private float mTempDownX = 0;
	private final Handler touchhandler = new Handler();

	/**
	 * Posted 200 ms after ACTION_DOWN; it turns on price mode only if the finger has not started a
	 * pinch or slide by then, and then draws the marker at the down position.
	 */
	private final Runnable onLongTouchRunnable = new Runnable() {

	    public void run(){
	        // ACTION_UP moves startmoment 10000 ms ahead, so if this runs after the finger is
	        // lifted the difference is negative and nothing happens.
	        if (DateTime.getNow().getTimeInMillis() - startmoment >= 200) {
	            if (!multiMode && !slideMode) {
	            	// Clears an earlier marker and its dimming before preparing a new one.
	            	if (priceMode) {
	            		resetMode();
	            		resetAlpha();
	            	}
	                mainChart.preparePriceMode();
		            barChart.preparePriceMode();
	            	for (SLPlot sl : plotDict.values()) {
	            		if (sl != null) {
	            			sl.chart.preparePriceMode();
	            		} //if
	            	}
	            	SetPriceMode(true);
	            	paint(mTempDownX);
	            } //if
	        } //if
	    } //run
	};
	
	/**
	 * The slidePixel of 3 here is replaced in onCreateView with a value based on screen width.
	 */
	public SLChartingViewController() {
		reporttime = 0;
		slidePixel = 3;
		startmoment = 0;
		fullscreenMode = false;
		threeyearDataFlag = false;
		parentView = null;
		pview = null;
		priceMode = multiMode = slideMode = false;
		handler = null;
		mTempDownX = 0;
	} //constructor
	
	
	/**
	 * The flag is always stored, but it reaches the charts only when data is loaded.
	 */
	private void SetPriceMode(boolean flag) {
		priceMode = flag;
		if (dataList == null || dataList.size() == 0) {
		} else {
			mainChart.SetPriceMode(flag);
			barChart.SetPriceMode(flag);
			for (SLPlot sl : plotDict.values()) {
				if (sl != null) {
					sl.chart.SetPriceMode(flag);
				} //if
			}
		} //if
	} //SetPriceMode
	
	/**
	 * Uses the symbol stored in LocalSettingsStore for this counter; when that is empty it appends
	 * the exchange's entry from the "chartexch" JSON resource to the stock code, and if the
	 * exchange has no entry (getString throws JSONException) it falls back to the bare stock code.
	 */
	private String getSymbolCode(StockCounter entity) {
		String symbolCode = LocalSettingsStore.getInstance().getCounterField(entity);
		if (symbolCode.isEmpty()) {
			try {
				JSONObject jsonObject = Utility.getInstance().readJsonObjectResource("chartexch");
				symbolCode = entity.getStockCode() + jsonObject.getString(entity.getExchCode());
			} catch (JSONException e) {
				e.printStackTrace();
				symbolCode = entity.getStockCode();
			}
		}
		return symbolCode;
	}
	
	
	/**
	 * Turns a screen x into a bottom-axis value and truncates it to an int, which every chart uses
	 * as the point to mark; only plots flagged as indicators are painted, as in clearBackground
	 * and saveBackground.
	 */
	private void paint(float x) {
		if (dataList.size() == 0) return;		
		
		int xCoord = (int) mainChart.chart.getAxes().getBottom().internalCalcPosPoint((int) x);
		
		mainChart.paint(xCoord);
		barChart.paint(xCoord);
		
		for (SLPlot pview : plotDict.values()) {
			if (pview != null && pview.setting.isIndicator)
				pview.paint(xCoord);
		}
	}

	/**
	 * Shown while at least one non-null plot remains in plotDict.
	 */
	private void updateClearButtonVisibility() {
		if (plotDict.values().stream().anyMatch(val -> val != null)) {
			clearButton.setVisibility(View.VISIBLE);
		} else{
			clearButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Plots whose setting is not an indicator are skipped, matching saveBackground.
	 */
	public void clearBackground() {
		mainChart.clearBackground();
		barChart.clearBackground();
		
		for (SLPlot pview : plotDict.values()) {
			if (pview != null && pview.setting.isIndicator) {
				pview.clearBackground();
			}
		}
	}

	/**
	 * Refills every chart from dataList in a fixed order: set the period format and clear old
	 * data, feed each row with its index, then set maxX to the row count and call setAfterData so
	 * each chart can finish.
	 */
	public void getData() {
		
		try {
			// Cleared before the empty check, so flags from the last load do not survive a load
			// with no rows.
			mainChart.XStartFlagList.clear();
			
			if ((dataList == null) || (dataList.size() == 0)) return;
			
			mainChart.setFormat(reporttime);
			barChart.setFormat(reporttime);
			mainChart.clearData();
			barChart.clearData();
			
			for (SLPlot sl : plotDict.values()) {
				if (sl != null) {
					sl.chart.setFormat(reporttime);
					sl.clearData();
				} //if
			}
			
			for (int i = 0; i < dataList.size(); i++) {
				// Values are parsed through toString, so a price stored as either a string or a
				// number parses; Volume must be a Long, or the cast throws and the catch below
				// runs.
				HashMap<String, Object>	m = (HashMap<String, Object>) dataList.get(i);
				Date date = (Date) m.get("Time");
				float open = Float.parseFloat(m.get("Open Price").toString());
				float high = Float.parseFloat(m.get("High Price").toString());
				float low = Float.parseFloat(m.get("Low Price").toString());
				float close = Float.parseFloat(m.get("Last Price").toString());
				Long volume = (Long) m.get("Volume");
				
				mainChart.getData(i, date, open, high, low, close, volume);
				barChart.getData(i, date, open, high, low, close, volume);
				
				for (SLPlot sl : plotDict.values()) {
					if (sl != null) {
						sl.getData( i, date, open, high, low, close, volume);
					} //if
				}
				
				// XDateMap maps each point index to its date, and XStartFlagList records the
				// indexes of rows that carry a "Start" key.
				mainChart.XDateMap.put(i, date);
				
				if (m.containsKey("Start")) {
					mainChart.XStartFlagList.add(i);
				}
			}
			
			// Example: 250 rows give maxX 250 on the main, bar and indicator charts.
			mainChart.maxX = barChart.maxX = dataList.size();
			
			mainChart.setAfterData();
			barChart.setAfterData();
			for (SLPlot sl : plotDict.values()) {
				if (sl != null) {
					sl.chart.maxX = dataList.size();
					sl.setAfterData();
				} //if
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A row that cannot be read leaves the charts incomplete, so the load is treated as
			// having no data.
			dataList = new ArrayList<Object>();
		} //try
	} //getData
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Layout inflated by the base fragment's onCreateView.
		layoutID = R.layout.chartview;
		
		View layout = super.onCreateView(inflater, container, savedInstanceState);
		
		dataList = new ArrayList<Object>();
		threeyearDataList = new SparseArray<List<Object>>();
		
		pview = (RelativeLayout) layout.findViewById(R.id.pview);
		pview.setOnTouchListener(this);

		Display display = ((WindowManager) WatchListItem.getInstance().getActivity().getSystemService(WatchListItem.getInstance().getActivity().WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics displaymetrics = new DisplayMetrics();
		display.getMetrics(displaymetrics);
		int width = displaymetrics.widthPixels;
		// Integer division steps the threshold per 360 pixels: a width of 1080 gives (1080/360)*3
		// = 9, 720 gives 6, and any width under 360 gives 0, so any movement counts as a slide.
		slidePixel = (width/360)*3 ;
		
		double ideal_width = 720;
		// Scale factor against a 720-pixel width; above 1 it is damped by (1 - (p - 1) * 0.2).
		// Example: 1080 gives p = 1.5 and then 0.9 * 1.5 = 1.35; 540 stays at 0.75.
		SLChart.screenPercentage = (double) width/ideal_width;
		SLChart.screenPercentage = SLChart.screenPercentage>1?(1-(SLChart.screenPercentage-1)*0.2f)*SLChart.screenPercentage : SLChart.screenPercentage;
		
		mainChart = new MainChart();
		barChart = new BarChart();
		
		chartParentView = (ViewGroup) layout.findViewById(R.id.linearLayoutChart);
		// Child 0 of chartParentView holds the charts and child 1 is the no-data view; reloadData
		// makes one of them visible.
		chartView = (ViewGroup) chartParentView.getChildAt(0);
		int time = 0;
		
		// Keeps the earlier period selection when the view is created again, since the spinner
		// field outlives the view.
		if (mSLPopoverView!=null){
			time = mSLPopoverView.getSelectedIndex();
		}
		
		// The order of these labels defines reporttime: 0 one day, 1 one week, 2 one month, 3
		// three months, 4 six months, 5 one year, 6 three years, matching the mapping in
		// reloadData.
		String [] texts = {
				getResources().getString(R.string.S_CD_1D),
				getResources().getString(R.string.S_CD_1W),
				getResources().getString(R.string.S_CD_1M),
				getResources().getString(R.string.S_CD_3M),
				getResources().getString(R.string.S_CD_6M),
				getResources().getString(R.string.S_CD_1Y),
				getResources().getString(R.string.S_CD_3Y)
				};
		
		mSLPopoverView = new PopupSpinner((ToggleButton)layout.findViewById(R.id.reporttime), texts,PopupSpinner.PopupDirection.Down, time);
		mSLPopoverView.setOnSelectListener(new PopupSpinner.OnSelectAction(){

			@Override
			public void DoAction(int position) {

				mSLPopoverView.dismissSelf();

				// Picking the current period again does nothing.
				if (position != reporttime) {
					mainChart.reporttime = reporttime=position;
					
					// Handler() binds to the current thread's looper, so hiding the menu and
					// reloading run on the UI thread after this callback returns.
					handler = new Handler() {
					    public void handleMessage(Message msg) {
					    	chartMenu.hide();
					    	
					        reloadData();
					    }
					};
					handler.sendEmptyMessage(0);
					
				}
			}
			
		});
			 
		//SL_Chart_Setting--Click
		View btn =  layout.findViewById(R.id.chartsetting);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// The technical menu opens only when data is loaded.
				if (dataList == null || dataList.size() == 0) return;
				chartMenu.updateTechMenu();
				chartMenu.popup();
				
			}
		});
		refreshButton = (ImageButton) layout.findViewById(R.id.refresh);
		
		refreshButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Hides the menu even when there is no data to reload.
				chartMenu.hide();
				
				if (dataList == null || dataList.size() == 0) return;
				
				reloadData();
				
			}
		});
		
		Button btn2 = (Button) layout.findViewById(R.id.fullscreen);
		btn2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// Takes pview out of its parent and adds it to the activity window at full size;
				// parentView is kept so onBackPressed can put it back.
				if (!fullscreenMode) {
					parentView = (ViewGroup) pview.getParent();
					parentView.removeView(pview);
					ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT);
					WatchListItem.getInstance().getActivity().getWindow().addContentView(pview,	params);
					fullscreenMode = true;
					// Leaves price mode and takes new snapshots at the new size.
					SetPriceMode(false);
					resetMode();
					clearBackground();
					saveBackground();
					btn2.setBackgroundResource(R.drawable.ico_minimize);
					updateClearButtonVisibility();

				} else {
					// In fullscreen the same button restores the normal layout.
					btn2.setBackgroundResource(R.drawable.ic_button_full_screen);
	            	onBackPressed();
				} //if
			}
		});
		
		
		clearButton = (Button) layout.findViewById(R.id.clear);
		clearButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Removes every plot and clears both plotDict and SLChartMenu.cacheClassType;
				// resizeAllPlot then lays out only the main and bar charts (weights 0.75 and
				// 0.25).
				clearButton.setVisibility(View.GONE);
				// Undoes the marker's dimming and rebuilds snapshots before the plots are removed.
				if (priceMode) {
					resetAlpha();
					setupChartImage();
				}
				
	        	for (SLPlot sl : plotDict.values()) {
	        		if (sl != null) {
	        			sl.remove();
	        		} //if
	        	}
	        	
	        	resetMode();
	        	plotDict.clear();
	        	SLChartMenu.cacheClassType.clear();
				resizeAllPlot();
			}
		});
		
		// Created before chartMenu, which is given this same map, so plots the menu adds appear
		// here.
		plotDict = new HashMap<String, SLPlot>();
		
		// loading the chart setting
		if (gd.techSettingProperty == null) {
			gd.loadTechSetting();
		}
		
		chartMenu = new SLChartMenu(WatchListItem.getInstance().getActivity(), this, plotDict, gd);
		chartMenu.updateTechMenu();
		
		// First load for the selected period.
		reloadData();
		
		return layout;
	} //onCreateView
	
	
	/**
	 * Leaves price mode at once, then 3000 ms later on the main thread rebuilds the snapshots,
	 * hides the spinner and shows each plot's close button again.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		showLoadingSpinner();
		super.onConfigurationChanged(newConfig);
		if (priceMode) {
    		resetMode();
    		resetAlpha();
		}
		
		Handler mHandler = new Handler();
		mHandler.postDelayed(new Runnable() {

		    @Override
		    public void run() {
		    	setupChartImage();
		    	hideLoadingSpinner();
				SLChart.leftMargin = 0;
		    	for (SLPlot sl : plotDict.values()) {
        			if (sl != null) {
        				sl.closeButton.setVisibility(View.VISIBLE);
        				sl.chart.resetPlotButtons();
        			} //if
		    	}
		    }
		}, 3000);
	}
	
	/**
	 * Expects fullscreen to have been entered: parentView is assigned only in the fullscreen click
	 * handler.
	 */
	public void onBackPressed() {
		ViewGroup parent = (ViewGroup) pview.getParent();
		// pview is removed only if it is a child of its current parent.
		for (int i=0;i<parent.getChildCount();i++) {
			View sl = parent.getChildAt(i);
			if (sl == pview) 
				parent.removeView(pview);
		} //for
		// restore the chart to the container it was taken from
		parentView.addView(pview);
		
		// Same reset as entering fullscreen: no marker, new snapshots at the restored size.
		SetPriceMode(false);
		resetMode();
		fullscreenMode = false;
		clearBackground();
		saveBackground();
		updateClearButtonVisibility();
	}

	@Override
	public void onResume() {
		super.onResume();

		// In fullscreen with any orientation other than landscape, clears the background 500 ms
		// later, provided the fragment is still visible.
		if ((fullscreenMode) && (WatchListItem.getInstance().getActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE))  {
			WatchListItem.getMainHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!isVisible()) return;
					clearBackground();
					updateClearButtonVisibility();
				}
			}, 500);
		}
	}
	
	/**
	 * dsX is the finger spread at the last pinch step (0 means no baseline yet); mLastTouchX is
	 * the bottom-axis value under the finger when the slide started; mlX is the screen x of the
	 * last slide step (0 means not started).
	 */
	private float dsX;
	private double mLastTouchX;
	private float mlX = 0;
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		// prevent the list view scrolling together
		v.getParent().requestDisallowInterceptTouchEvent(true);
		
		// While the menu is open every touch is consumed and the chart ignores it.
		if (chartMenu.isShowing()) {
			return true;
		}
		
		// Returning false with no data leaves the event to other handlers.
		if ((dataList == null) || (dataList.size() == 0) || (event == null)) return false;
		
		try {
			
			switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				
				if (event.getPointerCount() > 1) { // condition for a scale

					// The first pinch step drops price mode and its dimming.
					if (!multiMode) {
						SetPriceMode(false);
						multiMode = true;
						resetAlpha();
					}
					
					float pxMax;
                    float pxMin;
                    float pDiff;
                    float moveDist;
                    Rectangle tempR;
                    int left;
                    int right;
                    int top;
                    int bottom;
                    // Orders the two x values so pDiff is never negative.
                    if((event.getX(1) - event.getX(0)) > 0) {
                            pxMax = event.getX(1);
                            pxMin = event.getX(0);

                    }
                    else {
                            pxMax = event.getX(0);
                            pxMin = event.getX(1);

                    }
                    pDiff = pxMax - pxMin;

                    // The first step only records the spread; zooming starts on the next step.
                    if(dsX == 0.0f) {
                            dsX = pDiff;
                            return false;
                    }
                    // Growth of the spread since the last step.
                    moveDist = pDiff - dsX;
                    dsX = pDiff;

                    left = (int)mainChart.chart.getAxes().getBottom().calcXPosValue(mainChart.chart.getAxes().getBottom().getMinimum());
                    right = (int)mainChart.chart.getAxes().getBottom().calcXPosValue(mainChart.chart.getAxes().getBottom().getMaximum());
                    top = (int)mainChart.chart.getAxes().getLeft().calcYPosValue(mainChart.chart.getAxes().getLeft().getMaximum());
                    bottom = (int)mainChart.chart.getAxes().getLeft().calcYPosValue(mainChart.chart.getAxes().getLeft().getMinimum());            		
                    // Rectangle takes left, top, width and height; the width shrinks by moveDist,
                    // so spreading the fingers zooms in. Example: fingers going from 200 to 230
                    // pixels apart give moveDist 30, and a plot area W pixels wide zooms to its
                    // leftmost W - 30 pixels.
                    tempR = new Rectangle(left, top, right-left-(int)moveDist, bottom-top);
                          
                    mainChart.zoom(tempR);
                    
                    // Copies the main chart's new bottom range to the bar chart and indicator
                    // plots so they stay aligned.
                    barChart.setMinMax(mainChart.chart.getAxes().getBottom().getMinimum(),mainChart.chart.getAxes().getBottom().getMaximum());
                    for (SLPlot sl : plotDict.values()) {
                            if (sl != null && sl.setting.isIndicator) {
                                    sl.chart.setMinMax(mainChart.chart.getAxes().getBottom().getMinimum(), mainChart.chart.getAxes().getBottom().getMaximum());
                            } //if
                    }
                    
                    if (mainChart.currentSeriesIndex > 1) {
							mainChart.refreshSeries();
                    }
                    
                    mainChart.refreshLabel();
                    
				} else { // slide
					
					// In price mode a one-finger drag moves the marker instead of sliding.
					if (priceMode) {
						paint(event.getX());
						return false;
					} // if
					
					// The first move only records the start x.
					if (mlX == 0) {
						mlX = event.getX();
						return true;
					} //if
					
					// Slides only when the finger has moved more than slidePixel in either
					// direction since the last step. Example with slidePixel 9 and mlX 100: x =
					// 105 is ignored, x = 110 slides.
					if (((event.getX() - mlX) > slidePixel) || ((event.getX()-mlX) < -slidePixel)) {
						
						slideMode = true;
						
						// mLastTouchX is set on ACTION_DOWN; 0 means it was reset, so the last
						// step's position is used.
						if (mLastTouchX == 0) {
							mLastTouchX = mainChart.chart.getAxes().getBottom()
									.internalCalcPosPoint((int) mlX);
						} //if
						
						double currentX = mainChart.chart.getAxes().getBottom()
								.internalCalcPosPoint((int) event.getX());
						double currentY = mainChart.chart.getAxes()
								.getLeft().internalCalcPosPoint(
										(int) event.getY());
						
						double deltaX = currentX - mLastTouchX;
						double minX = mainChart.chart.getAxes().getBottom()
								.getMinimum();
						double maxX = mainChart.chart.getAxes().getBottom()
								.getMaximum();

						// Shifts the range against the finger: a drag to the right (positive
						// deltaX) moves the view to lower values. Example: range 20..80 with
						// deltaX 5 becomes 15..75.
						minX -= deltaX;
						maxX -= deltaX;
						
						mainChart.setMinMax(minX, maxX);
						barChart.setMinMax(minX, maxX);
							
						for (SLPlot sl : plotDict.values()) {
							if (sl != null && sl.setting.isIndicator) {
								sl.chart.setMinMax(minX, maxX);
							} //if
						}
						
						mainChart.refreshLabel();
						
						// The next threshold check measures from here.
						mlX = event.getX();
						
					} // if
				} //if event
				
				break;
				
			case MotionEvent.ACTION_DOWN:
				
				// The long-press check is scheduled only when the marker is not already on.
				if (!priceMode) {
					touchhandler.postDelayed(onLongTouchRunnable, 200);
				} //if
				startmoment = DateTime.getNow().getTimeInMillis();
				mLastTouchX = mainChart.chart.getAxes().getBottom().internalCalcPosPoint((int) event.getX());
				mTempDownX = event.getX();
				break;
				
			// Ends the gesture: clears pinch and slide state; a lift within 150 ms of the press
			// counts as a tap and clears the marker.
			case MotionEvent.ACTION_UP:

				dsX = 0;
				mLastTouchX = 0;
				mlX = 0;
				
				if (priceMode) clearButton.setVisibility(View.VISIBLE);
				
				// click action
				if (DateTime.getNow().getTimeInMillis() - startmoment < 150) {

					if (priceMode) {
		        		resetAlpha();
		        		setupChartImage();
						touchhandler.removeCallbacks(onLongTouchRunnable);
					} //if
					
					resetMode();
					updateClearButtonVisibility();
				}
				
				// After a pinch or slide the snapshots are rebuilt from the new range.
				if (multiMode || slideMode) {
					multiMode = false;
					slideMode = false;
					setupChartImage();
				}
				
				startmoment = DateTime.getNow().getTimeInMillis() + 10000;
				
				// Lets the parent intercept touches again once the finger is up.
				v.getParent().requestDisallowInterceptTouchEvent(false);
				
				break;
				
			// Cancels any pending long press and clears all gesture state.
			case MotionEvent.ACTION_CANCEL: // triggered when scrolling
				touchhandler.removeCallbacks(onLongTouchRunnable);
				dsX = 0;
				mLastTouchX = 0;
				mlX = 0;
				multiMode = false;
				slideMode = false;
				
				// click action
				if (DateTime.getNow().getTimeInMillis() - startmoment < 150) {
					SetPriceMode(false);
					updateClearButtonVisibility();
				}
				
				if (priceMode) clearButton.setVisibility(View.VISIBLE);
				
				break;
			} // switch
		} catch (Exception e) {
			return true;
		} // try
		
		return false;
	}// onTouch
	
	
	/**
	 * Fetches and parses on the worker thread, then redraws on the main thread; while data loads
	 * the spinner is shown.
	 */
	public void reloadData() {

			showLoadingSpinner();
			
            if (priceMode) {
            	resetMode();
            	resetAlpha();
            }
            
            WatchListItem.getWorkerHandler().post(new Runnable() {
                @Override
                public void run() {
                	String data;
                    // The quote mode comes from the user's market info for this exchange; if that
                    // lookup throws, for example when the exchange has no entry, the request uses
                    // the delayed mode.
                    if (reporttime== 0) {
                            int ft = fType.OneDay;
                            try {
                               data = gd.get(getSymbolCode(entity), ft, ((MarketInfo)SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().get(entity.getExchCode())).getPriceMode().getValue());
                            } catch(Exception ex){
                               data = gd.get(getSymbolCode(entity), ft, Trading.QuoteMode.Delay.getValue());
                            } //try catch
                            dataList = gd.parseData(data, ft);
                    } else if (reporttime==1) {
                        int ft = fType.OneWeek;
                         try {
                             data =gd.get(getSymbolCode(entity), ft, ((MarketInfo) SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().get(entity.getExchCode())).getPriceMode().getValue());
                         }catch(Exception ex){
                             data =gd.get(getSymbolCode(entity), ft, Trading.QuoteMode.Delay.getValue());
                         } //try catch
                            dataList = gd.parseData(data, ft);
                    } else {
                            // The three-year data is downloaded only when nothing is cached yet;
                            // later periods 2 to 6 are read from the same download.
                            if ((!threeyearDataFlag) || (threeyearDataList == null) || (threeyearDataList.size() == 0)) {
                                    int ft = fType.ThreeYear;
                                     try {
                                         data =gd.get(getSymbolCode(entity), ft, ((MarketInfo)SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().get(entity.getExchCode())).getPriceMode().getValue());
                                     }catch(Exception ex){
                                         data =gd.get(getSymbolCode(entity), ft, Trading.QuoteMode.Delay.getValue());
                                     } //try catch
                                    dataList = gd.parseData(data, ft);
                                    threeyearDataList = gd.getThreeYearDataList(dataList);
                                    threeyearDataFlag = true;
                            } //if
                            // Maps spinner index to slice key: 2 one month, 3 three months, 4 six
                            // months, 5 one year, 6 three years; any other value gives -1, which
                            // SparseArray.get answers with null, so the no-data view is shown.
                            int ft = ((reporttime==2)?fType.OneMonth: (reporttime==3?fType.ThreeMonth: (reporttime==4?fType.SixMonth: (reporttime==5?fType.OneYear: (reporttime==6?fType.ThreeYear:-1)))));
                            dataList = threeyearDataList.get(Integer.valueOf(ft));
                    } //if
                    
                    WatchListItem.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                                // refresh UI
                				
                                if (reporttime > 1) {
            	        			// Refresh is hidden for periods 2 and up, which read from the
            	        			// cache while threeyearDataFlag is true.
            	        			refreshButton.setVisibility(View.INVISIBLE);
            	        		}else{
            	        			refreshButton.setVisibility(View.VISIBLE);
            	        		} //if
        	        			
                                // Plots take the new rows before getData fills the charts.
                                if (dataList != null){
                                	for (SLPlot sl : plotDict.values()) {
                                        if (sl != null) {                         
                                            sl.setupData(dataList);
                                            
                                        }
                                	}
                        		}
                                
                				getData();
                                resetMode();
                                
                                // getData may have replaced dataList with an empty list, so
                                // emptiness is checked after it.
                                if ((dataList == null) || (dataList.size() == 0)) {
                                	chartParentView.getChildAt(0).setVisibility(View.INVISIBLE);
                                	chartParentView.getChildAt(1).setVisibility(View.VISIBLE);
                                } else {
                        			resizeAllPlot();
                        			chartParentView.getChildAt(0).setVisibility(View.VISIBLE);
                        			chartParentView.getChildAt(1).setVisibility(View.INVISIBLE);
                                }
                                
                                // Shows the close buttons and clear button 100 ms later, after the
                                // posted layout from resizeAllPlot.
                                WatchListItem.getMainHandler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {                                        
                                    		updateClearButtonVisibility();
                                    		SLChart.leftMargin = 0;
                                    		for (SLPlot sl : plotDict.values()) {
                                    			if (sl != null) {
                                    				sl.closeButton.setVisibility(View.VISIBLE);
                                    				sl.chart.resetPlotButtons();
                                    			} //if
                                    		}
                                    }
                                },100);
                                setupChartImage();
								hideLoadingSpinner();
                        }
                    });
                }
            });
			
	}// reloadData
	
	/**
	 * Resets the background on every non-null plot, not only on indicators.
	 */
	public void resetAlpha() {
		mainChart.resetBackground();
		barChart.resetBackground();
		for (SLPlot sl : plotDict.values()) {
			if (sl != null) {
				sl.chart.resetBackground();
			} //if
		}
	}//resetAlpha
	
	/**
	 * Ends by turning price mode off on every chart.
	 */
	public void resetMode() {
		mainChart.refreshSeries();
		barChart.resetMode();
		for (SLPlot sl : plotDict.values()) {
			if (sl != null) {
				sl.resetMode();
			} //if
		}

		SetPriceMode(false);
	}// resetMode
	
	/**
	 * Sets SLChart.leftMargin from the pixel where the main chart's bottom axis begins, then
	 * rebuilds chartView on the main thread: main chart, bar chart, then each indicator plot, each
	 * weighted by share of height.
	 */
	public void resizeAllPlot() {

		SLChart.leftMargin = (int) mainChart.chart.getAxes().getBottom().calcXPosValue(mainChart.chart.getAxes().getBottom().getMinimum());
		
		WatchListItem.getMainHandler().post(new Runnable() {
            
			@Override
            public void run() {
                    chartView.removeAllViews();
                    
                    List<Float> weightHeight = new ArrayList<Float>();
                    int childCount = 0;
                    
                    for (Map.Entry entity : plotDict.entrySet()) {
                    	if (entity.getValue() != null) {
                    		((SLPlot)entity.getValue()).closeButton.setOnClickListener(new View.OnClickListener() {
                    			@Override
                    			public void onClick(View v) {
                    				SLChartMenu.cacheClassType.remove(entity.getKey());
                                	SetPriceMode(false);
                                	((SLPlot)entity.getValue()).remove();
                                	plotDict.put((String) entity.getKey(),null);
                                	updateClearButtonVisibility();
                                	fromLegendClose = true;
                                	resizeAllPlot();
                    			}
                    		});
                    	}
						if ((entity.getValue() != null) && (((SLPlot)entity.getValue()).setting.isIndicator))
							childCount++;	
                    }
                    
                    // With no indicators the main and bar charts get 0.75 and 0.25; with n
                    // indicators they get 0.5 and 0.125 and each indicator gets 0.375 / n.
                    // Example: three indicators get 0.125 each, so all weights add up to 1.
                    if (childCount == 0) {
                    	weightHeight.add((float) 0.75);
                    	weightHeight.add((float) 0.25);
                    }
                    else{
                    	weightHeight.add((float) 0.5);
                        weightHeight.add((float) 0.125);
                        
                   		float indicatorWeight = (float) 0.375; 
                   		for (int i = 0; i < childCount; i++) {	                   		
                            weightHeight.add(indicatorWeight/childCount);
                    	}
                    }
                    
                    chartView.addView(mainChart.layout);
                    chartView.addView(barChart.layout);

                    LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) mainChart.layout.getLayoutParams();
                    param.weight = (float) weightHeight.get(0);
                    mainChart.layout.setLayoutParams(param);
                    param = (LinearLayout.LayoutParams) barChart.layout.getLayoutParams();
                    param.weight = (float) weightHeight.get(1);
                    barChart.layout.setLayoutParams(param);

					mainChart.sortPlot();
                    for (SLPlot sl : plotDict.values()) {
                            if (sl != null) {
                            	sl.resetButton();
                                if (sl.setting.isIndicator) {
	                                param = (LinearLayout.LayoutParams) sl.chart.layout.getLayoutParams();
	                                // Every indicator weight in the list is the same, so index 2
	                                // serves all of them.
	                                param.weight = (float) weightHeight.get(2);
	                                sl.chart.layout.setLayoutParams(param);
	                                chartView.addView(sl.chart.layout);                            	                              
                                }
                            } //if
                    } //for
                    mainChart.resetPlotButtons();
                    // reset plot
        			resetMode();
        			resetAlpha();
        			// After a legend close the snapshots are taken now; otherwise setupChartImage
        			// posts them.
        			if (fromLegendClose) {
            			clearBackground();
            			saveBackground();
        				fromLegendClose = false;
        			} else
        				setupChartImage();
            }
        });
		
	}// resizeAllPlot
	
	/**
	 * Only indicator plots are saved, matching clearBackground.
	 */
	public void saveBackground() {
		mainChart.saveBackground();
		barChart.saveBackground();
		for (SLPlot sl : plotDict.values()) {
			if (sl != null && sl.setting.isIndicator) {
				sl.saveBackground();
			} //if
		}
	}//saveBackground
	
	/**
	 * Posted so it runs after runnables posted earlier to the same handler, such as the layout
	 * from resizeAllPlot.
	 */
	public void setupChartImage() {
		WatchListItem.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
        		clearBackground();
        		saveBackground();
            }
		});
	}//setupChartImage
	
	/**
	 * currentSeriesIndex is static on MainChart, so the value applies to every MainChart;
	 * resetMode then redraws with it.
	 */
	public void receiveHandler(int currentSeriesIndex) {
		MainChart.currentSeriesIndex = currentSeriesIndex;
		resetMode();
	}
	
	/**
	 * Stores a copy of the given counter; null gives an empty StockCounter.
	 */
	public void updateInfoWithCounter(StockCounter entity) {
		
		if (entity == null) {
			this.entity = new StockCounter();
		} else {
			this.entity = new StockCounter(entity);
		} //if
	} //updateInfoWithCounter
	
} // SLChartingViewController
