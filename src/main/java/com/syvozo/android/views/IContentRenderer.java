/*
 * Contract for renderers that return an ImageView from a recycled view and parent, and expose
 * their ImageView and Book.
 */
package com.syvozo.android.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.syvozo.api.Book;

public interface IContentRenderer {
	public ImageView render(View recycledView, ViewGroup parent);
	
	public ImageView getImageView();
	
	public Book getContent(); 
}
