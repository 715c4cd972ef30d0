package com.syvozo.android.views.curl;

import android.graphics.Bitmap;

/**
 * Keeps a fixed window of four pages around the current position. After each finished curl the
 * view is put back on index 2, so the reader can keep turning pages without the index running out.
 */
public abstract class ContinuousPageProvider implements CurlView.PageProvider
{
	protected final CurlView curlView;
	protected final int nullPageColor;
	protected final int dimmingColor;
	protected final boolean autoRecycle;

	protected int pageWidth = 0;
	protected int pageHeight = 0;

	/**
	 * 
	 * @param curlView
	 * @param nullPageColor : the color for 'null' pages (no thumbnail)
	 * @param dimmingColor : the color to apply on the back of pages when CurlView does not show two pages
	 * @param autoRecycle : whether pages recycle their bitmaps
	 */
	public ContinuousPageProvider(CurlView curlView, int nullPageColor, int dimmingColor, boolean autoRecycle)
	{
		this.curlView = curlView;
		this.nullPageColor = nullPageColor;
		this.dimmingColor = dimmingColor;
		this.autoRecycle = autoRecycle;
	}

	@Override
	public int getPageCount()
	{
		// Always four slots, whatever the book length; subclasses map slots to real pages through
		// offsets in generateImage.
		return 4;
	}

	/**
	 * Returns the curl view to its center page.
	 */
	public void refreshCurlView()
	{
		curlView.setCurrentIndex(2); // returns to center !
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.syvozo.android.views.curl.CurlView.PageProvider#setBitmapsExtents(int, int)
	 */
	@Override
	public void setBitmapsExtents(int pageWidth, int pageHeight)
	{
		this.pageWidth = pageWidth;
		this.pageHeight = pageHeight;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.syvozo.android.views.curl.CurlView.PageProvider#updatePage(com.syvozo.android.views.curl.CurlPage,
	 * int, int, int)
	 */
	@Override
	public void updatePage(CurlPage page, int contentWidth, int contentHeight, int index)
	{
		// view mode 2: two pages shown; sides: 1 front, 2 back, 3 both
		if (curlView.getViewMode() == 2)
		{
			Bitmap front = null;
			Bitmap back = null;
			// In two-page mode each index covers two consecutive offsets: index i gives front 2i-3
			// and back 2i-2. For example, index 2 gives offsets 1 and 2, and index 0 gives -3 and
			// -2.
			switch (index)
			{
			case 0:
				front = generateImage(-3);
				back = generateImage(-2);
				break;
			case 1:
				front = generateImage(-1);
				back = generateImage(0);
				break;
			case 2:
				front = generateImage(1);
				back = generateImage(2);
				break;
			case 3:
				front = generateImage(3);
				back = generateImage(4);
				break;
			}
			// Textures are set even when null. The colour calls below then fill any side that has
			// no image.
			page.setTexture(front, 1);
			page.setTexture(back, 2);

			if (front == null)
			{
				page.setColor(nullPageColor, 1);
			}
			if (back == null)
			{
				page.setColor(nullPageColor, 2);
			}
		}
		else
		{
			// One page per index, at offset index - 2, so index 2 shows the current page (offset
			// 0). Indices outside 0..3 leave the texture unchanged.
			switch (index)
			{
			case 0:
				page.setTexture(generateImage(-2), 3);
				break;
			case 1:
				page.setTexture(generateImage(-1), 3);
				break;
			case 2:
				page.setTexture(generateImage(0), 3);
				break;
			case 3:
				page.setTexture(generateImage(1), 3);
				break;
			}
			// The back side is always dimmed here, since only one page is shown.
			page.setColor(dimmingColor, 2);
		}
		page.setRecycle(this.autoRecycle);
	}

	/**
	 * Generates image at given indexed-position.
	 * 
	 * @param offsetIndex
	 *            : offset is 0 for currentpage, -1 for previous one, 1 for next one, etc.
	 * @return
	 *         the generated image, or null if there is none.
	 */
	protected abstract Bitmap generateImage(int offsetIndex);

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.syvozo.android.views.curl.CurlView.PageProvider#canStartCurl(int, boolean)
	 */
	@Override
	public abstract boolean canStartCurl(int offset, boolean forward);

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.syvozo.android.views.curl.CurlView.PageProvider#onCurlStarted(int, boolean)
	 */
	@Override
	public void onCurlStarted(int index0, boolean forward)
	{
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.syvozo.android.views.curl.CurlView.PageProvider#onCurlFinished(int)
	 */
	@Override
	public void onCurlFinished(int offset)
	{
		// The offset is the index the view ended on; above 2 means a forward curl. The view is
		// returned to slot 2 so the next curl starts from the centre again.
		if (offset != 2) // 2: means nothing was done...
		{
			onCurlFinished(offset > 2);
			this.curlView.setCurrentIndexInternally(2);
		}
	}

	/**
	 * Called with {@link #onCurlFinished(int)} function.
	 * 
	 * @param isForward
	 *            : is curl moved forward or backward ?
	 */
	protected void onCurlFinished(boolean isForward)
	{}
}
