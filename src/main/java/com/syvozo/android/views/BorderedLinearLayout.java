/*
 * Draws a bitmap frame over a LinearLayout's children, built from one edge drawable and one corner
 * drawable. Every constructor runs loadBitmaps, which decodes both drawables, derives the other
 * edges and corners by rotating and mirroring them, and takes the edge height as the border
 * thickness. dispatchDraw then places the corners and stretches the edges between them. Subclasses
 * change the frame by overriding the two resource-id methods.
 */
package com.syvozo.android.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.syvozo.R;

public class BorderedLinearLayout extends LinearLayout {
	private Bitmap top, right, bottom, left;
	private Bitmap topLeft, topRight, bottomLeft, bottomRight;

	private int borderSize;

	public BorderedLinearLayout(Context context) {
		super(context);
		loadBitmaps();
	}

	public BorderedLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadBitmaps();
	}

	public BorderedLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadBitmaps();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Children are drawn first, so the frame paints over them.
		super.dispatchDraw(canvas);

		int w = getWidth();
		int h = getHeight();

		canvas.drawBitmap(bottomLeft, 0, h - borderSize, null);
		canvas.drawBitmap(bottomRight, w - borderSize, h - borderSize, null);
		canvas.drawBitmap(topLeft, 0, 0, null);
		canvas.drawBitmap(topRight, w - borderSize, 0, null);

		// Each edge bitmap is scaled whole into the gap between two corners; e.g. w=200 and
		// borderSize=10 put the top piece into (10,0)-(190,10).
		canvas.drawBitmap(top, null, new Rect(borderSize, 0,
				w - borderSize, borderSize), null);
		canvas.drawBitmap(bottom, null, new Rect(borderSize, h - borderSize,
				w - borderSize, h), null);
		canvas.drawBitmap(left, null, new Rect(0, borderSize,
				borderSize, h - borderSize), null);
		canvas.drawBitmap(right, null, new Rect(w - borderSize, borderSize,
				w, h - borderSize), null);
	}

	/**
	 * This is called from the constructors through loadBitmaps, so an override runs before
	 * subclass fields are set and must not depend on them.
	 */
	protected int getTopResourceId() {
		return R.drawable.main_border_part_t;
	}

	protected int getTopLeftResourceId() {
		return R.drawable.main_border_part_tl;
	}

	private void loadBitmaps() {
		Resources r = getResources();

		top = BitmapFactory.decodeResource(r, getTopResourceId());
		// Rotating the top piece, which is W wide and H high, by 90 degrees gives a piece H wide,
		// so the right strip is borderSize wide.
		right = rotate(top, 90f);
		bottom = flip(top, false, true);
		left = flip(right, true, false);

		topLeft = BitmapFactory.decodeResource(r, getTopLeftResourceId());
		topRight = flip(topLeft, true, false);
		bottomLeft = flip(topLeft, false, true);
		bottomRight = flip(topLeft, true, true);

		borderSize = top.getHeight();
	}

	private static Bitmap flip(Bitmap bmp, boolean horizontal, boolean vertical) {
	    Matrix matrix = new Matrix();
	    matrix.preScale(horizontal ? -1 : 1, vertical ? -1 : 1);
	    return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);
	}

	private static Bitmap rotate(Bitmap bmp, float degrees) {
        Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
        return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);
	}
}
