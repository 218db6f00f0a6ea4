/*
 * Table fragment that lays rows directly into a LinearLayout instead of a list view. onCreateView
 * clears listViewID and turns off the flashing timer before the base setup. If tableViewID is set,
 * it then finds the layout and loads columns and rows. reloadTable reuses row views cached by
 * index in rowViewMap. selectRow is empty, so row taps do nothing unless a subclass overrides it.
 */
package app.ui.table;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.core.WatchListItem;

public class RowTableFragment extends AbstractTableFragment {

    protected LinearLayout tableView;
    protected Integer tableViewID;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both are set before super.onCreateView so they are in place while it runs.
        listViewID = null;
        this.isNeedFlashingTimer = Boolean.FALSE;

        View view = super.onCreateView(inflater, container, savedInstanceState);

        if (tableViewID != null) {
            tableView = (LinearLayout) view.findViewById(tableViewID);

            reloadColumnList();

            reloadTable();
        }

        return view;
    }


    @Override
    protected void selectRow(int rowIdx) {

    }



    @Override
    protected void reloadTable() {
        // Skipped while the fragment is not visible.
        if (!isVisible()) {
            return;
        }

        reloadHeaderView();

        tableView.removeAllViews();

        LayoutInflater inflater = (LayoutInflater) WatchListItem.getInstance().getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // For each index, a cached row has its children cleared and is detached from any old
        // parent before being added again, because a view that already has a parent cannot be
        // added elsewhere.
        for (int i = 0; i < dataList.size(); i++) {
            View rowView = rowViewMap.get(i);
            if (rowView == null) {
                rowView = inflater.inflate(rowLayoutID, tableView, false);
                // The tag holds the row index; the click handler checks it against the current
                // dataList size before selecting.
                rowView.setTag(i);
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dataList.size() > (int) v.getTag()) {
                            selectRow((int) v.getTag());
                        }
                    }
                });

                rowViewMap.put(i, rowView);
            } else {
                ((ViewGroup) rowView).removeAllViews();
                if (rowView.getParent() != null)
                    ((ViewGroup)rowView.getParent()).removeAllViews();
            }

            tableView.addView(rowView);
            // Cells are filled after the row is attached to tableView.
            updateCellsForRow(rowView, i, Boolean.FALSE);
        }

        // The no-data label is shown only when dataList is empty.
        if (dataList.size() == 0) {
            textViewNoData.setVisibility(View.VISIBLE);
        } else {
            textViewNoData.setVisibility(View.GONE);
        }

    }

}
