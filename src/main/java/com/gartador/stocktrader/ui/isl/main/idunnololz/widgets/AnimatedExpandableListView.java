package com.gartador.stocktrader.ui.isl.main.idunnololz.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Expandable list whose groups can open and close with an animation: the child rows of the group
 * fade in after an expand and fade out before a collapse. The plain expandGroup and collapseGroup
 * still work without animation.
 */
public class AnimatedExpandableListView extends ExpandableListView {

    private static final int ANIMATION_DURATION = 300;

    public AnimatedExpandableListView(Context context) {
        super(context);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Expands the group and fades its child rows in once they are laid out. Returns false when the
     * group was already expanded.
     */
    public boolean expandGroupWithAnimation(final int groupPos) {
        boolean expanded = expandGroup(groupPos, true);
        if (expanded) {
            post(new Runnable() {
                @Override
                public void run() {
                    for (View row : visibleChildRows(groupPos)) {
                        row.setAlpha(0f);
                        row.animate().alpha(1f).setDuration(ANIMATION_DURATION);
                    }
                }
            });
        }
        return expanded;
    }

    /**
     * Fades the visible child rows of the group out, then collapses it. A group with no child row
     * on screen collapses at once. Returns false when the group was not expanded.
     */
    public boolean collapseGroupWithAnimation(final int groupPos) {
        if (!isGroupExpanded(groupPos)) {
            return false;
        }
        final List<View> rows = visibleChildRows(groupPos);
        if (rows.isEmpty()) {
            return collapseGroup(groupPos);
        }
        for (int i = 0; i < rows.size(); i++) {
            final View row = rows.get(i);
            final boolean last = i == rows.size() - 1;
            row.animate().alpha(0f).setDuration(ANIMATION_DURATION).withEndAction(new Runnable() {
                @Override
                public void run() {
                    // Recycled rows must come back opaque.
                    row.setAlpha(1f);
                    if (last) {
                        collapseGroup(groupPos);
                    }
                }
            });
        }
        return true;
    }

    private List<View> visibleChildRows(int groupPos) {
        List<View> rows = new ArrayList<>();
        int first = getFirstVisiblePosition();
        for (int i = 0; i < getChildCount(); i++) {
            long packed = getExpandableListPosition(first + i);
            if (getPackedPositionType(packed) == PACKED_POSITION_TYPE_CHILD
                    && getPackedPositionGroup(packed) == groupPos) {
                rows.add(getChildAt(i));
            }
        }
        return rows;
    }
}
