/*
 * Fragment that shows a stock counter's bid and ask queues as two grids, each backed by a
 * DIBidAskQueueAdapter. onCreateView places the bid grid in one section and the ask grid in the
 * other, then sizes both grids from half the screen and the cell width for portrait and landscape.
 * With a nonzero reloadInterval, updateData only stores lists and sets flags. A Timer started in
 * onResume then posts to the main handler each interval and pushes flagged, non-empty lists to the
 * adapters while the fragment is visible. The two adapters' listeners keep the header display mode
 * in step, and setCounter must be called before onCreateView.
 */
package com.gartador.stocktrader.ui.isl.main.info;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.gartador.stocktrader.ui.entity.BidAskQueue;
import com.gartador.stocktrader.ui.entity.StockCounter;
import com.gartador.stocktrader.ui.utils.ExpandableHeightGridView;

import app.ui.table.BaseFragment;
import app.core.WatchListItem;
import app.core.Trading;
import app.core.LanguageManager;
import app.core.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import sg.com.utrade.androidapp.R;

public class DIBidAskQueueViewController extends BaseFragment {
    private static final String TAG = "DIBidAskQ";

    private StockCounter counter;
    /**
     * A value of 0 puts the bid grid in section 1 and the ask grid in section 2; any other value
     * swaps them.
     */
    private Integer bidSectionIndex = 0;

    private List<BidAskQueue> bidQueue = new ArrayList<>();
    private ExpandableHeightGridView bidGrid;
    private DIBidAskQueueAdapter bidAdapter;
    private List<BidAskQueue> askQueue = new ArrayList<>();
    private ExpandableHeightGridView askGrid;
    private DIBidAskQueueAdapter askAdapter;

    /**
     * These stay null until onCreateView computes them, so getNumberOfColumns, getNumberOfRows and
     * reloadGrid must not run before it, or unboxing fails.
     */
    private Integer numOfCol_Portrait;
    private Integer numOfRow_Portrait;
    private Integer numOfCol_Landscape;
    private Integer numofRow_Landscape;

    /**
     * Set by updateData and cleared by the timer after a push; both sides hold isNeedReloadQLock.
     */
    private boolean isNeedReloadBidQ = false;
    private boolean isNeedReloadAskQ = false;

    private Timer timer = null;
    /**
     * Milliseconds between timer ticks. Zero disables the timer, and updateData then pushes
     * immediately when the fragment is visible.
     */
    private long reloadInterval = 500L;
    private final Object isNeedReloadQLock = new Object();

    private Integer getNumberOfColumns() {
        // Picks the landscape or portrait count according to the inherited isLandscape flag.
        return isLandscape ? numOfCol_Landscape : numOfCol_Portrait;
    }

    private Integer getNumberOfRows() {
        return isLandscape ? numofRow_Landscape : numOfRow_Portrait;
    }

    /**
     * Both adapters get both sizes, because their index transpose and cell count depend on the
     * column and the row count.
     */
    private void reloadGrid() {
        int numOfCol = getNumberOfColumns();
        int numOfRow = getNumberOfRows();
        bidGrid.setNumColumns(numOfCol);
        askGrid.setNumColumns(numOfCol);
        bidAdapter.numOfCol = numOfCol;
        bidAdapter.numOfRow = numOfRow;
        askAdapter.numOfCol = numOfCol;
        askAdapter.numOfRow = numOfRow;

        bidAdapter.reloadData();
        askAdapter.reloadData();
    }

    /**
     * The ask adapter's listener mirrors header mode changes onto bidAdapter, which already exists
     * by click time because setupBidGrid runs first in onCreateView.
     */
    private void setupAskGrid(TextView headerTextField, TextView footerTextField, ExpandableHeightGridView gridView) {
        headerTextField.setText(LanguageManager.getInstance().translate("S_BIDASK_QUEUE_A"));
        headerTextField.setTextColor(WatchListItem.getInstance().getAppContext().getResources().getColor(R.color.colorF));

        askAdapter = new DIBidAskQueueAdapter(WatchListItem.getInstance().getAppContext(),
                R.layout.view_bidaskqueue_cell, askQueue, false,
                new DIBidAskQueueAdapter.LevelHeaderTogglingListener() {
                    @Override
                    public void toggleLevelHeader(DIBidAskQueueAdapter.BidAskQueueLevelDisplayType type) {
                        bidAdapter.levelHeaderDisplayType = type;
                        bidAdapter.reloadData();
                    }
                });
        // The grid shows the "no data" footer whenever its adapter count is zero, which happens
        // when the list is empty.
        gridView.setEmptyView(footerTextField);
        gridView.setAdapter(askAdapter);
        gridView.setExpanded(true);
        gridView.setBackgroundColor(getResources().getColor(R.color.askQueueBackground));

        askGrid = gridView;
    }

