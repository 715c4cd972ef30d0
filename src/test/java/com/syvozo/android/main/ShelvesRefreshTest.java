package com.syvozo.android.main;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.syvozo.R;
import com.syvozo.android.model.Model;
import com.syvozo.android.model.UserAgent;
import com.syvozo.android.net.ApiAgent;
import com.syvozo.android.network.HttpTask;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ShelvesRefreshTest {

	@ClassRule
	public static final StandInSession.Server SERVER = new StandInSession.Server();

	/**
	 * Builds a one-pointer event at x 100 with both down time and event time set to now; it is
	 * recycled after dispatch because obtain takes it from a pool.
	 */
	private static void touch(View view, int action, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, 100, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Waits for the main screen's login traffic, then gets the book elsewhere (as on the web site). */
	private static void buyElsewhere(long bookId) throws Exception {
		// The purchase is sent only once no request is in flight, so it follows the main screen's
		// own loading.
		StandInSession.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !ApiAgent.isCommunicatingWithServer();
			}
		});
		// A one-element array lets the anonymous listener set a flag that the second wait polls.
		final boolean[] bought = new boolean[1];
		ApiAgent.purchaseBook(bookId, UserAgent.user.user_key, new ApiAgent.ApiListener() {
			@Override
			public void onSuccess(HttpTask task, byte[] response, long requestedAt) {
				super.onSuccess(task, response, requestedAt);
				bought[0] = true;
			}
		});
		StandInSession.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return bought[0];
			}
		});
	}

	@Test
	public void pullDownReloadsTheLibrary() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
				StandInSession.logIn("reader@example.org", "reader1")).setup();
		buyElsewhere(6L);
		// The server has the book, but the model has not loaded it yet, so only the refresh below
		// can bring it in.
		assertNull(Model.API.getUserContent(6L));

		View panel = main.get().findViewById(R.id.scrollView1);
		// A drag from y 20 down to 400 followed by a release is the pull-down gesture.
		touch(panel, MotionEvent.ACTION_DOWN, 20);
		touch(panel, MotionEvent.ACTION_MOVE, 400);
		touch(panel, MotionEvent.ACTION_UP, 400);

		StandInSession.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Model.API.getUserContent(6L) != null;
			}
		});
		main.pause().stop().destroy();
	}

	@Test
	public void aLibraryThatArrivesBeforeTheWindowShowsOnceItIs() throws Exception {
		// the main screen is resumed, but its window is not attached yet
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
				StandInSession.logIn("reader@example.org", "reader1")).create().start().postCreate(null).resume();
		// The library is fetched directly, as a refresh would do, while the window is still
		// detached.
		buyElsewhere(4L);
		Model.API.getLibraryFromServer(ApiAgent.GetLibraryRequestType.GetLibraryActiveSession);
		StandInSession.waitFor(() -> StandInSession.downloaded(4L));

		// visible() attaches the window, and idling the main looper runs the work it posted before
		// the first shelf is checked.
		main.visible();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(StandInSession.shelfView(main.get(), 0).isContentIdRendered(4L));
		main.pause().stop().destroy();
	}
}
