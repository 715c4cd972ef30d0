/*
 * Checks two things in NetManager. First, an HttpDownloadTask cancelled partway resumes from the
 * bytes it already wrote, with its progress held by a listener in a map keyed by file name.
 * Second, NetManager's blocking GET and POST report failure when the calling thread is already
 * interrupted. The listener cancels by interrupting the thread that stores progress once the count
 * reaches stopAt. The stored state and the partial file in the work folder then carry over to a
 * second task for the same URL and target, which finishes the file and removes the state.
 */
package com.syvozo.android.network.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syvozo.android.main.StandInSession;
import com.syvozo.android.network.HttpListener;
import com.syvozo.android.network.HttpTask;
import com.syvozo.android.network.NetManager;
import com.syvozo.server.StandInServer;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HttpDownloadTaskTest {

	@ClassRule
	public static final StandInSession.Server SERVER = new StandInSession.Server();

	/** Keeps the download state, as a task's initiator is meant to; cancels the download at stopAt bytes. */
	private static class StateKeeper extends HttpDownloadTask.HttpDownloadTaskListener {
		/**
		 * Download states by file name; the task reads, stores and removes entries only through
		 * the callbacks below.
		 */
		final Map<String, HttpDownloadTask.HttpDownloadTaskState> states = new HashMap<String, HttpDownloadTask.HttpDownloadTaskState>();
		/**
		 * stopAt defaults to 100 bytes; firstStored keeps the first positive byte count stored in
		 * a run, or -1 before one; error keeps the last error code reported.
		 */
		int stopAt = 100, firstStored = -1, error;
		boolean done;

		@Override
		public void onSuccess(HttpTask task, int statusCode) {
			done = true;
		}

		@Override
		public void onError(HttpTask task, int errorCode, String errorMsg) {
			error = errorCode;
		}

		@Override
		public HttpDownloadTask.HttpDownloadTaskState onRetrieveDownloadState(HttpTask task, String name) {
			return states.get(name);
		}

		@Override
		public boolean onRemoveDownloadState(HttpTask task, String name) {
			return states.remove(name) != null;
		}

		@Override
		public boolean onStoreDownloadState(HttpTask task, String name, HttpDownloadTask.HttpDownloadTaskState state) {
			states.put(name, state);
			// Only the first positive count of a run is kept, so for a resumed run it shows where
			// that run began.
			if (firstStored < 0 && state.getBytesDownloaded() > 0)
				firstStored = state.getBytesDownloaded();
			if (state.getBytesDownloaded() >= stopAt)
				Thread.currentThread().interrupt();
			return true;
		}
	}

	@Test
	public void aCancelledDownloadResumesWhereItStopped() throws Exception {
		String url = "http://127.0.0.1:" + StandInServer.DEFAULT_PORT + "/static/covers/1_x.png";
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		File target = new File(dir, "1_x.png"), work = new File(dir, "work"), temp = new File(work, "1_x.png");
		work.mkdirs();
		NetManager net = new NetManager(1);
		StateKeeper keeper = new StateKeeper();
		HttpDownloadTask task = new HttpDownloadTask(url, target.getPath(), work.getPath(), keeper);
		// 64-byte chunks make progress get stored more than once before the 100-byte stop, so the
		// cancel falls inside the file rather than at its end.
		task.chunkSize = 64;
		net.performTask(task);
		assertEquals(HttpListener.NMReturnCodeEnum.CANCELED.getCode(), keeper.error);
		int stopped = keeper.states.get("1_x.png").getBytesDownloaded();
		// The partial file in the work folder holds exactly the stored byte count, and nothing has
		// reached the target path yet.
		assertEquals(stopped, temp.length());
		assertFalse(target.exists());

		// the next run asks only for the rest
		keeper.stopAt = Integer.MAX_VALUE;
		// Reset so that firstStored reflects only the second run.
		keeper.firstStored = -1;
		task = new HttpDownloadTask(url, target.getPath(), work.getPath(), keeper);
		task.chunkSize = 64;
		net.performTask(task);
		assertTrue(keeper.done);
		// The first count stored in this run is already past where the first run stopped, so it
		// continued from the partial file instead of starting at 0.
		assertTrue(keeper.firstStored > stopped);
		// The state is removed once the download completes, leaving the map empty.
		assertTrue(keeper.states.isEmpty());
		net.waitForAll();
		try (InputStream in = new URL(url).openStream()) {
			assertArrayEquals(in.readAllBytes(), Files.readAllBytes(target.toPath()));
		}
	}

	@Test
	public void aBlockingRequestWhoseWaitIsInterruptedFails() throws Exception {
		String url = "http://127.0.0.1:" + StandInServer.DEFAULT_PORT + "/static/covers/1_x.png";
		NetManager net = new NetManager(1);
		// The interrupt flag is set before each call so the blocking wait inside it is interrupted
		// at once; it is set again for the POST because an interrupted wait clears the flag.
		Thread.currentThread().interrupt();
		assertFalse(net.performHttpGet(url).isSuccess());
		Thread.currentThread().interrupt();
		assertFalse(net.performHttpPost(url, "{}").isSuccess());
		net.waitForAll();
	}
}
