/*
 * Keeps a book's display basics and precomputes five cover URLs by replacing every '?' in
 * cover_url with s, m, w, b or f.
 */
package com.syvozo.api;

import java.io.Serializable;

public class BookBasics implements Serializable {
	private static final long serialVersionUID = 6090281463732811878L;
	public final String title;
	public final String authors;
	public final Double price_usd;
	public final String cover_url;
	public final String cover_url_s;
	public final String cover_url_m;
	public final String cover_url_w;
	public final String cover_url_b;
	public final String cover_url_f;

	public BookBasics(String title, String authors, Double price_usd, String cover_url) {
		super();
		this.title = title;
		this.authors = authors;
		this.price_usd = price_usd;
		this.cover_url = cover_url;
		// cover_url must be non-null; e.g. "c/9?.jpg" gives cover_url_s "c/9s.jpg".
		this.cover_url_s = cover_url.replace('?', 's');
		this.cover_url_m = cover_url.replace('?', 'm');
		this.cover_url_w = cover_url.replace('?', 'w');
		this.cover_url_b = cover_url.replace('?', 'b');
		this.cover_url_f = cover_url.replace('?', 'f');
	}
}
