/*
 * fit sets the base matrix whenever the picture or the view size changes. The scale listener and
 * onTouchEvent then post changes onto that one matrix, and scale tracks its total zoom so that
 * pinches stay between fitScale and four times it.
 */
package hu.valrerex.durex;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that shows its picture whole and centred, zooms in from there with two fingers (up to
 * four times) and moves with one.
 */
public class TouchImageView extends ImageView {
	Matrix matrix = new Matrix();
	ScaleGestureDetector scaleDetector;
	float lastX, lastY;
	float scale = 1f;
	float fitScale = 1f;
	static final float MAX_ZOOM = 4f;

	public TouchImageView(Context context) {
		super(context);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setScaleType(ScaleType.MATRIX);
		setImageMatrix(matrix);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float factor = detector.getScaleFactor();
				// The asked-for scale is clamped, and the factor is recomputed from the clamped
				// value so the matrix's scale always equals scale. Example: with fitScale 0.5 and
				// scale 1.9, a factor of 1.2 asks for 2.28, which is clamped to 2.0, so the factor
				// becomes 2.0 / 1.9, about 1.053.
				float newScale = Math.max(fitScale, Math.min(scale * factor, fitScale * MAX_ZOOM));
				factor = newScale / scale;
				scale = newScale;
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				setImageMatrix(matrix);
				return true;
			}
		});
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	/** Scales the picture to fit the view whole and centres it; this is the smallest zoom. */
	private void fit() {
		Drawable drawable = getDrawable();
		// The ImageView constructor sets a picture before this class's fields are made.
		if (matrix == null || drawable == null || getWidth() == 0 || getHeight() == 0
				|| drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			return;
		}
		float width = drawable.getIntrinsicWidth();
		float height = drawable.getIntrinsicHeight();
		// Example: a 1200x800 picture in a 600x600 view gives min(0.5, 0.75) = 0.5, so it is drawn
		// at 600x400 and shifted by (0, 100).
		fitScale = Math.min(getWidth() / width, getHeight() / height);
		scale = fitScale;
		matrix.setScale(scale, scale);
		matrix.postTranslate((getWidth() - width * scale) / 2, (getHeight() - height * scale) / 2);
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees every event first, so isInProgress below already reflects a pinch that
		// this event started.
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastX = event.getX();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
					matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
					setImageMatrix(matrix);
				}
				// Updated even while pinching, so the first one-finger move afterwards moves by a
				// small delta, not by the distance to a stale point.
				lastX = event.getX();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// The finger that stays down takes over the move from where it is.
				int stays = event.getActionIndex() == 0 ? 1 : 0;
				lastX = event.getX(stays);
				lastY = event.getY(stays);
				break;
		}
		// Returning true keeps the rest of the gesture's events coming to this view.
		return true;
	}
}
