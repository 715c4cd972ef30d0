package com.syvozo.android;

/**
 * The library variant: the login screen asks for a library, a card number and a PIN, and the
 * account screen hides the balance. Everything else comes from TbxApplication.
 */
public class TbxLibraryApplication extends TbxApplication {

	@Override
	public void onCreate() {
		isLibrary = true;
		super.onCreate();
	}
}
