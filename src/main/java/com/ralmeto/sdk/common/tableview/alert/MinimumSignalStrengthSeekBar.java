/*
 * Builds a vertical panel in which the user picks two levels from 0 to 5, one bullish and one
 * bearish. Each level has a title, a row of five bars of rising height and a SeekBar. Each getter
 * creates its child view on first call and caches it; the constructor calls them in a fixed order
 * and adds the results. When a SeekBar moves, its callback recolours the first progress bars of
 * its row, stores the level in bullishValue or bearishValue, and notifies the single optional
 * ChangeListener. Listeners read those public fields to get the new levels.
 */
package com.ralmeto.sdk.common.tableview.alert;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.ralmeto.sdk.ColorIds;
import com.ralmeto.sdk.FontIds;
import com.ralmeto.sdk.trainer.LocalizedStrings;

import java.util.ArrayList;
import java.util.List;

public class MinimumSignalStrengthSeekBar extends LinearLayout {

    /**
     * Created by the getters with max 5, so progress always lies from 0 to 5.
     */
    public  SeekBar bullishSeekBar, bearishSeekBar;
    /**
     * Tracks the bullish SeekBar's progress and is written only in its callback. It starts at 1,
     * which matches the setProgress(1) done when the bar is built.
     */
    public int bullishValue = 1;
    public int bearishValue = 1;
    /**
     * Stays null until setOnChangeListener is called. Progress changes made before then, including
     * the initial setProgress(1), notify no one.
     */
    ChangeListener changeListener;

    TextView bullishTitle, bearishTitle;
    LinearLayout bullishBarLayout;
    LinearLayout bearishBarLayout;

    /**
     * The visual-bar getters fill these lists with five views each, ordered left to right.
     * colorBars reads them by index, so a list must hold at least as many views as its SeekBar's
     * max.
     */
    List<ImageView> bullishBars = new ArrayList<>();
    List<ImageView> bearishBars = new ArrayList<>();

    /**
     * The order of these calls matters. Each visual bar must be built before its SeekBar, because
     * the SeekBar getter calls setProgress(1), and the resulting callback colours bars from a list
     * that must already be filled.
     */
    public MinimumSignalStrengthSeekBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        setOrientation(VERTICAL);

