/*
 * Lists genres as rows and keeps one selected position, which is highlighted and reported to a
 * selection listener. A non-empty list starts with its first genre selected. Setting a listener
 * replays the current selection, so a listener attached after construction still learns of it.
 */
package com.syvozo.android.views;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syvozo.R;
import com.syvozo.android.model.interfaces.IGenre;

import java.util.List;

public class GenresAdapter extends BaseAdapter
{
	private static final int GENRE_GENERAL_COLOR = Color.WHITE;
	/**
	 * Color for featured genres; all others use white.
	 */
	private static final int GENRE_FEATURED_COLOR = Color.parseColor("#f6fd96");

	public static interface GenreSelectionListener
	{
		public void onGenreSelected(GenresAdapter adapter, int position, IGenre genre);
	}

	private GenreSelectionListener genreSelectionListener;
	/**
	 * -1 means no selection, which only stays so when the list is empty.
	 */
	private int selected = -1;
	private final List<IGenre> genres;
	private LayoutInflater inflater;

	public GenresAdapter(Context context, List<IGenre> categories)
	{
		this.genres = categories;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if( categories.size() > 0 )
			this.setSelected(0); // update immediate
	}

	public void setGenreSelectionListener(GenreSelectionListener genreSelectionListener)
	{
		this.genreSelectionListener = genreSelectionListener;
		if( selected >= 0 && genreSelectionListener != null )
			genreSelectionListener.onGenreSelected(this, selected, this.genres.get(selected));
	}

	/**
	 * The position must be a valid index whenever a listener is set, because the listener receives
	 * genres.get(position); it is not range-checked.
	 */
	public void setSelected(int position)
	{
		this.selected = position;
		this.notifyDataSetChanged();

		if( genreSelectionListener != null )
			genreSelectionListener.onGenreSelected(this, selected, this.genres.get(selected));
	}
	
	private int genreColor(IGenre g) {
		// A featured genre is drawn in the featured color. Every other type is white.
		switch(g.getType()) {
		// featured genre
		case IGenre.GENRE_TYPE_FEATURED:
			return GENRE_FEATURED_COLOR;
		
		default:
			return GENRE_GENERAL_COLOR;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Each call inflates a fresh row; convertView is not reused.
		View rowView = inflater.inflate(R.layout.warehouse_category_row, parent, false);

		TextView tv = (TextView) rowView.findViewById(R.id.warehouseCategoryTV);

		IGenre genre = genres.get(position);
		tv.setText(genre.getName());
		tv.setTextColor(genreColor(genre)); //color genre
		
		// The selected row gets the triangle highlight; every other row gets the cleared drawable.
		if( position == selected )
			tv.setBackgroundResource(R.drawable.warehouse_highlighted_category_with_triangle);
		else
			tv.setBackgroundResource(R.drawable.warehouse_highlighted_category_nulled); // clear

		return rowView;
	}

	@Override
	public int getCount() { return this.genres.size(); }
	@Override
	public Object getItem(int index) { return null; }
	@Override
	public long getItemId(int index) { return 0; }
}
