/*
 * Binds book cells in a grid and grows the list in batches. An AsyncTask asks the auto-fetch
 * listener for books starting at the current cell count, sets a horizon position at the batch's
 * last index, and appends the results on the UI thread. Binding the horizon cell starts the next,
 * smaller batch. The cell list is shared by the UI thread and the background task, and every
 * access synchronizes on it. Each bound cell shows its cover, title and authors and is dimmed when
 * its book is registered to the user. Tapping the get button or the popup's get action registers
 * the book and dims the cell.
 */
package com.syvozo.android.views;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvozo.R;
import com.syvozo.android.FontsOverride;
import com.syvozo.android.model.Model;
import com.syvozo.android.utils.Logger;
import com.syvozo.android.views.popup.OpenBookPopup;
import com.syvozo.api.Book;

import java.util.ArrayList;
import java.util.List;

public class FetchAdapter extends BaseAdapter
{
	/**
	 * The constructor requests 50 books; each later batch, started on reaching the horizon,
	 * requests 15.
	 */
	private static final int INITIAL_FETCH_SIZE = 50;
	private static final int ADDITIONAL_FETCH_SIZE = 15;
	
	/**
	 * Codes tag each FadeAnimation so getView can tell a running dim from a fade-in.
	 */
	private static final int FADE_IN_ANIMATION = 1;
	private static final int DIM_ANIMATION = 2;

	private static final float DIMMED_CELL_ALPHA = 0.4f;

	public static interface CellsListener
	{
		public boolean isAnimateFirstAppearance();
		public List<CellInfo> getInitialCellList();
		public void tweakFetchedItem(View convertView);
	}

	public static interface AutoFetchListener
	{
		public void onBeforeFetch();
		public List<Book> getNextItems(int requestedStartIndex, int amount);
		/*
		 * called after list is appended to grid view or on failure to fetch items
		 */
		public void onAfterFetch();
	}

	private static final String TAG = "->FetchAdapter";
	/**
	 * Position whose binding starts the next fetch, or -1 when none is pending. It is written
	 * under the cells lock by the background task and read on the UI thread. A batch shorter than
	 * requested leaves it past the last cell, so fetching stops.
	 */
	private int fetchHorizon = -1;

	private Context context;
	private LayoutInflater inflater;
	private boolean animateFetched;
	private List<CellInfo> cells;

	private CellsListener cellsListener;
	private AutoFetchListener autoFetchListener;
	private OpenBookPopup.OpenBookPopupListener openBookListener;

