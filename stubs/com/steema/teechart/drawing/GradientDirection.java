// Stand-in for TeeChart's gradient direction: only the vertical (top to bottom) one the app uses.
package com.steema.teechart.drawing;

public enum GradientDirection {
    VERTICAL
}
