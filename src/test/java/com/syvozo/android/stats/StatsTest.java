/*
 * Checks analytics hits by reading what is logged under the GATracker tag. A first login must be
 * reported once to each of the two property ids, with the user's e-mail as label, and only the
 * second property's hit may carry the user id. Initializing with three property ids must be
 * refused with a log line, and later reports still go through the two trackers set up before.
 */
package com.syvozo.android.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvozo.android.main.StandInSession;
import com.syvozo.android.model.UserAgent;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The analytics stand-in logs each hit it is given; the app's settings name two property ids.
 */
@RunWith(RobolectricTestRunner.class)
public class StatsTest {

	@ClassRule
	public static final StandInSession.Server SERVER = new StandInSession.Server();

	/**
	 * Collects the logged hits that contain every given fragment; with no fragments every hit
	 * matches, since all starts as true.
	 */
	private static List<String> hits(String... parts) {
		List<String> hits = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GATracker")) {
			boolean all = true;
			for (String part : parts)
				all &= item.msg.contains(part);
			if (all)
				hits.add(item.msg);
		}
		return hits;
	}

	@Test
	public void aFirstLoginIsReportedToBothPropertiesWithTheUserIdOnTheSecond() throws Exception {
		StandInSession.logIn("reader@example.org", "reader1");
		// Two matching hits are awaited, one per property.
		StandInSession.waitFor(() -> hits("&ea=First Login", "&el=reader@example.org").size() == 2);
		assertEquals(1, hits("&ea=First Login", "&tid=UA-00000000-1").size());
		// only the second property's tracker carries the user id
		for (String hit : hits("&ea=First Login"))
			assertEquals(hit.contains("&tid=UA-00000000-2"), hit.matches(".*&uid=" + UserAgent.user.user_id + "[,}].*"));
	}

	@Test
	public void moreThanTwoPropertyIdsLeaveTheTrackersAsTheyWere() {
		// Three ids separated by semicolons, which the log line below shows are rejected.
		Stats.initializeGA(RuntimeEnvironment.getApplication(), "UA-1;UA-2;UA-3");
		Stats.reportView("Android: Test Screen");
		List<String> views = hits("&cd=Android: Test Screen");
		assertEquals(2, views.size());
		// The tid still has the prefix of the configured ids, not UA-1, so the view went through
		// the earlier trackers.
		assertTrue(views.get(0).contains("&tid=UA-00000000-"));
		assertTrue(ShadowLog.getLogsForTag("Stats").get(0).msg.startsWith("Illegal property IDs for GA"));
	}
}
