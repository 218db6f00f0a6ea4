/*
 * A subclass of d.a.a that reads a fontPath attribute and loads it with TypefaceUtils from the app
 * assets. The path given in XML at construction is stored in the inherited field C. The path from
 * a style passed to setSelectedTheme is stored in G. When no fontPath is present, the field keeps
 * its inherited value.
 */
package com.gartador.stocktrader.ui.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import io.github.inflationx.calligraphy3.TypefaceUtils;

import sg.com.utrade.androidapp.R;

public class TypefacePagerSlidingTabStrip extends d.a.a {
	/**
	 * Index 0 of every TypedArray obtained with this set is fontPath.
	 */
	private static int[] fontAttrs = new int[]{R.attr.fontPath};

	public TypefacePagerSlidingTabStrip(Context context, AttributeSet attrs) {
        // Delegates to the three-argument constructor below, then reads fontPath from attrs and
        // assigns C in the same way.
        this(context, attrs, 0);
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, fontAttrs);
            String fontpath = ta.getString(0);
            if (fontpath != null) {
            	C = TypefaceUtils.load(getResources().getAssets(), fontpath);
            }
            ta.recycle();
        }
    }

	@Override
	public void setSelectedTheme(int resid) {
		// The superclass handles resid first; the font named in that style is then loaded into G.
		super.setSelectedTheme(resid);
		TypedArray ta = getContext().obtainStyledAttributes(resid, fontAttrs);
		String fontpath = ta.getString(0);
		if (fontpath != null){
			G = TypefaceUtils.load(getResources().getAssets(), fontpath);
		}
		ta.recycle();
	}

	public TypefacePagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Null attrs, as when created from code, skip the font lookup.
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, fontAttrs);
            String fontpath = ta.getString(0);
            
            if (fontpath != null) {
            	C = TypefaceUtils.load(getResources().getAssets(), fontpath);
            }
            ta.recycle();
        }
    }
    
    
}
