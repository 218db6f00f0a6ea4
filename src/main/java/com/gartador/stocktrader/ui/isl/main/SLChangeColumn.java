/*
 * Lets the user reorder a list of column entries by dragging a row's handle or by tapping a row's
 * top button. A subclass supplies the entries through setDataList inside setData, and the button
 * handlers inside setListeners. onCreateView then fills adapterList with positions into dataList
 * and binds it to a DragSortListView. Both reorder paths change dataList in place and then redraw,
 * so adapterList keeps its 0..n-1 contents and each row shows whatever entry now sits at its
 * index.
 */
package com.gartador.stocktrader.ui.isl.main;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.gartador.stocktrader.ui.utils.PopupSpinner;
import com.gartador.stocktrader.user.SLEnvironment;

import app.ui.table.BaseFragment;
import app.core.WatchListItem;

import java.util.ArrayList;
import java.util.List;

import sg.com.utrade.androidapp.R;

public abstract class SLChangeColumn extends BaseFragment {

    private PopupSpinner popoverOption;

    /**
     * The entries being reordered. The reference from setDataList is kept as given and edited in
     * place, so the subclass's own list holds the new order.
     */
    private List<Object> dataList;
    private List<Object> dataListPortrait, dataListLandscape;

    private List<Integer> columnSizeList, columnSizeListPortrait, columnSizeListLandscape;

    private View.OnClickListener listenerCancel, listenerSave, listenerDefault;

    /**
     * Row positions mapped to dataList indices. The drop, top-button and row-drawing code all
     * treat a negative entry as a section boundary, but updateAdapterList only ever adds
     * 0..size-1.
     */
    private List<Integer> adapterList;
    private DataAdapter adapter;

    /**
     * Maps the dragged and target rows to dataList indices, then moves the entry between them.
     */
    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {

        @Override
        public void drop(int from, int to) {
            if (to == from) {
                return;
            }
            Integer itemFrom = adapterList.get(from), itemTo = adapterList.get(to);

            // When the target row is a boundary, the entry lands on the row just past it in the
            // direction of the drag, so it joins the section beyond.
            if (itemTo < 0) {
                itemTo = (from < to) ? adapterList.get(to + 1) : adapterList.get(to - 1);
            }

            // Removing before inserting shifts the later items down: with [A,B,C,D], from 0 and to
            // 2 give [B,C,D] and then [B,C,A,D].
            Object item = dataList.remove(itemFrom.intValue());
            dataList.add(itemTo.intValue(), item);

            adapter.notifyDataSetChanged();
        }
    };

    public SLChangeColumn() {
        super();

        TAG = "Change Column";
        // setListeners runs from the constructor, so the subclass's Cancel and Save listeners
        // exist before onCreateView attaches them to the buttons.
        setListeners();

        dataListLandscape = dataListPortrait = null;
    }

    /**
     * Rebuilds the identity mapping, one entry per item in dataList, so the list shows every entry
     * in its current order.
     */
    private void updateAdapterList() {
        adapterList.clear();
        for (int i = 0; i < dataList.size(); ++i) {
            adapterList.add(i);
        }
    }

    public List<Object> getDataList(boolean isLandscape) {
        return dataList;
    }

