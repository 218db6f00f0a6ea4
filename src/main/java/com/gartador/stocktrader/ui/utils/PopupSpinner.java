/*
 * Turns a ToggleButton into a dropdown: clicking it opens a full-screen PopupWindow holding a
 * PopoverListView placed beside the button, and picking an item sets the button text, reports the
 * index to an OnSelectAction and closes the popup. configure wires the button, list, container and
 * listeners, and every constructor calls it. Button text for an item comes from LanguageManager,
 * with two fixed items mapped to their own keys and others falling back to the raw string. A
 * static list records spinners whose popup was shown, so dismissAll can close them together.
 */
package com.gartador.stocktrader.ui.utils;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Iterator;

import sg.com.utrade.androidapp.R;

public class PopupSpinner extends LinearLayout implements PopupWindow.OnDismissListener {

    /*
     * Constructors and init
     */
    public PopupSpinner(ToggleButton button, String[] items, PopupSpinner.PopupDirection direction) {

        super(app.core.WatchListItem.getInstance().getAppContext());
        // Without an index, the first item is preselected and the button text is kept to one line.
        this.configure(button, items, direction, 0, true);
    }

    public PopupSpinner(ToggleButton button, String[] items, PopupSpinner.PopupDirection direction, int selectedIndex) {

        super(app.core.WatchListItem.getInstance().getAppContext());
        this.configure(button, items, direction, selectedIndex, true);
    }

    public PopupSpinner(ToggleButton button, String[] items, PopupSpinner.PopupDirection direction, int selectedIndex, boolean contentSize1Line) {

        super(app.core.WatchListItem.getInstance().getAppContext());
        this.configure(button, items, direction, selectedIndex, contentSize1Line);
    }

    /**
     * Unlike dismissPopup, this also drops the spinner from the shared open list; it returns true
     * only if a showing popup was closed.
     */
    public boolean dismissSelf() {

        removeInstance(this);
        return this.dismissPopup();
    }

    public boolean dismissPopup() {

        if (this.popupWindow != null && this.popupWindow.isShowing())
        {
            this.popupWindow.dismiss();
            // Unchecking keeps the button in step with the window, so the next click flips it back
            // to checked and updatePopup reopens the popup.
            this.toggleButton.setChecked(false);
            return true;
        }
        else {
            return false;
        }
    }

    /*
     * UI handling
     */
    private void showPopup() {

        // The window fills the screen, so it is anchored at 0,0 and the list's position comes from
        // the margins set in updatePopup.
        this.popupWindow.showAtLocation(this.toggleButton, Gravity.NO_GRAVITY, 0, 0);
        addInstance(this);
    }

