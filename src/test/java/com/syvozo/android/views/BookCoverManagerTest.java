/*
 * Checks book covers. BookCoverManager gives a generated cover with the ornament and a download
 * overlay while a book's files are missing, then the downloaded image once they are back. Under
 * native graphics, My Books in MainActivity shows the downloaded image's pixels.
 * DefaultCoverGenerator fills its title glyphs, and picks colour and ornament by the lengths of
 * title and author. Most checks read the description Robolectric's shadow bitmap keeps of what was
 * drawn; the native-graphics tests read pixels instead.
 */
package com.syvozo.android.views;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import com.syvozo.android.main.MainActivity;
import com.syvozo.android.main.StandInSession;
import com.syvozo.android.model.LocalStorageManager;
import com.syvozo.android.model.Model;
import com.syvozo.api.Book;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Robolectric's bitmaps record what was drawn on them, which tells a generated cover from a
 * downloaded one.
 */
@RunWith(RobolectricTestRunner.class)
public class BookCoverManagerTest {

	@ClassRule
	public static final StandInSession.Server SERVER = new StandInSession.Server();

	/**
	 * Returns the shadow bitmap's record of the draw calls and sources behind it.
	 */
	private static String drawn(Bitmap bitmap) {
		return shadowOf(bitmap).getDescription();
	}

	@Test
	public void aBookShowsAGeneratedCoverUntilItsOwnArrives() throws Exception {
		StandInSession.logIn("reader@example.org", "reader1");
		// book 1 as the database gives it (once the server's library is stored), before its files are there
		final Book[] stored = new Book[1];
		StandInSession.waitFor(() -> {
			for (Book b : LocalStorageManager.getBooks())
				if (b.book_id == 1L)
					stored[0] = b;
			Book b = Model.API.getUserContent(1L);
			return stored[0] != null && b != null && new File(b.getCoverImagePath()).exists() && b.isTbxAvailable() && !b.isDownloading;
		});
		Book book = stored[0];
		// Both the cover file and the content are removed so that getCover has only a generated
		// cover to offer.
		new File(book.getCoverImagePath()).delete();
		book.deleteFile();

		String generated = drawn(BookCoverManager.getCover(book));
		assertTrue(generated.contains("drawable/ornament"));
		assertTrue(generated.contains("drawable/overlay_download"));

		ArrayList<Book> books = new ArrayList<Book>(Collections.singletonList(book));
		// downloadIfNeeded takes a map from id to the books to fetch; a single entry for id 1 asks
		// for this book alone.
		Model.downloadManager.downloadIfNeeded(Collections.singletonMap(1L, books));
		final Book downloading = book;
		StandInSession.waitFor(() -> downloading.isCoverAvailable() && downloading.isTbxAvailable() && !downloading.isDownloading);
		String own = drawn(BookCoverManager.getCover(book));
		// The description names the file the bitmap was decoded from, tying the cover shown to
		// this book's cover path.
		assertTrue(own.contains("Bitmap for file:" + book.getCoverImagePath()));
		assertFalse(own.contains("ornament"));
		assertFalse(own.contains("overlay_download"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void underNativeGraphicsMyBooksShowsTheDownloadedCover() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
				StandInSession.logIn("reader@example.org", "reader1")).setup();
		final NewShelfView myBooks = StandInSession.shelfView(main.get(), 0);
		// book 1's cover, as the server draws it: one rectangle of the book's colour
		StandInSession.waitFor(() -> {
			for (IContentRenderer item : myBooks.getItems())
				if (item.getContent() != null && item.getContent().book_id == 1L) {
					Bitmap shown = ((BitmapDrawable) item.getImageView().getDrawable()).getBitmap();
					// The centre pixel is compared because the server's cover is one rectangle in
					// that colour.
					return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2) == Color.parseColor("#1a4e8e");
				}
			return false;
		});
		main.pause().stop().destroy();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aGeneratedCoversTextIsFilled() {
		Book book = new Book();
		book.title = "\u2588\u2588\u2588"; // design 0
		Bitmap cover = DefaultCoverGenerator.generate(RuntimeEnvironment.getApplication(), book);
		// Counts pixels exactly equal to the text colour; more than 300 means the glyphs are
		// filled rather than outlined.
		int lit = 0;
		for (int y = 0; y < cover.getHeight(); y++)
			for (int x = 0; x < cover.getWidth(); x++)
				if (cover.getPixel(x, y) == Color.parseColor("#fdfbf0"))
					lit++;
		// three full blocks in the text colour; outlined, hardly a pixel of it
		assertTrue(lit > 300);
	}

	@Test
	public void theDesignFollowsTheLengthsOfTitleAndAuthor() {
		Book book = new Book();
		book.title = "A";
		book.authors = "B";
		String drawn = drawn(DefaultCoverGenerator.generate(RuntimeEnvironment.getApplication(), book));
		// A one-letter title and author must pick this colour and ornament3, while null title and
		// author below must pick another colour and ornament1.
		assertTrue(drawn.contains("draw color " + Color.parseColor("#484971")));
		assertTrue(drawn.contains("drawable/ornament3"));
		// no title nor author: as if both were empty
		book.title = book.authors = null;
		drawn = drawn(DefaultCoverGenerator.generate(RuntimeEnvironment.getApplication(), book));
		assertTrue(drawn.contains("draw color " + Color.parseColor("#597048")));
		assertTrue(drawn.contains("drawable/ornament1"));
	}
}
