// Plain stand-in for the OpenGL page-curl renderer (a fork of an Apache-2.0 page curl view); the
// reader keeps the curl effect off (ViewerActivity.USE_CURL_EFFECT). It asks its PageProvider for
// the pages around the current index and keeps them; the GL drawing and the curl are not rebuilt.
package com.syvozo.android.views.curl;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class CurlView extends View
{
	public interface PageProvider
	{
		int getPageCount();

		void setBitmapsExtents(int pageWidth, int pageHeight);

		void updatePage(CurlPage page, int width, int height, int index);

		boolean canStartCurl(int index, boolean forward);

		void onCurlStarted(int index, boolean forward);

		void onCurlFinished(int index);
	}

	public interface SizeChangedObserver
	{
		void onSizeChanged(int width, int height);
	}

	private PageProvider pageProvider;
	private SizeChangedObserver sizeChangedObserver;
	private CurlPage[] pages = new CurlPage[0];
	private int currentIndex;
	private int viewMode = 1;
	private final Rect margins = new Rect();

	public CurlView(Context context)
	{
		super(context);
	}

	public CurlView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/** Margins as fractions of the view size. */
	public void setMargins(float left, float top, float right, float bottom)
	{
		margins.set((int) (left * getWidth()), (int) (top * getHeight()), (int) (right * getWidth()), (int) (bottom * getHeight()));
		invalidate();
	}

	public void setSizeChangedObserver(SizeChangedObserver observer)
	{
		sizeChangedObserver = observer;
	}

	/** 1: one page, 2: two pages side by side. */
	public void setViewMode(int viewMode)
	{
		this.viewMode = viewMode;
		updatePageExtents();
	}

	public int getViewMode()
	{
		return viewMode;
	}

	public void setPageProvider(PageProvider pageProvider)
	{
		this.pageProvider = pageProvider;
		updatePageExtents();
	}

	/** Sets the index and asks the provider for every page again. */
	public void setCurrentIndex(int index)
	{
		currentIndex = index;
		updatePages();
	}

	/** Sets the index without asking for the pages again. */
	public void setCurrentIndexInternally(int index)
	{
		currentIndex = index;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		if (sizeChangedObserver != null)
			sizeChangedObserver.onSizeChanged(w, h);
		updatePageExtents();
	}

	private int pageWidth()
	{
		return (getWidth() - margins.left - margins.right) / viewMode;
	}

	private int pageHeight()
	{
		return getHeight() - margins.top - margins.bottom;
	}

	private void updatePageExtents()
	{
		if (pageProvider == null || getWidth() == 0 || getHeight() == 0)
			return;
		pageProvider.setBitmapsExtents(pageWidth(), pageHeight());
		updatePages();
	}

	private void updatePages()
	{
		if (pageProvider == null || getWidth() == 0 || getHeight() == 0)
			return;
		int count = pageProvider.getPageCount();
		if (pages.length != count)
		{
			pages = new CurlPage[count];
			for (int i = 0; i < count; i++)
				pages[i] = new CurlPage();
		}
		for (int i = 0; i < count; i++)
			pageProvider.updatePage(pages[i], pageWidth(), pageHeight(), i);
	}
}
