/*
 * Hooks a list implements to remove, move and finish dragging rows.
 */
package app.table.scroll.listener;

public interface SwipeActions {
    public void removeItemAt(int position);

    public void onDragEnded(int i, int toPosition);

    void moveItem(int from, int to);
}
