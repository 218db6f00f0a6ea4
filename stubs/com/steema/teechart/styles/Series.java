// Stand-in for TeeChart's series base class: keeps the points it is given (x, y and an optional
// label each), its colour (the brush), pen, marks and visibility, and draws itself on its chart's
// axes. Each style draws its own way; marks, when visible, write each y value above its point.
package com.steema.teechart.styles;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.steema.teechart.TChart;
import com.steema.teechart.drawing.ChartBrush;
import com.steema.teechart.drawing.ChartPen;
import com.steema.teechart.drawing.Color;

import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public abstract class Series {
    /** One list of values (the x or the y of every point). */
    public static class ValueList {
        final List<Double> values = new ArrayList<Double>();

        public double getMinimum() {
            double min = values.isEmpty() ? 0 : values.get(0);
            for (double v : values) min = Math.min(min, v);
            return min;
        }

        public double getMaximum() {
            double max = values.isEmpty() ? 0 : values.get(0);
            for (double v : values) max = Math.max(max, v);
            return max;
        }

        public int size() { return values.size(); }
        public double get(int i) { return values.get(i); }
    }

    /** A point of the series; setting x or y changes the stored point. */
    public class SeriesPoint {
        private final int index;

        SeriesPoint(int index) { this.index = index; }

        public void setX(double x) { xValues.values.set(index, x); chart.postInvalidate(); }
        public void setY(double y) { yValues.values.set(index, y); chart.postInvalidate(); }
    }

    public static class Marks {
        private boolean visible;

        public void setVisible(boolean b) { visible = b; }
        public boolean getVisible() { return visible; }
    }

    protected final TChart chart;
    protected final ValueList xValues = new ValueList(), yValues = new ValueList();
    protected final List<String> labels = new ArrayList<String>();
    private final ChartBrush brush = new ChartBrush(Color.fromArgb(0xFF404040));
    private final ChartPen pen = new ChartPen();
    private final Marks marks = new Marks();
    private boolean visible = true;

    protected Series(TChart chart) {
        this.chart = chart;
    }

    /** A new series of the given style on the chart (the third argument is not used here). */
    public static Series createNewSeries(TChart chart, Class type, Object unused)
            throws InstantiationException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        return (Series) type.getConstructor(TChart.class).newInstance(chart);
    }

    public void setVisible(boolean b) { visible = b; chart.postInvalidate(); }
    public boolean getVisible() { return visible; }

    public void clear() {
        xValues.values.clear();
        yValues.values.clear();
        labels.clear();
        chart.postInvalidate();
    }

    public int add(double x, double y) {
        return add(x, y, null);
    }

    /**
     * Each point is appended, so the returned index is always the last one; TeeChart keeps x
     * values in ascending order by default and inserts a point at its sorted place.
     */
    public int add(double x, double y, String label) {
        xValues.values.add(x);
        yValues.values.add(y);
        labels.add(label);
        chart.postInvalidate();
        return xValues.size() - 1;
    }

    public void setColor(Color c) { brush.setColor(c); chart.postInvalidate(); }
    public Color getColor() { return brush.getColor(); }
    public ChartBrush getBrush() { return brush; }
    public ChartPen getPen() { return pen; }
    public Marks getMarks() { return marks; }
    public ValueList getXValues() { return xValues; }
    public ValueList getYValues() { return yValues; }
    public SeriesPoint getPoint(int index) { return new SeriesPoint(index); }
    public int getCount() { return xValues.size(); }

    public double minX() { return xValues.getMinimum(); }
    public double maxX() { return xValues.getMaximum(); }
    public double minY() { return yValues.getMinimum(); }
    public double maxY() { return yValues.getMaximum(); }

    public void draw(Canvas canvas) {
        drawSeries(canvas);
        // Marks here are the plain y value in the series colour at a fixed 18-pixel size, written
        // just above the point; TeeChart draws each mark in a framed box with a callout line to
        // its point.
        if (marks.visible) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setTextSize(18);
            p.setColor(getColor().getRGB());
            DecimalFormat f = new DecimalFormat("#,##0.###");
            for (int i = 0; i < getCount(); i++) {
                String t = f.format(yValues.get(i));
                canvas.drawText(t, x(xValues.get(i)) - p.measureText(t) / 2, y(yValues.get(i)) - 4, p);
            }
        }
    }

    protected abstract void drawSeries(Canvas canvas);

    protected float x(double value) { return chart.getAxes().getBottom().calcXPosValue(value); }
    protected float y(double value) { return chart.getAxes().getLeft().calcYPosValue(value); }

    protected Paint stroke(Color color, int width) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(width);
        p.setColor(color.getRGB());
        return p;
    }

    protected Paint fill(Color color) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.FILL);
        p.setColor(color.getRGB());
        return p;
    }
}
