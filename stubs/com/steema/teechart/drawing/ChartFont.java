// Stand-in for TeeChart's font: colour and size (in pixels here).
package com.steema.teechart.drawing;

public class ChartFont {
    private Color color = Color.fromArgb(0xFF000000);
    private int size = 20;

    public void setColor(Color color) { this.color = color; }
    public Color getColor() { return color; }
    public void setSize(int size) { this.size = size; }
    public int getSize() { return size; }
}
