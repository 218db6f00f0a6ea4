/*
 * Scrolling table fragment that turns off the flashing timer before the base setup and, when
 * tableViewID is set, loads columns and rows. Row building is left to
 * AbstractScrollTableFragment.reloadTable, which is skipped while the fragment is not visible. Row
 * taps are ignored because selectRow is empty.
 */
package app.ui.table;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class TableFragment extends AbstractScrollTableFragment {

    protected LinearLayout tableView;
    protected Integer tableViewID;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        isNeedFlashingTimer = Boolean.FALSE;
        View view = super.onCreateView(inflater, container, savedInstanceState);


        if (tableViewID != null) {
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
        if (!isVisible()) {
            return;
        }

        super.reloadTable();

    }

}
