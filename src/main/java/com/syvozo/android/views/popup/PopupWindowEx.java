package com.syvozo.android.views.popup;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.syvozo.R;

/**
 * Wraps a PopupWindow positioned relative to an anchor view. setContentView must be called before
 * any show method, and an optional class layout can wrap that content.
 */
public class PopupWindowEx {

    protected final View anchorView;
    protected Context context;
    private final PopupWindow popupWindow;
    private final WindowManager windowManager;
    private boolean visible;

    protected View contentView;
    protected Drawable popupBackground;
    protected View innerContentView;
    protected int defaultXOffset;
    protected int defaultYOffset;

    protected ViewGroup classView;
    protected int classLayoutId;
    protected int classRootId;

    /**
     * A measure spec with no size limit, so measure() reports the content's natural size before it
     * is laid out.
     */
    private final int UNSPECIFIED = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

    protected boolean isEscapable() {
        return true;
    }

    public boolean isVisible() {
        return visible;
    }

    protected void onShow() {
    }

    /**
     * Shared first step of every show method. It throws if no content view was set, and it runs
     * onShow before the content is attached to the window.
     */
    private void preShow() {
        if (innerContentView == null) {
            throw new IllegalStateException("setContentView was not called with a view to display.");
        }

        // Only an escapable popup takes focus, which lets it receive key events such as back.
        if (isEscapable()) {
            popupWindow.setFocusable(true);
        }

        onShow();

        visible = true;

        popupWindow.setBackgroundDrawable(popupBackground);

        // With a class layout, the content is added into the holder with id classRootId, and the
        // class layout becomes what the window displays.
        if (classView == null) {
            contentView = innerContentView;
        } else {
            ViewGroup rootHolder = (ViewGroup) classView.findViewById(classRootId);
            if (innerContentView.getParent() != rootHolder) // already there when shown again
                rootHolder.addView(innerContentView);
            contentView = classView;
        }

        popupWindow.setContentView(contentView);
    }

    /**
     * Use this function to set the view that will be shown in the popup.
     *
     * @param root the layout that will be shown as the content view for the popup
     */
    public void setContentView(View root) {
        innerContentView = root;
    }

    /**
     * If the view is created from a layout resource file.
     *
     * @param layoutResID the layout resource to inflate as the content view
     */
    public View setContentView(int layoutResID) {
        setContentView(View.inflate(context, layoutResID, null));
        return innerContentView;
    }

    /**
     * Set a layout that wraps the content view.
     * @param classLayout the layout that will serve as the root of the content view
     * @param rootResId The resource id of the holder that will contain the content for the root
     */
    public void setClassLayout(ViewGroup classLayout, int rootResId) {
        classView = classLayout;
        classRootId = rootResId;
    }

    /**
     * Inflate and set a layout that wraps the content view.
     * @param classLayoutId the layout that will serve as the root of the content view
     *  @param rootResId The resource id of the holder that will contain the content for the root
     */
    public ViewGroup setClassLayout(int classLayoutId, int rootResId) {
        setClassLayout((ViewGroup) View.inflate(context, classLayoutId, null), rootResId);
        return classView;

    }

    /**
     * Set the background Drawable of the pop up window
     * @param background the drawable used as the pop up background
     */
    public void setBackgroundDrawable(Drawable background) {
        popupBackground = background;
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        popupWindow.setOnDismissListener(listener);
    }

    /**
     * Dismiss the pop up window.
     */
    public void dismiss() {
        // visible is cleared before the window is dismissed, so dismiss listeners already see the
        // popup as not visible.
        visible = false;
        popupWindow.dismiss();
    }

    /**
     * Mark the pop up window as not visible.
     */
    public void invisible() {
        visible = false;
    }

    public PopupWindowEx(View anchorView) {
        this.anchorView = anchorView;
        context = anchorView.getContext();
        visible = false;

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // An empty drawable rather than null, so the window still has a background when none is
        // set.
        popupBackground = new BitmapDrawable(context.getResources());

        popupWindow = new PopupWindow(context);
        popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);

