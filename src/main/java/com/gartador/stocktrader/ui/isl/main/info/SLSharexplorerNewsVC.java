/*
 * Shows a paged list of news headlines for the selected stock and opens a story in
 * SLSharexplorerNewsDetailVC when its row is tapped. onCreateView calls updateExchange, which
 * clears the list, resets paging and queries the first page using the codes from
 * updateInfoWithCounter. Paging is held in startIdx (1-based index of the page's first record),
 * recordPerPage (learned from responses) and totalRecords (from the server); the page buttons move
 * startIdx and query again. List responses are decoded on the worker handler and swapped into
 * dataList on the main handler, both under parseDataLock.
 */
package com.gartador.stocktrader.ui.isl.main.info;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.ui.entity.Entity;
import com.gartador.stocktrader.ui.entity.SharexplorerNews;
import com.gartador.stocktrader.ui.entity.SharexplorerSnapInfo;
import com.gartador.stocktrader.ui.entity.StockCounter;
import com.gartador.stocktrader.ui.isl.main.DINewsDataCenter;
import com.gartador.stocktrader.ui.utils.AlertViewDialog;

import app.core.Trading;
import app.core.LanguageManager;
import app.core.WatchListItem;
import app.network.HttpController;
import app.network.ResponseCallback;
import app.ui.table.MenuContainerFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import sg.com.utrade.androidapp.R;

public class SLSharexplorerNewsVC extends MenuContainerFragment
{
	private ListView newsListView;
	private NewsListAdapter mNewsAdapter;
	private TextView labelPageNumber;
	private TextView newsHeader;
	private ImageButton buttonFirst, buttonLast, buttonPrev, buttonNext;
	/**
	 * Each non-empty page replaces this whole list; the adapter reads it directly.
	 */
	public ArrayList<SharexplorerNews> dataList = new ArrayList<SharexplorerNews>();
	private Entity entity;
	/**
	 * recordPerPage stays 0 until the first page arrives; startIdx is 1-based.
	 */
	private Integer startIdx,recordPerPage,totalRecords;
	private String selectedExchCode;
	private String selectedStockCode;
	private final String parseDataLock = "Parse Data Lock";
	private SLSharexplorerNewsDetailVC newsDetailVC;

	public SLSharexplorerNewsVC()
	{
		TAG = "SharexplorerNews Container";
		recordPerPage = 0;
		startIdx = 1;
		totalRecords = 0;
	}

	/**
	 * INVISIBLE keeps each button's layout space, so the row does not shift.
	 */
	private void hidePaginationButtons(boolean hidden)
	{
		buttonFirst.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
		buttonPrev.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
		buttonNext.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
		buttonLast.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
	}
	private void queryForNews()
	{
		// Buttons stay hidden until the response is handled, so no second page query starts
		// meanwhile.
		hidePaginationButtons(true);
		showLoadingSpinner();
		HashMap<String, String> params = new HashMap<String,String>();
		params.put("exchange", selectedExchCode);
		params.put("stock", selectedStockCode);
		params.put("start", Integer.toString(startIdx));

		HttpController.getInstance().sendRequest(
				Trading.sxNewsUrl,
				new ResponseCallback()
				{
					@Override
					protected void run(final String data)
					{
						// The callback is delivered on the worker handler given as the last
						// argument, so decoding holds the lock off the main thread.
						synchronized (parseDataLock)
						{
							try
							{
								HashMap<String, Object> newsMapInList = DINewsDataCenter.decodeShareXplorerNews(data);

								final ServerError err = (ServerError) newsMapInList.get("error");
								final ArrayList<SharexplorerNews> tempList = new ArrayList<>();
								// On a server error an alert is shown and tempList stays empty, so
								// the previous page stays on screen.
								if (err != null)
								{
									String message = err.getErrorMessage();
									AlertViewDialog.getInstance().showCenterButton(message,
											WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_ok), null, null);
								}
								else
								{
									tempList.addAll((ArrayList<SharexplorerNews>) newsMapInList.get("data"));
									totalRecords = (Integer) newsMapInList.get("total");
									// The page size comes from the first page and only grows, so a
									// shorter last page keeps it.
									if (recordPerPage == 0 || tempList.size() > recordPerPage)
										recordPerPage = tempList.size();
								}
								WatchListItem.getMainHandler().post(new Runnable()
								{
									@Override
									public void run()
									{
										if (!isVisible()) return;

										synchronized (parseDataLock)
										{
											// An empty page leaves the old rows in place.
											if (tempList.size() != 0)
											{
												dataList = tempList;
												mNewsAdapter.notifyDataSetChanged();
												// Jumps back to the top of the list for the new
												// page.
												newsListView.setSelectionAfterHeaderView();
											}
										}
									}
								});
							}
							catch (Exception e)
							{
							}
						}

						// Posted whether decoding succeeded or threw, so the buttons come back,
						// the spinner hides and the labels are recomputed after each response.
						WatchListItem.getMainHandler().post(new Runnable()
						{
							@Override
							public void run()
							{
								hidePaginationButtons(false);
								hideLoadingSpinner();
								updatePagination();
							}
						});
					}
				},new ResponseCallback(){
					@Override protected void run(String data)
					{
				}},
				params, null, WatchListItem.getWorkerHandler());
	}
	
