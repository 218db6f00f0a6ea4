/*
 * Plots the slow stochastic oscillator as two lines, Slow K and Slow D, in an indicator panel.
 * setupData reads each row's high, low and last prices and runs TA-Lib's stochastic with three
 * configured periods and simple averaging. It stores one map per result and keeps startIndex as
 * the first bar. getData adds both values per bar, records Slow K for the crosshair and tracks the
 * joint Y range. setAfterData scales the left axis to that range, and paint moves the crosshair to
 * a bar.
 */
package com.gartador.stocktrader.ui.isl.Chart.Plot;

import android.graphics.Color;
import android.text.format.DateFormat;
import android.util.SparseArray;

import com.gartador.stocktrader.ui.isl.Chart.SLPlot;
import com.steema.teechart.TextShape;
import com.steema.teechart.styles.Line;
import com.tictactec.ta.lib.MAType;
import com.tictactec.ta.lib.MInteger;

import app.core.db.LocalSettingsStore;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sg.com.utrade.androidapp.R;

public class SLStochastic extends SLPlot {
    public SparseArray<Double> XYMap = new SparseArray<>();
    /**
     * Entries 0 and 1 color Slow K and Slow D, so the list needs at least two entries.
     */
    List<String> stochasticArrayColor = LocalSettingsStore.getInstance().getChartColors("SLStochastic");

    List<Map<String,Double>> dataList;

    public SLStochastic() {
        super();
        buttonText = "<font color=\"#"+stochasticArrayColor.get(0)+"\">Slow K(param)</font>&nbsp;"+
                "<font color=\"#"+stochasticArrayColor.get(1)+"\">" +
                "    Slow D(param)</font>&nbsp" +
                ";&nbsp;<font color=\"#FFFFFF\">X</font>&nbsp;";
        indicator = true;
        initSeries();
    }

    @Override
    public void clearBackground() {
        chart.clearBackground();
    }

    @Override
    public void getData(int i, Date row, float high, float low, float first, float last, long vol) {
        // Bars outside the computed range get no points, but they record 0 for the crosshair.
        if (i < startIndex || i - startIndex >= dataList.size()){
            XYMap.put(i,0d);
            return;
        }

        Map<String, Double> temp = dataList.get(i-startIndex);
        double slowK = temp.get("Slow K");
        double slowD = temp.get("Slow D");
        seriesList.get(0).add(i,slowK,DateFormat.format(chart.bottomFormat,row).toString());
        seriesList.get(1).add(i,slowD,DateFormat.format(chart.bottomFormat,row).toString());
        // The crosshair follows Slow K only; Slow D is never shown in the value label.
        XYMap.put(i,slowK);

        // The first stochastic bar resets the shared range to its own pair, discarding earlier
        // values.
        if (i == startIndex){
            chart.maxY = Math.max(slowK, slowD);
            chart.minY = Math.min(slowK, slowD);
        }
        // Widens the range with the larger value of the pair as the top and the smaller as the
        // bottom; e.g. K=80 and D=60 can raise maxY to 80 and lower minY to 60.
        if (slowK > slowD){
            chart.maxY = Math.max(chart.maxY, slowK);
            chart.minY = Math.min(chart.minY, slowD);
        }
        else{
            chart.maxY = Math.max(chart.maxY, slowD);
            chart.minY = Math.min(chart.minY, slowK);
        }
    }

    public void initSeries() {
        addSeries(Line.class);
        addSeries(Line.class);
        seriesList.get(0).setColor(com.steema.teechart.drawing.Color.fromArgb(Color.parseColor("#"+stochasticArrayColor.get(0))));
        seriesList.get(1).setColor(com.steema.teechart.drawing.Color.fromArgb(Color.parseColor("#"+stochasticArrayColor.get(1))));
        // Both lines are added to seriesList before the chart's series are set up, as index 0 (K)
        // and index 1 (D).
        chart.initSeries();
    }

    @Override
    public void paint(int pos) {
        double sel = 0;
        if (XYMap.indexOfKey(pos)>=0)
            sel = XYMap.get(pos);
        // Same crosshair placement as the RSI panel: Y comes from the stored Slow K, or 0 for bars
        // with no value.
        chart.xLine.getPoint(0).setY(sel);
        chart.xLine.getPoint(1).setY(sel);
        chart.yLine.getPoint(0).setX(pos);
        chart.yLine.getPoint(1).setX(pos);

        chart.xLinemark.setText(chart.showPDecimal.format(sel));
        // The value label is centered on the value once it has a height, and offset by 15 pixels
        // before that.
        if (chart.xLinemark.getHeight()==0)
            chart.xLinemark.setTop(chart.chart.getAxes().getLeft().calcYPosValue((double) sel)-15);
        else
            chart.xLinemark.setTop(chart.chart.getAxes().getLeft().calcYPosValue((double) sel)-(chart.xLinemark.getHeight()/2));

        if (chart.xLinemark.getWidth()==0)
            chart.xLinemark.setLeft(10);
        else
            chart.xLinemark.setLeft(100-chart.xLinemark.getWidth()-10);
        chart.point.getPoint(0).setX(pos);
        chart.point.getPoint(0).setY(sel);
    }

