/*
 * Lets outside code watch touches on an area without taking them from the views inside it.
 * dispatchTouchEvent reports each event to the listener for its phase, then hands the event on
 * unchanged. The three setters each hold one listener, and a null listener means that phase is not
 * reported.
 */
package com.gartador.stocktrader.ui.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that reports every touch passing over it (down, move, up) to its listeners
 * before its children get it. It never consumes the touch.
 */
public class SLInterceptTouchRelativeLayout extends RelativeLayout {

    public interface OverLayerTouchListener {
        void onTouch(MotionEvent event);
    }

    public interface OverLayerTouchUpListener {
        void onTouchUp();
    }

    /**
     * Down and move share one listener type that receives the MotionEvent; the up listener gets no
     * event.
     */
    private OverLayerTouchListener touchDownListener;
    private OverLayerTouchListener touchMoveListener;
    private OverLayerTouchUpListener touchUpListener;

    public SLInterceptTouchRelativeLayout(Context context) {
        super(context);
    }

    public SLInterceptTouchRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SLInterceptTouchRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOverLayerTouchDownListener(OverLayerTouchListener listener) {
        touchDownListener = listener;
    }

    public void setOverLayerTouchMoveListener(OverLayerTouchListener listener) {
        touchMoveListener = listener;
    }

    public void setOverLayerTouchUpListener(OverLayerTouchUpListener listener) {
        touchUpListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // getActionMasked strips the pointer index. ACTION_POINTER_DOWN and ACTION_POINTER_UP
        // therefore fall to default and report nothing.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (touchDownListener != null) touchDownListener.onTouch(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMoveListener != null) touchMoveListener.onTouch(ev);
                break;
            case MotionEvent.ACTION_UP:
            // Cancel is reported like an up, so the up listener hears the end of every gesture,
            // including one a parent takes over.
            case MotionEvent.ACTION_CANCEL:
                if (touchUpListener != null) touchUpListener.onTouchUp();
                break;
            default:
                break;
        }
        // The return value is the one super decides, so the listeners never change which child
        // handles the touch.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }
}
