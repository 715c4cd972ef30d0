/*
 * Copies the app's bundled assets, or any other per-file work, by walking an asset folder and
 * handing each file path to a callback. traverse lists one folder and calls onTraverse for each
 * entry whose name contains a dot. When recursive is set, it descends into the other entries.
 * localizeAssets plugs in Localizer, which copies each asset to the same relative path under a
 * local folder, but only if the file is missing there or override is set.
 */
package com.syvozo.android.model;

import android.content.res.AssetManager;

import com.syvozo.android.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetsTraverser {
	public interface OnAssetsTraverser {
		void onTraverse(AssetManager assetManager, String assetPath);
	}

	private final AssetManager assetManager;
	private final OnAssetsTraverser traverser;

	public AssetsTraverser(AssetManager assetManager, OnAssetsTraverser traverser) {
		this.assetManager = assetManager;
		this.traverser = traverser;
	}

	public void traverse(String assetsFolder, boolean recursive) throws IOException {
		String[] assetsFiles = assetManager.list(assetsFolder);
        for (String assetFileName : assetsFiles) {
            boolean isFile = assetFileName.contains(".");
            // At the assets root the folder is an empty string, so no leading slash is added:
            // folder "fonts" and entry "a.ttf" give "fonts/a.ttf", while the root gives just
            // "a.ttf".
            String assetFilePath = (assetsFolder.length() == 0 ? "" : assetsFolder + '/') + assetFileName;
            if (isFile) {
				traverser.onTraverse(assetManager, assetFilePath);
            } else {
            	if (recursive) traverse(assetFilePath, recursive);
            }
        }
	}
	
	public static void localizeAssets(AssetManager assetManager, String assetsFolder,
			String localFolder, boolean recursive, boolean override) throws IOException {
		AssetsTraverser traverser = new AssetsTraverser(
				assetManager, new Localizer(localFolder, override));
		traverser.traverse(assetsFolder, recursive);
	}
	
	public static class Localizer implements OnAssetsTraverser {
		private final String localFolder;
		private final boolean override;
		/**
		 * One buffer is reused for every file this Localizer copies.
		 */
		private byte[] buffer = new byte[1024];
		private static final String TAG = "->FindBooksTask";
		
		public Localizer(String localFolder, boolean override) {
			this.localFolder = localFolder;
			this.override = override;
		}

		@Override
		public void onTraverse(AssetManager assetManager, String assetPath) {
				File localFile = new File(localFolder, assetPath);
				boolean fileExists = localFile.exists();
				try {
					if (override || !fileExists) {
						Logger.v(getClass().getSimpleName(), "localizing '" + assetPath + "'");
						// Creates the directories of the relative asset path, such as "fonts" for
						// "fonts/a.ttf", before the output stream opens the file.
						localFile.getParentFile().mkdirs();
						try (InputStream in = assetManager.open(assetPath);
								OutputStream out = new FileOutputStream(localFile)) {
							for (int length; (length = in.read(buffer)) != -1; ) {
								out.write(buffer, 0, length);
							}
							out.flush();
						}
					}
				} catch (IOException e) {
					Logger.e(TAG, "Failed to get file content", e);
					// no partial copy is left
					localFile.delete();
				}
		}
	}
}
