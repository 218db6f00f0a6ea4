/*
 * Builds a chart panel: a RelativeLayout holding a flat, transparent TeeChart TChart that the user
 * cannot pan, plus one legend TextView for each plot that registers in plotList. Plots add their
 * series to the shared TChart and remove them through remove. initSeries must run before
 * SetPriceMode, clearData or SLPlot.clearData, because it creates the crosshair lines, their
 * labels and the marker point. Price mode uses a snapshot. saveBackground copies the drawing
 * cache, preparePriceMode shows that copy as the background and hides every series, and resetMode
 * and clearBackground undo this.
 */
package com.gartador.stocktrader.ui.isl.Chart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.steema.teechart.BevelStyle;
import com.steema.teechart.ScrollMode;
import com.steema.teechart.TChart;
import com.steema.teechart.Zoom;
import com.steema.teechart.drawing.Color;
import com.steema.teechart.styles.Line;
import com.steema.teechart.styles.PointerStyle;
import com.steema.teechart.styles.Points;
import com.steema.teechart.styles.Series;
import com.steema.teechart.tools.Annotation;

import app.core.WatchListItem;

import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import sg.com.utrade.androidapp.R;

public class SLChart {
	public TChart 																chart;
	public RelativeLayout 				  										layout;
	/**
	 * Price format with grouping and three decimals, for example 1234.5 becomes "1,234.500"; the
	 * next line is the volume format, where 1234567 becomes "1,234,567".
	 */
	public DecimalFormat														showPDecimal	=	new DecimalFormat("#,##0.000");
	public DecimalFormat														showVDecimal	=	new DecimalFormat("#,##0");
	/**
	 * Must be set before initSeries, because yLinemark exists only if this is true then; turning
	 * it on later leaves SetPriceMode using a null yLinemark.
	 */
	public boolean																showY;
	/**
	 * Private copy of the chart's drawing cache, made by saveBackground and recycled by
	 * clearBackground.
	 */
	Bitmap 																		backgroundImage;
	private Context                                                             mContext;

	public Line 																xLine,
																				yLine;
	public Points 																point;
	public String 																bottomFormat =	"",
																				leftFormat	 =	"";
	public Annotation 															xLinemark,
																				yLinemark;
	/**
	 * Static, so it is shared by every SLChart: the first chart whose resetPlotButtons runs while
	 * it is 0 fixes the row indent for all of them.
	 */
	public static int 															leftMargin;
	/**
	 * Clamp limits read by setMinMax; maxX starts at 0 and minX at 0 unless the caller sets them.
	 */
	public int 																	maxX = 0,
																				minX;
	public double 																maxY = 0,
																				minY;
	/**
	 * SLPlot constructors append themselves here, and this order decides the button rows and
	 * RIGHT_OF chains in resetPlotButtons.
	 */
	public List<SLPlot> 														plotList;
	public HashMap<String, Object> 												techData;
	public static double 														screenPercentage;
	
	/**
	 * Filled for keys 1 to 10 below; keys 8 and 9 share the same value.
	 */
	public HashMap<Integer, Integer>											annoLength;
	private int 																lastId;
	
	/**
	 * Takes its Context from the WatchListItem singleton's activity, so that activity must exist
	 * before any chart is built.
	 */
	public SLChart()
	{
		mContext = WatchListItem.getInstance().getActivity();
		layout = new RelativeLayout(this.mContext); 
		LinearLayout.LayoutParams chartArgs = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0); 
		layout.setLayoutParams(chartArgs);
		
		this.chart = new TChart(this.mContext);
		// The drawing cache is what saveBackground reads its snapshot from.
		chart.setDrawingCacheEnabled(true);
		
		chart.getPanel().setBorderRound(0);
		chart.getAspect().setView3D(false);
		chart.getPanel().setMarginBottom(8);
		chart.getPanel().setMarginRight(5);
		chart.getPanel().setMarginTop(7);
		chart.getPanel().backImageClear();
		chart.getPanel().getGradient().setVisible(false);
		chart.getPanel().setColor(Color.TRANSPARENT);
		chart.getPanel().getBevel().setOuter(BevelStyle.NONE);
		
