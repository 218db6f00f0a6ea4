/*
 * Computes an exponential moving average of each bar's "Last Price" with TA-Lib and draws it as
 * one line series on an SLChart. setupData fills dataList and sets startIndex. getData then adds
 * the value for each bar that has output and widens the chart's minY/maxY to include it. The line
 * color is the first entry of the "SLExpoMovAvg" color setting, and the series starts hidden.
 */
package com.gartador.stocktrader.ui.isl.Chart.Plot;

import android.graphics.Color;
import android.text.format.DateFormat;

import com.gartador.stocktrader.ui.isl.Chart.SLChart;
import com.gartador.stocktrader.ui.isl.Chart.SLPlot;
import com.steema.teechart.styles.Line;
import com.tictactec.ta.lib.MInteger;

import app.core.db.LocalSettingsStore;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class SLExpoMovAvg extends SLPlot {
    // data
    List<Double> dataList;
    //option, exponential Moving Avg dropdown options 0-0:inputPeriod
    List<String> emaArrayColor = LocalSettingsStore.getInstance().getChartColors("SLExpoMovAvg");

    public SLExpoMovAvg(SLChart chart1) {
        super(chart1);
        buttonText = "<font color=\"#" + emaArrayColor.get(0) + "\">" + "EMA" + "(" + "param" + ")</font>&nbsp;<font color=\"#FFFFFF\">X</font>&nbsp;";

        initSeries();
    }

    @Override
    public void getData(int index, Date dt, float O, float H, float L, float C, long V) {
        // The first startIndex bars have no EMA value. For example, with a period of 10, bars 0 to
        // 8 are skipped and bar 9 maps to dataList entry 0.
        if (index < startIndex || index - startIndex >= dataList.size())
            return;
        // Output position is input bar index minus startIndex, because TA-Lib packs its results
        // from array index 0.
        seriesList.get(0).add(index, dataList.get(index - startIndex), DateFormat.format(chart.bottomFormat, dt).toString());
        chart.minY = Math.min(chart.minY, dataList.get(index - startIndex));
        chart.maxY = Math.max(chart.maxY, dataList.get(index - startIndex));
    }

    public void initSeries() {
        addSeries(Line.class);
        ((Line) seriesList.get(0))
                .setColor(com.steema.teechart.drawing.Color.fromArgb(Color.parseColor("#" + emaArrayColor.get(0))));
        seriesList.get(0).setVisible(false);
    }

    @Override
    public void setupData(List<Object> inReal) {
        // Only periodList index 0, the EMA period, is read.
        int inputTimePeriod = setting.periodList.get(0);
        float[] doubleInputArray = new float[inReal.size()];
        for (int i = 0; i < inReal.size(); i++) {
            doubleInputArray[i] = Float.valueOf(((Map<String, Object>) inReal.get(i)).get("Last Price").toString()).floatValue();
        }
        MInteger outBegIdx = new MInteger();
        MInteger outNBElement = new MInteger();
        double[] outDoubleArray = new double[inReal.size()];
        // The whole input range, from 0 to size−1, is passed in a single call. outNBElement tells
        // how many of outDoubleArray's leading slots hold results.
        core.ema(0, inReal.size() - 1, doubleInputArray, inputTimePeriod, outBegIdx,
                outNBElement, outDoubleArray);
        // getData uses startIndex to line each output up with its input bar.
        startIndex = outBegIdx.value;
        List<Double> dataList1 = new ArrayList<Double>();
        for (int i = 0; i < outNBElement.value; i++) {
            dataList1.add(outDoubleArray[i]);
        }
        dataList = dataList1;
    }
}
