package com.syvozo.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * Shows a bitmap in its own window and moves it by touch. Positions passed in and reported are of
 * the hotspot. lp.x and lp.y hold the window's top-left corner, offset from it by hotSpotX and
 * hotSpotY.
 */
public class BitmapDraggable implements View.OnTouchListener {

	// ------------------------------------------------------------------------
	// Public Interfaces ------------------------------------------------------
	// ------------------------------------------------------------------------
	/**
	 * Being activated when a drag & drop operation starts on this draggable.
	 * Determines whether the drag operation will continue and
	 * <code>BitmapDraggable</code> can send events to
	 * <code>OnDraggingListener</code> and <code>OnDragEndedListener</code>
	 * 
	 * @see OnDragEndedListener#onDragEnded(BitmapDraggable, int, int)
	 * @see OnDraggingListener#onDragging(BitmapDraggable, int, int)
	 */
	public static interface OnDragStartedListener {
		/**
		 * Being activated when a drag & drop operation starts on this draggable.
		 * Determines whether the drag operation will continue and
		 * <code>BitmapDraggable</code> can send events to
		 * <code>OnDraggingListener</code> and <code>OnDragEndedListener</code>
		 * 
		 * @param draggable
		 *            the dragging draggable
		 * @return <code>true</code> to continue dragging and send event to others
		 *         listeners, <code>false</code> to cancel.
		 *         
		 * @see OnDragEndedListener#onDragEnded(BitmapDraggable, int, int)
		 * @see OnDraggingListener#onDragging(BitmapDraggable, int, int)
		 */
		public boolean onDragStarted(BitmapDraggable draggable);
	}

	/**
	 * Being activated during a dragging operation on this draggable.
	 * 
	 * @see OnDragEndedListener#onDragEnded(BitmapDraggable, int, int)
	 */
	public static interface OnDraggingListener {
		/**
		 * Being activated during a dragging operation on this draggable.
		 * 
		 * @param draggable
		 *            the dragging draggable
		 * @param x
		 *            horizontal location of the draggable's hotspot
		 * @param y
		 *            vertical location of the draggable's hotspot
		 */
		public void onDragging(BitmapDraggable draggable, int x, int y);
	}

	/**
	 * Being activated when drag&drop operation ended on the draggable
	 */
	public static interface OnDragEndedListener {
		/**
		 * Being activated when drag&drop operation ended on the draggable
		 * 
		 * @param draggable
		 *            the dropping draggable
		 * @param x
		 *            horizontal location of the draggable's hotspot
		 * @param y
		 *            vertical location of the draggable's hotspot
		 */
		public void onDragEnded(BitmapDraggable draggable, int x, int y);
	}

	// ------------------------------------------------------------------------
	// Private Data Members
	// ------------------------------------------------------------------------
	private WindowManager windowManager;
	
	private ImageView view;

	private boolean isShowing;
	private boolean isDragging;

	private OnDragStartedListener onDragStartedListener;
	private OnDraggingListener onDraggingListener;
	private OnDragEndedListener onDragEndedListener;

	private int hotSpotX;
	private int hotSpotY;

	/**
	 * Kept across hide and show, so the last position survives hiding and getScreenX/getScreenY
	 * keep returning it.
	 */
	private WindowManager.LayoutParams lp;

	private Rect dragBoundaries;

	private int dragDownX;
	private int dragDownY;

	/**
	 * Only one deferred show is kept. A later show during the same drag overwrites it.
	 */
	private boolean isPostponedOrder;
	private int postponedX;
	private int postponedY;
	private float postponedAlpha;

	// ------------------------------------------------------------------------
	// Constructors -----------------------------------------------------------
	// ------------------------------------------------------------------------
	/**
	 * Constructs a <code>BitmapDraggable</code> object with the specified bitmap
	 * image and its hotspot on the draggable image
	 * 
	 * @param context
	 *            for reaching around to access system services
	 * @param image
	 *            draggable image
	 * @param hopSpotX
	 *            horizontal hotspot of the draggable image
	 * @param hotSpotY
	 *            vertical hotspot of the draggable image
	 */
	public BitmapDraggable(Context context, Bitmap image, int hopSpotX,
			int hotSpotY) {
		super();

		// Initialization
		windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		this.hotSpotX = hopSpotX;
		this.hotSpotY = hotSpotY;
		this.dragBoundaries = null;
		this.isShowing = false;
		this.isDragging = false;

		this.isPostponedOrder = false;

		// Prepare cursor for close and reopen later
		lp = new WindowManager.LayoutParams();
		// TOP|LEFT makes lp.x and lp.y offsets from the top-left corner. With
		// FLAG_LAYOUT_IN_SCREEN they match the raw screen coordinates used while dragging.
		lp.gravity = Gravity.TOP | Gravity.LEFT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		// NOT_FOCUSABLE leaves key input with the window underneath.
		lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		lp.format = PixelFormat.TRANSLUCENT;
		// No window animation, so the image appears and disappears at once at the given point.
		lp.windowAnimations = 0;

		// Declare subcomponents
		view = new ImageView(context);
		view.setImageBitmap(image);
		view.setOnTouchListener(this);
	}

