/*
 * Despite the exchange naming, this view lets the user pick a client search criterion. The labels
 * come from SearchCriteria in enum order, and the first one is the initial choice. The button
 * opens a PopupWindow at the right edge of the header by moving the selectexchange_list layout
 * into the popup and dimming the background. Choosing an item, or tapping the button again, closes
 * the popup, relabels the button and reports the criterion through the listener. The listener must
 * be set before any of this happens, because applySelectedParam calls it without a check. The view
 * also shows or hides a result-count header on the results list.
 */
package com.gartador.stocktrader.ui.isl.Search;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.core.Utility;

import java.util.ArrayList;

import sg.com.utrade.androidapp.R;

public class ExchangeFilterView extends RelativeLayout {
	/**
	 * Its selection starts at position 0, which matches the initial button label.
	 */
	private ExchangeParamAdapter clientParamAdapter;
	private FrameLayout dimmedBackground;
	private Button chooseExchangeButton;
	private LinearLayout exchangeListLayout;
	private ListView exchangeListView;
	private ListView clientResultListView;
	protected TextView searchInstructText;
	private TextView maxResultNoticeText;
	private TextView currentExchangeText;
	private RelativeLayout popupContent;
	private PopupWindow popupWindow;
	private RelativeLayout exchangeHeader;
	/**
	 * The container given to the constructor, used as the parent view for showAtLocation.
	 */
	private View anchorView;
	/**
	 * Inflated once and reused, so showResultCount and hideResultCount can add and remove the same
	 * instance.
	 */
	private View headerItemView;
	private ParamSelectListener selectListener;

	public interface ParamSelectListener {
		void onSelect(SLSearchClientController.SearchCriteria param);
	}

	public ExchangeFilterView(Context context, View container) {
		super(context);
		setUpViews(context, container);
	}

