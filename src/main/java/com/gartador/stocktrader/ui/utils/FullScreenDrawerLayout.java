/*
 * Widens full-width drawers by letting DrawerLayout measure everything first and then measuring
 * each qualifying drawer child a second time. Only children that are drawers, ask for match_parent
 * width and are not GONE get the second pass.
 */
package com.gartador.stocktrader.ui.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * DrawerLayout whose drawers may take the whole width: a drawer child whose width is
 * match_parent is measured to the full layout width instead of leaving the usual margin.
 */
public class FullScreenDrawerLayout extends DrawerLayout {

    public FullScreenDrawerLayout(Context context) {
        super(context);
    }

    public FullScreenDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FullScreenDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super runs first so the layout's own measured size is known, and every child already has
        // the standard measure, which the loop only replaces.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // Any horizontal gravity bit (left, right, start or end) marks a drawer; a child
            // without one keeps the measure super gave it.
            boolean drawer = (lp.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) != 0;
            if (drawer && lp.width == LayoutParams.MATCH_PARENT && child.getVisibility() != GONE) {
                // The width is exactly the layout width. The height is the layout height less the
                // vertical margins, so 1920 with margins 24 and 0 gives 1896. Horizontal margins
                // are not subtracted.
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height - lp.topMargin - lp.bottomMargin, MeasureSpec.EXACTLY));
            }
        }
    }
}
