/*
 * Filters a view by exchange with multi-select. The exchange codes are copied from user settings
 * into an ExchangeFilterAdapter. The button toggles an inline dropdown and a dimmed background.
 * The All and Clear buttons change the selection and then close the dropdown by clicking the
 * background. Closing that way relabels the button and hands the selected codes to the listener,
 * so setOnSelectListener must be called before the dropdown is first closed.
 */
package com.gartador.stocktrader.ui.isl.Search;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gartador.stocktrader.user.MarketInfo;
import com.gartador.stocktrader.user.SLEnvironment;

import java.util.ArrayList;

import sg.com.utrade.androidapp.R;

public class ExchangeSelectorView extends RelativeLayout {
	private ExchangeFilterAdapter adapter;
	private FrameLayout dimmedBackground;
	private Button exchangeButton, selectAllButton, clearButton;
	private LinearLayout selectorLayout;
	private ListView listView;
	/**
	 * A copy, so the adapter's list is separate from the settings list.
	 */
	private ArrayList<String> exchangeCodes = new ArrayList<String>(SLEnvironment.getInstance().getUserSettings().getExchangeCodes());
	private TextView currentExchangeText;
	private ExchangeSelectListener selectListener;
	private boolean compact;

	public interface ExchangeSelectListener {
		void onSelect(ArrayList<String> selectedCodes);
	}

	public ExchangeSelectorView(Context context) {
		super(context);
		setUpViews(context);
		// setUpViews reads compact before this line runs, so here it sees the default false.
		compact = false;
	}

	public ExchangeSelectorView(Context context, boolean compact) {
		super(context);
		// Assigned before setUpViews so that the smaller text size is applied.
		this.compact = compact;
		setUpViews(context);
	}

	private void setUpViews(Context context) {
		adapter = new ExchangeFilterAdapter(exchangeCodes);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.searchcounter, this, true);

		exchangeButton = (Button) findViewById(R.id.choose_exchange);
		ListView filterListView = (ListView) findViewById(R.id.exchangelistview);
		listView = (ListView) findViewById(R.id.listView);
		selectorLayout = (LinearLayout) findViewById(R.id.selectexchange_list);
		selectAllButton = (Button) findViewById(R.id.chooseexchange_all);
		clearButton = (Button) findViewById(R.id.chooseexchange_clear);
		currentExchangeText = (TextView) findViewById(R.id.current_Exchg);
		currentExchangeText.setTypeface(currentExchangeText.getTypeface(), Typeface.BOLD);

		if (compact) {
			exchangeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(R.dimen.text_14));
		}

		// These listeners refer to dimmedBackground, which is assigned further down. That works
		// because they only run after setup has finished.
		exchangeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (selectorLayout.getVisibility() == View.GONE) {
					selectorLayout.setVisibility(View.VISIBLE);
					dimmedBackground.setVisibility(View.VISIBLE);
				} else {
					hideDropdown();
				}
			}
		});

		selectAllButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				adapter.selectAll();
				// Runs the background's listener, which hides the dropdown, relabels the button
				// and notifies the listener.
				dimmedBackground.performClick();
			}
		});

		clearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				adapter.clearSelection();
				dimmedBackground.performClick(); // selection changed, hide the dropdown
			}
		});

		filterListView.setAdapter(adapter);
		dimmedBackground = (FrameLayout) findViewById(R.id.search_dimmed_bg);
		dimmedBackground.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				hideDropdown();
				refreshExchangeButton();
			}
		});
		// Sets the initial label without notifying, since no listener is set yet.
		labelExchangeButton();
	}

	public void refreshExchangeButton() {
		selectListener.onSelect(labelExchangeButton());
	}

	/** Labels the button for the current selection and returns the selected codes. */
	private ArrayList<String> labelExchangeButton() {
		ArrayList<String> selectedCodes = adapter.getSelectedCodes();
		// The count is compared with the settings list. With 3 configured codes, 1 selected shows
		// that market's name or code, 2 show "Mkts", and 3 show "All".
		if (selectedCodes.size() == 1) {
				if (SLEnvironment.getInstance().getCurrentLanguageID().equals("zh_CN"))
					exchangeButton.setText(((MarketInfo) SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().get(selectedCodes.get(0))).getMarketName() +
							"   >");
				else
					exchangeButton.setText(((MarketInfo) SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().get(selectedCodes.get(0))).getMarketCode() +
							"   >");
		} else if (selectedCodes.size() < SLEnvironment.getInstance().getUserSettings().getExchangeCodes().size()) {
			exchangeButton.setText("Mkts  >");
		} else {
			exchangeButton.setText("All    >");
		}
		return selectedCodes;
	}

	public void refreshButtonLabels() {
		selectAllButton.setText(getResources().getString(R.string.S_ALL));
		clearButton.setText(getResources().getString(R.string.button_clear));
	}

	public void hideDropdown() {
		dimmedBackground.setVisibility(View.GONE);
		selectorLayout.setVisibility(View.GONE);
	}

	public ListView getListView() {
		return listView;
	}

	/**
	 * If the dropdown is open, it is closed with the usual relabel and notify, and true is
	 * returned; otherwise false is returned.
	 */
	public boolean getSelectExchangeState() {
		if (selectorLayout.getVisibility() == View.VISIBLE) {
			dimmedBackground.performClick();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The argument is used as the key into the market info map, and the result is shown as the
	 * market name under zh_CN and the market code otherwise.
	 */
	public void setCurrentCounter(String currentCounterSymbol) {
		if (SLEnvironment.getInstance().getCurrentLanguageID().equals("zh_CN"))
			currentExchangeText
					.setText(((MarketInfo) SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().get(currentCounterSymbol)).getMarketName());
		else
			currentExchangeText
					.setText(((MarketInfo) SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().get(currentCounterSymbol)).getMarketCode());
	}

	public void setOnSelectListener(ExchangeSelectListener listener) {
		this.selectListener = listener;
	}
}
