// Stand-in for TeeChart's brush: the fill colour.
package com.steema.teechart.drawing;

public class ChartBrush {
    private Color color;

    public ChartBrush(Color color) { this.color = color; }

    public void setColor(Color color) { this.color = color; }
    public Color getColor() { return color; }
}
