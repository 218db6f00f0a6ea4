/*
 * Draws the main price chart in four interchangeable styles: area, line, high-low and candle, all
 * fed from the same getData calls. Only one style is visible at a time, picked by the static
 * currentSeriesIndex in refreshSeries. XDateMap and XStartFlagList are public and must be filled
 * for the indexes in use before setAfterData or refreshLabel, which read them to place date labels
 * on the bottom axis. setAfterData fixes the axes to the data range, then refreshLabel rebuilds
 * the axis labels. zoom and paint rely on the ranges and cursor points that setAfterData sets up.
 */
package com.gartador.stocktrader.ui.isl.Chart.Chart;

import android.text.format.DateFormat;
import android.util.SparseArray;

import com.gartador.stocktrader.ui.isl.Chart.SLChart;
import com.gartador.stocktrader.ui.isl.Chart.SLPlot;
import com.steema.teechart.Rectangle;
import com.steema.teechart.TextShape;
import com.steema.teechart.drawing.Color;
import com.steema.teechart.drawing.GradientDirection;
import com.steema.teechart.styles.Area;
import com.steema.teechart.styles.Candle;
import com.steema.teechart.styles.HighLow;
import com.steema.teechart.styles.Line;

import app.core.db.LocalSettingsStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import sg.com.utrade.androidapp.R;

public class MainChart extends SLChart{
    /**
     * Close price per index, used by paint to place the crosshair.
     */
    private SparseArray<Float> XYMap = new SparseArray<Float>();
    private List<String> mainScatterColor = LocalSettingsStore.getInstance().getChartColors("SLMainStockScatter");
    /**
     * Hex colour list, indexed as 0 for unchanged, 1 for close above open and 2 for close below
     * open, in both the high-low and candle series.
     */
    private List<String> mainOHLCColor = LocalSettingsStore.getInstance().getChartColors("SLMainStockOHLC");

    /**
     * Date per index and the indexes that may carry a bottom label in the start-flag mode of
     * refreshLabel; refreshLabel expects XStartFlagList in ascending order.
     */
    public SparseArray<java.util.Date> XDateMap = new SparseArray<java.util.Date>();
    public List<Integer> XStartFlagList = new ArrayList<Integer>();


    public MainChart(){
        //初始化组件
        showY = true;
        chart.getPanel().setMarginBottom(3);
        chart.getPanel().setMarginTop(3);
        // Series positions are fixed: 0 area, 1 line, 2 high-low, 3 candle; refreshSeries and
        // every cast below rely on this order.
        addSeries(Area.class);   //面积线图
        addSeries(Line.class);   //曲线图
        addSeries(HighLow.class);   //竖线
        addSeries(Candle.class);  //蜡烛实体图

        ((HighLow)chart.getSeries().get(2)).getHighPen().setVisible(false);
        ((HighLow)chart.getSeries().get(2)).getLowPen().setVisible(false);
        initSeries();
    }

    /**
     * Static, so a style change applies to every MainChart instance.
     */
    public static int currentSeriesIndex=0;
    public int reporttime;

    /**
     * Tracks the close range (index 0 resets it) and appends the same bar to all four series; each
     * high-low bar gets its own colour from comparing close with open.
     */
    public void getData(int index,Date datetime,float open,float high,float low,float close,long vol){
        if(index==0){
            minY=close;
            maxY=close;
        }
        minY=Math.min(minY,close);
        maxY=Math.max(maxY,close);
        ((Area)chart.getSeries().get(0)).add((double)index,(double)close, DateFormat.format(bottomFormat, datetime).toString());
        ((Line) chart.getSeries().get(1)).add((double) index, (double) close, DateFormat.format(bottomFormat, datetime).toString());
        ((HighLow)chart.getSeries().get(2)).Add((double)index,(double)high,(double)low,close==open?Color.fromArgb(android.graphics.Color.parseColor("#"+mainOHLCColor.get(0))):close>open? Color.fromArgb(android.graphics.Color.parseColor("#"+mainOHLCColor.get(1))): Color.fromArgb(android.graphics.Color.parseColor("#"+mainOHLCColor.get(2))));
        ((Candle)chart.getSeries().get(3)).add((double)index,(double)open,(double)high,(double)low,(double)close);
        XYMap.put(index,close);
    }

