/*
 * Stand-in for the Android device, starting the library variant of the app (see StartApp).
 */
package com.syvozo.host;

import com.syvozo.android.TbxLibraryApplication;

import org.robolectric.annotation.Config;

@Config(application = TbxLibraryApplication.class)
public class StartLibraryApp extends StartApp {
}
