/*
 * Runs the reader engine in a headless browser process on the page EpubWebView generates for a
 * small three-chapter book, and checks the calls the engine makes back through window.syvozo. The
 * tests cover page turns across chapters, weights reported or taken as stored, seeking by percent,
 * link and page, font scaling, fixed layout, decimal formatting in a comma locale, and the
 * requests the WebView serves itself. open writes the book and loads it; js captures the script a
 * WebView call sends; run injects those scripts with RECORDER into the page and collects the
 * recorded calls from the dumped DOM; flips turns the onPageFlip lines into number arrays.
 */
package com.syvozo.android.views;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The reader engine (assets syvozoReflowable.js / syvozoFixedLayout.js) run where it runs: in a
 * browser (headless Chromium), on the very page EpubWebView generates for a small book, with a
 * window.syvozo that records the calls the engine makes. The steps are the JavaScript EpubWebView
 * sends; each runs after the previous one was answered (onPageFlip or onRequestError).
 */
@RunWith(RobolectricTestRunner.class)
public class EpubWebViewEngineTest {
	// onPageFlip arguments, in EpubWebView.AndroidBridge.onPageFlip's order
	private static final int BOOK_TOP = 2, BOOK_BOTTOM = 3, CHAP_TOP = 4, CHAP_BOTTOM = 5, PAGE = 6, COUNT = 7, CHAPTER = 8, REQUEST = 9;
	/**
	 * Paragraphs per chapter; chapter 1 has twice the text, and with stored weights 1,2,1 it spans
	 * 0.25 to 0.75 of the book, chapter 2 starting at 0.75.
	 */
	private static final int[] PARAGRAPHS = {12, 24, 12};
	/**
	 * Defines syvozo with one recording function per callback name, each appending its name and
	 * JSON arguments as a line to a hidden pre element that survives in the dumped DOM, plus
	 * tbxNext, which evals the next queued step 50 ms later; only onPageFlip and onRequestError
	 * advance the queue, so each step waits for the engine's answer to the previous one.
	 */
	private static final String RECORDER = "function tbxNext(){var s=tbxSteps.shift();if(s)setTimeout(function(){eval(s)},50);}"
			+ "window.syvozo={};['onLog','onEvent','onWeights','onPageFlip','onRequestError','onSelectionRangeChanged','onTextSelected']"
			+ ".forEach(function(n){syvozo[n]=function(){var p=document.getElementById('tbxCalls');"
			+ "if(!p){p=document.createElement('pre');p.id='tbxCalls';p.hidden=true;document.documentElement.appendChild(p);}"
			+ "p.textContent+=n+JSON.stringify([].slice.call(arguments))+'\\n';"
			+ "if(n==='onPageFlip'||n==='onRequestError')tbxNext();};});";

	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Replaced by each setUp; the helpers read the last page and script it loaded through its
	 * shadow.
	 */
	private EpubWebView webView;

