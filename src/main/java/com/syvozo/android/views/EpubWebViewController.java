package com.syvozo.android.views;

import android.graphics.Bitmap;

import com.syvozo.android.utils.Logger;
import com.syvozo.android.views.EpubWebView.OnCustomRenderListener;
import com.syvozo.android.views.EpubWebView.PageFlipInfo;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps a window of rendered pages around the visible page, called the pivot. Requests go to the
 * web view one at a time, and each result is reported to the listener.
 */
public class EpubWebViewController implements OnCustomRenderListener {
	
    public static interface EpubWebViewBufferListener {
		/**
		 * This callback is used to notify the host about the fact that a page in the buffer has been asynchronously rendered. 
		 *
		 * @param pageIndex pageIndex: index of the page in the buffer, passed as parameter to EpubWebViewController.getBufferedPage(int) to retrieve the page state
		 * @param item
		 */
		void onPageRendered(int pageIndex, BufferedPage item, Bitmap bmp, PageFlipInfo pfi);

		/**
		 * This callback is used to notify the host about the fact that the whole buffer has been asynchronously rendered. 
		 */
		void onBufferReady();

    }

    /**
     * Ids at or above this value are this controller's own requests. Lower ids count as outside
     * navigation, which makes the rendered page the new pivot.
     */
    private static final int MINIMUM_REQUEST_ID = EpubWebView.MIN_CUSTOM_REQUEST_ID;

	/**
	 * Static, so ids never repeat across buffers or controllers.
	 */
	private static AtomicInteger sequence = new AtomicInteger(MINIMUM_REQUEST_ID);

	private EpubWebView webView;
	private EpubWebViewBufferListener listener;

	private Buffer buffer;
	private Job lastJobSubmitted = null;

	/**
	 * A request for one page. pageIndex is the slot offset from the pivot, and
	 * chapterIndex/pageNum is the location sent to the web view.
	 */
	private static class Job {
		private Job(int pageIndex, int chapterIndex, int pageNum) {
			this.pageIndex = pageIndex;
			this.chapterIndex = chapterIndex;
			this.pageNum = pageNum;
		}

		final int requestId;
		{
			// every job gets its own request id from the shared sequence
			requestId = sequence.getAndIncrement();
		}

		int pageIndex; // follows its slot when the window rotates
		final int chapterIndex;
		final int pageNum;
	}

    private static class Buffer {
        public final int QUEUED_ITEMS_SEARCH_ORDER[]; //[pivot = +1,-1,+2,-2,...]
        public final int autoFillForward;
        public final int autoFillBackward;
        public final int readAhead;

        /**
         * Slots are addressed by their offset from the pivot. With (1, 1, 1) there are 5 slots,
         * the pivot is slot 2, offsets run from -2 to +2, and the search order is +1, -1, +2, -2.
         */
        private Buffer(int autoFillForward, int autoFillBackward, int readAhead) {
			this.autoFillForward = autoFillForward;
			this.autoFillBackward = autoFillBackward;
			this.readAhead = readAhead;

			bufferSize = 1 + autoFillForward + autoFillBackward + 2 * readAhead;
			pivotIndex = autoFillBackward + readAhead;

			int u = 0;
			QUEUED_ITEMS_SEARCH_ORDER = new int[bufferSize - 1];

			for (int i = 1; i <= autoFillForward; ++i)
				QUEUED_ITEMS_SEARCH_ORDER[u++] = +i;

			for (int i = 1; i <= autoFillBackward; ++i)
				QUEUED_ITEMS_SEARCH_ORDER[u++] = -i;

			// Read-ahead offsets lie beyond the auto-fill ones, so they are searched only after
			// all auto-fill slots.
			for (int i = autoFillForward + 1; i <= autoFillForward + readAhead; ++i)
				QUEUED_ITEMS_SEARCH_ORDER[u++] = +i;

			for (int i = autoFillBackward + 1; i <= autoFillBackward + readAhead; ++i)
				QUEUED_ITEMS_SEARCH_ORDER[u++] = -i;

			items = new BufferedPage[bufferSize];

			for (int i = 0; i < bufferSize; ++i)
				items[i] = new BufferedPage();
	    }

	    private BufferedPage[] items;

	    private final int bufferSize;
	    private final int pivotIndex;

	    private void reset() {
			for (int i = 0; i < bufferSize; ++i)
				items[i].reset();
	    }

		private PageFlipInfo getPivotInfo() {
			return items[pivotIndex].pfi;
		}

		private BufferedPage getPage(int pageIndex) {
			// pageIndex must lie between -pivotIndex and bufferSize - 1 - pivotIndex. Any other
			// value throws ArrayIndexOutOfBoundsException.
			return items[pivotIndex + pageIndex];
		}

