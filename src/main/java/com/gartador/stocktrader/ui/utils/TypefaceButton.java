/*
 * A Button that applies a font file named by the fontPath attribute, loaded from the app assets
 * with TypefaceUtils, both when inflated from XML and whenever setTextAppearance applies a style.
 */
package com.gartador.stocktrader.ui.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import io.github.inflationx.calligraphy3.TypefaceUtils;

import sg.com.utrade.androidapp.R;

public class TypefaceButton extends Button {
    /**
     * A one-attribute set, so index 0 of each TypedArray obtained with it is fontPath.
     */
    private static int[] fontAttrs = new int[]{R.attr.fontPath};

    public TypefaceButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, fontAttrs);
            String fontpath = ta.getString(0);

            // Without fontPath the inherited typeface is kept.
            if (fontpath != null) {
                setTypeface(TypefaceUtils.load(getResources().getAssets(), fontpath));
            }
            ta.recycle();
        }
    }

    @Override
    public void setTextAppearance(Context context, int resid) {
        // The style is applied first, so a fontPath in that style then replaces whatever typeface
        // the style set.
        super.setTextAppearance(context, resid);
        TypedArray ta = context.obtainStyledAttributes(resid, fontAttrs);
        String fontpath = ta.getString(0);
        if (fontpath != null){
            setTypeface(TypefaceUtils.load(getResources().getAssets(), fontpath));
        }
        ta.recycle();
    }
}
