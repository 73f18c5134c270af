package com.syneno.tattoodesigns.zoom;

import android.graphics.Matrix;
import android.widget.ImageView;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * PhotoView's attacher with a public way back to the fitted, unzoomed image.
 */
public class ImageViewAttacher extends PhotoViewAttacher {

    public ImageViewAttacher(ImageView imageView) {
        super(imageView);
    }

    /**
     * Drops any zoom, pan and rotation, so the drawable shows as the scale type fits it. Does
     * nothing while the view has no drawable.
     */
    public void resetMatrix() {
        setDisplayMatrix(new Matrix());
    }

    public void reset() {
        resetMatrix();
    }
}