	// ------------------------------------------------------------------------
	// Public Methods ---------------------------------------------------------
	// ------------------------------------------------------------------------
	/**
	 * Sets the boundaries beyond which this draggable cannot be dragged anymore.
	 * 
	 * @param screenBoundaries
	 *            a <code>Rect</code> object where its <code>left</code>,
	 *            <code>top</code>, <code>right</code>, <code>bottom</code>
	 *            fields defines the top-left hotspot point and bottom-right
	 *            hotspot point of the boundaries.
	 */
	public void setScreenBoundaries(Rect screenBoundaries) {
		// The Rect is stored, not copied, so later changes to it apply to the next moves. Null
		// turns clamping off.
		this.dragBoundaries = screenBoundaries;
	}

	/**
	 * Shows this <code>BitmapDraggable</code> at the specified location (which
	 * is the hotspot position on the screen) and with the specified alpha
	 * transparency factor. This works on its own (without drag & drop operation)
	 * if this <code>BitmapDraggable</code> is not in the middle of a drag&drop
	 * operation.
	 * 
	 * @param screenX
	 *            horizontal position of the draggable on the screen
	 * @param screenY
	 *            vertical position of the draggable on the screen
	 * @param alpha
	 *            alpha transparency factor, from <code>0.0f</code> to
	 *            <code>1.0f</code>
	 */
	public void show(int screenX, int screenY, float alpha) {
		// During a drag the finger owns the position, so the request is deferred until the drag
		// ends.
		if (!isDragging) {
			lp.x = screenX - hotSpotX;
			lp.y = screenY - hotSpotY;
			lp.alpha = alpha;
			// addView must run once, and updateViewLayout only on a view already added. isShowing
			// tracks which of the two applies.
			if (isShowing) {
				windowManager.updateViewLayout(view, lp);
			} else {
				isShowing = true;

				windowManager.addView(view, lp);
			}
		} else {
			// Save the command and execute after the drag&drop ends
			this.isPostponedOrder = true;
			postponedX = screenX;
			postponedY = screenY;
			postponedAlpha = alpha;
		}
	}

