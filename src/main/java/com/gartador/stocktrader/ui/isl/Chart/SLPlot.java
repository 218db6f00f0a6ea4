/*
 * One plot on an SLChart: it owns the series it adds through addSeries and a legend TextView, and
 * each constructor registers the plot in the chart's plotList. The no-argument constructor builds
 * its own SLChart and gives the button a text style but no layout params or id. The SLChart
 * constructor shares the given chart and assigns wrap-content params and an id. setupData,
 * getData, paint and setAfterData are empty hooks for subclasses.
 */
package com.gartador.stocktrader.ui.isl.Chart;

import android.text.Html;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.steema.teechart.styles.Series;
import com.tictactec.ta.lib.Core;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import sg.com.utrade.androidapp.R;

public class SLPlot {
	public SLChart 									chart;
	public GetData.SLTechPlotSetting									setting;
	public List<Series> 							seriesList;
	public String									buttonText;
	public TextView									closeButton;
	public boolean									indicator;
	public int										startIndex;
	public Core 									core = new Core();
	public SLPlot() {
		chart = new SLChart();
		seriesList = new ArrayList<Series>();
		
		closeButton = new TextView(chart.layout.getContext());
		closeButton.setTextAppearance(chart.layout.getContext(), R.style.ThemeTypeChartLegend);
		
		chart.layout.addView(closeButton);
		chart.plotList.add(this);
	}
	
	public void setupData(List<Object> param) {	}
	public void setAfterData(){}
	
	public void getData(int index, Date x, float high, float low, float open, float close, long volume) {	}
	
	public void paint(int count) {	}
	
	public void addSeries(Class sType)
	{
		try {
			// Added to both the chart and seriesList so that SLChart.remove can later drop exactly
			// these series; on failure neither gets it.
			Series ser = Series.createNewSeries(chart.chart.getChart(), sType, null);
			chart.chart.addSeries(ser);
			seriesList.add(ser);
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
	
	public void clearData()
	{
		for (int k = 0; k < seriesList.size(); k++) 
        {
        	seriesList.get(k).clear();
        }
		// Also clears the chart's crosshair lines, so initSeries must already have run.
		chart.xLine.clear();
		chart.yLine.clear();
	}
	
	public void saveBackground(){}
	public void clearBackground(){}
	
	public SLPlot(SLChart tchart)
	{
		chart = tchart;
		seriesList = new ArrayList<Series>();
		
		closeButton = new TextView(chart.layout.getContext());
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(-2, -2);
		closeButton.setLayoutParams(rlp);
		// Set before the add, so the first plot gets 100 and the second 200; a nonzero id lets
		// resetPlotButtons chain with RIGHT_OF.
		closeButton.setId((chart.plotList.size() + 1) * 100);
		chart.layout.addView(closeButton);
		chart.plotList.add(this);
	}
	
	public void resetMode()
	{
		for (int i = 0; i < seriesList.size(); i++)
		{
			((Series)seriesList.get(i)).setVisible(true);
		}
	}
	
	public void remove()
	{
		chart.remove(this);
	}
	
	/**
	 * Fills each "param" in turn with the matching period, for example "MA(param)" with periods
	 * [20] gives "MA(20)". Unmatched placeholders stay as they are, and the text is rendered as
	 * HTML. Only indicator plots trigger a row relayout.
	 */
	public void resetButton()
	{
		String temp = buttonText;
		for (int k = 0; k < setting.periodList.size(); k++)
			temp = temp.replaceFirst("param", String.valueOf(setting.periodList.get(k)));
		
		closeButton.setText(Html.fromHtml(temp));
		
		if (indicator)
			chart.resetPlotButtons();
			
	}
}
