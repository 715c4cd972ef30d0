package com.syvozo.api;

/* a book together with its purchase */
public class BookUpdate {
	/* default properties- */
	public Book book;
	public Purchase purchase;

	public BookUpdate() {
		super();
	}

}
