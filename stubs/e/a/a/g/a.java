package e.a.a.g;

/**
 * Stand-in for the row click listener of the sortable table library the SDK was built with (its
 * TableDataClickListener, under a shrunk name); no registry serves that library. The SDK's tables
 * (MySortableTableView and DividendMySortableTableView) call it with the clicked row's index and
 * item.
 */
public interface a<T> {
    void a(int rowIndex, T rowObject);
}
