// Stand-in for TeeChart's annotation tool: a text box at a pixel position of its chart, drawn
// while active. A width or height not set is taken from the text when drawn, so both read 0 until
// the box has been drawn once.
package com.steema.teechart.tools;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.steema.teechart.TChart;
import com.steema.teechart.TextShape;

public class Annotation {
    private static final int PADDING = 4;
    private final TChart chart;
    private final TextShape shape = new TextShape();
    private boolean active = true;
    private int left, top, width, height, drawnWidth, drawnHeight;

    public Annotation(TChart chart) {
        this.chart = chart;
        chart.getTools().add(this);
    }

    public TextShape getShape() { return shape; }

    public void setText(String text) { shape.setText(text); chart.postInvalidate(); }
    public String getText() { return shape.getText(); }
    public void setLeft(int left) { this.left = left; chart.postInvalidate(); }
    public void setTop(int top) { this.top = top; chart.postInvalidate(); }
    public void setWidth(int width) { this.width = width; chart.postInvalidate(); }
    public void setHeight(int height) { this.height = height; chart.postInvalidate(); }
    public int getWidth() { return width > 0 ? width : drawnWidth; }
    public int getHeight() { return height > 0 ? height : drawnHeight; }
    public void setActive(boolean active) { this.active = active; chart.postInvalidate(); }
    public boolean getActive() { return active; }

    /** Draws the box at left/top (the top-left corner of the chart unless custom-positioned). */
    public void draw(Canvas canvas) {
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setTextSize(shape.getFont().getSize());
        text.setColor(shape.getFont().getColor().getRGB());
        drawnWidth = (int) Math.ceil(text.measureText(shape.getText())) + 2 * PADDING;
        drawnHeight = (int) Math.ceil(text.descent() - text.ascent()) + 2 * PADDING;
        int x = shape.getCustomPosition() ? left : PADDING, y = shape.getCustomPosition() ? top : PADDING;
        int w = getWidth(), h = getHeight();
        if (!shape.getTransparent()) {
            Paint fill = new Paint();
            fill.setColor(shape.getBrush().getColor().getRGB());
            canvas.drawRect(x, y, x + w, y + h, fill);
        }
        canvas.drawText(shape.getText(), x + PADDING, y + (h - text.descent() - text.ascent()) / 2, text);
    }
}
