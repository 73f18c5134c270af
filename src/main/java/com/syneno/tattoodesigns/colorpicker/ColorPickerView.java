/*
 * Paints a square grid of circular swatches and lets a tap choose one. makeColors fills the
 * colours array from density and recomputes selectedIndex, onMeasure makes the view square, onDraw
 * uses the same cell size as onTouchEvent so a tap maps to the circle drawn under it.
 * selectedColor, selectedIndex and colors are shared state: setSelectedColor and taps update the
 * first two, setDensity rebuilds all three and requests a new layout. Picks reach the listener
 * registered with setColorChangeListener.
 */
package com.syneno.tattoodesigns.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A grid of colour swatches to tap. With density n it has n columns: a row of greys from white
 * to black, then n - 1 rows of n hues each, from light to dark. A tapped colour keeps the alpha
 * of the selected colour, so a half-transparent start colour gives half-transparent picks.
 */
public class ColorPickerView extends View {

    /**
     * The swatch shape; swatches are drawn as circles.
     */
    public enum ColorShape {
        CIRCLE
    }

    private int density = 8;
    private ColorShape colorShape = ColorShape.CIRCLE;
    private int selectedColor = Color.WHITE;
    /**
     * -1 means the selected colour's RGB is not in the table, so no ring is drawn.
     */
    private int selectedIndex = -1;
    /**
     * Row-major, density * density entries; cell (row, column) is at row * density + column.
     */
    private int[] colors;
    private ColorChangeListener listener;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorPickerView(Context context) {
        super(context);
        ringPaint.setStyle(Paint.Style.STROKE);
        // 3dp converted to pixels; at display density 2 the ring is 6 pixels wide.
        ringPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        makeColors();
    }

    public void setDensity(int density) {
        // A minimum of 2 keeps density - 1 above zero for the grey division in makeColors;
        // setDensity(1) becomes 2.
        this.density = Math.max(2, density);
        makeColors();
        // The unspecified-width size in onMeasure depends on density, so the view must be measured
        // again.
        requestLayout();
    }

    public void setColorShape(ColorShape colorShape) {
        this.colorShape = colorShape;
        invalidate();
    }

    public void setSelectedColor(int color) {
        selectedColor = color;
        // Matched by RGB only, so a colour with any alpha still finds its swatch.
        selectedIndex = indexOf(color);
        invalidate();
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    public Integer[] getAllColors() {
        Integer[] all = new Integer[colors.length];
        // Each entry gets the selected colour's alpha, matching what a tap would return.
        for (int i = 0; i < colors.length; i++) all[i] = withAlpha(colors[i]);
        return all;
    }

    public void setColorChangeListener(ColorChangeListener listener) {
        this.listener = listener;
    }

    private void makeColors() {
        colors = new int[density * density];
        for (int c = 0; c < density; c++) {
            // Integer division spreads white to black; with density 8, column 0 is 255, column 3
            // is 255 - 109 = 146 and column 7 is 0.
            int grey = 255 - 255 * c / (density - 1);
            colors[c] = Color.rgb(grey, grey, grey);
        }
        float[] hsv = new float[3];
        for (int r = 1; r < density; r++) {
            // Goes from 0 on row 1 to 1 on the last row; max(1, ...) avoids dividing by zero at
            // density 2, where the single hue row gets step 0.
            float step = (float) (r - 1) / Math.max(1, density - 2);
            for (int c = 0; c < density; c++) {
                // Hues are evenly spaced around the wheel; density 8 gives 0, 45, ... 315 degrees.
                hsv[0] = 360f * c / density;
                // Step 0 gives saturation 0.3 and value 1 (1.7 capped), step 0.5 gives 1 and 1,
                // step 1 gives 1 and 0.3, so rows run from pale to dark.
                hsv[1] = Math.min(1f, 0.3f + 1.4f * step);
                hsv[2] = Math.min(1f, 1.7f - 1.4f * step);
                colors[r * density + c] = Color.HSVToColor(hsv);
            }
        }
        // The table changed, so the ring position is found again for the same selectedColor.
        selectedIndex = indexOf(selectedColor);
    }

    private int indexOf(int color) {
        for (int i = 0; i < colors.length; i++) {
            // The first RGB match wins, ignoring alpha.
            if ((colors[i] & 0xffffff) == (color & 0xffffff)) return i;
        }
        return -1;
    }

    private int withAlpha(int color) {
        // RGB from the swatch, alpha byte from the current selection.
        return (color & 0xffffff) | (selectedColor & 0xff000000);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            // Unbounded width gets 32dp per column; density 8 at display density 2 gives 512
            // pixels.
            size = (int) (32 * density * getResources().getDisplayMetrics().density);
        }
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            // A bounded height can shrink the square so it fits both ways.
            size = Math.min(size, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Width equals height after onMeasure, so one cell size serves both axes.
        float cell = (float) getWidth() / density;
        // A radius of 0.4 cell leaves a gap of 0.2 cell between neighbouring circles.
        float radius = cell * 0.4f;
        for (int i = 0; i < colors.length; i++) {
            float cx = (i % density + 0.5f) * cell;
            float cy = (i / density + 0.5f) * cell;
            paint.setColor(colors[i]);
            canvas.drawCircle(cx, cy, radius, paint);
            if (i == selectedIndex) {
                // Weighted brightness out of 2550; white scores 2550 and gets a black ring, pure
                // blue scores 255 and gets a white ring.
                int light = Color.red(colors[i]) * 3 + Color.green(colors[i]) * 6 + Color.blue(colors[i]);
                ringPaint.setColor(light > 1280 ? Color.BLACK : Color.WHITE);
                canvas.drawCircle(cx, cy, radius * 0.6f, ringPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Picks happen when the finger lifts; a zero width would make the cell size 0, so such
        // taps are skipped.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && getWidth() > 0) {
            float cell = (float) getWidth() / density;
            int column = (int) (event.getX() / cell);
            int row = (int) (event.getY() / cell);
            // Taps outside the grid, such as below it when the view is taller than wide, are
            // ignored.
            if (column >= 0 && column < density && row >= 0 && row < density) {
                selectedIndex = row * density + column;
                selectedColor = withAlpha(colors[selectedIndex]);
                invalidate();
                if (listener != null) listener.onColorChanged(selectedColor);
            }
        }
        // Returning true for every event, ACTION_DOWN included, is what makes Android deliver the
        // later ACTION_UP to this view.
        return true;
    }
}
