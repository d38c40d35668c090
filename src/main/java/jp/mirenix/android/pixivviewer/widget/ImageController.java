/*
 * Shows one image in an ImageView through a matrix built from a shared scale and translation, and
 * changes them by drag, two-finger pinch, zoom buttons and fit calls. Each change goes through
 * scaleImage, which centres the image in a dwidth by dheight area, scales it, shifts it by the
 * translation and shows the scale in txtScale. A tap on the image hides the obstacle views, and a
 * second tap restores their saved visibility; a tap on the scale text resets to 1x. The area
 * starts as the display size less the content top and is replaced by the view's measured size in
 * focusChanged.
 */
package jp.mirenix.android.pixivviewer.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ZoomControls;

import java.io.File;

import jp.mirenix.android.pixivviewer.AppLog;
import jp.mirenix.android.pixivviewer.R;

public class ImageController implements View.OnClickListener, View.OnTouchListener {
	
	private Context context;
	private ImageView img;
	private TextView txtScale;
	
	/**
	 * Views hidden in image-view mode, with null entries skipped; obstaclesPrevState holds their
	 * visibility at the same index.
	 */
	private View[] obstacles;
	private int[] obstaclesPrevState;
	
	private float currentScale = 1f;
	private float currentTransX = 0f;
	private float currentTransY = 0f;
	/**
	 * Pointer centroid minus the translation at gesture start, so the new translation is always
	 * the centroid minus this base.
	 */
	private float baseX;
	private float baseY;
	/**
	 * Squared distance between the first two pointers, not the distance itself.
	 */
	float baseLength;
	/**
	 * Pointers in the current gesture: 0 when idle, 1 or 2 while touching.
	 */
	int pointCount = 0;
	/**
	 * Width and height of the area the image is centred in.
	 */
	private float dwidth;
	private float dheight;
	
	/**
	 * True while the obstacle views are hidden.
	 */
	private boolean imgViewMode;
	
	/**
	 * Set once the first pointer moves more than 10 pixels from its down point; a drag then
	 * consumes ACTION_UP so no click fires.
	 */
	private boolean drag;
	private float downX;
	private float downY;
	
