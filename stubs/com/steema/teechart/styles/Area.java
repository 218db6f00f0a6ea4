// Stand-in for TeeChart's area series: the region between its line and the bottom of the plot,
// filled with its gradient when visible (else the series colour) at its transparency, the line on
// top and, when visible, a vertical area line under each point.
package com.steema.teechart.styles;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import com.steema.teechart.TChart;
import com.steema.teechart.drawing.ChartPen;
import com.steema.teechart.drawing.Gradient;

public class Area extends Line {
    private final ChartPen areaLines = new ChartPen();
    private final Gradient gradient = new Gradient();
    private int transparency;

    public Area(TChart chart) {
        super(chart);
    }

    public ChartPen getAreaLines() { return areaLines; }
    public Gradient getGradient() { return gradient; }
    /** Percent, 0 opaque to 100 invisible. */
    public void setTransparency(int percent) { transparency = percent; chart.postInvalidate(); }

    @Override
    protected void drawSeries(Canvas canvas) {
        if (getCount() == 0) return;
        Rect plot = chart.plotRect();
        Path area = path();
        area.lineTo(x(xValues.get(getCount() - 1)), plot.bottom);
        area.lineTo(x(xValues.get(0)), plot.bottom);
        area.close();
        int alpha = 255 * (100 - transparency) / 100;
        Paint p = fill(getColor());
        if (gradient.getVisible()) p.setShader(gradient.shader(plot.top, plot.bottom, alpha));
        else p.setAlpha(p.getAlpha() * alpha / 255);
        canvas.drawPath(area, p);
        if (areaLines.getVisible()) {
            Paint lines = stroke(areaLines.getColor(getColor()), areaLines.getWidth());
            for (int i = 0; i < getCount(); i++)
                canvas.drawLine(x(xValues.get(i)), y(yValues.get(i)), x(xValues.get(i)), plot.bottom, lines);
        }
        super.drawSeries(canvas);
    }
}