	private void setUpViews(Context context, View container) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.searchcounter, this, true);

		exchangeHeader = (RelativeLayout) findViewById(R.id.exchangeHeader);
		maxResultNoticeText = (TextView) findViewById(R.id.maxResultNotice);
		clientParamAdapter = new ExchangeParamAdapter(getClientParamList());

		anchorView = container;
		chooseExchangeButton = (Button) findViewById(R.id.choose_exchange);
		chooseExchangeButton.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
		// Builds a new label list; its first entry is the label at adapter position 0, which is
		// the initial selection.
		chooseExchangeButton.setText(getClientParamList().get(0) + "  >");
		currentExchangeText = (TextView) findViewById(R.id.current_Exchg);
		currentExchangeText.setTypeface(currentExchangeText.getTypeface(), Typeface.BOLD);
		currentExchangeText.setText(getResources().getString(R.string.button_filter));
		clientResultListView = (ListView) findViewById(R.id.listView);
		((LayoutParams) clientResultListView.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.exchangeHeader);
		searchInstructText = (TextView) findViewById(R.id.searchInstruct);

		headerItemView = LayoutInflater.from(context).inflate(R.layout.header_item, clientResultListView, false);
		clientResultListView.setBackgroundColor(context.getResources().getColor(R.color.colorTableHeaderFooterBg));
		clientResultListView.setCacheColorHint(context.getResources().getColor(R.color.colorF));

		dimmedBackground = (FrameLayout) findViewById(R.id.search_dimmed_bg);
		// Closes the popup without applying anything. A choice is applied as soon as an item is
		// clicked, so nothing is left pending here.
		dimmedBackground.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				popupWindow.dismiss();
				hideDropdown();
			}
		});
		exchangeListLayout = (LinearLayout) findViewById(R.id.selectexchange_list);
		exchangeListLayout.getChildAt(0).setVisibility(View.GONE);
		findViewById(R.id.clientparamlistview_topborder).setVisibility(View.VISIBLE);
		popupContent = new RelativeLayout(getContext());

		exchangeListView = (ListView) findViewById(R.id.exchangelistview);
		exchangeListView.setAdapter(clientParamAdapter);
		exchangeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// The order matters: store the choice, close the popup, then relabel the button
				// and notify the listener, and finally hide the layout.
				clientParamAdapter.setSelectedPosition(i);
				popupWindow.dismiss();
				applySelectedParam();
				hideDropdown();
			}
		});

		chooseExchangeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A second tap closes the popup and applies the current choice, so the listener
				// fires even when the choice is unchanged.
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
					applySelectedParam();
					hideDropdown();
				} else {
					dimmedBackground.setVisibility(View.VISIBLE);
					// A new popup is built on each opening, 350 pixels wide.
					popupWindow = new PopupWindow(popupContent, 350, ViewGroup.LayoutParams.WRAP_CONTENT);
					LayoutParams popupWindowLayoutParams = new LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					int[] location = new int[2];
					exchangeHeader.getLocationInWindow(location); // anchor the popup at the right edge of the exchange header
					int x = location[0] + exchangeHeader.getWidth();
					// The status bar height is added to the y offset.
					int y = location[1] + Utility.getInstance().getStatusBarHeight();

					((ViewGroup) exchangeListLayout.getParent()).removeView(exchangeListLayout);
					popupContent.addView(exchangeListLayout, popupWindowLayoutParams);
					exchangeListLayout.setVisibility(View.VISIBLE);
					popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, x, y);
				}
			}
		});
	}

	public ArrayList<String> getClientParamList() {
		ArrayList<String> clientParamList = new ArrayList<String>();
		for (int i = 0; i < SLSearchClientController.SearchCriteria.values().length; i++) {
			// Each enum ordinal is mapped to its label, so list positions line up with
			// SearchCriteria.values().
			clientParamList.add(SLSearchClientController.SearchCriteria.getLabelForCode(getContext(), i));
		}
		return clientParamList;
	}

	public ListView getClientResultListView() {
		return this.clientResultListView;
	}

	/**
	 * If the dropdown is open, it is closed through the background tap and true is returned;
	 * otherwise nothing happens and false is returned.
	 */
	public boolean getSelectParamState() {
		if (exchangeListLayout.getVisibility() == View.VISIBLE) {
			dimmedBackground.performClick();
			return true;
		} else {
			return false;
		}
	}

	public String getSelectedParam() {
		return clientParamAdapter.getSelectedItem();
	}

	public void showResultCount() {
		// The header is added only once.
		if (clientResultListView.getHeaderViewsCount() == 0) {
			clientResultListView.addHeaderView(headerItemView, null, false);
		}
		// Once a header is present, getAdapter returns a wrapper whose count includes that header,
		// so 1 is subtracted. For example, 20 clients plus the header give 21, and 20 is shown.
		maxResultNoticeText.setText(String.format(
				getResources().getString(R.string.SEARCH_NOTICE), clientResultListView.getAdapter().getCount() - 1));
		maxResultNoticeText.setVisibility(View.VISIBLE);
	}

	public void applySelectedParam() {
		String selParam = clientParamAdapter.getSelectedItem();
		chooseExchangeButton.setText(selParam + "  >");
		// fromLabel maps the shown label back to its criterion.
		selectListener.onSelect(SLSearchClientController.SearchCriteria.fromLabel(getContext(), selParam));
	}

	public void hideResultCount() {
		if (clientResultListView.getHeaderViewsCount() != 0) {
			clientResultListView.removeHeaderView(headerItemView);
		}
		maxResultNoticeText.setVisibility(View.GONE);
	}

	public void hideDropdown() {
		dimmedBackground.setVisibility(View.GONE);
		exchangeListLayout.setVisibility(View.GONE);
    }

	/**
	 * Relabels the header from resources and the button from the selected criterion, so each
	 * showing of the results follows the current language.
	 */
	public void refresh() {
		currentExchangeText.setText(getResources().getString(R.string.button_filter));
		chooseExchangeButton.setText(clientParamAdapter.getSelectedItem() + "  >");
	}

	public void setOnSelectListener(ParamSelectListener listener) {
		this.selectListener = listener;
	}
}