	@Before public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		webView = new EpubWebView(activity);
		activity.setContentView(webView); // attached, so that the book's loading posted by loadEpub runs
	}

	@Test public void opensAtTheFirstPageAndTurnsPagesIntoTheNextChapter() throws Exception {
		open(false, null, null);
		// The same nextPage script queued eight times, giving the initial flip plus up to eight
		// turns.
		String next = js(() -> webView.nextPage());
		List<double[]> f = flips(run(next, next, next, next, next, next, next, next));
		assertPlace(f.get(0), 0, 1, EpubWebView.REQUEST_ID_INITIAL);
		assertPlace(f.get(1), 0, 2, EpubWebView.REQUEST_ID_NEXT_PAGE);
		boolean crossed = false;
		for (int i = 1; i < f.size(); i++) {
			double[] a = f.get(i - 1), b = f.get(i);
			// A flip on the last page of its chapter (PAGE equal to COUNT) must be followed by
			// page 1 of the next chapter, otherwise by the next page of the same one: chapter 0
			// page 3 of 3 leads to chapter 1 page 1.
			crossed |= a[PAGE] == a[COUNT];
			assertPlace(b, (int) a[CHAPTER] + (a[PAGE] == a[COUNT] ? 1 : 0), a[PAGE] == a[COUNT] ? 1 : (int) a[PAGE] + 1, EpubWebView.REQUEST_ID_NEXT_PAGE);
			// Each page's bottom equals the next one's top, so no part of the book is skipped or
			// shown twice.
			assertEquals("pages follow each other in the book", a[BOOK_BOTTOM], b[BOOK_TOP], 1e-9);
		}
		// The turns must have reached past a chapter's end at least once, or the crossing branch
		// above was never checked.
		assertTrue(crossed);
	}

	@Test public void reportsOneWeightPerSpineItemUnlessStoredAndRestoresThePosition() throws Exception {
		open(false, null, null);
		List<String> calls = run();
		// The first weights call with a string argument; substring(11, length - 2) cuts off the 11
		// characters of onWeights[" and the closing quote and bracket.
		String weights = calls.stream().filter(c -> c.startsWith("onWeights[\"")).findFirst().get();
		// The null weights call comes first and the computed weights after it.
		assertTrue(calls.indexOf("onWeights[null]") >= 0 && calls.indexOf(weights) > calls.indexOf("onWeights[null]"));
		String[] w = weights.substring(11, weights.length() - 2).split(",");
		assertEquals(PARAGRAPHS.length, w.length);
		// Chapter 1's 24 paragraphs against chapter 0's 12 must give it the larger weight.
		assertTrue(Double.parseDouble(w[1]) > Double.parseDouble(w[0]));

		// A new activity and EpubWebView for the second load.
		setUp();
		open(false, "1,2,1", "compIndex:1,percent:0.6000000000");
		calls = run();
		// With weights passed in, the engine reports none.
		assertFalse(calls.stream().anyMatch(c -> c.startsWith("onWeights")));
		double[] first = flips(calls).get(0);
		assertEquals(1, first[CHAPTER], 0);
		assertTrue(first[CHAP_TOP] <= 0.6 && 0.6 < first[CHAP_BOTTOM]);
		// With weights 1,2,1, chapter 1 starts at 1/4 of the book and fills 2/4 of it, so chapter
		// fraction t sits at (1 + 2t) / 4; t = 0.6 would give 0.55.
		assertEquals((1 + 2 * first[CHAP_TOP]) / 4, first[BOOK_TOP], 1e-9);
	}

	@Test public void seekBarAndTableOfContentsLandWhereTheWeightsSay() throws Exception {
		open(false, "1,2,1", null);
		// Flip 0 is the initial one, flip 1 answers the seek to half the book and flip 2 the link
		// to paragraph 9 of chapter 2.
		List<double[]> f = flips(run(js(() -> webView.openLocation(0.5)), js(() -> webView.openLocation("text/c2.xhtml#p9"))));
		double[] seek = f.get(1), toc = f.get(2);
		assertEquals(EpubWebView.REQUEST_ID_OPEN_GLOBAL_PERCENT, seek[REQUEST], 0);
		assertEquals(1, seek[CHAPTER], 0);
		// 0.5 lies inside chapter 1's span of 0.25 to 0.75, and the page shown must contain it.
		assertTrue(seek[BOOK_TOP] < 0.5 && 0.5 <= seek[BOOK_BOTTOM]);
		assertEquals(EpubWebView.REQUEST_ID_OPEN_URL, toc[REQUEST], 0);
		assertEquals(2, toc[CHAPTER], 0);
		assertTrue("#p9 is past the chapter's first page", toc[PAGE] > 1 && toc[BOOK_TOP] > 0.75);
	}

	@Test public void fontScaleKeepsTheReadingPlace() throws Exception {
		open(false, null, null);
		// Page 3 of chapter 1 first, then a font scale of 1.6; flip 0 is the initial one.
		List<double[]> f = flips(run(js(() -> webView.openLocation(1, 3)), js(() -> webView.setFontScale(1.6, null))));
		double[] before = f.get(1), after = f.get(2);
		assertPlace(before, 1, 3, EpubWebView.REQUEST_ID_OPEN_PAGE_NUMBER);
		assertEquals(EpubWebView.REQUEST_ID_PREFERENCES, after[REQUEST], 0);
		assertEquals(1, after[CHAPTER], 0);
		assertTrue("bigger type, more pages", after[COUNT] > before[COUNT]);
		// The old page's top must fall within the page shown after scaling, so the reader stays at
		// the same text.
		assertTrue(after[CHAP_TOP] <= before[CHAP_TOP] && before[CHAP_TOP] < after[CHAP_BOTTOM]);
	}

	@Test public void fixedLayoutShowsOnePagePerSpineItem() throws Exception {
		open(true, null, null);
		String next = js(() -> webView.nextPage());
		List<String> calls = run(next, next, next);
		assertTrue(calls.contains("onWeights[\"1,1,1\"]"));
		List<double[]> f = flips(calls);
		for (int i = 0; i < 3; i++) {
			assertPlace(f.get(i), i, 1, i == 0 ? EpubWebView.REQUEST_ID_INITIAL : EpubWebView.REQUEST_ID_NEXT_PAGE);
			assertEquals(1, f.get(i)[COUNT], 0);
			// Each of the three items is a third of the book, so item i starts at i/3: 0, 1/3 and
			// 2/3.
			assertEquals(i / 3.0, f.get(i)[BOOK_TOP], 1e-9);
		}
		// The third nextPage, issued on the last item, is answered with an error call whose first
		// argument is -10 instead of a flip.
		assertTrue(calls.get(calls.size() - 1).startsWith("onRequestError[-10,"));
	}

	@Test public void numbersReachTheEngineWithDecimalPointsInAnyLocale() {
		Locale locale = Locale.getDefault();
		// The German locale writes 1.6 as 1,6; the expected scripts show EpubWebView uses a
		// decimal point regardless.
		Locale.setDefault(Locale.GERMANY);
		try {
			assertEquals("Tbx.moveTo({percent:0.49999990},-13)", js(() -> webView.openLocation(0.5)));
			assertEquals("Tbx.setFontScale(1.60)", js(() -> webView.setFontScale(1.6, null)));
		} finally {
			// Restored in finally so a failed assertion cannot leave later tests in the German
			// locale.
			Locale.setDefault(locale);
		}
	}

	@Test public void theWebViewReadsAFolderBookAndWhatIsNotInTheBookItself() throws Exception {
		open(false, null, null);
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// A chapter of a folder book is not intercepted, which leaves it to the WebView's own file
		// loading.
		assertNull(client.shouldInterceptRequest(webView, shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl + "text/c0.xhtml"));
		File book = tmp.newFile("book.epub");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(book))) {
			zip.putNextEntry(new ZipEntry("OEBPS/a.css"));
			zip.write("p{}".getBytes(UTF_8));
		}
		// A zipped book with the same OEBPS root; its entries are then requested at URLs that
		// continue the .epub file's path as if it were a folder.
		webView.loadEpub(new EpubWebView.EpubInfo(book.getPath(), "OEBPS/", Collections.singletonList(new EpubWebView.ChapterInfo("c.xhtml"))), false);
		shadowOf(Looper.getMainLooper()).idle();
		// The request for a.css under the .epub path is answered with the zip entry's bytes.
		assertEquals("p{}", new String(client.shouldInterceptRequest(webView, "file://" + book.getPath() + "/OEBPS/a.css").getData().readAllBytes(), UTF_8));
		// A URL outside the book is not intercepted.
		assertNull(client.shouldInterceptRequest(webView, "http://a.b/c.css"));
	}

	@Test public void anAudioFileIsServedByteForByte() throws Exception {
		byte[] mp3 = {(byte) 0xff, (byte) 0xfb, (byte) 0x90, 0, (byte) 0xc4};
		File file = tmp.newFile("a.mp3");
		Files.write(file.toPath(), mp3);
		// The WebView itself answers the request for a plain file path with that file's bytes,
		// unchanged.
		assertArrayEquals(mp3, webView.shouldInterceptRequest(webView, "file://" + file.getPath()).getData().readAllBytes());
	}

	/**
	 * Chapter, page and request id are whole numbers carried as doubles, so they are compared with
	 * a delta of 0.
	 */
	private static void assertPlace(double[] flip, int chapter, int page, int requestId) {
		assertEquals("chapter", chapter, flip[CHAPTER], 0);
		assertEquals("page", page, flip[PAGE], 0);
		assertEquals("requestId", requestId, flip[REQUEST], 0);
	}

	/** Has EpubWebView load a three-chapter book written into a temporary folder. */
	private void open(boolean fixed, String weights, String position) throws Exception {
		// Each chapter becomes an XHTML file under OEBPS/text in a new temporary folder; a
		// fixed-layout book gets a 1000 by 1400 viewport.
		File dir = tmp.newFolder();
		List<EpubWebView.ChapterInfo> chapters = new ArrayList<>();
		for (int c = 0; c < PARAGRAPHS.length; c++) {
			StringBuilder b = new StringBuilder("<?xml version='1.0' encoding='utf-8'?><html xmlns='http://www.w3.org/1999/xhtml'><head>"
					+ (fixed ? "<meta name='viewport' content='width=1000, height=1400'/>" : "") + "<title>c</title></head><body>");
			for (int p = 0; p < PARAGRAPHS[c]; p++) {
				b.append("<p id='p").append(p).append("'>");
				for (int w = 0; w < 60; w++) b.append("word").append(w).append(' ');
				b.append("</p>");
			}
			write(new File(dir, "OEBPS/text/c" + c + ".xhtml"), b + "</body></html>");
			chapters.add(new EpubWebView.ChapterInfo("text/c" + c + ".xhtml"));
		}
		// Idling the main looper lets the load that loadEpub posts run, so the generated page is
		// there to read.
		webView.loadEpub(new EpubWebView.EpubInfo(dir.getPath(), "OEBPS/", chapters, fixed, weights, position, 1.0, null), false);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The JavaScript EpubWebView sends for a call. */
	private String js(Runnable call) {
		call.run();
		// The call is expected to have loaded a javascript: URL; cutting its prefix leaves the
		// script itself.
		return shadowOf(webView).getLastLoadedUrl().substring("javascript:".length());
	}

	/** Runs the generated page, from a file in its base folder, in Chromium; returns the syvozo calls. */
	private List<String> run(String... steps) throws Exception {
		String base = shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl, page = shadowOf(webView).getLastLoadDataWithBaseURL().data;
		StringBuilder rec = new StringBuilder("<script>var tbxSteps=[");
		// Each step becomes a JavaScript string literal: backslashes are doubled before quotes are
		// escaped, since doing it the other way round would double the backslashes added for the
		// quotes.
		for (String s : steps) rec.append('"').append(s.replace("\\", "\\\\").replace("\"", "\\\"")).append("\",");
		rec.append("];").append(RECORDER).append("</script>");
		// The recorder goes right after the head tag, so window.syvozo exists before any later
		// script in the page runs.
		int head = page.indexOf("<head>") + "<head>".length();
		// Written into the page's base folder so relative references resolve against the book's
		// files.
		File html = new File(URI.create(base).getPath(), "reader.html"), out = tmp.newFile();
		write(html, page.substring(0, head) + rec + page.substring(head));
		// --dump-dom prints the final DOM to standard output, which goes to out; the virtual time
		// budget lets timers such as the 50 ms step delays run before the dump; file access from
		// files lets the page load the book's files.
		Process p = new ProcessBuilder("/usr/bin/chromium", "--headless", "--no-sandbox", "--disable-gpu", "--no-first-run",
				"--disable-background-networking", "--disable-component-update", "--disable-sync",
				"--user-data-dir=" + tmp.newFolder(), "--allow-file-access-from-files", "--window-size=600,800",
				"--virtual-time-budget=20000", "--dump-dom", "file://" + html.getPath())
				.redirectOutput(out).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		// A browser still running after 90 seconds is killed rather than left to hang the test.
		if (!p.waitFor(90, TimeUnit.SECONDS)) p.destroyForcibly();
		Matcher m = Pattern.compile("<pre id=\"tbxCalls\"[^>]*>(.*?)</pre>", Pattern.DOTALL).matcher(new String(Files.readAllBytes(out.toPath()), UTF_8));
		assertTrue("the engine made no calls", m.find());
		// The dumped DOM escapes <, > and & in the text; & is restored last so an escaped sequence
		// such as &amp;lt; does not turn into <.
		return Arrays.asList(m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&").split("\n"));
	}

	private static List<double[]> flips(List<String> calls) {
		List<double[]> flips = new ArrayList<>();
		for (String c : calls) {
			// substring(11, length - 1) cuts off the 11 characters of onPageFlip[ and the closing
			// bracket; the BOOK_TOP to REQUEST constants index into the resulting arrays.
			if (c.startsWith("onPageFlip[")) flips.add(Arrays.stream(c.substring(11, c.length() - 1).split(",")).mapToDouble(Double::parseDouble).toArray());
		}
		return flips;
	}

	private static void write(File f, String text) throws Exception {
		// Creates missing parent folders before writing.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(UTF_8));
	}
}
