/*
 * Checks TbxApplication's message bus. A message posted from a worker thread reaches each
 * subscriber on the main looper, in the order posted, once the looper runs. An unsubscribed
 * callback gets nothing more. Each recorder keeps the message kind, its data and whether delivery
 * was on the main thread as one string.
 */
package com.syvozo.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageBusTest {

	private static TbxApplication.TbxCallback recorder(final List<String> into) {
		// only the kinds this test posts: the network threads of earlier tests' logins may still post LibraryLoaded
		return (message, data) -> {
			if (message == TbxMessage.UpdateBookProgress || message == TbxMessage.BalanceUpdate)
				into.add(message + " " + data + (Looper.myLooper() == Looper.getMainLooper() ? " on main" : ""));
		};
	}

	@Test
	public void aMessagePostedOnAnyThreadReachesEachSubscriberOnTheMainThread() throws Exception {
		List<String> first = new ArrayList<String>(), second = new ArrayList<String>();
		TbxApplication.TbxCallback one = recorder(first), two = recorder(second);
		TbxApplication.subscribe(one);
		TbxApplication.subscribe(two);
		Thread worker = new Thread(() -> {
			TbxApplication.postMessage(TbxMessage.UpdateBookProgress, 40);
			TbxApplication.postMessage(TbxMessage.BalanceUpdate, null);
		});
		worker.start();
		// Joining first means both posts are made before the main looper runs, so one idle
		// delivers them together.
		worker.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("UpdateBookProgress 40 on main", "BalanceUpdate null on main"), first);
		assertEquals(first, second);

		TbxApplication.unSubscribe(two);
		TbxApplication.postMessage(TbxMessage.UpdateBookProgress, 80);
		shadowOf(Looper.getMainLooper()).idle();
		TbxApplication.unSubscribe(one);
		assertEquals("UpdateBookProgress 80 on main", first.get(2));
		// The second recorder still holds only the two earlier messages, so the post of 80 reached
		// only the callback still subscribed.
		assertEquals(2, second.size());
	}
}
