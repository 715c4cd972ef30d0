package com.syvozo.android.main;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.syvozo.R;
import com.syvozo.android.SplashActivity;
import com.syvozo.android.ViewerActivity;
import com.syvozo.android.model.Model;
import com.syvozo.android.views.NewShelfView;
import com.syvozo.api.Book;

import com.syvozo.server.StandInServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

/**
 * Test support: logs in on the login screen against the server stand-in, and waits for the
 * app's network answers.
 */
public class StandInSession {

	/** Runs the server stand-in, on the port the app's settings name, for a test class (@ClassRule). */
	public static class Server extends ExternalResource {
		public StandInServer server;

		@Override
		protected void before() throws Throwable {
			server = StandInServer.start(StandInServer.DEFAULT_PORT);
		}

		@Override
		protected void after() {
			server.stop();
		}
	}

	/** Runs the main looper until the condition holds (the network answers on other threads). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(50);
		}
		fail("timed out");
	}

	/** The view of the shelf at that place on My Shelves (the drop zone comes last). */
	public static NewShelfView shelfView(Activity main, int index) {
		return (NewShelfView) ((ViewGroup) main.findViewById(R.id.shelvesLayout)).getChildAt(index);
	}

	/** Whether the book is in the library with its file downloaded. */
	public static boolean downloaded(long bookId) {
		Book book = Model.API.getUserContent(bookId);
		return book != null && book.isContentFileAvailable() && !book.isDownloading;
	}

	/** Waits for the book's download, then opens it in the reader, as Read on its popup does. */
	public static ActivityController<ViewerActivity> openInReader(final long bookId) throws Exception {
		waitFor(() -> downloaded(bookId));
		return Robolectric.buildActivity(ViewerActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ViewerActivity.class).putExtra(ViewerActivity.CONTENT_ID, bookId)).setup();
	}

	/** Logs in on the login screen; returns the intent it starts the main screen with. */
	public static Intent logIn(String email, String password) throws Exception {
		final ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		((EditText) splash.get().findViewById(R.id.emailEdit)).setText(email);
		((EditText) splash.get().findViewById(R.id.passwordEdit)).setText(password);
		splash.get().findViewById(R.id.loginButton).performClick();
		return startedActivity(splash, MainActivity.class);
	}

	/** Waits for the activity to start another, then destroys it; returns the intent. */
	public static Intent startedActivity(ActivityController<?> controller) throws Exception {
		return startedActivity(controller, null);
	}

	/**
	 * Waits for the activity to start one of the given class (null: any), then destroys it;
	 * returns the intent. Other starts (of earlier tests' activities: the queue is the process's)
	 * are passed.
	 */
	public static Intent startedActivity(final ActivityController<?> controller, final Class<?> started)
			throws Exception {
		final Intent[] intent = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				while ((intent[0] = shadowOf(controller.get()).getNextStartedActivity()) != null)
					if (started == null || intent[0].getComponent().getClassName().equals(started.getName()))
						return true;
				return false;
			}
		});
		controller.pause().stop().destroy();
		return intent[0];
	}
}
