/*
 * Opens the reserved drawer if it is not already visible, then posts DrawerWaitRunnable to the
 * worker thread. It holds the controller, counter and optional info map that later runnables read
 * through their owner fields.
 */
package com.gartador.stocktrader.ui.isl.main;

import com.gartador.stocktrader.ui.entity.StockCounter;

import app.core.WatchListItem;

import java.util.Map;

class ReservedViewRunnable implements Runnable{

    final MainController mainController;
    final StockCounter counter;
    /**
     * May be null, in which case CounterInfoRunnable uses its default setup.
     */
    final Map info;

    ReservedViewRunnable(final MainController mc, final StockCounter counter, final Map info){
        this.mainController = mc;
        this.counter = counter;
        this.info = info;
    }

    @Override
    public void run() {
        if(!mainController.layoutMain.isDrawerVisible(mainController.layoutReservedView)){
            mainController.showReservedView();
        }

        // Wait on the worker thread until the drawer has finished opening
        WatchListItem.getWorkerHandler().post(new DrawerWaitRunnable(this));
    }
}
