package com.syvozo.android.views.popup;

import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syvozo.R;
import com.syvozo.android.FontsOverride;
import com.syvozo.android.TbxApplication;
import com.syvozo.android.utils.Logger;
import com.syvozo.android.utils.PreferencesManager;

/**
 * Provides options to manage layout and colorset for Reader activity.
 * 
 * @see ReaderActivity
 */
public class BooklookPopup extends CommonPopup implements View.OnClickListener
{
	/**
	 * List of the action a user can initiate with this popup.
	 * 
	 *@see ReaderActivity
	 */
	public enum Action
	{
		SizeUp, SizeDown, SizeDefault, ThemeDay, ThemeSepia, ThemeMint, ThemeNight
	}
	private Action popupAction;

	/**
	 * Simple name of the runtime class, e.g. "a.b.BooklookPopup" gives "BooklookPopup". A subclass
	 * gets its own name.
	 */
	private final String TAG = getClass().getName().substring( getClass().getName().lastIndexOf(".")+1);

	/**
	 * get the action the user chose, and that happened (onClick event).
	 * 
	 * @return : the user's chose action linked to this popup.
	 */
	public Action getResult()
	{
		// Null until a click happens. Also reset to null when a view that is not one of the
		// buttons is clicked.
		return popupAction;
	}

	private ViewGroup layout;

	private ImageButton sizeUpBtn;
	private ImageButton sizeDownBtn;
	private ImageButton sizeDefaultBtn;
	private ImageButton themeDayBtn;
	private ImageButton themeSepiaBtn;
	private ImageButton themeMintBtn;
	private ImageButton themeNightBtn;

	private View.OnClickListener clickListener;

	public BooklookPopup( boolean isFixedLayout, View anchor, PopupWindow.OnDismissListener listener, View.OnClickListener clickListener)
	{
		super(anchor, listener);
		layout = (ViewGroup) setContentView(R.layout.popup_booklook);


		LinearLayout scaleButtonsLayout = (LinearLayout) layout.findViewById(R.id.popupBooklookScaleButtonsLayout);
		TextView fixedLayoutTextView = (TextView) layout.findViewById(R.id.popupBooklookFixedLayoutTV);

		// For fixed-layout books the size button fields stay null, so onClick never reports a size
		// action.
		if ( isFixedLayout )
		{
			scaleButtonsLayout.setVisibility(View.GONE);
		}
		else
		{
			fixedLayoutTextView.setVisibility(View.GONE);

			this.sizeDownBtn = (ImageButton) layout.findViewById(R.id.popupBooklookSizeDown);
			this.sizeDefaultBtn = (ImageButton) layout.findViewById(R.id.popupBooklookSizeDefault);
			this.sizeUpBtn = (ImageButton) layout.findViewById(R.id.popupBooklookSizeUp);


			((TextView) layout.findViewById(R.id.decreaseFontSizeTextView)).setTypeface(FontsOverride.appTypeface);
			((TextView) layout.findViewById(R.id.defaultFontSizeTextView)).setTypeface(FontsOverride.appTypeface);
			((TextView) layout.findViewById(R.id.increaseFontSizeTextView)).setTypeface(FontsOverride.appTypeface);

			this.sizeUpBtn.setOnClickListener(this);
			this.sizeDownBtn.setOnClickListener(this);
			this.sizeDefaultBtn.setOnClickListener(this);
		}
		this.themeDayBtn = (ImageButton) layout.findViewById(R.id.dayPicker);
		this.themeSepiaBtn = (ImageButton) layout.findViewById(R.id.sepiaPicker);
		this.themeMintBtn = (ImageButton) layout.findViewById(R.id.mintPicker);
		this.themeNightBtn = (ImageButton) layout.findViewById(R.id.nightPicker);


		((TextView) layout.findViewById(R.id.dayPickerTextView)).setTypeface(FontsOverride.appTypeface);
		((TextView) layout.findViewById(R.id.sepiaPickerTextView)).setTypeface(FontsOverride.appTypeface);
		((TextView) layout.findViewById(R.id.mintPickerTextView)).setTypeface(FontsOverride.appTypeface);
		((TextView) layout.findViewById(R.id.nightPickerTextView)).setTypeface(FontsOverride.appTypeface);

		this.clickListener = clickListener;

		this.themeDayBtn.setOnClickListener(this);
		this.themeSepiaBtn.setOnClickListener(this);
		this.themeMintBtn.setOnClickListener(this);
		this.themeNightBtn.setOnClickListener(this);

		// The night button still has its listener, but it cannot be tapped once its layout is
		// gone.
		if ( isFixedLayout )
		{
			LinearLayout nightPickerLayout = (LinearLayout) layout.findViewById(R.id.nightPickerLayout);
			nightPickerLayout.setVisibility(View.GONE);
		}

		initBrightnessSeekBar();
	}

