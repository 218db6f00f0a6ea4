/*
 * A GridView that, when its layout height is wrap_content, measures with an AT_MOST height of
 * Integer.MAX_VALUE >> 2 so that it takes the full height of all its rows.
 */
package com.gartador.stocktrader.ui.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class SLWrappingGridView extends GridView {

    public SLWrappingGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if(getLayoutParams().height == LayoutParams.WRAP_CONTENT) {
            // Measure with a very large AT_MOST height so all rows are laid out
            int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);

            super.onMeasure(widthMeasureSpec, expandSpec);
        } else {
            // Fixed and match_parent heights keep the parent's spec.
            super.onMeasure(widthMeasureSpec,heightMeasureSpec);
        }

    }
}
