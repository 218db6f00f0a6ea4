/*
 * Computes MACD, its signal line and its histogram from each bar's "Last Price" with TA-Lib, and
 * draws them as two lines and a bar series. The expected order is setupData first, then getData
 * for each bar, then setAfterData, with paint used afterwards. getData adds the values, tracks
 * minY/maxY across all three, and records each bar's MACD in XYMap. setAfterData fixes the left
 * axis to that range with five labels, hides the bottom axis, and places the crosshair lines.
 * paint(position) moves the crosshair, the value label and the marker point to the MACD value of
 * the given bar.
 */
package com.gartador.stocktrader.ui.isl.Chart.Plot;

import android.graphics.Color;
import android.util.SparseArray;

import com.gartador.stocktrader.ui.isl.Chart.SLChart;
import com.gartador.stocktrader.ui.isl.Chart.SLPlot;
import com.steema.teechart.TextShape;
import com.steema.teechart.styles.Bar;
import com.steema.teechart.styles.Line;
import com.tictactec.ta.lib.MInteger;

import app.core.db.LocalSettingsStore;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sg.com.utrade.androidapp.R;

public class SLMovingAvgConvDiverg extends SLPlot {
    // data
    List<Map<String, Double>> dataList;
    //option, macd dropdown options 0-0:inputPeriod,1-0_1:secondaryPeriod, 2-0_2:signalPeriod

    public SparseArray<Double> XYMap = new SparseArray<Double>();

    List<String> macdArrayColor = LocalSettingsStore.getInstance().getChartColors("SLMovingAvgConvDiverg");

    public SLMovingAvgConvDiverg() {
        buttonText = "<font color=\"#" + macdArrayColor.get(0) + "\">" + "MACD" + "</font>&nbsp;<font color=\"#" + macdArrayColor.get(1) + "\">    Signal" + "</font>&nbsp;<font color=\"#" + macdArrayColor.get(2) + "\">Difference" + "</font><font color=\"#FFFFFF\">(" + "param" + ", param" + ", param" + ")&nbsp;<font color=\"#FFFFFF\">X</font>&nbsp;";
        indicator = true;
        initSeries();
    }

    @Override
    public void clearBackground() {

        chart.clearBackground();
    }

    @Override
    public void getData(int index, Date dt, float O, float H, float L, float C, long V) {
        // Bars without output still get an entry, so paint shows 0.0 at those positions instead of
        // finding no key.
        if (index < startIndex || index - startIndex >= dataList.size()) {
            XYMap.put(index, 0.0);
            return;
        }
        Map<String, Double> map = dataList.get(index - startIndex);
        double macd = map.get("MACD");
        double macdSignal = map.get("MACD Signal");
        double macdHist = map.get("MACD Hist");
        // At the first bar with output, the range is reset to that bar's MACD. The range then
        // covers only MACD output and none of the earlier values.
        if (index == startIndex) {
            chart.maxY = macd;
            chart.minY = macd;
        }
        // The vertical range has to include the MACD, signal and histogram values, because all
        // three share the left axis.
        if (macd < chart.minY)
            chart.minY = macd;
        if (macd > chart.maxY)
            chart.maxY = macd;
        if (macdSignal < chart.minY)
            chart.minY = macdSignal;
        if (macdSignal > chart.maxY)
            chart.maxY = macdSignal;
        if (macdHist < chart.minY)
            chart.minY = macdHist;
        if (macdHist > chart.maxY)
            chart.maxY = macdHist;
        // Only the MACD value goes into XYMap. The crosshair follows the MACD line, not the signal
        // line or the histogram.
        seriesList.get(0).add(index, macd);
        seriesList.get(1).add(index, macdSignal);
        seriesList.get(2).add(index, macdHist);

        XYMap.put(index, macd);

    }

    public void initSeries() {
        addSeries(Line.class);
        addSeries(Line.class);
        addSeries(Bar.class);

        ((Line) seriesList.get(0))
                .setColor(com.steema.teechart.drawing.Color.fromArgb(Color.parseColor("#" + macdArrayColor.get(0))));
        ((Line) seriesList.get(1))
                .setColor(com.steema.teechart.drawing.Color.fromArgb(Color.parseColor("#" + macdArrayColor.get(1))));
        ((Bar) seriesList.get(2))
                .setColor(com.steema.teechart.drawing.Color.fromArgb(Color.parseColor("#" + macdArrayColor.get(2))));
        chart.initSeries();
    }

