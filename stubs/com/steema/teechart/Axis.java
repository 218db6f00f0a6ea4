// Stand-in for a TeeChart axis (left or bottom): its range (automatic from the chart's visible
// series until set), its labels (custom items when given, else the minimum and maximum), and the
// conversions between values and pixels of the chart's plot area.
package com.steema.teechart;

import com.steema.teechart.styles.Series;

import java.util.ArrayList;
import java.util.List;

public class Axis {
    /** An axis's labels: a width kept free for them and the custom label items. */
    public static class Labels {
        private int customSize;
        private final Items items = new Items();

        public void setCustomSize(int size) { customSize = size; }
        public int getCustomSize() { return customSize; }
        public Items getItems() { return items; }
    }

    /** Custom label items: a text placed at an axis value. */
    public static class Items {
        final List<Double> values = new ArrayList<Double>();
        final List<TextShape> shapes = new ArrayList<TextShape>();

        public void clear() {
            values.clear();
            shapes.clear();
        }

        public TextShape add(double value, String text) {
            TextShape ts = new TextShape();
            ts.setText(text);
            values.add(value);
            shapes.add(ts);
            return ts;
        }

        public int size() { return values.size(); }
    }

    private final TChart chart;
    final boolean horizontal;
    private boolean automaticMin = true, automaticMax = true, visible = true;
    private double minimum, maximum;
    private final Labels labels = new Labels();

    Axis(TChart chart, boolean horizontal) {
        this.chart = chart;
        this.horizontal = horizontal;
    }

    public void setAutomatic(boolean automatic) {
        automaticMin = automaticMax = automatic;
    }

    public void setMinMax(double min, double max) {
        setMinimum(min);
        setMaximum(max);
    }

    public void setMinimum(double min) {
        minimum = min;
        automaticMin = false;
        chart.postInvalidate();
    }

    public void setMaximum(double max) {
        maximum = max;
        automaticMax = false;
        chart.postInvalidate();
    }

    public double getMinimum() {
        return automaticMin ? dataRange()[0] : minimum;
    }

    public double getMaximum() {
        return automaticMax ? dataRange()[1] : maximum;
    }

    /** The smallest x value of the chart's visible series (0 when they hold none). */
    public double getMinXValue() {
        double min = Double.NaN;
        for (Series s : chart.getSeries()) {
            if (s.getVisible() && s.getCount() > 0)
                min = Double.isNaN(min) ? s.minX() : Math.min(min, s.minX());
        }
        return Double.isNaN(min) ? 0 : min;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        chart.postInvalidate();
    }

    public boolean getVisible() { return visible; }

    public Labels getLabels() { return labels; }

    /** Pixel x of a value on a horizontal scale of this axis. */
    public int calcXPosValue(double value) {
        android.graphics.Rect r = chart.plotRect();
        return (int) Math.round(r.left + fraction(value) * r.width());
    }

    /** Pixel y of a value on a vertical scale of this axis. */
    public int calcYPosValue(double value) {
        android.graphics.Rect r = chart.plotRect();
        return (int) Math.round(r.bottom - fraction(value) * r.height());
    }

    /** The axis value under a pixel (x for the bottom axis, y for the left one). */
    public double internalCalcPosPoint(int pixel) {
        android.graphics.Rect r = chart.plotRect();
        double f = horizontal ? (r.width() == 0 ? 0 : (pixel - r.left) / (double) r.width())
                : (r.height() == 0 ? 0 : (r.bottom - pixel) / (double) r.height());
        return getMinimum() + f * (getMaximum() - getMinimum());
    }

    private double fraction(double value) {
        double min = getMinimum(), max = getMaximum();
        return max == min ? 0 : (value - min) / (max - min);
    }

    private double[] dataRange() {
        double min = Double.NaN, max = Double.NaN;
        for (Series s : chart.getSeries()) {
            if (!s.getVisible() || s.getCount() == 0) continue;
            double lo = horizontal ? s.minX() : s.minY(), hi = horizontal ? s.maxX() : s.maxY();
            min = Double.isNaN(min) ? lo : Math.min(min, lo);
            max = Double.isNaN(max) ? hi : Math.max(max, hi);
        }
        return Double.isNaN(min) ? new double[] {0, 0} : new double[] {min, max};
    }
}
