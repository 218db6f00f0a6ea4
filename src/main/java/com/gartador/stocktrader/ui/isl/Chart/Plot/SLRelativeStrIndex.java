/*
 * Plots the Relative Strength Index as a line panel with fixed 70 and 30 reference lines and their
 * text labels. setupData runs TA-Lib's RSI on each row's "Last Price" and stores the results with
 * startIndex as their offset. getData is then called once per bar index: it adds the matching
 * value to the first series and records it in XYMap for the crosshair. setAfterData pins the axes
 * and draws the reference lines, and paint moves the crosshair, its value label and the marker
 * point to a bar. paint reads values that getData stored, so getData must run first.
 */
package com.gartador.stocktrader.ui.isl.Chart.Plot;

import android.graphics.Color;
import android.util.SparseArray;

import com.gartador.stocktrader.ui.isl.Chart.SLPlot;
import com.steema.teechart.TextShape;
import com.steema.teechart.styles.Line;
import com.steema.teechart.tools.Annotation;
import com.tictactec.ta.lib.MInteger;

import app.core.db.LocalSettingsStore;
import app.core.WatchListItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import sg.com.utrade.androidapp.R;

public class SLRelativeStrIndex extends SLPlot {
    /**
     * Chart colors for this indicator; entry 0 is used for both the button label and the RSI line,
     * so the list needs at least one entry.
     */
    List<String> rsiArrayColor = LocalSettingsStore.getInstance().getChartColors("SLRelativeStrIndex");

    List<Double> dataList;
    /**
     * RSI value per bar index, read by paint; bars without an RSI value hold 0.
     */
    public SparseArray<Double> XYMap = new SparseArray<>();
    private Line rsiOverBoughtLine, rsiOverSoldLine;
    private Annotation overBoughtText, overSoldText;

    public SLRelativeStrIndex() {
        super();
        // HTML label for the indicator button, shown in the configured RSI color, followed by a
        // white X.
        buttonText = "<font color=\"#"+rsiArrayColor.get(0)+"\">RSI(param)</font>&nbsp;<font color=\"#FFFFFF\">X</font>&nbsp;";
        indicator = true;
        initSeries();
    }

    @Override
    public void clearBackground() {
        chart.clearBackground();
    }

    @Override
    public void getData(int i, Date row, float high, float low, float first, float last, long vol) {
        // Bars before startIndex, or past the computed values, get no point, but still record 0 so
        // the crosshair shows 0 there.
        if (i < startIndex || i - startIndex >= dataList.size()){
            XYMap.put(i,0d);
            return;
        }
        seriesList.get(0).add(i,dataList.get(i-startIndex));
        XYMap.put(i,dataList.get(i-startIndex));
        // The first RSI bar resets the shared range so that only RSI values, not leftovers from
        // other plots, set minY and maxY.
        if (i == startIndex)
            chart.maxY = chart.minY = dataList.get(i-startIndex);

        chart.maxY = Math.max(chart.maxY,dataList.get(i-startIndex));
        chart.minY = Math.min(chart.minY,dataList.get(i-startIndex));
    }

