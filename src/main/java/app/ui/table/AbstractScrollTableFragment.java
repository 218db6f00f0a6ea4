/*
 * Shows a list of entities as a two-part scrolling table: a few fixed columns on the left and a
 * horizontally scrolling block on the right, each with its own header and row RecyclerView, paired
 * through ScrollLinker. parseData merges records from server text into dataList by record ID, then
 * posts either a refresh of one row's cells or a full reload to the main handler. setupListView
 * builds the four adapters from the column layout stored for dbViewID. updateCell formats, aligns
 * and colours each cell according to its column's logic type. Changed values are flagged by
 * checkFlashingFlag, then painted and cleared by a repeating timer, and header taps cycle between
 * ascending, descending and record-ID order.
 */
package app.ui.table;

import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.ui.entity.AbstractTableColumnProperty;
import com.gartador.stocktrader.ui.entity.Entity;
import com.gartador.stocktrader.ui.entity.StockCounter;
import com.gartador.stocktrader.ui.isl.main.info.BidAskViewController;
import com.gartador.stocktrader.ui.isl.spine.scrolltable.DIRecyclerView;
import com.gartador.stocktrader.ui.isl.spine.scrolltable.adapter.DraggableAdapter;
import com.gartador.stocktrader.ui.isl.spine.scrolltable.adapter.FrameAdapter;
import com.gartador.stocktrader.ui.isl.spine.scrolltable.adapter.PlainAdapter;
import com.gartador.stocktrader.ui.isl.spine.scrolltable.adapter.ScrollTableAdapter;
import com.gartador.stocktrader.ui.isl.spine.scrolltable.gridlayout.manager.FixedGridLayoutManager;
import com.gartador.stocktrader.ui.isl.spine.scrolltable.sync.ScrollLinker;
import com.gartador.stocktrader.user.SLEnvironment;

import app.core.LanguageManager;
import app.core.WatchListItem;
import app.core.Utility;
import app.core.db.DBController;
import app.core.db.LocalSettingsStore;
import app.network.NameValue;
import app.table.scroll.listener.SwipeActions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.com.utrade.androidapp.R;

/**
 * Subclasses must implement selectRow and can override the empty hooks onSwipeCell, onDragCell and
 * tapOnCell. They can also preset dbViewID, keyNValueMap, rowLayoutID or layoutID; onCreateView
 * fills each of these only when it is still null.
 */
public abstract class AbstractScrollTableFragment extends BaseFragment {

    /**
     * The constructor defaults are 2 and 4. calculateVisibleColumns overwrites both on every
     * layout pass, so it keeps the first values it sees in oriNumOfFixedColumn and
     * oriNumOfVisibleColumns.
     */
    protected Integer numOfFixedColumn;
    protected Integer numOfVisibleColumns;
    /**
     * Read each time a header is bound; when true, tapping a header runs performSortingAtColumn
     * through the worker handler.
     */
    public Boolean isSortable = Boolean.FALSE;

    /**
     * Rows in display order, where index i is row i of both row adapters. parseData, the sorts,
     * moveRows and clearData change it under parseDataLock; updateCell reads it by position and
     * also writes empty strings into it for missing values.
     */
    public ArrayList<Entity> dataList = new ArrayList<>();

    /**
     * Key for the stored column layout, the fid map and the per-orientation column caches. It
     * defaults to viewID and can be switched to a source view in onCreateView.
     */
    protected String dbViewID;
    protected Integer rowLayoutID;
    /**
     * When true, reloadTable shows the translated TABLE_NO_DATA text; when false, the no-data view
     * is shown with no text.
     */
    protected boolean isNoData;
    /**
     * Columns for the current orientation, as loaded by reloadColumnList; updateCell also scans it
     * to find the quantity sub fid of type-8 columns.
     */
    protected List<AbstractTableColumnProperty> columnList;
    protected Integer numberOfColumn;//includes fixed columns
    /**
     * Pixel width of one column: the screen width divided evenly among numOfVisibleColumns, passed
     * to all four adapters.
     */
    private Integer columnWidth;

    protected Integer cellLayoutID;
    protected Integer rowHeight;
    private RelativeLayout indicatorView;
    protected LinearLayout rViewHeaderContainer;
    /**
     * The movable rows view takes part in both ScrollLinker links made in onCreateView.
     */
    protected DIRecyclerView rViewRowsMovable;
    protected DIRecyclerView rViewRowsFixed;
    protected DIRecyclerView rViewHeaderMovable;
    protected DIRecyclerView rViewHeaderFixed;
    private ImageView arrowLeft;
    private ImageView arrowRight;

    /**
     * These stay null until setupListView runs; onStart treats rAdapterRowsMovable == null as the
     * sign that the table still has to be built.
     */
    protected FrameAdapter rAdapterRowsMovable;
    protected DraggableAdapter rAdapterRowsFixed;
    protected PlainAdapter rAdapterHeaderMovable;
    protected PlainAdapter rAdapterHeaderFixed;

    private View emptyView;
    protected TextView textViewNoData;
    protected boolean isSwipeable = false;

    protected boolean isEditable = false;
    /**
     * Maps a fid to the key under which entities store its value. parseData drops fids that are
     * missing from it, and checkAndUpdateList compares only the fids that are in it.
     */
    protected Map<String, String> keyNValueMap;
    /**
     * Logic type per fid, used to format and colour sub labels; onCreateView builds it once,
     * together with keyNValueMap.
     */
    protected Map<String, Integer> logicCodeMap;

    /**
     * Cells created by the row data provider, keyed by the 1-based pair (column, row). A slot
     * always gets back the same cell, which lets updateCellsForRow reach the cells of a row
     * directly.
     */
    protected Map<Pair<Integer, Integer>, TableCell> cellMap = new HashMap<>();

    /**
     * Cells waiting for a highlight or showing one. It is guarded by flashingLock because
     * checkFlashingFlag adds to it and the timer task removes from it.
     */
    protected ArrayList<View> flashingList = new ArrayList<>();
    /**
     * Null means no timer is running; createTimer starts one only in that case, so there is at
     * most one.
     */
    protected Timer flashingTimer;

    /**
     * Maps a 1-based column number to its column setting, or to a list of settings from which
     * getColumnSetting takes the one with the lowest select order.
     */
    protected SparseArray<Object> columnPropMap = new SparseArray<>();

    /**
     * -1 means unsorted, 0 ascending and 1 descending. The value 2 exists only briefly inside
     * performSortingAtColumn, before resetSort sets it back to -1. sortingColumn is the 1-based
     * column the sort applies to.
     */
    protected Integer sortingType = -1;
    protected Integer sortingColumn = 0;

    /**
     * When false, parseData never starts the highlight timer; the flag is also passed to each new
     * TableCell.
     */
    protected Boolean isNeedFlashingTimer = Boolean.TRUE;

    /**
     * Java interns string literals, so each of these lock objects is one monitor shared by every
     * instance of this class. Wherever two are nested, parseDataLock is taken before cellLock.
     */
    protected final String parseDataLock = "Parse Data Lock";
    protected final String cellLock = "Cell Lock";
    protected final String flashingLock = "Flashing Lock";

    /**
     * Per-fid tap rules read by updateCell. Each entry holds a value array, where an empty array
     * matches every value, and an optional color int. While the object is empty, cells keep the
     * row-select listener they were given at creation.
     */
    protected JSONObject touchableList = new JSONObject();
    /**
     * 0 marks the defaults as not yet captured.
     */
    private Integer oriNumOfFixedColumn = 0;
    private Integer oriNumOfVisibleColumns = 0;
    /**
     * Defaults are two fixed and four visible columns; in landscape calculateVisibleColumns adds
     * two visible columns.
     */
    public AbstractScrollTableFragment() {
        numOfFixedColumn = 2;
        numOfVisibleColumns = 4;
    }

    /**
     * Derives the fixed and visible counts from the captured defaults and sets them as layout
     * weights on the header and row views, so the fixed and movable parts share the width in that
     * ratio. Example with defaults 2 and 4 in landscape: visible becomes 6; with only 2 columns,
     * visible drops to 2 and fixed to 1, giving weights 1 and 1. With a single column the loop
     * takes fixed down to 0, it is raised back to 1, and the movable weight is 0. Needs
     * numberOfColumn and the views from onCreateView.
     */
    protected void calculateVisibleColumns(){
        // Starting again from the originals keeps repeated calls, such as after a rotation, from
        // adding two more columns each time. A fixed count of 0 reads as not captured, so it would
        // be captured again on the next call.
        if(oriNumOfFixedColumn == 0){
            oriNumOfFixedColumn = numOfFixedColumn;
            oriNumOfVisibleColumns = numOfVisibleColumns;
        }
        numOfFixedColumn = oriNumOfFixedColumn;
        numOfVisibleColumns = isLandscape ? oriNumOfVisibleColumns + 2 : oriNumOfVisibleColumns;

        if (numberOfColumn < numOfVisibleColumns) {
            numOfVisibleColumns = numberOfColumn;
            while(numOfFixedColumn >= numberOfColumn) {
                numOfFixedColumn--;
            }
            if (numOfFixedColumn <1 ) {
                numOfFixedColumn = 1;
            }
        }

        // The width depends on the visible count just adjusted, so it must come after the steps
        // above.
        computeColumnWidth();

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) rViewHeaderFixed.getLayoutParams();
        lp.weight = numOfFixedColumn;

        rViewHeaderFixed.setLayoutParams(lp);
        // The empty view takes the fixed header's weight and the indicator takes the movable
        // header's weight, so both line up with the headers.
        emptyView.setLayoutParams(lp);

        lp = (LinearLayout.LayoutParams) rViewHeaderMovable.getLayoutParams();
        lp.weight = numOfVisibleColumns - numOfFixedColumn;

        rViewHeaderMovable.setLayoutParams(lp);
        indicatorView.setLayoutParams(lp);

        LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) rViewRowsFixed.getLayoutParams();
        lp2.weight = numOfFixedColumn;

        rViewRowsFixed.setLayoutParams(lp2);

        LinearLayout.LayoutParams lp3 = (LinearLayout.LayoutParams) rViewRowsMovable.getLayoutParams();
        lp3.weight = numOfVisibleColumns - numOfFixedColumn;

        rViewRowsMovable.setLayoutParams(lp3);
    }

    /**
     * Merges one parsed entity into dataList by record ID. It returns the index of an existing row
     * when at least one mapped field changed, and null when the row was appended or nothing
     * changed. In the new entity, null or "--" means no value and leaves the stored value alone,
     * while "-- " is an explicit dash and is stored as "--". parseData turns every incoming "--"
     * into "-- " for this reason.
     */
    protected Integer checkAndUpdateList(Entity newEntity){
        Integer i = 0;
        boolean isDirty = false;
        // Example: with rows A, B, C and a new price for B, the loop stops at i = 1, copies the
        // price into the entity already stored for B and returns 1.
        while (i < dataList.size()) {
            Entity existingData = dataList.get(i);
            if(!existingData.getRecordID().equals(newEntity.getRecordID())){
                i++;
                continue;
            }

            // Only mapped fields are compared; any other values in the new entity are dropped when
            // the row already exists.
            for (String key: keyNValueMap.keySet()) {
                String fid = keyNValueMap.get(key);

                if(newEntity.getValue(fid) == null || newEntity.getValue(fid).equals("--")) continue;

                // Values that are equal ignoring case count as unchanged, so a change in letter
                // case alone is not applied.
                if(((String)newEntity.getValue(fid)).equalsIgnoreCase(((String)existingData.getValue(fid)))) continue;

                if(newEntity.getValue(fid).equals("-- ")){
                    existingData.setValue(fid, "--");
                }else{
                    existingData.setValue(fid, (String)newEntity.getValue(fid));
                }

                isDirty = true;
            }
            // The first row with a matching ID is updated and the search stops there.
            break;
        }

        // No row matched: i equals size, so the entity is appended. A missing field is left
        // missing, and "-- " is normalised to "--".
        if(i == this.dataList.size()){
            for (String key: keyNValueMap.keySet()) {
                String fid = keyNValueMap.get(key);
                if("-- ".equals(newEntity.getValue(fid))){
                    newEntity.setValue(fid, "--");
                }
            }

            this.dataList.add(newEntity);
        }else{
            // An existing row with no changes returns null, so parseData posts no refresh for it.
            if(isDirty) return i;
        }

        return null;
    }

    /**
     * Posted to the main handler because setupTouchHelper changes adapter and layout-manager
     * state. Call it after isEditable changes, and only once setupListView has run.
     */
    protected void checkEditable() {
        WatchListItem.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                setupTouchHelper();
            }
        });
    }

    /**
     * Takes both locks in the same order as moveRows. A null list returns before any reload.
     */
    public void clearData() {
        synchronized (parseDataLock) {
            synchronized (cellLock) {
                if (dataList == null)
                    return;

                dataList.clear();

                reloadTable();
            }
        }
    }

    /**
     * Builds the 1-based column map from columnList, then uses the map cached for dbViewID instead
     * when it still matches, and stores the result back. The cache is the primary one in landscape
     * and the secondary one in portrait. A cached map is kept only if it has the same number of
     * columns and holds the very same object at column 2 (a reference comparison), so a reloaded
     * column list made of new objects replaces it. moveColumnUsingNewColumnList clears both caches
     * to force a rebuild.
     */
    protected void computeAndDivideColumn() {
        columnPropMap = new SparseArray<>();

        // numberOfColumn always follows the fresh list, even when a cached map is used below.
        numberOfColumn = columnList.size();

        for (int i = 0; i < columnList.size(); i++) {
            columnPropMap.put(i + 1, columnList.get(i));
        }

        if (isLandscape) {
            SparseArray<Object> mapColumns = (SparseArray<Object>) WatchListItem.getInstance().getPrimaryCache().get(dbViewID);

            if (mapColumns != null 
                    && mapColumns.size() != columnPropMap.size()) mapColumns = null;
            if (mapColumns != null 
                    && mapColumns.get(2) != columnPropMap.get(2)) mapColumns = null;

            columnPropMap = mapColumns != null ? mapColumns : columnPropMap;

            if (columnPropMap != null) {
                WatchListItem.getInstance().getPrimaryCache().put(dbViewID, columnPropMap);
            } else {
                WatchListItem.getInstance().getPrimaryCache().remove(dbViewID);
            }
        } else {
            SparseArray<Object> mapColumns = (SparseArray<Object>) WatchListItem.getInstance().getSecondaryCache().get(dbViewID);

            if (mapColumns != null
                    && mapColumns.size() != columnPropMap.size()) mapColumns = null;
            if (mapColumns != null
                    && mapColumns.get(2) != columnPropMap.get(2)) mapColumns = null;

            columnPropMap = mapColumns != null ? mapColumns : columnPropMap;

            if (columnPropMap != null) {
                WatchListItem.getInstance().getSecondaryCache().put(dbViewID, columnPropMap);
            } else {
                WatchListItem.getInstance().getSecondaryCache().remove(dbViewID);
            }
        }
    }

    /**
     * Example: a 360 dp screen with 4 visible columns gives 90 dp, which at density 3 is
     * 270 px. The screen width is truncated to whole dp first.
     */
    protected void computeColumnWidth() {
       float screenWidthDP = Utility.getInstance().getScreenWidthDp().intValue() * 1.0f;
        columnWidth = convertDipToPixels(screenWidthDP / numOfVisibleColumns);
    }


    public int convertDipToPixels(float dips)
    {
        // The 0.5 is added before truncation, so the result rounds to the nearest pixel. A
        // context is required.
        return (int) (dips * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Starts the single highlight timer once the table has rows. Each tick posts to the main
     * handler because it touches views. Cells flagged NeedRed, NeedGreen or NeedYellow are painted
     * and become DidHighlight; a DidHighlight cell with counter 1 is reset and dropped on the
     * following tick. A painted highlight therefore lasts one timer period.
     */
    protected void createTimer(){
        if (dataList.size() == 0){
            return;
        }

        if (flashingTimer != null)
            return;

        flashingTimer = new Timer(TAG + "Flashing");

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                WatchListItem.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (flashingLock) {
                            // Removals are collected and applied after the loop, because removing
                            // from flashingList while iterating over it would throw
                            // ConcurrentModificationException.
                            List<View> viewsToRemove = new ArrayList<>();

                            for (View tableCell : flashingList) {
                                TableCell cell = (TableCell) tableCell;

                                switch (cell.getfFlag()) {
                                    case NeedRed:
                                        cell.showRed();
                                        cell.setfFlag(TableCell.HighlightState.DidHighlight);
                                        break;
                                    case NeedGreen:
                                        cell.showGreen();
                                        cell.setfFlag(TableCell.HighlightState.DidHighlight);
                                        break;
                                    case NeedYellow:
                                        cell.showYellow();
                                        cell.setfFlag(TableCell.HighlightState.DidHighlight);
                                        break;
                                    case DidHighlight: {
                                        // checkFlashingFlag sets the counter to 1, so a cell is
                                        // cleared on the tick after it was painted. If the cell is
                                        // flagged again before that tick, its new Need state is
                                        // painted instead.
                                        if (cell.getCounter() == 1) {
                                            cell.setCounter(0);
                                            cell.resetHighlight();
                                            cell.setfFlag(TableCell.HighlightState.NoHighlight);
                                            viewsToRemove.add(tableCell);
                                        }
                                        break;
                                    }

                                    default: break;
                                }
                            }

                            flashingList.removeAll(viewsToRemove);
                        }
                    }
                });
            }
        };

        // The first run has no delay, so pending flags are painted at once. The period is the
        // flashing duration from SLEnvironment times 1000 ms; for example, a duration of 2 gives a
        // 2000 ms period.
        flashingTimer.schedule(task, 0, (long) SLEnvironment.getInstance().getTextFlashingDuration() * 1000);
    }

    /**
     * Flags a cell whose shown text changed and queues it for the timer; equal strings leave the
     * cell untouched. The second block overwrites any flag set by the first, so it decides what
     * stays. With isCompareValue, a rise gives NeedGreen, a fall NeedRed and equal numbers
     * NeedYellow; without it, any change gives NeedYellow. Example: old 10.00 and new 10.50 with
     * comparison give NeedGreen. Both strings are parsed with parseAbbreviatedNumber before the
     * equality check, even when comparison is off.
     */
    private void checkFlashingFlag(TableCell cell, String oldValue, String newValue, boolean isCompareValue) {
        Number oldNumber = Utility.getInstance().parseAbbreviatedNumber(oldValue);
        Number newNumber = Utility.getInstance().parseAbbreviatedNumber(newValue);

        if (!oldValue.equals(newValue)) {
            if (!isCompareValue) {
                cell.setfFlag(TableCell.HighlightState.NeedYellow);
            } else if (oldNumber.doubleValue() < newNumber.doubleValue()) {
                cell.setfFlag(TableCell.HighlightState.NeedRed);
            }
        }

        if (!oldValue.equals(newValue)) {
            if (isCompareValue) {
                if (oldNumber.doubleValue() < newNumber.doubleValue()) {
                    cell.setfFlag(TableCell.HighlightState.NeedGreen);
                } else if (oldNumber.doubleValue() > newNumber.doubleValue()) {
                    cell.setfFlag(TableCell.HighlightState.NeedRed);
                } else {
                    cell.setfFlag(TableCell.HighlightState.NeedYellow);
                }
            } else {
                cell.setfFlag(TableCell.HighlightState.NeedYellow);
            }

            // A counter of 1 tells the timer to clear the highlight on the tick after it was
            // painted.
            cell.setCounter(1);

            synchronized (flashingLock) {
                // The contains check keeps a cell in the list only once, even when several of its
                // values change in one update.
                if (!flashingList.contains(cell)) {
                    flashingList.add(cell);
                }
            }
        }
    }

    /**
     * Sorts in place by the mapped value of fid. sortingType 0 keeps natural order, 1 reverses it,
     * and any other value makes all rows equal, which leaves the order unchanged because
     * Collections.sort is stable. Rows with a null value sort after all others.
     */
    private void doSorting(final String fid, final boolean isNumeric) {
        // Holding parseDataLock keeps parseData from merging into the list during the sort.
        synchronized (parseDataLock) {
        Collections.sort(dataList, new Comparator<Entity>() {
            @Override
            public int compare(Entity o1, Entity o2) {
                // The value is looked up through keyNValueMap on every comparison; fid is the
                // column's main fid.
                String s1 = (String) o1.getValue(keyNValueMap.get(fid));
                String s2 = (String) o2.getValue(keyNValueMap.get(fid));

                if (s1 == null || s2 == null) {
                    if (s1 == null && s2 == null) return 0;
                    return s1 == null ? 1 : -1;
                } else{
                    if (isNumeric) {
                        int result = Utility.getInstance().parseAbbreviatedNumber(s1).compareTo(Utility.getInstance().parseAbbreviatedNumber(s2));

                        if (sortingType == 0) {
                            result = 1 * result;
                        } else if (sortingType == 1) {
                            result = -1 * result;
                        } else {
                            result = 0;
                        }

                        return result;
                    } else{
                        // Text columns are compared as dates only when both values parse as dates;
                        // any other pair falls back to plain text order.
                        if (Utility.getInstance().isValidDate(s1) && Utility.getInstance().isValidDate(s2)){
                            int result = Utility.getInstance().parseDate(s1).compareTo(Utility.getInstance().parseDate(s2));

                            if (sortingType == 0) {
                                result = 1 * result;
                            } else if (sortingType == 1) {
                                result = -1 * result;
                            } else {
                                result = 0;
                            }

                            return result;
                        }else{
                            // String.compareTo is case-sensitive and compares character codes, so
                            // upper-case letters sort before lower-case ones.
                            int result = s1.compareTo(s2);

                            if (sortingType == 0) {
                                result = 1 * result;
                            } else if (sortingType == 1) {
                                result = -1 * result;
                            } else {
                                result = 0;
                            }

                            return result;
                        }
                    }
                }
            }
        });
        }
    }

    /**
     * Returns the stored column list for dbViewID without its first entry. An empty stored list
     * makes remove(0) throw.
     */
    public List<AbstractTableColumnProperty> getColumnListToMove(Boolean isOriginal) {
        List<AbstractTableColumnProperty> columnList = LocalSettingsStore.getInstance().getViewGridColumns(dbViewID, isOriginal);
        columnList.remove(0);

        return columnList;
    }

    /**
     * column is 1-based. A list entry is sorted by select order in place, which reorders the
     * stored list, and its first element is returned. A missing column or any other entry type
     * gives a new default property, so callers never receive null.
     */
    public AbstractTableColumnProperty getColumnSetting(Integer column) {
        Object object = columnPropMap.get(column);

        AbstractTableColumnProperty settingColumn = null;
        if (object instanceof AbstractTableColumnProperty) {
            settingColumn = (AbstractTableColumnProperty) object;
        } else if (object instanceof List) {
            Collections.sort(((List) object), new Comparator<AbstractTableColumnProperty>() {
                @Override
                public int compare(AbstractTableColumnProperty o1, AbstractTableColumnProperty o2) {
                    return o1.getSelectOrder().compareTo(o2.getSelectOrder());
                }
            });

            settingColumn = ((List<AbstractTableColumnProperty>) object).get(0);
        }

        if (settingColumn == null){
            settingColumn = new AbstractTableColumnProperty("11_0_1", "1");
        }

        return settingColumn;
    }

    public List<Integer> getColumnSizeListToMove(Boolean isOriginal) {
        LocalSettingsStore.getInstance().getViewGridColumns(dbViewID, isOriginal);
        List<Integer> columnSizeList = new ArrayList<>();

        return columnSizeList;
    }

    /**
     * Applies a changed column order. With both caches cleared, reloadColumnList builds the map
     * straight from the stored list. The reload and the timer shutdown are posted to the main
     * handler because they touch views. Clearing flashingTimer lets the next parseData start a new
     * timer through createTimer.
     */
    public void moveColumnUsingNewColumnList() {
        synchronized (parseDataLock) {
            WatchListItem.getInstance().getPrimaryCache().remove(dbViewID);
            WatchListItem.getInstance().getSecondaryCache().remove(dbViewID);

            reloadColumnList();
            WatchListItem.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    reloadTable();
                }
            });
        }

        WatchListItem.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // Resets every queued cell, so no cell keeps a highlight from the old column
                // layout; this happens only when a timer exists.
                synchronized (flashingLock) {
                    if (flashingTimer != null) {
                        flashingTimer.cancel();
                        flashingTimer.purge();
                        flashingTimer = null;

                        for (View tableCell : flashingList) {
                            TableCell cell = (TableCell) tableCell;

                            cell.resetHighlight();
                            cell.setfFlag(TableCell.HighlightState.NoHighlight);
                            cell.setCounter(0);
                        }

                        flashingList.clear();
                    }
                }
            }
        });
    }

    /**
     * Rebuilds the table, since reloadColumnList reads the new orientation and landscape shows two
     * more columns.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setupListView();
    }

    /**
     * Builds the scroll table inside the base layout, looks up the four RecyclerViews and, on
     * first use, loads the field mappings for dbViewID. Adapters are left null here; onStart calls
     * setupListView to create them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // These defaults apply only when a subclass has not set the layouts itself.
        if (layoutID == null) {
            layoutID = R.layout.fragment_abstract_scroll_table;
        }

        if (rowLayoutID == null) {
            rowLayoutID = R.layout.view_abstract_table_row;
        }

        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        View rootScrollView = inflater.inflate(R.layout.layout_scroll_table, (ViewGroup) rootView.findViewById(R.id.abstract_scroll_layout), true);

        rViewRowsMovable = (DIRecyclerView) rootScrollView.findViewById(R.id.abstract_scroll_rows_movable_recycler);
        rViewRowsFixed = (DIRecyclerView) rootScrollView.findViewById(R.id.abstract_scroll_rows_fixed_recycler);
        rViewHeaderMovable = (DIRecyclerView) rootScrollView.findViewById(R.id.abstract_scroll_header_movable_recycler);
        rViewHeaderFixed = (DIRecyclerView) rootScrollView.findViewById(R.id.abstract_scroll_header_fixed_recycler);
        textViewNoData = (TextView)rootScrollView.findViewById(R.id.abstract_scroll_empty);
        rViewHeaderContainer = (LinearLayout)rootScrollView.findViewById(R.id.abstract_scroll_header_container);
        emptyView = rootView.findViewById(R.id.abstract_empty_view);
        indicatorView = ((RelativeLayout)rootView.findViewById(R.id.abstract_indicator));
        arrowLeft = (ImageView)rootView.findViewById(R.id.abstract_scroll_header_arrowleft);
        arrowRight = (ImageView)rootView.findViewById(R.id.abstract_scroll_header_arrowright);

        // Nulling the adapters makes onStart rebuild the table for this new view hierarchy.
        rAdapterHeaderMovable = null;
        rAdapterHeaderFixed = null;
        rAdapterRowsFixed = null;
        rAdapterRowsMovable = null;

        // A first width based on the default visible count; calculateVisibleColumns recomputes it
        // once the columns are known.
        computeColumnWidth();
        rowHeight = getResources().getDimensionPixelSize(R.dimen.table_rowHeight);

        // The movable header and movable rows are linked horizontally, and the fixed and movable
        // rows vertically, so a header stays over its cells and a row stays on one line across
        // both parts.
        ScrollLinker.link(
                rViewHeaderMovable, ScrollLinker.Orientation.Horizontal,
                rViewRowsMovable, ScrollLinker.Orientation.Horizontal,
                rViewRowsMovable);

        ScrollLinker.link(
                rViewRowsFixed, ScrollLinker.Orientation.Vertical,
                rViewRowsMovable, ScrollLinker.Orientation.Vertical,
                rViewRowsMovable);

        if (dbViewID == null) {
            dbViewID = viewID;
        }

        // Mappings are loaded once per fragment instance; a recreated view keeps them.
        if (keyNValueMap == null) {
            keyNValueMap = LocalSettingsStore.getInstance().getFidMap(dbViewID);

            // When this view has no fid map, a row in view_grid_copy names a source view whose map
            // is used instead. dbViewID itself switches to the source only when this view has no
            // stored columns for the current orientation, so the column layout and the field map
            // can come from different views.
            if (keyNValueMap.size() == 0) {
                String queryString = "SELECT * FROM view_grid_copy WHERE target_view_id=?";
                Cursor cursor = DBController.getInstance().rawQueryWithArgs(queryString, new String[]{dbViewID});

                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    String sourceViewId = cursor.getString(cursor.getColumnIndex("source_view_id"));

                    int columnSizeFromTargetViewId = LocalSettingsStore.getInstance().getViewGridColumns(dbViewID, isLandscape).size();
                    if (columnSizeFromTargetViewId == 0) {
                        dbViewID = sourceViewId;
                    }
                    keyNValueMap = LocalSettingsStore.getInstance().getFidMap(sourceViewId);
                }

                if (cursor != null) {
                    cursor.close();
                }
            }

            // A main fid maps to its column's logic type. A sub fid maps to col_5, parsed with
            // Integer.parseInt, so col_5 must hold an integer. When several columns share a fid,
            // the last one put wins.
            logicCodeMap = new HashMap<>();

            List<AbstractTableColumnProperty> tcpList = LocalSettingsStore.getInstance().getViewGridColumns(dbViewID, isLandscape);
            for (AbstractTableColumnProperty cp : tcpList) {
                logicCodeMap.put(cp.getFidMain(), cp.getLogicType());

                if (cp.getFidSub() != null) {
                    if (cp.getCol_5() != null){
                        logicCodeMap.put(cp.getFidSub(), Integer.parseInt(cp.getCol_5()));
                    }
                }
            }
        }

        // Old rows are dropped when the view is rebuilt; parseData fills the list again.
        if (dataList.size() != 0) {
            dataList.clear();
        }

        // The left and right arrows show while the movable header can still scroll in that
        // direction.
        this.rViewHeaderMovable.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                FixedGridLayoutManager layoutManager = (FixedGridLayoutManager) recyclerView.getLayoutManager();

                setIndicatorVisibility(!layoutManager.isAtStart(), !layoutManager.isAtEnd());
            }

        });

        return rootView;
    }

    /**
     * Stops the timer before the views go away and resets every queued cell, so cached cells start
     * again without a highlight. Cells are reset only when a timer exists.
     */
    @Override
    public void onDestroyView() {
        if (flashingTimer != null) {
            flashingTimer.cancel();
            flashingTimer.purge();
            flashingTimer = null;

            synchronized (flashingLock) {
                for (View tableCell : flashingList) {
                    TableCell cell = (TableCell) tableCell;

                    cell.resetHighlight();
                    cell.setfFlag(TableCell.HighlightState.NoHighlight);
                    cell.setCounter(0);
                }

                flashingList.clear();
            }
        }

        super.onDestroyView();
    }

    /**
     * Builds the table once for each new view; later starts keep the existing adapters.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (rAdapterRowsMovable == null) {
            setupListView();
        }
    }

    /**
     * Parses one server message and merges its records into dataList under parseDataLock. Error
     * payloads return at once, and a message without <P> adds nothing, though it can still start
     * the timer. The message is split on "><" into name/value pieces. A record starts at an N
     * piece when the message contains <E>, and at an R piece otherwise; that piece's value becomes
     * the record ID.
     */
    public void parseData(String data){
        synchronized (parseDataLock) {
            final ServerError error = ServerError.parse(data);
            if (error != null) {
                return;
            }

            String name;
            String value;

            // The row count before merging, compared at the end to decide whether a full reload is
            // needed.
            final Integer dataListCount = this.dataList.size();
            Integer rowIndexToUpdate = null;
            String delayType = null;

            if (data.contains("<P>")) {
                StockCounter stockCounter = null;
                String[] dataPieces = data.split("><");
                for (String dataPiece : dataPieces) {
                    NameValue nameValue = null;
                    nameValue = nameValue.parseWithLookup(dataPiece, SLEnvironment.getInstance().isLGCompressed());
                    name = nameValue.name;
                    value = nameValue.value;

                    // An incoming "--" becomes "-- " so that checkAndUpdateList stores it as a
                    // dash instead of treating it as no value.
                    if (value.equals("--")) {
                        value = "-- ";
                        nameValue.value = value;
                    }

                    // Only the first K piece counts, and its delay type is set on every record
                    // started after it in the message. Example: a value starting with 0 gives R,
                    // one starting with 1 gives D, and anything else gives --.
                    if (delayType == null && name.equals("K")) {
                        if (value.startsWith("0")) {
                            delayType = "R";
                        } else if (value.startsWith("1")) {
                            delayType = "D";
                        }else{
                            delayType = "--";
                        }
                    }

                    // Reaching the next record's start flushes the record built so far; a changed
                    // row gets a posted cell refresh with flashing.
                    if ((name.equals("N") && data.contains("<E>")) || (name.equals("R") && !data.contains("<E>"))) {
                        if (stockCounter != null) {
                            rowIndexToUpdate = checkAndUpdateList(stockCounter);
                            if (rowIndexToUpdate != null) {
                                final Integer finalRowIndex = rowIndexToUpdate;
                                WatchListItem.getMainHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        synchronized (cellLock) {
                                            // The posted task checks again, because the list may
                                            // have been cleared or the view hidden before it runs.
                                            if (dataList.size() == 0) {
                                                return;
                                            }

                                            if (!isVisible()) return;

                                            updateCellsForRow(finalRowIndex, true);
                                        }
                                    }
                                });
                            }
                        }

                        stockCounter = new StockCounter();
                        stockCounter.setRecordID(nameValue.value);
                        stockCounter.setDelayType(delayType);
                    } else {
                        // Piece 1002 is never stored, and pieces whose name has no mapping are
                        // skipped.
                        if (!nameValue.name.equals("1002")) {
                            
                            if (keyNValueMap.get(nameValue.name) == null) {
                                continue;
                            }

                            stockCounter.setValue(keyNValueMap.get(nameValue.name), nameValue.value);
                        }
                    }
                }

                // The last record has no following start piece, so it is flushed here.
                if (stockCounter != null) {
                    rowIndexToUpdate = checkAndUpdateList(stockCounter);
                    if (rowIndexToUpdate != null) {
                        final Integer finalRowIndex = rowIndexToUpdate;
                        WatchListItem.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (cellLock) {
                                    if (dataList.size() == 0) {
                                        return;
                                    }

                                    if (!isVisible()) return;

                                    updateCellsForRow(finalRowIndex, true);
                                }
                            }
                        });
                    }
                }
            }

            // New records change the row count and need a full reload, because a row refresh only
            // updates cells that already exist.
            final Integer finalDataListCount = this.dataList.size();
            if (!finalDataListCount.equals(dataListCount)) {
                WatchListItem.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (cellLock) {
                            if (dataList.size() == 0) {
                                return;
                            }

                            if (!isVisible()) return;

                            reloadTable();
                        }
                    }
                });
            }

            // createTimer itself returns when a timer already exists or the list is empty.
            if (isNeedFlashingTimer) createTimer();
        }
    }

    /**
     * Ignores selectedCategory and sorts by column alone; header taps call this overload with
     * null.
     */
    public void performSortingAtColumn(Integer column, String selectedCategory) {
        performSortingAtColumn(column);
    }

    /**
     * Refreshes isLandscape from the current configuration, then reloads the columns and rebuilds
     * columnPropMap, which also updates numberOfColumn.
     */
    protected void reloadColumnList() {
        isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        columnList = LocalSettingsStore.getInstance().getViewGridColumns(dbViewID, isLandscape);
        computeAndDivideColumn();
    }

    protected void reloadHeaderView() {
        rAdapterHeaderFixed.notifyDataSetChanged();
        rAdapterHeaderMovable.notifyDataSetChanged();
    }

    /**
     * Rebinds the headers and both row parts. It returns while the fragment is not visible, so
     * changes made while hidden appear on the next reload.
     */
    protected void reloadTable(){
        if (!isVisible()) return;
        reloadHeaderView();
        rAdapterRowsFixed.notifyDataSetChanged();
        // Measured before notifying: no rendered movable rows means a first fill, in which case
        // the header is scrolled back to its start.
        boolean needToScrollToBeginning = rViewRowsMovable.getChildCount() == 0;

        rAdapterRowsMovable.notifyDataSetChanged();

        if (dataList.size() != 0) {
            textViewNoData.setVisibility(View.GONE);
            if (needToScrollToBeginning) {
                rViewHeaderMovable.scrollToPosition(0);
            }
        }else{
            textViewNoData.setVisibility(View.VISIBLE);

            if (rViewHeaderMovable.getChildCount() != 0) {
                rViewHeaderMovable.scrollToPosition(0);
            }
        }

        if(isNoData) {
            textViewNoData.setText(LanguageManager.getInstance().translate("TABLE_NO_DATA"));
        } else {
            textViewNoData.setText("");
        }
    }

    /**
     * Restores record-ID order. IDs are compared as integers; when the left-hand ID of a
     * comparison starts with R, both IDs lose their first character first. Example: R2, R10, R1
     * sort to R1, R2, R10, where text order would put R10 before R2. A pair in which either ID
     * fails to parse counts as equal. Sets sortingType to -1, so no header shows an arrow.
     */
    protected void resetSort() {
        if (dataList == null || dataList.size() == 0) {
            return;
        }

        synchronized (parseDataLock) {
        Collections.sort(dataList, new Comparator<Entity>() {
            @Override
            public int compare(Entity o1, Entity o2) {

                Integer item1;
                Integer item2;

                if (o1.getRecordID().startsWith("R")) {
                    try {
                        item1 = Integer.parseInt(o1.getRecordID().substring(1));
                        item2 = Integer.parseInt(o2.getRecordID().substring(1));
                    } catch (NumberFormatException nfe) {
                        return 0;
                    }


                } else {
                    try {
                        item1 = Integer.parseInt(o1.getRecordID());
                        item2 = Integer.parseInt(o2.getRecordID());
                    } catch (NumberFormatException nfe) {
                        return 0;
                    }
                }

                return item1.compareTo(item2);
            }
        });
        }

        sortingType = -1;

        WatchListItem.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                reloadTable();
            }
        });
    }

    /**
     * Called with the 0-based row when a cell not claimed by a touchableList rule is tapped.
     */
    protected abstract void selectRow(int position);

    private void setIndicatorVisibility(Boolean leftArrowVisible, Boolean rightArrowVisible) {
        arrowLeft.setVisibility(leftArrowVisible ? View.VISIBLE : View.INVISIBLE);
        arrowRight.setVisibility(rightArrowVisible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * While a cell is highlighted, the colour is saved as its original text colour instead of
     * being painted, so the highlight stays visible until it is reset.
     */
    private void setColor(TableCell cell, int color) {
        if (cell.getfFlag() == TableCell.HighlightState.NoHighlight) {
            cell.getTextViewMain().setTextColor(color);
        } else {
            cell.setOriginalTextColor(color);
        }
    }

    private void setSubLabelColor(TableCell cell, int color) {
        if (cell.getfFlag() == TableCell.HighlightState.NoHighlight) {
            cell.getTextViewSub().setTextColor(color);
        } else {
            cell.setOriginalTextColorSub(color);
        }
    }

    /**
     * Creates the four adapters and layout managers from the current column layout.
     * reloadColumnList sets numberOfColumn and columnPropMap, and calculateVisibleColumns sets the
     * counts and columnWidth, all of which go into the adapters. setupTouchHelper needs the layout
     * managers to be set. Both header adapters share one data provider, and both row adapters
     * share another.
     */
    protected void setupListView() {
        reloadColumnList();

        // Calculate which column should be fixed and which should be movable
        calculateVisibleColumns();

        ScrollTableAdapter.DataProvider dataHeader = new ScrollTableAdapter.DataProvider() {
            @Override
            public int getPageCount() {
                // The headers form a single row, or none when there are no columns.
                return ((numberOfColumn > 0)? 1 : 0);
            }

            @Override
            public void bindView(View convertView, int column, int position) {
                updateHeader((HeaderItemView) convertView, column);
            }

            @Override
            public View createView(int column, int position) {
                return null;
            }
        };

        // Both header adapters get the total column count, the fixed count and the same column
        // width; they differ only in layout mode.
        rAdapterHeaderMovable = new PlainAdapter(getContext(), ScrollTableAdapter.LayoutMode.Movable, numberOfColumn, numOfFixedColumn, columnWidth, getResources().getDimensionPixelSize(R.dimen.table_headerHeight), dataHeader);

        // Each part gets its own FixedGridLayoutManager, with span sizes taken from its adapter.
        FixedGridLayoutManager hmlm = new FixedGridLayoutManager();
        hmlm.setSpanSizeLookup(rAdapterHeaderMovable.getSpan());
        rViewHeaderMovable.setLayoutManager(hmlm);
        rViewHeaderMovable.setAdapter(rAdapterHeaderMovable);

        rAdapterHeaderFixed = new PlainAdapter(getContext(), ScrollTableAdapter.LayoutMode.Fixed, numberOfColumn, numOfFixedColumn, columnWidth, getResources().getDimensionPixelSize(R.dimen.table_headerHeight), dataHeader);

        FixedGridLayoutManager hflm = new FixedGridLayoutManager();
        hflm.setSpanSizeLookup(rAdapterHeaderFixed.getSpan());
        rViewHeaderFixed.setLayoutManager(hflm);
        rViewHeaderFixed.setAdapter(rAdapterHeaderFixed);

        ScrollTableAdapter.DataProvider dataRows = new ScrollTableAdapter.DataProvider() {
            @Override
            public int getPageCount() {
                return dataList.size();
            }

            @Override
            public View createView(int column, int position) {
                // Cells are cached by their 1-based (column, row) slot and returned again whenever
                // that slot is asked for. textColorCopy and textColorSubCopy hold the 1-based
                // column and row, which the click listeners read back; the tag is column + 10.
                TableCell view = cellMap.get(Pair.create(column + 1, position + 1));
                if (view == null) {
                    view = new TableCell(isNeedFlashingTimer, cellLayoutID);
                    cellMap.put(Pair.create(column + 1, position + 1), view);
                    view.setTag(column + 10);
                    view.textColorCopy = column + 1;
                    view.textColorSubCopy = position + 1;
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TableCell obj = (TableCell)v;
                            int position = obj.textColorSubCopy - 1;
                            selectRow(position);
                        }
                    });
                }

                return view;
            }

            @Override
            public void bindView(View convertView, int column, int position) {
                updateCell((TableCell) convertView, column, position, false);
            }
        };

        // The movable rows adapter gets the total column count; the fixed rows adapter below gets
        // only numOfFixedColumn.
        rAdapterRowsMovable = new FrameAdapter(getContext(), ScrollTableAdapter.LayoutMode.Movable, numberOfColumn, numOfFixedColumn, columnWidth, rowHeight, dataRows);
        FixedGridLayoutManager layoutMovable = new FixedGridLayoutManager();
        layoutMovable.setSpanSizeLookup(rAdapterRowsMovable.getSpan());
        rViewRowsMovable.setLayoutManager(layoutMovable);
        rViewRowsMovable.setAdapter(rAdapterRowsMovable);

        // The fixed rows adapter also handles swipe and drag: a removal goes to onSwipeCell, each
        // drag step to moveRows and the drop to onDragCell.
        rAdapterRowsFixed = new DraggableAdapter(getContext(), ScrollTableAdapter.LayoutMode.Fixed, numOfFixedColumn, columnWidth, rowHeight, dataRows, new SwipeActions() {
            @Override
            public void removeItemAt(int position) {
                onSwipeCell(position);
            }

            @Override
            public void onDragEnded(int fromPosition, int toPosition) {
                onDragCell();
            }

            @Override
            public void moveItem(int fromPosition, int toPosition) {
                moveRows(fromPosition, toPosition);
            }
        }, isSwipeable);

        FixedGridLayoutManager layoutFixed = new FixedGridLayoutManager();
        layoutFixed.setSpanSizeLookup(rAdapterRowsFixed.getSpan());
        rViewRowsFixed.setLayoutManager(layoutFixed);
        rViewRowsFixed.setAdapter(rAdapterRowsFixed);

        setupTouchHelper();

        // Deferred to the main handler; reloadTable also shows or hides the no-data view.
        WatchListItem.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                reloadTable();
            }
        });
    }

    /**
     * Empty hooks for subclasses whose rows can be swiped or dragged.
     */
    protected void onSwipeCell(int position) {

    }

    protected void onDragCell() {

    }

    /**
     * Applies isEditable to dragging on the fixed rows and to the layout managers of both row
     * parts and the movable header. The managers must already have been set by setupListView.
     */
    private void setupTouchHelper() {
        rAdapterRowsFixed.setDragEnabled(isEditable);
        ((FixedGridLayoutManager) rViewRowsFixed.getLayoutManager()).setEditable(isEditable);
        ((FixedGridLayoutManager) rViewRowsMovable.getLayoutManager()).setEditable(isEditable);
        ((FixedGridLayoutManager) rViewHeaderMovable.getLayoutManager()).setEditable(isEditable);
    }

    /**
     * Moves one row by adjacent swaps, shifting the rows in between. Example: [a, b, c, d] moved
     * from 1 to 3 becomes [a, c, d, b]. Only the fixed rows adapter is told of the move.
     */
    private void moveRows(int fromPosition, int toPosition) {
        synchronized (parseDataLock) {
            synchronized (cellLock) {
                if (fromPosition < toPosition) {
                    for (int i = fromPosition; i < toPosition; i++) {
                        Collections.swap(dataList, i, i + 1);
                    }
                } else {
                    for (int i = fromPosition; i > toPosition; i--) {
                        Collections.swap(dataList, i, i - 1);
                    }
                }

                rAdapterRowsFixed.notifyItemMoved(fromPosition, toPosition);
            }
        }
    }

    /**
     * Called with the 0-based row and the fid, main or sub, whose touchableList rule matched.
     */
    protected void tapOnCell(int position, String fid) {
    }

    /**
     * Renders one cell at a 0-based column and position. It formats the main value and the
     * optional sub value by logic type, raises flash flags, and sets the text, alignment, style,
     * colour, change arrow and tap listener. The flash checks must run before setText because they
     * compare against the text still on screen. Text appearance must come before the colours
     * because a style can set its own text colour.
     */
    protected void updateCell(TableCell convertView, int column, int position, boolean isFlashing) {
        // A bind for a row that is no longer in the list is ignored.
        if (dataList.size() <= position) {
            return;
        }

        // columnPropMap is 1-based.
        AbstractTableColumnProperty columnSetting = getColumnSetting(column + 1);

        // A missing main value is stored as an empty string in the entity itself, so later steps
        // always get a string.
        if (dataList.get(position).getValue(keyNValueMap.get(columnSetting.getFidMain())) == null) {
            dataList.get(position).setValue(keyNValueMap.get(columnSetting.getFidMain()), "");
        }
        int colorId = R.color.colorF;
        // Odd rows get the alternate background colour.
        if (position % 2 != 0) colorId = R.color.colorLGrey;
        convertView.setBackgroundColor(ContextCompat.getColor(WatchListItem.getInstance().getAppContext(), colorId));
        String subValue = null;

        Integer logicTypeSub = -1;
        // A sub label is used only when the column names a sub fid and is not type 8. Type-8
        // columns use a sub fid as a quantity prefix further down instead.
        if (columnSetting.getFidSub().length() != 0 && columnSetting.getLogicType() != 8) {
            subValue = StringEscapeUtils.unescapeHtml4((String) dataList.get(position).getValue(keyNValueMap.get(columnSetting.getFidSub())));

            // Sub fid 2001 gets an exchange suffix: exchCode when the subclass is named
            // SLWatchListViewController, otherwise stockExchange if present. Example: A with
            // stockExchange X shows A:X.
            if (columnSetting.getFidSub().equals("2001")) {
                if (dataList.get(position).getValue("exchCode") != null && getClass().getSimpleName().equals("SLWatchListViewController")){
                    subValue = subValue.concat(":" + dataList.get(position).getValue("exchCode"));
                }else if (dataList.get(position).getValue("stockExchange") != null){
                    subValue = subValue.concat(":" + dataList.get(position).getValue("stockExchange"));
                }

            }

            // A sub fid with no logic type stays at -1, which applies no formatting and gives the
            // sub label the default colour.
            Integer logicCode = logicCodeMap.get(columnSetting.getFidSub());
            logicTypeSub = logicCode != null ? logicCode : -1;
        }

        String value = StringEscapeUtils.unescapeHtml4((String) dataList.get(position).getValue(keyNValueMap.get(columnSetting.getFidMain())));

        // Main text gets two lines with an ellipsis while a sub label is shown. The arrow aligns
        // with the main text for a type-2 column, or with the sub text when only the sub fid is
        // type 2.
        if (columnSetting.getFidSub().length() != 0 && columnSetting.getLogicType() != 8) {
            convertView.getTextViewMain().setSingleLine(false);
            convertView.getTextViewMain().setMaxLines(2);
            convertView.getTextViewMain().setEllipsize(TextUtils.TruncateAt.END);
            convertView.getTextViewSub().setVisibility(View.VISIBLE);

            if (columnSetting.getLogicType() == 2 || logicTypeSub == 2) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) convertView.getUpDownArrow().getLayoutParams();

                if (columnSetting.getLogicType() == 2) {
                    params.addRule(RelativeLayout.ALIGN_BOTTOM, convertView.getTextViewMain().getId());
                    params.addRule(RelativeLayout.ALIGN_TOP, 0);
                } else {
                    params.addRule(RelativeLayout.ALIGN_TOP, convertView.getTextViewSub().getId());
                    params.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
                }

                convertView.getUpDownArrow().setLayoutParams(params);
                convertView.getUpDownArrow().setVisibility(View.VISIBLE);
            } else {
                convertView.getUpDownArrow().setVisibility(View.GONE);
            }
        } else {
            if (columnSetting.getLogicType() == 2) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) convertView.getUpDownArrow().getLayoutParams();

                params.addRule(RelativeLayout.ALIGN_BOTTOM, convertView.getTextViewMain().getId());
                params.addRule(RelativeLayout.ALIGN_TOP, 0);

                convertView.getUpDownArrow().setLayoutParams(params);
                convertView.getUpDownArrow().setVisibility(View.VISIBLE);
            } else {
                convertView.getUpDownArrow().setVisibility(View.GONE);
            }
            // Without a sub value the sub view is cleared and hidden, since a cached cell may have
            // shown one before.
            convertView.getTextViewSub().setText("");
            convertView.getTextViewSub().setVisibility(View.GONE);
            convertView.getTextViewMain().setSingleLine(false);
        }

        // Main value formatting by logic type: 2, 3, 4 and 7 choose a number style by fid; 5 uses
        // the quantity or volume style; 1, 6 and 9 use NoStyle; and 8 is formatted only for fids
        // 11401 and 11601.
        switch (columnSetting.getLogicType()) {
            case 2:
            case 3:
            case 4:
            case 7: {
                // Fid 12400 gets a percent sign unless it formats to --.
                if (columnSetting.getFidMain().equals("12400")) {
                    value = Utility.getInstance().formatNumber(value, Utility.NumberStyle.PriceOneStyle);
                    if (!"--".equals(value)) {
                        value = Utility.getInstance().appendPercent(value);
                    }
                } else if (columnSetting.getFidMain().equals("wac")) {
                    value = Utility.getInstance().formatNumber(value, Utility.NumberStyle.PriceFourStyle);
                } else if (columnSetting.getFidMain().equals("mktval")) {
                    value = Utility.getInstance().formatNumber(value, Utility.NumberStyle.MarketVal0w2Style);
                } else if (columnSetting.getFidMain().equals("estdfees") || columnSetting.getFidMain().equals("amt") ||
                        columnSetting.getFidMain().equals("profit") || columnSetting.getFidMain().equals("perprofit") ||
                        columnSetting.getFidMain().equals("netAmt") || columnSetting.getFidMain().equals("NET_AMT") ||
                        columnSetting.getFidMain().equals("12407") || columnSetting.getFidMain().equals("charge_rpl") ||
                        columnSetting.getFidMain().equals("proceed") || columnSetting.getFidMain().equals("charge") ||
                        columnSetting.getFidMain().equals("balpro") || columnSetting.getFidMain().equals("mv") ||
                        columnSetting.getFidMain().equals("percent") || columnSetting.getFidMain().equals("val_amt") || columnSetting.getFidMain().equals("credit") || columnSetting.getFidMain().equals("debit")
                        || columnSetting.getFidMain().equals("trust_sgd") || columnSetting.getFidMain().equals("buyGrossAmt") || columnSetting.getFidMain().equals("sellGrossAmt")
                        || columnSetting.getFidMain().equals("bwap") || columnSetting.getFidMain().equals("swap")) {

                    // A credit or debit that parses to zero shows as blank.
                    if(columnSetting.getFidMain().equals("credit")||columnSetting.getFidMain().equals("debit")) {
                        if((Utility.getInstance().parseAbbreviatedNumber(value))==0){
                            value = "";
                        }else {
                            value = Utility.getInstance().formatNumber(value, Utility.NumberStyle.Formatter0w04Style);
                        }
                    }
                    else  if(columnSetting.getFidMain().equals("buyGrossAmt") || columnSetting.getFidMain().equals("sellGrossAmt")
                        || columnSetting.getFidMain().equals("bwap") || columnSetting.getFidMain().equals("swap")) {
                        value = Utility.getInstance().formatNumber(value, Utility.NumberStyle.PriceFiveStyle);
                    }else
                    {
                        value = Utility.getInstance().formatNumber(value, Utility.NumberStyle.Formatter0w04Style);
                    }

                } else if (columnSetting.getFidMain().equals("3028")) {
                    value = Utility.getInstance().formatNumber(value, Utility.NumberStyle.PriceOneStyle);
                } else {
                    value = Utility.getInstance().formatNumber(value, Utility.NumberStyle.PriceStyle);
                }
                break;
            }
            case 5:
                if (columnSetting.getFidMain().equalsIgnoreCase("qty")) {
                    value = Utility.getInstance().formatNumber(value, Utility.NumberStyle.Quantity9w0Style);
                } else {
                    value = Utility.getInstance().formatNumber(value, Utility.NumberStyle.VolumeStyle);
                }
                break;
            case 6:
            case 9:
            case 1:
                value = Utility.getInstance().formatNumber(value, Utility.NumberStyle.NoStyle);
                break;
            case 8: {
                if (columnSetting.getFidMain().equals("11401") || columnSetting.getFidMain().equals("11601")) {
                    value = Utility.getInstance().formatNumber(value, Utility.NumberStyle.VolumeStyle);
                }
                break;
            }

            default:
                break;
        }

        // Sub value formatting mirrors the main switch, except that amount fids use Amount0w2Style
        // and the gross amount and wap fids have no case of their own.
        if (subValue != null) {
            switch (logicTypeSub) {
                case 2:
                case 3:
                case 4:
                case 7: {
                    if (columnSetting.getFidSub().equals("12400")) {
                        subValue = Utility.getInstance().formatNumber(subValue, Utility.NumberStyle.PriceOneStyle);
                        if (!"--".equals(subValue)) {
                            subValue = Utility.getInstance().appendPercent(subValue);
                        }
                    } else if (columnSetting.getFidSub().equals("wac")) {
                        subValue = Utility.getInstance().formatNumber(subValue, Utility.NumberStyle.PriceFourStyle);
                    } else if (columnSetting.getFidSub().equals("mktval")) {
                        subValue = Utility.getInstance().formatNumber(subValue, Utility.NumberStyle.MarketVal0w2Style);
                    } else if (columnSetting.getFidSub().equals("estdfees") || columnSetting.getFidSub().equals("amt") ||
                            columnSetting.getFidSub().equals("profit") || columnSetting.getFidSub().equals("perprofit") ||
                            columnSetting.getFidSub().equals("netAmt") || columnSetting.getFidSub().equals("NET_AMT") ||
                            columnSetting.getFidSub().equals("12407") || columnSetting.getFidSub().equals("charge_rpl") ||
                            columnSetting.getFidSub().equals("proceed") || columnSetting.getFidSub().equals("charge") ||
                            columnSetting.getFidSub().equals("balpro") || columnSetting.getFidSub().equals("mv") || columnSetting.getFidSub().equals("percent") ||
                            columnSetting.getFidSub().equals("val_amt") || columnSetting.getFidSub().equals("credit") || columnSetting.getFidSub().equals("debit")
                            || columnSetting.getFidSub().equals("trust_sgd")){

                        if(columnSetting.getFidSub().equals("credit")||columnSetting.getFidSub().equals("debit")) {
                            if((Utility.getInstance().parseAbbreviatedNumber(subValue))==0){
                                subValue="";
                            }else {
                                subValue = Utility.getInstance().formatNumber(subValue, Utility.NumberStyle.Amount0w2Style);
                            }
                        }else {
                            subValue = Utility.getInstance().formatNumber(subValue, Utility.NumberStyle.Amount0w2Style);
                        }

                    } else if (columnSetting.getFidSub().equals("3028")) {
                        subValue = Utility.getInstance().formatNumber(subValue, Utility.NumberStyle.PriceOneStyle);
                    } else {
                        subValue = Utility.getInstance().formatNumber(subValue, Utility.NumberStyle.PriceStyle);
                    }
                    break;
                }
                case 5:
                    if (columnSetting.getFidSub().equalsIgnoreCase("qty")) {
                        subValue = Utility.getInstance().formatNumber(subValue, Utility.NumberStyle.Quantity9w0Style);
                    } else {
                        subValue = Utility.getInstance().formatNumber(subValue, Utility.NumberStyle.VolumeStyle);
                    }
                    break;
                case 6:
                case 9:
                case 1:
                    subValue = Utility.getInstance().formatNumber(subValue, Utility.NumberStyle.NoStyle);
                    break;
                case 8:
                    if (columnSetting.getFidSub().equals("11401") || columnSetting.getFidSub().equals("11601")) {
                        subValue = Utility.getInstance().formatNumber(subValue, Utility.NumberStyle.VolumeStyle);
                    }
                    break;

                default:
                    break;
            }
        }

        // Only the row refreshes from parseData pass isFlashing; empty shown text means a first
        // bind, which never flashes.
        if (isFlashing) {  
            if (convertView.getTextViewMain().getText().length() > 0 ||
                    (subValue != null && convertView.getTextViewSub().getText().length() > 0
                            && convertView.getTextViewSub().getVisibility() == View.VISIBLE)) {

                if (convertView.getTextViewMain().getText().length() > 0) {
                    switch (columnSetting.getLogicType()) {
                        case 4:
                            checkFlashingFlag(convertView, convertView.getTextViewMain().getText().toString(), value, true);
                            break;
                        // Types 2 and 3 compare the new value with the formatted value under fid
                        // 3031, the same baseline the colour step uses, so the flash agrees with
                        // the colour. They flash only when the shown text actually changes.
                        // Example: 3031 at 10.00 and a new 9.90 give NeedRed.
                        case 2:
                        case 3:

                            if (!value.equals(convertView.getTextViewMain().getText().toString()))
                                checkFlashingFlag(convertView, Utility.getInstance().formatNumber((String) dataList.get(position).getValue(keyNValueMap.get("3031")), Utility.NumberStyle.PriceStyle),
                                        value, true);

                            break;

                        default:
                            checkFlashingFlag(convertView, convertView.getTextViewMain().getText().toString(), value, false);
                            break;
                    }
                }

                if (subValue != null && convertView.getTextViewSub().getText().length() > 0 && convertView.getTextViewSub().getVisibility() == View.VISIBLE) {
                    switch (logicTypeSub) {
                        case 4:
                            checkFlashingFlag(convertView, convertView.getTextViewSub().getText().toString(), subValue, true);
                            break;
                        case 2:
                        case 3:
                            if (!subValue.equals(convertView.getTextViewSub().getText().toString()))
                                checkFlashingFlag(convertView, Utility.getInstance().formatNumber((String) dataList.get(position).getValue(keyNValueMap.get("3031")), Utility.NumberStyle.PriceStyle),
                                        subValue, true);

                            break;
                        default:
                            checkFlashingFlag(convertView, convertView.getTextViewSub().getText().toString(), subValue, false);
                            break;
                    }
                }
            }
        }

        // Types 1 and 6 are left-aligned and auto-fit only for type 1 beyond the first column;
        // type 8 and the default case always auto-fit, and the default case is right-aligned.
        switch (columnSetting.getLogicType()) {
            case 1:
            case 6:
                convertView.getTextViewMain().setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                convertView.getTextViewSub().setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

                if (column > 0 && columnSetting.getLogicType() == 1) {
                    convertView.getTextViewMain().setAdjustSizeToFitWidth(true);
                    convertView.getTextViewSub().setAdjustSizeToFitWidth(true);
                } else {
                    convertView.getTextViewMain().setAdjustSizeToFitWidth(false);
                    convertView.getTextViewSub().setAdjustSizeToFitWidth(false);
                }
                break;

            case 9:
                // vol, mid, bs and sb are right-aligned; other type-9 fids are left-aligned and do
                // not auto-fit.
                if ((columnSetting.getLogicType() == 9) && (columnSetting.getFidMain().equals("vol") || columnSetting.getFidMain().equals("mid") || columnSetting.getFidMain().equals("bs") || columnSetting.getFidMain().equals("sb"))) {
                    convertView.getTextViewMain().setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                } else {
                    convertView.getTextViewMain().setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    convertView.getTextViewSub().setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                }

                if (column > 0 && columnSetting.getLogicType() == 1) {
                    convertView.getTextViewMain().setAdjustSizeToFitWidth(true);
                    convertView.getTextViewSub().setAdjustSizeToFitWidth(true);
                } else {
                    convertView.getTextViewMain().setAdjustSizeToFitWidth(false);
                    convertView.getTextViewSub().setAdjustSizeToFitWidth(false);
                }
                break;
            case 8:
                if (columnSetting.getFidMain().equals("11401") || columnSetting.getFidMain().equals("11601")) {
                    convertView.getTextViewMain().setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                }
                convertView.getTextViewMain().setAdjustSizeToFitWidth(true);
                convertView.getTextViewSub().setAdjustSizeToFitWidth(true);
                break;
            default:
                convertView.getTextViewMain().setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                convertView.getTextViewSub().setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                convertView.getTextViewMain().setAdjustSizeToFitWidth(true);
                convertView.getTextViewSub().setAdjustSizeToFitWidth(true);
                break;

        }

        // Type 8 for 11401 and 11601 shows (Q)V, where Q is the formatted sub value of the first
        // column with this main fid and a sub fid, and V is the value. A missing, dash or zero
        // quantity shows just --.
        if (columnSetting.getLogicType() == 8) {
            if (columnSetting.getFidMain().equals("11401") || columnSetting.getFidMain().equals("11601")) {
                String qty = null;
                for (AbstractTableColumnProperty column1 : columnList) {
                    if (column1.getFidMain().equals(columnSetting.getFidMain()) && column1.getFidSub().length() != 0) {
                        qty = StringEscapeUtils.unescapeHtml4((String) dataList.get(position).getValue(keyNValueMap.get(column1.getFidSub())));
                        qty = Utility.getInstance().formatNumber(qty, Utility.NumberStyle.VolumeStyle);
                        break;
                    }
                }

                if (qty == null) {
                    qty = "--";
                }

                if (qty.equals("--") || Utility.getInstance().parseAbbreviatedNumber(qty) == 0) {
                    convertView.getTextViewMain().setText("--");
                } else {
                    convertView.getTextViewMain().setText(String.format("(%s)%s",qty, value));
                }
            }
        }  else if (columnSetting.getFidMain().equals("bal_qty") || columnSetting.getFidMain().equals("val_price") || columnSetting.getFidMain().equals("val_amt")) {
            String cap;

            if (dataList.get(position).getValue(keyNValueMap.get(columnSetting.getFidMain())) != null) {
                cap = StringEscapeUtils.unescapeHtml4((String) dataList.get(position).getValue(keyNValueMap.get(columnSetting.getFidMain() + "_cap")));
            } else {
                cap = "";
            }

            if (cap.length() == 0) {
                convertView.getTextViewMain().setText(value);
            } else {
                convertView.getTextViewMain().setText(value + "(" + cap + ")");
            }
        } else if (columnSetting.getFidMain().equals("114") || columnSetting.getFidMain().equals("116")) {
            if (this instanceof BidAskViewController) {
                if(((BidAskViewController)this).getExchangeAccess().getReady()){
                    String orderQueue="";
                    if(columnSetting.getFidMain().equals("114")){
                        orderQueue = StringEscapeUtils.unescapeHtml4((String) dataList.get(position).getValue(keyNValueMap.get("144")));
                    }else if(columnSetting.getFidMain().equals("116")){
                        orderQueue = StringEscapeUtils.unescapeHtml4((String) dataList.get(position).getValue(keyNValueMap.get("145")));
                    }
                    orderQueue = Utility.getInstance().formatNumber(orderQueue, Utility.NumberStyle.VolumeStyle);
                    convertView.getTextViewMain().setText(value + " (" + orderQueue + ")");
                } else {
                    convertView.getTextViewMain().setText(value);
                }

            }
        } else {
            convertView.getTextViewMain().setText(value);
        }

        if (subValue != null) {
            if (logicTypeSub == 8) {
                if (columnSetting.getFidSub().equals("11401") || columnSetting.getFidSub().equals("11601")) {
                    String qty = null;
                    for (AbstractTableColumnProperty column1 : columnList) {
                        if (column1.getFidMain().equals(columnSetting.getFidSub()) && column1.getFidSub().length() != 0) {
                            qty = StringEscapeUtils.unescapeHtml4((String) dataList.get(position).getValue(keyNValueMap.get(column1.getFidSub())));
                            qty = Utility.getInstance().formatNumber(qty, Utility.NumberStyle.VolumeStyle);
                            break;
                        }
                    }

                    if (qty == null) {
                        qty = "--";
                    }

                    if (qty.equals("--") || Utility.getInstance().parseAbbreviatedNumber(qty) == 0) {
                        convertView.getTextViewSub().setText("--");
                    } else {
                        convertView.getTextViewSub().setText(String.format("(%s)%s", qty, subValue));
                    }
                }
            } else if (columnSetting.getFidSub().equals("bal_qty") || columnSetting.getFidSub().equals("val_price") || columnSetting.getFidSub().equals("val_amt")) {
                String cap;

                if (dataList.get(position).getValue(keyNValueMap.get(columnSetting.getFidSub())) != null) {
                    cap = StringEscapeUtils.unescapeHtml4((String) dataList.get(position).getValue(keyNValueMap.get(columnSetting.getFidSub() + "_cap")));
                } else {
                    cap = "";
                }

                if (cap.length() == 0) {
                    convertView.getTextViewSub().setText(subValue);
                } else {
                    convertView.getTextViewSub().setText(subValue + "(" + cap + ")");
                }
            } else if (columnSetting.getFidSub().equals("114") || columnSetting.getFidSub().equals("116")) {
                if (this instanceof BidAskViewController) {
                    if(((BidAskViewController)this).getExchangeAccess().getReady()){
                        String orderQueue="";
                        if(columnSetting.getFidSub().equals("114")){
                            orderQueue = StringEscapeUtils.unescapeHtml4((String) dataList.get(position).getValue(keyNValueMap.get("144")));
                        }else if(columnSetting.getFidSub().equals("116")){
                            orderQueue = StringEscapeUtils.unescapeHtml4((String) dataList.get(position).getValue(keyNValueMap.get("145")));
                        }
                        orderQueue = Utility.getInstance().formatNumber(orderQueue, Utility.NumberStyle.VolumeStyle);
                        convertView.getTextViewSub().setText(subValue + " (" + orderQueue + ")");
                    } else {
                        convertView.getTextViewSub().setText(subValue);
                    }
                }
            } else {
                convertView.getTextViewSub().setText(subValue);
            }
        }

        // A cell with a sub label uses the main-fid style whatever its logic type.
        if (subValue != null) {
            convertView.getTextViewMain().setTextAppearance(WatchListItem.getInstance().getAppContext(), R.style.ThemeTypeTableMainFidNoColor);
        } else {
            switch (columnSetting.getLogicType()) {
                case 2:
                case 4:
                case 3:
                    convertView.getTextViewMain().setTextAppearance(WatchListItem.getInstance().getAppContext(), R.style.ThemeTypeTableUpDownNoColor);
                    break;

                case 9:
                    if (columnSetting.getFidMain().equals("vol") || columnSetting.getFidMain().equals("mid") || columnSetting.getFidMain().equals("bs") || columnSetting.getFidMain().equals("sb")) {
                        convertView.getTextViewMain().setTextAppearance(WatchListItem.getInstance().getAppContext(), R.style.ThemeTypeTableNormalNoColor);
                    } else {
                        convertView.getTextViewMain().setTextAppearance(WatchListItem.getInstance().getAppContext(), R.style.ThemeTypeTableNormalDark);
                    }
                    break;
                default:
                    convertView.getTextViewMain().setTextAppearance(WatchListItem.getInstance().getAppContext(), R.style.ThemeTypeTableNormalNoColor);
                    break;
            }
        }

        convertView.getTextViewSub().setTextAppearance(WatchListItem.getInstance().getAppContext(), R.style.ThemeTypeTableSubFidNoColor);
        // previousClosePrice starts at 0, so type 4 is coloured by sign: above 0 up, below 0 down,
        // exactly 0 unchanged.
        double previousClosePrice = 0f;

        switch (columnSetting.getLogicType()) {
            // Types 2 and 3 load the fid 3031 value as the baseline and then fall through to type
            // 4. A missing baseline is written back into the entity as an empty string. Example:
            // baseline 10.00 and value 10.20 colour up.
            case 2:
            case 3:
                if (dataList.get(position).getValue(keyNValueMap.get("3031")) == null) {
                    dataList.get(position).setValue(keyNValueMap.get("3031"), "");
                }

                previousClosePrice = Utility.getInstance().parseAbbreviatedNumber((String) dataList.get(position).getValue(keyNValueMap.get("3031")));

            case 4: {
                double value1 = Utility.getInstance().parseAbbreviatedNumber((String) dataList.get(position).getValue(keyNValueMap.get(columnSetting.getFidMain())));

                if (value1 > previousClosePrice) {
                    setColor(convertView, getResources().getColor(R.color.colorUp));
                } else if (value1 < previousClosePrice) {
                    setColor(convertView, getResources().getColor(R.color.colorDown));
                } else {
                    setColor(convertView, getResources().getColor(R.color.colorUnchanged));
                }
                break;
            }
            // For type 6, ba, 12508 and dueDate take the Integer stored under the entity's
            // unmapped color key. Buy and sell words, including the translated T_BUY and T_SELL,
            // give the up and down colours.
            case 6: {
                if (columnSetting.getFidMain().equals("ba") || columnSetting.getFidMain().equals("12508") || columnSetting.getFidMain().equals("dueDate")) {
                    setColor(convertView, (Integer) dataList.get(position).getValue("color"));
                } else if (columnSetting.getFidMain().equals("OOD_11")) {
                    setColor(convertView, getResources().getColor(R.color.colorUnchanged));
                } else if (columnSetting.getFidMain().equals("OOD_6") || columnSetting.getFidMain().toUpperCase().equals("ACTION") || columnSetting.getFidMain().toUpperCase().equals("BUY") || columnSetting.getFidMain().toUpperCase().equals("SELL")) {
                    if (((String) dataList.get(position).getValue(keyNValueMap.get(columnSetting.getFidMain()))).equalsIgnoreCase("Buy") || ((String) dataList.get(position).getValue(keyNValueMap.get(columnSetting.getFidMain()))).equalsIgnoreCase("Bought") || ((String) dataList.get(position).getValue(keyNValueMap.get(columnSetting.getFidMain()))).equalsIgnoreCase("B") || ((String) dataList.get(position).getValue(keyNValueMap.get(columnSetting.getFidMain()))).equalsIgnoreCase(LanguageManager.getInstance().translate("T_BUY"))) {
                        setColor(convertView, getResources().getColor(R.color.colorUp));
                    } else if (((String) dataList.get(position).getValue(keyNValueMap.get(columnSetting.getFidMain()))).equalsIgnoreCase("Sell") || ((String) dataList.get(position).getValue(keyNValueMap.get(columnSetting.getFidMain()))).equalsIgnoreCase("Sold") || ((String) dataList.get(position).getValue(keyNValueMap.get(columnSetting.getFidMain()))).equalsIgnoreCase("S") || ((String) dataList.get(position).getValue(keyNValueMap.get(columnSetting.getFidMain()))).equalsIgnoreCase("Short Sell") || ((String) dataList.get(position).getValue(keyNValueMap.get(columnSetting.getFidMain()))).equalsIgnoreCase("SS") || ((String) dataList.get(position).getValue(keyNValueMap.get(columnSetting.getFidMain()))).equalsIgnoreCase(LanguageManager.getInstance().translate("T_SELL"))) {
                        setColor(convertView, getResources().getColor(R.color.colorDown));
                    } else {
                        setColor(convertView, getResources().getColor(R.color.colorG));
                    }
                }
                break;
            }
            case 1:
            case 5:
            case 7: { 

                // Among types 1, 5 and 7, only cust_bal is coloured by sign.
                if (columnSetting.getFidMain().equals("cust_bal")) {
                    if (Utility.getInstance().parseAbbreviatedNumber(value) < 0) {
                        setColor(convertView, getResources().getColor(R.color.colorDown));
                    } else {
                        setColor(convertView, getResources().getColor(R.color.colorG));
                    }
                } else {
                    setColor(convertView, getResources().getColor(R.color.colorG));
                }
                break;
            }
            case 8: {

                // The type-8 colour follows the sign of the raw, unformatted quantity.
                if (columnSetting.getFidMain().equals("11401") || columnSetting.getFidMain().equals("11601")) {
                    String qty = null;

                    for (AbstractTableColumnProperty column1 : columnList) {
                        if (column1.getFidMain().equals(columnSetting.getFidMain()) && column1.getFidSub().length() != 0) {
                            qty = StringEscapeUtils.unescapeHtml4((String) dataList.get(position).getValue(keyNValueMap.get(column1.getFidSub())));
                            break;
                        }
                    }

                    if (qty == null) {
                        qty = "--";
                    }

                    if (Utility.getInstance().parseAbbreviatedNumber(qty) > 0)
                        setColor(convertView, getResources().getColor(R.color.colorUp));
                    else if (Utility.getInstance().parseAbbreviatedNumber(qty) < 0)
                        setColor(convertView, getResources().getColor(R.color.colorDown));
                    else
                        setColor(convertView, getResources().getColor(R.color.colorUnchanged));
                }
                break;
            }

            default:
                break;
        }

        // Reset so that the sub label compares against its own baseline.
        previousClosePrice = 0f;

        // Sub colours mirror the main ones, keyed by logicTypeSub. Here the translated buy and
        // sell words and the BUY and SELL fids are not matched, and -1 falls to the default
        // color9.
        switch (logicTypeSub) {
            case 2:
            case 3:
                if (dataList.get(position).getValue(keyNValueMap.get("3031")) == null) {
                    dataList.get(position).setValue(keyNValueMap.get("3031"), "");
                }

                previousClosePrice = Utility.getInstance().parseAbbreviatedNumber((String) dataList.get(position).getValue(keyNValueMap.get("3031")));
            case 4: {
                double value1 = Utility.getInstance().parseAbbreviatedNumber((String) dataList.get(position).getValue(keyNValueMap.get(columnSetting.getFidSub())));

                if (value1 > previousClosePrice) {
                    setSubLabelColor(convertView, getResources().getColor(R.color.colorUp));
                } else if (value1 < previousClosePrice) {
                    setSubLabelColor(convertView, getResources().getColor(R.color.colorDown));
                } else {
                    setSubLabelColor(convertView, getResources().getColor(R.color.colorUnchanged));
                }
                break;
            }
            case 6:
                if (columnSetting.getFidSub().equals("ba") || columnSetting.getFidSub().equals("12508") || columnSetting.getFidSub().equals("dueDate")) {
                    setSubLabelColor(convertView, (Integer) dataList.get(position).getValue("color"));
                } else if (columnSetting.getFidSub().equals("OOD_11")) {
                    setSubLabelColor(convertView, getResources().getColor(R.color.colorUnchanged));
                } else if (columnSetting.getFidSub().equals("OOD_6") || columnSetting.getFidSub().toUpperCase().equals("ACTION")) {
                    if (((String) dataList.get(position).getValue(keyNValueMap.get(columnSetting.getFidSub()))).equalsIgnoreCase("Buy") || ((String) dataList.get(position).getValue(keyNValueMap.get(columnSetting.getFidSub()))).equalsIgnoreCase("Bought") ||  ((String) dataList.get(position).getValue(keyNValueMap.get(columnSetting.getFidSub()))).equalsIgnoreCase("B")) {
                        setSubLabelColor(convertView, getResources().getColor(R.color.colorUp));
                    } else if (((String) dataList.get(position).getValue(keyNValueMap.get(columnSetting.getFidSub()))).equalsIgnoreCase("Sell") || ((String) dataList.get(position).getValue(keyNValueMap.get(columnSetting.getFidSub()))).equalsIgnoreCase("Sold") ||  ((String) dataList.get(position).getValue(keyNValueMap.get(columnSetting.getFidSub()))).equalsIgnoreCase("S") || ((String) dataList.get(position).getValue(keyNValueMap.get(columnSetting.getFidSub()))).equalsIgnoreCase("Short Sell") || ((String) dataList.get(position).getValue(keyNValueMap.get(columnSetting.getFidSub()))).equalsIgnoreCase("SS")) {
                        setSubLabelColor(convertView, getResources().getColor(R.color.colorDown));
                    } else {
                        setSubLabelColor(convertView, getResources().getColor(R.color.colorG));
                    }
                }
                break;
            case 1:
            case 5:
            case 7: {

                if (columnSetting.getFidSub().equals("cust_bal")) {
                    if (Utility.getInstance().parseAbbreviatedNumber(subValue) < 0) {
                        setSubLabelColor(convertView, getResources().getColor(R.color.colorDown));
                    } else {
                        setSubLabelColor(convertView, getResources().getColor(R.color.colorG));
                    }
                } else {
                    setSubLabelColor(convertView, getResources().getColor(R.color.colorG));
                }
                break;
            }
            case 8: {

                if (columnSetting.getFidSub().equals("11401") || columnSetting.getFidSub().equals("11601")) {
                    String qty = null;

                    for (AbstractTableColumnProperty column1 : columnList) {
                        if (column1.getFidMain().equals(columnSetting.getFidSub()) && column1.getFidSub().length() != 0) {
                            qty = StringEscapeUtils.unescapeHtml4((String) dataList.get(position).getValue(keyNValueMap.get(column1.getFidSub())));
                            break;
                        }
                    }

                    if (qty == null) {
                        qty = "--";
                    }

                    if (Utility.getInstance().parseAbbreviatedNumber(qty) > 0)
                        setSubLabelColor(convertView, getResources().getColor(R.color.colorUp));
                    else if (Utility.getInstance().parseAbbreviatedNumber(qty) < 0)
                        setSubLabelColor(convertView, getResources().getColor(R.color.colorDown));
                    else
                        setSubLabelColor(convertView, getResources().getColor(R.color.colorUnchanged));
                }
                break;
            }
            default:
                setSubLabelColor(convertView, getResources().getColor(R.color.color9));
                break;
        }

        // The arrow image comes from fid 12415: 1 is up, 2 is down, and anything else or
        // unparsable shows none. It is set only when the layout step above made the arrow visible.
        if (convertView.getUpDownArrow().getVisibility() == View.VISIBLE) {
            double changeFlag = 0;
            String changeFlagValue = (String) dataList.get(position).getValue(keyNValueMap.get("12415"));
            try {
                if (changeFlagValue != null) changeFlag = Double.parseDouble(changeFlagValue);
            } catch (NumberFormatException ignored) {
            }
            if (changeFlag == 2) {
                convertView.getUpDownArrow().setImageDrawable(getResources().getDrawable(R.drawable.arrow_red_down));

            } else if (changeFlag == 1) {
                convertView.getUpDownArrow().setImageDrawable(getResources().getDrawable(R.drawable.arrow_green_up));
            } else {
                convertView.getUpDownArrow().setImageDrawable(null);
            }
        }

        // A rule is looked up for the main fid first, then the sub fid. Either way, the formatted
        // main value is matched by searching for it in quotes in the array's JSON text. Example:
        // with the array ["BUY","SELL"] and main value SELL, the rule matches. A match can
        // recolour the text and sends taps to tapOnCell.
        if (touchableList.length() != 0){
            try {
                boolean isItFound = false;
                int color = -1;
                if ((touchableList.has(columnSetting.getFidMain()) || touchableList.has(columnSetting.getFidSub()))) {
                    JSONArray jsonArray;
                    if (touchableList.has(columnSetting.getFidMain())) {
                        color = touchableList.getJSONObject(columnSetting.getFidMain()).has("color") ? touchableList.getJSONObject(columnSetting.getFidMain()).getInt("color") : -1;
                        jsonArray = touchableList.getJSONObject(columnSetting.getFidMain()).getJSONArray("value");
                    }else{
                        color = touchableList.getJSONObject(columnSetting.getFidSub()).has("color") ? touchableList.getJSONObject(columnSetting.getFidSub()).getInt("color") : -1;
                        jsonArray = touchableList.getJSONObject(columnSetting.getFidSub()).getJSONArray("value");
                    }
                    if (jsonArray.length() == 0 || jsonArray.toString().contains("\"" + value + "\"")) {
                        if (color != -1) {
                            setColor(convertView, color);
                        }
                        isItFound = true;
                        if (touchableList.has(columnSetting.getFidMain())) {
                            convertView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    TableCell obj = (TableCell) v;
                                    int position = obj.textColorSubCopy - 1;
                                    AbstractTableColumnProperty columnSetting = getColumnSetting(obj.textColorCopy);
                                    tapOnCell(position, columnSetting.getFidMain());
                                }
                            });
                        } else {
                            convertView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    TableCell obj = (TableCell) v;
                                    int position = obj.textColorSubCopy - 1;
                                    AbstractTableColumnProperty columnSetting = getColumnSetting(obj.textColorCopy);
                                    tapOnCell(position, columnSetting.getFidSub());
                                }
                            });
                        }
                    }
                }
                // An unmatched cell gets the row-select listener again, replacing any tap listener
                // from an earlier bind. A malformed rule throws a JSONException that is swallowed,
                // which leaves the cell with whatever listener it had.
                if (!isItFound){
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TableCell obj = (TableCell)v;
                            int position = obj.textColorSubCopy - 1;
                            selectRow(position);
                        }
                    });
                }
            } catch (JSONException ignore) {

            }
        }
    }

    /**
     * Refreshes only the cells already created for this row. index is 0-based, while cellMap keys
     * are 1-based.
     */
    protected void updateCellsForRow(Integer index, Boolean isFlashing) {

        for (int i = 0; i < numberOfColumn; i++) {
            TableCell cell = cellMap.get(Pair.create(i + 1, index + 1));
            if (cell == null) continue;
            updateCell(cell, i, index, isFlashing);
        }
    }

    /**
     * Binds one header cell; column is 0-based, and the tag holds the 1-based column that the sort
     * listener passes to performSortingAtColumn.
     */
    protected void updateHeader(HeaderItemView headerItemView, int column) {
        headerItemView.setTag(column + 1);
        AbstractTableColumnProperty columnSetting = getColumnSetting(column + 1);

        // For a BidAskViewController on view 1000_2, the translated order-queue text is added to
        // or removed from the 114 and 116 headers as exchange access becomes ready or not ready.
        // The change is written into the shared column setting, and the contains checks keep it
        // from being added twice.
        if ((this instanceof BidAskViewController) && (columnSetting.getFidMain().equalsIgnoreCase("116") || columnSetting.getFidMain().equalsIgnoreCase("114")) && ((columnSetting.getViewID().equalsIgnoreCase("1000_2")))) {
            if (((BidAskViewController) this).getExchangeAccess() != null && ((BidAskViewController) this).getExchangeAccess().getReady()){
                if (!columnSetting.getHeaderName().contains(LanguageManager.getInstance().translate("MD_ORDER_QUEUE_HEADER")))
                    columnSetting.setHeaderName(columnSetting.getHeaderName() + LanguageManager.getInstance().translate("MD_ORDER_QUEUE_HEADER"));
            }else{
                if (columnSetting.getHeaderName().contains(LanguageManager.getInstance().translate("MD_ORDER_QUEUE_HEADER")))
                    columnSetting.setHeaderName(columnSetting.getHeaderName().replace(LanguageManager.getInstance().translate("MD_ORDER_QUEUE_HEADER"),""));
            }
        }

        if (columnSetting.getHeaderNameDetail() == null) {
            headerItemView.titleText.setText(columnSetting.getHeaderName());
        } else {
            headerItemView.titleText.setText(String.format("%s\n%s",columnSetting.getHeaderName(), columnSetting.getHeaderNameDetail()));
        }

        // The last column has no divider.
        if (column == numberOfColumn - 1) {
            headerItemView.dividerView.setVisibility(View.INVISIBLE);
        } else {
            headerItemView.dividerView.setVisibility(View.VISIBLE);
        }

        // Title placement and arrow are reset first because header views are reused; the sort
        // branch below sets them again for the sorted column.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) headerItemView.titleText.getLayoutParams();
        params.addRule(RelativeLayout.RIGHT_OF, 0);
        params.setMargins(0, 0, 0, 0);
        headerItemView.titleText.setLayoutParams(params);

        headerItemView.drawableView.setImageDrawable(null);

        if (isSortable) {
            headerItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Sorting runs on the worker handler, and performSortingAtColumn posts the
                    // reload back to the main handler.
                    WatchListItem.getWorkerHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            performSortingAtColumn((Integer) v.getTag(), null);
                        }
                    });
                }
            });

            headerItemView.drawableView.setScaleType(ImageView.ScaleType.CENTER);
            // Only the sorted column shows an arrow: down when descending, up when ascending, and
            // none at -1 or 2.
            if (sortingType != 2 && sortingType != -1 && sortingColumn == (column + 1)) {
                params = (RelativeLayout.LayoutParams) headerItemView.titleText.getLayoutParams();
                params.addRule(RelativeLayout.RIGHT_OF, headerItemView.drawableView.getId());
                params.setMargins(getResources().getDimensionPixelSize(R.dimen.table_cellMargin), 0, 0, 0);
                headerItemView.titleText.setLayoutParams(params);

                if (sortingType == 1) {
                    headerItemView.drawableView.setImageDrawable(getResources().getDrawable(R.drawable.sort_arrow_down));
                } else {
                    headerItemView.drawableView.setImageDrawable(getResources().getDrawable(R.drawable.sort_arrow_up));
                }
            }
        } else {
            // A header rebound after a switch to Toggle drops the sort listener it was given and takes no taps.
            headerItemView.setOnClickListener(null);
            headerItemView.setClickable(false);
            if (Integer.valueOf(columnSetting.getSelectOrder()) != 0) {
                headerItemView.drawableView.setImageDrawable(null);
            }
        }

        switch (columnSetting.getLogicType()) {
            case 1:
            case 6:
                headerItemView.titleText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                break;
            default:
                headerItemView.titleText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        }
    }

    /**
     * Cycles a column through ascending, descending and back to record-ID order; an empty list is
     * left alone. Example: a first tap on column 3 sets sortingType to 0, a second tap to 1, and a
     * third to 2, which calls resetSort and returns it to -1. Tapping a different column starts
     * again at ascending, since sortingType restarts at -1 before the increment.
     */
    public void performSortingAtColumn(Integer column) {
        if (dataList.size() == 0) {
            return;
        }

        if (!sortingColumn.equals(column)) {
            sortingType = -1;
        }

        sortingColumn = column;
        sortingType += 1;

        if (sortingType == 2) {
            resetSort();
            return;
        }

        AbstractTableColumnProperty columnSetting = getColumnSetting(sortingColumn);
        // Logic types 1 and 6 sort as text or dates; every other type sorts numerically.
        boolean isNumericType = !(columnSetting.getLogicType() == 1 || columnSetting.getLogicType() == 6);
        doSorting(columnSetting.getFidMain(), isNumericType);

        WatchListItem.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                reloadTable();
            }
        });
    }
}
