/*
 * Derives device values from the application context's display metrics and the Build fields: a
 * book cover size bucket chosen by screen density, a readable device name, and the screen diagonal
 * rounded to whole inches.
 */
package com.syvozo.android.utils;

import android.os.Build;
import android.util.DisplayMetrics;

import com.syvozo.android.TbxApplication;

/**
 * Access to device details
 * 
 */

public class DeviceUtils {
	
	/**
	 * Each constant carries a resolution code plus a width and height. XXXHDPI and XXHDPI share
	 * code and size, so every density of 3.0 or above gets the same 300x450 cover.
	 */
	public enum BookCoverDimensions {
		XXXHDPI ("x", 300, 450),
		XXHDPI ("x", 300, 450),
		XHDPI ("m", 200, 300),
		HDPI ("h", 150, 225),
		MDPI ("s", 100, 150),
		LDPI ("l", 75, 112);

		String coverResolutionCode;
		int coverHeight;
		int coverWidth;
		BookCoverDimensions (String resolution, int width, int height) {
			coverResolutionCode = resolution;
			coverHeight = height;
			coverWidth = width;
		}
		public String getCoverResolutionCode() {
			return coverResolutionCode;
		}
		public int getCoverWidth() {
			return coverWidth;
		}
		public int getCoverHeight() {
			return coverHeight;
		}
	}
	
	// we need to choose the bookPicture size based on the pixel density
	public static BookCoverDimensions getBookCoverDimensions() {
		// Thresholds are tested from highest down and the first match wins. For example, density
		// 2.625 fails 4.0 and 3.0 and passes 2.0, giving XHDPI (200x300), while anything below 1.0
		// falls to LDPI.
		float densityMultiplier = TbxApplication.getContext().getResources().getDisplayMetrics().density;
		if (densityMultiplier >= 4.0) {
			return BookCoverDimensions.XXXHDPI;
		}		
		else if (densityMultiplier >= 3.0) {
			return BookCoverDimensions.XXHDPI;
		}
		else if (densityMultiplier >= 2.0) {
			return BookCoverDimensions.XHDPI;
		}
		else if (densityMultiplier >= 1.5) {
			return BookCoverDimensions.HDPI;
		}
		else if (densityMultiplier >= 1.0) {
			return BookCoverDimensions.MDPI;
			}
		else {
			return BookCoverDimensions.LDPI;
			}
	}
	
    /**
     * device.name -> OEM model
     * 
     * The OEM is prefixed unless the model name already starts with it.
     * 
     * @return
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return StringUtils.capitalize(model);
        } else {
            return StringUtils.capitalize(manufacturer) + " " + model;
        }
    }
    
    /**
     * Retrieves the device size in inches
     * 
     * @return
     */
    public static int getDeviceSizeInInches() {
    	
    	DisplayMetrics dm = TbxApplication.getContext().getResources().getDisplayMetrics();
    	// Each side in inches is pixels over dots per inch. For example, 1080x1920 at 480 dpi
    	// gives 2.25 and 4.0, a diagonal near 4.59, which the +0.5 truncation rounds to 5.
    	double x = Math.pow((double) dm.widthPixels/dm.densityDpi,2);
    	double y = Math.pow((double) dm.heightPixels/dm.densityDpi,2);
    	double screenInches = Math.sqrt(x+y);
    	Logger.d("DEVICE", "screen inches is " + screenInches);
    	return (int)(.5 + screenInches); // round the value
    }

}
