/*
 * Shows records pushed as tagged strings in a table of configurable columns, with a header row,
 * zebra-striped rows and brief colour flashes on changed cells. parseData turns each payload into
 * StockCounter entities and merges them into dataList through checkAndUpdateList. It then posts
 * either a per-row updateCellsForRow, which may flag cells for flashing, or a full reloadTable
 * when rows were added. Columns are loaded per orientation, grouped into at most six on-screen
 * columns by screen width, and turned into width fractions shared by header and cells. A Timer
 * posts passes that paint flagged cells and clear them one pass later, while parseDataLock,
 * cellLock and flashingLock guard merging, posted redraws and flashingList.
 */
package app.ui.table;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.ui.entity.AbstractTableColumnProperty;
import com.gartador.stocktrader.ui.entity.Entity;
import com.gartador.stocktrader.ui.entity.StockCounter;
import com.gartador.stocktrader.user.SLEnvironment;

import app.core.LanguageManager;
import app.core.WatchListItem;
import app.core.Utility;
import app.core.db.DBController;
import app.core.db.LocalSettingsStore;
import app.network.NameValue;
import app.ui.table.TableCell.HighlightState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.com.utrade.androidapp.R;

/**
 * Subclasses implement selectRow and may set rowLayoutID, cellLayoutID, listViewID, headerID,
 * noDataID, dbViewID, isSortable, touchableList or isNeedFlashingTimer. Values set before
 * onCreateView take priority: onCreateView fills rowLayoutID and dbViewID only when they are still
 * null.
 */
public abstract class AbstractTableFragment extends BaseFragment
{
    /**
     * Created in setupListView, which onStart calls. reloadTable uses it without a null check, so
     * setupListView has to run before any visible reload.
     */
    private RowAdapter adapter;

    /**
     * data set
     */


    public ArrayList<Entity> dataList = new ArrayList<Entity>();

    /**
     * A snapshot of dataList that the adapter displays. It is refreshed only inside reloadTable,
     * so the ListView row count lags behind dataList until the next reload, while
     * updateCellsForRow reads dataList directly by index.
     */
    private ArrayList<Entity> adapterDataList = new ArrayList<Entity>();
    


    /**
     * row view map
     */
    protected SparseArray<View> rowViewMap = new SparseArray<View>();
    /**
     * cell map
     */
    protected Map<Pair<Integer, Integer>, TableCell> cellMap = new HashMap<Pair<Integer, Integer>, TableCell>();
    /**
     * flagging list
     */

    protected ArrayList<View> flashingList = new ArrayList<View>();
    /**
     * column width map     (0 < width <= 1)
     */
    protected SparseArray<Double> columnWidthMap = new SparseArray<Double>();
    /**
     * column property map
     */
    protected SparseArray<Object> columnPropMap = new SparseArray<Object>();
    /**
     * flag can sortable column or not
     */
    public Boolean isSortable = false;
    /**
     * 0 for asc    1 for desc    2 for normal    -1 for initial
     */
    protected Integer sortingType = -1;
    /**
     * 1-3 for 3 columns mode    1-4 for 4 columns mode    1-5 for 5 columns mode    1-6 for 6 columns mode
     */
    protected Integer sortingColumn = 0;
    /**
     * cell is highlight or not
     */
    protected Boolean isNeedFlashingTimer = true;



    /**
     * lock for parseData
     */
    protected final String parseDataLock = "Parse Data Lock";
    /**
     * lock for cell
     */
    protected final String cellLock = "Cell Lock";
    /**
     * lock for flashingList
     */
    protected final String flashingLock = "Flashing Lock";

    /* ----------------------- Base Set Up --------------------------- */



    protected Integer listViewID = R.id.abstract_table_listview;
    /**
     * Both IDs are resolved against the inflated view in onCreateView, so a subclass that changes
     * them must do so before the view is created.
     */
    protected int headerID = R.id.abstract_table_headerview;
    protected int noDataID = R.id.abstract_table_empty;

    /**
     * Holds one HeaderItemView per on-screen column, found again by the tag column index plus 10
     * so header items are reused across reloads instead of being re-added.
     */
    protected LinearLayout headerView;
    /**
     * Stays null until onStart looks it up. onCreateView resets it to null so that a recreated
     * view gets a fresh adapter and a new column setup.
     */
    protected ListView listView;
    /**
     * Its visibility follows whether dataList is empty; its text follows isNoData.
     */
    protected TextView textViewNoData;


    /**
     * row
     */
    protected Integer rowLayoutID;
    /**
     * cell
     */
    protected Integer cellLayoutID;

    /* ----------------------- Screen Dimension and Column --------------------------- */

    /**
     * column list
     */
    private List<AbstractTableColumnProperty> columnList;
    /**
     * number of columns to show on table
     */
    protected Integer numberOfColumn;
    /**
     * current flagging timer
     */
    protected Timer flashingTimer;



    /**
     * Controls only the text of the empty label, not its visibility; while false the label is
     * shown blank.
     */
    protected boolean isNoData = false;
    /**
     * Maps a column fid to the key under which an Entity stores that value. parseData drops
     * incoming names that have no entry. It is built once per fragment instance in onCreateView
     * and kept across view recreation.
     */
    protected Map<String, String> keyNValueMap;
    /**
     * Maps each configured column's main fid to its logic type. updateCellsForRow uses it to pick
     * formatting and colour for a cell's sub fid; a sub fid that is no column's main fid gets no
     * entry.
     */
    protected Map<String, Integer> logicCodeMap;
    /**
     * touchable cell list
     */
    protected JSONObject touchableList = new JSONObject();
    /**
     * Selects the column configuration, the fid map and the cache entries for this table; it
     * defaults to viewID and may switch to the source view of a copied view.
     */
    protected String dbViewID;

    /* ----------------------- Create View --------------------------- */

