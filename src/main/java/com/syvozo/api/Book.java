/*
 * Holds one book as received from the server through Jackson and as stored in a local table,
 * converting to and from ContentValues with matching keys. It derives remote URLs and local paths
 * for the content file and the cover, replacing every '?' in cover_url with the device's cover
 * size code. File existence is cached in two private flags: a true flag is trusted without
 * touching the disk, a false one triggers a fresh check, and deleteFile and setCoverAvailable
 * reset them. Identity for sets and maps is the pair of book_id and shelf_id.
 */
package com.syvozo.api;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.syvozo.android.TbxApplication;
import com.syvozo.android.model.LibraryManager;
import com.syvozo.android.model.Model;
import com.syvozo.android.utils.DeviceUtils;
import com.syvozo.android.utils.Logger;

import java.io.File;
import java.util.Calendar;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * Getter detection is off, so methods such as getBookURL or isCoverAvailable are not mapped as
 * JSON properties; the public fields carry the data.
 */
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class Book {

	private static final String TAG = "->Book";

	/* default properties- */
	public Long book_id;
	public String isbn;
	public String title;
	public String subtitle;
	public String authors;
	public String editors;
	public String genres;
	public String publisher_name;
	public Calendar publication_date;
	public Double price_usd;
	public String book_description;
	public String book_description_short;
	public Integer num_of_pages;
	public String book_url;
	public String cover_url;
	public byte[] book_key;
	public Integer book_status;
	/**
	 * Client-side state: neither flag is read by the ContentValues constructor or written by
	 * getContentValues.
	 */
	public boolean isDownloading = false;
	public boolean isCorrupted = false;

	/* Client default properties- */
	public String provider;
	public Long shelf_id;

	/* Client Flags for avoiding repitive file exists operations */
	private static final String BOOK_COVER_SIZE_CODE = DeviceUtils.getBookCoverDimensions().getCoverResolutionCode();
	/**
	 * These flags only turn true from disk checks; deleteFile() clears the file's flag.
	 */
	private boolean mIsCoverExist = false;
	private boolean mIsFileExist = false;
	private boolean mIsAvailableOffline;

	public Book() {
		super();
	}

	public Book(ContentValues data) {
		super();

		this.book_id = data.getAsLong("book_id");
		this.isbn = data.getAsString("isbn");
		this.title = data.getAsString("title");
		this.subtitle = data.getAsString("subtitle");
		this.authors = data.getAsString("authors");
		this.editors = data.getAsString("editors");
		this.genres = data.getAsString("genres");
		this.publisher_name = data.getAsString("publisher_name");
		this.price_usd = data.getAsDouble("price_usd");
		this.book_description = data.getAsString("book_description");
		this.book_description_short = data.getAsString("book_description_short");
		this.num_of_pages = data.getAsInteger("num_of_pages");
		this.provider = data.getAsString("provider");
		this.book_url = data.getAsString("book_url");
		this.cover_url = data.getAsString("cover_url");
		// The key is stored as Base64 text without line breaks; getContentValues() encodes it the
		// same way. A book saved without a key reads back without one.
		if (data.getAsByteArray("book_key") != null) {
			this.book_key = Base64.decode(data.getAsByteArray("book_key"), Base64.NO_WRAP);
		}
		this.book_status = data.getAsInteger("book_status");
		this.shelf_id = data.getAsLong("shelf_id");

		// publication_date is stored as epoch milliseconds; without a stored value the field stays
		// null instead of taking the current time from getInstance().
		Calendar pdate = Calendar.getInstance();
		if (data.getAsLong("publication_date") != null) {
			pdate.setTimeInMillis(data.getAsLong("publication_date"));
			this.publication_date = pdate;
		}
	}

	/**
	 * Column names match the keys read by the ContentValues constructor, except shelf_id: the books
	 * table has no such column, as a book's shelves are kept in shelf_to_book. book_update_time is
	 * always written as 0.
	 */
	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("book_id", this.book_id);
		cv.put("isbn", this.isbn);
		cv.put("title", this.title);
		cv.put("subtitle", this.subtitle);
		cv.put("authors", this.authors);
		cv.put("editors", this.editors);
		cv.put("genres", this.genres);
		cv.put("publisher_name", this.publisher_name);
		// Written as epoch milliseconds, the same form the constructor reads back.
		if (this.publication_date != null) {
			cv.put("publication_date", this.publication_date.getTimeInMillis());
		} else {
			cv.putNull("publication_date");
		}
		cv.put("price_usd", this.price_usd);
		if (this.book_description != null) {
			cv.put("book_description", this.book_description);
		} else {
			cv.putNull("book_description");
		}
		if (this.book_description_short != null) {
			cv.put("book_description_short", this.book_description_short);
		} else {
			cv.putNull("book_description_short");
		}
		if (this.num_of_pages == null) {
			cv.putNull("num_of_pages");
		} else {
			cv.put("num_of_pages", this.num_of_pages);
		}
		cv.put("provider", this.provider);
		cv.put("book_url", this.book_url);
		cv.put("cover_url", this.cover_url);
		if (this.book_key != null) {
			cv.put("book_key", Base64.encode(this.book_key, Base64.NO_WRAP));
		} else {
			cv.putNull("book_key");
		}
		cv.put("book_status", this.book_status);
		cv.put("book_update_time", 0);
		return cv;
	}

	/**
	 * Checks the disk on every call, unlike isContentFileAvailable, which trusts a cached true.
	 */
	public boolean isTbxAvailable() {
		File bookFile = new File(this.getBookFilePath());
		return bookFile.exists();
	}

	public boolean deleteFile() {
		File bookFile = new File(this.getBookFilePath());
		// Cleared first so the next isContentFileAvailable checks the disk again, even when the
		// delete fails.
		mIsFileExist = false;
		return bookFile.delete();
	}

	/**
	 * Plain concatenation: no separator is added between the base URL and book_url.
	 */
	public String getBookURL() {
		return new StringBuilder().append(Model.clientSettings.static_content_url).append(book_url).toString();
	}

	/**
	 * Only the last path segment of book_url is kept, e.g. "a/b/file1" gives "file1" inside the
	 * content directory.
	 */
	public String getBookFilePath() {
		return new StringBuilder().append(TbxApplication.getAppPath("content/"))
				.append((new File(book_url)).getName()).toString();
	}

	/**
	 * String.replace swaps every '?', e.g. with size code C, "c/7_?.jpg" becomes "c/7_C.jpg" after
	 * the base URL.
	 */
	public String getCoverImageUrl() {
		return new StringBuilder()
                .append(Model.clientSettings.static_content_url)
                .append(cover_url.replace("?", BOOK_COVER_SIZE_CODE)).toString();

    }

	/**
	 * Same replacement as getCoverImageUrl but on the file name only, so each cover size gets its
	 * own local file.
	 */
	public String getCoverImagePath() {
		return new StringBuilder()
                .append(TbxApplication.getAppPath("covers/"))
                .append((new File(cover_url)).getName().replace("?", BOOK_COVER_SIZE_CODE)).toString();
	}

	public String getTempDownloadPath() {
		return TbxApplication.getAppPath("tmp/");
	}

	public boolean isCoverAvailable() {

        // While the flag is false the disk is checked on each call; once true it is kept until
        // setCoverAvailable(false).
        if (!mIsCoverExist && getCoverImagePath() != null) {
			mIsCoverExist = new File(getCoverImagePath()).exists();
		}
		return mIsCoverExist;
	}

    /**
     * Overrides the cached flag; passing false makes the next isCoverAvailable check the disk.
     */
    public void setCoverAvailable(boolean isCoverExist){
        mIsCoverExist = isCoverExist;
    }


	public boolean isMetadataAvailableOffline() {
		return mIsAvailableOffline;
	}

	/**
	 * Returns null when no cover file is known, when decodeFile cannot decode it, or when it
	 * throws, which is logged.
	 */
	public Bitmap getCoverImage() {
        Bitmap bitmap = null;

		if (isCoverAvailable())
            try {
                bitmap = BitmapFactory.decodeFile(getCoverImagePath(), null);
            }catch (Exception e){
                Logger.e(TAG, "cover is not available for " + getCoverImagePath(), e);
            }

		return bitmap;
	}

	/**
	 * A null lookup in LibraryManager by book_id means the book is not registered.
	 */
	public boolean isRegisteredToUser() {
		return LibraryManager.getInstance().getBook(book_id) != null;
	}

	public boolean isContentFileAvailable() {
		return isFileExists();
	}

	private boolean isFileExists() {

		if (!mIsFileExist && getBookFilePath() != null) {
			mIsFileExist = new File(getBookFilePath()).exists();
		}
		return mIsFileExist;
	}

	/*
	 * Books are equal only if both their book ids and their shelf ids match;
	 * the hash code is built from both ids as well.
	 */

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Book)) {
			return false;
		}
		Book that = (Book) obj;
		return (this.book_id == null ? that.book_id == null : this.book_id.equals(that.book_id))
				&& (this.shelf_id == null ? that.shelf_id == null : this.shelf_id.equals(that.shelf_id));
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 0;
		// With prime 31 the result is 31*hash(book_id) + hash(shelf_id), a null id counting as 0;
		// e.g. book_id 5 and shelf_id 2 give 31*5 + 2 = 157.
		result = prime * result + ((book_id == null) ? 0 : book_id.hashCode());
		result = prime * result + ((shelf_id == null) ? 0 : shelf_id.hashCode());
		return result;
	}
}
