/*
 * Shows a popup for creating, editing or sharing a shelf, chosen by the Info passed in, and
 * reports the outcome through that same Info object and getResult(). The constructor sets the
 * title and button text per mode, pairs sixteen colour radio buttons with Shelf.COLORS and
 * preselects one, and routes both the OK button and the keyboard Done key to onClick. onClick
 * copies the inputs into Info, hides the keyboard and starts ValidateTask, which checks the name
 * off the UI thread. A dismiss listener sees Action.OK from getResult() only after a passing
 * check; a failing check leaves the popup open with the error shown.
 */
package com.syvozo.android.views.popup;

import android.content.Context;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.syvozo.R;
import com.syvozo.android.FontsOverride;
import com.syvozo.android.utils.Logger;
import com.syvozo.api.Shelf;

import java.util.Random;

public class ShelfPropertiesPopup extends CommonPopup implements View.OnClickListener {

	/**
	 * Position i pairs with Shelf.COLORS[i]: the constructor tags each button with i and paints it
	 * that colour, and the click listener looks the colour back up by tag, so Shelf.COLORS must
	 * have at least as many entries as this array.
	 */
	private static final int[] COLOR_RADIO_BUTTON_IDS = new int[] { R.id.colorRadioButton01, R.id.colorRadioButton02,
			R.id.colorRadioButton03, R.id.colorRadioButton04, R.id.colorRadioButton05, R.id.colorRadioButton06,
			R.id.colorRadioButton07, R.id.colorRadioButton08, R.id.colorRadioButton09, R.id.colorRadioButton10,
			R.id.colorRadioButton11, R.id.colorRadioButton12, R.id.colorRadioButton13, R.id.colorRadioButton14,
			R.id.colorRadioButton15, R.id.colorRadioButton16 };

	public enum DialogMode {
		CreateShelf, EditShelf, ShareShelf
	}

	/**
	 * Each constructor fixes the mode: no arguments gives CreateShelf with empty fields, three
	 * arguments EditShelf, and four, with a nick name, ShareShelf; in create and edit modes
	 * onClick overwrites the other fields with the user's input.
	 */
	public static class Info {
		public final DialogMode dialogMode;
		public String nickName;
		public String shelfName;
		public String shelfDescription;
		public int shelfColor;

		public Info() {
			dialogMode = DialogMode.CreateShelf;
			nickName = null;
			shelfName = null;
			shelfDescription = null;
			shelfColor = 0;
		}

		public Info(String shelfName, String shelfDescription, int shelfColor) {
			this.dialogMode = DialogMode.EditShelf;
			this.nickName = null;
			this.shelfName = shelfName;
			this.shelfDescription = shelfDescription;
			this.shelfColor = shelfColor;
		}

		public Info(String nickName, String shelfName, String shelfDescription, int shelfColor) {
			this.dialogMode = DialogMode.ShareShelf;
			this.nickName = nickName;
			this.shelfName = shelfName;
			this.shelfDescription = shelfDescription;
			this.shelfColor = shelfColor;
		}
	}

	public enum Action {
		OK
	}

	private TextView errorLineTV;
	private ProgressBar errorLineProgressBar;
	private EditText nickNameEdit;
	private EditText shelfNameEdit;
	private final InputMethodManager imm;
	/**
	 * Stays null until validation passes, so any other dismissal leaves getResult() returning
	 * null.
	 */
	private Action popupAction;
	private int checkedColor;
	/**
	 * Tracked by hand so that a click on another colour can uncheck the previous one.
	 */
	private RadioButton checkedButton;
	private Random random;

	private Info info;

	public Info getInfo() {
		return info;
	}

	public Action getResult() {
		return popupAction;
	}

