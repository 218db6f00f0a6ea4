/*
 * Computes Bollinger Bands from each bar's "Last Price" with TA-Lib's bbands over a simple moving
 * average, and draws them as three line series on an SLChart. setupData has to run before getData.
 * It stores one map per output bar, holding the mid band and the distances of the upper and lower
 * bands from it, and sets startIndex to the first input bar that has output. getData then turns
 * each bar's stored values back into absolute band prices and adds them to the series with a
 * formatted date label. It also widens the chart's minY/maxY so the bands and the close fit.
 */
package com.gartador.stocktrader.ui.isl.Chart.Plot;

import android.graphics.Color;
import android.text.format.DateFormat;

import com.gartador.stocktrader.ui.isl.Chart.SLChart;
import com.gartador.stocktrader.ui.isl.Chart.SLPlot;
import com.steema.teechart.styles.Line;
import com.tictactec.ta.lib.MAType;
import com.tictactec.ta.lib.MInteger;

import app.core.db.LocalSettingsStore;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SLBollingerBand extends SLPlot {
    // options, bollingerBand dropdown options 0-0:inputPeriod, 1-1:upperRange,
    // 2-2: lowerRange
    // data
    List<Map<String, Double>> dataList;
    /**
     * Only the first color in this list is used, both for the button label and for all three band
     * lines.
     */
    List<String> bbandArrayColor = LocalSettingsStore.getInstance().getChartColors("SLBollingerBand");

    public SLBollingerBand(SLChart chart1) {
        super(chart1);
        // The button label is HTML: the indicator name in the band color, followed by an "X" in
        // white.
        buttonText = "<font color=\"#" + bbandArrayColor.get(0) + "\">" + "Bollinger Band" + "(" + "param" + ", param" + ", param" + ")</font>&nbsp;<font color=\"#FFFFFF\">X</font>&nbsp;";

        initPlot();
    }

    @Override
    public void getData(int index, Date dt, float O, float H, float L, float C, long V) {
        // Bars before startIndex fall in the warm-up period where bbands produced nothing, and
        // bars past the end of dataList have no output either. For example, with a period of 20,
        // startIndex is 19, so bar 19 reads dataList entry 0.
        if (index < startIndex || index - startIndex >= dataList.size())
            return;
        Map<String, Double> map = dataList.get(index - startIndex);
        // The map holds offsets from the mid band rather than absolute prices. Each band is
        // rebuilt below as mid plus or minus its offset.
        double lowBand = map.get("Low Band");
        double midBand = map.get("Mid Band");
        double upperBand = map.get("Upper Band");

        seriesList.get(0).add(index, midBand, DateFormat.format(chart.bottomFormat, dt).toString());
        // The upper band is mid + offset. For example, Mid Band 10.0 and Upper Band 2.0 plot at
        // 12.0, and Low Band 1.5 plots at 8.5.
        seriesList.get(1).add(index, midBand + upperBand, DateFormat.format(chart.bottomFormat, dt).toString());
        seriesList.get(2).add(index, midBand - lowBand, DateFormat.format(chart.bottomFormat, dt).toString());
        // The close C is included so that a price outside the bands still fits within the chart's
        // vertical range.
        chart.minY = Math.min(chart.minY, Math.min(midBand - lowBand, C));
        chart.maxY = Math.max(chart.maxY, Math.max(midBand + upperBand, C));
    }

    public void initPlot() {
        addSeries(Line.class);
        addSeries(Line.class);
        addSeries(Line.class);
        ((Line) seriesList.get(0)).setColor(com.steema.teechart.drawing.Color.fromArgb(Color.parseColor("#" + bbandArrayColor.get(0))));
        ((Line) seriesList.get(1)).setColor(com.steema.teechart.drawing.Color.fromArgb(Color.parseColor("#" + bbandArrayColor.get(0))));
        ((Line) seriesList.get(2)).setColor(com.steema.teechart.drawing.Color.fromArgb(Color.parseColor("#" + bbandArrayColor.get(0))));

        ((Line) seriesList.get(1)).getLinePen().setWidth(2);
        ((Line) seriesList.get(2)).getLinePen().setWidth(2);

        // All three series are created hidden, and nothing in this class calls setVisible(true).
        seriesList.get(0).setVisible(false);
        seriesList.get(1).setVisible(false);
        seriesList.get(2).setVisible(false);

    }

    @Override
    public void setupData(List<Object> inReal) {
        // periodList index 0 is the averaging period, and indexes 1 and 2 are the deviation
        // multipliers for the upper and lower bands, widened to double.
        int inputTimePeriod = setting.periodList.get(0);
        double upperRange = setting.periodList.get(1);
        double lowerRange = setting.periodList.get(2);
        MInteger outBegIdx = new MInteger();
        MInteger outNBElement = new MInteger();
        double[] outRealUpperBand = new double[inReal.size()];
        double[] outRealMiddleBand = new double[inReal.size()];
        double[] outRealLowerBand = new double[inReal.size()];
        float[] doubleInputArray = new float[inReal.size()];
        for (int i = 0; i < inReal.size(); i++) {
            // Each price is parsed through its string form. A value that is not numeric throws
            // NumberFormatException, and a missing "Last Price" makes toString throw
            // NullPointerException.
            doubleInputArray[i] = Float.valueOf(((Map<String, Object>) inReal.get(i)).get("Last Price").toString()).floatValue();
        }
        // TA-Lib writes its results from array index 0 onward. outBegIdx reports which input bar
        // the first result belongs to, and outNBElement reports how many results were written.
        core.bbands(0, inReal.size() - 1, doubleInputArray, inputTimePeriod, upperRange, lowerRange, MAType.Sma, outBegIdx,
                outNBElement, outRealUpperBand, outRealMiddleBand, outRealLowerBand);
        startIndex = outBegIdx.value;
        List<Map<String, Double>> dataList1 = new ArrayList<Map<String, Double>>();
        for (int i = 0; i < outNBElement.value; i++) {
            Map<String, Double> map = new HashMap<String, Double>();
            // Upper and lower are stored as distances from the middle band, which is why getData
            // adds and subtracts them.
            map.put("Upper Band", outRealUpperBand[i] - outRealMiddleBand[i]);
            map.put("Mid Band", outRealMiddleBand[i]);
            map.put("Low Band", outRealMiddleBand[i] - outRealLowerBand[i]);

            dataList1.add(map);
        }
        // The finished list replaces dataList in a single assignment, so getData never sees a
        // half-filled list.
        dataList = dataList1;
    }
}
