// Stand-in for TeeChart's point marker shapes: only the rectangle the app uses.
package com.steema.teechart.styles;

public enum PointerStyle {
    RECTANGLE
}
