// Stand-in for TeeChart's gradient fill: start and end colours, drawn top to bottom when visible.
package com.steema.teechart.drawing;

import android.graphics.LinearGradient;
import android.graphics.Shader;

public class Gradient {
    private boolean visible;
    private GradientDirection direction = GradientDirection.VERTICAL;
    private Color startColor = Color.WHITE, endColor = Color.WHITE;

    public void setVisible(boolean visible) { this.visible = visible; }
    public boolean getVisible() { return visible; }
    public void setDirection(GradientDirection direction) { this.direction = direction; }
    public void setStartColor(Color c) { startColor = c; }
    public void setEndColor(Color c) { endColor = c; }

    /** The shader filling top..bottom from the start to the end colour, with the given alpha (0-255). */
    public Shader shader(float top, float bottom, int alpha) {
        return new LinearGradient(0, top, 0, bottom, withAlpha(startColor.getRGB(), alpha),
                withAlpha(endColor.getRGB(), alpha), Shader.TileMode.CLAMP);
    }

    private static int withAlpha(int argb, int alpha) {
        return (((argb >>> 24) * alpha / 255) << 24) | (argb & 0xFFFFFF);
    }
}
