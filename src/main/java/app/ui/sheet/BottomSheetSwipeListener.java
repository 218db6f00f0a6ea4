/*
 * Turns touch drags into movement of a sheet view, with onDownTouch for a sheet dragged downward
 * from rest and onUpTouch for one dragged upward. ACTION_DOWN records the start positions and
 * decides whether a drag may begin. ACTION_MOVE shifts the view by the finger's offset and reports
 * a progress percent to dragCallback. ACTION_UP either animates the sheet away or back to 0. Each
 * event ends by saving its raw coordinates in lastY and lastX, which the next event uses to work
 * out direction.
 */
package app.ui.sheet;

import android.view.MotionEvent;
import android.view.View;

class BottomSheetSwipeListener extends Trading {

    /**
     * updateDirection sets movingDown when raw Y has decreased since the previous event and
     * movingUp when it has increased; both are false when it is unchanged.
     */
    private boolean movingDown = false;
    private boolean movingUp = false;

    BottomSheetSwipeListener(SheetConfig config, ExchangeInfo info, SheetViews sheet) {
        super(config, info, sheet);
    }

    private void updateDirection(MotionEvent event) {
        movingDown = lastY - event.getRawY() > 0;
        movingUp = lastY - event.getRawY() < 0;
    }

    boolean onDownTouch(View view, MotionEvent event) {
        float currentY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float height = sheet.sheetView.getHeight();
                startY = event.getRawY();
                startTranslation = sheet.sheetView.getTranslationY();
                // A drag may start when checkTouch accepts the touch or the view-local Y lies
                // within sheet.threshold of the top. The non-short-circuit | makes checkTouch run
                // in both cases.
                dragging = checkTouch(view, event) | (sheet.threshold >= currentY);
                break;

            case MotionEvent.ACTION_UP:
                float translationY = sheet.sheetView.getTranslationY();
                // An unchanged translation means nothing was dragged, so the touch is treated as a
                // possible click; the event counts as consumed only when checkClick returns false.
                if (translationY == startTranslation) {
                    return !GestureHelper.checkClick(sheet.sheetView, event);
                }

                // Animates away only when the sheet was dragged past a fifth of its height and
                // movingUp was set on the last move; with height 500 the translation must exceed
                // 100 (integer division). Otherwise it snaps back to 0.
                if (sheet.sheetView.getTranslationY() > (sheet.sheetView.getHeight() / 5)
                        && movingUp) {
                    animator.animateTo(translationY, sheet.sheetView.getHeight());
                } else {
                    animator.animateTo(translationY, 0F);
                }
                dragging = true;
                movingDown = false;
                movingUp = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float touchTranslationY = event.getRawY() - startY;
                float translator = startTranslation + touchTranslationY;
                // Percent of the height, so translator 150 on height 500 gives 30. Only positive
                // translations are applied, so this handler never moves the sheet above its rest
                // position.
                float percent = (translator * 100) / sheet.sheetView.getHeight();
                updateDirection(event);

                if (translator > 0 && dragging) {
                    dragCallback.onProgress(percent);
                    sheet.sheetView.setTranslationY(translator);
                }
                break;
        }
        lastY = event.getRawY();
        lastX = event.getRawX();
        return true;
    }

    boolean onUpTouch(View view, MotionEvent event) {
        float currentY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float height = sheet.sheetView.getHeight();
                startY = event.getRawY();
                startTranslation = sheet.sheetView.getTranslationY();
                // Mirror of onDownTouch, with the extra start zone lying within threshold above
                // getTopEdge().
                dragging = checkTouch(view, event) | ((getTopEdge() - sheet.threshold) <= currentY);
                break;

            case MotionEvent.ACTION_UP:
                float translationY = sheet.sheetView.getTranslationY();
                if (translationY == startTranslation) {
                    return !GestureHelper.checkClick(sheet.sheetView, event);
                }

                // Animates away only past minus a fifth of the height with movingDown set,
                // targeting the height plus the view's top.
                if (sheet.sheetView.getTranslationY() < -(sheet.sheetView.getHeight() / 5)
                        && movingDown) {
                    animator.animateTo(translationY, sheet.sheetView.getHeight()
                            + sheet.sheetView.getTop());
                } else {
                    animator.animateTo(translationY, 0F);
                }
                dragging = true;
                break;
            case MotionEvent.ACTION_MOVE:
                float touchTranslationY = event.getRawY() - startY;
                float translator = startTranslation + touchTranslationY;
                // Dividing by the negated height turns upward, negative translations into a
                // positive percent; -100 on height 500 gives 20.
                float percent = (translator * 100) / -sheet.sheetView.getHeight();
                updateDirection(event);

                if (translator < 0 && dragging) {
                    dragCallback.onProgress(percent);
                    sheet.sheetView.setTranslationY(translator);
                }
                break;
        }
        lastY = event.getRawY();
        lastX = event.getRawX();
        return true;
    }
}
