package com.ralmeto.sdk.common.tableview.dividend;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.ralmeto.sdk.common.tableview.alert.MySortableTableView;
import com.ralmeto.sdk.trainer.DividendEntry;

/**
 * The dividend table: a header tap sorts by that column at once, turning the direction on a
 * second tap, and DividendHeaderFactory bolds the sorted column's labels.
 */
public class DividendMySortableTableView extends MySortableTableView<DividendEntry> {

    /**
     * Columns 1 (stock name) and 2 (dividend) are not dates; their labels are bolded together.
     */
    private static final int nameColumn = 1;
    private static final int amountColumn = 2;

    public DividendMySortableTableView(Context context) {
        super(context);
    }

    public DividendMySortableTableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void n(int column, boolean ascending) {
        super.n(column, ascending);
        DividendHeaderFactory.updateTypefaces(column, ascending, column == nameColumn || column == amountColumn);
    }

    @Override
    protected View.OnClickListener headerClickListener(int column) {
        return view -> sortBy(column, 0);
    }
}
