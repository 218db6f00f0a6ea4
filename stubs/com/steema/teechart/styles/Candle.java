// Stand-in for TeeChart's candle series: per point a wick from low to high in the pen's colour
// and a body from open to close, candle-width pixels wide, in the up colour when the close is not
// below the open, else the down colour. The y values are the closes.
package com.steema.teechart.styles;

import android.graphics.Canvas;

import com.steema.teechart.TChart;
import com.steema.teechart.drawing.Color;

public class Candle extends Series {
    private final ValueList openValues = new ValueList(), highValues = new ValueList(), lowValues = new ValueList();
    private int candleWidth = 6;
    private Color upCloseColor = Color.WHITE, downCloseColor = Color.RED;

    public Candle(TChart chart) {
        super(chart);
    }

    public void setCandleWidth(int width) { candleWidth = width; chart.postInvalidate(); }
    public void setUpCloseColor(Color c) { upCloseColor = c; chart.postInvalidate(); }
    public void setDownCloseColor(Color c) { downCloseColor = c; chart.postInvalidate(); }

    public int add(double x, double open, double high, double low, double close) {
        return addOhl(super.add(x, close, null), open, high, low);
    }

    /** A point given by its close alone: open, high and low equal it. */
    @Override
    public int add(double x, double y, String label) {
        return addOhl(super.add(x, y, label), y, y, y);
    }

    private int addOhl(int index, double open, double high, double low) {
        openValues.values.add(open);
        highValues.values.add(high);
        lowValues.values.add(low);
        return index;
    }

    @Override
    public void clear() {
        super.clear();
        openValues.values.clear();
        highValues.values.clear();
        lowValues.values.clear();
    }

    @Override
    public double minY() { return Math.min(lowValues.getMinimum(), yValues.getMinimum()); }

    @Override
    public double maxY() { return Math.max(highValues.getMaximum(), yValues.getMaximum()); }

    @Override
    protected void drawSeries(Canvas canvas) {
        float half = candleWidth / 2f;
        for (int i = 0; i < getCount(); i++) {
            double open = openValues.get(i), close = yValues.get(i);
            Color body = close >= open ? upCloseColor : downCloseColor;
            float cx = x(xValues.get(i));
            canvas.drawLine(cx, y(lowValues.get(i)), cx, y(highValues.get(i)), stroke(getPen().getColor(body), 1));
            float top = Math.min(y(open), y(close)), bottom = Math.max(y(open), y(close));
            canvas.drawRect(cx - half, top, cx + half, Math.max(bottom, top + 1), fill(body));
        }
    }
}
