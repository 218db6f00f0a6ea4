/*
 * Builds the cell views for a three-column alert table: time, stock, and rule with strength bars.
 * getCellView chooses a view for each column from the Alert's type. getView replaces whole
 * LEVEL_FIVE rows with a single "no result" label and otherwise defers to TableAdapter. The create
 * helpers build fresh views on each call, styled from shared colour, font and integer text-size
 * resources.
 */
package com.ralmeto.sdk.common.tableview.alert;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.ralmeto.sdk.ColorIds;
import com.ralmeto.sdk.DimenIds;
import com.ralmeto.sdk.FontIds;
import com.ralmeto.sdk.trainer.Alert;
import com.ralmeto.sdk.trainer.AlertType;
import com.ralmeto.sdk.trainer.CalendarHelper;
import com.ralmeto.sdk.trainer.DateParser;
import com.ralmeto.sdk.trainer.DisplayUtils;
import com.ralmeto.sdk.trainer.LocalizedStrings;
import com.ralmeto.sdk.trainer.MarketMapper;

import java.util.List;

public class AlertTableAdapter extends TableAdapter<Alert> {

    private final String tag = AlertTableAdapter.class.getSimpleName();

    /**
     * Rows come from the given list through TableAdapter, and getView indexes that list by
     * position directly.
     */
    public AlertTableAdapter(Context context, List<Alert> items) {
        super(context, items);
        LayoutInflater.from(context);
    }

    @Override
    public View getCellView(int row, int column, ViewGroup parentView) {

        View view = null;
        Alert rowData = getItem(row);
        // Null and LEVEL_FIVE rows get an empty placeholder View for every column; LEVEL_FIVE rows
        // are drawn as one label by getView.
        if (rowData == null || rowData.getType() == AlertType.LEVEL_FIVE) {
            // Nothing to do here.
        } else if (column == 0) {
            // PLAIN rows pass 0, so the time cell shows "-" rather than a formatted time.
            if (rowData.getType() == AlertType.PLAIN) {
                view = createTimeView(0);
            } else {
                view = createTimeView(rowData.time);
            }
        } else if (column == 1) {
            String name;
            // The counter symbol is preferred over the name when non-empty. counterSymbol must not
            // be null.
            if (!rowData.counter.counterSymbol.isEmpty()) {
                name = rowData.counter.counterSymbol;
            } else {
                name = rowData.counter.counterName;
            }
            // marketId is passed as the market value looked up by MarketMapper.
            view = createStockView(name, rowData.counter.marketId);
        } else if (column == 2) {
            // PLAIN rows show the no-alert label in the rule column. They pass market -1, so a
            // market line appears only if MarketMapper returns a non-empty code for -1.
            if (rowData.getType() == AlertType.PLAIN) {
                view = createStockView(LocalizedStrings.noAlertLabel[LocalizedStrings.languageIndex], -1);
            } else {
                // The alert's status becomes the bar strength, and isActive picks the fill colour.
                view = createRuleView(rowData.getText(), rowData.getStatus(), rowData.isActive());
            }
        }
        // Columns other than 0 to 2, and the skipped rows above, end here with a blank View, so
        // callers never receive null.
        if (view == null) {
            // fallback view
            view = new View(getContext());
        }
        return view;
    }

    @Override
    public View getView(int pos, View cnvtView, ViewGroup prnt) {
        Alert rowData = getItems().get(pos);
        // A LEVEL_FIVE item is drawn as one padded "no result" label across the row instead of as
        // per-column cells.
        if (rowData.getType() == AlertType.LEVEL_FIVE) {
            Log.v(tag, rowData.getType().toString());

            TextView evenView = new TextView(getContext());
            evenView.setPadding(15, 15, 15, 15);
            RelativeLayout.LayoutParams rel_btn = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            evenView.setTextColor(Color.BLACK);
            evenView.setLayoutParams(rel_btn);
            evenView.setTypeface(ResourcesCompat.getFont(getContext(), FontIds.roboto_regular));
            evenView.setText(LocalizedStrings.noResultLabel[LocalizedStrings.languageIndex]);

            return evenView;
        }
        return super.getView(pos, cnvtView, prnt);
    }

    /**
     * Stacks the rule name over a row of five strength bars. The name sits in a horizontal
     * scroller, so long names stay on one line and can be swiped rather than wrapped.
     */
    View createRuleView(String title, int strength, boolean isActive) {
        LinearLayout contentView = new LinearLayout(getContext());
        contentView.setPadding(10, 0, 10, 0);
        contentView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        contentView.setOrientation(LinearLayout.VERTICAL);
        // Setup rule name view.
        TextView nameTextView = new TextView(getContext());
        nameTextView.setText(title);
        nameTextView.setSingleLine();
        nameTextView.setTextSize(getContext().getResources().getInteger(DimenIds.table_row_text_size_rule));
        nameTextView.setTypeface(ResourcesCompat.getFont(getContext(), FontIds.roboto_regular));
        nameTextView.setTextColor(ContextCompat.getColor(getContext(), ColorIds.ralmeto_table_row_fg));
        // Setup horizontal scroller.
        HorizontalScrollView scrollView = new HorizontalScrollView(getContext());
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.addView(nameTextView);
        // Blocks focus from reaching the scroller and text, so the cell does not take focus from
        // the row.
        contentView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        contentView.addView(scrollView);
        // Setup strength bars
        LinearLayout linearLayout = createStrengthBars(isActive, strength);
        contentView.addView(linearLayout);
        contentView.setPadding(0, 10, 0, 10);
        return contentView;
    }

