/*
 * Fills a grid of cells from a list of bid/ask queue entries, turning the list's column-by-column
 * order into the grid's row-by-row cell positions. The caller must set numOfCol and numOfRow
 * before the grid draws, because getCount and getConvertedIndex both depend on them. Entries with
 * no quantity are level headers, shown as a price or as a level according to
 * levelHeaderDisplayType. Tapping a header flips that mode, redraws this grid and tells the
 * listener, so a paired grid can follow. setData swaps the list on the main handler under
 * reload_lock, the same lock that reloadData takes.
 */
package com.gartador.stocktrader.ui.isl.main.info;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gartador.stocktrader.ui.entity.BidAskQueue;

import app.core.WatchListItem;
import app.core.Utility;

import java.util.List;

import sg.com.utrade.androidapp.R;

public class DIBidAskQueueAdapter extends ArrayAdapter<BidAskQueue> {
    /**
     * Selects what header cells show: the formatted price or the level text.
     */
    public enum BidAskQueueLevelDisplayType {
        BidAskQueueLevelDisplayPrice,
        BidAskQueueLevelDisplayLevel
    }

    /**
     * Called after a header tap with the new mode; the view controller uses it to copy the mode
     * onto the opposite grid's adapter.
     */
    public interface LevelHeaderTogglingListener {
        void toggleLevelHeader(BidAskQueueLevelDisplayType type);
    }

    private List<BidAskQueue> dataList;
    private boolean isBidGrid;
    /**
     * Must be positive before the first draw, since getConvertedIndex divides by numOfCol; the
     * view controller sets both values in reloadGrid.
     */
    public int numOfCol;
    public int numOfRow;

    /**
     * Public so the paired grid's listener can set it directly before calling reloadData.
     */
    public BidAskQueueLevelDisplayType levelHeaderDisplayType;
    private View.OnClickListener levelHeaderOnClickListener;

    private final Object reload_lock = new Object();
    private LevelHeaderTogglingListener levelHeaderTogglingListener;

    private class ViewHolder {
        private TextView textView;
    }

    public DIBidAskQueueAdapter(Context context, int resource, List<BidAskQueue> objects, boolean isBid, LevelHeaderTogglingListener listener) {
        // No list is handed to the base class; the entries live only in dataList, which getCount
        // and getView read.
        super(context, resource);
        this.dataList = objects;
        this.isBidGrid = isBid;
        this.levelHeaderDisplayType = BidAskQueueLevelDisplayType.BidAskQueueLevelDisplayPrice;
        levelHeaderTogglingListener = listener;

        // A single listener instance is shared by every header cell of this grid.
        levelHeaderOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                if(levelHeaderDisplayType == BidAskQueueLevelDisplayType.BidAskQueueLevelDisplayLevel) {
                    levelHeaderDisplayType = BidAskQueueLevelDisplayType.BidAskQueueLevelDisplayPrice;
                }
                else {
                    levelHeaderDisplayType = BidAskQueueLevelDisplayType.BidAskQueueLevelDisplayLevel;
                }

                // This grid is redrawn before the partner is notified, so both end up showing the
                // same mode.
                reloadData();
                levelHeaderTogglingListener.toggleLevelHeader(levelHeaderDisplayType);
            }
        };
    }

    // Grid is filled row by row, but the data is laid out column by column
    private int getConvertedIndex(int index) {
        // Example with numOfCol 4 and numOfRow 10: position 5 is grid row 1, column 1, giving 5 /
        // 4 + (5 % 4) * 10 = 1 + 10 = 11, which is the second entry of data column 1.
        return index / numOfCol + (index % numOfCol) * numOfRow;
    }

    @Override
    public int getCount() {
        // Returning zero lets the grid show its empty view instead of a full page of blank cells.
        if (dataList.size() == 0) {
            return 0;
        }
        // Always the full grid, for example 4 * 10 = 40 cells, even when the list is shorter;
        // getView blanks the surplus cells.
        return numOfCol * numOfRow;
    }

    @NonNull @Override
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View view = convertView;
        // Inflates only when there is no recycled view, caching the label in a ViewHolder stored
        // as the view's tag.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.view_bidaskqueue_cell, parent, false);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.textView = (TextView) view.findViewById(R.id.bidaskqueue_cell_label);
            view.setTag(viewHolder);
        }
        ViewHolder holder = (ViewHolder) view.getTag();

        int r = getConvertedIndex(position);
        // Positions past the list end are cleared completely, because a recycled view may still
        // carry text, a colour or a header click from earlier use.
        if (r >= dataList.size()) {
            holder.textView.setText("");
            holder.textView.setBackgroundResource(R.color.transparent);
            holder.textView.setOnClickListener(null);
        }
        else {
            BidAskQueue bidAskQueue = dataList.get(r);
            // A null quantity marks a level header row rather than a volume cell.
            if (bidAskQueue.getQuantity() == null) {
                switch (levelHeaderDisplayType) {
                    case BidAskQueueLevelDisplayLevel:
                        // Shows the level with the letter s appended.
                        holder.textView.setText(String.format("%ss", bidAskQueue.getLevel()));
                        break;
                    case BidAskQueueLevelDisplayPrice:
                        holder.textView.setText(Utility.getInstance().formatNumber(bidAskQueue.getPrice(), Utility.NumberStyle.PriceStyle));
                        break;
                }

                holder.textView.setTextAppearance(getContext(), R.style.ThemeTypeTableHeaderNoColor);
                // Header text takes the bid or ask colour, depending on which side this adapter
                // was built for.
                holder.textView.setTextColor(getContext().getResources().getColor(this.isBidGrid ? R.color.bidColor : R.color.askColor));
                holder.textView.setOnClickListener(levelHeaderOnClickListener);
            }
            else {
                holder.textView.setText(Utility.getInstance().formatNumber(bidAskQueue.getQuantity(), Utility.NumberStyle.VolumeStyle));
                holder.textView.setTextAppearance(getContext(), R.style.ThemeTypeTableMainFid);
                // Clears any header click listener that a recycled view might still hold.
                holder.textView.setOnClickListener(null);
            }

            // The background colour is looked up by level in the shared depth-colour map as a hex
            // string without the leading '#'. Color.parseColor throws IllegalArgumentException if
            // the combined string is not a valid colour.
            String bgColor = (String) WatchListItem.getInstance().getDepthColors().get(bidAskQueue.getLevel());
            if (bgColor != null && bgColor.length() > 0) {
                holder.textView.setBackgroundColor(Color.parseColor("#" + bgColor));
            }
            else {
                holder.textView.setBackgroundResource(R.color.transparent);
            }
        }

        return view;
    }

    /**
     * Taking the lock keeps this refresh from interleaving with the list swap in setData.
     */
    public void reloadData() {
        synchronized (reload_lock) {
            notifyDataSetChanged();
        }
    }

    /**
     * The swap runs later on the main thread rather than during this call, so the list and its
     * notification change together on the UI thread.
     */
    public void setData(final List<BidAskQueue> data) {
        WatchListItem.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                synchronized (reload_lock) {
                    dataList = data;
                    notifyDataSetChanged();
                }
            }
        });
    }
}
