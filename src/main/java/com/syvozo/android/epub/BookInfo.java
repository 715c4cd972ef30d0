package com.syvozo.android.epub;

import android.content.ContentValues;

import com.syvozo.android.model.LocalStorageManager;
import com.syvozo.android.model.Model;
import com.syvozo.android.utils.Logger;
import com.syvozo.api.Book;

public class BookInfo {

	private static final String TAG = "->BookInfo";
	public BookStructure structure;
	private String spineWeights;
	private String readingPosition;
	private double fontScale;
	
	public final Book metaData;
	public final BookBookmarks bookmarks;
	public final Long contentId;

	ContentValues bookDBData; //the object that holds all the book info from DB, can be passed in and out of LocalStorageManager

	
	/**
	 * Throws when there is no user content for the id. A parse failure does not throw: the book is
	 * marked corrupted and structure stays null.
	 */
	public BookInfo(Long contentId) {
		this.contentId = contentId;
		// check that userContent parameters are valid
		metaData = Model.API.getUserContent(contentId);
		if (metaData == null) {
			throw new NullPointerException("userContent.getContent('"+contentId+"') returned null");
		}
		String tbxPath = metaData.getBookFilePath();
		byte[] tbxKey = metaData.book_key;
		
		try{
			structure = BookParser.parse(contentId, tbxPath, tbxKey);
		} catch (Throwable t){
			Logger.e(TAG , "IS CORRUPTED = " +  t);
			metaData.isCorrupted = true;
		}
		bookmarks = new BookBookmarks(contentId);

		// load various types of data from the db and set BookInfo fields
		// and set them back(if any) to the database when doing BookInfo.saveToDatabase();
		bookDBData = LocalStorageManager.loadBookSettingsFromDB(contentId.toString());

		// This key must match the one written in setWeights.
		spineWeights = bookDBData.getAsString("weigth_str");
		readingPosition = bookDBData.getAsString("read_pos_str");
		fontScale = bookDBData.getAsDouble("font_size");
		// A stored 0 is treated as unset and replaced with the default scale.
		if(fontScale==0){
			//set default value to font scale
			fontScale = 1.4;
		}

	}
	
	/*
	 * Add any information you wish to save back to the database under this method
	 */
	public void saveToDatabase() {
		// The setters only change bookDBData; nothing is persisted until this runs.
		if ( !LocalStorageManager.saveBookSettingsToDB(bookDBData) ) {
			Logger.w(TAG,"Error saving book info to database");
		}
	}
	
	public String getWeights() {
		return spineWeights;
	}
	
	public void setWeights(String spineWeights) {
		// Expects one comma-separated weight per spine item, e.g. "3,5,2" for a three-item spine.
		// A count mismatch is logged and the value ignored.
		int weightCount = spineWeights.split(",").length;
		if (structure.getSpine().size() != weightCount) {
			Logger.e(TAG,"Illegal WEIGHTS provided: size "+weightCount+" instead of "+structure.getSpine().size());
		} else {
			this.spineWeights = spineWeights;
			bookDBData.put("weigth_str", spineWeights);
		}
	}

	public String getReadingPosition() {
		return readingPosition;
	}
	
	public void setReadingPosition(String readingPosition) {
		this.readingPosition = readingPosition;
		bookDBData.put("read_pos_str", readingPosition);

	}
	
	public double getFontScale() {
		return fontScale;
	}
	
	public void setFontScale(double fontScale) {
		this.fontScale = fontScale;
		bookDBData.put("font_size", fontScale);
	}
	
}