    /**
     * Stacks the title over an optional market-code line looked up from the market id.
     */
    View createStockView(String title, int market) {
        LinearLayout contentView = new LinearLayout(getContext());
        contentView.setPadding(10, 0, 10, 0);
        contentView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        contentView.setOrientation(LinearLayout.VERTICAL);
        // Setup the stock Id view.
        TextView titleTextView = new TextView(getContext());
        titleTextView.setText(title);
        titleTextView.setTextSize(getContext().getResources().getInteger(DimenIds.table_row_text_size_stock_name));
        titleTextView.setTextColor(ContextCompat.getColor(getContext(), ColorIds.ralmeto_table_row_fg));
        titleTextView.setTypeface(ResourcesCompat.getFont(getContext(), FontIds.roboto_regular));
        contentView.addView(titleTextView);
        // Setup the stock market view.
        String market_code = MarketMapper.getMarketCode(market);
        // A null or empty code from MarketMapper leaves out the second line entirely.
        if (market_code != null && market_code.length() > 0) {
            TextView marketTextView = new TextView(getContext());
            marketTextView.setText(market_code);
            marketTextView.setTextSize(getContext().getResources().getInteger(DimenIds.table_row_text_size_stock_market));
            marketTextView.setTextColor(ContextCompat.getColor(getContext(), ColorIds.ralmeto_table_row_fg));
            marketTextView.setTypeface(ResourcesCompat.getFont(getContext(), FontIds.roboto_regular));
            contentView.addView(marketTextView);
        }
        contentView.setPadding(0, 10, 0, 10);
        return contentView;
    }

    /**
     * Always adds exactly five segments. The first strength of them are filled, in the bull colour
     * when active and the bear colour when not, and the rest use the none colour. For example,
     * strength 3 and active gives bull, bull, bull, none, none. Strength 0 or below gives five
     * none, and anything above 5 fills all five.
     */
    LinearLayout createStrengthBars(boolean active, int strength) {
        // Setup strength bars
        LinearLayout linearLayout = new LinearLayout(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setLayoutParams(params);
        for (int g = 0; g < 5; g++) {

            if (strength > g) {
                if (active) linearLayout.addView(createBarSegment(0));
                else linearLayout.addView(createBarSegment(1));
            } else {
                linearLayout.addView(createBarSegment(2));
            }
        }
        return linearLayout;
    }

    /**
     * Zero milliseconds renders "-"; any other value is formatted through CalendarHelper and
     * DateParser. The height is fixed at 40 dp converted to pixels.
     */
    View createTimeView(long milliseconds) {
        TextView timeTextView = new TextView(getContext());
        if (milliseconds == 0) {
            timeTextView.setText("-");
        } else {
            CalendarHelper ch = new CalendarHelper(milliseconds);
            timeTextView.setText(DateParser.format(ch));
        }
        timeTextView.setTextColor(ContextCompat.getColor(getContext(), ColorIds.ralmeto_table_row_fg));
        // setTextSize with one argument takes scaled pixels, so the integer resource is read as an
        // sp value.
        timeTextView.setTextSize(getContext().getResources().getInteger(DimenIds.table_row_text_size_time));
        timeTextView.setGravity(Gravity.CENTER);
        timeTextView.setHeight(DisplayUtils.dpToPx(40));
        timeTextView.setTypeface(ResourcesCompat.getFont(getContext(), FontIds.roboto_regular));
        return timeTextView;
    }

    /**
     * @param type the bar type selecting the segment color: 0 bull, 1 bear, anything else none.
     */
    TextView createBarSegment(int type) {
        TextView valueTV = new TextView(getContext());
        LinearLayout.LayoutParams tableRowParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins are raw pixels (left 1, top 10, right 1, bottom 5), while the width and height
        // below are converted from dp.
        tableRowParams.setMargins(1, 10, 1, 5);
        if (type == 0) valueTV.setBackgroundColor(ContextCompat.getColor(getContext(), ColorIds.bull_color));
        else if (type == 1) valueTV.setBackgroundColor(ContextCompat.getColor(getContext(), ColorIds.bear_color));
        else valueTV.setBackgroundColor(ContextCompat.getColor(getContext(), ColorIds.none_color));
        // Each segment is a 32 by 7 dp coloured block with no text.
        valueTV.setWidth(DisplayUtils.dpToPx(32));
        valueTV.setHeight(DisplayUtils.dpToPx(7));
        valueTV.setGravity(Gravity.CENTER);
        valueTV.setLayoutParams(tableRowParams);
        return valueTV;
    }
}
