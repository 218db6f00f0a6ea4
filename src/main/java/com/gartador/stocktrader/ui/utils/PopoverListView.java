/*
 * Wraps the list from the popoverview layout in a RelativeLayout and fills it through a
 * PopupListAdapter built from the given strings. Item clicks from the adapter are forwarded as
 * positions to one ItemSelectListener, which may be set or replaced at any time because it is read
 * when the click happens.
 */
package com.gartador.stocktrader.ui.utils;

import android.view.LayoutInflater;
import android.widget.ListView;
import android.widget.RelativeLayout;

import sg.com.utrade.androidapp.R;

public class PopoverListView extends RelativeLayout {

    /*
     * Constructors and init
     */
    public PopoverListView(String[] items) {

        // Uses the application context from WatchListItem, so callers need to pass only the items.
        super(app.core.WatchListItem.getInstance().getAppContext());
        this.items = items;
        this.inflateLayout();
    }
    /*
     * UI handling
     */
    private void inflateLayout() {
        LayoutInflater inflater = (LayoutInflater)app.core.WatchListItem.getInstance().getAppContext().getSystemService("layout_inflater");
        // Passing true attaches the inflated layout as a child of this view, so the findViewById
        // call below can reach the list.
        inflater.inflate(R.layout.popoverview, this, true);

        ListView listView = (ListView)this.findViewById(R.id.listView);
        this.adapter = new PopupListAdapter(app.core.WatchListItem.getInstance().getAppContext(), this.items);
        listView.setAdapter(this.adapter);

        this.adapter.setItemClickListener(new PopupListAdapter.ItemClickListener() {

            @Override
            public void onItemClick(int position) {

                // Clicks that arrive before any listener is set are dropped.
                if (onSelectListener != null)
                    onSelectListener.onSelect(position);
            }
        });
    }

    /*
     * Event callbacks
     */
    public void setOnSelectListener(ItemSelectListener listener) {
        this.onSelectListener = listener;
    }

    private ItemSelectListener onSelectListener;

    public static interface ItemSelectListener {
        public void onSelect(int index);
    }

    /*
     * Member variables
     */

    private String[] items;
    /**
     * Public so an owning view can drive selection and item refreshes on the adapter directly.
     */
    public PopupListAdapter adapter;
}
