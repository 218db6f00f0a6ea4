/*
 * Runs on the main handler once the drawer wait ends. It builds a new counter info container for
 * the counter held two owner levels up, then picks one of three follow-up steps from the
 * upper-cased exchange code.
 */
package com.gartador.stocktrader.ui.isl.main;

import com.gartador.stocktrader.ui.isl.main.info.SLCounterInfoContainer;
import com.gartador.stocktrader.ui.utils.TermsConditionView;

import app.core.Trading.RequestType;

class CounterInfoRunnable implements Runnable{

    final DrawerWaitRunnable owner;

    CounterInfoRunnable(final DrawerWaitRunnable owner){
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.owner.mainController.counterInfoContainer = new SLCounterInfoContainer();
        // With no info map, the view opens with a null entity, RequestType.Counter and menu 0.
        // Otherwise the three values come from the "Entity", "Info Type" and "Menu" keys, and
        // "Menu" must hold an Integer for the int cast.
        this.owner.owner.mainController.counterInfoContainer.setupView(this.owner.owner.counter, this.owner.owner.info == null ? null : this.owner.owner.info.get("Entity"), this.owner.owner.info == null ? RequestType.Counter : (RequestType)this.owner.owner.info.get("Info Type"), this.owner.owner.info == null ? 0 : (int)this.owner.owner.info.get("Menu"));

        // Exchanges that need a disclaimer or terms show them before continuing
        if(TermsConditionView.isAgreementPending(this.owner.owner.counter.getExchCode().toUpperCase())){
            this.owner.owner.mainController.setupSPDJIDisclaimer();
        }
        else if(TermsConditionView.isTermsRequired(this.owner.owner.counter.getExchCode().toUpperCase())){
            this.owner.owner.mainController.setupMKTTC();
        }
        else {
            // Reached only when the exchange has no pending agreement and no required terms; a
            // pending agreement wins when both checks hold.
            this.owner.owner.mainController.actionAfterTC();
        }
    }
}