// initialize the data source
	private void resetData()
	{
		// Cleared under the lock so it cannot interleave with a response swapping in a new list.
		synchronized (parseDataLock)
		{
			dataList.clear();
			mNewsAdapter.notifyDataSetChanged();
		}
	}
	
	private void resetPagination()
	{
		startIdx = 1;
		totalRecords = 0;
		updatePagination();
	}
	
	private void updatePagination()
	{
		Integer page = 1, total = 1;
		// Integer division gives the page: with recordPerPage 10 and startIdx 21, 21/10+1 = 3.
		page = startIdx == 1 ? 1 : (startIdx / recordPerPage + 1);
		// With 25 records and 10 per page, ceil(2.5-1)+1 = 3 pages; with no total or no page size
		// it shows 1.
		total = (totalRecords > 0 && recordPerPage > 0) ? (int) Math.ceil(1.0f * totalRecords / recordPerPage - 1) + 1 : 1;
		
		// The page is last once it reaches past the total: startIdx 21 gives 31 > 25, but startIdx
		// 11 gives 21 > 25, false.
		boolean isLastPage = (startIdx + recordPerPage) > totalRecords;
		labelPageNumber.setText(page.toString() + "/" + Integer.toString(total));
		
		buttonFirst.setVisibility(page == 1 ? View.INVISIBLE : View.VISIBLE);
		buttonPrev.setVisibility(page == 1 ? View.INVISIBLE : View.VISIBLE);
		buttonNext.setVisibility(isLastPage ? View.INVISIBLE : View.VISIBLE);
		buttonLast.setVisibility(isLastPage ? View.INVISIBLE : View.VISIBLE);
		// The "page/total" label is hidden until the server reports at least one record.
		labelPageNumber.setVisibility(totalRecords == 0 ? View.INVISIBLE : View.VISIBLE);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		layoutID = R.layout.fragment_sharexplorer_news;
		View fragRoot = super.onCreateView(inflater, container, savedInstanceState);

		newsListView = (ListView) fragRoot.findViewById(R.id.newslist_layout_container);
		mNewsAdapter = new NewsListAdapter();
		newsListView.setAdapter(mNewsAdapter);
		newsHeader = (TextView) fragRoot.findViewById(R.id.news_header);

		labelPageNumber = (TextView) fragRoot.findViewById(R.id.news_page_number);
		buttonFirst = (ImageButton) fragRoot.findViewById(R.id.news_page_first);
		buttonPrev = (ImageButton) fragRoot.findViewById(R.id.news_page_prev);
		buttonNext = (ImageButton) fragRoot.findViewById(R.id.news_page_next);
		buttonLast = (ImageButton) fragRoot.findViewById(R.id.news_page_last);
		buttonFirst.setOnClickListener(onClickListener);
		buttonPrev.setOnClickListener(onClickListener);
		buttonNext.setOnClickListener(onClickListener);
		buttonLast.setOnClickListener(onClickListener);

		newsHeader.setText("Top Headlines");
		// The first query runs here, so the codes must already be set by updateInfoWithCounter;
		// otherwise they are null when the request is built.
		updateExchange();
		return fragRoot;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Starts over from page 1 for the current codes.
	 */
	public void updateExchange()
	{
		resetData();
		resetPagination();
		queryForNews();
	}
	
	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.news_page_first){
				startIdx = 1;
			} else if (v.getId() == R.id.news_page_prev){
				// Previous steps back one page: startIdx 21 with 10 per page becomes 11.
				startIdx = startIdx - recordPerPage;
			} else if (v.getId() == R.id.news_page_next){
				startIdx = startIdx + recordPerPage;
			} else if (v.getId() == R.id.news_page_last){
				// Last page start: 25 records at 10 per page gives ceil(1.5)*10+1 = 21, and 20
				// records give ceil(1.0)*10+1 = 11.
				startIdx = (int) Math.ceil(totalRecords * 1.0f / recordPerPage - 1) * recordPerPage + 1;
			}
			queryForNews();
		}
	};
	
	/**
	 * A null counter keeps the old codes; otherwise the codes are read from sc and used by the
	 * next query.
	 */
	public void updateInfoWithCounter(StockCounter sc)
	{
		if (sc == null){
			entity = new SharexplorerSnapInfo();
			return;
		} else{
			entity = new StockCounter(sc);
			((StockCounter) entity).setFromLG(false);
		}
		entity = (StockCounter)sc;
		selectedExchCode = ((StockCounter) entity).getExchCode();
		selectedStockCode = ((StockCounter) entity).getStockCode();
	}

	public class NewsListAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			// An empty list still reports one row, which getView fills with the no-data text, and
			// the divider is removed.
			if (dataList.size() == 0)
			{
				newsListView.setDividerHeight(0);
				return 1;
			}
			else
			{
				Resources resource = WatchListItem.getInstance().getAppContext().getResources();
				newsListView.setDividerHeight((int) resource.getDimensionPixelSize(R.dimen.height_listview_separator));
				return dataList.size();
			}
		}

		@Override
		public Object getItem(int position)
		{
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			final View ret;
			// New row views get a ViewHolder in their tag; recycled views reuse the one they
			// already carry.
			if (convertView == null)
			{
				ret = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_news_item, parent, false);
				ViewHolder holder = new ViewHolder();
				holder.textViewHeading = (TextView) ret.findViewById(R.id.text_news_item);
				holder.textViewCompany = (TextView) ret.findViewById(R.id.text_newscompany_item);
				holder.textViewDate = (TextView) ret.findViewById(R.id.text_newsdate_item);
				ret.setTag(holder);
			}
			else
			{
				ret = convertView;
			}

			ViewHolder holder = (ViewHolder) ret.getTag();

			// The placeholder row drops any click listener left from its recycled view.
			if (dataList.size() == 0)
			{
				holder.textViewHeading.setText(LanguageManager.getInstance().translate("TABLE_NO_DATA"));
				holder.textViewDate.setVisibility(View.GONE);
				holder.textViewCompany.setVisibility(View.GONE);
				ret.setOnClickListener(null);
			}
			else
			{
				holder.textViewDate.setVisibility(View.VISIBLE);
				// The company line is hidden in both branches; only the heading and date show.
				holder.textViewCompany.setVisibility(View.GONE);
				holder.textViewHeading.setText(dataList.get(position).getHeader());
				holder.textViewDate.setText(dataList.get(position).getPublicDate());

				ret.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						showLoadingSpinner();
						Map<String,String> params = new HashMap<>();
						// position is captured, so the story ID comes from whatever dataList holds
						// at tap time.
						params.put("storyID", dataList.get(position).getStoryId());
						HttpController.getInstance().sendRequest(
								Trading.sxNewsDetailsUrl,
								new ResponseCallback()
								{
									@Override
									protected void run(final String data)
									{
										HashMap<String, Object> newsMapInList = DINewsDataCenter.decodeShareXplorerNewsContent(data);
										final ServerError err = (ServerError) newsMapInList.get("error");

										if (err != null)
										{
											String message = err.getErrorMessage();
											AlertViewDialog.getInstance().showCenterButton(message,
													WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_ok), null, null);
										}
										else{
											// One detail fragment is created on first use and
											// reused for later stories.
											if (newsDetailVC == null)
											{
												newsDetailVC = new SLSharexplorerNewsDetailVC();
												newsDetailVC.isShowingDetails = false;
											}

											// While a detail view is open, further taps fetch the
											// story but show nothing new.
											if (newsDetailVC.isShowingDetails == false)
											{
												final SharexplorerNews aNews = (SharexplorerNews) newsMapInList.get("data");
												WatchListItem.getMainHandler().post(new Runnable()
												{
													@Override
													public void run()
													{
														// selectedNews is set before addToFragment because
														// the detail fragment reads it in onCreateView.
														newsDetailVC.selectedNews = aNews;
														newsDetailVC.addToFragment(((FragmentActivity) WatchListItem.getInstance().getActivity()).getSupportFragmentManager(), R.id.layout_main);
														newsDetailVC.isShowingDetails = true;
														hideLoadingSpinner();
													}
												});
											}
										}
										// Hides the spinner on every success path, including the
										// error alert and the already-open case.
										WatchListItem.getMainHandler().post(new Runnable()
										{
											@Override
											public void run()
											{
												hideLoadingSpinner();
											}
										});
									}
								},
								new ResponseCallback()
								{
									@Override
									protected void run(final String data)
									{
										// The failure callback only hides the spinner.
										hideLoadingSpinner();
									}
								},
								params, WatchListItem.getInstance().getActivity(), null);
					}
				});
			}
			return ret;
		}

		/**
		 * Caches the row's text views so recycled rows skip findViewById.
		 */
		private class ViewHolder
		{
			private TextView textViewHeading, textViewCompany, textViewDate;
		}
	}
}
