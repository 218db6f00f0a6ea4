// Stand-in for TeeChart's chart view (com.steema.teechart.TChart), a commercial renderer that no
// registry serves. A plain android.view.View that keeps the series, axes and annotations it is
// given and draws them in 2D on its Canvas: panel and back wall fills, the left and bottom axes
// with their labels, every visible series clipped to the plot area, and the active annotations.
// Legend and header are kept as flags only (the app hides both); there is no touch zoom or panning
// (the app disables the view and moves the axes itself).
package com.steema.teechart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.steema.teechart.drawing.Color;
import com.steema.teechart.drawing.Gradient;
import com.steema.teechart.styles.Series;
import com.steema.teechart.tools.Annotation;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class TChart extends View {
    /** The area behind everything: fill, corner radius and margins (percent of the view's size). */
    public static class Panel {
        private final TChart chart;
        private int borderRound, marginLeft = 3, marginTop = 4, marginRight = 3, marginBottom = 4;
        private Color color = Color.WHITE;
        private final Gradient gradient = new Gradient();
        private final Bevel bevel = new Bevel();

        Panel(TChart chart) { this.chart = chart; }

        public void setBorderRound(int r) { borderRound = r; chart.postInvalidate(); }
        public void setMarginBottom(int m) { marginBottom = m; chart.postInvalidate(); }
        public void setMarginRight(int m) { marginRight = m; chart.postInvalidate(); }
        public void setMarginTop(int m) { marginTop = m; chart.postInvalidate(); }
        /** Drops the background image; the stand-in keeps none, so only a redraw follows. */
        public void backImageClear() { chart.postInvalidate(); }
        public void setColor(Color c) { color = c; chart.postInvalidate(); }
        public Gradient getGradient() { return gradient; }
        public Bevel getBevel() { return bevel; }
    }

    /** The panel's outer bevel; only "none" is offered, so nothing is drawn for it. */
    public static class Bevel {
        private BevelStyle outer = BevelStyle.NONE;

        public void setOuter(BevelStyle style) { outer = style; }
    }

    /** 3D or 2D; the stand-in draws in 2D either way. */
    public static class Aspect {
        private boolean view3D = true;

        public void setView3D(boolean b) { view3D = b; }
    }

    /** Legend and header: kept as visibility flags only. */
    public static class Legend {
        private boolean visible = true;

        public void setVisible(boolean b) { visible = b; }
        public boolean getVisible() { return visible; }
    }

    public static class Panning {
        private ScrollMode allow = ScrollMode.NONE;
        private boolean active;

        public void setAllow(ScrollMode mode) { allow = mode; }
        public void setActive(boolean b) { active = b; }
    }

    public static class Walls {
        private final Wall back;

        Walls(TChart chart) { back = new Wall(chart); }

        public Wall getBack() { return back; }
    }

    /** The back wall: the fill of the plot area. */
    public static class Wall {
        private final TChart chart;
        private final Gradient gradient = new Gradient();
        private boolean transparent;
        private Color color = Color.WHITE;

        Wall(TChart chart) { this.chart = chart; }

        public Gradient getGradient() { return gradient; }
        public void setTransparent(boolean b) { transparent = b; chart.postInvalidate(); }
        public void setColor(Color c) { color = c; chart.postInvalidate(); }
    }

    public static class Axes {
        private final Axis left, bottom;

        Axes(TChart chart) {
            left = new Axis(chart, false);
            bottom = new Axis(chart, true);
        }

        public Axis getLeft() { return left; }
        public Axis getBottom() { return bottom; }
    }

    private static final int AXIS_COLOR = 0xFF808080;
    private final Panel panel = new Panel(this);
    private final Aspect aspect = new Aspect();
    private final Legend legend = new Legend(), header = new Legend();
    private final Zoom zoom = new Zoom(this);
    private final Panning panning = new Panning();
    private final Walls walls = new Walls(this);
    private final Axes axes = new Axes(this);
    private final List<Series> series = new ArrayList<Series>();
    private final List<Annotation> tools = new ArrayList<Annotation>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final DecimalFormat autoLabel = new DecimalFormat("#,##0.###");

    public TChart(Context context) {
        super(context);
    }

    public Panel getPanel() { return panel; }
    public Aspect getAspect() { return aspect; }
    public Legend getLegend() { return legend; }
    public Legend getHeader() { return header; }
    public Zoom getZoom() { return zoom; }
    public Panning getPanning() { return panning; }
    public Walls getWalls() { return walls; }
    public Axes getAxes() { return axes; }
    /** The series in drawing order. */
    public List<Series> getSeries() { return series; }
    /** The annotations made on this chart. */
    public List<Annotation> getTools() { return tools; }
    /** The chart that series and tools are made on: this view. */
    public TChart getChart() { return this; }

    public void addSeries(Series s) {
        if (!series.contains(s)) series.add(s);
        postInvalidate();
    }

    /** The plot area in pixels: the view less the panel margins and the space of the axis labels. */
    public Rect plotRect() {
        int w = getWidth(), h = getHeight();
        int left = w * panel.marginLeft / 100 + (axes.left.getVisible() ? labelWidth(axes.left) : 0);
        int top = h * panel.marginTop / 100;
        int right = w - w * panel.marginRight / 100;
        int bottom = h - h * panel.marginBottom / 100 - (axes.bottom.getVisible() ? labelHeight(axes.bottom) : 0);
        return new Rect(left, top, Math.max(left, right), Math.max(top, bottom));
    }

    private int labelWidth(Axis axis) {
        if (axis.getLabels().getCustomSize() > 0) return axis.getLabels().getCustomSize();
        int width = 0;
        for (String text : labelTexts(axis)) width = Math.max(width, (int) textPaint(labelSize(axis), AXIS_COLOR).measureText(text));
        return width + 6;
    }

    private int labelHeight(Axis axis) {
        return labelSize(axis) + 6;
    }

    private static int labelSize(Axis axis) {
        Axis.Items items = axis.getLabels().getItems();
        return items.size() > 0 ? items.shapes.get(0).getFont().getSize() : 20;
    }

    /** Custom item texts, or the minimum and maximum when there are none. */
    private List<String> labelTexts(Axis axis) {
        List<String> texts = new ArrayList<String>();
        Axis.Items items = axis.getLabels().getItems();
        for (TextShape ts : items.shapes) texts.add(ts.getText());
        if (texts.isEmpty()) {
            texts.add(autoLabel.format(axis.getMinimum()));
            texts.add(autoLabel.format(axis.getMaximum()));
        }
        return texts;
    }

    private Paint textPaint(int size, int color) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTextSize(size);
        p.setColor(color);
        return p;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect plot = plotRect();
        fill(canvas, new RectF(0, 0, getWidth(), getHeight()), panel.gradient, panel.color, panel.borderRound);
        if (!walls.back.transparent) fill(canvas, new RectF(plot), walls.back.gradient, walls.back.color, 0);

        canvas.save();
        canvas.clipRect(plot);
        for (Series s : new ArrayList<Series>(series)) {
            if (s.getVisible()) s.draw(canvas);
        }
        canvas.restore();

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(AXIS_COLOR);
        if (axes.left.getVisible()) {
            canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, paint);
            drawLabels(canvas, axes.left, plot);
        }
        if (axes.bottom.getVisible()) {
            canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, paint);
            drawLabels(canvas, axes.bottom, plot);
        }
        for (Annotation a : new ArrayList<Annotation>(tools)) {
            if (a.getActive()) a.draw(canvas);
        }
    }

    private void fill(Canvas canvas, RectF r, Gradient gradient, Color color, int round) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (gradient.getVisible()) p.setShader(gradient.shader(r.top, r.bottom, 255));
        else if (color.isTransparent()) return;
        else p.setColor(color.getRGB());
        canvas.drawRoundRect(r, round, round, p);
    }

    private void drawLabels(Canvas canvas, Axis axis, Rect plot) {
        Axis.Items items = axis.getLabels().getItems();
        List<Double> values = new ArrayList<Double>(items.values);
        List<TextShape> shapes = new ArrayList<TextShape>(items.shapes);
        if (values.isEmpty()) {
            List<String> texts = labelTexts(axis);
            values.add(axis.getMinimum());
            values.add(axis.getMaximum());
            for (String t : texts) {
                TextShape ts = new TextShape();
                ts.setText(t);
                ts.getFont().setSize(labelSize(axis));
                ts.getFont().setColor(Color.fromArgb(AXIS_COLOR));
                shapes.add(ts);
            }
        }
        double min = Math.min(axis.getMinimum(), axis.getMaximum()), max = Math.max(axis.getMinimum(), axis.getMaximum());
        for (int i = 0; i < values.size(); i++) {
            double v = values.get(i);
            if (v < min || v > max) continue;
            TextShape ts = shapes.get(i);
            Paint p = textPaint(ts.getFont().getSize(), ts.getFont().getColor().getRGB());
            float width = p.measureText(ts.getText());
            if (axis.horizontal) {
                canvas.drawText(ts.getText(), axis.calcXPosValue(v) - width / 2, plot.bottom + 3 - p.ascent(), p);
            } else {
                canvas.drawText(ts.getText(), plot.left - 3 - width, axis.calcYPosValue(v) - (p.ascent() + p.descent()) / 2, p);
            }
        }
    }
}
