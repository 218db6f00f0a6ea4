/*
 * Shows the signed-in account's mailbox as a paged, swipeable list and opens a detail screen for a
 * tapped mail. All requests go to Trading.mailBoxUrl, with a "type" parameter of query, upd or
 * delete. A query is built and sent on the main handler. Its response is parsed on the worker
 * handler, which sets totalRecord and the paging controls and then hands the rows back to the main
 * handler to replace arrayOfMails. startIndex, recordPerPage and totalRecord are shared by
 * goPagination, queryForMails and parseData, so the page shown is always derived from them.
 */
package com.gartador.stocktrader.ui.isl.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.ui.entity.AcctMail;
import com.gartador.stocktrader.user.SLEnvironment;

import app.core.Trading;
import app.core.LanguageManager;
import app.core.WatchListItem;
import app.network.HttpController;
import app.network.ResponseCallback;
import app.ui.table.MenuContainerFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import sg.com.utrade.androidapp.R;

public class SLAcctMailboxContainer extends MenuContainerFragment {

    /**
     * Bound to adapter, which reads arrayOfMails directly, so every change to the list must be
     * followed by reloadTable to be drawn.
     */
    protected RecyclerView listView;
    private MailboxAdapter adapter;
    protected ArrayList<AcctMail> arrayOfMails;
    private ImageButton buttonFirst;
    private ImageButton buttonPrev;
    private ImageButton buttonNext;
    private ImageButton buttonLast;
    private TextView labelPageNumber;

    /**
     * Request parameters for the current query; queryForMailsWithFilter replaces it with the
     * caller's map, which queryForMails then writes start, end and type into.
     */
    protected HashMap<String, String> currentParam;
    /**
     * 1-based index of the first record on the current page; the page asks the server for records
     * startIndex to startIndex + recordPerPage - 1.
     */
    protected int startIndex = 1;
    protected int recordPerPage = 20;
    /**
     * Total record count reported by the server in the "total" field; drives the last-page jump
     * and whether pagination is shown.
     */
    protected int totalRecord = 0;
    protected boolean isNoData = false;
    /**
     * Both detail screens are created on first use and then reused, with only selectedMail
     * swapped.
     */
    private SLAcctMailboxDetailVC mailboxDetailVC;
    private SLNewsDetail newsDetailVC;
    private SwipeRefreshLayout swipeContainer;
    private TextView tvNoData;

    public SLAcctMailboxContainer() {
        TAG = "ACCT MAILBOX";
    }

    /**
     * Left swipe deletes the mail in the swiped row; swipe direction 0 for drag means rows cannot
     * be reordered.
     */
    private void enableSwipeToDelete() {
        SwipeToActionsCallBack swipeToActionsCallBack = new SwipeToActionsCallBack(0, ItemTouchHelper.LEFT, adapter, getContext()) {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                int position = viewHolder.getAdapterPosition();
                if (direction == ItemTouchHelper.LEFT) {
                    // The adapter position indexes arrayOfMails directly, since the adapter was
                    // built on that same list.
                    AcctMail mail = arrayOfMails.get(position);
                    deleteMail(mail);
                }
            }
        };

