// Stand-in for TeeChart's pen: width, colour (none set: the owner's colour) and visibility.
package com.steema.teechart.drawing;

public class ChartPen {
    private int width = 1;
    private Color color;
    private boolean visible = true;

    public void setWidth(int width) { this.width = width; }
    public int getWidth() { return width; }
    public void setColor(Color color) { this.color = color; }
    /** The pen's colour, or the given one when none was set. */
    public Color getColor(Color fallback) { return color != null ? color : fallback; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public boolean getVisible() { return visible; }
}
