/*
 * Limits an EditText to numeric input. Each constructor sets TYPE_CLASS_NUMBER after super, so the
 * value replaces any inputType given in XML attributes.
 */
package com.gartador.stocktrader.ui.utils;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText for one-time passwords: digits only.
 */
public class SLOTPEditText extends EditText {

    public SLOTPEditText(Context context) {
        super(context);
        setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    public SLOTPEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    public SLOTPEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setInputType(InputType.TYPE_CLASS_NUMBER);
    }
}
