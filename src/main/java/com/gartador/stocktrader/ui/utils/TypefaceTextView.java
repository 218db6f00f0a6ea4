/*
 * A TextView that loads a typeface with TypefaceUtils from the fontPath asset path. The path is
 * read from XML attributes in the attribute constructors and from any style passed to
 * setTextAppearance. Without a fontPath, the typeface it already has stays in place.
 */
package com.gartador.stocktrader.ui.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import io.github.inflationx.calligraphy3.TypefaceUtils;

import sg.com.utrade.androidapp.R;

public class TypefaceTextView extends TextView {
	
	/**
	 * Only fontPath, so each TypedArray made from it is read at index 0.
	 */
	private static int[] fontAttrs = new int[]{R.attr.fontPath};
		
	/**
	 * Reads no attributes, so only a later setTextAppearance call can give this view a font.
	 */
	public TypefaceTextView(Context context) {
		super(context);
	}
	
	@Override
    public void setTextAppearance(Context context, int resid) {
        // The style is applied before the font, so a fontPath in the style wins over the typeface
        // the style sets.
        super.setTextAppearance(context, resid);
		TypedArray ta = context.obtainStyledAttributes(resid, fontAttrs);
		String fontpath = ta.getString(0);
		if (fontpath != null){
			setTypeface(TypefaceUtils.load(getResources().getAssets(), fontpath));
		}        
        ta.recycle();
    }

    public TypefaceTextView(Context context, AttributeSet attrs) {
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

    /**
     * Same font lookup as the two-argument constructor, with an added default style attribute
     * passed to TextView.
     */
    public TypefaceTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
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
