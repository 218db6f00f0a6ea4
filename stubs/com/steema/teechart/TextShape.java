// Stand-in for TeeChart's text shape: a text with its font, fill brush, transparency and whether
// it is placed by its own left/top (axis label items and annotation boxes use it).
package com.steema.teechart;

import com.steema.teechart.drawing.ChartBrush;
import com.steema.teechart.drawing.ChartFont;
import com.steema.teechart.drawing.Color;

public class TextShape {
    private final ChartFont font = new ChartFont();
    private final ChartBrush brush = new ChartBrush(Color.WHITE);
    private boolean transparent, customPosition;
    private String text = "";

    public ChartFont getFont() { return font; }
    public ChartBrush getBrush() { return brush; }
    public void setTransparent(boolean transparent) { this.transparent = transparent; }
    public boolean getTransparent() { return transparent; }
    public void setCustomPosition(boolean customPosition) { this.customPosition = customPosition; }
    public boolean getCustomPosition() { return customPosition; }
    public void setText(String text) { this.text = text == null ? "" : text; }
    public String getText() { return text; }
}
