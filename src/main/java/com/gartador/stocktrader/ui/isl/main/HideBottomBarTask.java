/*
 * Hides both bottom bars with 300, like HideBottomBarRunnable, but as a TimerTask it runs on the
 * Timer's thread, not a handler's.
 */
package com.gartador.stocktrader.ui.isl.main;

import java.util.TimerTask;

class HideBottomBarTask extends TimerTask {

    final MainController mainController;

    HideBottomBarTask(final MainController mController){
        this.mainController = mController;
    }

    @Override
    public void run() {
        mainController.hideBottomBar(mainController.bottomAppBar, 300);
        mainController.hideBottomBar(mainController.bottomNavMenuMiddle, 300);
    }
}