    @Override
    public void paint(int index){
        float yValue = 0;
        // Without an entry for the index, the date label shows the current time and the price
        // falls back to 0.
        Date dateValue = new Date();
        if(XYMap.indexOfKey(index)>=0) {
            yValue = XYMap.get(index);
            dateValue=XDateMap.get(index);
        }
        xLine.getPoint(0).setY((double) yValue);
        xLine.getPoint(1).setY((double) yValue);
        yLine.getPoint(0).setX((double) index);
        yLine.getPoint(1).setX((double) index);

        xLinemark.setText(showPDecimal.format(yValue));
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

        yLinemark.setText(DateFormat.format(leftFormat, dateValue).toString());
        // The date label sits at the pixel position of the axis minimum, the bottom of the plot,
        // centred on the index, or shifted 35 pixels left before it has a measured width.
        yLinemark.setTop(chart.getAxes().getLeft().calcYPosValue(chart.getAxes().getLeft().getMinimum()));
        if(yLinemark.getWidth()==0){
            yLinemark.setLeft(chart.getAxes().getBottom().calcXPosValue(index)-35);
        }else {
            yLinemark.setLeft(chart.getAxes().getBottom().calcXPosValue(index) - yLinemark.getWidth() / 2);
        }

        point.getPoint(0).setX((double) index);
        point.getPoint(0).setY((double) yValue);
    }

    public void refreshLabel(){
        // The ratios of the visible range to the full range measure zoom. For example, maxX=200
        // with 40..80 visible gives xscale=0.2; the y range is compared with the padded range that
        // setAfterData uses.
        double xscale = (chart.getAxes().getBottom().getMaximum()  - chart.getAxes().getBottom().getMinimum())/maxX;
        double yscale = (chart.getAxes().getLeft().getMaximum() - chart.getAxes().getLeft().getMinimum())/(maxY*1.01-minY*0.99);
        int axeYNum = 4;
        int axeXNum = 4;
        if(reporttime==1){
            axeXNum=5;
        }
        // More zoom gives more labels: below a quarter of the full x range the count is multiplied
        // by four (16, or 20 when reporttime is 1), below half it is doubled.
        if(xscale<0.25){
            axeXNum*=4;
        }else if(xscale<0.5){
            axeXNum*=2;
        }
        if(yscale<0.5){
            axeYNum=8;
        }
        chart.getAxes().getLeft().getLabels().getItems().clear();
        // Evenly spaced labels from the minimum up to just below the maximum, which is added after
        // the loop, so axeYNum+1 labels appear.
        for(int i=0;i<axeYNum;i++){     //刻度线
            double showValue = chart.getAxes().getLeft().getMinimum()+(chart.getAxes().getLeft().getMaximum()  - chart.getAxes().getLeft().getMinimum())*i/axeYNum;
            TextShape ts = chart.getAxes().getLeft().getLabels().getItems().add(showValue, showPDecimal.format(showValue));
            ts.getFont().setSize(22);
            ts.getFont().setColor(Color.fromArgb(chart.getContext().getResources().getColor(R.color.colorChartAxis)));
        }
        TextShape ts = chart.getAxes().getLeft().getLabels().getItems().add(chart.getAxes().getLeft().getMaximum(), showPDecimal.format(chart.getAxes().getLeft().getMaximum()));
        ts.getFont().setSize(22);
        ts.getFont().setColor(Color.fromArgb(chart.getContext().getResources().getColor(R.color.colorChartAxis)));

        chart.getAxes().getBottom().setAutomatic(false);
        chart.getAxes().getBottom().getLabels().getItems().clear();
        List<Integer> axeXdate= new ArrayList<Integer>();
        for(int i=0;i<axeXNum;i++){
            // Sample positions are spread over the full range 0..maxX, not the visible part, so a
            // higher count is what puts labels inside a zoomed window.
            int dateKey=(int)(maxX*i/axeXNum);
            if(reporttime==0||reporttime==2||reporttime==3){
                if(XDateMap.indexOfKey(dateKey)>=0){
                    axeXdate.add(dateKey);
                }
            }else{
                // label the first start flag at or after the sampled position
                if(XDateMap.indexOfKey(dateKey)>=0){
                    // Takes the first start flag at or after the sample that is not already
                    // labelled; a flag already used is skipped and the search goes on to the next
                    // one, so two samples never share a label.
                    for(int n=0;n<XStartFlagList.size();n++){
                        if(XStartFlagList.get(n)>=dateKey){
                            if(!axeXdate.contains(XStartFlagList.get(n))){
                                axeXdate.add(XStartFlagList.get(n));
                                break;
                            }
                        }
                    }
                }
            }
        }
        for(int i=0;i<axeXdate.size();i++){
            TextShape ts1 = chart.getAxes().getBottom().getLabels().getItems().add((double)axeXdate.get(i), DateFormat.format(bottomFormat, XDateMap.get(axeXdate.get(i))).toString());
            ts1.getFont().setSize(22);
            ts1.getFont().setColor(Color.fromArgb(chart.getContext().getResources().getColor(R.color.colorChartAxis)));
        }
        refreshSeries();
    }

