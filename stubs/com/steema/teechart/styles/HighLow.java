// Stand-in for TeeChart's high-low series: a vertical line from each low to its high, in the
// point's own colour when given (else the series colour); the high and low pens, when visible,
// join the highs and the lows. The y values are the highs.
package com.steema.teechart.styles;

import android.graphics.Canvas;
import android.graphics.Path;

import com.steema.teechart.TChart;
import com.steema.teechart.drawing.ChartPen;
import com.steema.teechart.drawing.Color;

import java.util.ArrayList;
import java.util.List;

public class HighLow extends Series {
    private final ValueList lowValues = new ValueList();
    private final List<Color> colors = new ArrayList<Color>();
    private final ChartPen highPen = new ChartPen(), lowPen = new ChartPen();

    public HighLow(TChart chart) {
        super(chart);
    }

    public ChartPen getHighPen() { return highPen; }
    public ChartPen getLowPen() { return lowPen; }

    public int Add(double x, double high, double low, Color color) {
        int index = super.add(x, high, null);
        lowValues.values.add(low);
        colors.add(color);
        return index;
    }

    @Override
    public int add(double x, double y, String label) {
        int index = super.add(x, y, label);
        lowValues.values.add(y);
        colors.add(null);
        return index;
    }

    @Override
    public void clear() {
        super.clear();
        lowValues.values.clear();
        colors.clear();
    }

    @Override
    public double minY() { return Math.min(lowValues.getMinimum(), yValues.getMinimum()); }

    @Override
    protected void drawSeries(Canvas canvas) {
        for (int i = 0; i < getCount(); i++) {
            Color c = colors.get(i) != null ? colors.get(i) : getColor();
            float cx = x(xValues.get(i));
            canvas.drawLine(cx, y(lowValues.get(i)), cx, y(yValues.get(i)), stroke(c, getPen().getWidth()));
        }
        joinIf(canvas, highPen, yValues);
        joinIf(canvas, lowPen, lowValues);
    }

    private void joinIf(Canvas canvas, ChartPen pen, ValueList values) {
        if (!pen.getVisible() || getCount() == 0) return;
        Path path = new Path();
        for (int i = 0; i < getCount(); i++) {
            if (i == 0) path.moveTo(x(xValues.get(i)), y(values.get(i)));
            else path.lineTo(x(xValues.get(i)), y(values.get(i)));
        }
        canvas.drawPath(path, stroke(pen.getColor(getColor()), pen.getWidth()));
    }
}