		private BufferedPage findPage(int requestId) {
			for (int i = 0; i < bufferSize; ++i)
				if (items[i].job != null && items[i].job.requestId == requestId)
					return items[i];

			return null;
		}

		/**
		 * Returns null when no slot is Queued.
		 */
		private Job findQueuedJob(int preferredChapterIndex) {
			Job result = null;

			for (int i = 0; i < QUEUED_ITEMS_SEARCH_ORDER.length; ++i) {
				 BufferedPage p = items[pivotIndex + QUEUED_ITEMS_SEARCH_ORDER[i]];

				 // a job in the preferred chapter wins, otherwise the last queued one found is used
				if (p.state == BufferedPageState.Queued) {
					Job j = p.job;

					if (j.chapterIndex == preferredChapterIndex)
						return j;
					else
						result = j;
				}
			}

			return result;
		}

		/**
		 * Slots that are AvailableNull count as present but not toward the minimum. An empty range
		 * (from > to) is true only when the minimum is zero or less.
		 */
		private boolean isRangeAvailable(int pageIndexFrom, int pageIndexTo, int minAmountOfNonNulls) {
			int result = 0;

			for (int i = pageIndexFrom; i <= pageIndexTo; ++i) {
				BufferedPage item = items[pivotIndex + i];
				boolean isAvailNonNull = item.state == BufferedPageState.Available;
				boolean isAvailNull = item.state == BufferedPageState.AvailableNull;

				if (!isAvailNonNull && !isAvailNull) {
					return false;
				}

				if (isAvailNonNull) {
					result++;
				}
			}

			return result >= minAmountOfNonNulls;
		}

		/**
		 *
		 *  old:   0 1 2 3 4      ->      forward = true   rotation = 2
		 *  new:   2 3 4 0 0
		 *
		 *  old:   0 1 2 3 4      ->      forward = false   rotation = 2
		 *  new:   0 0 0 1 2
		 */
		public void rotate(boolean forward, int rotation) {
			// Dropped slots are reset first so that their bitmaps are recycled before the
			// references are overwritten. rotation must not exceed bufferSize.
			if (forward) {
				for (int i = 0; i < rotation; ++i)
					items[i].reset();

				for (int i = 0; i < bufferSize - rotation; ++i) {
					items[i] = items[i + rotation];
					if (items[i].job != null)
						items[i].job.pageIndex -= rotation;
				}

				for (int i = bufferSize - rotation; i < bufferSize; ++i)
					items[i] = new BufferedPage();
			} else {
				for (int i = bufferSize - 1; i >= bufferSize - rotation; --i)
					items[i].reset();

				for (int i = bufferSize - 1; i >= rotation; --i) {
					items[i] = items[i - rotation];
					if (items[i].job != null)
						items[i].job.pageIndex += rotation;
				}

				for (int i = rotation - 1; i >= 0; --i)
					items[i] = new BufferedPage();
			}
		}

		@Override
		public String toString() {
			String result = "";

			for (int i = 0; i < bufferSize; ++i)
				result += items[i].state.name() + (items[i].pfi != null ? "(" + items[i].pfi.pageNumInChapter + ")" : "") + " , ";

			return result;
		}
    }

	/**
	 * One slot of the window. It owns the bitmaps handed to setBitmaps and recycles them when it
	 * is reset or given new ones.
	 */
	public static class BufferedPage {
		private Job job;
		private BufferedPageState state;
		private PageFlipInfo pfi;
		private Bitmap bmps[];

		private BufferedPage() {
			reset();
		}


		private void reset() {
			state = BufferedPageState.Unassigned;
			job = null;
			pfi = null;
			setBitmaps((Bitmap [])null);
		}
		/**
		 * @param bitmaps may be one or more, and may be NULLS.
		 * If bitmaps != null, this class takes care of recycling
		 * the bitmaps (now or whenever the controller wants)
		 * so the bitmaps MUST NOT be used by the caller anymore
		 * after passing the array reference and the caller MUST
		 * NOT recycle the bitmaps, even when the controller doesn't
		 * need them anymore!  This class will do this for you.
		 */
		public void setBitmaps(Bitmap ...bitmaps) {
			// Bitmaps already held are recycled before the new array is stored. Bitmaps taken from
			// getBitmaps() must not be passed back in.
			if (this.bmps != null)
				for (Bitmap bmp : this.bmps)
					if (bmp != null)
						bmp.recycle();

			this.bmps = bitmaps;
		}

		public Bitmap[] getBitmaps() {
			// Returns the held array itself. Its bitmaps are recycled on the next reset.
			return bmps;
		}

		public PageFlipInfo getPfi() {
			return pfi;
		}
	}

    /**
     * A slot moves Unassigned -> Queued -> Submitted -> Available. AvailableNull marks a failed
     * request or a page beyond the first or last chapter.
     */
    public static enum BufferedPageState {
		Unassigned,
		Queued,
		Submitted,
		Available,
		AvailableNull,
    }