        // Touches outside the content are consumed (returns true) whether or not the popup is
        // escapable; the popup is dismissed only if escapable. Touches inside pass through to the
        // content.
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            private int[] pos = new int[2];
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = false;
                if (isTouchOutside(event)) {
                    if (isEscapable()) {
                        dismiss();
                    }
                    result = true;
                }

                return result;
            }

            private boolean isTouchOutside(MotionEvent event) {
                // The content bounds are in screen coordinates so they can be compared with
                // getRawX/getRawY, which are also screen-relative.
                contentView.getLocationOnScreen(pos);
                Rect rect = new Rect(pos[0], pos[1],
                        pos[0] + contentView.getWidth(),
                        pos[1] + contentView.getHeight());

                return !rect.contains((int) event.getRawX(),
                        (int) event.getRawY());
            }
        });

    }

    /**
     * Set the default offset that will be applied when showing the pop up.
     *
     * @param xOffset for x axis
     * @param yOffset for y axis
     */
    public void setDefaultOffsets(int xOffset, int yOffset) {
        defaultXOffset = xOffset;
        defaultYOffset = yOffset;
    }

    /**
     * Show the pop up with the styling of a pull down menu.
     * @param xOffset The x offset to apply after positioning below the anchor.
     * @param yOffset The y offset to apply after positioning below the anchor, positive means shift lower
     */
    public void showLikePopDownMenu(int xOffset, int yOffset) {
        preShow();

        popupWindow.setAnimationStyle(R.style.Animations_PopDownMenu);

        // show the pop up below the anchor
        popupWindow.showAsDropDown(anchorView, xOffset, yOffset);
    }

    /**
     * Show the pop up with the styling of a pull down menu and default positioning.
     */
    public void showLikePopDownMenu() {
        showLikePopDownMenu(defaultXOffset, defaultYOffset);
    }

    /**
     * Shows the pop up centered on the screen, using its measured size.
     */
    public void showCentered() {
        preShow();

        contentView.measure(UNSPECIFIED, UNSPECIFIED);
        int popupWidth = contentView.getMeasuredWidth();
        int popupHeight = contentView.getMeasuredHeight();

        int screenWidth = windowManager.getDefaultDisplay().getWidth();
        int screenHeight = windowManager.getDefaultDisplay().getHeight();
        // Example: a 1080 wide screen and a 600 wide popup give xPos 240. A popup wider than the
        // screen gives a negative position.
        final int xPos = (screenWidth - popupWidth) / 2;
        final int yPos = (screenHeight - popupHeight) / 2;

        // The position is computed now; the actual showAtLocation is deferred to the anchor's UI
        // message queue.
        anchorView.post(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, xPos, yPos);
            }
        });
    }

    /**
     *  Shows the pop up centered on the screen using center gravity.
     */
    public void showCenteredOnScreen() {
        preShow();

        anchorView.post(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(anchorView, Gravity.CENTER, 0, 0);
            }
        });
    }

    /**
     * Shows the pop up centered horizontally at the given vertical position.
     * @param yPos The specific position on the screen where the pop up will be shown centered horizontally. 
     */
    public void showAtop(final int yPos) {
        preShow();

        contentView.measure(UNSPECIFIED, UNSPECIFIED);
        int popupWidth = contentView.getMeasuredWidth();

        int screenWidth = windowManager.getDefaultDisplay().getWidth();
        final int xPos = (screenWidth - popupWidth) / 2;

        popupWindow.setAnimationStyle(R.style.Animations_GrowFromTop);

        anchorView.post(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, xPos, yPos);
            }
        });
    }

    /**
     * Show the pop up on the screen near the anchor view.
     * @param xOffset The x offset to apply after positioning beside the anchor
     * @param yOffset The y offset to apply after positioning beside the anchor
     */
    public void showNearAnchor(int xOffset, int yOffset) {
        preShow();

        int[] location = new int[2];
        anchorView.getLocationOnScreen(location);
        Rect anchorRect = new Rect(location[0], location[1], location[0]
                + anchorView.getWidth(), location[1]
                + anchorView.getHeight());
        final int anchorX = anchorRect.left;
        final int anchorY = anchorRect.top;

        contentView.measure(UNSPECIFIED, UNSPECIFIED);
        int popupWidth = contentView.getMeasuredWidth();
        int popupHeight = contentView.getMeasuredHeight();

        final int screenWidth = windowManager.getDefaultDisplay().getWidth();
        final int screenHeight = windowManager.getDefaultDisplay().getHeight();

        final int xPos, yPos;

        // The test uses the anchor's bottom, but the popup is then placed beside the anchor with
        // their top edges aligned. Example: anchorY 300, anchor height 200, popup 500 on a 1920
        // screen gives 1000 < 1920, so yPos = min(300 + y, 1420 + y).
        if ((anchorY + anchorView.getHeight() + popupHeight) < screenHeight) { // if hanging the popup on the bottom of the anchor doesn't surpass the length of the screen
            yPos = Math.min(anchorY + yOffset, screenHeight - popupHeight + yOffset); // display beneath the anchor
            popupWindow.setAnimationStyle(R.style.Animations_GrowFromTop);
        } else {
            // Bottom edges are aligned instead and yOffset is subtracted, so it moves the popup
            // the other way. Example: anchorY 1500, height 200, popup 500 gives yPos = 1200 - y,
            // clamped to no less than -y.
            yPos = Math.max(anchorY + anchorView.getHeight() - popupHeight - yOffset, -yOffset); // display above the anchor
            popupWindow.setAnimationStyle(R.style.Animations_GrowFromBottom);
        }

        // Example: anchorX 100, width 300, popup 400 on a 1080 screen gives 800 < 1080, so xPos =
        // 400 + x. Otherwise the popup ends at the anchor's left edge minus x.
        if ((anchorX + anchorView.getWidth() + popupWidth) < screenWidth) { // if the popup fits within the width of the screen when extending outward from the anchor
            xPos = anchorX + anchorView.getWidth() + xOffset; // display to the right of the anchor
        } else {
            xPos = anchorX - popupWidth - xOffset; // display to the left of the anchor
        }

        anchorView.post(new Runnable() {
            public void run() {
                // With Gravity.NO_GRAVITY, xPos and yPos are absolute screen coordinates.
                popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, xPos, yPos);
            }
        });
    }

    /**
     * Show the pop up on the screen near the anchor view with the default offsets.
     */
    public void showNearAnchor() {
        showNearAnchor(defaultXOffset, defaultYOffset);
    }

    /**
     * Show the pop up similar to a quick action presentation.
     * @param xOffset The x offset to apply after centering horizontally on the screen
     * @param yOffset The y offset to apply after positioning above or below the anchor, positive means shift lower
     */
    public void showLikeQuickAction(int xOffset, int yOffset) {
        preShow();
        popupWindow.setAnimationStyle(R.style.Animations_GrowFromBottom);

        final int[] location = new int[2];
        anchorView.getLocationOnScreen(location);
        Rect anchorRect = new Rect(location[0], location[1], location[0] + anchorView.getWidth(), location[1]
                + anchorView.getHeight());

        contentView.measure(UNSPECIFIED, UNSPECIFIED);
        int rootWidth = contentView.getMeasuredWidth();
        int rootHeight = contentView.getMeasuredHeight();

        int screenWidth = windowManager.getDefaultDisplay().getWidth();

        // Always centred horizontally on the screen. The anchor only decides the vertical
        // position.
        final int xPos = ((screenWidth - rootWidth) / 2) + xOffset;
        int yPos = anchorRect.top - rootHeight + yOffset;

        // display on bottom
        if (rootHeight > anchorRect.top) {
            yPos = anchorRect.bottom + yOffset;
            popupWindow.setAnimationStyle(R.style.Animations_GrowFromTop);
        }

        final int finalYPos = yPos;

        anchorView.post(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, xPos, finalYPos);
            }
        });
    }

    /**
     * Show the pop up similar to a quick action presentation with the default offsets.
     */
    public void showLikeQuickAction() {
        showLikeQuickAction(defaultXOffset, defaultYOffset);
    }

}
