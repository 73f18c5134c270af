// Replacement for SimpleCropView's CropImageView (not available to this build), written from CropActivity's calls.
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.isseiaoki.simplecropview.callback.LoadCallback;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows a bitmap fitted to the view with a crop frame that keeps the mode's ratio. Dragging
 * inside the frame moves it, dragging a corner resizes it; getCroppedBitmap returns that part.
 */
public class CropImageView extends View {
    /** Width and height of the frame's ratio; 0 is free and -1 follows the image. */
    public enum CropMode {
        /**
         * Only seven modes exist here, while SimpleCropView's CropMode also has CUSTOM, CIRCLE and
         * CIRCLE_SQUARE.
         */
        FREE(0, 0), FIT_IMAGE(-1, -1), SQUARE(1, 1), RATIO_4_3(4, 3), RATIO_3_4(3, 4),
        RATIO_16_9(16, 9), RATIO_9_16(9, 16);

        final int w, h;

        CropMode(int w, int h) {
            this.w = w;
            this.h = h;
        }
    }

    /**
     * SimpleCropView's ShowMode also has NOT_SHOW, which this stub lacks.
     */
    public enum ShowMode {
        SHOW_ALWAYS, SHOW_ON_TOUCH
    }

    private static final int MOVE = 4;
    private static final int MAX_SIZE = 2048;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF image = new RectF();
    private final RectF frame = new RectF();
    private final float handle;
    private Bitmap bitmap;
    private float ratioW, ratioH;
    private ShowMode handleShowMode = ShowMode.SHOW_ALWAYS;
    private ShowMode guideShowMode = ShowMode.SHOW_ALWAYS;
    private boolean touching;
    // The corner being dragged (0 top-left, clockwise to 3 bottom-left), MOVE, or -1.
    private int dragged = -1;
    private float lastX, lastY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        handle = 14 * getResources().getDisplayMetrics().density;
    }

    public void setCropMode(CropMode mode) {
        setRatio(mode.w, mode.h);
    }

    public void setCustomRatio(int w, int h) {
        setRatio(w, h);
    }

    public void setHandleShowMode(ShowMode mode) {
        handleShowMode = mode;
        invalidate();
    }

    public void setGuideShowMode(ShowMode mode) {
        guideShowMode = mode;
        invalidate();
    }

    /**
     * This class extends View, not ImageView as SimpleCropView's does. So this is a plain method
     * rather than an override, and ImageView's other setters are absent.
     */
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        fitImage();
    }

    /** Decodes uri off the main thread, then shows it and calls back on the main thread. */
    public void startLoad(final Uri uri, final LoadCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap decoded = null;
                try {
                    decoded = decode(uri);
                } catch (Exception | OutOfMemoryError e) {
                    Log.w("CropImageView", "cannot load " + uri, e);
                }
                final Bitmap result = decoded;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result == null) {
                            callback.onError();
                        } else {
                            setImageBitmap(result);
                            callback.onSuccess();
                        }
                    }
                });
            }
        }).start();
    }

    /** The part of the bitmap under the frame (the whole bitmap before the view is laid out). */
    public Bitmap getCroppedBitmap() {
        Bitmap source = bitmap;
        if (source == null || image.isEmpty()) {
            return source;
        }
        float scale = source.getWidth() / image.width();
        int x = Math.max(0, Math.round((frame.left - image.left) * scale));
        int y = Math.max(0, Math.round((frame.top - image.top) * scale));
        int w = Math.max(1, Math.min(source.getWidth() - x, Math.round(frame.width() * scale)));
        int h = Math.max(1, Math.min(source.getHeight() - y, Math.round(frame.height() * scale)));
        return Bitmap.createBitmap(source, x, y, w, h);
    }

    // Large images are decoded at a power-of-two reduction so the longer side stays within MAX_SIZE.
    private Bitmap decode(Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIZE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    private void setRatio(float w, float h) {
        ratioW = w;
        ratioH = h;
        resetFrame();
    }

    /** Width over height of the frame, or 0 when free. */
    private float ratio() {
        if (ratioW < 0) {
            return bitmap == null ? 0 : (float) bitmap.getWidth() / bitmap.getHeight();
        }
        return ratioW > 0 && ratioH > 0 ? ratioW / ratioH : 0;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    private void fitImage() {
        image.setEmpty();
        float w = getWidth() - 2 * handle, h = getHeight() - 2 * handle;
        if (bitmap != null && w > 0 && h > 0) {
            float scale = Math.min(w / bitmap.getWidth(), h / bitmap.getHeight());
            float iw = bitmap.getWidth() * scale, ih = bitmap.getHeight() * scale;
            image.set((getWidth() - iw) / 2, (getHeight() - ih) / 2, (getWidth() + iw) / 2, (getHeight() + ih) / 2);
        }
        resetFrame();
    }

    /** The largest frame of the current ratio, centred on the image. */
    private void resetFrame() {
        frame.set(image);
        float r = ratio();
        if (r > 0 && !image.isEmpty()) {
            float w = Math.min(image.width(), image.height() * r), h = w / r;
            frame.set(image.centerX() - w / 2, image.centerY() - h / 2, image.centerX() + w / 2, image.centerY() + h / 2);
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (image.isEmpty()) {
            return false;
        }
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                dragged = frame.contains(x, y) ? MOVE : -1;
                for (int i = 0; i < 4; i++) {
                    if (Math.hypot(x - cornerX(i), y - cornerY(i)) < 2 * handle) {
                        dragged = i;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragged == MOVE) {
                    float dx = Math.max(image.left - frame.left, Math.min(image.right - frame.right, x - lastX));
                    float dy = Math.max(image.top - frame.top, Math.min(image.bottom - frame.bottom, y - lastY));
                    frame.offset(dx, dy);
                } else if (dragged >= 0) {
                    resize(dragged, x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                dragged = -1;
                break;
        }
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }

    private float cornerX(int corner) {
        return corner == 0 || corner == 3 ? frame.left : frame.right;
    }

    private float cornerY(int corner) {
        return corner < 2 ? frame.top : frame.bottom;
    }

    /** Moves the corner towards x, y with the opposite corner fixed, inside the image and ratio. */
    private void resize(int corner, float x, float y) {
        float ax = cornerX((corner + 2) % 4), ay = cornerY((corner + 2) % 4);
        int sx = corner == 0 || corner == 3 ? -1 : 1, sy = corner < 2 ? -1 : 1;
        float maxW = sx < 0 ? ax - image.left : image.right - ax;
        float maxH = sy < 0 ? ay - image.top : image.bottom - ay;
        float w = Math.min(maxW, Math.max(2 * handle, (x - ax) * sx));
        float h = Math.min(maxH, Math.max(2 * handle, (y - ay) * sy));
        float r = ratio();
        if (r > 0) {
            w = Math.min(Math.max(w, h * r), Math.min(maxW, maxH * r));
            h = w / r;
        }
        frame.set(Math.min(ax, ax + sx * w), Math.min(ay, ay + sy * h), Math.max(ax, ax + sx * w), Math.max(ay, ay + sy * h));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null || image.isEmpty()) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawBitmap(bitmap, null, image, paint);
        paint.setColor(0x99000000);
        canvas.drawRect(image.left, image.top, image.right, frame.top, paint);
        canvas.drawRect(image.left, frame.bottom, image.right, image.bottom, paint);
        canvas.drawRect(image.left, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, image.right, frame.bottom, paint);
        paint.setColor(Color.WHITE);
        if (handleShowMode == ShowMode.SHOW_ALWAYS || touching) {
            for (int i = 0; i < 4; i++) {
                canvas.drawCircle(cornerX(i), cornerY(i), handle / 2, paint);
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(handle / 7);
        canvas.drawRect(frame, paint);
        if (guideShowMode == ShowMode.SHOW_ALWAYS || touching) {
            paint.setStrokeWidth(handle / 14);
            for (int i = 1; i < 3; i++) {
                float gx = frame.left + frame.width() * i / 3, gy = frame.top + frame.height() * i / 3;
                canvas.drawLine(gx, frame.top, gx, frame.bottom, paint);
                canvas.drawLine(frame.left, gy, frame.right, gy, paint);
            }
        }
    }
}
