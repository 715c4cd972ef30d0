package com.syvozo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syvozo.R;
import com.syvozo.android.event.EventType;
import com.syvozo.android.event.TBXEvent;
import com.syvozo.android.main.MainActivity;
import com.syvozo.android.main.StandInSession;
import com.syvozo.android.model.LocalStorageManager;
import com.syvozo.android.model.Model;
import com.syvozo.android.net.ApiAgent;
import com.syvozo.android.views.EpubWebView;
import com.syvozo.android.views.HorizontalListView;
import com.syvozo.android.views.NewShelfView;
import com.syvozo.android.views.popup.SharePopup;
import com.syvozo.api.Shelf;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.time.Duration;

/**
 * The reader (jobs 32, 34 to 39, 42 and 52): book 1 of the seeded reader (3 chapters) opened as the main
 * screen opens it. Robolectric's WebView runs no script, so the reader's engine is answered
 * through its bridge (as TouchLayerViewGroupTest does), and what the reader asks of it is the last
 * "javascript:Tbx..." URL loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerActivityTest {

	// a server of its own for each test: the reading data the reader sends on closing stays there
	@Rule
	public final StandInSession.Server server = new StandInSession.Server();

	/**
	 * Intent from logging in, kept so the My Books test can start the main screen with it.
	 */
	private Intent mainScreen;
	/**
	 * Null until open runs; close checks it before tearing the reader down.
	 */
	private ActivityController<ViewerActivity> viewer;
	private EpubWebView webView;
	/**
	 * The object the reader registered on its WebView under the name "syvozo"; engine calls its
	 * methods.
	 */
	private Object engine;

	@Before
	public void logInAndDownload() throws Exception {
		mainScreen = StandInSession.logIn("reader@example.org", "reader1");
		StandInSession.waitFor(() -> StandInSession.downloaded(1L));
	}

	@After
	public void close() throws Exception {
		// close can run twice, once mid-test and once from @After, so an already destroyed reader
		// is not paused or destroyed again.
		if (viewer != null && !viewer.get().isDestroyed())
			viewer.pause().stop().destroy();
		// the reading data sent on closing is answered into this test's database, not the next one's
		StandInSession.waitFor(() -> !ApiAgent.isCommunicatingWithServer());
	}

	/**
	 * Must run before engine, sent, shell or click, since they all use the reader and views found
	 * here.
	 */
	private void open(long id) throws Exception {
		viewer = StandInSession.openInReader(id);
		idle();
		webView = (EpubWebView) viewer.get().findViewById(R.id.webView);
		engine = shadowOf(webView).getJavascriptInterface("syvozo");
	}

	/** The engine's script calls the reader's bridge, as the WebView does: by name. */
	private void engine(String call, Object... args) throws Exception {
		// getMethods covers public methods only, inherited ones included; each public method with
		// the name is invoked with the same arguments.
		for (Method method : engine.getClass().getMethods())
			if (method.getName().equals(call)) {
				method.setAccessible(true);
				method.invoke(engine, args);
			}
		// Whatever the reader posts in answer to the call runs before the caller asserts.
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The engine shows a page: chapter (0-based) at pct of it, at bookPct of the book. */
	private void page(int chapter, double pct, double bookPct, int requestId) throws Exception {
		// Only the chapter, pct, bookPct and request id vary; the other arguments are fixed. For
		// example, page(1, 0.5, 0.625, ...) later shows as the bookmark label "62.5 %" and returns
		// as moveTo percent 0.5.
		engine("onPageFlip", 0, 0.0, bookPct, bookPct + 0.05, pct, pct + 0.2, 1, 5, chapter, requestId);
	}

	/** What the reader last asked of its engine. */
	private String sent() {
		// Only the most recent request is visible, because each loadUrl replaces the one before.
		return shadowOf(webView).getLastLoadedUrl();
	}

	/** The HTML shell the reader loaded the book with. */
	private String shell() {
		return shadowOf(webView).getLastLoadDataWithBaseURL().data;
	}

	/**
	 * Clicks the view with this id in the reader, then idles so any popup or script call it causes
	 * has happened.
	 */
	private View click(int id) {
		View button = viewer.get().findViewById(id);
		button.performClick();
		idle();
		return button;
	}

	private static View popup() {
		// Takes the newest popup the application opened and fails if it is no longer showing.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return popup.getContentView();
	}

	/** Taps a row of the list popup, which closes on the tap. */
	private static void pick(int position) {
		ListView list = (ListView) popup().findViewById(R.id.popuplistView);
		// The row's position doubles as its id.
		list.performItemClick(null, position, position);
		idle();
	}

	private static void touch(View view, long downTime, int action, float x, float y) {
		// The event time is now and the down time is the caller's, so a down and an up given the
		// same down time form one gesture; recycle returns the event to its pool.
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	// ---------------------------------------------------------------- job 32: open a downloaded book

	@Test
	public void firstOpeningMeasuresTheBookAndTheNextOpeningReusesTheWeights() throws Exception {
		open(1L);
		// Component ids follow the book's spine order, and a first opening has no stored weights
		// to pass in.
		assertTrue(shell().contains("Tbx.componentIds=['chapter1.xhtml','chapter2.xhtml','chapter3.xhtml'];"));
		assertFalse(shell().contains("Tbx.weights=["));
		// the pages the shell asks for are read out of the encrypted book file
		WebResourceResponse chapter = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView,
				shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl + "chapter2.xhtml");
		// Reads the intercepted response byte by byte until read returns -1.
		ByteArrayOutputStream html = new ByteArrayOutputStream();
		InputStream in = chapter.getData();
		for (int b; (b = in.read()) >= 0;)
			html.write(b);
		assertTrue(html.toString("UTF-8").contains("<h2>Storm Season</h2>"));

		// The first-time panel stays up while the engine reports no weights and goes away once it
		// reports some.
		View panel = viewer.get().findViewById(R.id.firstTimePanel);
		// The cast passes one null argument instead of a null varargs array.
		engine("onWeights", (Object) null);
		assertEquals(View.VISIBLE, panel.getVisibility());
		// These weights are stored and handed back in the shell on the next opening.
		engine("onWeights", "3,5,2");
		assertEquals(View.INVISIBLE, panel.getVisibility());

		close();
		open(1L);
		assertTrue(shell().contains("Tbx.weights=[3,5,2];"));
	}

	@Test
	public void aBrokenBookFileClosesTheReaderAndIsDownloadedAgain() throws Exception {
		// Overwrites the downloaded book file with bytes that are not a book.
		FileOutputStream file = new FileOutputStream(Model.API.getUserContent(1L).getBookFilePath());
		file.write("not a book".getBytes("UTF-8"));
		file.close();

		open(1L);
		// The failure is found off the main thread, so the test waits for the reader to finish.
		StandInSession.waitFor(() -> viewer.get().isFinishing());
		assertEquals("Something went wrong while opening the book, please try again later", ShadowToast.getTextOfLatestToast());
		close();

		// Waits until the book is downloaded again and no longer marked corrupted.
		StandInSession.waitFor(() -> StandInSession.downloaded(1L) && !Model.API.getUserContent(1L).isCorrupted);
		open(1L);
		assertTrue(shell().contains("Tbx.componentIds="));
	}

	// ---------------------------------------------------------------- job 34: back to the previous position

	@Test
	public void backReturnsToThePageReadBeforeTheJump() throws Exception {
		open(1L);
		page(0, 0.0, 0.0, EpubWebView.REQUEST_ID_INITIAL);
		page(0, 0.4, 0.1, EpubWebView.REQUEST_ID_NEXT_PAGE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // read for 5 s
		page(2, 0.5, 0.8, EpubWebView.REQUEST_ID_OPEN_GLOBAL_PERCENT); // a jump to 80%

		View back = click(R.id.back);
		// The expected percent is the stored one plus 0.0000001, written with eight decimals: 0.4
		// gives 0.40000010. Once used, the back button hides.
		assertEquals("javascript:Tbx.moveTo({compIndex:0,percent:0.40000010}," + EpubWebView.REQUEST_ID_OPEN_LOCAL_PERCENT + ")", sent());
		assertEquals(View.INVISIBLE, back.getVisibility());
	}

	@Test
	public void pagesTurnedQuicklyDoNotBecomeTheBackTarget() throws Exception {
		open(1L);
		page(0, 0.0, 0.0, EpubWebView.REQUEST_ID_INITIAL);
		page(0, 0.2, 0.05, EpubWebView.REQUEST_ID_NEXT_PAGE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		page(0, 0.4, 0.1, EpubWebView.REQUEST_ID_NEXT_PAGE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500)); // the first turn's 3 s are over, not the second's
		// With the page at 0.2 shown for 1 s and the one at 0.4 for 2.5 s, back returns to the
		// opening position at chapter 0, percent 0.
		page(2, 0.5, 0.8, EpubWebView.REQUEST_ID_OPEN_GLOBAL_PERCENT);

		click(R.id.back);
		assertEquals("javascript:Tbx.moveTo({compIndex:0,percent:0.00000010}," + EpubWebView.REQUEST_ID_OPEN_LOCAL_PERCENT + ")", sent());
	}

	// ---------------------------------------------------------------- job 35: table of contents

	@Test
	public void tableOfContentsMovesToTheChapterPicked() throws Exception {
		open(1L);
		page(0, 0.0, 0.0, EpubWebView.REQUEST_ID_INITIAL);
		click(R.id.button_toc);
		assertEquals("Table of Contents", text(popup(), R.id.popupListTitle));
		// Row 2 is the third chapter, and the reader moves there by URL, not by percent.
		pick(2);
		assertEquals("javascript:Tbx.moveTo({url:'chapter3.xhtml'}," + EpubWebView.REQUEST_ID_OPEN_URL + ")", sent());
	}

	// ---------------------------------------------------------------- job 36: bookmarks

	@Test
	public void bookmarkIsAddedListedOpenedAndRemoved() throws Exception {
		open(1L);
		// The book percent 0.625 becomes the bookmark label below; the chapter and local percent
		// are what moving to it sends.
		page(1, 0.5, 0.625, EpubWebView.REQUEST_ID_INITIAL);
		View ribbon = viewer.get().findViewById(R.id.bookmark);
		assertEquals(View.GONE, ribbon.getVisibility());

		click(R.id.button_bookmark);
		assertEquals(View.VISIBLE, ribbon.getVisibility());
		assertEquals(1, LocalStorageManager.getBookmarks(1L).size());

		// Turns away first, so the ribbon's state and the bookmark move are tested from another
		// page.
		page(0, 0.0, 0.0, EpubWebView.REQUEST_ID_PREV_PAGE);
		click(R.id.button_goto_bookmark);
		ListView list = (ListView) popup().findViewById(R.id.popuplistView);
		// Reads the first row's label straight from the list adapter; the label has two spaces
		// before the percent.
		assertEquals("Bookmark 1:  62.5 %", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.popupListItemLabel)).getText().toString());
		pick(0);
		assertEquals("javascript:Tbx.moveTo({compIndex:1,percent:0.50000010}," + EpubWebView.REQUEST_ID_OPEN_LOCAL_PERCENT + ")", sent());

		// Only once the engine reports the bookmarked page again does the ribbon show, and a
		// second click then removes the bookmark.
		page(1, 0.5, 0.625, EpubWebView.REQUEST_ID_OPEN_LOCAL_PERCENT);
		assertEquals(View.VISIBLE, ribbon.getVisibility());
		click(R.id.button_bookmark);
		assertEquals(View.GONE, ribbon.getVisibility());
		assertEquals(0, LocalStorageManager.getBookmarks(1L).size());
	}

	// ---------------------------------------------------------------- job 37: font size, theme, brightness

	@Test
	public void largerFontAndNightThemeAreSentAndTheSizeIsKeptForTheBook() throws Exception {
		open(1L);
		page(0, 0.0, 0.0, EpubWebView.REQUEST_ID_INITIAL);
		click(R.id.button_settings);
		popup().findViewById(R.id.popupBooklookSizeUp).performClick();
		// One step up from the default size gives 1.20.
		assertEquals("javascript:Tbx.setFontScale(1.20)", sent());
		popup().findViewById(R.id.nightPicker).performClick();
		assertEquals("javascript:Tbx.setNightMode(true)", sent());
		popup().findViewById(R.id.sepiaPicker).performClick();
		idle();
		assertTrue(shell().contains("Tbx.initialFontScale=1.20;")); // leaving night mode reloads the book

		close();
		open(1L);
		assertTrue(shell().contains("Tbx.initialFontScale=1.20;"));
		page(0, 0.0, 0.0, EpubWebView.REQUEST_ID_INITIAL);
		click(R.id.button_settings);
		popup().findViewById(R.id.popupBooklookSizeUp).performClick();
		// 1.20 plus one step of 0.20 gives 1.40.
		assertEquals("javascript:Tbx.setFontScale(1.40)", sent()); // a step up from the book's own size
	}

	@Test
	public void brightnessChosenForReadingHoldsOnlyWhileTheReaderShows() throws Exception {
		ContentResolver settings = RuntimeEnvironment.getApplication().getContentResolver();
		// Starts from automatic brightness at 100, so the values the reader sets and later
		// restores can be told apart.
		Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
		Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS, 100);
		open(1L);
		click(R.id.button_settings);
		SeekBar bar = (SeekBar) popup().findViewById(R.id.seekBar1);
		long down = SystemClock.uptimeMillis();
		// A tap at 90% of the bar's width sets the reader's brightness, which is written into the
		// system setting.
		touch(bar, down, MotionEvent.ACTION_DOWN, bar.getWidth() * 0.9f, bar.getHeight() / 2);
		touch(bar, down, MotionEvent.ACTION_UP, bar.getWidth() * 0.9f, bar.getHeight() / 2);
		int chosen = bar.getProgress();
		assertTrue(chosen > 200);
		assertEquals(chosen, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS));

		viewer.pause(); // the system's brightness is back while the reader is away
		assertEquals(100, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS));
		assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE));
		// On resume the chosen value and manual mode are applied again.
		viewer.resume();
		assertEquals(chosen, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS));
		assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE));
	}

	// ---------------------------------------------------------------- job 38: select, highlight

	@Test
	public void longPressSelectsAWordThatIsThenHighlighted() throws Exception {
		open(1L);
		page(0, 0.0, 0.0, EpubWebView.REQUEST_ID_INITIAL);
		View layer = viewer.get().findViewById(R.id.touchLayer);
		// Robolectric's WebView has no size (its frame is its provider's): its bounds as onLayout sets them
		webView.getBoundingRect().set(16, 16, layer.getWidth() - 16, layer.getHeight() - 16);
		long down = SystemClock.uptimeMillis() - 1000; // a finger held there for a second
		// 200 and 300 less the 16-pixel inset set above give 184 and 284.
		touch(layer, down, MotionEvent.ACTION_DOWN, 200, 300);
		idle();
		touch(layer, down, MotionEvent.ACTION_UP, 200, 300);
		assertEquals("javascript:Tbx.setSelectionStart(184,284)", sent()); // less the page's padding

		engine("onSelectionRangeChanged", true, 150, 280, 240, 310); // the engine selected the word there
		// Once the engine reports a range, the reader asks it for the selected text.
		assertEquals("javascript:Tbx.requestSelectedTextInfo()", sent());
		engine("onTextSelected", "Storm", "120", "125");
		// With text selected, the selection bar replaces the action bar.
		assertEquals(View.VISIBLE, viewer.get().findViewById(R.id.selectionBar).getVisibility());
		assertEquals(View.GONE, viewer.get().findViewById(R.id.actionBar).getVisibility());
		click(R.id.button_highlight);
		assertEquals("javascript:Tbx.highlightSelection()", sent());

		click(R.id.button_cancelSelection);
		assertEquals("javascript:Tbx.clearSelection()", sent());
		// The engine confirms the cleared selection with an empty range, and only then does the
		// reader hide its overlay and bring back the action bar.
		engine("onSelectionRangeChanged", false, 0, 0, 0, 0);
		assertEquals(View.GONE, viewer.get().findViewById(R.id.osdLayer).getVisibility());
		assertEquals(View.VISIBLE, viewer.get().findViewById(R.id.actionBar).getVisibility());
	}

	// ---------------------------------------------------------------- job 39: share

	@Test
	public void shareShowsItsPopup() throws Exception {
		open(1L);
		click(R.id.button_share);
		assertEquals(View.VISIBLE, popup().findViewById(R.id.popupShareBtn).getVisibility());
		assertEquals(View.VISIBLE, popup().findViewById(R.id.popupPostBtn).getVisibility());
		// a popup shown, dismissed and shown again
		SharePopup again = SharePopup.show(null, viewer.get().findViewById(R.id.button_share), true, null);
		idle();
		again.dismiss();
		again.showCentered();
		idle();
		assertTrue(again.isVisible() && popup().findViewById(R.id.popupShareBtn) != null);
	}

	// ---------------------------------------------------------------- job 42: leave the reader

	@Test
	public void shelvesButtonLeavesAndTheBookReopensWhereItWasLeft() throws Exception {
		open(1L);
		// Chapter 1 at 0.25 is the position the reader must save when it closes.
		page(1, 0.25, 0.5, EpubWebView.REQUEST_ID_INITIAL);
		click(R.id.button_shelves);
		assertTrue(viewer.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(viewer.get()).getResultCode());
		// The position is saved without blocking the close, so the test waits for the stored
		// string, written with ten decimals.
		StandInSession.waitFor(() -> "compIndex:1,percent:0.2500000000".equals(
				LocalStorageManager.loadBookSettingsFromDB("1").getAsString("read_pos_str")));
		close();

		open(1L);
		// The stored position comes back as the locus the book opens at.
		assertTrue(shell().contains("Tbx.initialLocus={compIndex:1,percent:0.2500000000};"));
	}

	@Test
	public void backIsIgnoredWhileTheNoBalanceNoticeShows() throws Exception {
		open(1L);
		// The insufficient-balance message shows a top-up popup over the reader.
		TbxApplication.postMessage(TbxMessage.InsufficientBalance, null);
		idle();
		View notice = popup();
		viewer.get().onBackPressed();
		assertFalse(viewer.get().isFinishing());

		// Only the popup's exit button leaves the reader.
		notice.findViewById(R.id.topupPopupExitButton).performClick();
		assertTrue(viewer.get().isFinishing());
	}

	// ---------------------------------------------------------------- job 52: the opened book first in My Books

	@Test
	public void readingABookFromMyBooksPutsItFirst() throws Exception {
		// Book 2 must be downloaded as well, so there is a second book in My Books to pick.
		StandInSession.waitFor(() -> StandInSession.downloaded(2L));
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, mainScreen).setup();
		idle();
		ViewGroup shelves = (ViewGroup) main.get().findViewById(R.id.shelvesLayout);
		HorizontalListView carousel = ((NewShelfView) shelves.getChildAt(0)).getBooksCarousel();
		View second = carousel.getChildAt(1);
		// Before reading, book 2 is the second cover on the first shelf.
		assertEquals(2L, (long) ((NewShelfView) shelves.getChildAt(0)).getItemInfo((ImageView) second).book_id);
		long down = SystemClock.uptimeMillis();
		// A tap 5 pixels inside the second cover opens the book's popup.
		touch(carousel, down, MotionEvent.ACTION_DOWN, second.getLeft() + 5, second.getTop() + 5);
		touch(carousel, down, MotionEvent.ACTION_UP, second.getLeft() + 5, second.getTop() + 5);
		idle();
		popup().findViewById(R.id.popup_read_btn).performClick();
		idle();

		// The reader is started for book 2, and both the model's shelf 0 and the shelf's carousel
		// now put book 2 first.
		assertEquals(2L, shadowOf(main.get()).getNextStartedActivity().getLongExtra(ViewerActivity.CONTENT_ID, 0));
		assertEquals(2L, (long) Model.API.getShelf(0L).shelf_to_book.get(0).book_id);
		NewShelfView myBooks = (NewShelfView) shelves.getChildAt(0);
		assertEquals(2L, (long) myBooks.getItemInfo((ImageView) myBooks.getBooksCarousel().getChildAt(0)).book_id);
		// The main screen is torn down here, since close only handles the reader.
		main.pause().stop().destroy();
	}

	@Test
	public void aSuggestedBookOpenedLeavesSuggestionsForMyBooks() throws Exception {
		// Waits for a suggestions shelf that holds book 3, then opens book 3 through the model's
		// event alone, with no screen involved.
		StandInSession.waitFor(() -> suggestions() != null && suggestions().hasBook(3L));
		Model.API.handleEvent(new TBXEvent(EventType.OPEN_BOOK, 3L));
		assertFalse(suggestions().hasBook(3L));
		assertEquals(3L, (long) Model.API.getShelf(0L).shelf_to_book.get(0).book_id);
	}

	/**
	 * Returns the first suggestions shelf the model has, or null while none exists yet.
	 */
	private static Shelf suggestions() {
		for (int i = 0; i < Model.API.getShelfCount(); i++)
			if (Model.API.getShelf(i).isSuggestionsShelf())
				return Model.API.getShelf(i);
		return null;
	}
}
