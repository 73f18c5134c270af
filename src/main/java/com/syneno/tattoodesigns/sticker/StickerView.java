/*
 * Two bitmaps are kept: the source and the one shown, which updateBitmap may swap for a coloured
 * version. The matrix maps bitmap pixels to view coordinates. place() fits it once, when a bitmap
 * and a non-zero size both exist, and touches then edit it. Before each hit test or edit,
 * mapCorners refreshes the corner array from the matrix. ACTION_DOWN picks a mode, ACTION_MOVE
 * translates or scales and rotates around the sticker's centre, and ACTION_UP or ACTION_CANCEL
 * ends the gesture. The listener hears of deletes, edit requests, selection and reordering.
 */
package com.syneno.tattoodesigns.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

/**
 * One sticker bitmap that is moved by a drag and scaled and rotated by its bottom-right control.
 * In edit mode it shows a frame, a delete control (top left), an edit control (top right) and
 * the scale/rotate control. A touch outside the sticker is not taken, so it reaches the views
 * below. The view fills its parent; the sticker's place is kept in a matrix.
 */
public class StickerView extends View {

    /**
     * The mode is chosen on ACTION_DOWN and read by ACTION_MOVE.
     */
    private static final int MODE_NONE = 0, MODE_MOVE = 1, MODE_SCALE_ROTATE = 2;

    private Bitmap sourceBitmap;
    /**
     * Starts as the source bitmap and is replaced by updateBitmap. Drawing and hit tests use this
     * one.
     */
    private Bitmap bitmap;
    private Matrix matrix = new Matrix();
    /**
     * Makes the initial fit happen once per setBitmap, so later size changes don't undo the user's
     * moves.
     */
    private boolean placed;
    private boolean inEdit;
    private StickerOperationListener listener;
    /**
     * The layer last passed to updateBitmap, read back through the getters. setBitmap resets it to
     * 0.
     */
    private int layerRed, layerGreen, layerBlue, layerAlpha;

    private int mode = MODE_NONE;
    /**
     * The previous touch point, and its distance and angle from the centre, so each move applies
     * only the change since the last event.
     */
    private float lastX, lastY, lastDistance, lastAngle;
    private float controlRadius;
    /**
     * The shortest top edge, in pixels, that scaling may shrink the sticker to.
     */
    private float minSize;
    /**
     * Four x,y pairs in view coordinates, valid only right after mapCorners.
     */
    private float[] corners = new float[8];
    private Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint controlPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path framePath = new Path();

