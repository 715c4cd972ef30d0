/*
 * Draws a caption as a coloured label made of three alpha masks: a left cap, a stretched middle
 * and a right cap. Each mask is tinted by the instance's paint, covered by its matching shadow
 * bitmap, and then the text is drawn on top. The first instance decodes the mask bitmaps and the
 * default text paint into static fields, and all later instances share them. Each new instance
 * takes the next colour from COLORS in rotation. onMeasure stores the text bounds that onDraw
 * uses, so drawing relies on a measure pass after the last text change.
 */
package com.syvozo.android.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.syvozo.R;

public class ShelfCaptionView extends View {
	private String mText;

	private Paint mLabelBackColor;
	private Rect mTextBounds;
	private Paint mTextPaint;

	// static 'resources'
	private static Paint defaultTextPaint;
	/**
	 * extractAlpha keeps only the alpha channel, so drawing with mLabelBackColor fills the mask
	 * shape with that colour.
	 */
	private static Bitmap leftAlpha;
	private static Bitmap midAlpha;
	private static Bitmap rightAlpha;
	private static Bitmap leftShadow;
	private static Bitmap midShadow;
	private static Bitmap rightShadow;

	/**
	 * Set once by the first instance and never reset, so every caption uses the bitmaps decoded
	 * from the first context's resources.
	 */
	private static boolean staticsInit = false;

	// Label background colors, assigned to captions in rotation.
	private final static int[] COLORS = { Color.rgb(102, 51, 51),
			Color.rgb(154, 16, 16), Color.rgb(209, 25, 25),
			Color.rgb(145, 69, 7), Color.rgb(18, 100, 10),
			Color.rgb(44, 168, 23), Color.rgb(39, 165, 152),
			Color.rgb(33, 108, 113), Color.rgb(26, 78, 142),
			Color.rgb(54, 133, 222), Color.rgb(117, 29, 146),
			Color.rgb(180, 52, 203), Color.rgb(241, 182, 4),
			Color.rgb(148, 148, 37), Color.rgb(249, 80, 6),
			Color.rgb(255, 153, 51) };
	/**
	 * This counter is shared by all instances. With 16 colours, the 17th caption gets COLORS[0]
	 * again.
	 */
	private static int nextColor = 0;

	private static void initStatics(Context ctx) {
		Resources r = ctx.getResources();
		leftAlpha = BitmapFactory
				.decodeResource(r, R.drawable.shelf_title_alpha_l)
				.extractAlpha();
		rightAlpha = BitmapFactory
				.decodeResource(r, R.drawable.shelf_title_alpha_r)
				.extractAlpha();
		midAlpha = BitmapFactory
				.decodeResource(r, R.drawable.shelf_title_alpha_m)
				.extractAlpha();
		leftShadow = BitmapFactory.decodeResource(r,
				R.drawable.shelf_title_shadow_l);
		rightShadow = BitmapFactory.decodeResource(r,
				R.drawable.shelf_title_shadow_r);
		midShadow = BitmapFactory.decodeResource(r,
				R.drawable.shelf_title_shadow_m);
		defaultTextPaint = new Paint();
		defaultTextPaint.setAntiAlias(true);
		defaultTextPaint.setTextSize(20);
		defaultTextPaint.setColor(Color.WHITE);
		defaultTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		staticsInit = true;
	}

	public ShelfCaptionView(Context context) {
		super(context);
		initialize();
	}

	public ShelfCaptionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public ShelfCaptionView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	private void initialize() {
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		// Shows the class's simple name until setText is called.
		mText = getClass().getSimpleName();

		mTextBounds = new Rect();
		if (!staticsInit)
			initStatics(getContext());
		mLabelBackColor = new Paint();
		mLabelBackColor.setColor(COLORS[(nextColor++) % COLORS.length]);
		// All instances share the default paint object, so changing it affects every caption that
		// has not been given its own paint.
		mTextPaint = defaultTextPaint;
	}

	public String getText() {
		return mText;
	}

	public void setText(String value) {
		// Null becomes an empty string so that onMeasure can call length. requestLayout makes the
		// width be measured again.
		mText = (value == null ? "" : value);
		requestLayout();
	}

	public void setText(String value, Paint textPaint) {
		mText = (value == null ? "" : value);
		mTextPaint = (textPaint == null ? defaultTextPaint : textPaint);
		requestLayout();
	}

	public void setColor(int color) {
		// Zero is ignored, so Color.TRANSPARENT cannot be set through this method.
		if (color != 0) {
			mLabelBackColor.setColor(color);
			invalidate();
		}
	}

	public int getColor() {
		return mLabelBackColor.getColor();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// TODO measure text with CR/LF
		mTextPaint.getTextBounds(mText, 0, mText.length(), mTextBounds);
		int width, height;

		// For example, caps 10 pixels wide each, a text right edge at 80 and padding of 4 on each
		// side give 10 + 80 + 10 + 8 = 108. The height comes from the left cap alone.
		width = leftAlpha.getWidth() + mTextBounds.right
				+ rightAlpha.getWidth() + getPaddingLeft() + getPaddingRight();

		height = leftAlpha.getHeight() + getPaddingTop() + getPaddingBottom();

		setMeasuredDimension(width, height);
	}

	public int getTextBoxLeft() {
		return getPaddingLeft() + leftAlpha.getWidth();
	}

	@Override
	protected void onDraw(Canvas canvas) {

		int left = getPaddingLeft();
		int top = getPaddingTop();

		// Left alpha mask and shadow
		canvas.drawBitmap(leftAlpha, left, top, mLabelBackColor);
		canvas.drawBitmap(leftShadow, left, top, null);
		left += leftAlpha.getWidth();
		// The middle mask is stretched to the text width and ends where the right cap begins.
		int right = left + mTextBounds.right;
		int bottom = top + midAlpha.getHeight();

		// Center alpha mask and shadow
		Rect dest = new Rect(left, top, right, bottom);
		// TODO in large fonts its ugly
		canvas.drawBitmap(midAlpha, null, dest, mLabelBackColor);
		canvas.drawBitmap(midShadow, null, dest, null);

		// Right alpha mask and shadow
		canvas.drawBitmap(rightAlpha, right, top, mLabelBackColor);
		canvas.drawBitmap(rightShadow, right, top, null);

		// Write the text
		// TODO in large fonts its ugly
		int delta = (midAlpha.getHeight() - (mTextBounds.bottom - mTextBounds.top)) / 2
				- mTextBounds.top;
		canvas.drawText(mText, left, top + delta, mTextPaint);
	}
}
