/*
 * An EditText that loads its typeface from the fontPath asset path with TypefaceUtils, read from
 * XML attributes at inflation and from any style passed to setTextAppearance.
 */
package com.gartador.stocktrader.ui.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.EditText;

import io.github.inflationx.calligraphy3.TypefaceUtils;

import sg.com.utrade.androidapp.R;

public class TypefaceEditText extends EditText {
	/**
	 * Holds only fontPath, so every TypedArray built from it is read at index 0.
	 */
	private static int[] fontAttrs = new int[]{R.attr.fontPath};
	
    public TypefaceEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, fontAttrs);
            String fontpath = ta.getString(0);
            
            // A missing fontPath leaves the default typeface in place.
            if (fontpath != null) {
            	setTypeface(TypefaceUtils.load(getResources().getAssets(), fontpath));
            }
            ta.recycle();
        }
    }
    
    @Override
    public void setTextAppearance(Context context, int resid) {
    	// Runs first so the fontPath font, when present, overrides the typeface from the style.
    	super.setTextAppearance(context, resid);
		TypedArray ta = context.obtainStyledAttributes(resid, fontAttrs);
		String fontpath = ta.getString(0);
		if (fontpath != null){
			setTypeface(TypefaceUtils.load(getResources().getAssets(), fontpath));
		}        
        ta.recycle();
    }
}
