// Stand-in for TeeChart's bar series: a bar from 0 to each y value, as wide as the given percent
// of the distance between two x units, filled in the series colour and outlined by its pen when
// the pen has a colour.
package com.steema.teechart.styles;

import android.graphics.Canvas;

import com.steema.teechart.TChart;
import com.steema.teechart.drawing.Color;

public class Bar extends Series {
    private int barWidthPercent = 70;

    public Bar(TChart chart) {
        super(chart);
    }

    public void setBarWidthPercent(int percent) { barWidthPercent = percent; chart.postInvalidate(); }

    @Override
    protected void drawSeries(Canvas canvas) {
        float half = Math.max(1f, Math.abs(x(1) - x(0)) * barWidthPercent / 100f) / 2;
        float origin = y(0);
        Color outline = getPen().getColor(null);
        for (int i = 0; i < getCount(); i++) {
            float cx = x(xValues.get(i)), top = Math.min(y(yValues.get(i)), origin), bottom = Math.max(y(yValues.get(i)), origin);
            canvas.drawRect(cx - half, top, cx + half, bottom, fill(getColor()));
            if (outline != null && getPen().getVisible())
                canvas.drawRect(cx - half, top, cx + half, bottom, stroke(outline, getPen().getWidth()));
        }
    }
}
