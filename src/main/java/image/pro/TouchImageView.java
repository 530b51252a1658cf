package image.pro;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Shows its image fitted to the view; the user pinch-zooms it, up to the factor given to
 * setMaxZoom, and drags the zoomed image without moving its edges inside the view.
 */
public class TouchImageView extends ImageView {

	private final Matrix fitMatrix = new Matrix();
	private final Matrix imageMatrix = new Matrix();
	private final ScaleGestureDetector scaleDetector;
	/**
	 * At 1 no pinch zooms in until setMaxZoom raises it.
	 */
	private float maxZoom = 1f;
	private float zoom = 1f;
	private float lastX, lastY;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The factor is cut so that the zoom stays between 1 and maxZoom.
				float factor = Math.max(1f, Math.min(maxZoom, zoom * detector.getScaleFactor())) / zoom;
				zoom *= factor;
				// Scaling about the focus keeps the point between the fingers in place.
				imageMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				applyMatrix();
				return true;
			}
		});
	}

	public void setMaxZoom(float max) {
		maxZoom = max;
	}

	@Override
	public void setImageBitmap(android.graphics.Bitmap bm) {
		super.setImageBitmap(bm);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	/** Centers the whole image in the view at zoom 1. */
	private void fitImage() {
		Drawable d = getDrawable();
		// Waits for both a drawable and a laid-out size. Whichever of setImageBitmap and
		// onSizeChanged comes last does the fitting.
		if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || getWidth() == 0 || getHeight() == 0) return;
		// A 400x400 image in a 1000x500 view gets min(2.5, 1.25) = 1.25. It is shown at 500x500,
		// offset by (250, 0).
		float scale = Math.min(getWidth() / (float) d.getIntrinsicWidth(), getHeight() / (float) d.getIntrinsicHeight());
		fitMatrix.setScale(scale, scale);
		fitMatrix.postTranslate((getWidth() - scale * d.getIntrinsicWidth()) / 2, (getHeight() - scale * d.getIntrinsicHeight()) / 2);
		imageMatrix.set(fitMatrix);
		zoom = 1f;
		setImageMatrix(imageMatrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Only a one-finger move outside a pinch drags. The last position is still updated, so
			// the image does not jump when the pinch ends.
			if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
				imageMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
				applyMatrix();
			}
			lastX = event.getX();
			lastY = event.getY();
			break;
		}
		// Taking every event keeps the move events coming.
		return true;
	}

	/**
	 * Keeps the image over the view: a side larger than the view may not uncover its edge, a
	 * smaller one stays centered.
	 */
	private void applyMatrix() {
		Drawable d = getDrawable();
		if (d == null) return;
		float[] v = new float[9];
		imageMatrix.getValues(v);
		// There is no rotation or skew, so the scale times the intrinsic size is the size on
		// screen.
		float w = d.getIntrinsicWidth() * v[Matrix.MSCALE_X];
		float h = d.getIntrinsicHeight() * v[Matrix.MSCALE_Y];
		imageMatrix.postTranslate(correction(v[Matrix.MTRANS_X], w, getWidth()), correction(v[Matrix.MTRANS_Y], h, getHeight()));
		setImageMatrix(imageMatrix);
	}

	private static float correction(float trans, float size, float viewSize) {
		// View 1000, image 1500: trans 100 gives -100, which closes the left gap. Trans -600
		// leaves a gap on the right (900 < 1000), so it gives 100.
		if (size <= viewSize) return (viewSize - size) / 2 - trans;
		if (trans > 0) return -trans;
		if (trans + size < viewSize) return viewSize - size - trans;
		return 0;
	}
}
