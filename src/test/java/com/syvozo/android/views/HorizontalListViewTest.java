/*
 * Logs a reader in and buys book 3; the purchase listener then reloads the library. The test waits
 * until the first shelf holds three books and no request is pending, then starts MainActivity. It
 * checks that the shelf's carousel has one child per book, in shelf order, each starting at or
 * after the right edge of the one before. A tap on the second child must show a popup titled with
 * that book.
 */
package com.syvozo.android.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syvozo.R;
import com.syvozo.android.main.MainActivity;
import com.syvozo.android.main.StandInSession;
import com.syvozo.android.model.Model;
import com.syvozo.android.model.UserAgent;
import com.syvozo.android.net.ApiAgent;
import com.syvozo.android.network.HttpTask;
import com.syvozo.api.Book;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class HorizontalListViewTest {

	@ClassRule
	public static final StandInSession.Server SERVER = new StandInSession.Server();

	/**
	 * The event time is now, but the caller passes downTime, so a DOWN and an UP built with the
	 * same value belong to one gesture; the pooled event is recycled once dispatched.
	 */
	private static void touch(View view, long downTime, int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void shelfShowsItsBooksInOrderAndATapOpensTheBookPopup() throws Exception {
		Intent intent = StandInSession.logIn("reader@example.org", "reader1");
		// a third book joins My Books (the user has books 1 and 2)
		ApiAgent.purchaseBook(3L, UserAgent.user.user_key, new ApiAgent.ApiListener() {
			@Override
			public void onSuccess(HttpTask task, byte[] response, long requestedAt) {
				// The base handling runs before the library reload is asked for.
				super.onSuccess(task, response, requestedAt);
				Model.API.getLibraryFromServer(ApiAgent.GetLibraryRequestType.GetLibraryActiveSession);
			}
		});
		StandInSession.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// getShelfCount() is checked first, so getShelf(0) is only reached when a shelf
				// exists.
				return !ApiAgent.isCommunicatingWithServer() && Model.API.getShelfCount() > 0
						&& Model.API.getShelf(0).shelf_to_book.size() == 3;
			}
		});
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
		// Runs the main looper's pending tasks so the shelf views exist and are laid out before
		// they are read.
		shadowOf(Looper.getMainLooper()).idle();

		NewShelfView shelf = StandInSession.shelfView(main.get(), 0);
		List<Book> books = shelf.getShelfInfo().shelf_to_book;
		HorizontalListView carousel = shelf.getBooksCarousel();
		assertEquals(3, books.size());
		assertEquals(3, carousel.getChildCount());
		for (int i = 0; i < 3; i++) {
			assertSame(books.get(i), shelf.getItemInfo((ImageView) carousel.getChildAt(i)));
			// Child 0 has no left neighbour; for i = 1, child 1's left edge must be at or past
			// child 0's right edge, so no two covers overlap.
			assertTrue(i == 0 || carousel.getChildAt(i).getLeft() >= carousel.getChildAt(i - 1).getRight());
		}

		View second = carousel.getChildAt(1);
		// The centre of the child, e.g. left 100 and right 200 give x = 150.
		float x = (second.getLeft() + second.getRight()) / 2f, y = (second.getTop() + second.getBottom()) / 2f;
		long down = SystemClock.uptimeMillis();
		touch(carousel, down, MotionEvent.ACTION_DOWN, x, y);
		// Same down time and point as the DOWN, so the carousel sees a tap, not a drag.
		touch(carousel, down, MotionEvent.ACTION_UP, x, y);
		// Lets click handling posted to the main looper run before the popup is looked up.
		shadowOf(Looper.getMainLooper()).idle();

		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		assertEquals(books.get(1).title, ((TextView) popup.getContentView().findViewById(R.id.popupTitle)).getText().toString());
		// Ends the activity through its lifecycle so it is not left running.
		main.pause().stop().destroy();
	}
}
