package ir.pribetra.medicalcouncil;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image view of the fullscreen viewer. The image starts fitted to the view; a pinch scales it
 * around the fingers, a double tap zooms in at the tapped point or back to the fit, and a drag moves
 * a zoomed image. The scale stays between the fitted size and MAX times that.
 */
public final class ZoomImageView extends ImageView {
    private static final float MAX = 4f, DOUBLE_TAP = 2.5f;
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector pinch;
    private final GestureDetector gestures;
    private float fit = 1f;

    public ZoomImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector d) { zoom(d.getScaleFactor(), d.getFocusX(), d.getFocusY()); return true; }
        });
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent e) { return true; }
            @Override public boolean onDoubleTap(MotionEvent e) { if (scale() > fit * 1.01f) fit(); else zoom(DOUBLE_TAP, e.getX(), e.getY()); return true; }
            @Override public boolean onScroll(MotionEvent first, MotionEvent e, float dx, float dy) { matrix.postTranslate(-dx, -dy); settle(); return true; }
        });
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        pinch.onTouchEvent(event);
        if (!pinch.isInProgress()) gestures.onTouchEvent(event);
        return true;
    }

    /**
     * Every new image starts fitted again.
     */
    @Override public void setImageDrawable(Drawable drawable) { super.setImageDrawable(drawable); fit(); }

    @Override public void setImageResource(int resId) { super.setImageResource(resId); fit(); }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) { super.onSizeChanged(w, h, oldw, oldh); fit(); }

    private void fit() {
        Drawable d = getDrawable();
        // The superclass constructor may set an image before this class's fields exist.
        if (matrix == null || d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) return;
        float dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
        fit = Math.min(getWidth() / dw, getHeight() / dh);
        matrix.setScale(fit, fit);
        settle();
    }

    private void zoom(float factor, float x, float y) {
        float s = scale(), target = Math.max(fit, Math.min(fit * MAX, s * factor));
        matrix.postScale(target / s, target / s, x, y);
        settle();
    }

    /**
     * Centres an image smaller than the view and keeps a larger one from leaving empty space.
     */
    private void settle() {
        Drawable d = getDrawable();
        if (d == null) return;
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        matrix.mapRect(r);
        matrix.postTranslate(shift(r.left, r.right, getWidth()), shift(r.top, r.bottom, getHeight()));
        setImageMatrix(matrix);
    }

    private static float shift(float start, float end, float size) {
        if (end - start <= size) return (size - start - end) / 2f;
        if (start > 0) return -start;
        return end < size ? size - end : 0;
    }

    private float scale() {
        float[] values = new float[9];
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }
}
