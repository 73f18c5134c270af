package com.android.magicBrushView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Paints with a picture brush: while drawing is enabled, the brush bitmap is stamped along the
 * finger, one stamp per brush width. Each stroke keeps its own brush, so undo removes the last
 * stroke and a brush change leaves earlier strokes as they were. While drawing is disabled,
 * touches pass through to the views below.
 */
public class MagicBrushView extends View {

    public boolean drawingDisabled = true;

    private Bitmap brush;
    private float stampSize;
    private ArrayList<Stroke> strokes = new ArrayList<>();
    private Stroke current;
    private float lastX, lastY;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private RectF rect = new RectF();

    public MagicBrushView(Context context) {
        this(context, null);
    }

    public MagicBrushView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MagicBrushView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        stampSize = 32 * getResources().getDisplayMetrics().density;
    }

    public void setMagicBrushRes(Bitmap brush) {
        this.brush = brush;
    }

    public void undo() {
        if (!strokes.isEmpty()) {
            strokes.remove(strokes.size() - 1);
            invalidate();
        }
    }

    public void clearAll() {
        strokes.clear();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (drawingDisabled || brush == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                current = new Stroke(brush);
                strokes.add(current);
                stamp(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                if (current == null) break;
                // Stamps fill the way from the last one so a fast move leaves no gap.
                float distance = (float) Math.hypot(x - lastX, y - lastY);
                int steps = (int) (distance / stampSize);
                float startX = lastX, startY = lastY;
                for (int i = 1; i <= steps; i++) {
                    stamp(startX + (x - startX) * i * stampSize / distance,
                            startY + (y - startY) * i * stampSize / distance);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                current = null;
                break;
        }
        return true;
    }

    private void stamp(float x, float y) {
        current.points.add(new float[]{x, y});
        lastX = x;
        lastY = y;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = stampSize / 2;
        for (Stroke stroke : strokes) {
            for (float[] p : stroke.points) {
                rect.set(p[0] - half, p[1] - half, p[0] + half, p[1] + half);
                canvas.drawBitmap(stroke.brush, null, rect, paint);
            }
        }
    }

    private static class Stroke {
        Bitmap brush;
        ArrayList<float[]> points = new ArrayList<>();

        Stroke(Bitmap brush) {
            this.brush = brush;
        }
    }
}
