/*
 * Wrapper whose books_data list maps a JSON response with reading data for several books.
 */
package com.syvozo.api;

import java.util.List;

public class BookAdditionalDataResponse {
	
	/* default properties- */
	public List<BookAdditionalData> books_data;

	public BookAdditionalDataResponse() {
		super();
	}
}
