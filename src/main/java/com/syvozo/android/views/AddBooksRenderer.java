/*
 * Renders the fixed add-more image as a grid item, with the same shadow background and size
 * allowance that book covers use. A new view is created on every call and convertView is ignored.
 * getContent returns null, so this item carries no book.
 */
package com.syvozo.android.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.syvozo.R;
import com.syvozo.android.TbxApplication;
import com.syvozo.api.Book;

public class AddBooksRenderer implements IContentRenderer {
	
	private static Drawable dropShadow;
	private static int backExtraW = 0;
	private static int backExtraH = 0;

	
	@Override
	public ImageView render(View convertView, ViewGroup parent) {
		Context context = TbxApplication.getContext();
		
        // The shadow's state and its extra size are loaded once and shared by all instances. The extra is
        // the shadow's minimum size less 1 pixel, as in BookRenderer.
        if (dropShadow == null) {
            dropShadow = context.getResources().getDrawable(R.drawable.book_shadow_with_margins);
        	backExtraW = dropShadow.getMinimumWidth() - 1;
            backExtraH = dropShadow.getMinimumHeight() - 1;
        }
        
		ImageView iv = new ImageView(context);
        iv.setImageResource(R.drawable.addmore);
        // The view is the image's intrinsic size plus the shadow's extra width and height.
        iv.setLayoutParams(new ViewGroup.LayoutParams(iv.getDrawable().getIntrinsicWidth() + backExtraW,
                iv.getDrawable().getIntrinsicHeight() + backExtraH));
        // Each view gets its own drawable from the shared constant state.
        iv.setBackgroundDrawable(dropShadow.getConstantState().newDrawable());
        
	    return iv;
	}

	@Override
	public ImageView getImageView() {
		// A fresh view on each call, without the shadow or layout size that render applies.
		ImageView iv = new ImageView(TbxApplication.getContext());
		iv.setImageResource(R.drawable.addmore);
		return iv;
	}

	@Override
	public Book getContent() {
		return null;
	}

}
