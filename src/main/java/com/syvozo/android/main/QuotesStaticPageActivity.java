package com.syvozo.android.main;

import android.app.Activity;
import android.os.Bundle;

import com.syvozo.R;

/**
 * A fixed page of quotes, opened from the Quotes screen; Back closes it.
 */
public class QuotesStaticPageActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_quotes_page);
		setTitle(R.string.main_quotes_page_title);
	}
}