    /**
     * Mirror of setupAskGrid, with the listener pushing mode changes onto askAdapter.
     */
    private void setupBidGrid(TextView headerTextField, TextView footerTextField, ExpandableHeightGridView gridView) {
        headerTextField.setText(LanguageManager.getInstance().translate("S_BIDASK_QUEUE_B"));
        headerTextField.setTextColor(WatchListItem.getInstance().getAppContext().getResources().getColor(R.color.colorF));

        bidAdapter = new DIBidAskQueueAdapter(WatchListItem.getInstance().getAppContext(),
                R.layout.view_bidaskqueue_cell, bidQueue, true,
                new DIBidAskQueueAdapter.LevelHeaderTogglingListener() {
                    @Override
                    public void toggleLevelHeader(DIBidAskQueueAdapter.BidAskQueueLevelDisplayType type) {
                        askAdapter.levelHeaderDisplayType = type;
                        askAdapter.reloadData();
                    }
                });

        gridView.setEmptyView(footerTextField);
        gridView.setAdapter(bidAdapter);
        gridView.setExpanded(true);
        gridView.setBackgroundColor(getResources().getColor(R.color.bidQueueBackground));

        bidGrid = gridView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Read before super, so a change in orientation can be detected; the grid is resized only
        // when the orientation actually flips.
        boolean wasLandscape = this.isLandscape;
        super.onConfigurationChanged(newConfig);
        if (wasLandscape != this.isLandscape) {
            this.reloadGrid();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        layoutID = R.layout.fragment_bidaskqueue;
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Swallow clicks so they don't reach the views underneath
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {}
        });

