/*
 * Builds the header cells of a five-column dividend table and switches their bold and normal
 * typefaces to show which column is sorted and in which direction. createCellView picks a one- or
 * two-line caption by column index. createHeader stacks the caption TextViews in a vertical
 * LinearLayout and passes the top and bottom views, the layout and the column index to the
 * inherited keepWhileAttached together with the static headerViews map. updateTypefaces reads that
 * map by column index: it bolds the matching column and resets every other column to normal.
 */
package com.ralmeto.sdk.common.tableview.dividend;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.ralmeto.sdk.ColorIds;
import com.ralmeto.sdk.DimenIds;
import com.ralmeto.sdk.FontIds;
import com.ralmeto.sdk.common.tableview.alert.TableCell;
import com.ralmeto.sdk.trainer.DisplayUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DividendHeaderFactory extends TableCell {

    /**
     * Shared by every instance because it is static; keyed by column index, and each list holds
     * the top TextView first and the bottom TextView second, which updateTypefaces reads as get(0)
     * and get(1).
     */
    public static HashMap<Integer, List<TextView>> headerViews = new HashMap<>();

    public DividendHeaderFactory(Context appContext, int tableId) {
        super(appContext, tableId);
    }

    /**
     * For the column equal to index, dateSortAll bolds both lines; otherwise true dateSortAsc
     * bolds only the top line and false bolds only the bottom line. For example, index 3 with
     * dateSortAsc false and dateSortAll false makes "Entitle" normal and "Date" bold, and columns
     * 0, 1, 2 and 4 get both lines normal.
     */
    public static void updateTypefaces(int index, boolean dateSortAsc, boolean dateSortAll) {
        // An exception on any entry ends the loop at that point, so later columns keep their old
        // styling, and the exception is only printed.
        try {
            for (Map.Entry<Integer, List<TextView>> item : headerViews.entrySet()) {
                TextView topView = item.getValue().get(0);
                TextView bottomView = item.getValue().get(1);
                // The Integer key is unboxed here, so this compares values rather than object
                // identity.
                if (item.getKey() == index) {
                    if (dateSortAll) {
                        // Typeface.create derives the new style from the view's current typeface,
                        // so the font family set in createHeader is kept.
                        topView.setTypeface(Typeface.create(topView.getTypeface(), Typeface.BOLD));
                        bottomView.setTypeface(Typeface.create(bottomView.getTypeface(), Typeface.BOLD));
                    } else {
                        topView.setTypeface(Typeface.create(topView.getTypeface(), dateSortAsc ? Typeface.BOLD : Typeface.NORMAL));
                        bottomView.setTypeface(Typeface.create(bottomView.getTypeface(), dateSortAsc ? Typeface.NORMAL : Typeface.BOLD));
                    }
                } else {
                    topView.setTypeface(Typeface.create(topView.getTypeface(), Typeface.NORMAL));
                    bottomView.setTypeface(Typeface.create(bottomView.getTypeface(), Typeface.NORMAL));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View createCellView(int index, ViewGroup parent, boolean selected, boolean alerted) {
        // Column order is fixed as ex date, stock, dividend, entitle date, pay date; any index
        // outside 0 to 4 returns null.
        switch (index) {
            case 0:
                return createHeader(index, "Ex", "Date", Gravity.CENTER);
            case 1:
                return createHeader(index, "Stock", "Name", Gravity.CENTER);
            case 2:
                // With a null second line, only the top view is added to the layout.
                return createHeader(index, "Dividend", null, Gravity.CENTER);
            case 3:
                return createHeader(index, "Entitle", "Date", Gravity.CENTER);
            case 4:
                // Only the pay date column is left-aligned; the others are centred.
                return createHeader(index, "Pay", "Date", Gravity.CENTER_VERTICAL | Gravity.START);
            default:
                return null;
        }
    }

    View createHeader(int index, String title, @Nullable String desc, int gravity) {
        TextView topTextView = new TextView(getContext());
        TextView bottomTextView = new TextView(getContext());
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        // Width wraps the content, and the height is fixed at 50dp converted to pixels.
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DisplayUtils.dpToPx(50)));
        layout.setGravity(gravity);

        topTextView.setText(title);
        topTextView.setTextColor(ContextCompat.getColor(getContext(), ColorIds.ralmeto_table_header_fg));
        // The size comes from an integer resource rather than a dimension, and setTextSize(float)
        // treats the number as sp.
        topTextView.setTextSize(getContext().getResources().getInteger(DimenIds.table_header_text_size));
        topTextView.setTypeface(ResourcesCompat.getFont(getContext(), FontIds.roboto_regular));
        layout.addView(topTextView);

        // When desc is null, the bottom view is still created but is never styled or attached.
        if(desc != null) {
            bottomTextView.setText(desc);
            bottomTextView.setTextColor(ContextCompat.getColor(getContext(), ColorIds.ralmeto_table_header_fg));
            bottomTextView.setTextSize(getContext().getResources().getInteger(DimenIds.table_header_text_size));
            bottomTextView.setTypeface(ResourcesCompat.getFont(getContext(), FontIds.roboto_regular));
            layout.addView(bottomTextView);
        }

        // Both views are listed even when the bottom one is not attached, so every list has two
        // entries, which updateTypefaces needs for get(1).
        List<TextView> views = new ArrayList<>();
        views.add(topTextView);
        views.add(bottomTextView);
        keepWhileAttached(layout, headerViews, index, views);
        return layout;
    }
}
