/*
 * A horizontal segmented control that builds one TypefaceToggleButton per option from XML
 * attributes. A single shared checked-change listener handles user toggles: it blocks unchecking
 * the last checked button, flips the other buttons, restyles all of them and reports the changed
 * index to an optional OnSwitchListener. setSelectedIndex changes the selection from code without
 * notifying that listener. Both paths detach the listener while they call setChecked, so their own
 * changes do not call it again.
 */
package com.gartador.stocktrader.ui.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

import sg.com.utrade.androidapp.R;

public class SLSwitch extends LinearLayout {
    public List<ToggleButton> buttons;
    private OnSwitchListener listener;

    /**
     * buttonView is the button whose state changed and isChecked is its new state.
     */
    private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            boolean allunchecked = true;

            for (ToggleButton button : SLSwitch.this.buttons) {
                if (button.isChecked()) {
                    allunchecked = false;
                    break;
                }
            }

            // At least one option must stay selected
            if (allunchecked) {
                // The listener is removed around setChecked so that undoing the uncheck does not
                // call this method again.
                buttonView.setOnCheckedChangeListener(null);
                buttonView.setChecked(true);
                updateButtonStyle((ToggleButton)buttonView);
                buttonView.setOnCheckedChangeListener(this);
                return;
            }

            for (ToggleButton button : buttons) {
                button.setOnCheckedChangeListener(null);
            }

            for (ToggleButton button : SLSwitch.this.buttons) {
                // In a two-button switch, checking the second button unchecks the first;
                // buttonView itself is left as the user set it.
                if (buttonView != button && button.isChecked() == isChecked) {
                    button.setChecked(!isChecked);
                }
                updateButtonStyle(button);
            }

            if (SLSwitch.this.listener != null) {
                // Reports the position of buttonView in the list.
                SLSwitch.this.listener.onSwitch(buttons.indexOf(buttonView));
            }

            for (ToggleButton button : SLSwitch.this.buttons) {
                button.setOnCheckedChangeListener(this);
            }
        }
    };

    /**
     * Checked and unchecked buttons get different text appearance styles; the TypefaceToggleButton
     * override also applies any fontPath those styles define.
     */
    private void updateButtonStyle(ToggleButton button) {
        if (button.isChecked()) {
            button.setTextAppearance(getContext(), R.style.ThemeTypeSegmentSelected);
        } else {
            button.setTextAppearance(getContext(), R.style.ThemeTypeSegmentUnselected);
        }
    }

	public SLSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		
		String[] options = null;
		int selectedoption = 0;
        TypedArray bgdrawables = null;
		int numberofoptions;
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SLSwitch);

		TypedValue tv = new TypedValue();

        // Attribute index 3 names a string array of labels, index 0 gives the button count
        // (default 2), index 2 a 1-based selected position and index 1 a typed array of background
        // drawables.
        if (a.getValue(3, tv)) {
        	options = context.getResources().getStringArray(tv.resourceId);
        }
		numberofoptions = a.getInteger(0, 2);
		// Converted to 0-based: the default of 1 selects the first button, and 2 selects the
		// second.
		selectedoption = a.getInteger(2, 1) - 1;

        tv = new TypedValue();
        if (a.getValue(1, tv)) {
            bgdrawables = context.getResources().obtainTypedArray(tv.resourceId);
        }
        a.recycle();

		buttons = new ArrayList<>();
		
		for (int i=0; i<numberofoptions; i++) {
			ToggleButton button = new TypefaceToggleButton(context);
			LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
			button.setLayoutParams(params);
	        button.setEnabled(true);
			button.setClickable(true);
			button.setTextOff(null);
			button.setTextOn(null);
			button.setSingleLine(true);
			button.setPadding(0, 2, 0, 2);
			button.setGravity(Gravity.CENTER);
			// Buttons without a matching label get empty text; textOn and textOff are null so the
			// label stays the same in both states.
			button.setText((options != null && options.length > i) ? options[i] : "");
			// If the selected position is outside 0 to numberofoptions - 1, no button starts
			// checked.
			button.setChecked(i == selectedoption);

			int bgDrawableResId = R.drawable.bg_segment;
            if (bgdrawables != null && bgdrawables.length() > i) {
                bgDrawableResId = bgdrawables.getResourceId(i, R.drawable.bg_segment);
            }
            button.setBackgroundResource(bgDrawableResId);
            button.setOnCheckedChangeListener(this.checkedListener);
			// Skipped in the layout editor preview.
			if (!isInEditMode()) {
				updateButtonStyle(button);
			}

			addView(button);
			buttons.add(button);
		}
		if (bgdrawables != null) {
			bgdrawables.recycle();
		}
	}
	
	
	/**
	 * Returns the position of the first checked button, or -1 when none is checked.
	 */
	public int getSelectedIndex(){
		for (ToggleButton button : buttons) {
			if (button.isChecked()) {
				return buttons.indexOf(button);
			}
		}
		return -1;
	}

    public void setListener(OnSwitchListener listener) {
        this.listener = listener;
    }
	
	/**
	 * Checks only the button at index and unchecks the rest with the listener detached, so
	 * OnSwitchListener is not called; an out-of-range index leaves every button unchecked.
	 */
	public void setSelectedIndex(int index){
		for (ToggleButton button : buttons) {
			button.setOnCheckedChangeListener(null);
			if (buttons.indexOf(button) == index) {
				button.setChecked(true);
			} else {
				button.setChecked(false);
			}
			updateButtonStyle(button);
			button.setOnCheckedChangeListener(this.checkedListener);
		}
	}

    public interface OnSwitchListener {
        void onSwitch(int index);
    }
}
