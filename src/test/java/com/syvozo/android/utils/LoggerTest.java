/*
 * Checks the file Logger writes to: one longer than a megabyte is removed when SplashActivity next
 * starts, and a password inside a logged JSON message is masked before it reaches the file.
 */
package com.syvozo.android.utils;

import static org.junit.Assert.assertFalse;

import com.syvozo.android.SplashActivity;
import com.syvozo.android.main.StandInSession;
import com.syvozo.android.model.Model;
import com.syvozo.android.net.ApiAgent;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

	// the app fetches its settings from the server once a process, at the first start
	@ClassRule
	public static final StandInSession.Server SERVER = new StandInSession.Server();

	/**
	 * Reads the whole log as UTF-8, or returns an empty string when the file does not exist yet,
	 * so polls can call it before anything has been logged.
	 */
	private static String log() throws Exception {
		File file = Logger.getLogFile();
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
	}

	@Test
	public void aLogFileOverAMegabyteIsRemovedAtTheNextStart() throws Exception {
		try (RandomAccessFile file = new RandomAccessFile(Logger.getLogFile(), "rw")) {
			// 1,100,000 bytes is above the 1,000,000 the wait below checks against, so the wait
			// can end only once the file has been pruned.
			file.setLength(1100000);
		}
		// the splash checks Crittercism for a past crash, then prunes the log
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		// Besides the smaller file and the removal note, the wait needs the client settings
		// fetched from the server, so the splash's start-up work is done before it is destroyed.
		StandInSession.waitFor(() -> Logger.getLogFile().length() < 1000000 && log().contains("OLD LOG FILE REMOVED")
				&& Model.clientSettings.static_content_url.equals(ApiAgent.HOST_ADDR + "/static"));
		splash.pause().stop().destroy();
	}

	@Test
	public void passwordsAreMaskedInTheLogFile() throws Exception {
		Logger.i("LoggerTest", "sent {\"email\":\"reader@example.org\",\"password\":\"s3cret!\"}");
		// The whole password pair, key included, becomes ***password*** while the email pair
		// before it is kept, and the line starts with the tag and a colon.
		StandInSession.waitFor(() -> log().contains("LoggerTest:sent {\"email\":\"reader@example.org\",***password***}"));
		assertFalse(log().contains("s3cret!"));
	}
}