        ItemTouchHelper itemTouchhelper = new ItemTouchHelper(swipeToActionsCallBack);
        itemTouchhelper.attachToRecyclerView(listView);
    }

    /**
     * Builds the list, paging buttons and refresh control, then starts the first query with an
     * empty filter.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assigned ahead of super.onCreateView, whose returned view is where every widget below is
        // looked up.
        layoutID = R.layout.fragment_slacct_mailbox_container;
        fragmentContainerID = R.id.mail_layout;
        View view = super.onCreateView(inflater, container, savedInstanceState);

        this.arrayOfMails = new ArrayList<AcctMail>();

        // The list starts with one blank mail; the first query clears it before sending the
        // request.
        AcctMail mail = new AcctMail();
        arrayOfMails.add(mail);
        adapter = new MailboxAdapter(arrayOfMails, new MailboxAdapter.OnItemClickListener() {
            public void onItemClick(AcctMail item) {
                // Marks the mail as read on the server and sets its status to "3" locally, so the
                // row redraws at once without waiting for the response.
                updateMail(item);
                item.setStatus("3");
                reloadTable();
                String type = item.getType();
                Integer id = R.id.layout_main;
                // type 8 mails are shown in the news detail screen
                if (type != null && Integer.parseInt(item.getType()) == 8) {
                    if (newsDetailVC == null) {
                        newsDetailVC = new SLNewsDetail();
                    }
                    newsDetailVC.selectedMail = item;
                    newsDetailVC.addToFragment(((FragmentActivity)WatchListItem.getInstance().getActivity()).getSupportFragmentManager(), id);
                } else {
                    if (mailboxDetailVC == null) {
                        mailboxDetailVC = new SLAcctMailboxDetailVC();
                    }
                    mailboxDetailVC.selectedMail = item;
                    mailboxDetailVC.addToFragment(((FragmentActivity)WatchListItem.getInstance().getActivity()).getSupportFragmentManager(), id);
                }
            }
        });

        listView = view.findViewById(R.id.mail_listview_maillist);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        listView.setHasFixedSize(true);
        // use a linear layout manager
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        listView.setLayoutManager(mLayoutManager);
        // set adapter
        listView.setAdapter(adapter);
        listView.setItemAnimator(new DefaultItemAnimator());

        // These buttons belong to the hosting activity, not this fragment: the menu button is
        // shown and the back button hidden while the mailbox is the top screen.
        ImageButton buttonBack = ((ImageButton)WatchListItem.getInstance().getActivity().findViewById(R.id.main_button_back));
        ImageButton buttonMenu = ((ImageButton)WatchListItem.getInstance().getActivity().findViewById(R.id.main_button_menu));
        buttonBack.setVisibility(View.INVISIBLE);
        buttonMenu.setVisibility(View.VISIBLE);

        currentParam = new HashMap<>();
        buttonFirst = view.findViewById(R.id.mail_btn_first);
        buttonPrev = view.findViewById(R.id.mail_btn_prev);
        buttonNext = view.findViewById(R.id.mail_btn_next);
        buttonLast = view.findViewById(R.id.mail_btn_last);
        labelPageNumber = view.findViewById(R.id.mail_text_page);
        buttonFirst.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                goPagination(-2);
            }
        });
        buttonPrev.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                goPagination(-1);
            }
        });
        buttonNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                goPagination(1);
            }
        });
        buttonLast.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                goPagination(2);
            }
        });
        // Paging controls stay hidden until parseData knows the total and calls
        // ShowHideMailboxPagniation.
        hidePagination();

        // queryForMails only posts to the main handler, so the request is sent after this method
        // returns and tvNoData below is assigned before parseData can use it.
        queryForMailsWithFilter(currentParam);

        // Must come after the adapter and listView exist, since the callback takes the adapter and
        // is attached to listView.
        enableSwipeToDelete();

        swipeContainer = view.findViewById(R.id.swipe_refresh_container);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshMailbox();
                // The refresh indicator is stopped straight away; the wait for the reloaded page
                // is shown by the loading spinner from queryForMails.
                swipeContainer.setRefreshing(false);
            }
        });
        swipeContainer.setColorSchemeResources(R.color.colorBlueIOS);
        tvNoData = view.findViewById(R.id.mail_tv_nodata);

        return view;
    }

    /**
     * Reloads the page at startIndex: clears the list, fills in the range and sends a query.
     * Example: startIndex 21 with 20 per page asks for start=21, end=40.
     */
    protected void queryForMails() {
        WatchListItem.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                arrayOfMails.clear();
                reloadTable();
                currentParam.put("start", Integer.toString(startIndex));
                currentParam.put("end", Integer.toString(startIndex + recordPerPage - 1));
                currentParam.put("type", "query");
                showLoadingSpinner();
                HttpController.getInstance().sendRequest(
                        Trading.mailBoxUrl,
                        new ResponseCallback() {
                            @Override
                            protected void run(final String data) {
                                // A response that arrives after the fragment is hidden is dropped.
                                if (!isVisible()) { return; }

                                // Parsing is moved to the worker handler; parseData posts its UI
                                // changes back to the main handler itself.
                                WatchListItem.getWorkerHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        parseData(data);
                                    }
                                });

                                // Hidden as soon as the parse is queued, so it does not wait for
                                // parsing to finish.
                                hideLoadingSpinner();
                            }
                        },
                        new ResponseCallback() {
                            @Override
                            protected void run(String data) {
                                if (!isVisible()) { return; }

                                // On failure the page is left empty.
                                arrayOfMails.clear();
                                reloadTable();
                                hideLoadingSpinner();
                            }
                        },
                        currentParam,
                        null,
                        WatchListItem.getMainHandler());
            }
        });
    }

    private void hidePagination() {
        buttonFirst.setVisibility(View.GONE);
        buttonPrev.setVisibility(View.GONE);
        buttonNext.setVisibility(View.GONE);
        buttonLast.setVisibility(View.GONE);
        labelPageNumber.setVisibility(View.GONE);
    }

    private void resetIndex() {
        startIndex = 1;
    }

    /**
     * Posts to the main handler because parseData, its caller, runs on the worker handler.
     */
    public void ShowHideMailboxPagniation(final Boolean numberWithBool, final int pageNumber, final boolean isLastPage) {
        WatchListItem.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (numberWithBool) {
                    showPagination(pageNumber, isLastPage);
                } else {
                    hidePagination();
                }
            }
        });
    }

    /**
     * Buttons are made INVISIBLE rather than GONE, so they keep their space and the page label
     * does not shift between the first, middle and last pages.
     */
    private void showPagination(Integer pageNumber, Boolean isLastPage) {
        labelPageNumber.setText(Integer.toString(pageNumber));
        if (pageNumber == 1) {
            buttonFirst.setVisibility(View.INVISIBLE);
            buttonPrev.setVisibility(View.INVISIBLE);
        } else {
            buttonFirst.setVisibility(View.VISIBLE);
            buttonPrev.setVisibility(View.VISIBLE);
        }
        if (isLastPage){
            buttonLast.setVisibility(View.INVISIBLE);
            buttonNext.setVisibility(View.INVISIBLE);
        } else {
            buttonLast.setVisibility(View.VISIBLE);
            buttonNext.setVisibility(View.VISIBLE);
        }
        labelPageNumber.setVisibility(View.VISIBLE);

    }

    // action: -2 first page, -1 previous page, 1 next page, 2 last page
    public synchronized void goPagination(Integer action) {
        switch (action) {
            case -2:
                resetIndex();
                break;
            case 2:
                // Start of the final page. Example: 45 records at 20 per page gives ceil(2.25 - 1)
                // = 2, so 2 * 20 + 1 = 41; 40 records gives ceil(1.0) = 1, so start 21.
                startIndex = (int) Math.ceil(((totalRecord * 1f) / recordPerPage) - 1) * recordPerPage + 1;
                break;
            case 1:
                startIndex += recordPerPage;
                break;
            case -1:
                startIndex -= recordPerPage;
                break;
            default:
                break;
        }
        queryForMails();
    }

    /**
     * Starts a new query from the first page; the caller's map becomes currentParam and is filled
     * in by queryForMails.
     */
    public void queryForMailsWithFilter(HashMap<String, String> param) {
        resetIndex();
        currentParam = param;
        isNoData = false;
        queryForMails();
    }

    protected void reloadTable() {
        // Skipped while the fragment is not visible; the list data is still current and is drawn
        // when the table is next reloaded.
        if (!isVisible()) { return; }
        adapter.notifyDataSetChanged();
        listView.refreshDrawableState();
    }

    public void refreshMailbox() {
        queryForMails();
    }


    /**
     * Tells the server the mail was opened. A successful response does nothing further, since
     * onItemClick already set the status locally.
     */
    protected void updateMail(AcctMail mailItem) {

        Map<String, String> params = new HashMap<>();
        params.put("type", "upd");
        params.put("msgID", mailItem.getMailId());
        // Sets a flag in the shared SLEnvironment recording that the mailbox was the last screen
        // to act.
        SLEnvironment.getInstance().setIsFromMailbox(true);
        HttpController.getInstance().sendRequest(
                Trading.mailBoxUrl,
                new ResponseCallback() {
                    @Override
                    protected void run(String data) {
                        if (!isVisible()) { return; }
                    }
                },
                new ResponseCallback() {
                    @Override
                    protected void run(String data) {
                        if (!isVisible()) { return; }
                        reloadTable();
                    }
                },
                params,
                null,
                WatchListItem.getMainHandler());

    }

    /**
     * Asks the server to delete the mail. On success the current page is re-queried, so the rows
     * after it move up.
     */
    protected void deleteMail(AcctMail mailItem) {

        Map<String, String> params = new HashMap<>();
        params.put("type", "delete");
        params.put("msgID", mailItem.getMailId());
        HttpController.getInstance().sendRequest(
                Trading.mailBoxUrl,
                new ResponseCallback() {
                    @Override
                    protected void run(String data) {
                        if (!isVisible()) { return; }
                        queryForMails();
                    }
                },
                new ResponseCallback() {
                    @Override
                    protected void run(String data) {
                        if (!isVisible()) { return; }
                        // The list still holds the mail, so reloading draws the swiped-away row
                        // again.
                        reloadTable();
                    }
                },
                params,
                null,
                WatchListItem.getMainHandler());

    }

    /**
     * Runs on the worker handler. If the server reports an error, it returns early and leaves the
     * list as queryForMails cleared it.
     */
    public void parseData(String result) {
        final ServerError server_error = ServerError.parse(result);

        if(server_error != null) { return; }

        // Rows are collected here and handed to arrayOfMails on the main handler.
        final ArrayList<AcctMail> parsedMails = new ArrayList<AcctMail>();

        try {
            JSONObject jsonObject = new JSONObject(result);
            JSONArray data = jsonObject.getJSONArray("data");
            try {
                // A non-numeric total counts as zero. A missing "total" key throws into the outer
                // catch instead, leaving totalRecord unchanged.
                totalRecord = Integer.parseInt(jsonObject.getString("total"));
            } catch (NumberFormatException e) {
                totalRecord = 0;
            }

            // Only the empty-mailbox message depends on totalRecord here; the rows are swapped in
            // separately below.
            WatchListItem.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (totalRecord == 0) {
                        tvNoData.setText(LanguageManager.getInstance().translate("MAILBOX_NO_MAIL"));
                    } else {
                        tvNoData.setText("");
                    }
                }
            });

            // Process each result in json array
            JSONObject obj_market_info;
            for (int i = 0; i < data.length(); i++) {
                obj_market_info = data.getJSONObject(i);
                AcctMail mail = new AcctMail();

                // getString throws when a key is absent, so any row missing one of these fields
                // ends the loop in the catch block.
                if (obj_market_info.getString("subject") != null) {
                    mail.setSubject(obj_market_info.getString("subject"));
                }
                if (obj_market_info.getString("id") != null) {
                    mail.setMailId(obj_market_info.getString("id"));
                }
                if (obj_market_info.getString("status") != null) {
                    mail.setStatus(obj_market_info.getString("status"));
                }
                if (obj_market_info.getString("last_amend_date") != null) {
                    mail.setLastAmendDate(obj_market_info.getString("last_amend_date"));
                }
                if (obj_market_info.getString("msg_body") != null) {
                    mail.setMsgBody(LanguageManager.getInstance().unescapeUnicode(obj_market_info.getString("msg_body")));
                }
                if (obj_market_info.getString("link") != null) {
                    mail.setLink(obj_market_info.getString("link"));
                }
                if (obj_market_info.getString("type") != null) {
                    mail.setType(obj_market_info.getString("type"));
                }

                parsedMails.add(mail);
            }
        }
        catch(Exception e) {
            // One bad row discards every row parsed so far, so the page shows as empty rather than
            // partly filled.
            if(parsedMails.size() != 0) { parsedMails.clear(); }
        }

        isNoData = (parsedMails.size() == 0);
        // recordPerPage only grows, or is set from 0, so a short last page does not shrink the
        // page size used for later paging.
        if (recordPerPage == 0 || parsedMails.size() > recordPerPage) {
            recordPerPage = parsedMails.size();
        }
        // Example at 20 per page with 45 records: start 41 gives 61 > 45, so it is the last page,
        // numbered ceil(41 / 20) = 3; start 21 gives 41, which is not above 45, so it is page 2
        // with next shown. If everything fits on page 1, pagination is hidden.
        if ((startIndex + recordPerPage) > totalRecord) {
            // Last page
            if (startIndex == 1) {
                ShowHideMailboxPagniation(false, 1, true);
            } else {
                Integer pageNumber = (int) Math.ceil((startIndex) * 1f / recordPerPage);
                ShowHideMailboxPagniation(true, pageNumber, true);
            }
        } else {
            Integer pageNumber = (int) Math.ceil((startIndex) * 1f / recordPerPage);
            ShowHideMailboxPagniation(true, pageNumber, false);
        }

        WatchListItem.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // The list is refilled even when the fragment is hidden, so it holds the latest
                // page when it is shown again; only the redraw is skipped.
                arrayOfMails.clear();
                arrayOfMails.addAll(parsedMails);
                if (!isVisible()) { return; }
                reloadTable();
            }
        });
    }

}
