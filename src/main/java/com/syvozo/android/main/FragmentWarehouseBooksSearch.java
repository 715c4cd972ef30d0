/*
 * Runs a store search and shows the results in three horizontal carousels, by author, title and
 * description, matched by index across carouselIds, progressBarIds, carousels, progressBars and
 * adapters. search starts a FindBooksTask: onPreExecute marks it active in activePopulator and
 * shows every progress bar, doInBackground fetches the three lists, and onPostExecute fills the
 * carousels only if that task is still the active one. A failed search clears each carousel with
 * an empty adapter and shows a toast. Carousels realign when scrolling stops, and onContentChanged
 * redraws any row currently showing the changed book.
 */
package com.syvozo.android.main;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.syvozo.R;
import com.syvozo.android.model.Model;
import com.syvozo.android.model.interfaces.ISearchResults;
import com.syvozo.android.utils.Logger;
import com.syvozo.android.views.FetchAdapter;
import com.syvozo.android.views.HorizontalListView;
import com.syvozo.android.views.popup.OpenBookPopup;
import com.syvozo.api.Book;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class FragmentWarehouseBooksSearch extends Fragment {
	private final int[] carouselIds = new int[] {R.id.byAuthorCarousel, R.id.byTitleCarousel, R.id.byDescriptionCarousel};
	private final int[] progressBarIds = new int[] {R.id.byAuthorProgressBar, R.id.byTitleProgressBar, R.id.byDescriptionProgressBar};
	public final int[] searchTypes = new int[] {1, 2, 3};
	private HorizontalListView carousels[] = new HorizontalListView[carouselIds.length];
	private ProgressBar progressBars[] = new ProgressBar[carouselIds.length];
	/**
	 * A null entry means the row shows no search results; onContentChanged skips such rows.
	 */
	private BaseAdapter adapters[] = new BaseAdapter[carouselIds.length];
	private OpenBookPopup.OpenBookPopupListener openBookListener;
	
	private HorizontalListView.OnScrollStateChangedListener onScrollStateChangedListener = new HorizontalListView.OnScrollStateChangedListener() {
		@Override
		public void onScrollStateChanged(HorizontalListView hlv, boolean isScrolling) {
			if (!isScrolling) {
				hlv.align();
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		
		View view = inflater.inflate(R.layout.warehouse_books_search, container, false);
		
		for (int i = 0; i < carouselIds.length; i++) {
			carousels[i] = (HorizontalListView) view.findViewById(carouselIds[i]);
			progressBars[i] = (ProgressBar) view.findViewById(progressBarIds[i]);
			carousels[i].setOnScrollStateChangedListener(onScrollStateChangedListener);
			// Cleared so that onContentChanged ignores every row until a search fills it.
			adapters[i] = null;
		}
		return view;
	}
	
	// currently active asynchronous "populator" for search results
	// a new populator will be spawned if the user submits another search while current
	// populator is in progress.
	// to avoid race condition, populator.get() will return the populator that
	// has successfully control to update the grid after search completion
	private AtomicReference<Object> activePopulator = new AtomicReference<Object>();
	
	public void search(String searchStr) {
		// Every call starts a new task; because onPreExecute runs as the task starts, the most
		// recent search becomes the active one.
		new FindBooksTask().execute(searchStr);
	}
	
	public void onContentChanged(Book book) {
		BaseAdapter adapter;
		for (int j = 0; j < carousels.length; j++) {
			adapter = adapters[j];
			if (adapter != null) {
				// Each row is checked separately; the break ends only this row's loop, so other
				// rows showing the same book are refreshed too.
				for (int i = 0; i < carousels[j].getChildCount(); i++) {
					FetchAdapter.ConvertViewInfo cvi = (FetchAdapter.ConvertViewInfo) carousels[j].getChildAt(i).getTag();
					if (cvi.popupInfo.book == book) {
						adapter.notifyDataSetChanged();
						break;
					}
				}
			}
		}
	}

	public OpenBookPopup.OpenBookPopupListener getOpenBookListener() {
		return openBookListener;
	}
	public void setOpenBookListener(OpenBookPopup.OpenBookPopupListener openBookListener) {
		this.openBookListener = openBookListener;
	}
	
	private class FindBooksTask extends AsyncTask<String, Void, List<List<Book>>> {
		private static final String TAG = "->FindBooksTask";
		/**
		 * Has zero items and is used to empty a row after a failed search.
		 */
		private BaseAdapter nullAdapter = new BaseAdapter() {
				@Override
				public int getCount() {
					return 0;
				}
				@Override
				public Object getItem(int position) {
					return null;
				}
				@Override
				public long getItemId(int position) {
					return 0;
				}
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					return null;
				}
		};
		@Override
		protected void onPreExecute() {
			// Overwriting the reference makes any earlier task still running stale, so its results
			// are dropped in onPostExecute.
			activePopulator.set(this);
			for (int i = 0; i < carousels.length; i++) {
				progressBars[i].setVisibility(View.VISIBLE);
			}
		}
		@Override
		protected List<List<Book>> doInBackground(String... params) {
			List<List<Book>> searchResults;
			try {
				// Any exception here, including the size check below, turns the whole result into
				// null, which onPostExecute treats as failure.
				ISearchResults sr = Model.API.searchStoreBooks(params[0]);
				searchResults = new ArrayList<List<Book>>();
				// The order of these three lists must match carouselIds, since row i of the result
				// fills carousel i.
				searchResults.add(sr.getBooksByAuthor());
				searchResults.add(sr.getBooksByTitle());
				searchResults.add(sr.getBooksByDescription());
				if (searchResults.size() != carousels.length) {
					throw new RuntimeException("Internal error in FindBooksTask");
				}
			} catch (Exception ex) {
				Logger.e(TAG, "Failed to get search store books from server", ex);
				searchResults = null;
			}
			return searchResults;
		}
		@Override
		protected void onPostExecute(List<List<Book>> result) {
			// Results from a superseded search are ignored, and its progress bars are left to the
			// newer task; so are those of a search that ends after the screen was closed.
			if (activePopulator.get() == this && getActivity() != null) {
				boolean searchOk = result != null;
				for (int i = 0; i < carousels.length; i++) {
					carousels[i].invalidate();
					if (searchOk) {
						List<Book> contentsRow = result.get(i);
						List<FetchAdapter.CellInfo> cellsRow = new ArrayList<FetchAdapter.CellInfo>();
						// A row with no list becomes an empty row instead of a failure.
						if (contentsRow != null) {
							for (Book book : contentsRow) {
								cellsRow.add(new FetchAdapter.CellInfo(book));
							}
						}
						// Storing the adapter in adapters[i] lets onContentChanged find it; the
						// cells come from RowListener's initial list and null is passed for the
						// auto-fetch listener.
						carousels[i].setAdapter(adapters[i] = new FetchAdapter(getActivity(), new RowListener(cellsRow), null, openBookListener));
					} else {
						carousels[i].setAdapter(nullAdapter);
						adapters[i] = null;
					}
					progressBars[i].setVisibility(View.INVISIBLE);
				}
				if (!searchOk) {
					// Shown only when the search failed; a search that returns empty lists just
					// shows empty rows.
					Toast.makeText(getActivity(), "No books were found", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	/**
	 * Hands a fixed list of cells to FetchAdapter, adds 40 pixels of right padding to each cell
	 * and turns off the first-appearance animation.
	 */
	private static class RowListener implements FetchAdapter.CellsListener {
		private List<FetchAdapter.CellInfo> cells;
		
		public RowListener(List<FetchAdapter.CellInfo> cells) {
			this.cells = cells;
		}
		@Override
		public List<FetchAdapter.CellInfo> getInitialCellList() {
			return cells;
		}
		@Override
		public void tweakFetchedItem(View item) {
			item.setPadding(0, 0, 40, 0);
		}
		@Override
		public boolean isAnimateFirstAppearance() {
			return false;
		}
	};
}
