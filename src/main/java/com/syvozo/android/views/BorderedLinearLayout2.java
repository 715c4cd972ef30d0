/*
 * Supplies a second edge drawable and corner drawable to BorderedLinearLayout, which mirrors and
 * rotates them into the full frame; only the two resource-id methods change, and the constructors
 * pass straight through.
 */
package com.syvozo.android.views;

import android.content.Context;
import android.util.AttributeSet;

import com.syvozo.R;

public class BorderedLinearLayout2 extends BorderedLinearLayout {
	public BorderedLinearLayout2(Context context) {
		super(context);
	}

	public BorderedLinearLayout2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BorderedLinearLayout2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	protected int getTopResourceId() {
		return R.drawable.reader_border_part_t;
	}

	protected int getTopLeftResourceId() {
		return R.drawable.reader_border_part_tl;
	}
}
