/*
 * Fragment that lists news headlines page by page, filtered by country and by a from/to date
 * range, and opens an item's full text in a web popup. onCreateView wires up the country spinner,
 * the date pickers and the paging buttons. Every filter change goes through updateExchange, which
 * empties the list, resets paging to the first record and calls queryForNews. queryForNews sends
 * the filters to the news list service. The reply is decoded under parseDataLock on the worker
 * handler passed with the request, and the paging counts are stored. The new list is then swapped
 * in on the main thread under cellLock before the paging controls are redrawn. NewsListAdapter
 * reads dataList on each call, shows one "no data" row when it is empty, and fetches an article's
 * content when its row is tapped.
 */
package com.gartador.stocktrader.ui.isl.main;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.ui.entity.News;
import com.gartador.stocktrader.ui.utils.AlertViewDialog;
import com.gartador.stocktrader.ui.utils.DatePickerLayout;
import com.gartador.stocktrader.ui.utils.PopupSpinner;
import com.gartador.stocktrader.ui.utils.WebPopupView;
import com.gartador.stocktrader.user.SLEnvironment;

import app.core.LanguageManager;
import app.core.WatchListItem;
import app.core.Trading;
import app.network.HttpController;
import app.network.ResponseCallback;
import app.ui.table.MenuContainerFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;

import sg.com.utrade.androidapp.R;

public class SLNewsContainer extends MenuContainerFragment {

    /**
     * Monitor held while a list reply is decoded and the paging counts are stored, so two replies
     * arriving close together are handled one after the other.
     */
    protected final String parseDataLock = "Parse Data Lock";
    /**
     * Monitor held on the main thread while dataList is swapped and the adapter is notified.
     */
    protected final String cellLock = "Cell Lock";
    /**
     * Country names shown in the spinner: "All" at index 0, then the sorted keys of the user's
     * news-country settings, so a spinner index maps directly onto this list.
     */
    public ArrayList<String> exchangeList;
    /**
     * Records of the current page; a reply replaces the list, while resetData clears it in place.
     */
    public ArrayList<News> dataList = new ArrayList<>();
    private NewsListAdapter mNewsAdapter;
    private ListView newsListView;
    private PopupSpinner exchangeListView;
    private String selectedCountry;
    /**
     * Total matching records and page size, both taken from the last successful reply;
     * recordPerPage stays 0 until the first one arrives.
     */
    private Integer totalRecords = 0;
    private Integer recordPerPage = 0;

    /**
     * 1-based index of the first record on the current page, sent as "start"; with 20 per page,
     * page 3 starts at 41.
     */
    private Integer startIdx = 1;

    // controller buttons
    private ImageButton buttonFirst, buttonNext, buttonPrev, buttonLast, buttonRefresh;
    private Button buttonFrom, buttonTo;
    private TextView labelPageNumber;

    /**
     * Inclusive date range sent as start_dt and end_dt; it survives view re-creation because
     * onCreateView only sets it while dateFrom is null.
     */
    private Date dateFrom, dateTo;
    /**
     * dd/MM/yyyy is the format of the request parameters; dateFormatDisplay, with a two-digit
     * year, labels the buttons and parses the lower limit for the from-date picker.
     */
    private DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
    private DateFormat dateFormatDisplay = new SimpleDateFormat("dd/MM/yy");
    /**
     * Dismissed and dropped on a configuration change.
     */
    private PopupWindow popupWindow;
    // Date picker layout
    private DatePickerLayout datePicker;

    public SLNewsContainer() {
        TAG = "News Container";
    }

