/*
 * Backs a single-select list of labels, with position 0 selected at the start. setSelectedPosition
 * stores the chosen index and redraws, and getSelectedItem returns that label. Each row shows its
 * label and makes its second child visible only when selected.
 */
package com.gartador.stocktrader.ui.isl.Search;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.core.WatchListItem;

import java.util.ArrayList;

import sg.com.utrade.androidapp.R;

public class ExchangeParamAdapter extends ArrayAdapter<String> {
	private ArrayList<String> exchangeNames = new ArrayList<String>();
	private Integer selectedPosition;

	public ExchangeParamAdapter(ArrayList<String> exchangeNames) {
		super(WatchListItem.getInstance().getAppContext(), 0, exchangeNames);
		this.exchangeNames = exchangeNames;
		selectedPosition = 0;
	}

	/**
	 * Throws IndexOutOfBoundsException if the list is empty.
	 */
	public String getSelectedItem() {
		return exchangeNames.get(selectedPosition);
	}

	public void setSelectedPosition(int position) {
		this.selectedPosition = position;
		// The redraw moves the indicator to the new row.
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		// a new item layout is inflated for every row
		RelativeLayout itemLayout = (RelativeLayout) LayoutInflater.from(WatchListItem.getInstance().getAppContext()).inflate(R.layout.popview_item, parent, false);

		// assign data to the recreated views
		itemLayout.setTag(position);
		String exchangeName = exchangeNames.get(position);
		TextView exchangeLabel = (TextView) itemLayout.getChildAt(0);
		exchangeLabel.setText(exchangeName);

		// The Integer is unboxed here, so the positions are compared by value.
		if (selectedPosition == position) {
			// this is selected data, show the indicator
			itemLayout.getChildAt(1).setVisibility(View.VISIBLE);
		} else {
			// this is not selected data, hide indicator
			itemLayout.getChildAt(1).setVisibility(View.INVISIBLE);
		}

		return itemLayout;
	}
}