    public boolean isLandscapeSet() {
        // True only when a popover has been set and its selected option is not the first one.
        return popoverOption != null && popoverOption.getSelectedIndex() != 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        layoutID = R.layout.fragment_changecolumn;
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Consume clicks on the root view
        rootView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }

        });

        Button buttonCancel = (Button)rootView.findViewById(R.id.changecolumn_button_cancel);
        Button buttonSave = (Button)rootView.findViewById(R.id.changecolumn_button_save);

        buttonCancel.setOnClickListener(listenerCancel);
        buttonSave.setOnClickListener(listenerSave);

        // The subclass must fill dataList here, because updateAdapterList below reads its size.
        setData(isLandscape);


        DragSortListView listView = (DragSortListView)rootView.findViewById(R.id.changecolumn_listview);
        listView.setDivider(null);

        adapterList = new ArrayList<Integer>();
        updateAdapterList();

        adapter = new DataAdapter(WatchListItem.getInstance().getAppContext(),
                R.layout.view_changecolumn, adapterList);
        listView.setAdapter(adapter);

        listView.setDropListener(dropListener);
        // The controller both draws the floating row and receives the list's touches. Drags start
        // only from the drag handle and removal is off, so rows can move but never disappear.
        DragSortController listViewFloater = new DragSortController(listView);
        listViewFloater.setDragHandleId(R.id.view_changecolumn_drag);
        listViewFloater.setRemoveEnabled(false);

        listView.setFloatViewManager(listViewFloater);
        listView.setOnTouchListener(listViewFloater);


        return rootView;
    }

    public void refreshTable() {
        adapter.notifyDataSetChanged();
    }

    public void setColumnSizeList(List<Integer> columnSizeList, boolean isLandscape) {
        this.columnSizeList = columnSizeList;
    }

    public void setDataList(List<Object> dataList, boolean isLandscape) {
        this.dataList = dataList;
    }

    public void setListenerCancel(View.OnClickListener listenerCancel) {
        this.listenerCancel = listenerCancel;
    }

    public void setListenerDefault(View.OnClickListener listenerDefault) {
        this.listenerDefault = listenerDefault;
    }

    public void setListenerSave(View.OnClickListener listenerSave) {
        this.listenerSave = listenerSave;
    }

    public abstract void setData(Boolean isLandscape);
    public abstract void setListeners();

    private class DataAdapter extends ArrayAdapter<Integer> {
        private class ViewHolder {
            public LinearLayout buttonTop;
            public TextView textView;

            public ImageView divider, buttonDrag, bg;
        }

        /**
         * Moves the tapped entry to the first row of its section. It removes the entry, walks
         * position back until row 0 or a row just after a boundary, then reinserts the entry at
         * that row's index. With no boundaries, tapping row 3 of [A,B,C,D] walks back to 0 and
         * gives [D,A,B,C].
         */
        View.OnClickListener listenerTop = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (Integer) v.getTag();

                Object obj = dataList.remove(adapterList.get(position).intValue());

                while (position > 0) {
                    if (adapterList.get(position - 1) < 0) {
                        break;
                    } else {
                        --position;
                    }
                }

                dataList.add(adapterList.get(position).intValue(), obj);

                adapter.notifyDataSetChanged();
            }
        };

        public DataAdapter(Context context, Integer resourceId, List<Integer> items) {
            super(context, resourceId.intValue(), items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            // Inflates the row and caches its child views in a ViewHolder on the first use only;
            // recycled rows reuse that holder.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) WatchListItem.getInstance().getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                convertView = inflater.inflate(R.layout.view_changecolumn, parent, false);

                holder = new ViewHolder();
                holder.textView = (TextView)convertView.findViewById(R.id.view_changecolumn_text);
                holder.buttonTop = (LinearLayout)convertView.findViewById(R.id.view_changecolumn_top);

                holder.divider = (ImageView)convertView.findViewById(R.id.view_changecolumn_divider);

                holder.buttonDrag = (ImageView)convertView.findViewById(R.id.view_changecolumn_drag);
                holder.bg = (ImageView)convertView.findViewById(R.id.view_changecolumn_bg);

                convertView.setTag(holder);
            }

            holder = (ViewHolder) convertView.getTag();

            // A recycled row may still show the state of an earlier position, so each view is
            // reset before the checks below.
            holder.bg.setVisibility(View.VISIBLE);
            holder.buttonDrag.setVisibility(View.VISIBLE);

            holder.buttonTop.setVisibility(View.VISIBLE);
            // The row position goes into the tag so that the single shared listenerTop can tell
            // which row was tapped.
            holder.buttonTop.setTag(position);
            holder.buttonTop.setOnClickListener(listenerTop);

            int id = adapterList.get(position);
            holder.textView.setText(dataList.get(id).toString());

            // Handle visibility for top button
            if (id == 0 || (adapterList.get(position - 1) < 0)) {
                holder.buttonTop.setVisibility(View.GONE);
            } else {
                holder.buttonTop.setVisibility(View.VISIBLE);
            }

            // Handle visibility for divider
            if (SLEnvironment.getInstance().isTwoLineTable()) {
                if (id % 2 == 0 || position == adapterList.size() - 1 ||
                        (adapterList.get(position + 1) < 0)) {
                    holder.divider.setVisibility(View.GONE);
                } else {
                    holder.divider.setVisibility(View.VISIBLE);
                }
            } else {
                if (position == adapterList.size() - 1 ||
                        (adapterList.get(position + 1) < 0)) {
                    holder.divider.setVisibility(View.GONE);
                } else {
                    holder.divider.setVisibility(View.VISIBLE);
                }
            }

            return convertView;
        }
    }

}