	public EpubWebViewController(EpubWebView webView, EpubWebViewBufferListener listener) {
		if (webView == null || listener == null)
			throw new NullPointerException("null parameter(s) passed to EpubWebViewController");

		this.webView = webView;
		this.webView.setOnCustomRenderListener(this);
		this.listener = listener;

        createNewBuffer();
	}

	/**
	 * @see OnCustomRenderListener#isRenderingNeeded
	 */
	@Override
	public boolean isRenderingNeeded(EpubWebView view, PageFlipInfo pfi) {
		return true;
	}

	/**
	 * @see OnCustomRenderListener#onRender
	 */
	@Override
	public synchronized void onRender(EpubWebView view, PageFlipInfo pfi, Bitmap bmp) {
		Logger.e("TAG", "onRender " + pfi.pageNumInChapter + " @ " + pfi.chapterIndex + " / " + pfi.chapterPageCount);
        // A render this controller did not request resets the whole window. The rendered page
        // becomes the new pivot and the neighbours are then refilled around it.
        if (pfi.requestId < MINIMUM_REQUEST_ID) {
			Logger.i("TAG", "New Pivot: Rendering from an external request " + pfi.requestId + ", resetting buffer");

			buffer.reset();
			lastJobSubmitted = null; // its slot is gone; its answer, if any, is dropped
			setPage(0, buffer.getPage(0), pfi, bmp, BufferedPageState.Available);

			fetchAutoFillPages();
        } else {
			handleResponse(pfi.requestId, BufferedPageState.Available, pfi, bmp);
        }
	}

	@Override
	public void onRequestError(EpubWebView view, int requestId) {
        // Errors for outside requests are ignored, because no slot waits for them.
        if (requestId >= MINIMUM_REQUEST_ID)
			handleResponse(requestId, BufferedPageState.AvailableNull, null, null);
	}

	private void handleResponse(int requestId, BufferedPageState state, PageFlipInfo pfi, Bitmap bmp) {
		// Only the last submitted job is expected back. A result with any other id is logged and
		// dropped, but the next job is still dequeued.
		if ((lastJobSubmitted != null) && (lastJobSubmitted.requestId != requestId)) {
			Logger.e("TAG", "INTERNAL ERROR: requestId " + requestId + " wasn't the same as submittedJob. requestId = "+ lastJobSubmitted.requestId);
		}

		boolean isResponse = lastJobSubmitted != null && lastJobSubmitted.requestId == requestId;

		if (isResponse) {
			Logger.i("TAG", ">> job matched "  + lastJobSubmitted.pageNum + " @ " + lastJobSubmitted.chapterIndex + "  ["+requestId+"]");
			BufferedPage item = buffer.findPage(lastJobSubmitted.requestId);
			// The submitted job is dropped when its slot is reset, so its slot is still there.
			if (item == null)
				throw new NullPointerException("INTERNAL ERROR: buffer.findItem(" + lastJobSubmitted.requestId + ") returned null");

			setPage(lastJobSubmitted.pageIndex, item, pfi, bmp, state);

			lastJobSubmitted = null;
		} else {
			Logger.e("TAG", "INTERNAL ERROR: the render requestId " + requestId + " wasn't the last submitted by us");
		}

		dequeueJob();
	}

	private void setPage(int pageIndex, BufferedPage item, PageFlipInfo pfi, Bitmap bmp, BufferedPageState state) {
		// Resetting drops the job and recycles the slot's old bitmaps. The new bitmap is not
		// stored here; it is only passed on to the listener.
		item.reset();
		item.state = state;
		item.pfi = pfi;

		listener.onPageRendered(pageIndex, item, bmp, pfi);
	}

	private void fetchAutoFillPages() {
		// Offset 0 is the pivot, which is already rendered.
		for (int i = -buffer.autoFillBackward; i <= buffer.autoFillForward; ++i)
			if (i != 0)
				enqueueJob(i);

		dequeueJob();
	}

	private void fetchReadAheadPages(boolean forward) {

        if (forward) {
			for  (int i = buffer.autoFillForward + 1; i <= buffer.autoFillForward + buffer.readAhead; ++i) {
				enqueueJob(i);
			}
		} else {
			for  (int i = buffer.autoFillBackward + 1; i <= buffer.autoFillBackward + buffer.readAhead; ++i) {
				enqueueJob(-i);
			}
		}

		dequeueJob();
	}

