/*
 * Holds per-book flags for cover, tbx and downloading state, keyed by a book ID. Two BookModel
 * objects are equal when their IDs are equal, so one can stand in for another as a set or map key.
 */
package com.syvozo.android.model;

public class BookModel {
	private Long bookID;
	private boolean coverAvailable=false;
	private boolean tbxAvilable=false;
	private boolean downloading=false;
    public BookModel(Long ContentUID) {
		bookID=ContentUID;
	}
    public Long getBookID() {
		return bookID;
	}
    @Override
    public boolean equals(Object o) {    	
    	if (o instanceof BookModel)
    		return bookID.equals(((BookModel)o).bookID);
		return super.equals(o);    	
    }
    @Override
    public int hashCode() {
    	return bookID.hashCode();
    }
	public boolean isCoverAvailable() {
		return coverAvailable;
	}
	public void setCoverAvailable(boolean coverAvailable) {
		this.coverAvailable = coverAvailable;
	}
	public boolean isTbxAvilable() {
		return tbxAvilable;
	}
	public void setTbxAvilable(boolean tbxAvilable) {
		this.tbxAvilable = tbxAvilable;
	}    
	public boolean isDownloading() {
		return downloading;
	}
	public void setDownloading(boolean downloading) {
		this.downloading = downloading;
	}   
	
}
