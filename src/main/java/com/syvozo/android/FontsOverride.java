package com.syvozo.android;

import android.content.Context;
import android.graphics.Typeface;

import com.syvozo.android.utils.Logger;

import java.lang.reflect.Field;

/**
 * Holds the application font and puts it in place of the platform's default typefaces.
 */
public class FontsOverride {

	private static final String TAG = "->FontsOverride";

	/**
	 * The application font, loaded from the assets by the first setDefaultFont call. It stays
	 * null if the asset cannot be loaded, and setTypeface(null) falls back to the default font.
	 */
	public static Typeface appTypeface = null;

	/**
	 * Loads the font asset once and sets it into the named static field of {@link Typeface}
	 * (DEFAULT, SANS_SERIF, SERIF, MONOSPACE). Failures are only logged.
	 */
	public static void setDefaultFont(Context ctx, String staticTypefaceFieldName, String fontAssetName) {
		try {
			if (appTypeface == null) {
				appTypeface = Typeface.createFromAsset(ctx.getAssets(), fontAssetName);
			}
			Field field = Typeface.class.getDeclaredField(staticTypefaceFieldName);
			field.setAccessible(true);
			field.set(null, appTypeface);
		} catch (NoSuchFieldException e) {
			Logger.e(TAG, "no Typeface field " + staticTypefaceFieldName, e);
		} catch (IllegalAccessException e) {
			Logger.e(TAG, "cannot replace Typeface." + staticTypefaceFieldName, e);
		} catch (RuntimeException e) {
			Logger.e(TAG, "cannot load font " + fontAssetName, e);
		}
	}
}
