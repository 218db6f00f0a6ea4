package com.gartador.stocktrader.ui.utils;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TypefaceTextView that, when asked to, shrinks its text size until the text fits its width. The
 * size never goes above the max text size (the size the text had when fitting was turned on,
 * unless set) nor below the min text size.
 */
public class AutoResizeTextView extends TypefaceTextView {

	public interface OnTextResizeListener {
		void onTextResize(TextView textView, float oldSize, float newSize);
	}

	private static final float DEFAULT_MIN_TEXT_SIZE = 8;

	private boolean adjustSizeToFitWidth = false;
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
		if (adjust && maxTextSize == 0) {
			maxTextSize = getTextSize();
		}
		requestLayout();
	}

	/** The size in sp that fitting starts from. */
	public void setMaxTextSize(float size) {
		maxTextSize = spToPx(size);
		setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize);
		requestLayout();
	}

	/** The size in sp that fitting stops at. */
	public void setMinTextSize(int size) {
		minTextSize = spToPx(size);
		requestLayout();
	}

	public void setOnResizeListener(OnTextResizeListener listener) {
		resizeListener = listener;
	}

	/** Goes back to the max text size; the next layout fits again. */
	public void resetTextSize() {
		if (maxTextSize > 0) {
			setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize);
		}
		requestLayout();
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
		if (width <= 0 || text == null || text.length() == 0 || maxTextSize <= 0) {
			return;
		}
		float oldSize = getTextSize();
		TextPaint paint = new TextPaint(getPaint());
		float size = maxTextSize;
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