    private void updatePopup() {

        // The window is built on the first click and reused afterwards; the container, not the
        // list, is its content, so taps beside the list reach the container's dismiss handler.
        if (this.popupWindow == null)
        {
            this.popoverContainer.addView(this.popover);
            this.popupWindow = new PopupWindow(this.popoverContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            // Not focusable, so the window does not take key focus; touches outside it are still
            // delivered.
            this.popupWindow.setFocusable(false);
            this.popupWindow.setOutsideTouchable(true);
        }

        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        Resources resources = app.core.WatchListItem.getInstance().getAppContext().getResources();
        // Looks up the platform navigation bar height, which is only subtracted when the device
        // has a back key and is in reverse landscape.
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");

        int[] location = new int[2];
        this.toggleButton.getLocationInWindow(location);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(this.toggleButton.getWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT);
        if (this.direction == PopupSpinner.PopupDirection.Down) {
            // Example: with the button at x=100 and a 48px navigation bar in reverse landscape,
            // the left margin is 52; otherwise it is 100.
            layoutParams.leftMargin = (hasBackKey && isReverseLandscape()) ? location[0] - resources.getDimensionPixelSize(resourceId) : location[0];
            // Example: with the button at y=300, height 40 and a 24px status bar, the top margin
            // is 300+40+10-24 = 326, leaving a 10px gap under the button.
            layoutParams.topMargin = location[1] + this.toggleButton.getHeight() + 10 - app.core.Utility.getInstance().getStatusBarHeight();
        }
        else if (this.direction == PopupSpinner.PopupDirection.Right) {
            // Example: with the button at x=100 and width 200, the list starts at 310, 10px to the
            // right of the button, with its top level with the button's.
            layoutParams.leftMargin = location[0] + this.toggleButton.getWidth() + 10;
            layoutParams.topMargin = location[1] - app.core.Utility.getInstance().getStatusBarHeight();
        }

        this.popover.setLayoutParams(layoutParams);

        // The click has already flipped the toggle, so checked means open and unchecked means
        // close.
        if (this.toggleButton.isChecked())
            this.showPopup();
        else
            this.popupWindow.dismiss();
    }

    private boolean isReverseLandscape() {

        Display display = app.core.WatchListItem.getInstance().getActivity().getWindowManager().getDefaultDisplay();
        int degrees = display.getRotation();

        // True only for ROTATION_270; every other rotation, including ROTATION_90, gives false.
        return (degrees == Surface.ROTATION_270);
    }

    /*
     * Event callbacks
     */
    public void configure(ToggleButton button, String[] newItems, PopupSpinner.PopupDirection direction, int initialIndex, boolean contentSize1Line) {

        // Configure internal variables
        this.items = newItems;
        // Items, list and index are set before the adapter call below, which needs the new list's
        // adapter.
        this.popover = new PopoverListView(newItems);
        this.direction = direction;
        this.selectedIndex = initialIndex;

        // Highlights the initial index in the list; the index is not range-checked here.
        this.popover.adapter.select(this.selectedIndex);

        this.toggleButton = button;
        // Null on and off texts stop the toggle from replacing the item text with its own state
        // labels whenever it is checked or unchecked.
        this.toggleButton.setTextOff(null);
        this.toggleButton.setTextOn(null);
        // The left padding is 5dp converted to pixels, for example 10px at density 2; the other
        // sides get 2px.
        this.toggleButton.setPadding((int)(5 * this.getResources().getDisplayMetrics().density), 2, 2, 2);
        this.toggleButton.setSingleLine(contentSize1Line); // Makes content text 1 line only
        Drawable expandIcon = app.core.WatchListItem.getInstance().getAppContext().getResources().getDrawable(R.drawable.expand_tab_selector);

        this.toggleButton.setCompoundDrawablesWithIntrinsicBounds(null,null, expandIcon,null);
        this.popoverContainer = new RelativeLayout(app.core.WatchListItem.getInstance().getAppContext());

        this.toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updatePopup();
            }
        });

        // The container covers the whole window, so a tap that does not land on the list closes
        // the popup.
        this.popoverContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissSelf();
            }
        });

        this.popover.setOnSelectListener(new PopoverListView.ItemSelectListener() {

            @Override
            public void onSelect(final int index) {
                // Example: "Monthly Statement" shows translate("Monthly_statement"), while an item
                // whose translate call returns null shows its own text.
                selectedIndex = index;
                // Statement names are shown through their translatable keys
                if(items[selectedIndex].equals("Contract Statement")) {
                    toggleButton.setText(app.core.LanguageManager.getInstance().translate("Contract_statement"));
                } else if(items[selectedIndex].equals("Monthly Statement")) {
                    toggleButton.setText(app.core.LanguageManager.getInstance().translate("Monthly_statement"));
                } else {
                    if(app.core.LanguageManager.getInstance().translate(items[selectedIndex]) != null) {
                        toggleButton.setText(app.core.LanguageManager.getInstance().translate(items[selectedIndex]));
                    } else {
                        toggleButton.setText(items[selectedIndex]);
                    }
                }

                // Called without a null check, so setOnSelectListener has to be used before any
                // item can be picked.
                selectListener.DoAction(index);
                dismissSelf();
            }
        });

        // Posted to the main handler so the text is set on the UI thread after configure returns;
        // an empty item list leaves the text unchanged.
        app.core.WatchListItem.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if(items.length>0) {
                    if (items[selectedIndex].equals("Contract Statement")) {
                        toggleButton.setText(app.core.LanguageManager.getInstance().translate("Contract_statement"));
                    } else if (items[selectedIndex].equals("Monthly Statement")) {
                        toggleButton.setText(app.core.LanguageManager.getInstance().translate("Monthly_statement"));
                    } else {
                        if(app.core.LanguageManager.getInstance().translate(items[selectedIndex]) != null) {
                            toggleButton.setText(app.core.LanguageManager.getInstance().translate(items[selectedIndex]));
                        } else {
                            toggleButton.setText(items[selectedIndex]);
                        }
                    }
                }
            }
        });
    }

    /*
     * Public methods
     */
    public void resetSelection() {

        // Works like setSelectedIndex(0) without its bounds check; the posted code reads items[0],
        // so the list must not be empty.
        app.core.WatchListItem.getMainHandler().post(new Runnable() {

            @Override
            public void run() {
                selectedIndex = 0;
                if(items[selectedIndex].equals("Contract Statement")) {
                    toggleButton.setText(app.core.LanguageManager.getInstance().translate("Contract_statement"));
                } else if(items[selectedIndex].equals("Monthly Statement")) {
                    toggleButton.setText(app.core.LanguageManager.getInstance().translate("Monthly_statement"));
                } else {
                    if(app.core.LanguageManager.getInstance().translate(items[selectedIndex]) != null) {
                        toggleButton.setText(app.core.LanguageManager.getInstance().translate(items[selectedIndex]));
                    } else {
                        toggleButton.setText(items[selectedIndex]);
                    }
                }
                popover.adapter.select(selectedIndex);
            }
        });
    }

    @Override
    public void onDismiss() {

        // Reopens the popup after a dismissal, then clears the window's dismiss listener so that a
        // later dismissal stays closed.
        this.showPopup();
        this.popupWindow.setOnDismissListener(null);
    }

    public void setListViewAdapterHeightDimenID(int dimenID){
        // Hands the dimension resource id to the adapter, which refreshes its items using it.
        this.popover.adapter.refreshItems(dimenID);
    }

    public void setOnSelectListener(OnSelectAction selectListener) {
        this.selectListener = selectListener;
    }

    public void setSelectedIndex(int index) {
        // Indices at or past the item count are ignored; the index is stored at once, while the
        // text and the list highlight update later on the main thread.
        if (index < this.items.length)
        {
            this.selectedIndex = index;

            app.core.WatchListItem.getMainHandler().post(new Runnable() {

                @Override
                public void run() {
                    if(items[selectedIndex].equals("Contract Statement")) {
                        toggleButton.setText(app.core.LanguageManager.getInstance().translate("Contract_statement"));
                    } else if(items[selectedIndex].equals("Monthly Statement")) {
                        toggleButton.setText(app.core.LanguageManager.getInstance().translate("Monthly_statement"));
                    } else {
                        if(app.core.LanguageManager.getInstance().translate(items[selectedIndex]) != null) {
                            toggleButton.setText(app.core.LanguageManager.getInstance().translate(items[selectedIndex]));
                        } else {
                            toggleButton.setText(items[selectedIndex]);
                        }
                    }
                    popover.adapter.select(selectedIndex);
                }
            });
        }
    }

    /**
     * Boxed because the field is an Integer; configure sets it, so it is not null after
     * construction.
     */
    public Integer getSelectedIndex() {
        return this.selectedIndex;
    }

    public String getSelectedItem() {
        return this.items[this.selectedIndex];
    }

    /**
     * Creates the shared list on first use and adds each spinner at most once; it is synchronized
     * with the other static methods because all spinners share the list.
     */
    public static synchronized void addInstance(PopupSpinner spinner) {

        if (openInstances == null)
            openInstances = new ArrayList<PopupSpinner>();

        if (!openInstances.contains(spinner))
            openInstances.add(spinner);
    }

    public static synchronized void removeInstance(PopupSpinner spinner) {

        if (openInstances != null && openInstances.contains(spinner)) {
            openInstances.remove(spinner);
        }
    }

    /**
     * Drops the list without dismissing any popup; the next addInstance starts a new one.
     */
    public static synchronized void clearInstances() {

        if (openInstances != null) {
            openInstances = null;
        }
    }

    public static synchronized void dismissAll() {

        if (openInstances != null) {

            // Removing through the iterator while looping avoids a ConcurrentModificationException
            // and leaves the list empty rather than null.
            Iterator<PopupSpinner> iterator = openInstances.iterator();
            while (iterator.hasNext()) {

                iterator.next().dismissPopup();
                iterator.remove();
            }
        }
    }

    /*
     * Public types
     */
    public static interface OnSelectAction {
        void DoAction(int index);
    }

    public static enum PopupDirection
    {
        Down,
        Right;
    }

    /*
     * Member variables
     */
    private PopoverListView popover;
    private PopupWindow popupWindow;
    private ToggleButton toggleButton;
    private RelativeLayout popoverContainer;
    private String[] items;
    private PopupSpinner.PopupDirection direction;
    private Integer selectedIndex;
    private OnSelectAction selectListener;
    /**
     * Spinners whose popup has been shown and that have not yet been removed; null until the first
     * addInstance and after clearInstances.
     */
    private static ArrayList<PopupSpinner> openInstances;
}
