/*
 * Builds cover bitmaps and caches them by book id. initialize must run first, because it sets the
 * context used to generate covers and decodes the overlay bitmaps that overlay draws. getCover
 * reads the book's current state, reuses the cached bitmap if it was built for that state and has
 * not been collected, and otherwise loads or generates the cover and composites the overlay on it.
 * No method removes map entries.
 */
package com.syvozo.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;

import com.syvozo.R;
import com.syvozo.api.Book;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public class BookCoverManager {

	/**
	 * Null until initialize runs; DefaultCoverGenerator receives it.
	 */
	private static Context context;

	private static Bitmap overlayDownload;
	private static Bitmap overlayGift1;
	private static Bitmap overlayGift2;
	
	private static Map<Long, CacheInfo> map = new HashMap<Long, CacheInfo>();
	
	public static void initialize(Context context) {
		BookCoverManager.context = context;
		overlayDownload = BitmapFactory.decodeResource(context.getResources(), R.drawable.overlay_download);
		overlayGift1 = BitmapFactory.decodeResource(context.getResources(), R.drawable.overlay_gift_1);
		overlayGift2 = BitmapFactory.decodeResource(context.getResources(), R.drawable.overlay_gift_2);
	}
	
	public enum OverlayType {
		Downloading,
		Gift1,
		Gift2
	}
	
	public static Bitmap getCover(Book book) {
		// Get current cover state
		boolean isGeneratedCover = !book.isCoverAvailable();
		// Downloading is chosen while the book downloads or its content file is unavailable;
		// otherwise no overlay.
		OverlayType overlayType =  book.isDownloading || !book.isContentFileAvailable() ? OverlayType.Downloading : null; 
		
		Long cid = book.book_id;
		CacheInfo cacheInfo = map.get(cid);
		// A new entry has no bitmap, so isUsable fails and the first call always builds the cover.
		if (cacheInfo == null) {
			cacheInfo = new CacheInfo(isGeneratedCover, overlayType);
			map.put(cid, cacheInfo);
		}
		
		Bitmap cover = cacheInfo.getBitmap(); // held here, so the collector cannot take it before it is returned
		boolean usable = cacheInfo.isUsable(isGeneratedCover, overlayType);
		if (!usable) {
			cacheInfo.overlayType = overlayType;
			Bitmap newBmp = book.getCoverImage();
			// The flag records the actual load result. If isCoverAvailable is true but
			// getCoverImage returns null, the stored true differs from the requested false, so
			// every later call rebuilds.
			cacheInfo.isGeneratedCover = (newBmp == null);
			if (cacheInfo.isGeneratedCover)
				newBmp = DefaultCoverGenerator.generate(context, book);
			cover = overlay(newBmp, overlayType);
			cacheInfo.setBitmap(cover);
		}
			
		return cover;
	}

	
	/**
	 * Returns origBmp unchanged when overlayType is null; otherwise it returns a new composite
	 * bitmap.
	 */
	private static Bitmap overlay(Bitmap origBmp, OverlayType overlayType) {
	
		if (overlayType != null) {
			Bitmap overlayBmp = null;
			boolean centeredX = false;
			
			switch (overlayType) {
			case Downloading:
				overlayBmp = overlayDownload;
				break;
				
			case Gift1:
				overlayBmp = overlayGift1;
				break;
				
			case Gift2:
				overlayBmp = overlayGift2;
				centeredX = true;
				break;
			}
			
	        int origW = origBmp.getWidth();
	        int origH = origBmp.getHeight();
	        int overlayW = overlayBmp.getWidth();
	        int overlayH = overlayBmp.getHeight();
	        
	        // The result takes the larger size on each axis, and both images are aligned
	        // bottom-right, or horizontally centred for Gift2. For example, a 100x150 cover with a
	        // 40x40 overlay gives a 100x150 result with the overlay at (60,110), or (30,110) when
	        // centred.
	        int resultW = Math.max(origW, overlayW);
	        int resultH = Math.max(origH, overlayH);
	        	        
	        int origX = resultW - origW;
	        int overlayX = resultW - overlayW;        
	        if (centeredX) {
	        	origX /= 2;
	        	overlayX /= 2;
	        }
	        
	        int origY = resultH - origH;
	        int overlayY = resultH - overlayH;
	        
	        Bitmap result = Bitmap.createBitmap(resultW, resultH, Bitmap.Config.ARGB_8888);
	        Canvas c = new Canvas(result);
	        c.drawColor(Color.TRANSPARENT);
	        c.drawBitmap(origBmp, origX, origY, null);
	        c.drawBitmap(overlayBmp, overlayX, overlayY, null);
	        
	        origBmp = result;	        
		}
        
        return origBmp;
	}
	
	
	
	/**
	 * Keeps the last built bitmap through a SoftReference, which the collector may clear under
	 * memory pressure, together with the state it was built for.
	 */
	private static class CacheInfo {
		private SoftReference<Bitmap> bmp;
		
		public boolean isGeneratedCover;
		public OverlayType overlayType;
		
		public CacheInfo(boolean isGeneratedCover, OverlayType overlayType) {
			this.isGeneratedCover = isGeneratedCover;
			this.overlayType = overlayType;
			this.bmp = null;
		}
		
		/**
		 * Usable only if the bitmap still exists and both the generated flag and the overlay
		 * match.
		 */
		public boolean isUsable(boolean isGeneratedCover, OverlayType overlayType) {
			return (bmp != null) && (bmp.get() != null) &&
					(this.isGeneratedCover == isGeneratedCover) &&
					(this.overlayType == overlayType);
		}

		public Bitmap getBitmap() {
			return (bmp == null) ? null : bmp.get();
		}
		public void setBitmap(Bitmap newBmp) {
			bmp = new SoftReference<Bitmap>(newBmp);
		}
	}
	
}