        addView(getBullishTitle());
        addView(getBullishVisualBar());
        addView(getBullishSeekBar());
        addView(getBearishTitle());
        addView(getBearishVisualBar());
        addView(getBearishSeekBar());
    }

    /**
     * Later calls return the cached view, so calling it again does not create a second title.
     */
    public TextView getBullishTitle() {
        if (bullishTitle == null) {
            bullishTitle = new TextView(getContext());
            // LocalizedStrings.languageIndex must be a valid index into both label arrays when this
            // view is built. The text is read only once, here.
            bullishTitle.setText(LocalizedStrings.bullishLabel[LocalizedStrings.languageIndex]);
            bullishTitle.setTypeface(ResourcesCompat.getFont(getContext(), FontIds.roboto_regular), Typeface.BOLD);
            bullishTitle.setTextColor(ContextCompat.getColor(getContext(), ColorIds.black));

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Converts 14 dp to pixels, and the cast drops any fraction. For example, 14 × 1.5 =
            // 21 and 14 × 2.625 = 36.75, which becomes 36.
            int horizontalMargin = (int)(14 * getContext().getResources().getDisplayMetrics().density);
            layoutParams.setMarginStart(horizontalMargin);
            layoutParams.setMarginEnd(horizontalMargin);
            bullishTitle.setLayoutParams(layoutParams);
        }

        return bullishTitle;
    }

    public TextView getBearishTitle() {
        if (bearishTitle == null) {
            bearishTitle = new TextView(getContext());
            bearishTitle.setText(LocalizedStrings.bearishLabel[LocalizedStrings.languageIndex]);
            bearishTitle.setTypeface(ResourcesCompat.getFont(getContext(), FontIds.roboto_regular), Typeface.BOLD);
            bearishTitle.setTextColor(ContextCompat.getColor(getContext(), ColorIds.black));

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            int horizontalMargin = (int)(14 * getContext().getResources().getDisplayMetrics().density);
            layoutParams.setMarginStart(horizontalMargin);
            layoutParams.setMarginEnd(horizontalMargin);
            bearishTitle.setLayoutParams(layoutParams);
        }

        return bearishTitle;
    }

    public LinearLayout getBullishVisualBar() {
        if (bullishBarLayout == null) {
            bullishBarLayout = new LinearLayout(getContext());
            bullishBarLayout.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            int horizontalMargin = (int)(14 * getContext().getResources().getDisplayMetrics().density);
            layoutParams.setMarginStart(horizontalMargin);
            layoutParams.setMarginEnd(horizontalMargin);
            bullishBarLayout.setLayoutParams(layoutParams);
            bullishBarLayout.setGravity(Gravity.BOTTOM);

            // The heights grow by 2 dp per bar: 5, 7, 9, 11 and 13 dp. Gravity.BOTTOM lines the
            // bars up on a common base, so they form a rising staircase.
            int barHeight = 5;
            for (int i = 0 ; i < 5 ; i ++) {
                ImageView imageView = new ImageView(getContext());
                // A width of 0 with weight 1 gives the five bars equal shares of the row's width,
                // less their 1 dp margins.
                LinearLayout.LayoutParams barLayoutParam = new LinearLayout.LayoutParams(0, (int)(barHeight*getContext().getResources().getDisplayMetrics().density));
                int barMargin = (int) (1 * getContext().getResources().getDisplayMetrics().density);
                barLayoutParam.weight = 1f;
                barLayoutParam.setMargins(barMargin, barMargin, barMargin, barMargin);
                imageView.setLayoutParams(barLayoutParam);
                barHeight += 2;

                // Each bar starts in none_color, which is the uncoloured state that clearBarColors
                // also restores.
                imageView.setBackgroundColor(ContextCompat.getColor(getContext(), ColorIds.none_color));
                bullishBars.add(imageView);
                bullishBarLayout.addView(imageView);
            }
        }

        return bullishBarLayout;
    }

    public LinearLayout getBearishVisualBar() {
        if (bearishBarLayout == null) {
            bearishBarLayout = new LinearLayout(getContext());
            bearishBarLayout.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            int horizontalMargin = (int)(14 * getContext().getResources().getDisplayMetrics().density);
            layoutParams.setMarginStart(horizontalMargin);
            layoutParams.setMarginEnd(horizontalMargin);
            bearishBarLayout.setLayoutParams(layoutParams);
            bearishBarLayout.setGravity(Gravity.BOTTOM);

            int barHeight = 5;
            for (int i = 0 ; i < 5 ; i ++) {
                ImageView imageView = new ImageView(getContext());
                LinearLayout.LayoutParams barLayoutParam = new LinearLayout.LayoutParams(0, (int)(barHeight*getContext().getResources().getDisplayMetrics().density));
                int barMargin = (int) (1 * getContext().getResources().getDisplayMetrics().density);
                barLayoutParam.weight = 1f;
                barLayoutParam.setMargins(barMargin, barMargin, barMargin, barMargin);
                imageView.setLayoutParams(barLayoutParam);
                barHeight += 2;

                imageView.setBackgroundColor(ContextCompat.getColor(getContext(), ColorIds.none_color));
                bearishBars.add(imageView);
                bearishBarLayout.addView(imageView);
            }
        }

        return bearishBarLayout;
    }

    public SeekBar getBullishSeekBar() {
        if (bullishSeekBar == null) {
            bullishSeekBar = new SeekBar(getContext());
            bullishSeekBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // The max of 5 matches the five bars. A progress of 0 leaves every bar uncoloured, and
            // 5 colours them all.
            bullishSeekBar.setMax(5);
            bullishSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Clearing first is needed. Without it, lowering the progress from 4 to 2
                    // would leave bars 3 and 4 still coloured.
                    clearBarColors(bullishBars);
                    colorBars(bullishBars, progress, ColorIds.bull_color);
                    bullishValue = progress;

                    // This fires for programmatic changes as well as user drags, because fromUser
                    // is ignored.
                    if (changeListener != null) changeListener.onChanged();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
            // SeekBar progress starts at 0, so this call changes it and runs onProgressChanged at
            // once, colouring the first bar. bullishBars must already hold its views by then.
            bullishSeekBar.setProgress(1);
        }

        return bullishSeekBar;
    }

    /**
     * Mirrors getBullishSeekBar, but works on bearishBars, bearishValue and bear_color.
     */
    public SeekBar getBearishSeekBar() {
        if (bearishSeekBar == null) {
            bearishSeekBar = new SeekBar(getContext());
            bearishSeekBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            bearishSeekBar.setMax(5);
            bearishSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    clearBarColors(bearishBars);
                    colorBars(bearishBars, progress, ColorIds.bear_color);
                    bearishValue = progress;

                    if (changeListener != null) changeListener.onChanged();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });

            bearishSeekBar.setProgress(1);
        }

        return bearishSeekBar;
    }

    /**
     * Keeps a single listener, so each call replaces the previous one. Passing null stops
     * notifications.
     */
    public void setOnChangeListener(ChangeListener onChangedListener) {
        this.changeListener = onChangedListener;
    }

    private void clearBarColors(List<ImageView> bars) {
        for (ImageView imageView : bars) {
            imageView.setBackgroundColor(ContextCompat.getColor(getContext(), ColorIds.none_color));
        }
    }

    /**
     * Colours bars 0 to count − 1. A count of 0 colours none, and a count above the list size
     * throws IndexOutOfBoundsException.
     */
    private void colorBars(List<ImageView> bars, int count, int color) {
        for (int i = 0 ; i < count ; i ++) {
            bars.get(i).setBackgroundColor(ContextCompat.getColor(getContext(), color));
        }
    }


    /**
     * onChanged carries no arguments, so the receiver reads bullishValue and bearishValue to learn
     * the new levels.
     */
    public interface ChangeListener {
        void onChanged();
    }
}