    /**
     * start the timer which flashes the flagged cells
     */
    protected void createTimer()
    {
        // Only one timer exists at a time, and it starts only once there is data; onDestroyView
        // and moveColumnUsingNewColumnList null it again so the next parseData can start a new
        // one.
        if (dataList.size() != 0 && flashingTimer == null)
        {
            // java.util.Timer runs its tasks on its own background thread, which is why each tick
            // below hands its work to the main handler instead of touching views directly.
            flashingTimer = new Timer(TAG + "Flashing");
            // Runs at once and then every text-flashing-duration seconds; for example, a duration
            // of 2 gives a period of 2000 ms, and a flagged cell stays highlighted for about one
            // period.
            flashingTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    // Views may only be changed on the main thread, so each tick only posts the
                    // real work there.
                    WatchListItem.getMainHandler().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Shared with checkFlashingFlag, onDestroyView and
                            // moveColumnUsingNewColumnList, which all add to or clear the same
                            // list.
                            synchronized (flashingLock)
                            {
                                // Finished cells are collected and removed after the loop, because
                                // removing from an ArrayList while iterating it with for-each
                                // throws ConcurrentModificationException.
                                List<View> removeList = new ArrayList<View>();
                                for (View flashingView : flashingList)
                                {
                                    TableCell cell = (TableCell) flashingView;
                                    // Each cell moves through two ticks: a Need state is painted
                                    // and becomes DidHighlight, and on the following tick a
                                    // DidHighlight cell with counter 1 is reset and dropped. A new
                                    // change arriving in between sets a Need state again, so the
                                    // flash is repainted and lasts one more period.
                                    switch (cell.getfFlag())
                                    {
                                        case NeedGreen:
                                        {
                                            cell.showGreen();
                                            cell.setfFlag(HighlightState.DidHighlight);
                                            break;
                                        }
                                        case NeedRed:
                                        {
                                            cell.showRed();
                                            cell.setfFlag(HighlightState.DidHighlight);
                                            break;
                                        }
                                        case NeedYellow:
                                        {
                                            cell.showYellow();
                                            cell.setfFlag(HighlightState.DidHighlight);
                                            break;
                                        }
                                        default:
                                        {
                                            // checkFlashingFlag sets the counter to 1 whenever it
                                            // flags a cell; here it is set back to 0 as the
                                            // highlight is cleared.
                                            if (cell.getfFlag() == HighlightState.DidHighlight && cell.getCounter() == 1)
                                            {
                                                cell.setCounter(0);
                                                cell.resetHighlight();
                                                cell.setfFlag(HighlightState.NoHighlight);
                                                removeList.add(flashingView);
                                            }
                                            break;
                                        }
                                    }
                                }
                                // Removing only the finished cells keeps cells flagged again
                                // during this pass for their next tick.
                                flashingList.removeAll(removeList);
                            }
                        }
                    });
                }
            }, 0L, (long) SLEnvironment.getInstance().getTextFlashingDuration() * 1000L);
        }
    }

    /* ----------------------- Column Computation --------------------------- */

    /**
     * do setup number of column by screen width
     */
    private Integer setupNumberOfColumn(Integer numberOfList, Integer screenWidth)
    {
        // Thresholds are in dp, because the caller passes getScreenWidthDp. For example, a width
        // of 360 gives 3 columns, 480 gives 4, 560 gives 5, and 620 gives 6.
        Integer number;
        if (screenWidth <= 400)
        {
            number = 3;
        }
        else if (screenWidth <= 500)
        {
            number = 4;
        }
        else if (screenWidth <= 600)
        {
            number = 5;
        }
        else
        {
            number = 6;
        }

        // The count never exceeds the number of configured columns; for example, 620 dp with only
        // 4 configured columns gives 4.
        if (number > numberOfList)
        {
            number = numberOfList;
        }

        return number;
    }

    /* ----------------------- Update Data --------------------------- */

    /**
     * check the record id exists in the data field list
     *
     * @param newData new data
     * @return position of the updated data in the data list, null if no existing data is updated
     */
    protected Integer checkAndUpdateList(Entity newData)
    {
        // Linear search by record ID; the caller holds parseDataLock, so dataList does not change
        // during the scan. The result is the index when an existing record changed, or null when
        // the record was added or nothing changed.
        Integer i = 0;
        boolean isUpdated = false;
        while (i < dataList.size())
        {
            Entity entity = dataList.get(i);
            // Record IDs are compared with equals, so IDs that differ only in case count as
            // different records.
            if (entity.getRecordID().equals(newData.getRecordID()))
            {
                /**
                 * update each field
                 */
                Set<String> fieldSet = keyNValueMap.keySet();
                for (String field : fieldSet)
                {
                    String fidID = keyNValueMap.get(field);
                    // A field is copied only when the new value exists, is not the literal "--"
                    // and differs ignoring case. An existing null counts as different, because
                    // equalsIgnoreCase(null) is false. Changes that differ only in letter case are
                    // ignored.
                    if (newData.getValue(fidID) != null && !newData.getValue(fidID).equals("--") && !((String) newData.getValue(fidID)).equalsIgnoreCase((String) entity.getValue
                            (fidID)))
                    {
                        // parseData rewrites every incoming "--" to "-- " so that it passes the
                        // "--" test above; here it is stored back as "--", so a server "--" can
                        // still overwrite an old value.
                        if (newData.getValue(fidID).equals("-- "))
                        {
                            entity.setValue(fidID, "--");
                        }
                        else
                        {
                            entity.setValue(fidID, newData.getValue(fidID));
                        }
                        // Set only when at least one field really changed, so unchanged repeats of
                        // a record do not trigger a row redraw.
                        isUpdated = true;
                    }
                }
                /**
                 * break after checked and updated the target entity
                 */
                break;
            }
            i++;
        }

        /**
         * record id not exist, add the new record
         */
        if (i == dataList.size())
        {
            // The loop ran off the end without a match, so the record is new: its "-- " markers
            // become "--" and it is appended at the end, whatever the current sort.
            Set<String> fieldSet = keyNValueMap.keySet();
            for (String field : fieldSet)
            {
                String fidID = keyNValueMap.get(field);
                if ("-- ".equals(newData.getValue(fidID)))
                {
                    newData.setValue(fidID, "--");
                }
            }
            // Appending changes dataList.size(), which parseData compares with its saved size to
            // schedule a full reloadTable.
            dataList.add(newData);
        }
        else if (isUpdated)
        {
            // Only an existing record that changed returns its position, so parseData redraws that
            // one row with flashing.
            return i;
        }
        // Returned both for an added record and for an unchanged existing one; parseData handles
        // the added case through the size check.
        return null;
    }

    /* ----------------------- Update Data Public Method --------------------------- */

    /**
     * clear all data and reload the table
     */
    public void clearData()
    {
        // Both locks are taken, parseDataLock first, so neither a running parseData nor a posted
        // cell redraw sees the list being cleared; reloadTable touches views, so this must run on
        // the main thread.
        synchronized (parseDataLock)
        {
            synchronized (cellLock)
            {
                // When the fragment is not visible, reloadTable returns at once; the empty list is
                // shown the next time a reload runs.
                if (dataList != null)
                {
                    dataList.clear();
                    reloadTable();
                }
            }
        }
    }

    /* ----------------------- Create View Public Method --------------------------- */

    /**
     * reloadTable column list when the user change the column setting
     */
    protected void reloadColumnList()
    {
        // isLandscape is read from the current configuration, so the following lookups and the
        // cache choice in computeAndDivideColumn match the actual orientation.
        isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Column 0 of this list always becomes on-screen column 1 by itself; the rest are grouped
        // by computeAndDivideColumn.
        columnList = LocalSettingsStore.getInstance().getViewGridColumns(dbViewID, isLandscape);
        // Rebuilds columnPropMap, numberOfColumn and columnWidthMap; it does not redraw, so
        // callers follow it with reloadTable.
        computeAndDivideColumn();
    }

    /**
     * reset current sort which depends on record ID
     */
    protected void resetSort()
    {
        // Restores the order in which records are ranked by numeric record ID, used as the third
        // step of the header sort cycle.
        if (dataList != null && dataList.size() != 0)
        {
            synchronized (parseDataLock)
            {
            // dataList is sorted under parseDataLock so that a concurrent parseData merge cannot
            // change the list during the sort.
            Collections.sort(dataList, new Comparator<Entity>()
            {
                @Override
                public int compare(Entity sItem, Entity tItem)
                {
                    Integer sItemRecordID;
                    Integer tItemRecordID;
                    // IDs starting with "R" have that first character dropped before parsing; for
                    // example, "R12" and "R9" compare as 12 and 9, so "R9" comes first.
                    if (sItem.getRecordID().startsWith("R"))
                    {
                        try
                        {
                            sItemRecordID = Integer.parseInt(sItem.getRecordID().substring(1));
                            tItemRecordID = Integer.parseInt(tItem.getRecordID().substring(1));
                        }
                        catch (NumberFormatException nfe)
                        {
                            // Any ID that is not an integer makes the pair compare as equal;
                            // because Collections.sort is stable, such records keep their relative
                            // order.
                            return 0;
                        }
                    }
                    else
                    {
                        try
                        {
                            sItemRecordID = Integer.parseInt(sItem.getRecordID());
                            tItemRecordID = Integer.parseInt(tItem.getRecordID());
                        }
                        catch (NumberFormatException nfe)
                        {
                            return 0;
                        }
                    }
                    // Ascending by numeric ID.
                    return sItemRecordID.compareTo(tItemRecordID);
                }
            });
            }

            // Back to the initial state, so the next tap on any column, where
            // performSortingAtColumn adds one, starts again at ascending (0).
            sortingType = -1;
            // resetSort can run on the worker handler after a header tap, so the view reload is
            // posted to the main thread.
            WatchListItem.getMainHandler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    reloadTable();
                }
            });
        }
    }

    protected void reloadTable()
    {
        // Hidden fragments skip the reload entirely; setupListView reloads again once the list
        // view is set up.
        if (!isVisible())
        {
            return;
        }
        /**
         * reloadTable header view
         */
        reloadHeaderView();

        /**
         * reloadTable list view
         */

        adapter.setNotifyOnChange(false);
        // The adapter's list is replaced with a copy of dataList, so it keeps showing the same
        // rows until the next call even if dataList grows meanwhile.
        adapterDataList.clear();
        adapterDataList.addAll(dataList);
        // A single explicit notification after the copy; RowAdapter forwards only false to
        // setNotifyOnChange, so nothing else notifies the ListView.
        adapter.notifyDataSetChanged();
        adapter.setNotifyOnChange(false);


        /**
         * show no data lable
         */
        if (dataList.size() != 0)
        {
            // Shown only while there are no rows at all.
            textViewNoData.setVisibility(View.GONE);
        }
        else
        {
            textViewNoData.setVisibility(View.VISIBLE);
        }
        // The translated message appears only when a subclass sets isNoData; otherwise the empty
        // label shows no text.
        if (isNoData)
        {
            textViewNoData.setText(LanguageManager.getInstance().translate("TABLE_NO_DATA"));
        }
        else
        {
            textViewNoData.setText("");
        }
    }



    /**
     * reloadTable header view
     */
    protected void reloadHeaderView()
    {
        /**
         * create and setup the header view
         */
        Integer w1;
        // Goes through on-screen columns 0 to numberOfColumn-1, but looks up settings and widths
        // with the 1-based ID w1 + 1.
        for (w1 = 0; w1 < numberOfColumn; w1++)
        {
            HeaderItemView headerView;
            AbstractTableColumnProperty columnSetting = getColumnSetting(w1 + 1);
            // Header items are found by tag column index plus 10 and titles by the 1-based column
            // ID; for example, column 3 has an item tagged 12 and a title tagged 3.
            // findViewWithTag compares tags with equals, so Integer tags match.
            headerView = (HeaderItemView) this.headerView.findViewWithTag(w1 + 10);
            if (headerView == null)
            {
                headerView = new HeaderItemView();
                // The item tag finds the item again on the next reload.
                headerView.setTag(w1 + 10);
                // Click listeners read this tag as the column ID passed to sorting or toggling.
                headerView.titleText.setTag(w1 + 1);
                this.headerView.addView(headerView);
            }
            else if (headerView.getVisibility() == View.GONE)
            {
                headerView.setVisibility(View.VISIBLE);
            }
            // Width 0 with a weight lets the LinearLayout share out its width by the fractions
            // from setupColumnWidth, so header columns line up with cell columns, which use the
            // same fractions.
            LinearLayout.LayoutParams titleViewParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, columnWidthMap.get(w1 + 1).floatValue());
            titleViewParams.setMargins(getResources().getDimensionPixelSize(R.dimen.table_cellMargin), 0, 0, 0);
            headerView.setLayoutParams(titleViewParams);

            /**
             * setup text for the column title
             */
            if (columnSetting.getHeaderNameDetail() == null)
            {
                headerView.titleText.setText(columnSetting.getHeaderName());
            }
            else
            {
                headerView.titleText.setText(String.format("%s\n%s", columnSetting.getHeaderName(), columnSetting.getHeaderNameDetail()));
            }

            // The last column hides its divider, because no column follows it.
            if (w1 == numberOfColumn - 1)
            {
                headerView.dividerView.setVisibility(View.INVISIBLE);
            }
            else
            {
                headerView.dividerView.setVisibility(View.VISIBLE);
            }
            /**
             * setup title view's layout
             */
            RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) headerView.titleText.getLayoutParams();
            // Clears any RIGHT_OF rule and margin left on a reused title by an earlier sort-icon
            // layout; without this, the title would stay shifted after sorting moves elsewhere.
            layout.addRule(RelativeLayout.RIGHT_OF, 0);
            layout.setMargins(0, 0, 0, 0);
            headerView.titleText.setLayoutParams(layout);

            // Clears a leftover sort or toggle icon on reused items.
            headerView.drawableView.setImageDrawable(null);

            /**
             * flow for sortable table
             */
            if (isSortable)
            {
                /**
                 * setup sorting handler
                 */
                headerView.titleText.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    {
                        // Sorting runs on the worker handler, not the main thread;
                        // performSortingAtColumn then posts its reload back to the main thread.
                        WatchListItem.getWorkerHandler().post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                performSortingAtColumn((Integer) v.getTag(), null);
                            }
                        });
                    }
                });
                headerView.drawableView.setScaleType(ImageView.ScaleType.CENTER);

                /**
                 * setup sort icon
                 */
                if (sortingType != 2 && sortingType != -1 && sortingColumn == w1 + 1)
                {
                    // The icon appears only on the sorted column and only while the state is
                    // ascending (0) or descending (1); the title is then laid out to the right of
                    // the icon.
                    RelativeLayout.LayoutParams drawableLayout = (RelativeLayout.LayoutParams) headerView.titleText.getLayoutParams();
                    drawableLayout.addRule(RelativeLayout.RIGHT_OF, headerView.drawableView.getId());
                    drawableLayout.setMargins(getResources().getDimensionPixelSize(R.dimen.table_cellMargin), 0, 0, 0);
                    headerView.titleText.setLayoutParams(drawableLayout);
                    // State 1 shows the down arrow; state 0 shows the up arrow.
                    if (sortingType == 1)
                    {
                        headerView.drawableView.setImageDrawable(getResources().getDrawable(R.drawable.sort_arrow_down));
                    }
                    else
                    {
                        headerView.drawableView.setImageDrawable(getResources().getDrawable(R.drawable.sort_arrow_up));
                    }
                }
            }
            else if (columnSetting.getSelectOrder() != 0)
            {
                // Tables that are not sortable use the title tap to cycle through a grouped column
                // instead. A selectOrder other than 0 marks a column that belongs to a group of
                // more than one, because setupColumnGroups gives single columns 0.
                headerView.titleText.setOnClickListener(toggleListener);
                headerView.drawableView.setScaleType(ImageView.ScaleType.FIT_START);
                headerView.drawableView.setImageDrawable(getResources().getDrawable(R.drawable.ico_toggle));
            }
            // Logic types 1 and 6 are left-aligned and all others right-aligned, the same split
            // updateCellsForRow uses for cells, so titles line up with their values.
            switch (columnSetting.getLogicType())
            {
                case 1:
                case 6:
                {
                    headerView.titleText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    break;
                }
                default:
                {
                    headerView.titleText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    break;
                }
            }
        }

        // Header items left over from an earlier layout with more columns are hidden rather than
        // removed; the search stops at the first missing tag, and 100 is only an upper limit.
        for (Integer w2 = numberOfColumn; w2 < 100; w2++)
        {
            HeaderItemView headerItemView = (HeaderItemView) this.headerView.findViewWithTag(w2 + 10);
            if (headerItemView == null)
            {
                break;
            }
            headerItemView.setVisibility(View.GONE);
        }
    }

    /**
     * reloadTable row view
     *
     * @param parent   parent layout
     * @param position target row index
     */
    protected void setupRow(LinearLayout parent, int position)
    {
        /*update cells for row*/

        View rowView = rowViewMap.get(position);
        // Row views are cached per list position in rowViewMap and kept across ListView recycling;
        // each call moves the cached row into the container that the adapter supplies.
        if (rowView == null)
        {
            /*inflate new view*/
            LayoutInflater inflater = (LayoutInflater) WatchListItem.getInstance().getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(rowLayoutID, parent, false);
            // The position is stored as a string tag, which the click listener below parses back.
            rowView.setTag(Integer.toString(position));
            rowView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The list may shrink after the row was created, so the stored position is
                    // checked against dataList before selectRow gets it.
                    if (dataList.size() > Integer.parseInt((String) v.getTag()))
                    {
                        selectRow(Integer.parseInt((String) v.getTag()));
                    }
                }
            });
            rowViewMap.put(position, rowView);
        }
        else
        {
            ((ViewGroup) rowView).removeAllViews();
            // A view can have only one parent, and addView throws if it already has one, so the
            // cached row is detached from the container it sat in before.
            if (rowView.getParent() != null)
            {
                ((ViewGroup) rowView.getParent()).removeAllViews();
            }
        }

        parent.addView(rowView);
        // Even positions use colorF and odd ones colorLGrey, which gives the zebra striping.
        if (position % 2 == 0)
        {
            rowView.setBackgroundColor(getResources().getColor(R.color.colorF));
        }
        else
        {
            rowView.setBackgroundColor(getResources().getColor(R.color.colorLGrey));

        }
        // Building or rebinding a row never flashes; only data updates from parseData pass true.
        updateCellsForRow(rowView, position, false);
    }

    /**
     * reloadTable all cells in one row
     *
     * @param rowView       target row view
     * @param recordIndex   target row record index
     * @param isNeedFlagged need flagging in each cell
     */
    protected void updateCellsForRow(View rowView, final Integer recordIndex, Boolean isNeedFlagged)
    {
        // Rows whose container was handed to another position have no parent, so rows that are not
        // on screen are skipped and their cells are rebuilt the next time the row is bound.
        if (rowView == null || rowView.getParent() == null)
        {
            return;
        }

        Integer col = 0;
        while (col < numberOfColumn)
        {
			/*get cell content, create if not exist*/
            AbstractTableColumnProperty columnSetting = getColumnSetting(col + 1);
            // A missing main value is stored as "", so the unescaping, formatting and string
            // comparisons below never receive null for this field.
            if (dataList.get(recordIndex).getValue((keyNValueMap.get(columnSetting.getFidMain()))) == null)
            {
                dataList.get(recordIndex).setValue(keyNValueMap.get(columnSetting.getFidMain()), "");
            }
            // Cells are cached by the 1-based pair (column, row); for example, the third column of
            // the first record is the key (3, 1).
            TableCell cell = cellMap.get(Pair.create(col + 1, recordIndex + 1));
            if (cell == null)
            {
                // Each cell is created once per column and row and reused afterwards; only its
                // contents and layout are updated on each pass.
                cell = new TableCell(isNeedFlashingTimer, cellLayoutID);
                cellMap.put(Pair.create(col + 1, recordIndex + 1), cell);
                cell.setTag(col + 10);
                // The two fields hold the 1-based column and row, which the touch listeners
                // further down read back to rebuild the tapped fid and record index.
                cell.textColorCopy = col + 1;
                cell.textColorSubCopy = recordIndex + 1;
            }

			/*If there is a wrong cell view, remove it*/
            View wrongCell = rowView.findViewWithTag(col + 10);
            // Any other view holding this column's tag, left over from an earlier binding, is
            // removed so that it does not stand next to the current cell.
            if (wrongCell != null && wrongCell != cell)
            {
                ((ViewGroup) rowView).removeView(wrongCell);
            }

            // A freshly detached cell is re-added; one already attached to this row stays where it
            // is.
            if (cell.getParent() == null)
            {
                ((ViewGroup) rowView).addView(cell);
            }

            /* Restore the layout parameters stored in the tags of the cell's children*/

            View lable1 = cell.getTextViewMain();
            // Each child keeps a LayoutParams object in its tag, which is put back here before the
            // arrow rules below change the params for this pass.
            lable1.setLayoutParams((ViewGroup.LayoutParams) lable1.getTag());

            lable1 = cell.getTextViewSub();
            lable1.setLayoutParams((ViewGroup.LayoutParams) lable1.getTag());

            lable1 = cell.getUpDownArrow();
            lable1.setLayoutParams((ViewGroup.LayoutParams) lable1.getTag());

            /*Setup the cell layout parameters for column layout type*/
            cell.setSizeAndWeight(0, ViewGroup.LayoutParams.MATCH_PARENT, (int) (100 * columnWidthMap.get(col + 1)));

            /*text assignment & formatting*/
            String fid1Text;
            String fid2Text;
            Integer fid2Logic = -1;

            /*get fid2 text & logic if not null*/
            if (columnSetting.getFidSub().length() == 0 || columnSetting.getLogicType() == 8)
            {
                // There is no sub line when the column has no sub fid, or when its logic type is
                // 8, whose combined text is built from another configured column.
                fid2Text = null;
            }
            else
            {
                fid2Text = StringEscapeUtils.unescapeHtml4((String) dataList.get(recordIndex).getValue(keyNValueMap.get(columnSetting.getFidSub())));
                // For fid "2001" the sub text gets an exchange suffix; for example, a sub text T
                // with exchange value E becomes "T:E". The exchCode field is used only when the
                // runtime class is SLWatchListViewController; otherwise stockExchange is used.
                if (columnSetting.getFidSub().equals("2001"))
                {
                    if (dataList.get(recordIndex).getValue("exchCode") != null && (getClass().getSimpleName().equals("SLWatchListViewController")))
                    {
                        fid2Text = fid2Text.concat(":" + dataList.get(recordIndex).getValue("exchCode"));
                    }
                    else
                    {
                        if (dataList.get(recordIndex).getValue("stockExchange") != null)
                        {
                            fid2Text = fid2Text.concat(":" + dataList.get(recordIndex).getValue("stockExchange"));
                        }
                    }
                }
                // The sub fid's logic type is looked up by fid. It stays -1 when the sub fid is
                // not the main fid of any configured column, which leads to the default branches
                // below: no formatting and colour color9.
                fid2Logic = logicCodeMap.get(columnSetting.getFidSub());
                if (fid2Logic == null)
                {
                    fid2Logic = -1;
                }
            }

            /*get fid1 text*/
            fid1Text = StringEscapeUtils.unescapeHtml4((String) dataList.get(recordIndex).getValue(keyNValueMap.get(columnSetting.getFidMain())));

            /*insert two fids mode*/
            if (columnSetting.getFidSub().length() != 0 && !(columnSetting.getFidSub().length() != 0 && columnSetting.getLogicType() == 8))
            {
                // Two-fid cells let the main text wrap to two lines with an ellipsis, and they
                // show the sub line.
                cell.getTextViewMain().setSingleLine(false);
                cell.getTextViewMain().setMaxLines(2);
                cell.getTextViewMain().setEllipsize(TextUtils.TruncateAt.END);

                cell.getTextViewSub().setVisibility(View.VISIBLE);

                // The arrow is shown when either fid has logic type 2. It is aligned to the bottom
                // of the main text when the main fid is type 2, otherwise to the top of the sub
                // text; setting the opposite rule to 0 removes it from an earlier pass.
                if (columnSetting.getLogicType() == 2 || fid2Logic == 2)
                {
                    if (columnSetting.getLogicType() == 2)
                    {
                        RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) cell.getUpDownArrow().getLayoutParams();
                        layoutParams2.addRule(RelativeLayout.ALIGN_BOTTOM, cell.getTextViewMain().getId());
                        layoutParams2.addRule(RelativeLayout.ALIGN_TOP, 0);
                        cell.getUpDownArrow().setLayoutParams(layoutParams2);
                    }
                    else
                    {
                        RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) cell.getUpDownArrow().getLayoutParams();
                        layoutParams2.addRule(RelativeLayout.ALIGN_TOP, cell.getTextViewSub().getId());
                        layoutParams2.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
                        cell.getUpDownArrow().setLayoutParams(layoutParams2);
                    }
                    cell.getUpDownArrow().setVisibility(View.VISIBLE);
                }
                else
                {
                    cell.getUpDownArrow().setVisibility(View.GONE);
                }
            }
            else
            {
                // Single-fid cells show the arrow only for logic type 2.
                if (columnSetting.getLogicType() == 2)
                {
                    RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) cell.getUpDownArrow().getLayoutParams();
                    layoutParams2.addRule(RelativeLayout.ALIGN_BOTTOM, cell.getTextViewMain().getId());
                    layoutParams2.addRule(RelativeLayout.ALIGN_TOP, 0);
                    cell.getUpDownArrow().setLayoutParams(layoutParams2);
                    cell.getUpDownArrow().setVisibility(View.VISIBLE);
                }
                else
                {
                    cell.getUpDownArrow().setVisibility(View.GONE);
                }
                // The sub text is cleared as well as hidden, because the flashing check below
                // tests its text length.
                cell.getTextViewSub().setText("");
                cell.getTextViewSub().setVisibility(View.GONE);
                cell.getTextViewMain().setSingleLine(false);
            }

            /* text format according to the logic code */
            switch (columnSetting.getLogicType())
            {
                // Main text is formatted by logic type, and within types 2, 3, 4 and 7 also by
                // fid: "12400" gets the one-decimal price style plus a percent sign unless it
                // shows "--", "wac" gets the four-decimal style, the listed amount fids get the
                // amount style, "3028" the one-decimal style and the rest the price style.
                case 1:
                case 6:
                {
                    fid1Text = Utility.getInstance().formatNumber(fid1Text, Utility.NumberStyle.NoStyle);
                    break;
                }
                case 2:
                case 3:
                case 4:
                case 7:
                {
                    if (columnSetting.getFidMain().equals("12400"))
                    {
                        fid1Text = Utility.getInstance().formatNumber(fid1Text, Utility.NumberStyle.PriceOneStyle);
                        if (!"--".equals(fid1Text))
                        {
                            fid1Text = Utility.getInstance().appendPercent(fid1Text);
                        }
                    }
                    else if (columnSetting.getFidMain().equals("wac"))
                    {
                        fid1Text = Utility.getInstance().formatNumber(fid1Text, Utility.NumberStyle.PriceFourStyle);
                    }
                    else if (columnSetting.getFidMain().equals("estdfees") || columnSetting.getFidMain().equals("amt") || columnSetting.getFidMain().equals("profit") || columnSetting.getFidMain().equals("mktval") || columnSetting.getFidMain()
                            .equals("netAmt") || columnSetting.getFidMain()
                                    .equals("NET_AMT") || columnSetting.getFidMain()
                                    .equals("12407") || columnSetting.getFidMain()
                            .equals("charge_rpl") || columnSetting.getFidMain()
                            .equals("proceed") || columnSetting.getFidMain().equals("charge") || columnSetting.getFidMain().equals("balpro") || columnSetting.getFidMain().equals("mv") || columnSetting.getFidMain().equals("percent") || columnSetting.getFidMain()
                            .equals("val_amt") || columnSetting.getFidMain()
                            .equals("credit") || columnSetting.getFidMain().equals("debit") || columnSetting.getFidMain().equals("trust_sgd") || columnSetting.getFidMain()
                            .equals("perprofit"))
                    {
                        // credit and debit values that parse to zero are shown blank instead of as
                        // a formatted zero, so only non-zero entries show a value.
                        if (columnSetting.getFidMain().equals("credit") || (columnSetting.getFidMain().equals("debit")))
                        {
                            if (Utility.getInstance().parseAbbreviatedNumber(fid1Text) != 0)
                            {
                                fid1Text = Utility.getInstance().formatNumber(fid1Text, Utility.NumberStyle.Amount0w2Style);
                            }
                            else
                            {
                                fid1Text = "";
                            }
                        }
                        else
                        {
                            fid1Text = Utility.getInstance().formatNumber(fid1Text, Utility.NumberStyle.Amount0w2Style);
                        }

                    }
                    else if (columnSetting.getFidMain().equals("3028"))
                    {
                        fid1Text = Utility.getInstance().formatNumber(fid1Text, Utility.NumberStyle.PriceOneStyle);
                    }
                    else
                    {
                        fid1Text = Utility.getInstance().formatNumber(fid1Text, Utility.NumberStyle.PriceStyle);
                    }
                    break;
                }
                case 5:
                {
                    // Type 5 uses the quantity style for "qty", compared ignoring case, and the
                    // volume style otherwise.
                    if ((columnSetting.getFidMain().equalsIgnoreCase("qty")))
                    {
                        fid1Text = Utility.getInstance().formatNumber(fid1Text, Utility.NumberStyle.Quantity9w0Style);
                    }
                    else
                    {
                        fid1Text = Utility.getInstance().formatNumber(fid1Text, Utility.NumberStyle.VolumeStyle);
                    }
                    break;
                }
                case 8:
                {
                    // Type 8 formats only fids "11401" and "11601"; other type-8 values stay as
                    // received.
                    if (columnSetting.getFidMain().equals("11401") || columnSetting.getFidMain().equals("11601"))
                    {
                        fid1Text = Utility.getInstance().formatNumber(fid1Text, Utility.NumberStyle.VolumeStyle);
                    }
                    break;
                }
                default:
                {
                    break;
                }
            }

            // The sub text goes through the same rules as the main text, keyed by the sub fid's
            // own logic type and fid name.
            if (fid2Text != null)
            {
                switch (fid2Logic)
                {
                    case 1:
                    case 6:
                    {
                        fid2Text = Utility.getInstance().formatNumber(fid2Text, Utility.NumberStyle.NoStyle);
                        break;
                    }
                    case 2:
                    case 3:
                    case 4:
                    case 7:
                    {
                        if (columnSetting.getFidSub().equals("12400"))
                        {
                            fid2Text = Utility.getInstance().formatNumber(fid2Text, Utility.NumberStyle.PriceOneStyle);
                            if (!"--".equals(fid2Text))
                            {
                                fid2Text = Utility.getInstance().appendPercent(fid2Text);
                            }
                        }
                        else if (columnSetting.getFidSub().equals("wac"))
                        {
                            fid2Text = Utility.getInstance().formatNumber(fid2Text, Utility.NumberStyle.PriceFourStyle);
                        }
                        else if (columnSetting.getFidSub().equals("estdfees") || columnSetting.getFidSub().equals("amt") || columnSetting.getFidSub().equals("profit") || columnSetting.getFidSub().equals("mktval") || columnSetting.getFidSub()
                                .equals("netAmt") || columnSetting.getFidSub().equals("NET_AMT") || columnSetting.getFidSub()
                                .equals("12407") || columnSetting.getFidSub()
                                .equals("charge_rpl") || columnSetting.getFidSub()
                                .equals("proceed") || columnSetting.getFidSub()
                                .equals("charge") || columnSetting.getFidSub()
                                .equals("balpro") || columnSetting.getFidSub().equals("mv") || columnSetting.getFidSub().equals("percent") || columnSetting.getFidSub().equals("val_amt") || columnSetting.getFidSub().equals("credit") || columnSetting.getFidSub()
                                .equals("debit") || columnSetting.getFidSub()
                                .equals("trust_sgd") || columnSetting.getFidSub().equals("perprofit"))
                        {
                            if (columnSetting.getFidSub().equals("credit") || (columnSetting.getFidSub().equals("debit")))
                            {
                                if (Utility.getInstance().parseAbbreviatedNumber(fid2Text) != 0)
                                {
                                    fid2Text = Utility.getInstance().formatNumber(fid2Text, Utility.NumberStyle.Amount0w2Style);
                                }
                                else
                                {
                                    fid2Text = "";
                                }
                            }
                            else
                            {
                                fid2Text = Utility.getInstance().formatNumber(fid2Text, Utility.NumberStyle.Amount0w2Style);
                            }
                        }
                        else if (columnSetting.getFidSub().equals("3028"))
                        {
                            fid2Text = Utility.getInstance().formatNumber(fid2Text, Utility.NumberStyle.PriceOneStyle);
                        }
                        else
                        {
                            fid2Text = Utility.getInstance().formatNumber(fid2Text, Utility.NumberStyle.PriceStyle);
                        }
                        break;
                    }
                    case 5:
                    {
                        if ((columnSetting.getFidSub().equalsIgnoreCase("qty")))
                        {
                            fid2Text = Utility.getInstance().formatNumber(fid2Text, Utility.NumberStyle.Quantity9w0Style);
                        }
                        else
                        {
                            fid2Text = Utility.getInstance().formatNumber(fid2Text, Utility.NumberStyle.VolumeStyle);
                        }
                        break;
                    }
                    case 8:
                    {
                        if (columnSetting.getFidSub().equals("11401") || columnSetting.getFidSub().equals("11601"))
                        {
                            fid2Text = Utility.getInstance().formatNumber(fid2Text, Utility.NumberStyle.VolumeStyle);
                        }
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }

            /* flashing call*/
            if (isNeedFlagged && isVisibleOnScreen(cell) && ((cell.getTextViewMain().getText().length() > 0) || (fid2Text != null && cell.getTextViewSub().getText().length() > 0 && cell.getTextViewSub()
                    .getVisibility() == View.VISIBLE)))
            {
                /*highlight first fid if it is up down and volume*/
                if (cell.getTextViewMain().getText().length() > 0)
                {
                    // Flagging happens only for updates from parseData, only for cells at least
                    // partly on screen, and only when old text is already shown, so the first fill
                    // never flashes. It must run before the new text is set below, because the
                    // text views still hold the old displayed values used for the comparison.
                    switch (columnSetting.getLogicType())
                    {
                        case 2:
                        case 3:
                        {
                            // Types 2 and 3 flag only when the shown text changes, but they choose
                            // the colour by comparing the formatted value of field "3031" with the
                            // new text. The new text is the "new" side, so a value above that
                            // reference flags green and one below flags red.
                            if (!fid1Text.equals(cell.getTextViewMain().getText().toString()))
                            {
                                checkFlashingFlag(cell, Utility
                                        .getInstance()
                                        .formatNumber((String) dataList.get(recordIndex).getValue(keyNValueMap.get("3031")), Utility.NumberStyle.PriceStyle), fid1Text, true);
                            }
                            break;
                        }
                        case 4:
                        {
                            // Type 4 compares the old and new text as numbers; for example, "1.20"
                            // shown and "1.35" arriving flags green.
                            checkFlashingFlag(cell, cell.getTextViewMain().getText().toString(), fid1Text, true);
                            break;
                        }
                        default:
                        {
                            // Other types are treated as text, so any change flags yellow.
                            checkFlashingFlag(cell, cell.getTextViewMain().getText().toString(), fid1Text, false);
                            break;
                        }
                    }
                }

                //highlight sub fid if it is up down and volume
                if (fid2Text != null && cell.getTextViewSub().getText().length() > 0 && cell.getTextViewSub().getVisibility() == View.VISIBLE)
                {
                    switch (fid2Logic)
                    {
                        case 2:
                        case 3:
                        {
                            // Sub texts follow the same three rules, using the sub fid's logic
                            // type.
                            if (!fid2Text.equals(cell.getTextViewSub().getText().toString()))
                            {
                                checkFlashingFlag(cell, Utility
                                        .getInstance()
                                        .formatNumber((String) dataList.get(recordIndex).getValue(keyNValueMap.get("3031")), Utility.NumberStyle.PriceStyle), fid2Text, true);
                            }
                            break;
                        }
                        case 4:
                        {
                            checkFlashingFlag(cell, cell.getTextViewSub().getText().toString(), fid2Text, true);
                            break;
                        }
                        default:
                        {
                            checkFlashingFlag(cell, cell.getTextViewSub().getText().toString(), fid2Text, false);
                            break;
                        }
                    }
                }
            }

            /*text alignment*/
            switch (columnSetting.getLogicType())
            {
                // Types 1 and 6 are left-aligned; text shrinks to fit only for type 1 outside the
                // first column, so the first column keeps its normal text size.
                case 1:
                case 6:
                {
                    cell.getTextViewMain().setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    cell.getTextViewSub().setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    if (col + 1 > 1 && columnSetting.getLogicType() == 1)
                    {
                        cell.getTextViewMain().setAdjustSizeToFitWidth(true);
                        cell.getTextViewSub().setAdjustSizeToFitWidth(true);
                    }
                    else
                    {
                        cell.getTextViewMain().setAdjustSizeToFitWidth(false);
                        cell.getTextViewSub().setAdjustSizeToFitWidth(false);
                    }
                    break;
                }
                case 8:
                {
                    // Type 8 is right-aligned only for "11401" and "11601"; its text shrinks to
                    // fit in every case.
                    if (columnSetting.getFidMain().equals("11401") || columnSetting.getFidMain().equals("11601"))
                    {
                        cell.getTextViewMain().setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    }
                    cell.getTextViewMain().setAdjustSizeToFitWidth(true);
                    cell.getTextViewSub().setAdjustSizeToFitWidth(true);
                    break;
                }
                default:
                {
                    // All other types are right-aligned and shrink to fit.
                    cell.getTextViewMain().setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    cell.getTextViewSub().setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    cell.getTextViewMain().setAdjustSizeToFitWidth(true);
                    cell.getTextViewSub().setAdjustSizeToFitWidth(true);
                }
            }

            /*fid1 text setup*/
            if (columnSetting.getLogicType() != 8)
            {
                // These fids get a suffix taken from the field named fid plus "_cap"; for example,
                // a value 100 with cap X shows "100(X)", and an absent or empty cap shows the
                // value alone.
                if (columnSetting.getFidMain().equals("bal_qty") || columnSetting.getFidMain().equals("val_price") || columnSetting.getFidMain().equals("val_amt"))
                {
                    String cap = (dataList.get(recordIndex).getValue(keyNValueMap.get(columnSetting.getFidMain() + "_cap")) != null) ? StringEscapeUtils.unescapeHtml4((String) dataList.get(recordIndex)
                            .getValue(keyNValueMap.get(columnSetting.getFidMain() + "_cap"))) : "";
                    if (cap.length() == 0)
                    {
                        cell.getTextViewMain().setText(fid1Text);
                    }
                    else
                    {
                        cell.getTextViewMain().setText(fid1Text + "(" + cap + ")");
                    }
                }
                else if (!columnSetting.getFidMain().equals("114") && !columnSetting.getFidMain().equals("116"))
                {
                    // Fids "114" and "116" never get main text from this branch, so whatever text
                    // they held before stays.
                    cell.getTextViewMain().setText(fid1Text);
                }
            }
            else
            {
                if (columnSetting.getFidMain().equals("11401") || columnSetting.getFidMain().equals("11601"))
                {
                    String unmatchquantity = null;
                    // Type 8 builds its text from the first configured column that has the same
                    // main fid and a sub fid. The value of that sub fid is formatted with the
                    // volume style and shown in front of the main value.
                    for (AbstractTableColumnProperty item : columnList)
                    {
                        if (item.getFidMain().equals(columnSetting.getFidMain()))
                        {
                            if (item.getFidSub().length() != 0)
                            {
                                unmatchquantity = Utility.getInstance().formatNumber(StringEscapeUtils.unescapeHtml4((String) dataList.get(recordIndex).getValue(keyNValueMap.get(item.getFidSub()))), Utility.NumberStyle.VolumeStyle);
                                break;
                            }
                        }
                    }
                    if (unmatchquantity == null)
                    {
                        unmatchquantity = "--";
                    }

                    // With no matching column, a "--" value, or a quantity that parses to zero,
                    // the cell shows "--"; otherwise, for example, quantity Q and value M show
                    // "(Q)M".
                    if (unmatchquantity.equals("--") || (Utility.getInstance().parseAbbreviatedNumber(unmatchquantity) == 0))
                    {
                        cell.getTextViewMain().setText("--");
                    }
                    else
                    {
                        cell.getTextViewMain().setText(String.format("(%s)%s", unmatchquantity, fid1Text));
                    }
                }
            }

            if (fid2Text != null)
            {
                /*fid2 text setup*/
                if (fid2Logic != 8)
                {
                    // Sub-fid version of the "_cap" suffix rule above.
                    if (columnSetting.getFidSub().equals("bal_qty") || columnSetting.getFidSub().equals("val_price") || columnSetting.getFidSub().equals("val_amt"))
                    {
                        String cap = (dataList.get(recordIndex).getValue(keyNValueMap.get(columnSetting.getFidSub())) != null) ? StringEscapeUtils.unescapeHtml4((String) dataList.get(recordIndex)
                                .getValue(keyNValueMap.get(columnSetting.getFidSub() + "_cap"))) : "";
                        if (cap.length() == 0)
                        {
                            cell.getTextViewSub().setText(fid2Text);
                        }
                        else
                        {
                            cell.getTextViewSub().setText(fid2Text + "(" + cap + ")");
                        }
                    }
                    else if (!columnSetting.getFidSub().equals("114") && !columnSetting.getFidSub().equals("116"))
                    {
                        cell.getTextViewSub().setText(fid2Text);
                    }
                }
                else
                {
                    // Sub-fid version of the type 8 combined text, matching configured columns
                    // against the sub fid.
                    if (columnSetting.getFidSub().equals("11401") || columnSetting.getFidSub().equals("11601"))
                    {
                        String unmatchquantity = null;
                        for (AbstractTableColumnProperty item : columnList)
                        {
                            if (item.getFidMain().equals(columnSetting.getFidSub()))
                            {
                                if (item.getFidSub().length() != 0)
                                {
                                    unmatchquantity = Utility
                                            .getInstance()
                                            .formatNumber(StringEscapeUtils.unescapeHtml4((String) dataList.get(recordIndex).getValue(keyNValueMap.get(item.getFidSub()))), Utility.NumberStyle
                                                    .VolumeStyle);
                                    break;
                                }
                            }
                        }
                        if (unmatchquantity == null)
                        {
                            unmatchquantity = "--";
                        }

                        if (unmatchquantity.equals("--") || (Utility.getInstance().parseAbbreviatedNumber(unmatchquantity) == 0))
                        {
                            cell.getTextViewSub().setText("--");
                        }
                        else
                        {
                            cell.getTextViewSub().setText(String.format("(%s)%s", unmatchquantity, fid2Text));
                        }
                    }
                }
            }

            /*text color*/
            if (fid2Text != null)
            {
                // setTextAppearance resets the text colour, so the colours below are applied after
                // the style has been chosen.
                cell.getTextViewMain().setTextAppearance(WatchListItem.getInstance().getAppContext(), R.style.ThemeTypeTableMainFidNoColor);
            }
            else
            {
                switch (columnSetting.getLogicType())
                {
                    case 2:
                    case 3:
                    case 4:
                    {
                        // Single-fid cells of types 2, 3 and 4 use the up/down style; other
                        // single-fid cells use the normal style.
                        cell.getTextViewMain().setTextAppearance(WatchListItem.getInstance().getAppContext(), R.style.ThemeTypeTableUpDownNoColor);
                        break;
                    }
                    default:
                    {
                        cell.getTextViewMain().setTextAppearance(WatchListItem.getInstance().getAppContext(), R.style.ThemeTypeTableNormalNoColor);
                        break;
                    }
                }
            }
            cell.getTextViewSub().setTextAppearance(WatchListItem.getInstance().getAppContext(), R.style.ThemeTypeTableSubFidNoColor);

            double fid3;
            switch (columnSetting.getLogicType())
            {
                // Types 1, 5 and 7 are neutral (colorG), except "cust_bal", which turns colorDown
                // when its formatted text parses below zero.
                case 1:
                case 5:
                case 7:
                {
                    if (columnSetting.getFidMain().equals("cust_bal") && Utility.getInstance().parseAbbreviatedNumber(fid1Text) < 0)
                    {
                        setColor(cell, getResources().getColor(R.color.colorDown));
                    }
                    else
                    {
                        setColor(cell, getResources().getColor(R.color.colorG));
                    }
                    break;
                }
                case 2:
                case 3:
                {
                    // A missing reference field "3031" is stored as "", so the parsing below never
                    // receives null.
                    if (dataList.get(recordIndex).getValue(keyNValueMap.get("3031")) == null)
                    {
                        dataList.get(recordIndex).setValue(keyNValueMap.get("3031"), "");
                    }
                    fid3 = Utility.getInstance().parseAbbreviatedNumber((String) dataList.get(recordIndex).getValue(keyNValueMap.get("3031")));
                    double fid3_2 = Utility.getInstance().parseAbbreviatedNumber((String) dataList.get(recordIndex).getValue(keyNValueMap.get(columnSetting.getFidMain())));
                    // The raw stored value, not the formatted text, is compared with field "3031";
                    // for example, 1.25 against 1.20 gives colorUp, and equal values give
                    // colorUnchanged.
                    if (fid3_2 > fid3)
                    {
                        setColor(cell, getResources().getColor(R.color.colorUp));
                    }
                    else if (fid3_2 < fid3)
                    {
                        setColor(cell, getResources().getColor(R.color.colorDown));
                    }
                    else
                    {
                        setColor(cell, getResources().getColor(R.color.colorUnchanged));
                    }
                    break;
                }
                case 4:
                {
                    // Type 4 is coloured by its sign: above zero up, below zero down, zero
                    // unchanged.
                    double fid1Double = 0;
                    double fid2Double = Utility.getInstance().parseAbbreviatedNumber((String) dataList.get(recordIndex).getValue(keyNValueMap.get(columnSetting.getFidMain())));
                    if (fid2Double > fid1Double)
                    {
                        setColor(cell, getResources().getColor(R.color.colorUp));
                    }
                    else if (fid2Double < fid1Double)
                    {
                        setColor(cell, getResources().getColor(R.color.colorDown));
                    }
                    else
                    {
                        setColor(cell, getResources().getColor(R.color.colorUnchanged));
                    }
                    break;
                }
                case 6:
                {
                    // For these fids the colour comes from the record's own "color" value, so the
                    // record must carry an Integer there.
                    if (columnSetting.getFidMain().equals("ba") || columnSetting.getFidMain().equals("12508") || columnSetting.getFidMain()
                            .equals("dueDate"))
                    {
                        setColor(cell, (Integer) dataList.get(recordIndex).getValue("color"));
                    }
                    else if (columnSetting.getFidMain().equals("OOD_11"))
                    {
                        setColor(cell, getResources().getColor(R.color.colorUnchanged));
                    }
                    else if (columnSetting.getFidMain().equals("OOD_6") || columnSetting.getFidMain().toUpperCase().equals("ACTION"))
                    {
                        // Side values, compared ignoring case: Buy, Bought and B are coloured up;
                        // Sell, Sold, S, Short Sell and SS down; anything else neutral. Other
                        // type-6 fids keep the colour of their text appearance.
                        if ((((String) dataList.get(recordIndex).getValue(keyNValueMap.get(columnSetting.getFidMain()))).equalsIgnoreCase("Buy")) || (((String) dataList.get(recordIndex).getValue(keyNValueMap
                                .get(columnSetting
                                        .getFidMain()))).equalsIgnoreCase("Bought")) || (((String) dataList.get(recordIndex).getValue(keyNValueMap.get(columnSetting.getFidMain()))).equalsIgnoreCase("B")))
                        {
                            setColor(cell, getResources().getColor(R.color.colorUp));
                        }
                        else if ((((String) dataList.get(recordIndex).getValue(keyNValueMap.get(columnSetting
                                .getFidMain()))).equalsIgnoreCase("Sell")) || (((String) dataList.get(recordIndex).getValue(keyNValueMap.get(columnSetting.getFidMain()))).equalsIgnoreCase("Sold")) || (((String) dataList
                                .get(recordIndex).getValue(keyNValueMap.get(columnSetting.getFidMain()))).equalsIgnoreCase("S")) || (((String) dataList.get(recordIndex).getValue(keyNValueMap
                                .get(columnSetting
                                        .getFidMain()))).equalsIgnoreCase("Short Sell")) || (((String) dataList.get(recordIndex).getValue(keyNValueMap.get(columnSetting.getFidMain()))).equalsIgnoreCase("SS")))
                        {
                            setColor(cell, getResources().getColor(R.color.colorDown));
                        }
                        else
                        {
                            setColor(cell, getResources().getColor(R.color.colorG));
                        }
                    }
                    break;
                }
                case 8:
                {
                    // Type 8 is coloured by the sign of the same matched quantity used for its
                    // text, parsed from the unescaped raw value instead of the formatted one.
                    if (columnSetting.getFidMain().equals("11401") || columnSetting.getFidMain().equals("11601"))
                    {
                        String unmatchquantity = null;
                        for (AbstractTableColumnProperty tableColumn : columnList)
                        {
                            if (tableColumn.getFidMain().equals(columnSetting.getFidMain()))
                            {
                                if (tableColumn.getFidSub().length() != 0)
                                {
                                    unmatchquantity = StringEscapeUtils.unescapeHtml4((String) dataList.get(recordIndex).getValue(keyNValueMap.get(tableColumn.getFidSub())));
                                    break;
                                }
                            }
                        }
                        if (unmatchquantity == null)
                        {
                            unmatchquantity = "--";
                        }

                        if (Utility.getInstance().parseAbbreviatedNumber(unmatchquantity) > 0)
                        {
                            setColor(cell, getResources().getColor(R.color.colorUp));
                        }
                        else if (Utility.getInstance().parseAbbreviatedNumber(unmatchquantity) < 0)
                        {
                            setColor(cell, getResources().getColor(R.color.colorDown));
                        }
                        else
                        {
                            setColor(cell, getResources().getColor(R.color.colorUnchanged));
                        }
                    }
                    break;
                }
                default:
                {
                    break;
                }
            }

            double fid4;
            switch (fid2Logic)
            {
                // The sub colour follows the same rules with the sub fid's logic type; the default
                // branch, which also covers -1 when there is no sub line, uses color9.
                case 1:
                case 5:
                case 7:
                {
                    if (columnSetting.getFidSub().equals("cust_bal") && Utility.getInstance().parseAbbreviatedNumber(fid2Text) < 0)
                    {
                        setSubLabelColor(cell, getResources().getColor(R.color.colorDown));
                    }
                    else
                    {
                        setSubLabelColor(cell, getResources().getColor(R.color.colorG));
                    }
                    break;
                }
                case 2:
                case 3:
                {
                    // A missing "3031" is stored as "" for the sub comparison, as for the main
                    // text.
                    if (dataList.get(recordIndex).getValue(keyNValueMap.get("3031")) == null)
                    {
                        dataList.get(recordIndex).setValue(keyNValueMap.get("3031"), "");
                    }
                    fid4 = Utility.getInstance().parseAbbreviatedNumber((String) dataList.get(recordIndex).getValue(keyNValueMap.get("3031")));
                    double fid4_2 = Utility.getInstance().parseAbbreviatedNumber((String) dataList.get(recordIndex).getValue(keyNValueMap.get(columnSetting.getFidSub())));
                    if (fid4_2 > fid4)
                    {
                        setSubLabelColor(cell, getResources().getColor(R.color.colorUp));
                    }
                    else if (fid4_2 < fid4)
                    {
                        setSubLabelColor(cell, getResources().getColor(R.color.colorDown));
                    }
                    else
                    {
                        setSubLabelColor(cell, getResources().getColor(R.color.colorUnchanged));
                    }
                    break;
                }
                case 4:
                {
                    // Sub type 4 is coloured by its sign, as for the main text.
                    double fid3Double = 0;
                    double fid4Double = Utility.getInstance().parseAbbreviatedNumber((String) dataList.get(recordIndex).getValue(keyNValueMap.get(columnSetting.getFidSub())));
                    if (fid4Double > fid3Double)
                    {
                        setSubLabelColor(cell, getResources().getColor(R.color.colorUp));
                    }
                    else if (fid4Double < fid3Double)
                    {
                        setSubLabelColor(cell, getResources().getColor(R.color.colorDown));
                    }
                    else
                    {
                        setSubLabelColor(cell, getResources().getColor(R.color.colorUnchanged));
                    }
                    break;
                }
                case 6:
                {
                    if (columnSetting.getFidSub().equals("ba") || columnSetting.getFidSub().equals("12508") || columnSetting.getFidSub().equals("dueDate"))
                    {
                        setSubLabelColor(cell, (Integer) dataList.get(recordIndex.intValue()).getValue("color"));
                    }
                    else if (columnSetting.getFidSub().equals("OOD_11"))
                    {
                        setSubLabelColor(cell, getResources().getColor(R.color.colorUnchanged));
                    }
                    else if (columnSetting.getFidSub().equals("OOD_6") || columnSetting.getFidSub().toUpperCase().equals("ACTION"))
                    {
                        if ((((String) dataList.get(recordIndex).getValue(keyNValueMap.get(columnSetting.getFidSub()))).equalsIgnoreCase("Buy")) || (((String) dataList.get(recordIndex).getValue(keyNValueMap
                                .get(columnSetting
                                        .getFidSub()))).equalsIgnoreCase("Bought")) || (((String) dataList.get(recordIndex).getValue(keyNValueMap.get(columnSetting.getFidSub()))).equalsIgnoreCase("B")))
                        {
                            setSubLabelColor(cell, getResources().getColor(R.color.colorUp));
                        }
                        else if ((((String) dataList.get(recordIndex).getValue(keyNValueMap.get(columnSetting.getFidSub()))).equalsIgnoreCase("Sell")) || (((String) dataList.get(recordIndex).getValue(keyNValueMap
                                .get(columnSetting
                                        .getFidSub()))).equalsIgnoreCase("Sold")) || (((String) dataList.get(recordIndex).getValue(keyNValueMap.get(columnSetting.getFidSub()))).equalsIgnoreCase("S")) || (((String) dataList
                                .get(recordIndex).getValue(keyNValueMap.get(columnSetting.getFidSub()))).equalsIgnoreCase("Short Sell")) || (((String) dataList.get(recordIndex).getValue(keyNValueMap
                                .get(columnSetting
                                        .getFidSub()))).equalsIgnoreCase("SS")))
                        {
                            setSubLabelColor(cell, getResources().getColor(R.color.colorDown));
                        }
                        else
                        {
                            setSubLabelColor(cell, getResources().getColor(R.color.colorG));
                        }
                    }
                    break;
                }
                case 8:
                {
                    if (columnSetting.getFidSub().equals("11401") || columnSetting.getFidSub().equals("11601"))
                    {
                        String unmatchquantity = null;
                        for (AbstractTableColumnProperty tableColumn : columnList)
                        {
                            if (tableColumn.getFidMain().equals(columnSetting.getFidSub()))
                            {
                                if (tableColumn.getFidSub().length() != 0)
                                {
                                    unmatchquantity = StringEscapeUtils.unescapeHtml4((String) dataList.get(recordIndex).getValue(keyNValueMap.get(tableColumn.getFidSub())));
                                    break;
                                }
                            }
                        }
                        if (unmatchquantity == null)
                        {
                            unmatchquantity = "--";
                        }

                        if (Utility.getInstance().parseAbbreviatedNumber(unmatchquantity) > 0)
                        {
                            setSubLabelColor(cell, getResources().getColor(R.color.colorUp));
                        }
                        else if (Utility.getInstance().parseAbbreviatedNumber(unmatchquantity) < 0)
                        {
                            setSubLabelColor(cell, getResources().getColor(R.color.colorDown));
                        }
                        else
                        {
                            setSubLabelColor(cell, getResources().getColor(R.color.colorUnchanged));
                        }
                    }
                    break;
                }
                default:
                {
                    setSubLabelColor(cell, getResources().getColor(R.color.color9));
                    break;
                }
            }

            // The arrow image depends on field "12415" of the record: 2 shows the red down arrow,
            // 1 the green up arrow, and anything else, including a missing or unparseable value
            // that stays 0, shows none.
            double fid5 = 0;
            if (cell.getUpDownArrow().getVisibility() == View.VISIBLE)
            {
                try
                {
                    String arrowValue = (String) dataList.get(recordIndex).getValue(keyNValueMap.get("12415"));
                    if (arrowValue != null)
                    {
                        fid5 = Double.parseDouble(arrowValue);
                    }
                }
                catch (NumberFormatException nfe)
                {

                }
                if (fid5 == 2)
                {
                    cell.getUpDownArrow().setImageDrawable(getResources().getDrawable(R.drawable.arrow_red_down));
                }
                else if (fid5 == 1)
                {
                    cell.getUpDownArrow().setImageDrawable(getResources().getDrawable(R.drawable.arrow_green_up));
                }
                else
                {
                    cell.getUpDownArrow().setImageDrawable(null);
                }
            }
            /**
             * check clickable cell
             */
            if (touchableList.length() != 0)
            {
                // Cells and their text views are reused, so listeners from earlier passes are
                // removed before the touch rules are applied again.
                cell.setOnClickListener(null);
                cell.setClickable(false);
                cell.getTextViewMain().setOnClickListener(null);
                cell.getTextViewMain().setClickable(false);
                cell.getTextViewSub().setOnClickListener(null);
                cell.getTextViewSub().setClickable(false);
                int clickableColor;
                try
                {
                    // touchableList maps a fid to an object with an optional "color" and a "value"
                    // array. -1 stands for no colour override. The fid is touchable when the array
                    // is empty or contains the shown text as a quoted JSON string; for example,
                    // ["BUY","SELL"] matches a cell showing BUY.
                    if (touchableList.has(columnSetting.getFidMain()))
                    {
                        if (touchableList.getJSONObject(columnSetting.getFidMain()).has("color"))
                        {
                            clickableColor = touchableList.getJSONObject(columnSetting.getFidMain()).getInt("color");
                        }
                        else
                        {
                            clickableColor = -1;
                        }
                        JSONArray touchableListArray = touchableList.getJSONObject(columnSetting.getFidMain()).getJSONArray("value");
                        // The match uses the formatted text, so the entries must be written as
                        // they are displayed.
                        if (touchableListArray.length() == 0 || touchableListArray.toString().contains(("\"" + fid1Text + "\"")))
                        {
                            if (clickableColor != -1)
                            {
                                setColor(cell, clickableColor);
                            }
                            // When both fids are touchable, each text view gets its own listener;
                            // otherwise the whole cell answers taps.
                            if (touchableList.has(columnSetting.getFidSub()))
                            {
                                cell.getTextViewMain().setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        // The text view's direct parent is cast to TableCell. The
                                        // stored 1-based column and row become the record index
                                        // and the column's current fid at tap time, so a toggled
                                        // group reports the fid shown then.
                                        TableCell cell = (TableCell) v.getParent();
                                        tapOnCell(cell.textColorSubCopy - 1, getColumnSetting(cell.textColorCopy).getFidMain());
                                    }
                                });
                            }
                            else
                            {
                                // The whole-cell listener receives the cell itself.
                                cell.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        TableCell cell = (TableCell) v;
                                        tapOnCell(cell.textColorSubCopy - 1, getColumnSetting(cell.textColorCopy).getFidMain());
                                    }
                                });
                            }
                        }
                    }
                    // The sub fid is checked on its own, so a cell can be touchable by sub text
                    // alone.
                    if (touchableList.has(columnSetting.getFidSub()))
                    {
                        if (touchableList.getJSONObject(columnSetting.getFidSub()).has("color"))
                        {
                            clickableColor = touchableList.getJSONObject(columnSetting.getFidSub()).getInt("color");
                        }
                        else
                        {
                            clickableColor = -1;
                        }
                        JSONArray touchableListArray = touchableList.getJSONObject(columnSetting.getFidSub()).getJSONArray("value");
                        if (touchableListArray.length() == 0 || touchableListArray.toString().contains(("\"" + fid2Text + "\"")))
                        {
                            if (clickableColor != -1)
                            {
                                setSubLabelColor(cell, clickableColor);
                            }
                            // A whole-cell listener set here replaces any set for the main fid,
                            // but that happens only when the main fid is not touchable.
                            if (touchableList.has(columnSetting.getFidMain()))
                            {
                                cell.getTextViewSub().setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        TableCell cell = (TableCell) v.getParent();
                                        tapOnCell(cell.textColorSubCopy - 1, getColumnSetting(cell.textColorCopy).getFidSub());
                                    }
                                });
                            }
                            else
                            {
                                cell.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        TableCell cell = (TableCell) v;
                                        tapOnCell(cell.textColorSubCopy - 1, getColumnSetting(cell.textColorCopy).getFidSub());
                                    }
                                });
                            }
                        }
                    }
                }
                catch (JSONException e)
                {

                }
            }
            col++;
        }
    }

    /**
     * check the target cell is visible on screen or not
     */
    private boolean isVisibleOnScreen(View view)
    {
        // getLocalVisibleRect overwrites the rect with the cell's visible area and returns false
        // when no part of the cell is on screen, so off-screen cells never start flashing.
        Rect scrollBounds = new Rect();
        listView.getHitRect(scrollBounds);
        return view.getLocalVisibleRect(scrollBounds);
    }

    /**
     * flag cell with target color
     */
    private void checkFlashingFlag(TableCell cell, String oldContent, String newContent, boolean isNumber)
    {

        // Both texts are parsed before the equality test, since the numbers are needed only when
        // the texts differ.
        Number oldNumber = Utility.getInstance().parseAbbreviatedNumber(oldContent);
        Number newNumber = Utility.getInstance().parseAbbreviatedNumber(newContent);
        // Unchanged text never flags a cell.
        if (!oldContent.equals(newContent))
        {
            if (isNumber)
            {
                if (oldNumber.doubleValue() < newNumber.doubleValue())
                {
                    cell.setfFlag(HighlightState.NeedGreen);
                }
                else if (oldNumber.doubleValue() > newNumber.doubleValue())
                {
                    cell.setfFlag(HighlightState.NeedRed);
                }
                else
                {
                    // Numbers equal after parsing but texts that differ, such as "1.5" and "1.50",
                    // flag yellow.
                    cell.setfFlag(HighlightState.NeedYellow);
                }
            }
            else
            {
                cell.setfFlag(HighlightState.NeedYellow);
            }
            // The counter of 1 tells the timer pass that clears highlights this cell is due for
            // reset one pass after painting.
            cell.setCounter(1);
            synchronized (flashingLock)
            {
                // The contains check keeps one entry per cell, so a cell updated twice between
                // ticks is painted only once.
                if (!flashingList.contains(cell))
                {
                    flashingList.add(cell);
                }
            }
        }
    }

    /**
     * set the main text color, or keep it as the color to restore after flashing
     */
    private void setColor(TableCell cell, int color)
    {
        // Any flag state, including DidHighlight, counts as flashing, so the colour is stored for
        // later use instead of replacing the highlight now.
        if (cell.getfFlag() == HighlightState.NoHighlight)
        {
            cell.getTextViewMain().setTextColor(color);
        }
        else
        {
            cell.setOriginalTextColor(color);
        }
    }

    /**
     * set the sub text color, or keep it as the color to restore after flashing
     */
    private void setSubLabelColor(TableCell cell, int color)
    {
        // Same rule as setColor, for the sub text.
        if (cell.getfFlag() == HighlightState.NoHighlight)
        {
            cell.getTextViewSub().setTextColor(color);
        }
        else
        {
            cell.setOriginalTextColorSub(color);
        }
    }

    /**
     * Receives an index into dataList, already checked against its size by the row click listener.
     */
    protected abstract void selectRow(int recordIndex);

    /**
     * setup a logic according to different children classes
     */
    protected void tapOnCell(int recordIndex, String fidID)
    {

    }

    private void computeAndDivideColumn()
    {
        // A fresh map each time, so groups from the previous configuration do not remain under
        // other keys.
        columnPropMap = new SparseArray<Object>();
        // Groups every configured column after the first by the current screen width;
        // numberOfColumn includes the first column.
        numberOfColumn = setupColumnGroups(columnList, 1, columnPropMap, null, Utility.getInstance().getScreenWidthDp());
        // The first configured column always stands alone as on-screen column 1.
        columnPropMap.put(1, columnList.get(0));
        SparseArray<Object> tempColumnPropMap = null;
        // Landscape uses the primary cache and portrait the secondary cache, both keyed by
        // dbViewID. A cached map is reused only when its key count and the size of group 2 match
        // the new map, so toggle positions stored in the cached properties survive a reload.
        if (isLandscape)
        {
            SparseArray<Object> tempPrimaryColumnPropMap = (SparseArray<Object>) WatchListItem.getInstance().getPrimaryCache().get(dbViewID);

            if (tempPrimaryColumnPropMap == null || (tempPrimaryColumnPropMap != null && tempPrimaryColumnPropMap.size() != columnPropMap.size()))
            {
                tempPrimaryColumnPropMap = null;
            }

            // Only group 2 is compared, so other groups may differ in size and a cached map is
            // still reused.
            if (tempPrimaryColumnPropMap == null || (tempPrimaryColumnPropMap != null && ((List) tempPrimaryColumnPropMap.get(2)).size() != ((List) columnPropMap.get(2)).size()))
            {
                tempColumnPropMap = null;
            }
            else
            {
                tempColumnPropMap = tempPrimaryColumnPropMap;
            }

            if (tempColumnPropMap != null)
            {
                columnPropMap = tempColumnPropMap;
            }
            else
            {
                tempColumnPropMap = columnPropMap;
            }

            if (tempColumnPropMap != null)
            {
                // The map in use is written back, so the next rebuild in this orientation can
                // reuse it.
                WatchListItem.getInstance().getPrimaryCache().put(dbViewID, tempColumnPropMap);
            }
            else
            {
                WatchListItem.getInstance().getPrimaryCache().remove(dbViewID);
            }
        }
        else
        {
            // Same reuse test as above, against the portrait cache.
            SparseArray<Object> tempSecondaryColumnPropMap = (SparseArray<Object>) WatchListItem.getInstance().getSecondaryCache().get(dbViewID);

            if (tempSecondaryColumnPropMap == null || (tempSecondaryColumnPropMap != null && tempSecondaryColumnPropMap.size() != columnPropMap.size()))
            {
                tempSecondaryColumnPropMap = null;
            }

            if (tempSecondaryColumnPropMap == null || (tempSecondaryColumnPropMap != null && ((List) tempSecondaryColumnPropMap.get(2)).size() != ((List) columnPropMap.get(2)).size()))
            {
                tempColumnPropMap = null;
            }
            else
            {
                tempColumnPropMap = tempSecondaryColumnPropMap;
            }

            if (tempColumnPropMap != null)
            {
                columnPropMap = tempColumnPropMap;
            }
            else
            {
                tempColumnPropMap = columnPropMap;
            }

            if (tempColumnPropMap != null)
            {
                WatchListItem.getInstance().getSecondaryCache().put(dbViewID, tempColumnPropMap);
            }
            else
            {
                WatchListItem.getInstance().getSecondaryCache().remove(dbViewID);
            }
        }

        // Widths are computed after the final map is chosen, because they come from the properties
        // in that map.
        setupColumnWidth();
    }

    /**
     * divide the columns into groups, put the groups into the map and the group sizes into the output list if given
     *
     * @param list    column list
     * @param startID start index in the column list
     * @param map     store the groups according to columns
     * @param output  store the size of each group
     * @return column number
     */
    private Integer setupColumnGroups(List<AbstractTableColumnProperty> list, Integer startID, SparseArray<Object> map, List<Integer> output, Integer screentWidth)
    {
        // The first list entry is counted in the column total but not grouped; the list.size() - 1
        // remaining columns are shared among numberOfColumn - 1 groups starting at startID.
        Integer numberOfColumn = setupNumberOfColumn(list.size(), screentWidth);
        // Each group gets the average size, and the first rem groups one extra; for example, 11
        // configured columns on a 4-column screen leave 10 columns for 3 groups, so avg is 3 and
        // rem 1, giving sizes 4, 3 and 3.
        Integer avg = (int) ((list.size() - 1) * 1.0f / (numberOfColumn - 1));
        Integer rem = (list.size() - 1) % (numberOfColumn - 1);
        Integer needToConcat = 0;
        Integer startIndex = startID;

        Boolean isTwoLines = SLEnvironment.getInstance().isTwoLineTable();
        for (Integer w1 = 1; w1 < numberOfColumn; w1++)
        {
            Integer size = avg;
            // rem >= w1 gives the extra column to groups 1 through rem only.
            if (rem >= w1)
            {
                size += 1;
            }
            size += needToConcat;

            // In two-line mode, an odd group that is not the last and not a single column passes
            // one column on to the next group so that columns pair up. Continuing the example, the
            // sizes 4, 3, 3 become 4, 2, 4.
            if (isTwoLines && w1 != numberOfColumn - 1 && size != 1 && size % 2 != 0)
            {
                size--;
                needToConcat = 1;
            }
            else
            {
                needToConcat = 0;
            }

            // subList is a view of the input list, so the properties placed in the map are the
            // same objects as in the list.
            List<AbstractTableColumnProperty> subList = list.subList(startIndex, startIndex + size);
            startIndex += size;

            for (AbstractTableColumnProperty columnSetting : subList)
            {
                // Every member records the on-screen column it landed in, 1-based counting the
                // first column.
                columnSetting.setColID(Integer.toString(w1 + 1));
                if (subList.size() > 1)
                {
                    columnSetting.setSelectOrder(subList.indexOf(columnSetting) + 1);
                }
                else
                {
                    columnSetting.setSelectOrder(0);
                }
            }
            // Two-line groups pair neighbouring columns, and groups of fewer than two are stored
            // as they are.
            if (isTwoLines)
            {
                List<AbstractTableColumnProperty> pairList;
                if (subList.size() < 2)
                {
                    if (map != null)
                    {
                        map.put(w1 + 1, subList);
                    }
                    if (output != null)
                    {
                        output.add(1);
                    }
                }
                else
                {
                    pairList = new ArrayList<AbstractTableColumnProperty>();
                    // An odd count leaves one column unpaired; for example, 5 columns make 3
                    // entries, two pairs and one single.
                    Integer pairNum = (int) Math.ceil((subList.size()) * 0.5f);
                    for (Integer w2 = 0; w2 < pairNum; w2++)
                    {
                        AbstractTableColumnProperty properties;
                        // A pair shows the upper column as main fid and the lower column's main
                        // fid as sub fid, keeps the upper logic type, uses both header names, and
                        // takes the larger normal and expanded widths. Widths are numeric strings.
                        if (2 * w2 + 1 < subList.size())
                        {
                            AbstractTableColumnProperty propertyUp = subList.get(2 * w2);
                            AbstractTableColumnProperty propertyDown = subList.get(2 * w2 + 1);
                            properties = new AbstractTableColumnProperty();
                            properties.setFidMain(propertyUp.getFidMain());
                            properties.setFidSub(propertyDown.getFidMain());
                            properties.setLogicType(propertyUp.getLogicType());
                            properties.setHeaderName(propertyUp.getHeaderName());
                            properties.setHeaderNameDetail(propertyDown.getHeaderName());
                            double a = Double.parseDouble(propertyUp.getWidthNormal());
                            double b = Double.parseDouble(propertyDown.getWidthNormal());
                            if (a > b)
                            {
                                properties.setWidthNormal(propertyUp.getWidthNormal());
                            }
                            else
                            {
                                properties.setWidthNormal(propertyDown.getWidthNormal());
                            }

                            a = Double.parseDouble(propertyUp.getWidthExpand());
                            b = Double.parseDouble(propertyDown.getWidthExpand());
                            if (a > b)
                            {
                                properties.setWidthExpand(propertyUp.getWidthExpand());
                            }
                            else
                            {
                                properties.setWidthExpand(propertyDown.getWidthExpand());
                            }
                        }
                        else
                        {
                            // The unpaired last column is used as it is.
                            properties = subList.get(2 * w2);
                        }
                        properties.setSelectOrder(pairList.size() + 1);
                        pairList.add(properties);
                    }
                    // A group that collapses to a single entry gets selectOrder 0, so it is not
                    // offered as a toggleable column.
                    if (pairList.size() == 1)
                    {
                        pairList.get(0).setSelectOrder(0);
                    }
                    if (map != null)
                    {
                        map.put(w1 + 1, pairList);
                    }
                    if (output != null)
                    {
                        // The recorded size counts configured columns, not pairs, so the
                        // column-moving screen sees how many settings each group takes.
                        output.add(size);
                    }
                }
            }
            else
            {
                // Without two-line mode the whole group is stored, and toggling cycles through its
                // members.
                if (map != null)
                {
                    map.put(w1 + 1, subList);
                }
                if (output != null)
                {
                    output.add(subList.size());
                }
            }
        }
        return numberOfColumn;
    }

    /**
     * do setup number of each column's width
     */
    private void setupColumnWidth()
    {
        // Cleared first so that keys from a layout with more columns do not remain.
        columnWidthMap.clear();
        double fixedWidth = 0;
        double unfixedWidth = 0;

        /*store all column dp in the columnWidthMap*/
        int w1;
        // First pass: raw dp width per column. A single property uses its expanded width in
        // landscape when that is non-zero, otherwise its normal width; a group uses the largest
        // such width among its members.
        for (w1 = 0; w1 < numberOfColumn; w1++)
        {
            if (columnPropMap.get(w1 + 1) instanceof AbstractTableColumnProperty)
            {
                if (isLandscape)
                {
                    AbstractTableColumnProperty column = ((AbstractTableColumnProperty) columnPropMap.get(w1 + 1));
                    if (Double.parseDouble(column.getWidthExpand()) != 0)
                    {
                        fixedWidth = Double.parseDouble(column.getWidthExpand());
                    }
                    else
                    {
                        fixedWidth = Double.parseDouble(((AbstractTableColumnProperty) columnPropMap.get(w1 + 1)).getWidthNormal());
                    }
                }
                else
                {
                    fixedWidth = Double.parseDouble(((AbstractTableColumnProperty) columnPropMap.get(w1 + 1)).getWidthNormal());
                }
            }
            else
            {
                fixedWidth = 0;
                for (AbstractTableColumnProperty properties : (List<AbstractTableColumnProperty>) columnPropMap.get(w1 + 1))
                {
                    double width = Double.parseDouble((isLandscape && Double.parseDouble(properties.getWidthExpand()) != 0) ? properties.getWidthExpand() : properties.getWidthNormal());
                    if (width > fixedWidth)
                    {
                        fixedWidth = width;
                    }
                }
            }
            // The first column's width is kept apart; unfixedWidth sums only the other columns.
            if (w1 != 0)
            {
                unfixedWidth += fixedWidth;
            }
            columnWidthMap.put(w1 + 1, fixedWidth);
        }

        /*store the percent in columnWidthMap*/
        fixedWidth = columnWidthMap.get(1);
        double screenWidth = Utility.getInstance().getScreenWidthDp() * 1.0;
        // The first column takes its width over the total, or over the screen width when the total
        // is larger. For example, widths 120, 80, 80, 80 on a 300 dp screen give 120/300 = 0.4,
        // while on 360 dp they give 120/360 = 0.333.
        columnWidthMap.put(1, fixedWidth / (fixedWidth + unfixedWidth < screenWidth ? fixedWidth + unfixedWidth : screenWidth));
        w1 = 1;
        while (w1 < numberOfColumn)
        {
            // The other columns share what the first leaves, in proportion to their raw widths; in
            // the 360 dp example each 80 gets 80/240 × 0.667 = 0.222, so the fractions sum to 1.
            // updateCellsForRow scales each fraction by 100 into an integer cell weight.
            fixedWidth = columnWidthMap.get(w1 + 1) / unfixedWidth * (1 - columnWidthMap.get(1));
            columnWidthMap.put(w1 + 1, fixedWidth);
            w1++;
        }
    }

    public void parseData(String dataString)
    {
        synchronized (parseDataLock)
        {
            // A payload that ServerError can parse is ignored entirely.
            if (ServerError.parse(dataString) != null)
            {
                return;
            }
            // Saved so that a change in size after the merge can trigger one full reload.
            Integer oldSize = dataList.size();
            // Only payloads containing "<P>" are parsed into records; anything else leaves the
            // data unchanged.
            if (dataString.contains("<P>"))
            {
                String exchange = null;
                StockCounter stockCounter = null;
                // Splitting on "><" gives one element per name/value pair.
                String[] dataStringList = dataString.split("><");
                for (String data : dataStringList)
                {
                    // NameValue decodes each element, with the environment's compression flag
                    // passed through.
                    NameValue nameValue = NameValue.parseWithLookup(data, SLEnvironment.getInstance().isLGCompressed());
                    /*store exchange*/
                    if (nameValue.value.equals("--"))
                    {
                        // "--" becomes the marker "-- " that checkAndUpdateList turns back into
                        // "--", so that an incoming "--" can overwrite stored data.
                        nameValue.value = "-- ";
                    }
                    // Only the first "K" field in the payload sets the delay type for every record
                    // that follows: values starting with "0" give "R", with "1" give "D", and
                    // others "--".
                    if (exchange == null && nameValue.name.equals("K"))
                    {
                        if (nameValue.value.startsWith("0"))
                        {
                            exchange = "R";
                        }
                        else if (nameValue.value.startsWith("1"))
                        {
                            exchange = "D";
                        }
                        else
                        {
                            exchange = "--";
                        }
                    }

                    /*generate new entity object to store data*/
                    if ((nameValue.name.equals("N") && dataString.contains("<E>")) || (nameValue.name.equals("R")) && !dataString.contains("<E>"))
                    {

                        /*add or update entity object*/
                        if (stockCounter != null)
                        {
                            // A new record starts at an "N" name when the payload contains "<E>",
                            // or at an "R" name when it does not. Reaching a boundary first merges
                            // the record built so far.
                            final Integer index = checkAndUpdateList(stockCounter);
                            if (index != null)
                            {
                                // Only a changed existing record is redrawn, on the main thread
                                // under cellLock, with flashing enabled. The row is looked up by
                                // index, which matches its list position once reloadTable has
                                // copied dataList.
                                WatchListItem.getMainHandler().post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        synchronized (cellLock)
                                        {
                                            if (dataList.size() != 0 && isVisible())
                                            {
                                                // rowViewMap may have no view for this index, and
                                                // updateCellsForRow returns at once for a null row.
                                                View rowView = rowViewMap.get(index.intValue());
                                                updateCellsForRow(rowView, index, true);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                        // The boundary value becomes the record ID, and the record gets the
                        // payload's delay type.
                        stockCounter = new StockCounter();
                        stockCounter.setRecordID(nameValue.value);
                        stockCounter.setDelayType(exchange);
                    }
                    else
                    {
                        // Field "1002" is never stored.
                        if (nameValue.name.equals("1002"))
                        {
                            continue;
                        }
                        // Names with no entry in keyNValueMap are not shown by this table, so they
                        // are skipped.
                        if (keyNValueMap.get(nameValue.name) == null)
                        {
                            continue;
                        }
                        stockCounter.setValue(keyNValueMap.get(nameValue.name), nameValue.value);
                    }
                }
                // The loop merges a record only when the next one starts, so the last record is
                // merged here.
                if (stockCounter != null)
                {
                    final Integer index = checkAndUpdateList(stockCounter);
                    if (index != null)
                    {
                        WatchListItem.getMainHandler().post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                synchronized (cellLock)
                                {
                                    if (dataList.size() != 0 && isVisible())
                                    {
                                        View rowView = rowViewMap.get(index.intValue());
                                        updateCellsForRow(rowView, index, true);
                                    }
                                }
                            }
                        });
                    }
                }
            }

            /*refresh entire table when records were added*/
            if (dataList.size() != oldSize)
            {
                // When records were added, the whole table is reloaded. That covers the new rows,
                // which have no cached row view yet.
                WatchListItem.getMainHandler().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        synchronized (cellLock)
                        {
                            if (dataList.size() != 0 && isVisible())
                            {
                                reloadTable();
                            }
                        }
                    }
                });
            }
            // The timer starts only after data exists, because createTimer does nothing while
            // dataList is empty.
            if (isNeedFlashingTimer)
            {
                createTimer();
            }
        }
    }

    /* ----------------------- Live Cycle Public Method --------------------------- */

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // isLandscape is read before and after the superclass call, and only a change between them
        // rebuilds the columns.
        final boolean oldLandscape = isLandscape;

        super.onConfigurationChanged(newConfig);

        if (oldLandscape != isLandscape)
        {
            // The rebuild runs under parseDataLock so it does not interleave with a parse or a
            // sort.
            synchronized (parseDataLock)
            {
                /*orientation changed*/
                reloadColumnList();
            }
            final boolean landscape = isLandscape;
            // The reload is delayed 300 ms, and then runs only if the orientation is still the one
            // seen here, so a quick second rotation does not load a stale layout.
            WatchListItem.getMainHandler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (landscape == isLandscape)
                    {
                        reloadTable();
                    }
                }
            }, 300);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Defaults are used only when a subclass has not already chosen a layout.
        if (layoutID == null)
        {
            layoutID = R.layout.fragment_abstract_table;
        }
        if (rowLayoutID == null)
        {
            rowLayoutID = R.layout.view_abstract_table_row;
        }
        View view = super.onCreateView(inflater, container, savedInstanceState);
        headerView = (LinearLayout) view.findViewById(headerID);
        textViewNoData = (TextView) view.findViewById(noDataID);

        /*build key and fid map*/
        if (dbViewID == null)
        {
            // dbViewID falls back to viewID when no subclass has set it.
            dbViewID = viewID;
        }
        if (keyNValueMap == null)
        {
            // The fid map is built only once per fragment instance; a recreated view reuses it
            // along with logicCodeMap.
            keyNValueMap = LocalSettingsStore.getInstance().getFidMap(dbViewID);

            /*check if this view is copy or not*/
            if (keyNValueMap.size() == 0)
            {
                // An empty map may mean this view was copied from another; view_grid_copy links it
                // to a source view.
                Cursor cursor = DBController.getInstance().rawQueryWithArgs("SELECT * FROM view_grid_copy WHERE target_view_id=?", new String[] {dbViewID});
                if (cursor != null && cursor.getCount() > 0)
                {
                    cursor.moveToFirst();
                    String sourceViewID = cursor.getString(cursor.getColumnIndex("source_view_id"));
                    int size = LocalSettingsStore.getInstance().getViewGridColumns(dbViewID, isLandscape).size();
                    // A copy that has no column configuration of its own for this orientation
                    // takes the source's ID, so its columns and caches come from the source.
                    if (size == 0)
                    {
                        dbViewID = sourceViewID;
                    }
                    // The fid map always comes from the source view, even when the copy has its
                    // own columns.
                    keyNValueMap = LocalSettingsStore.getInstance().getFidMap(sourceViewID);
                }
                if (cursor != null)
                {
                    cursor.close();
                }
            }

            // Built from the columns configured for the orientation current at creation.
            logicCodeMap = new HashMap<String, Integer>();
            List<AbstractTableColumnProperty> columnList = LocalSettingsStore.getInstance().getViewGridColumns(dbViewID, isLandscape);
            for (AbstractTableColumnProperty item : columnList)
            {
                logicCodeMap.put(item.getFidMain(), item.getLogicType());
            }
        }
        // Each new view starts empty and is filled again by later parseData calls.
        if (dataList.size() != 0)
        {
            dataList.clear();
        }
        // onStart looks the list view up again and rebinds the adapter to the new view.
        listView = null;
        return (view);
    }

    @Override
    public void onDestroyView()
    {
        /*flashing*/
        if (flashingTimer != null)
        {
            // Stopping the timer and then clearing every pending flash means no later pass reaches
            // the views being destroyed; createTimer starts a new timer once data arrives again.
            flashingTimer.cancel();
            flashingTimer.purge();
            flashingTimer = null;
            // Clearing runs only when a timer existed, because only a running timer leaves cells
            // in flashingList.
            synchronized (flashingLock)
            {
                for (View flashingView : flashingList)
                {
                    TableCell cell = (TableCell) flashingView;
                    cell.resetHighlight();
                    cell.setfFlag(HighlightState.NoHighlight);
                    cell.setCounter(0);
                }
                flashingList.clear();
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The lookup runs once per created view; a null listViewID lets a subclass skip the table
        // setup entirely.
        if (listView == null && listViewID != null)
        {
            listView = (ListView) getView().findViewById(listViewID);
            setupListView();
        }
    }

    /* ----------------------- Live Cycle Column Public Method --------------------------- */

    /*
     * return the target column's grid column setting
     */
    public AbstractTableColumnProperty getColumnSetting(Integer colID)
    {
        // A single column returns its property. A group is sorted in place by selectOrder and
        // returns the lowest entry, the one currently shown, so the order stored in columnPropMap
        // also changes.
        AbstractTableColumnProperty columnSetting = null;

        if (columnPropMap.get(colID) instanceof AbstractTableColumnProperty)
        {
            columnSetting = (AbstractTableColumnProperty) columnPropMap.get(colID);
        }
        else if (columnPropMap.get(colID) instanceof List)
        {
            List<AbstractTableColumnProperty> array = (List<AbstractTableColumnProperty>) columnPropMap.get(colID);
            Collections.sort(array, new Comparator<AbstractTableColumnProperty>()
            {
                @Override
                public int compare(AbstractTableColumnProperty obj1, AbstractTableColumnProperty obj2)
                {
                    return obj1.getSelectOrder().compareTo(obj2.getSelectOrder());
                }
            });
            columnSetting = array.get(0);
        }
        // An unknown column ID falls back to a default property, so callers can use the result
        // without a null check.
        if (columnSetting == null)
        {
            columnSetting = new AbstractTableColumnProperty("11_0_1", "1");
        }
        return columnSetting;
    }

    public List<AbstractTableColumnProperty> getColumnListToMove(Boolean isLandscape)
    {
        // The first configured column is left out, because it always stays in place as on-screen
        // column 1.
        List<AbstractTableColumnProperty> list = LocalSettingsStore.getInstance().getViewGridColumns(dbViewID, isLandscape);
        list.remove(0);
        return list;
    }

    /**
     * return the size of each column group for the given orientation
     */
    public List<Integer> getColumnSizeListToMove(Boolean isLandscape)
    {
        // The group sizes are computed without writing to columnPropMap.
        List<AbstractTableColumnProperty> list = LocalSettingsStore.getInstance().getViewGridColumns(dbViewID, isLandscape);
        List<Integer> outputList = new ArrayList<Integer>();
        // When the requested orientation matches the current one, the screen width is used;
        // otherwise the screen height, which is the width in the other orientation. For example,
        // 11 columns on a 4-column width give [4, 3, 3], or [4, 2, 4] in two-line mode.
        setupColumnGroups(list, 1, null, outputList, isLandscape == (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? Utility.getInstance().getScreenWidthDp() : Utility.getInstance()
                .getScreenHeightDp());
        return outputList;
    }

    /**
     * reload the columns after the column setting was changed and stop the flashing
     */
    public void moveColumnUsingNewColumnList()
    {
        // Both orientation caches are dropped first so that the rebuild cannot reuse groups from
        // the old configuration.
        synchronized (parseDataLock)
        {
            WatchListItem.getInstance().getPrimaryCache().remove(dbViewID);
            WatchListItem.getInstance().getSecondaryCache().remove(dbViewID);
            reloadColumnList();
            WatchListItem.getMainHandler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    reloadTable();
                }
            });
        }
        // Posted after the reload, so flashes are stopped once the rebuilt cells are shown; the
        // timer is recreated by the next parseData.
        WatchListItem.getMainHandler().post(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (flashingLock)
                {
                    if (flashingTimer != null)
                    {
                        flashingTimer.cancel();
                        flashingTimer.purge();
                        flashingTimer = null;
                        for (View flashingView : flashingList)
                        {
                            TableCell cell = (TableCell) flashingView;
                            cell.resetHighlight();
                            cell.setfFlag(HighlightState.NoHighlight);
                            cell.setCounter(0);
                        }
                        flashingList.clear();
                    }
                }
            }
        });
    }

    /* ----------------------- Column Public Method --------------------------- */

    public void performSortingAtColumn(Integer columnNo, String fid)
    {
        // The fid argument is not used; sorting depends only on the column.
        performSortingAtColumn(columnNo);
    }

    /**
     * Each column cycles through three states: 0 ascending, 1 descending, 2 original order through
     * resetSort. Tapping a different column restarts at ascending; for example, three taps on
     * column 3 give ascending, descending and then record-ID order.
     */
    public void performSortingAtColumn(Integer columnID)
    {
        if (dataList.size() != 0)
        {
            // -1 plus the increment below gives 0, so a new column always starts ascending.
            if (!(this.sortingColumn.equals(columnID)))
            {
                sortingType = -1;
            }
            this.sortingColumn = columnID;
            sortingType++;
            // resetSort sets the state back to -1 and posts its own reload.
            if (sortingType == 2)
            {
                resetSort();
            }
            else
            {
                AbstractTableColumnProperty columnSetting = getColumnSetting(sortingColumn);
                // Logic types 1 and 6 are sorted as text or dates, and all others as numbers.
                doSorting(columnSetting.getFidMain(), !(columnSetting.getLogicType() == 1 || columnSetting.getLogicType() == 6));
                WatchListItem.getMainHandler().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        reloadTable();
                    }
                });
            }
        }
    }

    /**
     * Rotates a group's selectOrder values: 1 moves to the end and the others move down by one.
     * For example, orders 1, 2, 3 become 3, 1, 2, so getColumnSetting next returns the member that
     * was second.
     */
    private boolean changeToNextColumn(Integer columnID)
    {
        if (columnPropMap.get(columnID) instanceof AbstractTableColumnProperty)
        {
            return false;
        }
        else if (columnPropMap.get(columnID) instanceof List)
        {
            List<AbstractTableColumnProperty> arrays = (List<AbstractTableColumnProperty>) columnPropMap.get(columnID);
            if (arrays.size() > 1)
            {
                // The properties changed here are the ones stored in the cached map, so the toggle
                // position is kept across column reloads.
                for (AbstractTableColumnProperty columnSetting : arrays)
                {
                    if (columnSetting.getSelectOrder() == 1)
                    {
                        columnSetting.setSelectOrder(arrays.size());
                    }
                    else
                    {
                        columnSetting.setSelectOrder(columnSetting.getSelectOrder() - 1);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /* ----------------------- Sort Private Method --------------------------- */

    private void doSorting(final String fidID, final boolean isNumeric)
    {
        // Runs under parseDataLock so no merge changes dataList mid-sort; Collections.sort is
        // stable, so equal values keep their previous order.
        synchronized (parseDataLock)
        {
        Collections.sort(dataList, new Comparator<Entity>()
        {
            @Override
            public int compare(Entity sItem, Entity tItem)
            {
                // Values are compared as stored, not as formatted for display.
                String sItemString = (String) sItem.getValue(keyNValueMap.get(fidID));
                String tItemString = (String) tItem.getValue(keyNValueMap.get(fidID));
                // A null value sorts after all others.
                if (sItemString == null || tItemString == null)
                {
                    // Null values go last in both directions, because this result is not
                    // multiplied by the direction.
                    if (sItemString == null && tItemString == null) return 0;
                    return sItemString == null ? 1 : -1;
                }
                if (!isNumeric)
                {
                    // Two valid dates compare chronologically; otherwise String.compareTo compares
                    // by character code, which is case-sensitive.
                    if (Utility.getInstance().isValidDate(sItemString) && Utility.getInstance().isValidDate(tItemString))
                    {
                        return Utility.getInstance().parseDate(sItemString).compareTo(Utility.getInstance().parseDate(tItemString)) * (sortingType == 0 ? 1 : (sortingType == 1 ? -1 : 0));
                    }
                    else
                    {
                        // The factor is 1 for ascending and -1 for descending; any other state
                        // gives 0, which with a stable sort leaves the order unchanged.
                        return sItemString.compareTo(tItemString) * (sortingType == 0 ? 1 : (sortingType == 1 ? -1 : 0));
                    }
                }
                else
                {
                    // Numeric columns compare the parsed abbreviated values.
                    return Utility.getInstance().parseAbbreviatedNumber(sItemString).compareTo(Utility.getInstance().parseAbbreviatedNumber(tItemString)) * (sortingType == 0 ? 1 : (sortingType == 1 ? -1 : 0));
                }
            }
        });
        }
    }

    /*
     * Setup functions
     */

    /**
     * setup list view's adapter, listener ...etc
     */
    protected void setupListView()
    {
		/*
		 * setup array adapter
		 */
        adapter = new RowAdapter(WatchListItem.getInstance().getAppContext(), adapterDataList, R.layout.view_abstract_table);
        // The adapter is bound to adapterDataList, not dataList, so only reloadTable changes what
        // the list shows.
        listView.setFooterDividersEnabled(false);
        listView.setAdapter(adapter);
        listView.setOverScrollMode(ListView.OVER_SCROLL_IF_CONTENT_SCROLLS);
        // No list dividers are used; rows are separated by their alternating background colours.
        listView.setDivider(null);

        /* setup column properties map*/
        reloadColumnList();

        /*reloadTable the table*/
        reloadTable();
    }

    /* ----------------------- Setter Method --------------------------- */
    /**
     * change toggle column handler
     */
    private View.OnClickListener toggleListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The title's tag is the 1-based column ID; the reload happens only when the column is
            // a group of more than one member and so actually changes.
            if (changeToNextColumn((Integer) v.getTag()))
            {
                WatchListItem.getMainHandler().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        synchronized (cellLock)
                        {
                            reloadTable();
                        }
                    }
                });
            }
        }
    };

    /* ----------------------- Adapter --------------------------- */

	/*table row adapter*/
    private class RowAdapter extends ArrayAdapter<Entity>
    {
        /**
         * Supplies only positions and containers; the row contents come from the cached views that
         * setupRow moves into each container.
         */
        public RowAdapter(Context context, List<Entity> objects, int textViewResourceId)
        {
            super(context, textViewResourceId, objects);
        }

        /**
         * reloadTable table row once
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A recycled container is emptied so that setupRow can move the cached row for the new
            // position into it.
            View view = convertView;
            if (view == null)
            {
                LayoutInflater inflater = (LayoutInflater) WatchListItem.getInstance().getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.view_abstract_table, parent, false);
            }
            else
            {
                ((ViewGroup) view).removeAllViews();
            }
            // The container must be a LinearLayout, because setupRow adds the row to it.
            setupRow((LinearLayout) view, position);
            return view;
        }

        @Override
        public void setNotifyOnChange(boolean notifyOnChange)
        {
            // Whatever is requested, false is forwarded, so changes made through the adapter never
            // notify by themselves; reloadTable notifies explicitly.
            super.setNotifyOnChange(false);
        }
    }
}