        Button closeButton = (Button) v.findViewById(R.id.bidaskqueue_button_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeFromFragment();
            }
        });

        TextView headerTextField = (TextView) v.findViewById(R.id.bidaskqueue_header);
        // Reads counter, which therefore has to be set through setCounter before the view is
        // created.
        headerTextField.setText(String.format("%s:%s", counter.getStockCode(), counter.getExchCode()));
        TextView noteTextField = (TextView) v.findViewById(R.id.bidaskqueue_footnote);
        noteTextField.setText(LanguageManager.getInstance().translate("BIDASKQUEUE_NOTE"));

        ExpandableHeightGridView s1gv = (ExpandableHeightGridView) v.findViewById(R.id.bidaskqueue_section1_gridview);
        ExpandableHeightGridView s2gv = (ExpandableHeightGridView) v.findViewById(R.id.bidaskqueue_section2_gridview);
        TextView s1th = (TextView) v.findViewById(R.id.bidaskqueue_section1_header);
        TextView s2th = (TextView) v.findViewById(R.id.bidaskqueue_section2_header);
        TextView s1tf = (TextView) v.findViewById(R.id.bidaskqueue_section1_footer);
        TextView s2tf = (TextView) v.findViewById(R.id.bidaskqueue_section2_footer);
        s1tf.setText(LanguageManager.getInstance().translate("TABLE_NO_DATA"));
        s2tf.setText(LanguageManager.getInstance().translate("TABLE_NO_DATA"));

        // With bidSectionIndex 0, bid takes the section 1 header, footer and grid and ask takes
        // section 2; otherwise the two are swapped.
        setupBidGrid(bidSectionIndex == 0 ? s1th : s2th, bidSectionIndex == 0 ? s1tf : s2tf, bidSectionIndex == 0 ? s1gv : s2gv);
        setupAskGrid(bidSectionIndex == 0 ? s2th : s1th, bidSectionIndex == 0 ? s2tf : s1tf, bidSectionIndex == 0 ? s2gv : s1gv);

        // Each grid gets half of the screen in dp.
        int screenWidthDp = Utility.getInstance().getScreenWidthDp() / 2;
        int screenHeightDp = Utility.getInstance().getScreenHeightDp() / 2;
        // Converts the cell width from pixels to dp by dividing by the display density, so it
        // matches the screen sizes above.
        int cellWidth = (int) (getContext().getResources().getDimension(R.dimen.width_bidaskqueue_cell) / getContext().getResources().getDisplayMetrics().density);

        // In landscape the screen height is the portrait width, so the axis is chosen by the
        // current orientation. Example: 360 dp portrait width gives 180, and with a 45 dp cell
        // that is 4 columns. The division is already integer division, so Math.floor changes
        // nothing.
        int numCols = this.isLandscape ? screenHeightDp : screenWidthDp;
        numOfCol_Portrait = (int) (Math.floor(numCols / cellWidth));
        numCols = !this.isLandscape ? screenHeightDp : screenWidthDp;
        numOfCol_Landscape = (int) (Math.floor(numCols / cellWidth));
        // Rows are enough to hold a fixed 40 cells: 4 columns give 10 rows, while 6 columns give
        // ceil(6.67) = 7 rows, leaving 2 blank cells.
        numOfRow_Portrait = (int) (Math.ceil(20f * 2 / numOfCol_Portrait));
        numofRow_Landscape = (int) (Math.ceil(20f * 2 / numOfCol_Landscape));
        reloadGrid();

        return v;
    }

    @Override
    public void onPause() {
        // The timer runs only when an interval is set, and stopping it here means no ticks arrive
        // while the fragment is paused.
        if (this.reloadInterval != 0) {
            this.stopTimer();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.reloadInterval != 0) {
            this.startTimer();
        }
    }

    public void setCounter(StockCounter counter) {
        this.counter = counter;
    }

    /**
     * Any existing timer is stopped first, so only one runs. TimerTask runs on the Timer's own
     * thread, so adapter work is posted to the main handler.
     */
    public void startTimer() {
        this.stopTimer();

        if(Trading.debugEnabled) Log.d(TAG, "Starting Timer");
        this.timer = new Timer("Refresh Bid Ask Queue");

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // stopTimer nulls the field, so a tick that fires after stopping posts nothing.
                if (timer == null) return;

                WatchListItem.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (isNeedReloadQLock) {
                            // An empty list leaves its flag set, so the next tick tries again.
                            // setData posts once more, so the adapter's swap lands one main-loop
                            // pass later.
                            if (isVisible() && isNeedReloadBidQ) {
                                if (Trading.debugEnabled) Log.d(TAG, "Refreshing Bid Table");
                                if (bidQueue.size() != 0) {
                                    bidAdapter.setData(bidQueue);
                                    isNeedReloadBidQ = false;
                                }
                            }

                            if (isVisible() && isNeedReloadAskQ) {
                                if(Trading.debugEnabled) Log.d(TAG, "Refreshing Ask Table");
                                if (askQueue.size() != 0) {
                                    askAdapter.setData(askQueue);
                                    isNeedReloadAskQ = false;
                                }
                            }
                        }
                    }
                });
            }
        };

        // First run comes after one interval, then one every interval.
        this.timer.schedule(timerTask, this.reloadInterval, this.reloadInterval);
        if(Trading.debugEnabled) Log.d(TAG, "Timer Started");
    }

    /**
     * Does nothing when no timer is running; cancel and purge drop any scheduled task before the
     * reference is cleared.
     */
    public void stopTimer() {
        if (this.timer != null) {
            if (Trading.debugEnabled) Log.d(TAG, "Stopping Timer");
            this.timer.cancel();
            this.timer.purge();
            this.timer = null;
            if (Trading.debugEnabled) Log.d(TAG, "Timer Stopped");
        }
    }

    /**
     * A null list leaves that side untouched. Before the adapters exist, the list is only stored;
     * adapters created later start from the stored list. While hidden, the timer pushes it once shown.
     */
    public void updateData(List<BidAskQueue> bidQueue, List<BidAskQueue> askQueue) {
        synchronized (isNeedReloadQLock) {
            if (bidQueue != null) {
                this.bidQueue = bidQueue;
                // With an interval set, this only flags the side, even while hidden, and the next
                // visible tick pushes it. With a zero interval, the list is pushed right away, but
                // only when visible and non-empty.
                if (bidAdapter != null && (this.reloadInterval != 0 || isVisible())) {
                    if (this.reloadInterval != 0) {
                        isNeedReloadBidQ = true;
                    }
                    else {
                        if (this.bidQueue.size() != 0) {
                            bidAdapter.setData(this.bidQueue);
                        }
                    }
                }
            }

            // Ask side, handled exactly like the bid side above.
            if (askQueue != null) {
                this.askQueue = askQueue;
                if (askAdapter != null && (this.reloadInterval != 0 || isVisible())) {
                    if (this.reloadInterval != 0) {
                        isNeedReloadAskQ = true;
                    }
                    else {
                        if (this.askQueue.size() != 0) {
                            askAdapter.setData(this.askQueue);
                        }
                    }
                }
            }
        }
    }
}