    @Override
    public void saveBackground() {
        chart.saveBackground();
    }

    @Override
    public void setAfterData() {
        chart.chart.getAxes().getLeft().setAutomatic(false);
        // Unlike RSI, the axis uses the data range found in getData, not 0 to 100.
        chart.chart.getAxes().getLeft().setMinMax(chart.minY, chart.maxY);
        chart.chart.getAxes().getLeft().getLabels().getItems().clear();
        // Five labels at quarter steps; minY 20 and maxY 80 give 20, 35, 50, 65 and 80.
        for (int i = 0 ; i <= 4 ; i ++){
            double position = (chart.minY + ((chart.maxY - chart.minY) * i / 4));
            TextShape axi = chart.chart.getAxes().getLeft().getLabels().getItems().add(position,chart.showPDecimal.format(position));
            axi.getFont().setSize(22);
            axi.getFont().setColor(com.steema.teechart.drawing.Color.fromArgb(chart.chart.getContext().getResources().getColor(R.color.colorChartAxis)));
        }
        chart.chart.getAxes().getBottom().setAutomatic(false);
        chart.chart.getAxes().getBottom().setMinMax(0 , chart.maxX);
        chart.chart.getAxes().getBottom().setVisible(false);
        // Seeds the two-point crosshair lines that paint later moves.
        chart.xLine.add(chart.chart.getAxes().getBottom().getMinimum(),seriesList.get(0).getYValues().getMinimum());
        chart.xLine.add(chart.chart.getAxes().getBottom().getMaximum(), seriesList.get(0).getYValues().getMinimum());
        chart.yLine.add(chart.chart.getAxes().getBottom().getMinXValue(), chart.chart.getAxes().getLeft().getMinimum());
        chart.yLine.add(chart.chart.getAxes().getBottom().getMinXValue(), chart.chart.getAxes().getLeft().getMaximum());
        chart.chart.getAxes().getLeft().getLabels().setCustomSize(70);
    }

    @Override
    public void setupData(List<Object> data) {
        // The three configured periods, in order: fast K, slow K and slow D.
        int fastkPeriod = Integer.valueOf(setting.periodList.get(0));
        int slowkPeriod = Integer.valueOf(setting.periodList.get(1));
        int slowdPeriod = Integer.valueOf(setting.periodList.get(2));
        float[] high = new float[data.size()];
        float[] low = new float[data.size()];
        float[] last = new float[data.size()];
        for (int pos = 0 ; pos < data.size() ; pos ++){
            high[pos] = Float.valueOf(((Map<String,Object>)data.get(pos)).get("High Price").toString());
            low[pos] = Float.valueOf(((Map<String,Object>)data.get(pos)).get("Low Price").toString());
            last[pos] = Float.valueOf(((Map<String,Object>)data.get(pos)).get("Last Price").toString());
        }
        MInteger outBegIndex =new MInteger();
        MInteger outNbElement =new MInteger();
        double[] slowkResult=new double[data.size()];
        double[] slowdResult=new double[data.size()];
        // With SMA smoothing, the first output bar is (fastK-1)+(slowK-1)+(slowD-1); for example,
        // periods 5, 3, 3 give begin index 8.
        core.stoch(0,
                data.size()-1,
                high,
                low,
                last,
                fastkPeriod,
                slowkPeriod,
                MAType.Sma,
                slowdPeriod,
                MAType.Sma,
                outBegIndex,
                outNbElement,
                slowkResult,
                slowdResult);

        // Each map pairs K and D under the same keys that getData reads back.
        List<Map<String,Double>> tempData = new ArrayList<>();
        for (int i = 0; i< outNbElement.value; i++) {
            Map<String,Double> temp = new HashMap<>();
            temp.put("Slow K",slowkResult[i]);
            temp.put("Slow D",slowdResult[i]);
            tempData.add(temp);
        }
        startIndex = outBegIndex.value;
        dataList = tempData;
    }
}
