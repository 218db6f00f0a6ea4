/*
 * Runs on the worker thread and spins until the main layout reports the reserved drawer open. It
 * then posts CounterInfoRunnable to the main handler.
 */
package com.gartador.stocktrader.ui.isl.main;

import app.core.WatchListItem;

class DrawerWaitRunnable implements Runnable {

    final ReservedViewRunnable owner;

    DrawerWaitRunnable(final ReservedViewRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Busy-wait until the drawer is fully open
        while (!owner.mainController.layoutMain.isDrawerOpen(owner.mainController.layoutReservedView)) {

        }
        WatchListItem.getMainHandler().post(new CounterInfoRunnable(this));
    }
}