	/**
	 * cellsListener must be non-null, since it is called at once; a non-null initial list is kept
	 * as the backing list itself. Fetching is enabled only with an auto-fetch listener, and the
	 * first batch starts here.
	 */
	public FetchAdapter(Context context, CellsListener cellsListener, AutoFetchListener autoFetchListener, OpenBookPopup.OpenBookPopupListener openBookListener)
	{
		this.context = context;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.cellsListener = cellsListener;
		this.animateFetched = cellsListener.isAnimateFirstAppearance();
		this.cells = cellsListener.getInitialCellList();
		if(this.cells == null)
			this.cells = new ArrayList<CellInfo>();

		if(autoFetchListener != null)
		{
			this.autoFetchListener = autoFetchListener;
			new FetchItemsTask().execute(INITIAL_FETCH_SIZE);
		}

		this.openBookListener = openBookListener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final ConvertViewInfo cvi;
		// A new cell is set up once, with its holder, typefaces and listeners; recycled cells get
		// the holder from their tag. The click handlers capture the holder, whose popupInfo.book
		// is rebound on every call, so they always act on the book currently shown.
		if( convertView == null ) {
			convertView = inflater.inflate(R.layout.warehouse_grid_cell, null);

			cvi = new ConvertViewInfo();
			cvi.convertView = convertView;
			cvi.coverImage = (ImageView) convertView.findViewById(R.id.cell_cover);
			cvi.getButton = (Button) convertView.findViewById(R.id.cell_getButton);
			cvi.getButton.setTypeface( FontsOverride.appTypeface );
			cvi.titleTV = (TextView) convertView.findViewById(R.id.cell_titleTV);
			cvi.titleTV.setTypeface( FontsOverride.appTypeface );
			cvi.authorTV = (TextView) convertView.findViewById(R.id.cell_authorTV);
			cvi.authorTV.setTypeface( FontsOverride.appTypeface );
			cvi.popupInfo = new OpenBookPopup.Info(cvi.coverImage, null, false, false, false, false, false, true, false);
			convertView.setTag(cvi);

			cellsListener.tweakFetchedItem(convertView);

			final ConvertViewInfo holder = cvi;
			
			cvi.getButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					performGetBook(holder);
				}
			});
			
			// Only the get action does anything here; the other popup actions are empty.
			OpenBookPopup.attach(cvi.popupInfo, new OpenBookPopup.OpenBookPopupListener()
			{
				@Override
				public void onRead(OpenBookPopup.Info info)
				{
				}

				@Override
				public void onMoveTo(OpenBookPopup.Info info)
				{
				}

				@Override
				public void onDelete(OpenBookPopup.Info info)
				{
				}

				@Override
				public void onShare(OpenBookPopup.Info info)
				{
				}

				@Override
				public void onHistory(OpenBookPopup.Info info)
				{
				}

				@Override
				public void onGet(OpenBookPopup.Info info)
				{
					performGetBook(holder);
				}
			});	
		}
		else
			cvi = (ConvertViewInfo)convertView.getTag();

		synchronized(cells)
		{
			CellInfo cellInfo = cells.get(position);
			cvi.coverImage.setImageBitmap(BookCoverManager.getCover(cellInfo.book));
			cvi.titleTV.setText(cellInfo.book.title);
			cvi.authorTV.setText(cellInfo.book.authors);
			cvi.popupInfo.book = cellInfo.book;

			float targetAlpha = 0;
			if(cellInfo.book.isRegisteredToUser())
			{
				cvi.coverImage.setEnabled(false);
				cvi.getButton.setVisibility(View.INVISIBLE);
				targetAlpha = DIMMED_CELL_ALPHA;
			}
			else
			{
				cvi.coverImage.setEnabled(true);
				cvi.getButton.setVisibility(View.VISIBLE);
				targetAlpha = 1;
			}

			// A fade-in from 0 plays only on a cell's first bind, and only when enabled; firstView
			// is cleared below so scrolling back does not replay it.
			if(animateFetched && cellInfo.firstView)
				cvi.convertView.startAnimation(new FadeAnimation(0f, targetAlpha, 500, FADE_IN_ANIMATION));
			else
			{
				// Removing possible conflict of animations:
				FadeAnimation animation = (FadeAnimation)cvi.convertView.getAnimation();
				// A dim animation fills after, so it would keep a cell at 0.4. It is cancelled
				// when a recycled view, for example one dimmed after a get, now shows an
				// unregistered book.
				if(animation != null && animation.getCode() == DIM_ANIMATION && targetAlpha == 1f)
					animation.cancel();
				cvi.convertView.setAlpha(targetAlpha);
			}
			

			cellInfo.firstView = false;
		}
		
		// After the first batch the horizon is 49, so binding cell 49 requests 15 more books
		// starting at index 50.
		if(autoFetchListener != null && position == fetchHorizon)
		{
			fetchHorizon = -1; // one batch per horizon; the task sets the next one
			new FetchItemsTask().execute(ADDITIONAL_FETCH_SIZE);
		}

		return convertView;
	}
	
	/**
	 * The cell is dimmed over 150 ms and its button hidden before the registration call, then the
	 * external listener is told of the get.
	 */
	private void performGetBook(final ConvertViewInfo cvi)
	{
		cvi.coverImage.setEnabled(false);
		cvi.getButton.setVisibility(View.INVISIBLE);
		cvi.convertView.startAnimation(new FadeAnimation(1f, DIMMED_CELL_ALPHA, 150, DIM_ANIMATION));
		Model.API.registerContentToUser(cvi.popupInfo.book, true);
		
		if (openBookListener != null) {
			openBookListener.onGet(cvi.popupInfo);
		}
	}

	@Override
	public int getCount() { synchronized(cells){ return cells.size(); } }
	@Override
	public Object getItem(int index) { return null; }
	@Override
	public long getItemId(int index) { return 0; }

	/**
	 * firstView stays true until the cell is bound once, which decides whether it fades in.
	 */
	public static class CellInfo
	{
		private final Book book;
		private boolean firstView = true;

		public CellInfo(Book book)
		{
			this.book = book;
		}
	}

	/**
	 * View holder stored as each cell view's tag.
	 */
	public static class ConvertViewInfo
	{
		public View convertView;
		public ImageView coverImage;
		public TextView titleTV;
		public TextView authorTV;
		public Button getButton;
		public OpenBookPopup.Info popupInfo;
	}

	/**
	 * onPreExecute and onPostExecute run on the UI thread; doInBackground runs on a worker thread
	 * and only reads the cell count under the lock.
	 */
	private class FetchItemsTask extends AsyncTask<Integer, Void, List<Book>>
	{
		@Override
		protected void onPreExecute()
		{
			autoFetchListener.onBeforeFetch();
		}

		@Override
		protected List<Book> doInBackground(Integer... params)
		{
			// Any exception leaves null, which onPostExecute shows as a toast; an empty list is
			// only logged as the category's end. In every case onAfterFetch is called.
			List<Book> booksFetched = null;
			try
			{
				int amountToFetch = params[0];
				int indexWhereToAdd = 0;
				synchronized(cells)
				{
					indexWhereToAdd = cells.size();
					// With 50 cells and a request for 15, books go at index 50 and the horizon
					// becomes 64.
					fetchHorizon = indexWhereToAdd + amountToFetch - 1;
				}
				booksFetched = autoFetchListener.getNextItems(indexWhereToAdd, amountToFetch);
			}
			catch(Exception e)
			{
				Logger.e(TAG, "Failed to getNextItems from auto fetch listener", e);
			}
			return booksFetched;
		}

		@Override
		protected void onPostExecute(List<Book> items)
		{
			if(items == null)
				Toast.makeText(context, "Couldn't retrieve books for this category", Toast.LENGTH_SHORT).show();
			else if(items.isEmpty())
				Logger.i(TAG, "Last fetch in the category returned empty list");
			else
			{
				synchronized(cells)
				{
					for(Book book : items)
						cells.add(new CellInfo(book));
				}
				notifyDataSetChanged();
			}
			autoFetchListener.onAfterFetch();
		}
	}
	
	/**
	 * Animates a view's alpha linearly in interpolated time; the accelerate interpolator makes the
	 * fade start slowly, and fill-after keeps the final alpha. For example, from 1 to 0.4 at
	 * interpolated time 0.5 gives 0.7.
	 */
	private static class FadeAnimation extends Animation
	{
		private float fromAlpha;
		private float toAlpha;
		private int duration;
		private int code;

		public FadeAnimation(float fromAlpha, float toAlpha, int duration, int code)
		{
			this.fromAlpha = fromAlpha;
			this.toAlpha = toAlpha;
			this.duration = duration;
			this.code = code;
		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight)
		{
			super.initialize(width, height, parentWidth, parentHeight);

			setDuration(duration);
			setFillAfter(true);
			setInterpolator(new AccelerateInterpolator());
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation transformation)
		{
			float alpha = fromAlpha + (toAlpha - fromAlpha) * interpolatedTime; 
			transformation.setAlpha(alpha);
		}

		@Override
		public boolean willChangeTransformationMatrix() 
		{
			return false;
		}

		@Override
		public boolean willChangeBounds() 
		{
			return false;
		}

		public int getCode()
		{
			return code;
		}
	}	
}
