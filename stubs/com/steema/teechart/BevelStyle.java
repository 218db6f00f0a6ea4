// Stand-in for TeeChart's bevel styles: only "none", the one the app sets on the panel.
package com.steema.teechart;

public enum BevelStyle {
    NONE
}
