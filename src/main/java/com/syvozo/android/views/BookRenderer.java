/*
 * Renders one book's cover into an ImageView, reusing convertView when given one. The height comes
 * from the device's cover height, and the width is scaled to keep the cover's aspect ratio. A
 * shadow drawable is shared across renderers. With lazyLoad false, the constructor builds the
 * cover in BookCoverManager's cache ahead of time. The last rendered view is kept for
 * getImageView.
 */
package com.syvozo.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.syvozo.R;
import com.syvozo.android.utils.DeviceUtils;
import com.syvozo.api.Book;

public class BookRenderer implements IContentRenderer {

	private Context context;
	private Book book;
	private ImageView imageView = null;
	private static Drawable dropShaddow;
	private static int backExtraW = 0;
	private static int backExtraH = 0;
	
	public BookRenderer(Context context, Book book, boolean lazyLoad) {
		this.context = context;
		this.book = book;
		
		// Builds and caches the cover now; the returned bitmap is discarded.
		if (!lazyLoad)
			BookCoverManager.getCover(book);
		
	}

	@Override
	public Book getContent() {
		return book;
	}

	@Override
	public ImageView getImageView() {
		// Null until render has been called.
		return imageView;
	}

	@Override
	public ImageView render(View convertView, ViewGroup parent) {

		// convertView must be an ImageView, or the cast throws.
		ImageView convertImage = (ImageView) convertView;
		if (convertImage == null)
			convertImage = new ImageView(context);

		// Loaded once and its state shared by all renderers. The layout grows by the shadow's minimum size
		// less 1 pixel to leave room for it.
		if (dropShaddow == null) {
			dropShaddow = context.getResources().getDrawable(
					R.drawable.book_shadow_with_margins);
			backExtraW = dropShaddow.getMinimumWidth() - 1;
			backExtraH = dropShaddow.getMinimumHeight() - 1;
		}
		Bitmap image = BookCoverManager.getCover(book);

		int viewHeight = DeviceUtils.getBookCoverDimensions().getCoverHeight();
		// Keeps the aspect ratio: a 200x300 cover at a height of 150 gives a width of 100, and
		// integer division truncates any fraction.
		int viewWidth  = image.getWidth() * viewHeight / image.getHeight();
		convertImage.setLayoutParams(new ViewGroup.LayoutParams(viewWidth + backExtraW,
				viewHeight + backExtraH));
		// Scales into a new bitmap, so the cached cover keeps its size.
		image = Bitmap.createScaledBitmap(image, viewWidth, viewHeight, true);
		convertImage.setImageBitmap(image);
		convertImage.setBackgroundDrawable(dropShaddow.getConstantState().newDrawable()); // a view's own bounds and callback

		imageView = convertImage;
		return convertImage;
	}
}
