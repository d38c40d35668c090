/*
 * Adds a flick mode on top of ImageController's touch handling. In Flick mode a horizontal swipe
 * of more than 100 pixels between press and release is reported to a FlickListener as next or
 * previous; in Move mode every touch goes straight to ImageController. A long press on the image
 * toggles the mode unless a drag or a flick is under way. The longClicked and flicking flags are
 * reset on each press and carry state from the long-click callback into the touch callbacks of the
 * same gesture.
 */
package jp.mirenix.android.pixivviewer.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ZoomControls;

import jp.mirenix.android.pixivviewer.AppLog;

public class FlickImageController extends ImageController implements View.OnLongClickListener {
    public enum Mode {
        Flick,
        Move
    }

    public interface FlickListener {
        public void flickModeChanged(Mode mode);
        public void flickToPrev();
        public void flickToNext();
    }

    private Mode mode = Mode.Flick;

    /**
     * x of the last press handled in Flick mode; swipes are measured from it.
     */
    private float x_base = -1f;

    private boolean longClicked;
    private boolean flicking;

    private FlickListener listener = null;

    public FlickImageController(Context context, ImageView imageView,
            ZoomControls zoomControlsView, TextView progressMessageView,
            View[] images) {
        super(context, imageView, zoomControlsView, progressMessageView, images);

        imageView.setOnLongClickListener(this);
    }

    public boolean onTouch(View v, MotionEvent event) {
        if (mode == Mode.Move) {
            return super.onTouch(v, event);
        }

        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            longClicked = false;
            flicking = false;
            x_base = event.getX(0);

            return super.onTouch(v, event);
        }
        else if (action == MotionEvent.ACTION_MOVE) {
            if (!longClicked && mode == Mode.Move) {
                return super.onTouch(v, event);
            }
            if (!flicking) {
                float x = event.getX(0);
                // Once the finger strays over 100 pixels either way, flicking stays true for this
                // gesture and blocks a long press from toggling the mode.
                if (x - x_base < -100.0f || x - x_base > 100.0f) {
                    flicking = true;
                }
            }
            return false;
        }
        else if (action == MotionEvent.ACTION_UP) {
            // Set when a long press toggled the mode during this gesture. If it switched Move to
            // Flick, the press was handled in Move mode and x_base belongs to an earlier gesture,
            // so no swipe is measured.
            if (longClicked) {
                return false;
            }
            float x = event.getX(0);
            // Example: press at x 300 and release at 150 gives -150, a leftward swipe reported as
            // next; a distance of exactly 100 either way is no swipe and falls through to
            // super.onTouch.
            if (x- x_base < -100.0f) {
                AppLog.i("Flick to Left!");
                if (listener != null) {
                    listener.flickToNext();
                }
                return true;
            }
            else if (x- x_base > 100.0f) {
                AppLog.i("Flick to Right!");
                if (listener != null) {
                    listener.flickToPrev();
                }
                return true;
            }
        }

        return super.onTouch(v, event);
    }

    @Override
    public boolean onLongClick(View v) {
        // isDragging comes from ImageController; returning false leaves the long click unconsumed.
        if (isDragging() || flicking) {
            return false;
        }

        AppLog.i("Long Click");
        toggleFlickMode();
        longClicked = true;
        return true;
    }

    public void toggleFlickMode() {
        flicking = false;
        if (mode == Mode.Flick) {
            mode = Mode.Move;
        }
        else {
            mode = Mode.Flick;
        }
        AppLog.i("change mode to " + mode);
        if (listener != null) {
            listener.flickModeChanged(mode);
        }
    }

    public void setFlickListener(FlickListener listener) {
        this.listener = listener;
    }
}
