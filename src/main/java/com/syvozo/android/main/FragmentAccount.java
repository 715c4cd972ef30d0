/*
 * Builds the account screen, which shows the user's name, email, balance and the books they have
 * read, one row per book with its cover, title, author, percent read, last-read date and spending.
 * onCreateView fills the user fields and builds the book list once. onResume asks the model to
 * update the balance. A UserDetailsUpdate message makes handleMessage rewrite the balance text,
 * store the user data locally and rebuild the list. In library builds the add-funds button, the
 * balance and the per-book spending are hidden.
 */
package com.syvozo.android.main;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvozo.R;
import com.syvozo.android.FontsOverride;
import com.syvozo.android.PaymentActivity;
import com.syvozo.android.TbxApplication;
import com.syvozo.android.TbxMessage;
import com.syvozo.android.model.LocalStorageManager;
import com.syvozo.android.model.Model;
import com.syvozo.android.model.UserAgent;
import com.syvozo.android.stats.Stats;
import com.syvozo.android.utils.Logger;
import com.syvozo.android.views.BookCoverManager;
import com.syvozo.api.Consumption;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class FragmentAccount extends MasterFragment {

	private static final String TAG = "->FragmentAccount";
	private TextView balanceAmountTextView;
    /**
     * Rebuilt on each updateBooksList call and handed to the adapter; it holds only consumptions
     * whose book is non-null.
     */
    private List<Consumption> consumptions;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		setContentView(R.layout.account);
		Stats.reportView("Android: Account Screen");

		View addMoreButton = findViewById(R.id.account_addMoreBtn);
		addMoreButton.setOnClickListener(onAddMoreClicked);
		if (TbxApplication.isLibrary()) {
			addMoreButton.setVisibility(View.GONE);
		}
		// With no nick name the email is shown as the name and the separate email line is hidden;
		// for example a null nick and email "a@b" give the name "a@b" and no email row.
		String userName;
		String userEmail;
		userName = UserAgent.user.nick_name;
		userEmail = UserAgent.user.email;
		if (userName == null) {
			userName = userEmail;
			userEmail = null;
		}
		if (userEmail != null) {
			TextView userEmailTextView = (TextView) findViewById(R.id.account_userEmail);
			userEmailTextView.setText(userEmail);
			userEmailTextView.setTypeface(FontsOverride.appTypeface);
		} else {
			findViewById(R.id.account_userEmail).setVisibility(View.GONE);
		}
		TextView accountUserNameTV = (TextView) findViewById(R.id.account_userName);
		accountUserNameTV.setText(userName);
		accountUserNameTV.setTypeface(FontsOverride.appTypeface);

		// Kept in a field because updateBalanceTextView writes to it later, so it must be assigned
		// here before any UserDetailsUpdate message is handled.
		balanceAmountTextView = ((TextView) findViewById(R.id.account_balanceTextView));
		balanceAmountTextView.setTypeface(FontsOverride.appTypeface);
		if (TbxApplication.isLibrary()) {
			balanceAmountTextView.setVisibility(View.GONE);
		}

		// Populate the list of read books
		updateBooksList();

		return getContentView();
	}

	// -----------------------------------------------------------
	// Click listeners
	// -----------------------------------------------------------
	View.OnClickListener onAddMoreClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			PaymentActivity.show(getActivity(), 110);
		}
	};

	// -----------------------------------------------------------
	// Lifecycle
	// -----------------------------------------------------------
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, not only the first, so returning to this screen asks for a new
		// balance; the text itself changes only in handleMessage.
		getBalanceFromServer();
	}

	// -----------------------------------------------------------
	// User interface
	// -----------------------------------------------------------
	private void updateBooksList() {
		TextView noBooksOpenedTV = (TextView) findViewById(R.id.noBooksOpenedTV);
		noBooksOpenedTV.setTypeface(FontsOverride.appTypeface);
		ListView booksList = (ListView) findViewById(R.id.account_grid);
		List<Consumption> tmpConsumptions = Model.API.getAllUserConsumedContentSortedByLastRead();
        // A fresh list is built on each call, and entries without a book are dropped because
        // getView reads consumption.book for the cover, title and author.
        consumptions = new ArrayList<>();
		for (Consumption consumption : tmpConsumptions) {
			if (consumption.book != null) {
				consumptions.add(consumption);
			}
		}
		// An empty result hides the list and shows the no-books text instead, and no adapter is
		// set in that case.
		if (consumptions.size() > 0) {
			booksList.setVisibility(View.VISIBLE);
			noBooksOpenedTV.setVisibility(View.GONE);
			ConsumptionAdapter adapter = new ConsumptionAdapter(getActivity(), consumptions);
			booksList.setAdapter(adapter);
		} else {
			booksList.setVisibility(View.GONE);
			noBooksOpenedTV.setVisibility(View.VISIBLE);
		}
	}

	private void updateBalanceTextView() {
		// Fills the balance format string from resources with the display value from the current
		// user details.
		balanceAmountTextView
				.setText(String.format(getString(R.string.account_your_balance), Model.API.getUserDetails().getBalanceForDisplay()));
	}

	// -----------------------------------------------------------
	// Data retrieval
	// -----------------------------------------------------------
	private void getBalanceFromServer() {
		Model.API.updateBalance();
	}

	@Override
	protected void onShow(boolean previouslyHidden) {
		// The title is set before the superclass handles the show.
		setActionBarTitle(getString(R.string.menu_account));
		super.onShow(previouslyHidden);
	}

	// -----------------------------------------------------------
	// Message handling
	// -----------------------------------------------------------
	@Override
	public void handleMessage(TbxMessage msg, Object msgData) {
		switch (msg) {
		case UserDetailsUpdate: {
			// The order is balance text first, then local storage of the user, then a rebuilt book
			// list read again from the model.
			Logger.i(TAG, "handleMessage(" + msg.name() + ") consumed");
			updateBalanceTextView();
			LocalStorageManager.updateUserData(UserAgent.user, null);
            updateBooksList();
			break;
		}
		default:
			break;
		}
	}

    /**
     * Row adapter over the filtered consumptions; each row's data comes from the list entry at the
     * row's position.
     */
    public class ConsumptionAdapter extends BaseAdapter {
        private List<Consumption> consumptions;
        private final Context context;

        public ConsumptionAdapter(Context context, List<Consumption> consumptions) {
            this.consumptions = consumptions;
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row view is inflated on every call and convertView is not used.
            View rowView = inflater.inflate(R.layout.account_book, parent, false);
            ImageView coverView = (ImageView) rowView.findViewById(R.id.book_cover);
            TextView titleView = (TextView) rowView.findViewById(R.id.book_title);
            TextView dollarsView = (TextView) rowView.findViewById(R.id.book_dollars);
            TextView dateView = (TextView) rowView.findViewById(R.id.book_date);
            TextView percentagesView = (TextView) rowView.findViewById(R.id.book_percentage);
            TextView authorView = (TextView) rowView.findViewById(R.id.book_author);
            titleView.setTypeface(FontsOverride.appTypeface);
            dollarsView.setTypeface(FontsOverride.appTypeface);
            dateView.setTypeface(FontsOverride.appTypeface);
            percentagesView.setTypeface(FontsOverride.appTypeface);
            authorView.setTypeface(FontsOverride.appTypeface);

            Consumption consumption = consumptions.get(position);

            DateFormat dateformat = DateFormat.getDateInstance(DateFormat.SHORT);

            coverView.setImageBitmap(BookCoverManager.getCover(consumption.book));
            titleView.setText(consumption.book.title);
            authorView.setText(consumption.book.authors);
            // The stored usage value is divided by 100 with integer division, so 4567 shows as 45
            // and anything below 100 shows as 0.
            percentagesView.setText(String.format(getString(R.string.account_book_percentage_read),consumption.session_usage_pct.intValue() /100));
            // The last-read time is printed in the locale's short date style.
            dateView.setText(String.format(getString(R.string.account_book_last_read),dateformat.format(consumption.session_end_time)));
            if (!TbxApplication.isLibrary()) {
                // Spending is printed with a dollar sign and two decimals, so 3.5 becomes "$3.50".
                dollarsView.setText(String.format("$%.2f",consumption.session_spending));
            } else {
                dollarsView.setVisibility(View.GONE);
            }
            return rowView;
        }

        @Override
        public int getCount() {
            // Matches the filtered list, so rows exist only for consumptions with a book.
            return consumptions.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }
    }
}
