/*
 * Builds a volume bar chart on the shared chart base: each getData call appends one bar and
 * remembers the volume for its index. setAfterData must run after all data is loaded, because it
 * styles the bars, fixes the left axis around the collected volume range and creates the two
 * points of each cursor line. paint(index) then moves the crosshair, its value label and the
 * marker point onto the bar at that index.
 */
package com.gartador.stocktrader.ui.isl.Chart.Chart;

import android.text.format.DateFormat;
import android.util.SparseArray;

import com.gartador.stocktrader.ui.isl.Chart.SLChart;
import com.steema.teechart.TextShape;
import com.steema.teechart.drawing.Color;
import com.steema.teechart.styles.Bar;

import app.core.db.LocalSettingsStore;

import java.util.Date;
import java.util.List;

import sg.com.utrade.androidapp.R;

public class BarChart extends SLChart{
    /**
     * Volume per bar index; paint reads it back so the cursor can snap to a bar without searching
     * the series.
     */
    private SparseArray<Long> XYMap = new SparseArray<Long>();
    /**
     * Hex colour strings without the leading '#'; only the first entry is used, for both the bar
     * outline and the fill.
     */
    private List<String> mainBarColor = LocalSettingsStore.getInstance().getChartColors("SLMainStockBar");

    public BarChart(){
        //初始化组件
        addSeries(Bar.class);
        initSeries();
    }

    /**
     * Index 0 resets minY/maxY to its own volume, so indexes must start at 0 for each new load or
     * the previous range carries over.
     */
    public void getData(int index,Date datetime,float open,float high,float low,float close,long vol){
        if(index==0){
            minY=vol;
            maxY=vol;
        }
        minY=Math.min(minY,vol);
        maxY=Math.max(maxY,vol);
        ((Bar)chart.getSeries().get(0)).add((double)index,(double)vol, DateFormat.format(bottomFormat, datetime).toString());
        XYMap.put(index,vol);
    }

    @Override
    public void paint(int index){
        // An index with no stored bar puts the cursor at volume 0.
        long yValue = 0;
        if(XYMap.indexOfKey(index)>=0) {
            yValue = XYMap.get(index);
        }
        xLine.getPoint(0).setY((double) yValue);
        xLine.getPoint(1).setY((double) yValue);
        yLine.getPoint(0).setX((double) index);
        yLine.getPoint(1).setX((double) index);

        xLinemark.setText(showVDecimal.format(yValue));
        // A zero height means the label has not been measured yet, so a fixed 15-pixel offset is
        // used; otherwise the label is centred on the value, and its right edge is kept at x=90.
        if(xLinemark.getHeight()==0){
            xLinemark.setTop(chart.getAxes().getLeft().calcYPosValue(yValue)-15);
        }else {
            xLinemark.setTop(chart.getAxes().getLeft().calcYPosValue(yValue) - xLinemark.getHeight() / 2);
        }
        if(xLinemark.getWidth()==0){
            xLinemark.setLeft(10);
        }else {
            xLinemark.setLeft(90 - xLinemark.getWidth());
        }

        point.getPoint(0).setX((double) index);
        point.getPoint(0).setY((double) yValue);
    }

    @Override
    public void setAfterData(){
        ((Bar)chart.getSeries().get(0)).getMarks().setVisible(false);
        ((Bar)chart.getSeries().get(0)).getPen().setColor(Color.fromArgb(android.graphics.Color.parseColor("#" + mainBarColor.get(0))));
        ((Bar)chart.getSeries().get(0)).setColor(Color.fromArgb(android.graphics.Color.parseColor("#" + mainBarColor.get(0))));
        ((Bar)chart.getSeries().get(0)).setBarWidthPercent(20);
        chart.getAxes().getLeft().setAutomatic(false);
        // Pads the volume range by 5% below and above, truncated to long. For example, volumes
        // 1000..5000 give an axis of 950..5250 and labels at 950 and 950+4300*1/2=3100 (long
        // arithmetic, so the half is an integer).
        long barYMin = ((long)(minY*0.95));
        long barYMax = ((long)(maxY*1.05));
        chart.getAxes().getLeft().setMinMax(barYMin,barYMax);
        chart.getAxes().getLeft().getLabels().getItems().clear();
        for(int i=0;i<2;i++){     //刻度线
            double showValue = barYMin+((barYMax - barYMin)*i/2);
            TextShape ts = chart.getAxes().getLeft().getLabels().getItems().add(showValue, showVDecimal.format(showValue));
            ts.getFont().setSize(22);
            ts.getFont().setColor(Color.fromArgb(chart.getContext().getResources().getColor(R.color.colorChartAxis)));
        }
        // The loop stops at the midpoint, so the top label is added here.
        TextShape ts = chart.getAxes().getLeft().getLabels().getItems().add(barYMax, showVDecimal.format(barYMax));
        ts.getFont().setSize(22);
        ts.getFont().setColor(Color.fromArgb(chart.getContext().getResources().getColor(R.color.colorChartAxis)));

        chart.getAxes().getBottom().setAutomatic(false);
        chart.getAxes().getBottom().setMinMax(0.0,maxX);
        chart.getAxes().getBottom().setVisible(false);

        // Both cursor lines get exactly two points here; paint only moves these points, so it must
        // not run before setAfterData.
        xLine.add(chart.getAxes().getBottom().getMinimum(),(double)((Bar)chart.getSeries().get(0)).getYValues().getMinimum());
        xLine.add(chart.getAxes().getBottom().getMaximum(),(double)((Bar)chart.getSeries().get(0)).getYValues().getMinimum());
        yLine.add(chart.getAxes().getBottom().getMinXValue(),(double)chart.getAxes().getLeft().getMinimum());
        yLine.add(chart.getAxes().getBottom().getMinXValue(),(double)chart.getAxes().getLeft().getMaximum());

        chart.getAxes().getLeft().getLabels().setCustomSize(70);
    }
}