	/**
	 * Hides this <code>BitmapDraggable</code>
	 */
	public void hide() {
		// A show deferred during a drag is not cleared here, so it still shows the image when the
		// drag ends.
		if (isShowing) {
			this.windowManager.removeView(view);
			this.isShowing = false;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean retVal = true;

		// getAction() is not masked, so multi-touch actions carrying a pointer index fall to
		// default and are not consumed.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Offset of the finger inside the image, kept so the image does not jump under the
			// finger while moving.
			dragDownX = (int) event.getX();
			dragDownY = (int) event.getY();
			if (this.onDragStartedListener != null)
				isDragging = this.onDragStartedListener.onDragStarted(this);
			// Returning false from ACTION_DOWN stops the MOVE and UP events of this gesture from
			// reaching this listener. A drag only starts when a start listener returns true.
			if (!isDragging) {
				retVal = false;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// The end listener runs while isDragging() is still true and receives the final
			// hotspot position.
			if (this.onDragEndedListener != null)
				this.onDragEndedListener.onDragEnded(this, lp.x + hotSpotX,
						lp.y + hotSpotY);
			// Cleared before replaying the deferred show, otherwise show would defer it again.
			this.isDragging = false;

			// After the drag&drop ends, execute pending command if there is one.
			if (this.isPostponedOrder) {
				this.show(postponedX, postponedY, postponedAlpha);
				this.isPostponedOrder = false;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Raw coordinates are screen-relative, so the window follows the finger regardless of
			// where the window itself sits.
			lp.x = (int) event.getRawX() - dragDownX;
			lp.y = (int) event.getRawY() - dragDownY;
			// Clamping works on the hotspot and is then converted back. Example: hotSpotX 10,
			// right 100 and lp.x 95 give hotspot 105, clamped to 100, so lp.x becomes 90.
			if (this.dragBoundaries != null) {
				lp.x = Math.max(
						Math.min(lp.x + hotSpotX, this.dragBoundaries.right),
						this.dragBoundaries.left) - hotSpotX;
				lp.y = Math.max(
						Math.min(lp.y + hotSpotY, this.dragBoundaries.bottom),
						this.dragBoundaries.top) - hotSpotY;
			}
			windowManager.updateViewLayout(view, lp);
			// The listener gets the clamped hotspot position, after the window has moved.
			if (this.onDraggingListener != null)
				this.onDraggingListener.onDragging(this, lp.x + hotSpotX, lp.y
						+ hotSpotY);
			break;
		default:
			retVal = false;
		}

		return retVal;
	}

	/**
	 * Determines whether this draggable is being dragged
	 * 
	 * @return whether this draggable is being dragged
	 */
	public boolean isDragging() {
		return isDragging;
	}

	/**
	 * Determines whether this draggable is visible
	 * 
	 * @return whether this draggable is visible
	 */
	public boolean isShowing() {
		return isShowing;
	}

	/**
	 * Gets horizontal location of the top-left point or hotspot of the draggable
	 * on the screen
	 * 
	 * @param isHotSpot
	 *            <code>true</code> if the location returned is hotspot's<br/>
	 *            <code>false</code> if location is of the top-left point.
	 * @return horizontal location of the top-left point or hotspot of the
	 *         draggable on the screen
	 */
	public int getScreenX(boolean isHotSpot) {
		return lp.x + (isHotSpot ? hotSpotX : 0);
	}

	/**
	 * Gets vertical location of the top-left point or hotspot of the draggable on
	 * the screen
	 * 
	 * @param isHotSpot
	 *            <code>true</code> if the location returned is hotspot's<br/>
	 *            <code>false</code> if location is of the top-left point.
	 * @return vertical location of the top-left point or hotspot of the draggable
	 *         on the screen
	 */
	public int getScreenY(boolean isHotSpot) {
		return lp.y + (isHotSpot ? hotSpotY : 0);
	}

	/**
	 * Gets the activated <code>OnDragStartedListener</code>
	 * 
	 * @return the activated <code>OnDragStartedListener</code>
	 * 
	 * @see BitmapDraggable#onDragStartedListener
	 * @see #setOnDragStartedListener(OnDragStartedListener)
	 */
	public OnDragStartedListener getOnDragStartedListener() {
		return onDragStartedListener;
	}

	/**
	 * Sets the activated <code>OnDragStartedListener</code>
	 * 
	 * @param eventListener
	 *            the <code>OnDragStartedListener</code> to set
	 * 
	 * @see BitmapDraggable#onDragStartedListener
	 * @see #getOnDragStartedListener()
	 */
	public void setOnDragStartedListener(OnDragStartedListener eventListener) {
		this.onDragStartedListener = eventListener;
	}

	/**
	 * Gets the activated <code>OnDraggingListener</code>
	 * 
	 * @return the activated <code>OnDraggingListener</code>
	 * 
	 * @see BitmapDraggable#onDraggingListener
	 * @see #setOnDraggingListener(OnDraggingListener)
	 */
	public OnDraggingListener getOnDraggingListener() {
		return onDraggingListener;
	}

	/**
	 * Sets the activated <code>OnDraggingListener</code>
	 * 
	 * @param eventListener
	 *            the <code>OnDraggingListener</code> to set
	 * 
	 * @see BitmapDraggable#onDraggingListener
	 * @see #getOnDraggingListener()
	 */
	public void setOnDraggingListener(OnDraggingListener eventListener) {
		this.onDraggingListener = eventListener;
	}

	/**
	 * Gets the activated <code>OnDragEndedListener</code>
	 * 
	 * @return the activated <code>OnDragEndedListener</code>
	 * 
	 * @see BitmapDraggable#onDragEndedListener
	 * @see #setOnDragEndedListener(OnDragEndedListener)
	 */
	OnDragEndedListener getOnDragEndedListener() {
		return onDragEndedListener;
	}

	/**
	 * Sets the activated <code>OnDragEndedListener</code>
	 * 
	 * @param eventListener
	 *            the <code>OnDragEndedListener</code> to set
	 * 
	 * @see BitmapDraggable#onDragEndedListener
	 * @see #getOnDragEndedListener()
	 */
	public void setOnDragEndedListener(OnDragEndedListener eventListener) {
		this.onDragEndedListener = eventListener;
	}

}
