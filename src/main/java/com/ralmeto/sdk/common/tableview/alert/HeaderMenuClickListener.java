/*
 * Handles taps on a table header column by marking that column's header labels and asking every
 * registered SortCallback to sort by it. Columns 0 and 1 sort at once. Column 2 first shows a
 * popup to choose between signal and strength, and the chosen item decides both the bold label and
 * the sort key passed on.
 */
package com.ralmeto.sdk.common.tableview.alert;

import android.annotation.SuppressLint;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.ralmeto.sdk.AppIds;
import com.ralmeto.sdk.MenuIds;
import com.ralmeto.sdk.trainer.LocalizedStrings;

import java.util.Set;

public class HeaderMenuClickListener implements View.OnClickListener {
    private final int column;
    private final Set<SortCallback> callbacks;

    public HeaderMenuClickListener(int column, Set<SortCallback> callbacks) {
        this.column = column;
        this.callbacks = callbacks;
    }

    /**
     * Each callback runs in its own try block, so a failure in one is printed and the remaining
     * callbacks still run. Column values other than 0 to 2 do nothing.
     */
    private void dispatchClick(View view) {
        // Call all callbacks.
        for (SortCallback callback : callbacks) {
            try {
                switch (column) {
                    // For time column.
                    case 0:
                    // For stock id and market code column.
                    case 1:
                        TableHeaderAdapter.setHeaderBold(column, true);
                        callback.sortBy(column, 0);
                        break;
                    // For signal and strengths column.
                    case 2:
                        // A popup is built and shown for each callback in turn, and a choice in
                        // one popup reaches only that popup's callback.
                        PopupMenu popup = new PopupMenu(view.getContext(), view);
                        MenuInflater inflater = popup.getMenuInflater();
                        inflater.inflate(MenuIds.table_header_menu_2, popup.getMenu());

                        // Set localized values
                        MenuItem signal = popup.getMenu().findItem(AppIds.menu_item_signal);
                        MenuItem strengths = popup.getMenu().findItem(AppIds.menu_item_strength);
                        signal.setTitle(LocalizedStrings.signalLabel[LocalizedStrings.languageIndex]);
                        strengths.setTitle(LocalizedStrings.strengthLabel[LocalizedStrings.languageIndex]);

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                return handleMenuItem(item.getItemId(), callback);
                            }
                        });
                        popup.show();
                        break;
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    @SuppressLint("NonConstantResourceId")
    private boolean handleMenuItem(int itemId, SortCallback callback) {
        if (itemId == AppIds.menu_item_signal) {
            TableHeaderAdapter.setHeaderBold(column, true);
        } else if (itemId == AppIds.menu_item_strength) {
            TableHeaderAdapter.setHeaderBold(column, false);
        }

        if (itemId == AppIds.menu_item_strength) {
            callback.sortBy(column, 0);
            return true;
        } else if (itemId == AppIds.menu_item_signal) {
            callback.sortBy(column, 1);
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        dispatchClick(view);
    }
}
