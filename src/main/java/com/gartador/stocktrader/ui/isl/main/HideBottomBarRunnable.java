/*
 * When posted to a handler, hides both the bottom app bar and the middle navigation menu through
 * MainController, passing 300 to each.
 */
package com.gartador.stocktrader.ui.isl.main;

class HideBottomBarRunnable implements Runnable{

    final MainController mainController;

    HideBottomBarRunnable(final MainController mController){
        this.mainController = mController;
    }

    @Override
    public void run() {
        mainController.hideBottomBar(mainController.bottomAppBar, 300);
        mainController.hideBottomBar(mainController.bottomNavMenuMiddle, 300);
    }
}