    public void refreshSeries(){
        // Hides all four series first. In the bar modes (2 or 3), the view switches by itself to
        // candles when less than 70% of the x range is visible and to high-low bars otherwise.
        for(int i=0;i<4;i++){
            chart.getSeries().get(i).setVisible(false);
        }
        if(currentSeriesIndex==2||currentSeriesIndex==3){
            double xscale = (chart.getAxes().getBottom().getMaximum()  - chart.getAxes().getBottom().getMinimum())/maxX;
            if(xscale<0.7){
                currentSeriesIndex=3;
            }else{
                currentSeriesIndex=2;
            }
        }
        chart.getSeries().get(currentSeriesIndex).setVisible(true);

    }

    @Override
    public void setAfterData(){
        ((Area)chart.getSeries().get(0)).getAreaLines().setVisible(false);
        ((Area)chart.getSeries().get(0)).getGradient().setVisible(true);
        ((Area)chart.getSeries().get(0)).getGradient().setDirection(GradientDirection.VERTICAL);
        ((Area)chart.getSeries().get(0)).getGradient().setStartColor(Color.fromArgb(android.graphics.Color.parseColor("#"+mainScatterColor.get(0))));
        ((Area)chart.getSeries().get(0)).getGradient().setEndColor(Color.WHITE);
        ((Area)chart.getSeries().get(0)).setTransparency(50);
        ((Area)chart.getSeries().get(0)).getLinePen().setColor(Color.fromArgb(android.graphics.Color.parseColor("#"+mainScatterColor.get(0))));

        // 1% padding on the close range; zoom clamps to the same bounds.
        chart.getAxes().getLeft().setMinMax(minY*0.99,maxY*1.01);
        chart.getAxes().getBottom().setMinMax(0.0,maxX);

        // Gives each cursor line its two points, which paint later moves.
        xLine.add(chart.getAxes().getBottom().getMinimum(),chart.getAxes().getLeft().getMinimum());
        xLine.add(chart.getAxes().getBottom().getMaximum(),chart.getAxes().getLeft().getMinimum());
        yLine.add(chart.getAxes().getBottom().getMinimum(),chart.getAxes().getLeft().getMinimum());
        yLine.add(chart.getAxes().getBottom().getMinimum(),chart.getAxes().getLeft().getMaximum());

        ((HighLow)chart.getSeries().get(2)).setColor(Color.fromArgb(android.graphics.Color.parseColor("#"+mainOHLCColor.get(0))));
        ((Candle)chart.getSeries().get(3)).getPen().setColor(Color.fromArgb(android.graphics.Color.parseColor("#"+mainOHLCColor.get(0))));
        ((Candle)chart.getSeries().get(3)).setUpCloseColor(Color.fromArgb(android.graphics.Color.parseColor("#"+mainOHLCColor.get(1))));
        ((Candle)chart.getSeries().get(3)).setDownCloseColor(Color.fromArgb(android.graphics.Color.parseColor("#"+mainOHLCColor.get(2))));
        ((Candle)chart.getSeries().get(3)).setCandleWidth(8);

        chart.getAxes().getLeft().getLabels().setCustomSize(70);
        // Runs last, because the labels are computed from the axis ranges set above.
        refreshLabel();
    }

    @Override
    public void setFormat(int reporttime){
        super.setFormat(reporttime);
        // Kept for refreshLabel, which uses it to choose the label count and the labelling mode.
        this.reporttime = reporttime;
    }

    public void sortPlot(){
        Collections.sort(plotList,new Comparator<SLPlot>(){
            @Override
            public int compare(SLPlot a,SLPlot b){
                // Ascending numeric order of plotKey.
                return Integer.valueOf(a.setting.plotKey).compareTo(Integer.valueOf(b.setting.plotKey));
            }
        });
    }

    public void zoom(Rectangle rect){
        chart.getZoom().zoomRect(rect);
        // After the rectangle zoom, each axis is clamped back to the data bounds, using the same
        // 1% y padding as setAfterData, so the view cannot leave the data.
        if(chart.getAxes().getBottom().getMinimum()<minX){
            chart.getAxes().getBottom().setMinimum(minX);
        }
        if(chart.getAxes().getBottom().getMaximum()>maxX){
            chart.getAxes().getBottom().setMaximum(maxX);
        }
        if(chart.getAxes().getLeft().getMinimum()<minY*0.99){
            chart.getAxes().getLeft().setMinimum(minY*0.99);
        }
        if(chart.getAxes().getLeft().getMaximum()>maxY*1.01){
            chart.getAxes().getLeft().setMaximum(maxY*1.01);
        }
    }
}
