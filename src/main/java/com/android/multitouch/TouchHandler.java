package com.android.multitouch;

import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;

/**
 * Drags the view it is set on with one or two fingers, scales it by a pinch and rotates it by
 * turning two fingers. Each of the three can be switched off. Finger positions are mapped into
 * the parent's coordinates, which do not change when the view itself moves.
 */
public class TouchHandler implements View.OnTouchListener {

    private static final float MIN_SCALE = 0.2f;
    private static final float MAX_SCALE = 10f;

    private TouchCallback callback;
    private boolean translateEnabled = true;
    private boolean scaleEnabled = true;
    private boolean rotateEnabled = true;

    private float lastX, lastY, lastSpan, lastAngle;
    private int lastCount;

    public TouchHandler(TouchCallback callback) {
        this.callback = callback;
    }

    public void setTranslateEnabled(boolean enabled) {
        translateEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    public void setRotateEnabled(boolean enabled) {
        rotateEnabled = enabled;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (callback != null) {
            callback.onTouch(view, event);
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            lastCount = 0;
            return true;
        }
        // A lifted finger is left out, so the remaining ones continue without a jump.
        int skip = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        float[] points = parentPoints(view, event, skip);
        int count = points.length / 2;
        float x = count > 1 ? (points[0] + points[2]) / 2 : points[0];
        float y = count > 1 ? (points[1] + points[3]) / 2 : points[1];
        float span = count > 1 ? (float) Math.hypot(points[2] - points[0], points[3] - points[1]) : 0;
        float angle = count > 1 ? (float) Math.toDegrees(Math.atan2(points[3] - points[1], points[2] - points[0])) : 0;

        if (action == MotionEvent.ACTION_MOVE && count == lastCount) {
            if (translateEnabled) {
                view.setTranslationX(view.getTranslationX() + x - lastX);
                view.setTranslationY(view.getTranslationY() + y - lastY);
            }
            if (count > 1 && scaleEnabled && lastSpan > 0) {
                float scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, view.getScaleX() * span / lastSpan));
                view.setScaleX(scale);
                view.setScaleY(scale);
            }
            if (count > 1 && rotateEnabled) {
                view.setRotation(view.getRotation() + angle - lastAngle);
            }
        }
        lastX = x;
        lastY = y;
        lastSpan = span;
        lastAngle = angle;
        lastCount = count;
        return true;
    }

    /**
     * The first two pointers (less the skipped one) in the parent's coordinates, as x,y pairs.
     */
    private static float[] parentPoints(View view, MotionEvent event, int skip) {
        int count = Math.min(2, event.getPointerCount() - (skip >= 0 ? 1 : 0));
        float[] points = new float[Math.max(1, count) * 2];
        for (int i = 0, p = 0; p < count && i < event.getPointerCount(); i++) {
            if (i == skip) continue;
            points[p * 2] = event.getX(i);
            points[p * 2 + 1] = event.getY(i);
            p++;
        }
        Matrix matrix = view.getMatrix();
        matrix.mapPoints(points);
        return points;
    }
}
