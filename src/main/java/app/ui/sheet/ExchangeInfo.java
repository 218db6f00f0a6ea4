/*
 * Runs at most one translation animation at a time for a SlideUpSheet. Each frame moves the view
 * and passes a percent of its height through onProgress to SlideUpSheet.onSlide. An animation that
 * is not replaced calls SlideUpSheet.onSettled with its target y when it ends.
 */
package app.ui.sheet;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;

/**
 * What the drag handling hands over to the sheet: the animation of the sheet's view between its
 * resting place (0) and hidden (its height), and the slide percent of every step.
 */
class ExchangeInfo {

    private final SlideUpSheet sheet;

    private ValueAnimator running;

    ExchangeInfo(SlideUpSheet sheet) {
        this.sheet = sheet;
    }

    public void animateTo(float fromY, final float toY) {
        final View view = sheet.getSheetView();
        // running is cleared before cancel, so the cancelled animator's onAnimationEnd sees it is
        // no longer current and skips onSettled.
        if (running != null) {
            ValueAnimator previous = running;
            running = null;
            previous.cancel();
        }
        ValueAnimator animator = ValueAnimator.ofFloat(fromY, toY);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float y = (float) animation.getAnimatedValue();
                view.setTranslationY(y);
                // For example, y 150 on a 300 px view gives 50; an unmeasured view reports 100 for
                // any downward offset and 0 otherwise.
                onProgress(view.getHeight() > 0 ? y * 100 / view.getHeight() : (y > 0 ? 100 : 0));
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (running != animation) {
                    return;
                }
                running = null;
                sheet.onSettled(toY);
            }
        });
        running = animator;
        animator.start();
    }

    public void onProgress(float percent) {
        sheet.onSlide(percent);
    }
}