    public void initSeries() {
        addSeries(Line.class);
        chart.initSeries();
        // seriesList index 0 is the RSI line; the two reference lines are appended later as
        // indices 1 and 2.
        seriesList.get(0).setColor(com.steema.teechart.drawing.Color.fromArgb(Color.parseColor("#"+rsiArrayColor.get(0))));

        // Labels for the reference lines; custom positioning lets refreshLabel place them in
        // pixels, and transparency drops the box behind the text.
        overBoughtText = new Annotation(chart.chart.getChart());
        overSoldText = new Annotation(chart.chart.getChart());
        overBoughtText.setText("Overbought (RSI:70)");
        overBoughtText.setHeight(30);
        overBoughtText.setWidth(240);
        overBoughtText.getShape().getFont().setSize(22);
        overBoughtText.getShape().getFont().setColor(com.steema.teechart.drawing.Color.fromArgb(Color.parseColor("#409708")));
        overBoughtText.getShape().setCustomPosition(true);
        overBoughtText.getShape().setTransparent(true);

        overSoldText.setText("  Oversold (RSI:30)");
        overSoldText.setHeight(30);
        overSoldText.setWidth(240);
        overSoldText.getShape().getFont().setSize(22);
        overSoldText.getShape().getFont().setColor(com.steema.teechart.drawing.Color.fromArgb(Color.parseColor("#BC0C00")));
        overSoldText.getShape().setCustomPosition(true);
        overSoldText.getShape().setTransparent(true);
        // Both labels start inactive, so they are not drawn unless turned on elsewhere.
        overBoughtText.setActive(false);
        overSoldText.setActive(false);
        rsiOverBoughtLine = new Line(chart.chart.getChart());
        rsiOverBoughtLine.getLinePen().setWidth(1);
        rsiOverBoughtLine.setColor(com.steema.teechart.drawing.Color.fromArgb(Color.parseColor("#409708")));
        rsiOverSoldLine = new Line(chart.chart.getChart());
        rsiOverSoldLine.getLinePen().setWidth(1);
        rsiOverSoldLine.setColor(com.steema.teechart.drawing.Color.fromArgb(Color.parseColor("#BC0C00")));
        // The 70/30 lines go on the chart to be drawn and into seriesList so they are handled with
        // the plot's own series.
        chart.chart.addSeries(rsiOverBoughtLine);
        chart.chart.addSeries(rsiOverSoldLine);
        seriesList.add(rsiOverBoughtLine);
        seriesList.add(rsiOverSoldLine);
    }

    @Override
    public void paint(int pos) {
        // Bars missing from XYMap show 0, because indexOfKey is negative for an absent key.
        double sel = 0;
        if (XYMap.indexOfKey(pos)>=0)
            sel = XYMap.get(pos);
        chart.xLine.getPoint(0).setY(sel);
        chart.xLine.getPoint(1).setY(sel);
        chart.yLine.getPoint(0).setX(pos);
        chart.yLine.getPoint(1).setX(pos);

        chart.xLinemark.setText(chart.showPDecimal.format(sel));
        // While the label has no measured height, a fixed 15-pixel offset is used; after that it
        // is centered on the value, e.g. height 30 at pixel 200 gives top 185.
        if (chart.xLinemark.getHeight()==0)
            chart.xLinemark.setTop(chart.chart.getAxes().getLeft().calcYPosValue((double) sel)-15);
        else
            chart.xLinemark.setTop(chart.chart.getAxes().getLeft().calcYPosValue((double) sel)-(chart.xLinemark.getHeight()/2));

        // Until the label has a width it sits at x=10; after that its right edge sits at 90, e.g.
        // width 50 gives left 40.
        if (chart.xLinemark.getWidth()==0)
            chart.xLinemark.setLeft(10);
        else
            chart.xLinemark.setLeft(100-chart.xLinemark.getWidth()-10);
        chart.point.getPoint(0).setX(pos);
        chart.point.getPoint(0).setY(sel);
    }

