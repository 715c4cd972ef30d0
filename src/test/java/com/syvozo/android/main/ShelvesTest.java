package com.syvozo.android.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syvozo.R;
import com.syvozo.android.SplashActivity;
import com.syvozo.android.TbxApplication;
import com.syvozo.android.TbxMessage;
import com.syvozo.android.ViewerActivity;
import com.syvozo.android.WebViewActivity;
import com.syvozo.android.model.Model;
import com.syvozo.android.model.UserAgent;
import com.syvozo.android.net.ApiAgent;
import com.syvozo.android.network.HttpTask;
import com.syvozo.android.views.HorizontalListView;
import com.syvozo.android.views.NewShelfView;
import com.syvozo.api.Book;
import com.syvozo.api.LibraryUpdate;
import com.syvozo.api.Shelf;
import com.syvozo.api.ShelfUpdate;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

/** Books on the shelves screen: move, copy, remove, drag, new shelves, and the web catalog (jobs 14 to 17 and 22). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp") // all the shelves on screen, as drops need
public class ShelvesTest {

	@ClassRule
	public static final StandInSession.Server SERVER = new StandInSession.Server();
	private static int users;

	private ActivityController<MainActivity> main;
	private ViewGroup panel;

	/** Signs up a new reader and opens the main screen: My Books is empty, the suggestions shelf holds books 3 and 5. */
	static ActivityController<MainActivity> signUp() throws Exception {
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		((EditText) splash.get().findViewById(R.id.emailEdit2)).setText("shelver" + (++users) + "@example.org");
		((EditText) splash.get().findViewById(R.id.passwordEdit2)).setText("shelves1");
		splash.get().findViewById(R.id.signupButton).performClick();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
				StandInSession.startedActivity(splash, MainActivity.class)).setup();
		StandInSession.waitFor(() -> !ApiAgent.isCommunicatingWithServer() && Model.API.getShelfCount() == 2);
		return main;
	}

	@Before
	public void open() throws Exception {
		main = signUp();
		panel = (ViewGroup) main.get().findViewById(R.id.shelvesLayout);
	}

	@After
	public void close() {
		main.pause().stop().destroy();
	}

	static View popup() {
		shadowOf(Looper.getMainLooper()).idle();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return popup.isShowing() ? popup.getContentView() : null;
	}

	/** Types the name into the open shelf-properties popup and presses its OK button. */
	static void nameShelf(String name) throws Exception {
		View popup = popup();
		((EditText) popup.findViewById(R.id.shelfNameEdit)).setText(name);
		popup.findViewById(R.id.OkBtn).performClick();
		StandInSession.waitFor(() -> popup() != popup || popup.findViewById(R.id.errorLineTV).getVisibility() == View.VISIBLE);
	}

	/** The library sync, as pull-to-refresh starts it: the local changes go up, then the server's library comes down. */
	static void sync() throws Exception {
		Model.API.getLibraryFromServer(ApiAgent.GetLibraryRequestType.GetLibraryActiveSession);
		StandInSession.waitFor(() -> !ApiAgent.isCommunicatingWithServer());
	}

	/** The server's copy of the user's shelf of that name, or null. */
	static ShelfUpdate serverShelf(String name) throws Exception {
		final LibraryUpdate[] library = new LibraryUpdate[1];
		ApiAgent.getLibraryUpdate(UserAgent.user.user_key, ApiAgent.GetLibraryRequestType.GetLibraryActiveSession, new ApiAgent.ApiListener() {
			@Override
			public void onSuccess(HttpTask task, byte[] response, long startTime) {
				library[0] = fromJson(response, LibraryUpdate.class);
			}
		});
		StandInSession.waitFor(() -> library[0] != null);
		for (ShelfUpdate shelf : library[0].shelfUpdates)
			if (name.equals(shelf.shelf.name))
				return shelf;
		return null;
	}

	/** The ids of the books on the shelf, in order. */
	static long[] books(Shelf shelf) {
		long[] ids = new long[shelf.shelf_to_book.size()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = shelf.shelf_to_book.get(i).book_id;
		return ids;
	}

	/** The ids of the books on the server's copy of the shelf, in order. */
	static long[] books(ShelfUpdate shelf) {
		long[] ids = new long[shelf.shelf_to_book.size()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = shelf.shelf_to_book.get(i).book_id;
		return ids;
	}

	private NewShelfView shelf(int index) {
		return (NewShelfView) panel.getChildAt(index);
	}

	/** Taps the book at that position on the shelf, once its file is in (the popup offers Move and Delete only then). */
	private View tapBook(int shelf, int position) throws Exception {
		final Book book = Model.API.getShelf(shelf).getBook(position);
		StandInSession.waitFor(() -> book.isContentFileAvailable() && !book.isDownloading);
		HorizontalListView carousel = shelf(shelf).getBooksCarousel();
		carousel.performItemClick(carousel.getChildAt(position), position, 0);
		return popup();
	}

	/** Picks the entry of the shelf list that "Move to" shows; returns the labels it had. */
	private static String pick(int index) {
		ListView list = (ListView) popup().findViewById(R.id.popuplistView);
		StringBuilder labels = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			labels.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.popupListItemLabel)).getText()).append(';');
		list.performItemClick(null, index, 0);
		shadowOf(Looper.getMainLooper()).idle();
		return labels.toString();
	}

	@Test
	public void moveToCopiesABookFromTheSuggestionsToTheShelfPicked() throws Exception {
		Model.API.createShelf("Holiday", "", Shelf.COLORS[3]);
		View popup = tapBook(1, 1);
		assertEquals("Copy to…", ((TextView) popup.findViewById(R.id.popup_move_to_btn)).getText().toString());
		popup.findViewById(R.id.popup_move_to_btn).performClick();
		assertEquals("Holiday;< NEW SHELF >;", pick(0));

		assertArrayEquals(new long[] {5}, books(Model.API.getShelf(2)));
		assertArrayEquals(new long[] {3, 5}, books(Model.API.getShelf(1)));
		sync();
		assertArrayEquals(new long[] {5}, books(serverShelf("Holiday")));
	}

	@Test
	public void moveToANewShelfCreatesItWithTheBook() throws Exception {
		tapBook(1, 0).findViewById(R.id.popup_move_to_btn).performClick();
		assertEquals("< NEW SHELF >;", pick(0)); // no shelf of the user's takes books yet
		nameShelf("Stars");

		assertEquals("Stars", shelf(2).getShelfTitleView().getText().toString());
		assertArrayEquals(new long[] {3}, books(Model.API.getShelf(2)));
		sync();
		assertArrayEquals(new long[] {3}, books(serverShelf("Stars")));
	}

	@Test
	public void deleteTakesTheBookOffItsShelfAndRemovesItsFile() throws Exception {
		Shelf holiday = Model.API.createShelf("Holiday", "", Shelf.COLORS[3]);
		Model.API.moveOrCopyItem(Model.API.getShelf(1), 1, holiday, 0);
		Model.API.moveOrCopyItem(Model.API.getShelf(1), 0, holiday, 0);
		sync();
		// the suggestions are not the user's: no Delete there
		assertEquals(View.GONE, tapBook(1, 0).findViewById(R.id.popup_delete_btn).getVisibility());

		Book book = Model.API.getShelf(2).getBook(0);
		tapBook(2, 0).findViewById(R.id.popup_delete_btn).performClick();
		assertArrayEquals(new long[] {5}, books(Model.API.getShelf(2)));
		assertFalse(new File(book.getBookFilePath()).exists());
		sync();
		assertArrayEquals(new long[] {5}, books(serverShelf("Holiday")));
	}

	@Test
	public void thePopupReopenedWhenItsBookArrivesTakesTheActionPicked() throws Exception {
		final Shelf suggestions = Model.API.getShelf(1);
		// every file in first, so that no refresh rebuilds the shelf's cells under the popup
		StandInSession.waitFor(() -> StandInSession.downloaded(3L) && StandInSession.downloaded(5L)
				&& suggestions.getBook(0).isCoverAvailable() && suggestions.getBook(1).isCoverAvailable());
		final View opened = tapBook(1, 0);
		// the download manager's word that the book's download ended, while its popup is open
		TbxApplication.postMessage(TbxMessage.DownloadContentEnded, suggestions.getBook(0));
		StandInSession.waitFor(() -> popup() != null && popup() != opened); // it opens again
		popup().findViewById(R.id.popup_read_btn).performClick();
		final ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		StandInSession.waitFor(() -> (started[0] = shadowOf(main.get()).getNextStartedActivityForResult()) != null
				&& started[0].intent.getComponent().getClassName().equals(ViewerActivity.class.getName()));
	}

	/** Sends a drag event, as the system does, to the window: over the view at dx from its left, or to all (null). */
	static void drag(Activity activity, int action, View over, int dx) {
		int[] at = new int[2];
		if (over != null)
			over.getLocationInWindow(at);
		DragEvent event = DragEventBuilder.newBuilder().setAction(action).setX(at[0] + dx)
				.setY(at[1] + (over == null ? 0 : over.getHeight() / 2)).setResult(action == DragEvent.ACTION_DRAG_ENDED).build();
		activity.getWindow().getDecorView().dispatchDragEvent(event);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Long-presses the book at that position and drops it over the view at dx from its left. */
	private void dragBook(int shelf, int position, View target, int dx) {
		View book = shelf(shelf).getBooksCarousel().getChildAt(position);
		long now = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, book.getLeft() + 10, book.getTop() + 10, 0);
		shelf(shelf).getBooksCarousel().dispatchTouchEvent(down);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // a long press
		drag(main.get(), DragEvent.ACTION_DRAG_STARTED, null, 0);
		drag(main.get(), DragEvent.ACTION_DRAG_LOCATION, target, dx);
		drag(main.get(), DragEvent.ACTION_DROP, target, dx);
		drag(main.get(), DragEvent.ACTION_DRAG_ENDED, null, 0);
	}

	@Test
	public void dragMovesTheBookToWhereItIsDropped() throws Exception {
		Shelf a = Model.API.createShelf("A", "", Shelf.COLORS[1]), b = Model.API.createShelf("B", "", Shelf.COLORS[2]);
		Model.API.moveOrCopyItem(Model.API.getShelf(1), 1, a, 0);
		Model.API.moveOrCopyItem(Model.API.getShelf(1), 0, b, 0);
		shadowOf(Looper.getMainLooper()).idle();
		HorizontalListView to = shelf(3).getBooksCarousel();
		dragBook(2, 0, to, to.getChildAt(0).getWidth() / 3); // before book 3

		assertArrayEquals(new long[] {}, books(Model.API.getShelf(2)));
		assertArrayEquals(new long[] {5, 3}, books(Model.API.getShelf(3)));
		assertEquals(2, to.getChildCount());
		sync();
		assertArrayEquals(new long[] {}, books(serverShelf("A")));
		assertArrayEquals(new long[] {5, 3}, books(serverShelf("B")));
	}

	@Test
	public void dropOnMyBooksIsRefusedAndOnTheDropZoneMakesANewShelf() throws Exception {
		dragBook(1, 1, shelf(0).getBooksCarousel(), 10);
		assertEquals("This move is not allowed", ShadowToast.getTextOfLatestToast());
		assertArrayEquals(new long[] {}, books(Model.API.getShelf(0)));

		dragBook(1, 1, panel.getChildAt(panel.getChildCount() - 1), 10);
		nameShelf("Machines");
		assertArrayEquals(new long[] {5}, books(Model.API.getShelf(2)));
	}

	@Test
	public void tappingTheDropZoneCreatesANamedShelfThatTheSyncSends() throws Exception {
		panel.getChildAt(panel.getChildCount() - 1).performClick();
		nameShelf("");
		assertEquals("Shelf name can't be empty", ((TextView) popup().findViewById(R.id.errorLineTV)).getText().toString());
		nameShelf("Holiday");
		assertNull(popup());
		assertEquals("Holiday", shelf(2).getShelfTitleView().getText().toString());
		sync();
		assertEquals(Model.API.getShelf(2).shelf_id, serverShelf("Holiday").shelf.shelf_id);
	}

	/** On the catalog page (the web view runs no pages here) the reader adds the book: the link signs in, a form adds. */
	private static void addOnTheWebSite(String url, long bookId) throws Exception {
		HttpURLConnection signIn = (HttpURLConnection) new URL(url).openConnection();
		signIn.setInstanceFollowRedirects(false);
		String cookie = signIn.getHeaderField("Set-Cookie").split(";")[0];
		HttpURLConnection add = (HttpURLConnection) new URL(new URL(url), "/account/library/add").openConnection();
		add.setInstanceFollowRedirects(false);
		add.setRequestProperty("Cookie", cookie);
		add.setDoOutput(true);
		add.getOutputStream().write(("book_id=" + bookId).getBytes("UTF-8"));
		assertEquals(303, add.getResponseCode());
	}

	@Test
	public void theAddMoreTileOpensTheCatalogAndItsBooksArriveWhenItCloses() throws Exception {
		HorizontalListView myBooks = shelf(0).getBooksCarousel();
		assertEquals(1, myBooks.getAdapter().getCount()); // the tile alone
		// at its image's size, with the shadow's margins
		Drawable image = main.get().getDrawable(R.drawable.addmore), shadow = main.get().getDrawable(R.drawable.book_shadow_with_margins);
		assertEquals(image.getIntrinsicWidth() + shadow.getMinimumWidth() - 1, myBooks.getChildAt(0).getLayoutParams().width);
		assertEquals(image.getIntrinsicHeight() + shadow.getMinimumHeight() - 1, myBooks.getChildAt(0).getLayoutParams().height);
		myBooks.performItemClick(myBooks.getChildAt(0), 0, 0);
		final ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		StandInSession.waitFor(() -> (started[0] = shadowOf(main.get()).getNextStartedActivityForResult()) != null
				&& started[0].intent.getComponent().getClassName().equals(WebViewActivity.class.getName()));
		assertEquals(105, started[0].requestCode);

		addOnTheWebSite(started[0].intent.getStringExtra("url"), 4L);
		ActivityController<WebViewActivity> catalog = Robolectric.buildActivity(WebViewActivity.class, started[0].intent).setup();
		catalog.get().findViewById(R.id.popupCloseBtn).performClick();
		shadowOf(main.get()).receiveResult(started[0].intent, shadowOf(catalog.get()).getResultCode(), null);
		catalog.pause().stop().destroy();
		StandInSession.waitFor(() -> Model.API.getShelf(0).hasBook(4L));
	}
}
