/*
 * Shows an EpubWebView's pages through a CurlView page-curl widget. The controller delivers a
 * bitmap for each rendered page, and the flipper decorates it and splits it into one or two curl
 * textures. A ContinuousPageProvider subclass then hands those textures to the CurlView by
 * relative index. A finished curl rotates the controller's buffer by one page and reports the new
 * visible page to the page-flip listener. The controller object is also the lock that keeps render
 * callbacks, curl-start checks and buffer rotation from interleaving. The web view sits over a
 * background chosen by aspect ratio and swallows every touch, so only the curl view reacts to the
 * user.
 */
package com.syvozo.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.syvozo.R;
import com.syvozo.android.views.curl.ContinuousPageProvider;
import com.syvozo.android.views.curl.CurlView;

public class EpubWebViewFlipper
{
	/**
	 * ARGB values passed to the page provider's constructor; the dim color has alpha 0x80, roughly
	 * half opaque.
	 */
	public static final int CURLVIEW_NULL_PAGE_COLOR = 0xffefe7d5;
	public static final int CURLVIEW_FLIPPED_PAGE_DIM_COLOR = 0x80eaecdc;

	private final EpubWebViewPageProvider mPageProvider;
	private final CurlView mCurlView;
	private final EpubWebViewController mController;
	private final EpubWebView mWebView;
	/**
	 * May be null; every use checks it first, and getCanvas returns null when it is absent.
	 */
	private final BitmapDecorationListener mDecorator;
	private EpubWebView.OnPageFlipListener onPageFlipListener;

	/**
	 * Hooks for drawing over page bitmaps; onDimensionsKnown is called from setBitmapsExtents
	 * after the controller has made a new buffer for the new size.
	 */
	public interface BitmapDecorationListener
	{
		public void onDimensionsKnown(boolean dualPageMode, int width, int height);
		/**
		 * Draws bitmap decoration above textbuffer before drawn onto CurlView.<br> </br>
		 * @param pfi - pfi describing current page.
		 * @param dualPageMode - true when curlView has 2 pages.
		 * @param bmp - bitmap representing current page, already having textBuffer drawn onto it.
		 */
		public void onDecorate(EpubWebView.PageFlipInfo pfi, boolean dualPageMode, Bitmap bmp);

	}

