/*
 * Computes a simple moving average of each row's "Last Price" with TA-Lib and plots it as one line
 * on the chart that is passed in. setupData stores the averages and startIndex, their first bar.
 * getData, called once per bar, adds the matching point with a date label and widens the chart's
 * shared Y range.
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

public class SLSimpleMovAvg extends SLPlot {
    List<String> smaArrayColor = LocalSettingsStore.getInstance().getChartColors("SLSimpleMovAvg");
    List<Double> dataList;

    public SLSimpleMovAvg(SLChart chart) {
        super(chart);
        buttonText = "<font color=\"#"+smaArrayColor.get(0)+"\">SMA(param)</font>&nbsp;<font color=\"#FFFFFF\">X</font>&nbsp;";
        initSeries();
    }

    @Override
    public void getData(int i, Date row, float high, float low, float first, float last, long vol) {
        // Bars with no average are skipped, so the line starts at startIndex.
        if (i < startIndex || i - startIndex >= dataList.size())
            return;
        seriesList.get(0).add(i,dataList.get(i-startIndex),DateFormat.format(chart.bottomFormat,row).toString());
        // The range is only widened, never reset, so the average stays within the scale that other
        // plots on the same chart already set.
        chart.minY = Math.min(chart.minY,dataList.get(i-startIndex));
        chart.maxY = Math.max(chart.maxY,dataList.get(i-startIndex));
    }

    public void initSeries() {
        addSeries(Line.class);
        seriesList.get(0).setColor(com.steema.teechart.drawing.Color.fromArgb(Color.parseColor("#"+smaArrayColor.get(0))));
        // The line starts hidden.
        seriesList.get(0).setVisible(false);
    }

    @Override
    public void setupData(List<Object> data) {
        int period = Integer.valueOf(setting.periodList.get(0));
        float[] last = new float[data.size()];
        for (int pos = 0 ; pos < data.size() ; pos ++)
            last[pos] = Float.valueOf(((Map<String,Object>)data.get(pos)).get("Last Price").toString());

        MInteger outBegIndex =new MInteger();
        MInteger outNbElement =new MInteger();
        double[] result=new double[data.size()];
        // TA-Lib's SMA starts at bar period-1; for example, 10 bars with period 5 give begin index
        // 4 and 6 averages.
        core.sma(0,
                data.size()-1,
                last,
                period,
                outBegIndex,
                outNbElement,
                result);
        List<Double> tempData = new ArrayList<>();
        for (int i = 0; i< outNbElement.value; i++)
            tempData.add(result[i]);
        startIndex = outBegIndex.value;
        dataList = tempData;
    }
}
