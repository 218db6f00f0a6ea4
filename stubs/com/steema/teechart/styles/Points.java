// Stand-in for TeeChart's point series: a marker (its pointer) at each point.
package com.steema.teechart.styles;

import android.graphics.Canvas;

import com.steema.teechart.TChart;
import com.steema.teechart.drawing.ChartBrush;
import com.steema.teechart.drawing.Color;

public class Points extends Series {
    /** The marker: shape, fill and half sizes in pixels. */
    public static class Pointer {
        private PointerStyle style = PointerStyle.RECTANGLE;
        private final ChartBrush brush = new ChartBrush(Color.RED);
        private int horizSize = 4, vertSize = 4;

        public void setStyle(PointerStyle style) { this.style = style; }
        public ChartBrush getBrush() { return brush; }
        public void setHorizSize(int size) { horizSize = size; }
        public void setVertSize(int size) { vertSize = size; }
    }

    private final Pointer pointer = new Pointer();

    public Points(TChart chart) {
        super(chart);
    }

    public Pointer getPointer() { return pointer; }

    @Override
    protected void drawSeries(Canvas canvas) {
        for (int i = 0; i < getCount(); i++) {
            float cx = x(xValues.get(i)), cy = y(yValues.get(i));
            // The pointer is drawn as a filled rectangle without an outline in this stub, while
            // TeeChart's pointer also draws a pen border.
            canvas.drawRect(cx - pointer.horizSize, cy - pointer.vertSize, cx + pointer.horizSize, cy + pointer.vertSize,
                    fill(pointer.brush.getColor()));
        }
    }
}