    /**
     * Shared by the four paging buttons and refresh; each branch only moves startIdx and then
     * re-queries. The refresh button matches no branch, so it reloads the same page with the same
     * filters. updatePagination hides first and prev on page 1, and next and last on the final
     * page.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v.getId() == R.id.news_page_first) {
                startIdx = 1;
            } else if (v.getId() == R.id.news_page_prev) {
                startIdx -= recordPerPage;
            } else if (v.getId() == R.id.news_page_next) {
                startIdx += recordPerPage;
            } else if (v.getId() == R.id.news_page_last) {
                // Page count is ceil(total / perPage − 1) + 1. For 45 records at 20 per page that
                // is ceil(1.25) + 1 = 3 pages, so startIdx becomes 2 × 20 + 1 = 41. For 40 records
                // it is ceil(1.0) + 1 = 2 pages and startIdx 21.
                Integer totalPage = (int) Math.ceil(totalRecords * 1.0f / recordPerPage - 1.0f) + 1;
                startIdx = (totalPage - 1) * recordPerPage + 1;
            }

            queryForNews();
        }
    };

    /**
     * Hides the four paging buttons while isUpdating is true and shows them otherwise; the refresh
     * button and the page label are left alone, and updatePagination later hides whichever ones
     * don't apply.
     */
    private void hidePaginationButtons(boolean isUpdating) {
        buttonFirst.setVisibility(isUpdating ? View.INVISIBLE : View.VISIBLE);
        buttonPrev.setVisibility(isUpdating ? View.INVISIBLE : View.VISIBLE);
        buttonNext.setVisibility(isUpdating ? View.INVISIBLE : View.VISIBLE);
        buttonLast.setVisibility(isUpdating ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Sends the current country, start index and date range to the news list service. Both the
     * success and the failure callback post restorePaging, which clears the spinner and redraws
     * paging from whatever totalRecords and recordPerPage then hold.
     */
    private void queryForNews() {
        hidePaginationButtons(true);
        showLoadingSpinner();
        // Run on the main thread once a reply or a failure has come.
        final Runnable restorePaging = new Runnable() {
            @Override
            public void run() {
                hidePaginationButtons(false);
                hideLoadingSpinner();
                updatePagination();
            }
        };

        // parameters
        HashMap<String, String> param = new HashMap<>();
        // selectedCountry is "ALL" or the value looked up from the user's news-country settings.
        param.put("country", selectedCountry);
        param.put("start", Integer.toString(startIdx));
        // Dates go out as dd/MM/yyyy, so the time of day is dropped.
        param.put("start_dt", dateFormat.format(dateFrom));
        param.put("end_dt", dateFormat.format(dateTo));

        // request the news list
        HttpController.getInstance().sendRequest(Trading.newsUrl, new ResponseCallback() {
            protected void run(final String response) {
                synchronized (parseDataLock) {
                    try {
                        // The decoded map is checked for an "error" entry first; only without one
                        // are the data list and the paging counts read.
                        HashMap<String, Object> decodedData = DINewsDataCenter.decodeDJNews(response);
                        ServerError error = (ServerError) decodedData.get("error");
                        if (error != null) {
                            // On a server error the alert is shown and dataList is left unchanged;
                            // restorePaging still runs below.
                            AlertViewDialog.getInstance().showCenterButton(error.getErrorMessage(), WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_ok), null, null);
                        } else {
                            // The field is replaced with the decoded list rather than filled, and
                            // the adapter reads the field on every call: so on the main thread.
                            final ArrayList<News> decoded = (ArrayList<News>) decodedData.get("data");
                            // The paging counts are written here, before the list reaches the main
                            // thread. restorePaging is posted after the list-swap runnable, so
                            // updatePagination sees the counts together with the new list.
                            totalRecords = (Integer) decodedData.get("total");
                            recordPerPage = (Integer) decodedData.get("records_per_page");
                            WatchListItem.getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    synchronized (cellLock) {
                                        dataList = decoded;
                                        mNewsAdapter.notifyDataSetChanged();
                                        // With an empty result the adapter shows the "no data"
                                        // row.
                                        if (dataList.size() == 0)
                                            return;

                                        // Scrolling to the top is skipped while the fragment isn't
                                        // visible.
                                        if (!isVisible())
                                            return;

                                        // Brings the list back to its first row, so a new page
                                        // doesn't open at the old scroll position.
                                        newsListView.setSelectionAfterHeaderView();
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        // Handle fatal error to avoid crashing the app.
                    }
                }

                // Outside the try, so it is posted after server errors and decoding exceptions
                // too, and after the list-swap runnable, which the main handler therefore runs
                // first.
                WatchListItem.getMainHandler().post(restorePaging);
            }
        }, new ResponseCallback() {
            // On failure the spinner is hidden and the paging buttons are restored.
            protected void run(String response) {
                WatchListItem.getMainHandler().post(restorePaging);
            }
        }, param, null, WatchListItem.getWorkerHandler());
    }

    /**
     * Clears the list in place so the adapter falls back to its single "no data" row until the
     * next reply.
     */
    private void resetData() {
        dataList.clear();
        mNewsAdapter.notifyDataSetChanged();
    }

    /**
     * Returns to the first record and a zero total; recordPerPage keeps its last value. With
     * totalRecords at 0 the label is hidden, the page reads 1/1, and next and last are hidden
     * because startIdx + recordPerPage > 0.
     */
    private void resetPagination() {
        startIdx = 1;
        totalRecords = 0;
        updatePagination();
    }

    private void updatePagination() { // called when startIdx , totalRecords is changed
        // Page number from the start index: startIdx 41 at 20 per page gives 41 / 20 + 1 = 3;
        // startIdx 1 is page 1 without dividing.
        Integer currentPage = startIdx == 1 ? 1 : (startIdx / recordPerPage + 1);
        // Uses the same formula as the last-page button, with "1" until both counts are positive.
        String totalPage = (totalRecords > 0) && (recordPerPage > 0) ?
                Integer.toString((int) Math.ceil(totalRecords * 1.0f / recordPerPage - 1.0f) + 1) : "1";
        // Last page when the next page would start past the total, e.g. 41 + 20 = 61 > 45.
        boolean isEndPage = startIdx + recordPerPage > totalRecords;

        labelPageNumber.setText(currentPage + "/" + totalPage);
        buttonFirst.setVisibility(currentPage == 1 ? View.INVISIBLE : View.VISIBLE);
        buttonPrev.setVisibility(currentPage == 1 ? View.INVISIBLE : View.VISIBLE);
        buttonNext.setVisibility(isEndPage ? View.INVISIBLE : View.VISIBLE);
        buttonLast.setVisibility(isEndPage ? View.INVISIBLE : View.VISIBLE);
        labelPageNumber.setVisibility(totalRecords == 0 ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Dismisses any open popup and detaches the date picker from its parent so neither stays on
     * screen across the configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        popupWindow = null;

        if (datePicker != null && datePicker.getParent() != null) {
            ((ViewGroup) datePicker.getParent()).removeView(datePicker);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutID = R.layout.fragment_news_container; // Setting the layout ID to parent class.

        View view = super.onCreateView(inflater, container, savedInstanceState);
        newsListView = (ListView) view.findViewById(R.id.newslist_layout_container);
        mNewsAdapter = new NewsListAdapter();
        newsListView.setAdapter(mNewsAdapter);

        // setup query by country picker
        exchangeList = new ArrayList<>();
        // The keys of the user's news-country settings are the names shown in the spinner; the
        // value under each key is what gets sent as "country".
        for (Iterator iter = SLEnvironment.getInstance().getUserSettings().getNewsCountries().keys(); iter.hasNext(); ) {
            String currencyDescription = (String) iter.next();
            exchangeList.add(currencyDescription);
        }

        // Singapore, in any case, sorts first and the rest alphabetically ignoring case: Malaysia,
        // singapore, Hong Kong becomes singapore, Hong Kong, Malaysia.
        Collections.sort(exchangeList, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                if (lhs.equalsIgnoreCase("Singapore"))
                    return -1;

                if (rhs.equalsIgnoreCase("Singapore"))
                    return 1;

                return lhs.compareToIgnoreCase(rhs);
            }
        });

        // Inserted after sorting so "All" stays at index 0, which the select listener treats as
        // "ALL"; any index i above 0 is exchangeList.get(i), the key to look up.
        exchangeList.add(0, "All");
        String[] exchangeListArray = new String[exchangeList.size()];
        exchangeListArray = exchangeList.toArray(exchangeListArray);

        ToggleButton buttonExchangeList = (ToggleButton) view.findViewById(R.id.news_button_exchange);

        exchangeListView = new PopupSpinner(
                buttonExchangeList,
                exchangeListArray, PopupSpinner.PopupDirection.Down);
        exchangeListView.setOnSelectListener(new PopupSpinner.OnSelectAction() {
            @Override
            public void DoAction(int index) {
                if (index == 0) {
                    selectedCountry = "ALL";
                } else {
                    try {
                        // Looks up the value for the chosen name; if the lookup fails, the filter
                        // falls back to "ALL".
                        selectedCountry = SLEnvironment.getInstance().getUserSettings().getNewsCountries().getString(exchangeList.get(index));
                    } catch (JSONException e) {
                        selectedCountry = "ALL";
                    } // should never happen but set
                }
                // Any new country restarts from page 1 through updateExchange.
                updateExchange();
            }
        });

        // default to all countries
        selectedCountry = "ALL";

        // setup pagination
        labelPageNumber = (TextView) view.findViewById(R.id.news_page_number);
        buttonFirst = (ImageButton) view.findViewById(R.id.news_page_first);
        buttonPrev = (ImageButton) view.findViewById(R.id.news_page_prev);
        buttonNext = (ImageButton) view.findViewById(R.id.news_page_next);
        buttonLast = (ImageButton) view.findViewById(R.id.news_page_last);
        buttonRefresh = (ImageButton) view.findViewById(R.id.news_refresh);

        buttonFirst.setOnClickListener(onClickListener);
        buttonPrev.setOnClickListener(onClickListener);
        buttonNext.setOnClickListener(onClickListener);
        buttonLast.setOnClickListener(onClickListener);
        buttonRefresh.setOnClickListener(onClickListener);

        buttonFrom = (Button) view.findViewById(R.id.news_button_from);
        buttonTo = (Button) view.findViewById(R.id.news_button_to);
        buttonFrom.setCompoundDrawablesWithIntrinsicBounds(null, null, WatchListItem.getInstance().getAppContext().getResources().getDrawable(R.drawable.expand_tab_selector), null);
        buttonTo.setCompoundDrawablesWithIntrinsicBounds(null, null, WatchListItem.getInstance().getAppContext().getResources().getDrawable(R.drawable.expand_tab_selector), null);

        // Only on first creation: both dates default to today at midnight, so the first query
        // covers one day.
        if (null == dateFrom) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            dateFrom = calendar.getTime();
            dateTo = calendar.getTime();
        }

        buttonFrom.setText(dateFormatDisplay.format(dateFrom));
        buttonTo.setText(dateFormatDisplay.format(dateTo));

        buttonFrom.setOnClickListener(new View.OnClickListener() {
            // Builds a fresh picker on each tap and attaches it to the activity's layout_main
            // view; its onSaveDate detaches it, stores the date, relabels the button and reloads
            // from page 1.
            public void onClick(View v) {
                Date minDate = null;
                try {
                    // The lower limit is parsed from the user settings' session key with the
                    // dd/MM/yy display format; any exception leaves minDate null.
                    minDate = dateFormatDisplay.parse(SLEnvironment.getInstance().getUserSettings().getSessionKey());
                } catch (Exception e) {
                }

                // Without a lower limit the picker is given 12 × 10 = 120 steps of Calendar.MONTH,
                // starting on 1 January of the year nine years before the current one.
                if (null == minDate) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    calendar.set(Calendar.MONTH, 0);
                    calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - 9);
                    datePicker = new DatePickerLayout(
                            new DatePickerLayout.DateSelectListener() {
                                public void onSaveDate(Calendar calendar) {
                                    ((ViewGroup) datePicker.getParent()).removeView(datePicker);
                                    dateFrom = calendar.getTime();
                                    buttonFrom.setText(dateFormatDisplay.format(dateFrom));
                                    updateExchange();
                                }
                            },
                            12 * 10, Calendar.MONTH,
                            calendar.getTime(),
                            dateFrom);
                } else {
                    // Whole days from minDate to dateTo inclusive, by integer division of the
                    // millisecond gap: a minDate nine days before dateTo gives 9 + 1 = 10.
                    int totalMonths = (int) ((dateTo.getTime() - minDate.getTime()) / (24 * 60 * 60 * 1000)) + 1;

                    datePicker = new DatePickerLayout(
                            new DatePickerLayout.DateSelectListener() {
                                public void onSaveDate(Calendar calendar) {
                                    ((ViewGroup) datePicker.getParent()).removeView(datePicker);
                                    dateFrom = calendar.getTime();
                                    buttonFrom.setText(dateFormatDisplay.format(dateFrom));
                                    updateExchange();
                                }
                            },
                            totalMonths, Calendar.DAY_OF_MONTH,
                            minDate,
                            dateFrom);
                }

                ((ViewGroup) WatchListItem.getInstance().getActivity().findViewById(R.id.layout_main)).addView(datePicker);
            }
        });

        buttonTo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                // Days from dateFrom up to today's midnight inclusive: a dateFrom three days ago
                // gives 3 + 1 = 4. The picker starts at dateFrom with dateTo preselected.
                int totalDays = (int) ((calendar.getTime().getTime() - dateFrom.getTime()) / (24 * 60 * 60 * 1000)) + 1;

                datePicker = new DatePickerLayout(
                        new DatePickerLayout.DateSelectListener() {
                            public void onSaveDate(Calendar calendar) {
                                ((ViewGroup) datePicker.getParent()).removeView(datePicker);
                                // Only dateTo changes; dateFrom is kept and the list reloads from
                                // page 1.
                                dateTo = calendar.getTime();
                                buttonTo.setText(dateFormatDisplay.format(dateTo));
                                updateExchange();
                            }
                        },
                        totalDays, Calendar.DAY_OF_MONTH,
                        dateFrom,
                        dateTo);

                ((ViewGroup) WatchListItem.getInstance().getActivity().findViewById(R.id.layout_main)).addView(datePicker);
            }
        });

        // First load, with country "ALL" and the current date range.
        updateExchange();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Entry point for every filter change. The order matters because queryForNews sends startIdx,
     * which resetPagination has just set back to 1.
     */
    public void updateExchange() {
        resetData(); // this will cause adapter to show 0 items
        resetPagination();
        queryForNews();
    }

    /**
     * Reads the dataList field on every call, so it shows whichever list the field holds at that
     * moment.
     */
    public class NewsListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // An empty list still reports one row, the "no data" placeholder, and removes the
            // dividers; once there is data, the divider height is set back from the separator
            // dimension.
            if (dataList.size() == 0)
            {
                newsListView.setDividerHeight(0);
                return 1;
            }
            else
            {
                int dimensionPixelSize = WatchListItem.getInstance().getAppContext().getResources().getDimensionPixelSize(R.dimen.height_listview_separator);
                newsListView.setDividerHeight(dimensionPixelSize);
                return dataList.size();
            }
        }

        @Override
        public Object getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.view_news_item, parent, false);

                // Set up the ViewHolder.
                ViewHolder holder = new ViewHolder();
                holder.textViewHeading = (TextView) convertView.findViewById(R.id.text_news_item);
                holder.textViewCompany = (TextView) convertView.findViewById(R.id.text_newscompany_item);
                holder.textViewDate = (TextView) convertView.findViewById(R.id.text_newsdate_item);

                convertView.setTag(holder);
            }

            // Get the ViewHolder back to get fast access to the TextViews.
            ViewHolder holder = (ViewHolder) convertView.getTag();
            // The placeholder hides the date and company views and drops any click listener a
            // recycled row may carry, so tapping it sends no request.
            if (dataList.size() == 0) {
                holder.textViewHeading.setText(LanguageManager.getInstance().translate("TABLE_NO_DATA"));
                holder.textViewDate.setVisibility(View.GONE);
                holder.textViewCompany.setVisibility(View.GONE);
                convertView.setOnClickListener(null);
                return convertView;
            } else {
                // A recycled placeholder row needs these made visible again.
                holder.textViewDate.setVisibility(View.VISIBLE);
                holder.textViewCompany.setVisibility(View.VISIBLE);
            }

            holder.textViewHeading.setText(dataList.get(position).getHeading());
            String companyRelated = "";
            // Related company names are joined with newlines and no trailing one, so A and B
            // appear on two lines; an empty list gives an empty label.
            for (int i = 0; i < dataList.get(position).getRelatedCompanies().size(); i++) {
                companyRelated += dataList.get(position).getRelatedCompanies().get(i);
                if (i < dataList.get(position).getRelatedCompanies().size() - 1) {
                    companyRelated += "\n";
                }
            }
            holder.textViewCompany.setText(companyRelated);
            holder.textViewDate.setText(dataList.get(position).getDate());

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // get news content
                    Map<String, String> param = new HashMap<String, String>();
                    // Reads dataList by the captured position when tapped, not when the row was
                    // bound.
                    param.put("newsid", dataList.get(position).getNewsID());
                    HttpController.getInstance().sendRequest(Trading.newsContentUrl, new ResponseCallback() {
                        protected void run(String response) {
                            // The content reply is decoded without parseDataLock; an error entry
                            // shows the alert, otherwise the article is rendered.
                            HashMap<String, Object> mail = DINewsDataCenter.decodeNewsContent(response);
                            ServerError error = (ServerError)mail.get("error");
                            if (error != null) {
                                AlertViewDialog.getInstance().showCenterButton(error.getErrorMessage(), WatchListItem.getInstance().getAppContext().getResources().getString(R.string.button_ok), null, null);
                            } else {
                                final News aNews = (News)mail.get("data");
                                // HTML for the popup: date, bold heading, then the content,
                                // separated by line breaks.
                                final String content = aNews.getDate() + "<br/><b>" + aNews.getHeading() + "</b><br/>" + aNews.getContent();
                                WatchListItem.getMainHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The popup is built and added to layout_main on the main
                                        // thread.
                                        WebPopupView po = new WebPopupView(content, aNews.getHeading());
                                        ((ViewGroup) WatchListItem.getInstance().getActivity().findViewById(R.id.layout_main)).addView(po);
                                    }
                                });
                            }
                        }
                    }, new ResponseCallback() {
                        // A failed content request is ignored, with no alert and no retry.
                        protected void run(String response) {
                        }
                    }, param, null, WatchListItem.getWorkerHandler());
                }
            });

            return convertView;
        }

        /**
         * Holds a row's three text views; created once per inflated row and kept in its tag.
         */
        private class ViewHolder {
            private TextView textViewHeading;
            private TextView textViewCompany;
            private TextView textViewDate;
        }
    }
}