	public ImageController(Context context, ImageView img, ZoomControls zoomControls, TextView txtScale, View[] obstacles) {
		this.context = context;
		this.img = img;
		this.txtScale = txtScale;
		this.obstacles = obstacles;
		
		obstaclesPrevState = new int[obstacles.length];
		
		img.setOnClickListener(this);
		img.setOnTouchListener(this);
		
		zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each press multiplies the scale by 1.2, capped at 100; zoom out multiplies by
				// 0.8, floored at 0.1.
				currentScale *= 1.2;
				if (currentScale > 100) currentScale = 100;
				scaleImage(null);
			}
		});
		zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentScale *= 0.8;
				if (currentScale < 0.1f) currentScale = 0.1f;
				scaleImage(null);
			}
		});
		
		txtScale.setOnClickListener(this);
		
		// The context must be an Activity. The height loses the content area's top offset, so a
		// 1280-pixel display with a top of 50 gives 1230.
		Window w = ((Activity)context).getWindow();
		Display d = w.getWindowManager().getDefaultDisplay(); 
		dwidth  = d.getWidth();
		dheight = d.getHeight();
		int top = w.findViewById(Window.ID_ANDROID_CONTENT).getTop();
		dheight -= top;
	}
	
	/**
	 * Call after layout so the image is centred in the view's real size.
	 */
	public void focusChanged() {
		dwidth = img.getMeasuredWidth();
		dheight = img.getMeasuredHeight();
		scaleImage(null);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v == img) {
			int action = event.getAction();
			if (action == MotionEvent.ACTION_DOWN) {
				// The base is recorded only at gesture start, while pointCount is 0.
				if (pointCount == 0) {
					int pointerCount = event.getPointerCount();
					float x = 0;
					float y = 0;
					for (int i = 0; i < pointerCount; i++) {
						x += event.getX(i);
						y += event.getY(i);
					}
					baseX = x / pointerCount - currentTransX;
					baseY = y / pointerCount - currentTransY;
					
					pointCount = 1;
				}
				drag = false;
				downX = event.getX();
				downY = event.getY();
			} else if (action == MotionEvent.ACTION_MOVE) {
				// Only the first two pointers count; any further fingers are ignored.
				int pointerCount = Math.min(2, event.getPointerCount());
				
				float x = 0;
				float y = 0;
				for (int i = 0; i < pointerCount; i++) {
					x += event.getX(i);
					y += event.getY(i);
				}
				
				if (pointerCount >= 2 && (event.getX(0) == event.getX(1) || event.getY(0) == event.getY(1))) {
					// こうすると同時に二本の直線をタッチするとおかしな値になるが、
					// 面倒なのでここまで
					return true;
				}
				
				// When the pointer count changes, for example a second finger lands, the centroid
				// and distance are rebased without moving the image on this event.
				if (pointCount != pointerCount) {
					baseX = x / pointerCount - currentTransX;
					baseY = y / pointerCount - currentTransY;
					
					pointCount = pointerCount;
					if (pointCount > 1) {
						baseLength = (float) (Math.pow(event.getX(0) - event.getX(1), 2) + Math.pow(event.getY(0) - event.getY(1), 2));
						if (baseLength == 0) {
							baseLength = 0.000001f;
						}
					}
				} else {
					if (pointerCount > 1) {
						float nextLength = (float) (Math.pow(event.getX(0) - event.getX(1), 2) + Math.pow(event.getY(0) - event.getY(1), 2));
						// Both lengths are squared, so fingers moving from 100 to 110 pixels apart
						// give a ratio of 12100/10000 = 1.21.
						float ratio = nextLength / baseLength;
						baseLength = nextLength;
						// Keeps the next ratio from dividing by zero when both fingers meet.
						if (baseLength == 0) {
							baseLength = 0.000001f;
						}
						currentScale *= ratio;
						if (currentScale < 0.1f) {
							currentScale = 0.1f;
						} else if (currentScale > 100f) {
							currentScale = 100f;
						}
					}
					// A centroid that moves 30 pixels right raises currentTransX by 30.
					currentTransX = x / pointerCount - baseX;
					currentTransY = y / pointerCount - baseY;
					scaleImage(null);
				}
				
				// Only the first pointer is measured against the down point.
				if (!drag && (Math.abs(downX - event.getX(0)) > 10 || Math.abs(downY - event.getY(0)) > 10)) {
					drag = true;
				}
				
				return true;
			} else if (action == MotionEvent.ACTION_UP) {
				// Ends the gesture; returning false when no drag happened lets the view handle the
				// tap as a click.
				pointCount = 0;
				scaleImage(null);
				if (drag) {
					return true;
				}
			}
			return false;
		}
		
		return false;
	}
	
	@Override
	public void onClick(View v) {
		if (v == img) {
			// Leaving the mode restores the saved visibility; entering it saves each visibility
			// and then sets GONE.
			if (imgViewMode) {
				int i = 0;
				for (View obs : obstacles) {
					if (obs != null) {
						obs.setVisibility(obstaclesPrevState[i]);
					}
					i++;
				}
			} else {
				int i = 0;
				for (View obs : obstacles) {
					if (obs != null) {
						obstaclesPrevState[i] = obs.getVisibility();
						obs.setVisibility(View.GONE);
					}
					i++;
				}
			}
			imgViewMode = !imgViewMode;
		} else if (v == txtScale) {
			currentScale = 1.0f;
			currentTransX = 0.0f;
			currentTransY = 0.0f;
			// The text is set here directly because scaleImage returns early, without setting it,
			// when there is no drawable.
			txtScale.setText(context.getString(R.string.detail_scale, 1.0f));
			scaleImage(null);
		}
	}
	
	public void setImageResource(int resId) {
		img.setImageDrawable(null);
		img.setImageResource(resId);
		// Every new resource is fitted whole into the area, with the translation reset.
		fitScale(null, false);
	}
	
	public void setImageFile(String file) {
		// On OutOfMemoryError the view stays empty from resetImage and an alert dialog is shown.
		resetImage();
		try {
			Drawable drawable = BitmapDrawable.createFromPath(file);
			img.setImageDrawable(drawable);
			fitScale(drawable, false);
		} catch (OutOfMemoryError e) {
			AppLog.e("outofmemory", e);
			
			AlertDialog.Builder b = new AlertDialog.Builder(context);
			b.setIcon(android.R.drawable.ic_dialog_alert);
			b.setMessage(context.getString(R.string.out_of_memory));
			b.setPositiveButton(android.R.string.ok, null).create().show();
		}
	}
	
	public void setImageFile(File file) {
		setImageFile(file.getAbsolutePath());
	}
	
	public void resetImage() {
		img.setImageDrawable(null);
	}
	
	/**
	 * The matrix moves the image centre to the origin, scales, then moves it to the area centre
	 * plus translation: a 200x100 bitmap at scale 2 in a 400x800 area is centred at (200, 400).
	 */
	private void scaleImage(Drawable drawable) {
		if (drawable == null) drawable = img.getDrawable();
		if (drawable == null) return;
		
		float realX = 0;
		float realY = 0;
		if (drawable instanceof BitmapDrawable) {
			realX = drawable.getIntrinsicWidth() / 2.0f;
			realY = drawable.getIntrinsicHeight() / 2.0f;
		}
		// Non-bitmap drawables, or zero sizes, fall back to the centre of the drawable's bounds.
		if (realX == 0 || realY == 0) {
			Rect realRect = drawable.getBounds();
			realX = realRect.exactCenterX();
			realY = realRect.exactCenterY();
		}
		
		Matrix matrix = new Matrix();
		matrix.preTranslate(-realX, -realY);
		matrix.postScale(currentScale, currentScale);
		matrix.postTranslate(dwidth / 2 + currentTransX, dheight / 2 + currentTransY);
		img.setImageMatrix(matrix);
		img.invalidate();
		txtScale.setText(context.getString(R.string.detail_scale, currentScale));
	}
	
	private void fitScale(Drawable drawable, boolean fill) {
		if (drawable == null) drawable = img.getDrawable();
		if (drawable == null) return;
		
		int w = drawable.getIntrinsicWidth();
		int h = drawable.getIntrinsicHeight();
		// -1 means the drawable has no intrinsic size, so its bounds are used; a non-positive size
		// leaves the scale unchanged.
		if (w == -1 || h == -1) {
			Rect bounds = drawable.copyBounds();
			w = bounds.width();
			h = bounds.height();
		}
		if (w <= 0 || h <= 0) return;
		float xratio = dwidth / w;
		float yratio = dheight / h;
		// For a 1000x500 image in a 500x800 area the ratios are 0.5 and 1.6: fit uses 0.5 with no
		// shift, while fill uses 1.6 with translation ((1600-500)/2, (800-800)/2) = (550, 0).
		if (fill) {
			currentScale = Math.max(xratio, yratio);
			currentTransX = (w * currentScale - dwidth) / 2;
			currentTransY = (h * currentScale - dheight) / 2;
		} else {
			currentScale = Math.min(xratio, yratio);
			currentTransX = 0;
			currentTransY = 0;
		}
		scaleImage(drawable);
	}
	
	public void fitPage() {
		fitScale(null, false);
	}
	
	public void fitVisible() {
		fitScale(null, true);
	}
	
	protected boolean isDragging() {
		return drag;
	}
	
	public ImageView getImageView() {
		return img;
	}
}
