/*
 * Opens book 1 in the reader and answers the reading engine's bridge with an initial page
 * position. A tap 5 px inside the right edge of the touch layer must make the web view load the
 * Tbx.moveTo script with direction 1 and the next-page request id. Once that request is answered,
 * the percent label must read "10.0%". After teardown the test waits until no server request is
 * pending.
 */
package com.syvozo.android.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.syvozo.R;
import com.syvozo.android.ViewerActivity;
import com.syvozo.android.main.StandInSession;
import com.syvozo.android.net.ApiAgent;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TouchLayerViewGroupTest {

	@ClassRule
	public static final StandInSession.Server SERVER = new StandInSession.Server();

	/**
	 * The touch is at half the view's height; callers reuse one downTime so DOWN and UP form one
	 * tap.
	 */
	private static void touch(View view, long downTime, int action, float x) {
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, view.getHeight() / 2, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void tapAtTheRightEdgeTurnsThePageForward() throws Exception {
		StandInSession.logIn("reader@example.org", "reader1");
		ActivityController<ViewerActivity> viewer = StandInSession.openInReader(1L);
		EpubWebView webView = (EpubWebView) viewer.get().findViewById(R.id.webView);
		View layer = viewer.get().findViewById(R.id.touchLayer);
		// Robolectric's WebView runs no script: the reader's engine is answered through its bridge,
		// here with page 1 of 3 in the first of the book's 3 chapters.
		EpubWebView.AndroidBridge engine = (EpubWebView.AndroidBridge) shadowOf(webView).getJavascriptInterface("syvozo");
		// Answering with REQUEST_ID_INITIAL gives the viewer a position before the tap.
		engine.onPageFlip(0, 0, 0, 0.1, 0, 0.33, 1, 3, 0, EpubWebView.REQUEST_ID_INITIAL);
		shadowOf(Looper.getMainLooper()).idle();

		long down = SystemClock.uptimeMillis();
		// Width minus 5 keeps the point inside the layer, near its right edge.
		touch(layer, down, MotionEvent.ACTION_DOWN, layer.getWidth() - 5);
		touch(layer, down, MotionEvent.ACTION_UP, layer.getWidth() - 5);
		// idleFor moves the looper clock on by 500 ms and runs the tasks due by then, which idle()
		// alone would leave waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

		assertEquals("javascript:Tbx.moveTo({direction:1}," + EpubWebView.REQUEST_ID_NEXT_PAGE + ")",
				shadowOf(webView).getLastLoadedUrl());
		// The answer carries REQUEST_ID_NEXT_PAGE, matching the request the tap sent.
		engine.onPageFlip(0, 0, 0.1, 0.2, 0.33, 0.66, 2, 3, 0, EpubWebView.REQUEST_ID_NEXT_PAGE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals("10.0%", ((TextView) viewer.get().findViewById(R.id.tvCurrentPagePct)).getText().toString());
		viewer.pause().stop().destroy();
		// Waiting until no request is pending keeps server traffic started by the viewer from
		// running into the next test.
		StandInSession.waitFor(() -> !ApiAgent.isCommunicatingWithServer());
	}
}
