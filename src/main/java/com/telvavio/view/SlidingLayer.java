/*
 * Position is kept only in translationY: 0 when opened, and height minus offsetWidth, never below
 * 0, when closed. openLayer and closeLayer flip opened and call onOpen or onClose at once, then
 * slideTo moves the layer and calls onOpened or onClosed when it arrives. A new slide cancels the
 * one running, and a canceled slide reports nothing, so each open or close ends in at most one end
 * callback. onInterceptTouchEvent hands vertical drags to onTouchEvent, which picks open or close
 * from the distance at lift-up.
 */
package com.telvavio.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A layer that slides up from the bottom of its parent. Closed, it is moved down so that only its
 * top offsetWidth pixels show; opened, it shows whole. A vertical drag on the layer opens it
 * (upwards) or closes it (downwards).
 */
public class SlidingLayer extends FrameLayout {

	private static final int DURATION = 300;

	private int offsetWidth;
	private boolean opened;
	private OnInteractListener listener;

	private int touchSlop;
	private float xDown;
	private float yDown;

	public SlidingLayer(Context context) {
		super(context);
		init(context);
	}

	public SlidingLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SlidingLayer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public interface OnInteractListener {
		void onOpen();

		void onOpened();

		void onClose();

		void onClosed();
	}

	/**
	 * The side the layer sticks to. Both map screens pass -5, the bottom, which is the only side
	 * this layer slides from.
	 */
	public void setStickTo(int stickTo) {
	}

	/** The height in pixels that stays visible while the layer is closed. */
	public void setOffsetWidth(int offsetWidth) {
		this.offsetWidth = offsetWidth;
		// While closed, the layer jumps straight to the new closed spot, cancelling any slide.
		// While opened, nothing moves until the next close.
		if (!opened) {
			animate().cancel();
			setTranslationY(closedTranslation());
		}
	}

	public void setOnInteractListener(OnInteractListener listener) {
		this.listener = listener;
	}

	public boolean isOpened() {
		return opened;
	}

	public void openLayer(boolean smoothAnim) {
		if (opened) {
			return;
		}
		// Setting opened before the callback means onOpen already sees isOpened() true, and a
		// second call made during the slide returns early.
		opened = true;
		if (listener != null) {
			listener.onOpen();
		}
		slideTo(0, smoothAnim);
	}

	public void closeLayer(boolean smoothAnim) {
		if (!opened) {
			return;
		}
		opened = false;
		if (listener != null) {
			listener.onClose();
		}
		slideTo(closedTranslation(), smoothAnim);
	}

	private int closedTranslation() {
		// Example: a 600 px layer with offsetWidth 120 sits 480 px down when closed. An offset
		// larger than the height gives 0, so the layer then shows whole even while closed.
		return Math.max(0, getHeight() - offsetWidth);
	}

	private void slideTo(int translationY, boolean smoothAnim) {
		// Captured now, so the end callback reports the direction this slide was started for, even
		// if opened changes later.
		final boolean toOpen = opened;
		animate().cancel();
		if (!smoothAnim) {
			setTranslationY(translationY);
			// Without animation the end callback runs at once, still after onOpen or onClose.
			finished(toOpen);
			return;
		}
		animate().translationY(translationY).setDuration(DURATION)
				.setListener(new AnimatorListenerAdapter() {
					private boolean canceled;

					@Override
					public void onAnimationCancel(Animator animation) {
						// Set when a later slideTo, setOffsetWidth or onSizeChanged cancels this
						// slide; Android still calls onAnimationEnd after a cancel.
						canceled = true;
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						// The view's animator keeps its listener between runs, so this clears it
						// before any later animate() call can run it again.
						animate().setListener(null);
						if (!canceled) {
							finished(toOpen);
						}
					}
				});
	}

	private void finished(boolean toOpen) {
		if (listener == null) {
			return;
		}
		if (toOpen) {
			listener.onOpened();
		} else {
			listener.onClosed();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Before the first layout getHeight is 0, so a closed layer starts untranslated; this
		// first size change moves it down to its closed spot.
		if (!opened) {
			animate().cancel();
			setTranslationY(closedTranslation());
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			xDown = ev.getX();
			yDown = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getY() - yDown;
			// Takes the gesture once it is clearly vertical; horizontal ones stay with the children.
			return Math.abs(dy) > touchSlop
					&& Math.abs(dy) > Math.abs(ev.getX() - xDown);
		default:
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			xDown = ev.getX();
			yDown = ev.getY();
			break;
		case MotionEvent.ACTION_UP:
			float dy = ev.getY() - yDown;
			// A lift-up more than touchSlop above the down point opens, and one more than
			// touchSlop below closes; shorter moves change nothing. For an intercepted drag, yDown
			// comes from the DOWN that onInterceptTouchEvent saw.
			if (dy < -touchSlop) {
				openLayer(true);
			} else if (dy > touchSlop) {
				closeLayer(true);
			}
			break;
		default:
			break;
		}
		// Touches on the layer never reach the map underneath.
		return true;
	}

}
