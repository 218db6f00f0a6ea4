// Stand-in for TeeChart's colour (com.steema.teechart.drawing.Color): one ARGB value, made from
// an Android colour int, with the named colours the app uses.
package com.steema.teechart.drawing;

public class Color {
    public static final Color WHITE = new Color(0xFFFFFFFF);
    public static final Color RED = new Color(0xFFFF0000);
    public static final Color TRANSPARENT = new Color(0x00000000);
    public static final Color transparent = TRANSPARENT;

    private final int argb;

    private Color(int argb) {
        this.argb = argb;
    }

    public static Color fromArgb(int argb) {
        return new Color(argb);
    }

    /** The Android colour int. */
    public int getRGB() {
        return argb;
    }

    public boolean isTransparent() {
        return (argb >>> 24) == 0;
    }
}