	public ShelfPropertiesPopup(Info info, View anchor, PopupWindow.OnDismissListener listener) {
		super(anchor, listener);

		this.info = info;

		imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

		ViewGroup layout = (ViewGroup) this.setContentView(R.layout.popup_shelf_properties);

		ViewGroup shareLayout = (ViewGroup) layout.findViewById(R.id.shareLayout);
		nickNameEdit = (EditText) layout.findViewById(R.id.nickNameEdit);
		nickNameEdit.setTypeface(FontsOverride.appTypeface);

		shelfNameEdit = (EditText) layout.findViewById(R.id.shelfNameEdit);
		shelfNameEdit.setTypeface(FontsOverride.appTypeface);

		Button createBtn = (Button) layout.findViewById(R.id.OkBtn);
		createBtn.setTypeface(FontsOverride.appTypeface);

		TextView titleTV = (TextView) layout.findViewById(R.id.titleTV);
		titleTV.setTypeface(FontsOverride.appTypeface);

		errorLineTV = (TextView) layout.findViewById(R.id.errorLineTV);
		errorLineTV.setTypeface(FontsOverride.appTypeface);
		errorLineProgressBar = (ProgressBar) layout.findViewById(R.id.errorLineProgressBar);

		// Create draws a random colour from all of Shelf.COLORS, edit keeps the shelf's colour,
		// and share leaves checkedColor at 0 and hides the name field, so the preselection is
		// settled by the loop below.
		switch (info.dialogMode) {
		case CreateShelf:
			titleTV.setText(R.string.shelf_props_title_create);
			createBtn.setText(R.string.shelf_props_button_create);
			shareLayout.setVisibility(View.GONE);
			random = new Random(System.currentTimeMillis());
			checkedColor = Shelf.COLORS[random.nextInt(Shelf.COLORS.length)];
			break;

		case EditShelf:
			titleTV.setText(R.string.shelf_props_title_edit);
			createBtn.setText(R.string.shelf_props_button_edit);
			shareLayout.setVisibility(View.GONE);
			shelfNameEdit.setText(info.shelfName);
			checkedColor = info.shelfColor;
			break;

		case ShareShelf:
			titleTV.setText(info.shelfName);
			createBtn.setText(R.string.shelf_props_button_share);
			layout.findViewById(R.id.share_prompt).setVisibility(View.VISIBLE);
			layout.findViewById(R.id.shelfNameEdit).setVisibility(View.GONE);
			layout.findViewById(R.id.shelfNameTV).setVisibility(View.GONE);
			break;
		}

		createBtn.setOnClickListener(this);

		checkedButton = null;
		View.OnClickListener radioButtonClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only a different button is unchecked; clicking the current one again keeps it as
				// the choice.
				if ((checkedButton != null) && (checkedButton != v)) {
					checkedButton.setChecked(false);
				}
				checkedButton = (RadioButton) v;
				// The tag is the index set in the loop below, e.g. the third button has tag 2 and
				// selects Shelf.COLORS[2].
				int index = (Integer) v.getTag();
				checkedColor = Shelf.COLORS[index];
			}
		};

		for (int i = 0; i < COLOR_RADIO_BUTTON_IDS.length; i++) {
			RadioButton crb = (RadioButton) layout.findViewById(COLOR_RADIO_BUTTON_IDS[i]);
			crb.setTag(i);
			int bgColor = Shelf.COLORS[i];
			crb.setBackgroundColor(bgColor);
			// The button whose colour equals checkedColor becomes checkedButton; if several match,
			// the last one does.
			if (bgColor == checkedColor) {
				checkedButton = crb;
				checkedButton.setChecked(true);
			}
			crb.setOnClickListener(radioButtonClickListener);
		}
		// No button matched, e.g. create mode drew a colour past index 15, or share mode left 0
		// and no button has that colour; running the listener on the first button sets
		// checkedColor to Shelf.COLORS[0].
		if (checkedButton == null) {
			radioButtonClickListener.onClick(layout.findViewById(COLOR_RADIO_BUTTON_IDS[0]));
		}

		TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean result = false;
				// Done on the shelf name keyboard acts like the OK button; returning true consumes
				// it, while other actions return false and get default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					onClick(null);
					result = true;
				}
				return result;
			}
		};

		shelfNameEdit.setOnEditorActionListener(onEditorActionListener);
	}

	/**
	 * Builds the popup and shows it centred; the caller can read getInfo() and getResult() once
	 * the dismiss listener fires.
	 */
	public static ShelfPropertiesPopup show(Info info, View anchor, PopupWindow.OnDismissListener listener) {
		ShelfPropertiesPopup popup = new ShelfPropertiesPopup(info, anchor, listener);
		popup.showCenteredOnScreen();
		return popup;
	}

	@Override
	public void onClick(View v) {
		// Share mode keeps the Info values it was built with; the description is cleared in every
		// mode.
		if (info.dialogMode != DialogMode.ShareShelf) {
			info.nickName = nickNameEdit.getText().toString();
			info.shelfName = shelfNameEdit.getText().toString();
			info.shelfColor = checkedColor;
		}
		info.shelfDescription = "";

		// Hides the keyboard before validation; the popup stays open until ValidateTask decides.
		internalOnDismiss();

		new ValidateTask().execute();
	}

	/**
	 * Returns null when valid, else the message; a null shelfName throws here, which
	 * doInBackground turns into the default error message.
	 */
	private String validateInfo() {
		String errorMessage = null;
		if (info.shelfName.isEmpty()) {
			errorMessage = "Shelf name can't be empty";
		}
		return errorMessage;
	}

	@Override
	protected void internalOnDismiss() {
		imm.hideSoftInputFromWindow(shelfNameEdit.getWindowToken(), 0);
	}

	/**
	 * Swaps the error line for the progress bar while validateInfo runs in the background; a later
	 * OK click starts a fresh task.
	 */
	private class ValidateTask extends AsyncTask<Void, Void, String> {
		private static final String TAG = "->ValidateTask";

		@Override
		protected void onPreExecute() {
			errorLineProgressBar.setVisibility(View.VISIBLE);
			errorLineTV.setVisibility(View.INVISIBLE);
		}

		@Override
		protected String doInBackground(Void... params) {
			String errMsg;
			try {
				errMsg = validateInfo();
			} catch (Exception e) {
				Logger.e(TAG, "error validation shelf", e);
				errMsg = context.getString(R.string.shelf_props_validation_error_default_message);
			}
			return errMsg;
		}

		@Override
		protected void onPostExecute(String errMsg) {
			errorLineProgressBar.setVisibility(View.GONE);
			// Only a null message counts as success; the error path keeps the popup open for
			// another try.
			if (errMsg == null) {
				popupAction = Action.OK;
				dismiss();
			} else {
				errorLineTV.setText(errMsg);
				errorLineTV.setVisibility(View.VISIBLE);
			}
		}
	};
}
