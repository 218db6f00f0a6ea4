/*
 * Flips one view into another over 700 ms by rotating with a Camera about the view's centre on the
 * X or Y axis; initialize, run by the animation framework before frames are drawn, records the
 * centre and creates the Camera. Halfway through, fromView is hidden and toView shown.
 */
package com.gartador.stocktrader.ui.utils;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class FlipAnimation extends Animation {
    private Camera camera;
    private View fromView;
    private View toView;
    private boolean rotateAroundX;
    private float pivotX;
    private float pivotY;
    private boolean reverseDirection = true;

    public FlipAnimation(View fromView, View toView, boolean rotateAroundX) {
        this.fromView = fromView;
        this.toView = toView;
        this.rotateAroundX = rotateAroundX;

        setDuration(700);
        setFillAfter(false);
        setInterpolator(new AccelerateDecelerateInterpolator());
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {

        // The PI terms cancel, so this is interpolatedTime × 180: 0.25 gives 45 degrees, while
        // 0.75 gives 135 minus 180, that is -45, so the new face turns in from edge-on;
        // reverseDirection then flips the sign.
        float degrees = (float) (interpolatedTime * Math.PI * 180.0 / Math.PI);
        if (interpolatedTime >=0.5f) {
            degrees -= 180.f;
            fromView.setVisibility(View.GONE);
            toView.setVisibility(View.VISIBLE);
        }
        if (reverseDirection) {
            degrees = -degrees;
        }

        Matrix matrix = transformation.getMatrix();
        camera.save();
        if (rotateAroundX) {
            camera.rotateX(degrees);
        } else {
            camera.rotateY(degrees);
        }
        camera.getMatrix(matrix);
        camera.restore();

        matrix.preTranslate(-pivotX, -pivotY);
        matrix.postTranslate(pivotX, pivotY);

    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        pivotX = width / 2;
        pivotY = height / 2;
        camera = new Camera();
    }
}
