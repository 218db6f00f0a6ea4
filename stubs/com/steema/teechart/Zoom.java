// Stand-in for TeeChart's zoom: zoomRect sets both axes to the values under a pixel rectangle of
// the chart. Touch zooming is not offered (the app disables the chart view and zooms itself).
package com.steema.teechart;

public class Zoom {
    public enum ZoomStyle {
        INCHART
    }

    private final TChart chart;
    private ZoomStyle zoomStyle = ZoomStyle.INCHART;

    Zoom(TChart chart) {
        this.chart = chart;
    }

    public void setZoomStyle(ZoomStyle style) {
        zoomStyle = style;
    }

    public void zoomRect(Rectangle r) {
        Axis bottom = chart.getAxes().getBottom(), left = chart.getAxes().getLeft();
        double x0 = bottom.internalCalcPosPoint(r.x), x1 = bottom.internalCalcPosPoint(r.x + r.width);
        double y0 = left.internalCalcPosPoint(r.y + r.height), y1 = left.internalCalcPosPoint(r.y);
        bottom.setMinMax(Math.min(x0, x1), Math.max(x0, x1));
        left.setMinMax(Math.min(y0, y1), Math.max(y0, y1));
    }
}
