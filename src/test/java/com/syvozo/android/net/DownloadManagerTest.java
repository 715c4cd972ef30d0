/*
 * Checks downloads after a login. Every book in LIBRARY must end up with its content file and its
 * cover on disk, the content byte-identical to what its URL serves. A book whose file was deleted
 * must be marked corrupted while the server is stopped and be fetched again once a server is back
 * on the same port. Both tests poll the model's state.
 */
package com.syvozo.android.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syvozo.android.TbxApplication;
import com.syvozo.android.main.StandInSession;
import com.syvozo.android.model.Model;
import com.syvozo.api.Book;
import com.syvozo.server.StandInServer;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

	@ClassRule
	public static final StandInSession.Server SERVER = new StandInSession.Server();

	private static final long[] LIBRARY = { 1, 2, 3, 5 }; // My Books and the suggestions shelf

	/**
	 * A book counts as downloaded only when the model knows it, its content is available, no
	 * download is running and its cover file exists.
	 */
	private static boolean downloaded(long id) {
		Book book = Model.API.getUserContent(id);
		return book != null && book.isTbxAvailable() && !book.isDownloading && new File(book.getCoverImagePath()).exists();
	}

	private static void waitForLibrary() throws Exception {
		StandInSession.waitFor(() -> {
			for (long id : LIBRARY)
				if (!downloaded(id))
					return false;
			return !ApiAgent.isCommunicatingWithServer();
		});
	}

	@Test
	public void theLibrarysBooksAndCoversAreDownloadedAfterLogin() throws Exception {
		// files that earlier tests of this process downloaded go, so the login has to fetch them
		File[] old = new File(TbxApplication.getAppPath("content/")).listFiles();
		// listFiles returns null when the folder does not exist, which the loop condition covers.
		for (int i = 0; old != null && i < old.length; i++)
			old[i].delete();

		StandInSession.logIn("reader@example.org", "reader1");
		waitForLibrary();
		for (long id : LIBRARY) {
			Book book = Model.API.getUserContent(id);
			// Compares the stored file with a fresh read of the book's URL, so a truncated or
			// altered download fails.
			try (InputStream in = new URL(book.getBookURL()).openStream()) {
				assertArrayEquals(in.readAllBytes(), Files.readAllBytes(new File(book.getBookFilePath()).toPath()));
			}
		}
	}

	@Test
	public void aBookThatFailedToDownloadIsFetchedOnTheNextLoad() throws Exception {
		StandInSession.logIn("reader@example.org", "reader1");
		waitForLibrary();
		final Book book = Model.API.getUserContent(2L);
		assertTrue(book.isContentFileAvailable());
		book.deleteFile();
		assertFalse(book.isContentFileAvailable());

		SERVER.server.stop();
		Model.API.loadShelvesFromDatabase();
		// With the server stopped, the wait needs the reload to end with the book marked corrupted
		// and no download left running.
		StandInSession.waitFor(() -> book.isCorrupted && !book.isDownloading);

		// Replaces the field with a server started on the same port, so the book's URLs resolve
		// again; the second load must then clear isCorrupted and bring the file back.
		SERVER.server = StandInServer.start(StandInServer.DEFAULT_PORT);
		Model.API.loadShelvesFromDatabase();
		StandInSession.waitFor(() -> !book.isCorrupted && book.isTbxAvailable() && !book.isDownloading);
		// A non-empty file shows content really came back, not just cleared flags.
		assertTrue(new File(book.getBookFilePath()).length() > 0);
	}
}
