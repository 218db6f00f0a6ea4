// Stand-in for TeeChart's scroll modes: only "none"; the app pans the axes itself.
package com.steema.teechart;

public enum ScrollMode {
    NONE
}