	private void enqueueJob(int pageIndex) {
		BufferedPage item = buffer.getPage(pageIndex);
		// Slots that are already queued, in flight or filled are left alone, so calling this again
		// does nothing for them.
		if (item.state != BufferedPageState.Unassigned)
			return;

		PageFlipInfo pivot = buffer.getPivotInfo();
		if (pivot == null) {
			Logger.e("TAG", "INTERNAL ERROR: no pivot in enqueueJob");
			return;
		}

		// Page numbers start at 1 within a chapter, and only one chapter boundary is crossed. With
		// 20 pages, pivot page 20 plus 1 gives chapter+1, page 1. Pivot page 1 minus 1 gives 0,
		// which becomes chapter-1, page -1.
		int pageNum = pivot.pageNumInChapter + pageIndex;
		int chapterIndex = pivot.chapterIndex;
		int pivotPageCount = pivot.chapterPageCount;

		// The last valid chapter index, one less than the count.
		int lastChapterIndex = webView.getChapterCount() - 1;

		// chapter change:
		if (pageNum > pivotPageCount) {
			chapterIndex++;
			pageNum = pageNum - pivotPageCount;
		}
		else if (pageNum < 1) {
			chapterIndex--;
			pageNum = pageNum-1;
		}

		// Slots past either end of the book are marked AvailableNull without a request, so range
		// checks still pass there.
		if (chapterIndex < 0 || chapterIndex > lastChapterIndex) {
			item.state = BufferedPageState.AvailableNull;
      	    return;
	    }

		item.state = BufferedPageState.Queued;
		item.job = new Job(pageIndex, chapterIndex, pageNum);
	}

    /**
     * Submits the next queued job to the web view, preferring one in the current chapter.
     * If no job is queued, the listener is told that the buffer is ready. If the web view
     * accepts the job, it becomes the last submitted job and its page is marked Submitted.
     * @return true iff a job was accepted by the web view
     */
	private boolean dequeueJob() {
		Logger.e("TAG", buffer.toString());

		Job j = buffer.findQueuedJob(webView.getChapterIndex());

		if (j == null) {
			listener.onBufferReady();
		} else {
			boolean jobAccepted = webView.openLocation(j.chapterIndex, j.pageNum, j.pageNum < 0, j.requestId);

			if (jobAccepted) {
				if (lastJobSubmitted != null)
					Logger.e("TAG", "******** Submitting when already submitted " + lastJobSubmitted.requestId);

				Logger.i("TAG", "submitted job: " + j.pageNum + " @ " + j.chapterIndex + "  [ " + j.requestId + "]");

				lastJobSubmitted = j;
				buffer.getPage(j.pageIndex).state = BufferedPageState.Submitted;

				return true;
			} else {
				// The job stays Queued and is retried the next time dequeueJob runs.
				Logger.e("TAG", "Couldn't dequeue - webView busy");
			}
		}

		return false;
	}

	public PageFlipInfo getVisiblePfi() {
		return buffer.getPivotInfo();
	}

	/**
	 * @param scale
	 * @return false if there is no pivot page, otherwise what webView.setFontScale() returned
	 */
	public synchronized boolean setFontScale(double scale) {
        boolean scaleApplied = false;
        // The pivot is null until the first page has been rendered.
        PageFlipInfo pivot = buffer.getPivotInfo();
        if (pivot != null) {
            double pct = pivot.pctInChapterAtTop;
            int chapterIndex = pivot.chapterIndex;

	        scaleApplied = webView.setFontScale(scale, chapterIndex, pct, null);
        }

		return scaleApplied;
	}

	/**
	 * @return false if any page in the range is missing or simply not rendered yet,
	 * or if fewer than minAmountOfNonNulls pages in the range are available and non-null
	 * @param pageIndexFrom
	 * @param pageIndexTo
	 */
	public synchronized boolean isRangeAvailable(int pageIndexFrom, int pageIndexTo, int minAmountOfNonNulls) {
		return buffer.isRangeAvailable(pageIndexFrom, pageIndexTo, minAmountOfNonNulls);
	}

	public synchronized BufferedPage getBufferedPage(int pageIndex) {
		return buffer.getPage(pageIndex);
	}

	/**
	 *
	 *  old:   0 1 2 3 4      ->      forward = true   rotation = 2
	 *  new:   2 3 4 0 0
	 *
	 *  old:   0 1 2 3 4      ->      forward = false   rotation = 2
	 *  new:   0 0 0 1 2
	 */
	public synchronized void rotate(boolean forward, int rotation) {
		buffer.rotate(forward, rotation);
		if (lastJobSubmitted != null && buffer.findPage(lastJobSubmitted.requestId) == null)
			lastJobSubmitted = null; // its slot was rotated out

		// Rotation leaves new Unassigned slots at the far end, and this queues them.
		fetchAutoFillPages();
	}

	public synchronized void readAhead(boolean forward) {
		fetchReadAheadPages(forward);
	}

	public synchronized void createNewBuffer() {
		// Resetting the old window recycles its bitmaps before it is replaced.
		if (buffer != null)
			buffer.reset();
		buffer = new Buffer(1, 1, 1);
		lastJobSubmitted = null;
	}
}
