/*
 * Checks that a bookmark stored on the server by another client reaches the reader. After login
 * and the download of book 1, it posts the bookmark through ApiAgent and fetches the library as a
 * pull-to-refresh would. It then opens book 1 and expects the bookmark button to show the bookmark
 * selection popup. Each server step is awaited before the next, since later steps read what
 * earlier ones left in the model.
 */
package com.syvozo.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syvozo.R;
import com.syvozo.android.main.StandInSession;
import com.syvozo.android.model.Model;
import com.syvozo.android.model.UserAgent;
import com.syvozo.android.net.ApiAgent;
import com.syvozo.android.network.HttpTask;
import com.syvozo.api.BookAdditionalData;
import com.syvozo.api.Bookmark;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BookDataFromServerTest {

	@ClassRule
	public static final StandInSession.Server SERVER = new StandInSession.Server();

	@Test
	public void aBookmarkStoredOnTheServerReachesTheReader() throws Exception {
		StandInSession.logIn("reader@example.org", "reader1");
		StandInSession.waitFor(() -> StandInSession.downloaded(1L));

		// another device stores a bookmark of book 1 on the server
		BookAdditionalData data = new BookAdditionalData();
		data.user_id = UserAgent.user.user_id;
		data.book_id = 1L;
		Bookmark mark = new Bookmark();
		mark.chapter = 1;
		mark.chapter_percent = 50.0;
		mark.book_percent = 62.5;
		data.bookmarks = Collections.singletonList(mark);
		// A one-element array is a flag that the anonymous listener can set and the lambda below
		// can read. Only onSuccess is overridden, so a failed post leaves it false.
		final boolean[] stored = new boolean[1];
		ApiAgent.postBookAdditionalData(UserAgent.user.user_key, data, new ApiAgent.ApiListener() {
			@Override
			public void onSuccess(HttpTask task, byte[] response, long startTime) {
				stored[0] = true;
			}
		});
		StandInSession.waitFor(() -> stored[0]);

		// the library arrives from the server (as on pull-to-refresh), and the reading data with it
		Model.API.getLibraryFromServer(ApiAgent.GetLibraryRequestType.GetLibraryActiveSession);
		StandInSession.waitFor(() -> !ApiAgent.isCommunicatingWithServer());

		ActivityController<ViewerActivity> viewer = StandInSession.openInReader(1L);
		viewer.get().findViewById(R.id.button_goto_bookmark).performClick();
		// Runs the pending main-thread work so the popup the click shows exists before it is
		// looked up.
		shadowOf(Looper.getMainLooper()).idle();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertEquals("Select Bookmark", ((TextView) popup.getContentView().findViewById(R.id.popupListTitle)).getText().toString());
		viewer.pause().stop().destroy();
		// Waits until no server call is in flight after the reader closes, so none carries into
		// the next test.
		StandInSession.waitFor(() -> !ApiAgent.isCommunicatingWithServer());
	}
}
