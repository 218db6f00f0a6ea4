package com.gartador.stocktrader.ui.utils;

/**
 * Lets a screen handle the device Back key before the default handling.
 */
public interface BackPressListener {

    /*
        Called when the Back Button is pressed on the Android device
        Return true to disregard the onBackPressed action and do nothing.
     */
    boolean onBackPressed();

}