    public void refreshLabel() {
        // Clearing first keeps repeated calls from piling up points; each line spans x=0 to
        // chart.maxX at a constant RSI level.
        rsiOverBoughtLine.clear();
        rsiOverSoldLine.clear();
        rsiOverBoughtLine.add(0, 70d);
        rsiOverBoughtLine.add(chart.maxX,70d);
        rsiOverSoldLine.add(0, 30d);
        rsiOverSoldLine.add(chart.maxX,30d);
        // Position the labels next to the 70/30 lines after a 2s delay
        WatchListItem.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Right-aligns the overbought label to the pixel at the bottom axis maximum.
                overBoughtText.setLeft(chart.chart.getAxes().getBottom().calcXPosValue(chart.chart.getAxes().getBottom().getMaximum()) - overBoughtText.getWidth());
                // Places the overbought label just above the 70 line by subtracting its height
                // from the line's pixel position.
                overBoughtText.setTop((int)chart.chart.getAxes().getLeft().calcYPosValue(70d) - overBoughtText.getHeight());
                overSoldText.setLeft(chart.chart.getAxes().getBottom().calcXPosValue(chart.chart.getAxes().getBottom().getMaximum()) - overSoldText.getWidth());
                // The oversold label's top sits on the 30 line, so it hangs below it.
                overSoldText.setTop((int)chart.chart.getAxes().getLeft().calcYPosValue(30d));
            }
        }, 2000);
    }

    @Override
    public void resetMode() {
        super.resetMode();
        // Redraws the reference lines and labels after the base class resets the mode.
        refreshLabel();
    }

    @Override
    public void saveBackground() {
        chart.saveBackground();
    }

    @Override
    public void setAfterData() {
        // The RSI axis is fixed at 0 to 100 regardless of the minY/maxY found in getData.
        chart.chart.getAxes().getLeft().setAutomatic(false);
        chart.chart.getAxes().getLeft().getLabels().getItems().clear();
        chart.chart.getAxes().getLeft().setMinMax(0, 100d);
        // Six labels at 0, 20, 40, 60, 80 and 100, since i runs from 0 to 5.
        for (int i = 0 ; i <= 5 ; i ++){
            TextShape axi = chart.chart.getAxes().getLeft().getLabels().getItems().add(i * 20,chart.showVDecimal.format(i * 20));
            axi.getFont().setSize(22);
            axi.getFont().setColor(com.steema.teechart.drawing.Color.fromArgb(chart.chart.getContext().getResources().getColor(R.color.colorChartAxis)));
        }

        chart.chart.getAxes().getBottom().setAutomatic(false);
        chart.chart.getAxes().getBottom().setMinMax(0 , chart.maxX);
        chart.chart.getAxes().getBottom().setVisible(false);

        // Seeds the horizontal crosshair across the bottom axis and the vertical one over the full
        // left axis; paint later moves the first two points of each.
        chart.xLine.add(chart.chart.getAxes().getBottom().getMinimum(),seriesList.get(0).getYValues().getMinimum());
        chart.xLine.add(chart.chart.getAxes().getBottom().getMaximum(), seriesList.get(0).getYValues().getMinimum());
        chart.yLine.add(chart.chart.getAxes().getBottom().getMinXValue(), chart.chart.getAxes().getLeft().getMinimum());
        chart.yLine.add(chart.chart.getAxes().getBottom().getMinXValue(), chart.chart.getAxes().getLeft().getMaximum());
        chart.chart.getAxes().getLeft().getLabels().setCustomSize(70);
        refreshLabel();
    }

    @Override
    public void setupData(List<Object> data) {
        // The first configured period; a value that is not an integer makes Integer.valueOf throw.
        int period = Integer.valueOf(setting.periodList.get(0));
        float[] last = new float[data.size()];
        for (int pos = 0 ; pos < data.size() ; pos ++) {
            last[pos] = Float.valueOf(((Map<String,Object>)data.get(pos)).get("Last Price").toString());
        }

        MInteger outBegIndex =new MInteger();
        MInteger outNbElement =new MInteger();
        double[] macdResult=new double[data.size()];
        // TA-Lib fills results from index 0, and outBegIndex gives the input bar of the first one;
        // for example, 20 bars with period 14 usually give begin index 14 and 6 values.
        core.rsi(0,
                data.size()-1,
                last,
                period,
                outBegIndex,
                outNbElement,
                macdResult);
        List<Double> tempData = new ArrayList<>();
        // Only the first outNbElement entries are real results; the remaining entries of the array
        // are discarded.
        for (int i = 0; i< outNbElement.value; i++) {
            tempData.add(macdResult[i]);
        }
        startIndex = outBegIndex.value;
        dataList = tempData;
    }
}