    public StickerView(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        // A 12dp radius gives an 18dp touch radius, since onControl allows 1.5 times this.
        controlRadius = 12 * density;
        minSize = 24 * density;
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * density);
        framePaint.setColor(Color.GRAY);
        markPaint.setColor(Color.WHITE);
        markPaint.setStrokeWidth(2 * density);
    }

    /**
     * Shows a new sticker, centred at half the view's smaller side. The colour layer starts empty.
     */
    public void setBitmap(Bitmap bitmap) {
        this.sourceBitmap = bitmap;
        this.bitmap = bitmap;
        layerRed = layerGreen = layerBlue = layerAlpha = 0;
        placed = false;
        // If the view hasn't been laid out yet, place returns early and onSizeChanged or onDraw
        // places the sticker later.
        place();
        invalidate();
    }

    /**
     * The bitmap given to setBitmap, without the colour layer.
     */
    public Bitmap getBitmap() {
        return sourceBitmap;
    }

    /**
     * Shows the coloured bitmap in the sticker's place and keeps the colour layer that made it.
     */
    public void updateBitmap(Bitmap bitmap, int red, int green, int blue, int alpha) {
        if (bitmap == null) return;
        if (this.bitmap != null && placed) {
            // Keeps the on-screen size when the new bitmap has a different pixel size. For
            // example, 400x400 replaced by 200x200 pre-scales by 2, and because preScale acts in
            // bitmap space the top-left corner stays put.
            matrix.preScale((float) this.bitmap.getWidth() / bitmap.getWidth(),
                    (float) this.bitmap.getHeight() / bitmap.getHeight());
        }
        this.bitmap = bitmap;
        layerRed = red;
        layerGreen = green;
        layerBlue = blue;
        layerAlpha = alpha;
        invalidate();
    }

    public int getLayerRed() {
        return layerRed;
    }

    public int getLayerGreen() {
        return layerGreen;
    }

    public int getLayerBlue() {
        return layerBlue;
    }

    public int getLayerAlpha() {
        return layerAlpha;
    }

    public void setInEdit(boolean inEdit) {
        this.inEdit = inEdit;
        invalidate();
    }

    public void setOperationListener(StickerOperationListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        place();
    }

    private void place() {
        if (placed || bitmap == null || getWidth() == 0 || getHeight() == 0) return;
        // With a 1080x1920 view and a 500x250 bitmap, scale = 540 / 500 = 1.08. The sticker is
        // then 540x270 and is translated to (270, 825).
        float scale = Math.min(getWidth(), getHeight()) / 2f / Math.max(bitmap.getWidth(), bitmap.getHeight());
        matrix.reset();
        matrix.postScale(scale, scale);
        matrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2,
                (getHeight() - bitmap.getHeight() * scale) / 2);
        placed = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) return;
        // Covers the case where the size arrived before any bitmap, when onSizeChanged could not
        // place it.
        place();
        canvas.drawBitmap(bitmap, matrix, bitmapPaint);
        if (!inEdit) return;
        mapCorners();
        framePath.reset();
        framePath.moveTo(corners[0], corners[1]);
        // Draws lines to the top-right, bottom-right and bottom-left corners, and close() returns
        // to the top-left.
        for (int i = 2; i < 8; i += 2) framePath.lineTo(corners[i], corners[i + 1]);
        framePath.close();
        canvas.drawPath(framePath, framePaint);
        float r = controlRadius, m = controlRadius / 2;
        // Delete: a cross on red.
        drawControl(canvas, corners[0], corners[1], Color.RED);
        canvas.drawLine(corners[0] - m, corners[1] - m, corners[0] + m, corners[1] + m, markPaint);
        canvas.drawLine(corners[0] - m, corners[1] + m, corners[0] + m, corners[1] - m, markPaint);
        // Edit: a bar on blue.
        drawControl(canvas, corners[2], corners[3], Color.BLUE);
        canvas.drawLine(corners[2] - m, corners[3] + m, corners[2] + m, corners[3] - m, markPaint);
        // Scale and rotate: a dot on green.
        drawControl(canvas, corners[4], corners[5], Color.rgb(0, 150, 0));
        canvas.drawCircle(corners[4], corners[5], r / 4, markPaint);
    }

    private void drawControl(Canvas canvas, float x, float y, int color) {
        controlPaint.setColor(color);
        canvas.drawCircle(x, y, controlRadius, controlPaint);
    }

    /**
     * Corners of the shown bitmap in view coordinates: top left, top right, bottom right, bottom
     * left.
     */
    private void mapCorners() {
        float w = bitmap.getWidth(), h = bitmap.getHeight();
        corners[0] = 0; corners[1] = 0;
        corners[2] = w; corners[3] = 0;
        corners[4] = w; corners[5] = h;
        corners[6] = 0; corners[7] = h;
        matrix.mapPoints(corners);
    }

    private boolean onControl(float x, float y, int corner) {
        // corner is 0 for top left, 1 for top right, 2 for bottom right and 3 for bottom left. The
        // result is only valid after mapCorners.
        return Math.hypot(x - corners[corner * 2], y - corners[corner * 2 + 1]) <= controlRadius * 1.5f;
    }

    private boolean onSticker(float x, float y) {
        Matrix inverse = new Matrix();
        // A matrix that can't be inverted, such as one with zero scale, counts as no hit.
        if (!matrix.invert(inverse)) return false;
        float[] p = {x, y};
        inverse.mapPoints(p);
        // Maps the touch back into bitmap pixels, so a rotated or scaled sticker is hit-tested by
        // its true shape, not its bounding box.
        return p[0] >= 0 && p[1] >= 0 && p[0] <= bitmap.getWidth() && p[1] <= bitmap.getHeight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) return false;
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Refreshes the corners, since the matrix may have changed since the last draw.
                mapCorners();
                // The controls work only in edit mode and are checked before the body, with delete
                // first, so a touch where they overlap the sticker hits the control.
                if (inEdit && onControl(x, y, 0)) {
                    mode = MODE_NONE;
                    if (listener != null) listener.onDelete();
                    return true;
                } else if (inEdit && onControl(x, y, 1)) {
                    mode = MODE_NONE;
                    if (listener != null) listener.onEditRequested(this);
                    return true;
                } else if (inEdit && onControl(x, y, 2)) {
                    mode = MODE_SCALE_ROTATE;
                    // Starting values, so the first move is measured from where the finger went
                    // down.
                    lastDistance = distanceFromCentre(x, y);
                    lastAngle = angleFromCentre(x, y);
                } else if (onSticker(x, y)) {
                    mode = MODE_MOVE;
                    bringToFront();
                    if (listener != null) {
                        listener.onBringToFront(this);
                        listener.onSelected(this);
                    } else {
                        // With no listener, the view selects itself.
                        setInEdit(true);
                    }
                } else {
                    // Not taking ACTION_DOWN means the rest of this gesture goes to views below,
                    // not to this one.
                    return false;
                }
                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mode == MODE_MOVE) {
                    matrix.postTranslate(x - lastX, y - lastY);
                } else if (mode == MODE_SCALE_ROTATE) {
                    float distance = distanceFromCentre(x, y);
                    float angle = angleFromCentre(x, y);
                    // For example, lastDistance 100 and distance 120 give scale 1.2. A touch
                    // exactly on the centre gives a distance of 0, so scale stays 1.
                    float scale = lastDistance > 0 ? distance / lastDistance : 1;
                    mapCorners();
                    // The length of the top edge in view pixels.
                    float size = (float) Math.hypot(corners[2] - corners[0], corners[3] - corners[1]);
                    // If a step would take the edge below minSize, only the scaling is skipped and
                    // the rotation still applies. For example, an edge of 40 times 0.9 gives 36,
                    // which is under 48 at density 2.
                    if (size * scale < minSize) scale = 1;
                    // The midpoint of the top-left to bottom-right diagonal, which stays fixed
                    // while scaling and rotating around it.
                    float cx = (corners[0] + corners[4]) / 2, cy = (corners[1] + corners[5]) / 2;
                    matrix.postScale(scale, scale, cx, cy);
                    // The difference is in degrees. Where atan2 wraps, say from 179 to -179, the
                    // step is -358, which turns the sticker the same way as +2.
                    matrix.postRotate(angle - lastAngle, cx, cy);
                    lastDistance = distance;
                    lastAngle = angle;
                }
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mode = MODE_NONE;
                return true;
        }
        // Any other action, such as a second pointer going down, is taken only while a gesture is
        // active.
        return mode != MODE_NONE;
    }

    private float distanceFromCentre(float x, float y) {
        mapCorners();
        return (float) Math.hypot(x - (corners[0] + corners[4]) / 2, y - (corners[1] + corners[5]) / 2);
    }

    private float angleFromCentre(float x, float y) {
        mapCorners();
        return (float) Math.toDegrees(Math.atan2(y - (corners[1] + corners[5]) / 2, x - (corners[0] + corners[4]) / 2));
    }

    /**
     * Implemented by the host. onDelete is the only callback that is not given the view.
     */
    public interface StickerOperationListener {
        void onDelete();

        void onSelected(StickerView stickerView);

        void onBringToFront(StickerView stickerView);

        void onEditRequested(StickerView stickerView);
    }
}
