/*
 * Builds the header cells for the alert table and tracks their labels so the current sort choice
 * can be shown in bold. createView makes a vertical label pair for each column and files it in the
 * static headerViews map by column index. setHeaderBold, called from header click handling, walks
 * that map to bold the chosen label of one column and reset every other column to normal.
 */
package com.ralmeto.sdk.common.tableview.alert;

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
import com.ralmeto.sdk.trainer.DisplayUtils;
import com.ralmeto.sdk.trainer.LocalizedStrings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Header view adapter.
 */
public class TableHeaderAdapter extends TableCell {
    /**
     * Static and shared by every instance: maps a column index to a two-element list holding the
     * title and description TextViews.
     */
    public static HashMap<Integer, List<TextView>> headerViews = new HashMap<>();

    /**
     * @param cx  Context.
     */
    public TableHeaderAdapter(Context cx, int res) {
        super(cx, res);
    }

    /**
     * For the matching column the flag picks which label is bold: true bolds the title and unbolds
     * the description, false does the reverse. For example, setHeaderBold(2, false) bolds the
     * strength label under column 2, while columns 0 and 1 get both labels normal. Each new
     * Typeface is derived from the label's current one, so the font family is kept.
     */
    public static void setHeaderBold(int columnIndex, boolean isSignalStrength) {
        try {
            for (Map.Entry<Integer, List<TextView>> header : headerViews.entrySet()) {
                List<TextView> headerComponents = header.getValue();
                TextView text1 = headerComponents.get(0);
                TextView text2 = headerComponents.get(1);
                if (header.getKey() == columnIndex) {
                    text1.setTypeface(Typeface.create(text1.getTypeface(), isSignalStrength ? Typeface.BOLD : Typeface.NORMAL));
                    text2.setTypeface(Typeface.create(text2.getTypeface(), isSignalStrength ? Typeface.NORMAL : Typeface.BOLD));
                } else {
                    text1.setTypeface(Typeface.create(text1.getTypeface(), Typeface.NORMAL));
                    text2.setTypeface(Typeface.create(text2.getTypeface(), Typeface.NORMAL));
                }
            }
        } catch (Exception exc) {
            // Errors while restyling are printed and swallowed, so a header tap never throws from
            // here.
            exc.printStackTrace();
        }
    }

    /**
     * @param pos      Cell position.
     * @param pnt      Parent view.
     */
    @Override
    public View createView(int pos, ViewGroup pnt, boolean selected, boolean focused) {
        View cellLayout = null;

        // Positions outside 0 to 2 return null.
        switch (pos) {
            case 0:
                cellLayout = createHeaderLayout(pos, LocalizedStrings.timeLabel[LocalizedStrings.languageIndex], null, Gravity.CENTER);
                break;
            case 1:
                cellLayout = createHeaderLayout(pos, LocalizedStrings.stockLabel[LocalizedStrings.languageIndex], null, Gravity.CENTER);
                break;
            case 2:
                cellLayout = createHeaderLayout(pos, LocalizedStrings.signalLabel[LocalizedStrings.languageIndex], LocalizedStrings.strengthLabel[LocalizedStrings.languageIndex], Gravity.START | Gravity.CENTER_VERTICAL);
                break;
        }

        return cellLayout;
    }

    View createHeaderLayout(int pos, String text, @Nullable String desc, int gravity) {
        TextView textTv = new TextView(getContext());
        TextView descTv = new TextView(getContext());
        LinearLayout layoutView = new LinearLayout(getContext());

        layoutView.setOrientation(LinearLayout.VERTICAL);
        // Height is fixed at 50 dp converted to pixels; the width wraps the labels.
        layoutView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, DisplayUtils.dpToPx(50)));
        layoutView.setGravity(gravity);

        textTv.setText(text);
        textTv.setTextColor(ContextCompat.getColor(getContext(), ColorIds.ralmeto_table_header_fg));
        textTv.setTextSize(getContext().getResources().getInteger(DimenIds.table_header_text_size));
        textTv.setTypeface(ResourcesCompat.getFont(getContext(), FontIds.roboto_regular));
        layoutView.addView(textTv);

        if (desc != null) {
            descTv.setText(desc);
            descTv.setTextColor(ContextCompat.getColor(getContext(), ColorIds.ralmeto_table_header_fg));
            descTv.setTextSize(getContext().getResources().getInteger(DimenIds.table_header_text_size));
            descTv.setTypeface(ResourcesCompat.getFont(getContext(), FontIds.roboto_regular));
            layoutView.addView(descTv);
        }

        // The description view is stored even when desc is null and it was never added to the
        // layout, so every list holds two entries and setHeaderBold can always read index 1.
        ArrayList<TextView> headers = new ArrayList<>();
        headers.add(textTv);
        headers.add(descTv);
        keepWhileAttached(layoutView, headerViews, pos, headers);

        return layoutView;
    }
}
