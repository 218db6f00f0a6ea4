package com.gartador.stocktrader.ui.utils;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TypefaceTextView that, when asked to, shrinks its text size until the text fits its width.
 * Fitting starts from the text's own size (the size it had when fitting was turned on or a max
 * was set); the size never goes above the max text size, when one is set, nor below the min.
 */
public class AutoResizeTextView extends TypefaceTextView {

	public interface OnTextResizeListener {
		void onTextResize(TextView textView, float oldSize, float newSize);
	}

	private static final float DEFAULT_MIN_TEXT_SIZE = 8;

	private boolean adjustSizeToFitWidth = false;
	private float textSize = 0;
	private float maxTextSize = 0;
	private float minTextSize;
	private OnTextResizeListener resizeListener;

	public AutoResizeTextView(Context context) {
		super(context);
		minTextSize = spToPx(DEFAULT_MIN_TEXT_SIZE);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		minTextSize = spToPx(DEFAULT_MIN_TEXT_SIZE);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		minTextSize = spToPx(DEFAULT_MIN_TEXT_SIZE);
	}

	public void setAdjustSizeToFitWidth(boolean adjust) {
		adjustSizeToFitWidth = adjust;
		if (adjust && textSize == 0) {
			textSize = getTextSize();
		}
		requestLayout();
	}

	/** The size in sp that the text never goes above. */
	public void setMaxTextSize(float size) {
		if (textSize == 0) {
			textSize = getTextSize();
		}
		maxTextSize = spToPx(size);
		resetTextSize();
	}

	/** The size in sp that fitting stops at. */
	public void setMinTextSize(int size) {
		minTextSize = spToPx(size);
		requestLayout();
	}

	public void setOnResizeListener(OnTextResizeListener listener) {
		resizeListener = listener;
	}

	/** Goes back to the size fitting starts from; the next layout fits again. */
	public void resetTextSize() {
		if (textSize > 0) {
			setTextSize(TypedValue.COMPLEX_UNIT_PX, startTextSize());
		}
		requestLayout();
	}

	private float startTextSize() {
		return maxTextSize > 0 ? Math.min(textSize, maxTextSize) : textSize;
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		if (adjustSizeToFitWidth) {
			resetTextSize();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (adjustSizeToFitWidth) {
			fitText(right - left - getCompoundPaddingLeft() - getCompoundPaddingRight());
		}
	}

	private void fitText(int width) {
		CharSequence text = getText();
		if (width <= 0 || text == null || text.length() == 0 || textSize <= 0) {
			return;
		}
		float oldSize = getTextSize();
		TextPaint paint = new TextPaint(getPaint());
		float size = startTextSize();
		paint.setTextSize(size);
		while (size > minTextSize && paint.measureText(text, 0, text.length()) > width) {
			size = Math.max(minTextSize, size - 1);
			paint.setTextSize(size);
		}
		if (size != oldSize) {
			setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			if (resizeListener != null) {
				resizeListener.onTextResize(this, oldSize, size);
			}
		}
	}

	private float spToPx(float sp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
	}
}
