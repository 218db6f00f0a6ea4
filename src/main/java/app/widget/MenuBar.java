package app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.gartador.stocktrader.ui.utils.TypefacePagerSlidingTabStrip;

/**
 * Scrolling tab bar of a container's menus, bound to its ViewPager: one tab per page title, the
 * current page's tab styled with the selected theme and scrolled into view.
 */
public class MenuBar extends TypefacePagerSlidingTabStrip {

    private ViewPager pager;
    private int selectedTheme;

    public MenuBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MenuBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setViewPager(ViewPager viewPager) {
        pager = viewPager;
        super.setViewPager(viewPager);
    }

    @Override
    public void setSelectedTheme(int resid) {
        selectedTheme = resid;
        super.setSelectedTheme(resid);
    }

    /**
     * Rebuilds the tabs from the pager's titles, e.g. after a language change.
     */
    public void refreshTabs() {
        j();
    }

    /**
     * Restyles the tabs for the pager's current page and scrolls that tab into view.
     */
    public void updateSelectedTab() {
        if (selectedTheme != 0) {
            super.setSelectedTheme(selectedTheme);
        }
        if (pager == null || getChildCount() == 0) {
            return;
        }
        ViewGroup tabs = (ViewGroup) getChildAt(0);
        View tab = tabs.getChildAt(pager.getCurrentItem());
        if (tab != null) {
            smoothScrollTo(Math.max(0, tab.getLeft() - (getWidth() - tab.getWidth()) / 2), 0);
        }
    }
}
