/*
 * A compound numeric input: an EditText between minus and plus ImageButtons, inflated from a
 * layout in the constructor. Each button click parses the current text, steps it by incrementUnit,
 * clamps it at zero and writes it back in the format for the value kind. A TextWatcher regroups
 * Quantity input with commas and passes every text event on to the optional textListener. The
 * value kind and button visibility are read once from XML attributes. incrementUnit, trimDecimals
 * and both listeners can be set later, because they are read again on every event.
 */
package com.gartador.stocktrader.ui.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import app.core.WatchListItem;
import app.core.Utility;
import sg.com.utrade.androidapp.R;

public class SLPlusMinusTextView extends LinearLayout {
	/**
	 * Holds the last formatter built by getFormatter; the click handler builds its own formatter
	 * and does not read this field.
	 */
	private DecimalFormat formatter;
	/**
	 * When true, values of 1.0 or more use two decimals instead of three, both in getFormatter and
	 * after a button step.
	 */
	private boolean trimDecimals;
	private TextWatcher textListener;
	private View.OnClickListener buttonListener;
	/**
	 * Amount added or subtracted per button click; defaults to 1.
	 */
	private double incrementUnit = 1;

	/**
	 * Uses the application context from WatchListItem, so no XML attributes apply and the field
	 * defaults to Price with visible buttons.
	 */
	public SLPlusMinusTextView(){
		this(WatchListItem.getInstance().getAppContext());
	}
	
	public EditText editText;
	public ImageButton plusButton;
	public ImageButton minusButton;

    /**
     * Set in the constructor from the XML price flag; it decides the input type and whether clicks
     * and edits format the value as a decimal or as a grouped integer.
     */
    private ValueKind valueKind;

    public enum ValueKind {
        Price, Quantity
    }

    public void setTrimDecimals(boolean trimDecimals) {
        this.trimDecimals = trimDecimals;
    }

    /**
     * Rebuilds the pattern from the current text on every call: with trimDecimals, text 12.5 gives
     * 0.00 and 0.5 gives 0.000; without it the pattern is always 0.000. Locale.US symbols keep a
     * dot as the decimal separator.
     */
    public DecimalFormat getFormatter() {
        if (trimDecimals) {
            String format = "0.000";
            if (Utility.getInstance().parseAbbreviatedNumber(editText.getText().toString()) >= 1.0) {
                format = "0.00";
            }
            formatter = new DecimalFormat(format, new DecimalFormatSymbols(Locale.US));
        } else {
        	formatter = new DecimalFormat("0.000", new DecimalFormatSymbols(Locale.US));
        }
        return formatter;
    }

    public double getIncrementUnit() {
        return incrementUnit;
    }

    public void setButtonListener(View.OnClickListener buttonListener) {
        this.buttonListener = buttonListener;
    }

    public void setIncrementUnit(double incrementUnit) {
        this.incrementUnit = incrementUnit;
    }

    public void setTextListener(TextWatcher textListener) {
        this.textListener = textListener;
    }

    public SLPlusMinusTextView(Context context){
		this(context, null);
	}

	public SLPlusMinusTextView(Context context, AttributeSet attrs){
		super(context, attrs);
		inflate(context, R.layout.view_plusminus, this);
		formatter = new DecimalFormat("0.000", new DecimalFormatSymbols(Locale.US));
		
		editText = (EditText)findViewById(R.id.plusminus_text);
		minusButton = (ImageButton)findViewById(R.id.plusminus_minus);
		plusButton = (ImageButton)findViewById(R.id.plusminus_plus);
		
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty field is treated as zero so the parse below has a number to start from.
				if (editText.getText().length() == 0) {
					editText.setText("0");
				}

                // Minus subtracts incrementUnit and plus adds it, e.g. text 1.5 with a unit of 0.5
                // and minus gives 1.0.
                Double nextVal = Utility.getInstance().parseAbbreviatedNumber(editText.getText().toString()) + incrementUnit * (v.getId() == minusButton.getId() ? -1 : 1);
                // Stepping stops at zero: 0.2 minus 1 becomes 0.0.
                if (nextVal < 0) nextVal = 0.0;
                if (valueKind == ValueKind.Price) {
                    // With trimDecimals, 1.0 formats as 1.00 and 0.995 as 0.995; Quantity values
                    // are truncated to an int instead.
                    editText.setText(new DecimalFormat(trimDecimals && nextVal >= 1.0 ? "0.00" : "0.000", new DecimalFormatSymbols(Locale.US)).format(nextVal));
                } else {
                    editText.setText(Integer.toString(nextVal.intValue()));
                }
                // The external listener runs after the text is updated, so it sees the new value.
                if (buttonListener != null) {
                    buttonListener.onClick(v);
                }
			}
		};
		minusButton.setOnClickListener(listener);
		plusButton.setOnClickListener(listener);

        if(!isInEditMode()) {
            editText.setTextAppearance(WatchListItem.getInstance().getAppContext(), R.style.ThemeTypeInfoValue);
        }

		boolean inputTypePrice = true;
		boolean hideButtons = false;

		if (attrs != null) {
			// Styleable index 1 is read as the price flag (default true) and index 0 as the
			// hide-buttons flag (default false).
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SLPlusMinusTextView);
			inputTypePrice = a.getBoolean(1, true);
			hideButtons = a.getBoolean(0, false);
			a.recycle();
		}

		if (inputTypePrice) {
            valueKind = ValueKind.Price;
			editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		} else {
            valueKind = ValueKind.Quantity;
			editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		}

		if (hideButtons) {
			minusButton.setVisibility(GONE);
			plusButton.setVisibility(GONE);
		} else {
			minusButton.setVisibility(VISIBLE);
			plusButton.setVisibility(VISIBLE);
		}

        editText.addTextChangedListener(new TextWatcher() {
            // Groups whole numbers with commas, e.g. 1234567 becomes 1,234,567.
            private DecimalFormat numberFormatter = new DecimalFormat("#,###", new DecimalFormatSymbols(Locale.US));

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (textListener != null) {
                    textListener.beforeTextChanged(s, start, count, after);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (textListener != null) {
                    textListener.onTextChanged(s, start, before, count);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Quantities are reformatted with grouping separators, keeping the cursor position
                if (valueKind == ValueKind.Quantity) {
                    // Detached while the text is rewritten so that setText does not call this
                    // watcher again.
                    editText.removeTextChangedListener(this);
                    try {
                        int inilen, endlen;
                        inilen = editText.getText().length();

                        // Existing commas are removed before parsing, so 12,3456 parses as 123456
                        // and is rewritten as 123,456.
                        String v = s.toString().replace(String.valueOf(numberFormatter.getDecimalFormatSymbols().getGroupingSeparator()), "");
                        Number n = numberFormatter.parse(v);
                        int cp = editText.getSelectionStart();
                        editText.setText(numberFormatter.format(n));
                        endlen = editText.getText().length();
                        // Moves the cursor by the change in length. Typing a fourth digit after
                        // 123 (cursor 4, length 4) gives 1,234 (length 5), so the cursor goes to
                        // 5. A position of 0 or past the end puts the cursor at the end.
                        int sel = cp + (endlen - inilen);
                        if (sel > 0 && sel < editText.getText().length()) {
                            editText.setSelection(sel);
                        } else {
                            editText.setSelection(editText.getText().length());
                        }
                    } catch (Exception ex) {
                    }
                    // Reattached even when parsing throws, since the catch block lets control
                    // reach this line.
                    editText.addTextChangedListener(this);
                }

                if (textListener != null) {
                    textListener.afterTextChanged(s);
                }
            }
        });
    }
}