	private boolean updating = false;

	private SeekBar seekBar;

	private void initBrightnessSeekBar()
	{
		final PreferencesManager preferencesManager = TbxApplication.getPreferences();
		seekBar = (SeekBar) layout.findViewById(R.id.seekBar1);
		// Matches the 0-255 range of the system SCREEN_BRIGHTNESS setting.
		seekBar.setMax(255);
		int curBrightnessValue = 0;
		try
		{
			// If the setting is missing, the error is logged and the bar starts at 0.
			curBrightnessValue = android.provider.Settings.System.getInt(context.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS);
		}
		catch (Settings.SettingNotFoundException e)
		{
			Logger.e(TAG, "initBrightnessSeekBar() error");
		}
		// Set before the listener is attached, so this initial value is not written back to system
		// settings.
		seekBar.setProgress(curBrightnessValue);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{

			@Override
			public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser)
			{
				// Writes system brightness on every change, whether or not it came from the user.
				// Writing system settings needs the WRITE_SETTINGS permission.
				Settings.System.putInt(context.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS, progressValue);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				// Switches to manual mode when the drag starts, so the values written in
				// onProgressChanged take effect instead of automatic brightness.
				Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				// Saved to preferences only when the user releases the bar, not on every step.
				preferencesManager.saveClientSettingsReaderBrightnessValue(seekBar.getProgress());
			}
		});
	}

	/**
	 * Shows the book look popup in current scene, centered or above anchorView.
	 * 
	 * @param isFixedLayoutBook
	 *            : for fixed layout books, size actions and the night theme are hidden
	 * @param anchorView
	 *            : the view the popup is attached to
	 * @param centered
	 *            : whether the popup is centered
	 * @param dismissListener
	 *            : callback triggered when user dismiss the popup
	 * @param clickListener
	 *            : callback triggered when user tap on a choice of the popup
	 */
	public static BooklookPopup show( boolean isFixedLayoutBook, View anchorView, boolean centered, PopupWindow.OnDismissListener dismissListener, View.OnClickListener clickListener)
	{
		BooklookPopup popup = new BooklookPopup( isFixedLayoutBook, anchorView, dismissListener, clickListener);
		if ( centered )
		{
			popup.showCentered();
		}
		else
		{
			popup.showAtop(75);
		}
		return popup;
	}

	@Override
	public void onClick(View v)
	{
		// The action is recorded before the outer listener runs, so that listener can read it
		// through getResult().
		if (v == this.sizeUpBtn)
		{
			popupAction = Action.SizeUp;
		}
		else if (v == this.sizeDownBtn)
		{
			popupAction = Action.SizeDown;
		}
		else if (v == this.sizeDefaultBtn)
		{
			popupAction = Action.SizeDefault;
		}
		else if (v == this.themeDayBtn)
		{
			popupAction = Action.ThemeDay;
		}
		else if (v == this.themeSepiaBtn)
		{
			popupAction = Action.ThemeSepia;
		}
		else if (v == this.themeMintBtn)
		{
			popupAction = Action.ThemeMint;
		}
		else if (v == this.themeNightBtn)
		{
			popupAction = Action.ThemeNight;
		}
		else
		{
			popupAction = null;
		}

		// if there is a click listener defined in another activity, let's invoke it (to inform parent activity
		// the user closed dialog, managed actions a moment ago...)
		if ( this.clickListener != null )
		{
			this.clickListener.onClick( v );
		}
	}

	public void beginUpdate() {}

	public void endUpdate() {}

}
