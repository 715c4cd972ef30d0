/*
 * Builds the quotes screen from the quote layout and wires its controls: the share button opens a
 * share popup anchored to the pressed button, while the read button and the book image both open
 * the static quotes page activity. onShow sets the action bar title before handing off to the base
 * class.
 */
package com.syvozo.android.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.syvozo.R;
import com.syvozo.android.views.popup.SharePopup;

/**
 * Fragment that displays quotes
 */
public class FragmentQuotes extends MasterFragment {

	/**
	 * UI initial Setup. 
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		setContentView(R.layout.quote);

		Button shareButton = (Button) findViewById(R.id.shareButton);
		shareButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SharePopup.show(null, v, false, null);
			}
		});

		// One listener instance serves both the read button and the book image, so both open the
		// same activity.
		View.OnClickListener onReadListener = new View.OnClickListener() {

			public void onClick(View v) {
				startActivity(new Intent(getActivity(), QuotesStaticPageActivity.class));
			}
		};

		Button readButton = (Button) findViewById(R.id.readButton);
		readButton.setOnClickListener(onReadListener);

		ImageView bookImage = (ImageView) findViewById(R.id.bookImage);
		bookImage.setOnClickListener(onReadListener);
		
		return getContentView();
	}

	@Override
	protected void onShow(boolean previouslyHidden) {
		setActionBarTitle("Quotes");
		super.onShow(previouslyHidden);
	}
}
