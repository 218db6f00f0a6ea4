/*
 * A ToggleButton that loads a typeface with TypefaceUtils from the fontPath asset path, taken from
 * XML attributes or from styles given to setTextAppearance. SLSwitch creates its segments with
 * this class.
 */
package com.gartador.stocktrader.ui.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import io.github.inflationx.calligraphy3.TypefaceUtils;

import sg.com.utrade.androidapp.R;

public class TypefaceToggleButton extends ToggleButton {
	
	private static int[] fontAttrs = new int[]{R.attr.fontPath};

	/**
	 * The constructor SLSwitch uses; it reads no font, so the font comes from the segment styles
	 * that SLSwitch passes to setTextAppearance.
	 */
	public TypefaceToggleButton(Context context) {
		super(context);
	}
	
	@Override
    public void setTextAppearance(Context context, int resid) {
        // Applied first so the fontPath typeface, if the style has one, replaces the style's own
        // typeface.
        super.setTextAppearance(context, resid);
		TypedArray ta = context.obtainStyledAttributes(resid, fontAttrs);
		String fontpath = ta.getString(0);
		if (fontpath != null){
			setTypeface(TypefaceUtils.load(getResources().getAssets(), fontpath));
		}
        
        ta.recycle();
    }

    public TypefaceToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, fontAttrs);
            String fontpath = ta.getString(0);
            
            if (fontpath != null) {
            	setTypeface(TypefaceUtils.load(getResources().getAssets(), fontpath));
            }
            ta.recycle();
        }
    }
}
