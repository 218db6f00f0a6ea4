/*
 * When posted to a handler, shows both the bottom app bar and the middle navigation menu through
 * MainController, passing 500 to each.
 */
package com.gartador.stocktrader.ui.isl.main;

class ShowBottomBarRunnable implements Runnable{

    final MainController mainController;

    ShowBottomBarRunnable(final MainController mController){
        this.mainController = mController;
    }

    @Override
    public void run() {
        mainController.showBottomBar(mainController.bottomAppBar, 500);
        mainController.showBottomBar(mainController.bottomNavMenuMiddle, 500);
    }
}