    @Override
    public void paint(int position) {
        // The default of 0 applies when position has no entry in XYMap, for example past the last
        // bar that getData saw.
        double yValue = 0;
        if (XYMap.indexOfKey(position) >= 0)
            yValue = XYMap.get(position);

        // The horizontal crosshair moves to the MACD value, and the vertical crosshair moves to
        // the bar position.
        chart.xLine.getPoint(0).setY(yValue);
        chart.xLine.getPoint(1).setY(yValue);
        chart.yLine.getPoint(0).setX(position);
        chart.yLine.getPoint(1).setX(position);

        chart.xLinemark.setText(chart.showPDecimal.format(yValue));
        // When the label has no measured height, it is offset a fixed 15 pixels above the value.
        // Otherwise it is centered vertically on the value's pixel position.
        if (chart.xLinemark.getHeight() == 0) {
            chart.xLinemark.setTop(chart.chart.getAxes().getLeft().calcYPosValue(yValue) - 15);
        } else {
            chart.xLinemark.setTop(chart.chart.getAxes().getLeft().calcYPosValue(yValue) - (chart.xLinemark.getHeight() / 2));
        }
        if (chart.xLinemark.getWidth() == 0) {
            chart.xLinemark.setLeft(10);
        } else {
            // The label's right edge is aligned at 90 pixels once its width is known, and it falls
            // back to a left edge of 10 when the width is 0.
            chart.xLinemark.setLeft(90 - chart.xLinemark.getWidth());
        }

        chart.point.getPoint(0).setX(position);
        chart.point.getPoint(0).setY(yValue);
    }

    @Override
    public void saveBackground() {
        chart.saveBackground();
    }

    @Override
    public void setAfterData() {

        seriesList.get(2).getMarks().setVisible(false);

        ((Bar) seriesList.get(2)).setBarWidthPercent(50);

        chart.chart.getAxes().getLeft().setAutomatic(false);
        // Automatic scaling is turned off so the axis uses exactly the minY..maxY range gathered
        // in getData.
        chart.chart.getAxes().getLeft().setMinMax(chart.minY, chart.maxY);
        chart.chart.getAxes().getLeft().getLabels().getItems().clear();
        for (int i = 0; i <= 4; i++) {
            // Five evenly spaced labels are placed at the fractions i/4 of the range. For example,
            // with minY −2 and maxY 2 the labels fall at −2, −1, 0, 1 and 2.
            double axisValue = (chart.minY + (chart.maxY - chart.minY) * i / 4);

            TextShape label = chart.chart.getAxes().getLeft().getLabels().getItems().add(axisValue, chart.showPDecimal.format(axisValue));
            label.getFont().setSize(22);
            label.getFont().setColor(com.steema.teechart.drawing.Color.fromArgb(chart.chart.getContext().getResources().getColor(R.color.colorChartAxis)));
        }

        chart.chart.getAxes().getBottom().setAutomatic(false);
        chart.chart.getAxes().getBottom().setMinMax(0, chart.maxX);
        chart.chart.getAxes().getBottom().setVisible(false);

        //--------------------------------------- xLine
        chart.xLine.add(chart.chart.getAxes().getBottom().getMinimum(), seriesList.get(0).getYValues().getMinimum());
        // With the point above, this stretches xLine across the whole bottom axis at the lowest
        // MACD value. paint later moves the Y of both points.
        chart.xLine.add(chart.chart.getAxes().getBottom().getMaximum(), seriesList.get(0).getYValues().getMinimum());

        //------------------------------------------------ yLine
        chart.yLine.add(chart.chart.getAxes().getBottom().getMinXValue(), chart.chart.getAxes().getLeft().getMinimum());
        // yLine runs vertically over the full left-axis range at the bottom axis's smallest X.
        // paint later moves the X of both points.
        chart.yLine.add(chart.chart.getAxes().getBottom().getMinXValue(), chart.chart.getAxes().getLeft().getMaximum());

        //--------------------------------------------- labelWidth
        chart.chart.getAxes().getLeft().getLabels().setCustomSize(70);
    }

    @Override
    public void setupData(List<Object> inReal) {
        // periodList holds the fast period, the slow period and the signal period, in that order.
        int optInFastPeriod = setting.periodList.get(0);
        int optInSlowPeriod = setting.periodList.get(1);
        int optInSignalPeriod = setting.periodList.get(2);
        float[] doubleInputArray = new float[inReal.size()];
        for (int i = 0; i < inReal.size(); i++) {
            doubleInputArray[i] = Float.valueOf(((Map<String, Object>) inReal.get(i)).get("Last Price").toString()).floatValue();
        }

        MInteger outBegIdx = new MInteger();
        MInteger outNBElement = new MInteger();
        double[] outRealMacd = new double[inReal.size()];
        double[] outRealMacdSignal = new double[inReal.size()];
        double[] outRealMacdHist = new double[inReal.size()];
        // The results fill each array from index 0. outBegIdx is the input bar of the first
        // result, and the first results come only after enough bars for the slow and signal
        // periods.
        core.macd(0, inReal.size() - 1,
                doubleInputArray, optInFastPeriod, optInSlowPeriod, optInSignalPeriod,
                outBegIdx, outNBElement, outRealMacd, outRealMacdSignal, outRealMacdHist);
        // getData uses startIndex to convert a bar index into a dataList position.
        startIndex = outBegIdx.value;
        List<Map<String, Double>> dataList1 = new ArrayList<Map<String, Double>>();
        for (int i = 0; i < outNBElement.value; i++) {
            Map<String, Double> map = new HashMap<String, Double>();
            map.put("MACD", outRealMacd[i]);
            map.put("MACD Signal", outRealMacdSignal[i]);
            map.put("MACD Hist", outRealMacdHist[i]);
            dataList1.add(map);
        }
        dataList = dataList1;
    }
}