	public EpubWebViewFlipper(Context context, EpubWebView webView,
		CurlView curlView, final BitmapDecorationListener decorator)
	{
		mWebView = webView;
		mCurlView = curlView;
		mDecorator = decorator;

		mWebView.setBackgroundColor(Color.TRANSPARENT);
		
		Drawable onePageEdgeDrawable = context.getResources().getDrawable(R.drawable.book_right_page_center);
		Drawable twoPageEmptyCenterDrawable = context.getResources().getDrawable(R.drawable.book_center);
		// Replaces the transparent color just set with a drawable that picks the two-page or
		// one-page artwork on each draw.
		mWebView.setBackgroundDrawable(new FlipperBackground(onePageEdgeDrawable, twoPageEmptyCenterDrawable));
		
		// Kind of ugly, but makes EpubWebView unclickable:
		mWebView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{					 
				return true;
			}
		});

		mCurlView.setVisibility(View.VISIBLE);
		mCurlView.setMargins(0, 0, 0, 0);
		// The view mode follows the aspect ratio: a 1280x800 view gets mode 2 and an 800x1280 view
		// gets mode 1.
		mCurlView.setSizeChangedObserver(new CurlView.SizeChangedObserver()
		{
			@Override
			public void onSizeChanged(int width, int height)
			{
				// 2 = two pages side by side, 1 = single page
				mCurlView.setViewMode(width > height ? 2 : 1);
			}
		});

		mPageProvider = new EpubWebViewPageProvider();
		mCurlView.setPageProvider(mPageProvider);

		// Render callbacks lock on mController, the same lock canStartCurl and onCurlFinished
		// take, so bitmaps are not replaced while the buffer rotates.
		mController = new EpubWebViewController(mWebView, new EpubWebViewController.EpubWebViewBufferListener()
		{
			@Override
			public void onBufferReady()
			{
			}

			@Override
			public void onPageRendered(int pageIndex, EpubWebViewController.BufferedPage page, Bitmap wvBmp, EpubWebView.PageFlipInfo pfi)
			{
				synchronized(mController)
				{
					if(wvBmp != null)
						generateCurlBitmaps(page, wvBmp);

					// Only buffered pages -1, 0 and 1 back the curl view's textures, so only they
					// refresh it; page 0 is the visible one, so it also fires the flip listener.
					if(pageIndex >= -1 && pageIndex <= 1)
						mPageProvider.refreshCurlView();

					if(pageIndex == 0)
						visiblePageChanged(); 
				}
			}

			// The decorator draws on the whole bitmap before the split, so its drawing lands on
			// both halves. In dual mode a 1600-wide bitmap becomes two 800-wide bitmaps: the left
			// half is flipped horizontally by preScale(-1, 1) and the right half is kept as is.
			// With an odd width, the last column is dropped.
			private void generateCurlBitmaps(EpubWebViewController.BufferedPage page, Bitmap bmp)
			{
				boolean dualPageMode = (mCurlView.getViewMode() == 2);

				if(mDecorator != null)
					mDecorator.onDecorate(page.getPfi(), dualPageMode, bmp);

				if(dualPageMode)
				{
					int pageHalfWidth = bmp.getWidth() / 2;
					int pageHeight = bmp.getHeight();

					Matrix matrix = new Matrix();
					matrix.preScale(-1f, 1f);

					Bitmap bmpLeft = Bitmap.createBitmap(bmp, 0, 0, pageHalfWidth, pageHeight, matrix, false);
					Bitmap bmpRight = Bitmap.createBitmap(bmp, pageHalfWidth, 0, pageHalfWidth, pageHeight);

					page.setBitmaps(bmpLeft, bmpRight);
				} 
				else
					page.setBitmaps(Bitmap.createBitmap(bmp));
			}
		});
	}

	/**
	 * Reports the controller's current visible page; it does nothing while no listener is set.
	 */
	private void visiblePageChanged()
	{
		if(onPageFlipListener != null)
			onPageFlipListener.onPageFlip(mWebView, getVisiblePfi());
	}

	public EpubWebView.PageFlipInfo getVisiblePfi()
	{
		return mController.getVisiblePfi();
	}

	public void refreshCurlView()
	{
		mPageProvider.refreshCurlView();
	}

	public EpubWebView.OnPageFlipListener getOnPageFlipListener()
	{
		return onPageFlipListener;
	}

	public void setOnPageFlipListener(EpubWebView.OnPageFlipListener onPageFlipListener)
	{
		this.onPageFlipListener = onPageFlipListener;
	}

	/**
	 * Translates the curl view's relative page indexes into the controller's buffered pages and
	 * their split bitmaps.
	 */
	private class EpubWebViewPageProvider extends ContinuousPageProvider
	{
		public EpubWebViewPageProvider()
		{
			super(mCurlView, CURLVIEW_NULL_PAGE_COLOR, CURLVIEW_FLIPPED_PAGE_DIM_COLOR, false);
		}

		@Override
		public void setBitmapsExtents(int w, int h)
		{
			super.setBitmapsExtents(w, h);
			// Every new extent starts a new controller buffer before the decorator hears the new
			// mode and size.
			mController.createNewBuffer();
			if(mDecorator != null)
				mDecorator.onDimensionsKnown(curlView.getViewMode() == 2, w, h);
		}

		@Override
		protected Bitmap generateImage(int relIndex)
		{
			int numberOfLogicalPagesPerSide = (curlView.getViewMode() == 2 ? 2 : 1); 

			// Only two screens' worth of pages are served: relIndex -2 to 3 in dual mode and -1 to
			// 1 in single mode; others get null.
			if(relIndex < -numberOfLogicalPagesPerSide || relIndex >= numberOfLogicalPagesPerSide * 2)
				return null;

			// Maps the curl view's relative index to the buffered page index (-1, 0, 1)
			int indexDerivedFromRelIndex = (relIndex + numberOfLogicalPagesPerSide) / numberOfLogicalPagesPerSide - 1;

			// In dual mode, relIndex -2 and -1 map to buffered page -1, 0 and 1 map to page 0, and
			// 2 and 3 map to page 1; in single mode the index is used unchanged.
			EpubWebViewController.BufferedPage page = mController.getBufferedPage(indexDerivedFromRelIndex);
			if(page == null)
				return null;

			Bitmap[] bitmaps = page.getBitmaps();

			if(bitmaps == null)
				return null;

			// Java's % keeps the sign, hence abs: in dual mode relIndex -1 gives -1 % 2 = -1, so
			// the right bitmap (1), and -2 gives the left bitmap (0); single mode always picks 0.
			int bitmapArrayIndex = Math.abs(relIndex % numberOfLogicalPagesPerSide);
			return bitmaps[bitmapArrayIndex];
		}

		@Override
		public boolean canStartCurl(int currentIndex, boolean forward)
		{
			synchronized(mController)
			{
				// A forward curl needs the range starting at buffered page 1 to be available, a
				// backward curl the range at -1.
				return forward ? mController.isRangeAvailable(1, 1, 1) : mController.isRangeAvailable(-1, -1, 1);
			}
		}

		@Override
		public void onCurlFinished(boolean forward)
		{
			synchronized(mController)
			{
				// Shifts the buffer one page in the curl's direction, then refreshes so textures
				// follow the new indexes, then reports the new visible page.
				mController.rotate(forward, 1);
				mPageProvider.refreshCurlView();
				visiblePageChanged();
			}
		}
	}

	public boolean setFontScale(double requestedScale)
	{
		return mController.setFontScale(requestedScale);
	}

	/*
	 * returns canvas of the viewable (current active) page. In dual page mode the argument selects
	 * either the left (true) or the right (false) page.
	 */
	public Canvas getCanvas(boolean leftPage)
	{
		// Null is also returned when page 0, its bitmap array or the chosen bitmap is missing.
		if(mDecorator == null)
			return null;

		EpubWebViewController.BufferedPage bufferedPage = mController.getBufferedPage(0);
		if(bufferedPage == null)
			return null;

		Bitmap[] bmps = bufferedPage.getBitmaps();
		if(bmps == null)
			return null;

		// Dual mode is read from the stored bitmap count, so it matches how the page was split; in
		// single mode leftPage is ignored.
		boolean isDual = (bmps.length > 1 ? true : false);
		int bitmapIndex = (isDual ? (leftPage ? 0 : 1) : 0);

		Bitmap bmp = bmps[bitmapIndex];
		if(bmp == null)
			return null;

		Canvas canvas = new Canvas(bmp);

		// The left bitmap was stored mirrored, so the canvas is mirrored with scale(-1, 1) about the
		// bitmap's middle, which keeps the drawing on the bitmap.
		if(isDual && leftPage)
		{
			canvas.scale(-1.0f, 1.0f, bmp.getWidth() / 2.0f, 0.0f);
		}

		return canvas;
	}
	
	/**
	 * Draws the two-page drawable when its bounds are wider than tall and the one-page drawable
	 * otherwise, the same test that sets the curl view mode. It reports itself opaque and ignores
	 * alpha and color filters.
	 */
	private static class FlipperBackground extends Drawable {
		private final Drawable onePageDrawable;
		private final Drawable twoPageDrawable;
		
		public FlipperBackground(Drawable onePage, Drawable twoPage) {
			super();
			this.onePageDrawable = onePage;
			this.twoPageDrawable = twoPage;
		}

		@Override
		public void draw(Canvas canvas) {
			Rect r = getBounds();
			Drawable toDraw = r.width() > r.height() ? twoPageDrawable : onePageDrawable;
			
			toDraw.setBounds(r);
			toDraw.draw(canvas);
		}

		@Override
		public int getOpacity() {
			return PixelFormat.OPAQUE;
		}

		@Override
		public void setAlpha(int alpha) {
			
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
			
		}
	}

}
