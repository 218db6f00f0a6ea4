/*
 * A clickable footer view inflated from view_loadmore, whose whole area sends taps to the listener
 * given at construction; it can be hidden or shown, and its inner spinner can be toggled on its
 * own.
 */
package com.gartador.stocktrader.ui.utils;

import android.widget.LinearLayout;
import android.widget.ProgressBar;

import sg.com.utrade.androidapp.R;

public class LoadMoreView extends LinearLayout {

    /*
     * Constructors and Init
     */
    public LoadMoreView(OnClickListener listener) {

        super(app.core.WatchListItem.getInstance().getAppContext());

        inflate(app.core.WatchListItem.getInstance().getAppContext(), R.layout.view_loadmore, this);
        this.spinner = (ProgressBar)this.findViewById(R.id.loadmore_spinner);

        this.setOnClickListener(listener);
    }

    public void hide() {
        this.setVisibility(INVISIBLE);
    }

    public void show() {
        this.setVisibility(VISIBLE);
        // show resets the spinner to gone, so showSpinner has to come after show for the spinner
        // to appear.
        hideSpinner();
    }

    public void showSpinner() {
        this.spinner.setVisibility(VISIBLE);
    }

    public void hideSpinner() {
        this.spinner.setVisibility(GONE);
    }

    /*
     * Member variables
     */
    private ProgressBar spinner;
}
