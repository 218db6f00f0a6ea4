/*
 * Computes the Parabolic SAR from each bar's "High Price" and "Low Price" with TA-Lib and draws it
 * as one line series on an SLChart. setupData turns the two settings from hundredths into
 * fractions, runs the calculation, and stores the outputs together with startIndex. getData adds
 * each bar's SAR, records it in XYMap (0.0 for bars without output), and keeps the chart's
 * minY/maxY equal to the SAR range.
 */
package com.gartador.stocktrader.ui.isl.Chart.Plot;

import android.graphics.Color;
import android.text.format.DateFormat;
import android.util.SparseArray;

import com.gartador.stocktrader.ui.isl.Chart.SLChart;
import com.gartador.stocktrader.ui.isl.Chart.SLPlot;
import com.steema.teechart.styles.Line;
import com.tictactec.ta.lib.MInteger;

import app.core.db.LocalSettingsStore;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class SLParabolicSAR extends SLPlot {
    // option, parabolicSAR dropdown options 0-acceleration factor, 1-maximum
    // acceleration factor, both given in hundredths
    // data
    List<Double> dataList;

    /**
     * XYMap is keyed by bar index and holds that bar's SAR, or 0.0 where no SAR exists.
     */
    public SparseArray<Double> XYMap = new SparseArray<Double>();

    List<String> parabolicArrayColor = LocalSettingsStore.getInstance().getChartColors("SLParabolicSAR");

    public SLParabolicSAR(SLChart chart1) {
        super(chart1);
        buttonText = "<font color=\"#" + parabolicArrayColor.get(0) + "\">SAR (param)</font>&nbsp;&nbsp;<font color=\"#FFFFFF\">X</font>&nbsp;";

        initSeries();
    }

    @Override
    public void getData(int index, Date dt, float O, float H, float L, float C, long V) {
        // The warm-up bars and any bars past the output still get an XYMap entry of 0.0, so every
        // bar index that getData sees has a key.
        if (index < startIndex || index - startIndex >= dataList.size()) {
            XYMap.put(index, 0.0);
            return;
        }
        Double sar = dataList.get(index - startIndex);
        seriesList.get(0).add(index, sar, DateFormat.format(chart.bottomFormat, dt).toString());
        XYMap.put(index, sar);

        // At the first bar with output, the range is reset to that bar's SAR. Any earlier
        // minY/maxY values are dropped.
        if (index == startIndex) {
            chart.maxY = sar;
            chart.minY = sar;
        }

        chart.maxY = Math.max(chart.maxY, sar);
        chart.minY = Math.min(chart.minY, sar);
    }

    public void initSeries() {
        addSeries(Line.class);
        ((Line) seriesList.get(0))
                .setColor(com.steema.teechart.drawing.Color.fromArgb(Color.parseColor("#" + parabolicArrayColor.get(0))));
        chart.initSeries();
    }

    @Override
    public void setupData(List<Object> inReal) {
        // The settings are in hundredths. For example, a setting of 2 gives an acceleration of
        // about 0.02, and 20 gives a maximum of about 0.2.
        double optInAcceleration = setting.periodList.get(0) * 0.01f;
        double optInMaximum = setting.periodList.get(1) * 0.01f;
        MInteger outBegIdx = new MInteger();
        MInteger outNBElement = new MInteger();
        double[] outDoubleArray = new double[inReal.size()];
        float[] fHigh = new float[inReal.size()];
        float[] fLow = new float[inReal.size()];
        for (int i = 0; i < inReal.size(); i++) {
            // SAR uses only the high and low prices, unlike the other indicators here, which read
            // "Last Price".
            fHigh[i] = Float.valueOf(((Map<String, Object>) inReal.get(i)).get("High Price").toString()).floatValue();
            fLow[i] = Float.valueOf(((Map<String, Object>) inReal.get(i)).get("Low Price").toString()).floatValue();
        }

        // The results fill outDoubleArray from index 0, and outBegIdx marks the input bar that the
        // first result belongs to.
        core.sar(0, inReal.size() - 1, fHigh, fLow,
                optInAcceleration, optInMaximum, outBegIdx, outNBElement, outDoubleArray);
        startIndex = outBegIdx.value;
        List<Double> dataList1 = new ArrayList<Double>();
        for (int i = 0; i < outNBElement.value; i++) {
            dataList1.add(outDoubleArray[i]);
        }
        dataList = dataList1;
    }
}
