// Stand-in for TeeChart's line series: joins its points in the order they were added, with its
// line pen (in the series colour unless the pen has its own).
package com.steema.teechart.styles;

import android.graphics.Canvas;
import android.graphics.Path;

import com.steema.teechart.TChart;
import com.steema.teechart.drawing.ChartPen;

public class Line extends Series {
    private final ChartPen linePen = new ChartPen();

    public Line(TChart chart) {
        super(chart);
    }

    public ChartPen getLinePen() { return linePen; }

    protected Path path() {
        Path path = new Path();
        for (int i = 0; i < getCount(); i++) {
            if (i == 0) path.moveTo(x(xValues.get(i)), y(yValues.get(i)));
            else path.lineTo(x(xValues.get(i)), y(yValues.get(i)));
        }
        return path;
    }

    @Override
    protected void drawSeries(Canvas canvas) {
        if (getCount() == 0 || !linePen.getVisible()) return;
        canvas.drawPath(path(), stroke(linePen.getColor(getColor()), linePen.getWidth()));
    }
}
