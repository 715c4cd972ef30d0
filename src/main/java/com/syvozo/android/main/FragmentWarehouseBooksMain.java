/*
 * Shows a store's books for one chosen genre in a grid with 7 columns in landscape and 3
 * otherwise. Choosing a genre sets the caption and attaches a fresh FetchAdapter, which pulls
 * pages of books through autoFetchListener using currentGenre, so currentGenre is set before the
 * adapter is attached. A choice that arrives before the view exists is held in postponedGenreInfo
 * and replayed at the end of onCreateView. The two toggle buttons are kept opposite to each other,
 * and onContentChanged redraws the grid when a visible cell shows the changed book.
 */
package com.syvozo.android.main;

import android.app.Fragment;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.syvozo.R;
import com.syvozo.android.model.Model;
import com.syvozo.android.model.interfaces.IGenre;
import com.syvozo.android.views.FetchAdapter;
import com.syvozo.android.views.GenresAdapter;
import com.syvozo.android.views.ShelfCaptionView;
import com.syvozo.android.views.popup.OpenBookPopup;
import com.syvozo.api.Book;

import java.util.List;

public class FragmentWarehouseBooksMain extends Fragment implements GenresAdapter.GenreSelectionListener {
	private GridView grid;
	private FetchAdapter adapter;
	private ProgressBar fetchProgressBar;
	private ShelfCaptionView genreCaption;
	/**
	 * Read by getNextItems on every fetch; it is set in loadGrid before any adapter exists, so
	 * fetches always see a genre.
	 */
	public IGenre currentGenre;
	/**
	 * Holds only the latest genre chosen while genreCaption is still null; cleared once replayed.
	 */
	private IGenre postponedGenreInfo;
	private OpenBookPopup.OpenBookPopupListener openBookListener;
	private ToggleButton warehouseGridButtonLeft, warehouseGridButtonRight;
	
	/**
	 * Supplies no initial cell list, so grid cells come from fetching; each fetched cell is
	 * centered horizontally and animated when it first appears.
	 */
	FetchAdapter.CellsListener cellsListener = new FetchAdapter.CellsListener() {
		@Override
		public List<FetchAdapter.CellInfo> getInitialCellList() {
			return null;
		}
		@Override
		public void tweakFetchedItem(View item) {
			((RelativeLayout)item).setGravity(Gravity.CENTER_HORIZONTAL);
		}
		@Override
		public boolean isAnimateFirstAppearance() {
			return true;
		}
	};
	
	FetchAdapter.AutoFetchListener autoFetchListener = new FetchAdapter.AutoFetchListener() {
		@Override
		public void onBeforeFetch() {
			fetchProgressBar.setVisibility(View.VISIBLE);
		}
		@Override
		public void onAfterFetch() {
			fetchProgressBar.setVisibility(View.INVISIBLE);
		}
		@Override
		public List<Book> getNextItems(int existingAmount, int moreRequested) {
			// Requests positions existingAmount through existingAmount + moreRequested - 1; with
			// 20 books loaded and 10 more requested it asks for 20 to 29.
			return Model.API.getStoreBooks(currentGenre.getId(), existingAmount, existingAmount + moreRequested - 1);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.warehouse_books_main, container, false);
		grid = (GridView) view.findViewById(R.id.warehouseGrid);
		int orientation = getActivity().getResources().getConfiguration().orientation;
		// Orientation is read only when the view is created, so the column count follows the
		// configuration at that moment.
		grid.setNumColumns(orientation == Configuration.ORIENTATION_LANDSCAPE ? 7 : 3);
		fetchProgressBar = (ProgressBar) view.findViewById(R.id.fetchProgressBar);
		genreCaption = (ShelfCaptionView) view.findViewById(R.id.categoryCaption);
		genreCaption.setColor(Color.parseColor("#a4201b"));
		genreCaption.setText("");
		warehouseGridButtonLeft = (ToggleButton) view.findViewById(R.id.warehouseGridButtonLeft);
		warehouseGridButtonRight = (ToggleButton) view.findViewById(R.id.warehouseGridButtonRight);
		// Setting the other button to the opposite state fires this listener once more, which sets
		// the first button to the state it already has, so the exchange stops after one round.
		CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (buttonView == warehouseGridButtonLeft) {
					warehouseGridButtonRight.setChecked(!isChecked);
				} else {
					warehouseGridButtonLeft.setChecked(!isChecked);
				}
			}
		};
		warehouseGridButtonLeft.setOnCheckedChangeListener(onCheckedChangeListener);
		warehouseGridButtonRight.setOnCheckedChangeListener(onCheckedChangeListener);
		// Replays a genre chosen before onCreateView ran, once. There is no source adapter, so null
		// and 0 are passed.
		if (postponedGenreInfo != null) {
			onGenreSelected(null, 0, postponedGenreInfo);
			postponedGenreInfo = null;
		}
		
		return view;
	}

	@Override
	public void onGenreSelected(GenresAdapter adapter, int listItemId, IGenre genreInfo) {
		// genreCaption is null until onCreateView runs, which is how an early selection is
		// detected.
		if (genreCaption != null) {
			genreCaption.setText(genreInfo.getName());
			loadGrid(genreInfo);
		} else {
			this.postponedGenreInfo = genreInfo;
		}
	}
	
	private void loadGrid(IGenre genreInfo) {
		currentGenre = genreInfo;
		// A new adapter per genre drops the previous genre's cells; the open-book listener is
		// passed as it is at this moment.
		this.adapter = new FetchAdapter(getActivity(), cellsListener, autoFetchListener, openBookListener);	
		grid.setAdapter(adapter);
	}
	
	public void onContentChanged(Book book) {
		if (adapter != null) {
			// Only child views currently on screen are checked, matching the book by identity; one
			// notify redraws the whole grid, so the loop stops at the first hit.
			for (int i = 0; i < grid.getChildCount(); i++) {
				FetchAdapter.ConvertViewInfo cvi = (FetchAdapter.ConvertViewInfo) grid.getChildAt(i).getTag();			
				if (cvi.popupInfo.book == book) {
					adapter.notifyDataSetChanged();
					break;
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
}