		chart.getLegend().setVisible(false);
		chart.getHeader().setVisible(false);
		// Disabled as a view and with panning off, the chart's visible range changes only through
		// code such as setMinMax.
		chart.setEnabled(false);
		
		chart.getZoom().setZoomStyle(Zoom.ZoomStyle.INCHART);
		chart.getPanning().setAllow(ScrollMode.NONE);
		chart.getPanning().setActive(false);
		chart.getWalls().getBack().getGradient().setVisible(false);
		chart.getWalls().getBack().setTransparent(true);
		layout.addView(chart);

		plotList = new ArrayList<SLPlot>();
		techData = new HashMap<String, Object>();
		
		annoLength = new HashMap<Integer, Integer>();
		annoLength.put(1, 21);
		annoLength.put(2, 31);
		annoLength.put(3, 38);
		annoLength.put(4, 54);
		annoLength.put(5, 67);
		annoLength.put(6, 85);
		annoLength.put(7, 100);
		
		annoLength.put(8, 119);
		annoLength.put(9, 119);
		
		annoLength.put(10, 139);
	}
	
	/**
	 * Shows or hides the crosshair lines, the x label and the marker together; the y label changes
	 * only when showY is true.
	 */
	public void SetPriceMode(boolean b)
	{
		xLine.setVisible(b);
		yLine.setVisible(b);
		xLinemark.setActive(b);
		if (this.showY)
			yLinemark.setActive(b);
		point.setVisible(b);
	}
	
	public void initSeries()
	{
		// Both labels start inactive, with empty text and a custom position, so they stay hidden
		// until SetPriceMode activates them.
		xLinemark = new Annotation(chart.getChart());
		xLinemark.getShape().setCustomPosition(true);
        xLinemark.getShape().getFont().setSize(chart.getResources().getDimensionPixelSize(R.dimen.chart_fontsize));
		xLinemark.getShape().getFont().setColor(Color.fromArgb(this.mContext.getResources().getColor(R.color.colorChartLegend))); 
		xLinemark.getShape().getBrush().setColor(Color.fromArgb(this.mContext.getResources().getColor(R.color.colorChartAxis)));
		xLinemark.setText("");
		xLinemark.setTop(0);
		xLinemark.setLeft(0);
		xLinemark.setActive(false);

		if (showY)
		{
			yLinemark = new Annotation(chart.getChart());
			yLinemark.getShape().setCustomPosition(true);
            yLinemark.getShape().getFont().setSize(chart.getResources().getDimensionPixelSize(R.dimen.chart_fontsize));
			yLinemark.getShape().getFont().setColor(Color.fromArgb(this.mContext.getResources().getColor(R.color.colorChartLegend))); 
			yLinemark.getShape().getBrush().setColor(Color.fromArgb(this.mContext.getResources().getColor(R.color.colorChartAxis)));
			yLinemark.setText("");
			yLinemark.setLeft(0);
			yLinemark.setActive(false);
		}
		
		xLine = new Line(chart.getChart());
		xLine.getLinePen().setWidth(1);
		xLine.getBrush().setColor(Color.fromArgb(this.mContext.getResources().getColor(R.color.colorChartAxis)));
		xLine.setVisible(false);
		chart.addSeries(xLine);
		
		yLine = new Line(chart.getChart());
		yLine.getLinePen().setWidth(1);
		yLine.getBrush().setColor(Color.fromArgb(this.mContext.getResources().getColor(R.color.colorChartAxis)));
		yLine.setVisible(false);
		chart.addSeries(yLine);
		
		point = new Points(chart.getChart());
		// Seeded with one point at (0,0); clearData skips this series so that point is kept.
		point.add(0.0, 0.0);
		point.getPointer().setStyle(PointerStyle.RECTANGLE);
		point.getPointer().getBrush().setColor(Color.RED);
		point.getPointer().setHorizSize(5);
		point.getPointer().setVertSize(5);
		point.setVisible(false);
		chart.addSeries(point);
	}
	
	/**
	 * Only stores date patterns for callers to apply. Code 0 gives HH:mm on both axes, 1 gives
	 * dd-MMM at the bottom and HH:mm on the left, and 2 or 3 gives dd-MM-yyyy on both. Any other
	 * value, including negatives, gives MMM-yy and dd-MM-yyyy.
	 */
	public void setFormat(int code)
	{
		if (code == 0)
		{
			bottomFormat = "HH:mm";
			leftFormat = "HH:mm";
		}
		else if (code == 1)
		{
			bottomFormat = "dd-MMM";
			leftFormat = "HH:mm";
		}
		else if (code == 2 || code == 3)
		{
			bottomFormat = "dd-MM-yyyy";
			leftFormat = "dd-MM-yyyy";
		}
		else
		{
			bottomFormat = "MMM-yy";
			leftFormat = "dd-MM-yyyy";
		}
	}
	
	/**
	 * Keeps the bottom axis inside minX..maxX. With minX 10, maxX 100 and the axis at 20..60, a
	 * call with (5, 55) becomes (10, 60), keeping the current right edge. A call with (50, 120)
	 * becomes (20, 100). Only one side is checked: when min is too small, max is not tested.
	 */
	public void setMinMax(double min, double max)
	{
		if (min < minX)
		{
			min = minX;
			max = chart.getAxes().getBottom().getMaximum();
		}
		else if (max > maxX)
		{
			max = maxX;
			min = chart.getAxes().getBottom().getMinimum();
		}
		
		chart.getAxes().getBottom().setMinimum(min);
		chart.getAxes().getBottom().setMaximum(max);
	}
	
	/**
	 * Empty hooks, left for subclasses to fill in.
	 */
	public void paint(int count) {	}
	public void setAfterData() {	}
	
	/**
	 * Creates the series by reflection. On any failure it prints the stack trace and adds nothing,
	 * and the caller gets no sign of this. No plot's seriesList tracks the result.
	 */
	public void addSeries(Class sType)
	{
		try {
			Series ser = Series.createNewSeries(chart.getChart(), sType, null);
			chart.addSeries(ser);
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	

	public void saveBackground()
	{
		// Destroying the cache first makes getDrawingCache render the chart's current state rather
		// than return an older bitmap.
		chart.destroyDrawingCache();
		Bitmap cache = chart.getDrawingCache();
		// A copy is kept so clearBackground can recycle it without touching the view's own cache.
		backgroundImage = cache != null ? cache.copy(Bitmap.Config.ARGB_8888, false) : null;
	}
	
	/**
	 * Removes the view background before recycling the bitmap, so the view never draws a recycled
	 * bitmap. setBackground needs API 16, so older devices use setBackgroundDrawable.
	 */
	public void clearBackground()
	{
    	if (android.os.Build.VERSION.SDK_INT >= 16) 
    	{
    		chart.setBackground(null);
    	}
    	else
    	{
    		chart.setBackgroundDrawable(null);
    	}
		if (backgroundImage != null)
		{
			if (!backgroundImage.isRecycled())
				backgroundImage.recycle();
			backgroundImage = null;
		}
	}
	
	/**
	 * Hides the background by making it fully transparent, but keeps the drawable and the bitmap.
	 */
	public void resetBackground()
	{
		if (chart.getBackground() != null)
			chart.getBackground().setAlpha(0);
	}	
	
	/**
	 * Acts only on a visible chart. The saved snapshot becomes the background, so the picture
	 * stays while every series, crosshair ones included, is hidden. If saveBackground has not run,
	 * the drawable wraps a null bitmap.
	 */
	public void preparePriceMode()
	{
		if (chart.getVisibility() == View.VISIBLE)
		{
	    	if (android.os.Build.VERSION.SDK_INT >= 16) 
	    	{
	            chart.setBackground(new BitmapDrawable(mContext.getResources(), backgroundImage));
	    	}
	    	else
	    	{
	    		chart.setBackgroundDrawable(new BitmapDrawable(mContext.getResources(), backgroundImage));
	    	}
	        
	        chart.setVisibility(View.INVISIBLE);
	        for (int i = 0; i < chart.getSeries().size(); i++)
	        {
	        	((Series)chart.getSeries().get(i)).setVisible(false);
	        }
	        chart.getPanel().setColor(Color.transparent);
	        chart.getWalls().getBack().setColor(Color.transparent);
	        chart.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Shows every series again, including xLine, yLine and point, which initSeries created hidden.
	 */
	public void resetMode()
	{
        for (int i = 0; i < chart.getSeries().size(); i++)
        {
        	((Series)chart.getSeries().get(i)).setVisible(true);
        }
	}
	
	public void clearData()
	{
        for (int k = 0; k < chart.getSeries().size(); k++) 
        {
        	// Compared by reference, so only the marker series keeps its data.
        	if (chart.getSeries().get(k) != point)
        		((Series)chart.getSeries().get(k)).clear();
        }
	}
	
	/**
	 * Detaches the plot from the list, the layout and the chart in that order. Only series in the
	 * plot's own seriesList are removed. For an indicator plot, the whole layout is also taken out
	 * of its parent.
	 */
	public void remove(SLPlot plot)
	{
		plotList.remove(plot);
		layout.removeView(plot.closeButton);
		for (int i = 0; i < plot.seriesList.size(); i++)
		{
			chart.getSeries().remove(plot.seriesList.get(i));
		}	
		if (plot.setting.isIndicator && layout.getParent() != null)
			((ViewGroup)layout.getParent()).removeView(layout);
	}
	
	// Lays the plot buttons out in rows, wrapping to a new row when the layout width is exceeded
	public void resetPlotButtons()
	{
		// lineCount starts at -1 so the first button's new row makes it 0.
		int lineLength, lineCount = -1, childLength = 0;
		
		for (int k = 0; k < plotList.size(); k++)
		{
			TextView tv = plotList.get(k).closeButton;
			tv.setSingleLine(true);
			RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)tv.getLayoutParams();
			
			if (leftMargin == 0)
			{
				// Indent is the pixel position of the bottom axis minimum, so buttons line up with
				// the plot area.
				leftMargin = (int) chart.getAxes().getBottom().calcXPosValue(chart.getAxes().getBottom().getMinimum());
		    }
			
			Rect bounds = new Rect();
			Paint textPaint = tv.getPaint();
			String text = tv.getText().toString();
			textPaint.getTextBounds(text,0,tv.length(),bounds);
			
			// The layout's right edge coordinate serves as the row width.
			lineLength = layout.getRight();
			
			// The first button always starts a row. With a line length of 500, a leftMargin of 50
			// and buttons 200 wide, button 0 starts row 0 (length 250) and button 1 fits (450 <
			// 500, length 650). Button 2 wraps to row 1.
			if (childLength + (int)bounds.width() < lineLength && k != 0)
			{
				// Top margin is (2*row+1)/2 heights: with 40px buttons, row 0 sits at 20 and row 1
				// at 60. It is 0 before the views have been laid out.
				rlp.setMargins(0, (2 * lineCount + 1) * tv.getHeight() / 2, 0, 0);
				// Relies on the previous button having a nonzero id, which SLPlot(SLChart)
				// assigns.
				rlp.addRule(RelativeLayout.RIGHT_OF, plotList.get(k - 1).closeButton.getId());
			}
			else
			{
				lineCount ++;
				rlp.setMargins(leftMargin, (2 * lineCount + 1) * tv.getHeight() / 2, 0, 0);
				// Passing 0 clears a RIGHT_OF rule left from an earlier call, since the params
				// object is reused.
				rlp.addRule(RelativeLayout.RIGHT_OF, 0);
				childLength = leftMargin;
			}
			childLength += (int)bounds.width();
			tv.setLayoutParams(rlp);
		}
	}

}
