/*
 * Exercises pay-per-read charging: open() replaces the client settings with a chosen charge start,
 * makes a user with a chosen balance current, seeds the paid-for map of book 3, sets its provider
 * and price and opens it in a new manager. The tests then flip pages and check the returned
 * status, the balance and the merged map. Charges land off the test thread, so the tests poll or
 * sleep before reading the balance. close() ends the book and restores the saved settings, so
 * every test must call open() first.
 */
package com.syvozo.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.syvozo.android.main.StandInSession;
import com.syvozo.android.model.ConsumptionManager.PageFlipStatus;
import com.syvozo.api.Book;
import com.syvozo.api.ClientSettings;
import com.syvozo.api.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The charging rules of pay-per-read; a position is a fraction of the book, charged per 1/10000.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsumptionManagerTest {

	/**
	 * Saved when the test is built, so close() can restore the settings that open() replaces.
	 */
	private final ClientSettings settings = Model.clientSettings;
	private ConsumptionManager manager;

	/** Opens book 3 of the given provider and price, with the parts in readMap already paid for. */
	private ConsumptionManager open(String provider, double price, String readMap, double balance, int chargeStart) {
		Model.clientSettings = new ClientSettings(chargeStart, 1.1f, 0.3f, 0f, null, null, null, null, null);
		User user = new User();
		user.user_id = 7L;
		user.email = "reader@example.com";
		user.user_key = "key7";
		user.balance_usd = balance;
		LocalStorageManager.addUser(user);
		UserAgent.user = user;
		LocalStorageManager.currentBookId = 3L;
		LocalStorageManager.getCurrentBookConsumption();
		// Positions come in pairs of 1/10000 of the book, so "1000,2000" means 10% to 20% is
		// already paid.
		LocalStorageManager.saveConsumptionMap(readMap, 0L, 0.0, 0);
		Book book = new Book();
		book.book_id = 3L;
		book.provider = provider;
		Model.API.currentlyOpenedBook = book;
		manager = new ConsumptionManager();
		manager.currentBookPrice = price;
		manager.bookOpened();
		return manager;
	}

	@After
	public void close() {
		manager.bookClosed();
		Model.clientSettings = settings;
	}

	@Test
	public void pagesThatCostNothingStayReadableWithNoBalance() {
		assertNotEquals(PageFlipStatus.FlipStatusNoBalance, open("pub1", 0.0, "", 0.0, 0).pageFlipped(0.10, 0.20));
		manager.bookClosed();

		// With 1000..2000 paid, the flip from 0.12 to 0.15 lies inside the paid part and passes at
		// zero balance, while 0.15 to 0.25 reaches 2500 and is refused.
		open("pub1", 2.99, "1000,2000", 0.0, 0);
		assertNotEquals(PageFlipStatus.FlipStatusNoBalance, manager.pageFlipped(0.12, 0.15));
		assertEquals(PageFlipStatus.FlipStatusNoBalance, manager.pageFlipped(0.15, 0.25));
	}

	@Test
	public void onlyThePageLeftOpenIsChargedForItsUnreadPart() throws Exception {
		open("pub1", 2.99, "1000,1100", 5.0, 300);
		manager.pageFlipped(0.30, 0.31);
		manager.pageFlipped(0.10, 0.12);
		// The expected charge is 2.99 × 100/10000 = 0.0299.
		StandInSession.waitFor(() -> UserAgent.user.balance_usd < 5.0);
		// The pause gives any second charge time to land, so the exact balance check would catch
		// it.
		Thread.sleep(300);
		// 1100..1200 is new; the page at 0.30 was left before the charge started
		assertEquals(5.0 - 0.0299, UserAgent.user.balance_usd, 1e-9);
		assertEquals("1000,1200", LocalStorageManager.getCurrentBookConsumption().getAsString("merged_map"));
	}

	@Test
	public void elsevierPaysHalfMoreUntilTwoThirdsAreRead() throws Exception {
		open("els", 4.99, "", 5.0, 0);
		manager.pageFlipped(0.10, 0.11);
		StandInSession.waitFor(() -> "1000,1100".equals(LocalStorageManager.getCurrentBookConsumption().getAsString("merged_map")));
		// That is 1.5 × 4.99 × 0.01, about 0.0749.
		assertEquals(5.0 - 1.5 * 0.0499, UserAgent.user.balance_usd, 1e-9);
		manager.bookClosed();

		// reopened with 70% read
		open("els", 4.99, "0,7000", 5.0, 0);
		manager.pageFlipped(0.80, 0.81);
		// The pause lets a late charge show up; the balance is expected to stay at 5.0.
		Thread.sleep(300);
		assertEquals(5.0, UserAgent.user.balance_usd, 1e-9);
	}

	@Test
	public void aLowBalanceWarnsOnceAndTheBlockLevelIsAFloor() {
		open("pub1", 2.99, "", 0.25, 0);
		// The first paid flip warns of a low balance and the next returns plain OK.
		assertEquals(PageFlipStatus.FlipStatusLowBalance, manager.pageFlipped(0.10, 0.11));
		assertEquals(PageFlipStatus.FlipStatusOK, manager.pageFlipped(0.11, 0.12));
		// This changes the settings object that open() installed, which the manager reads on the
		// next flip.
		Model.clientSettings.balance_block_level = 0.24f;
		// a page costs 0.0299, more than the 0.01 above the floor
		assertEquals(PageFlipStatus.FlipStatusNoBalance, manager.pageFlipped(0.12, 0.13));
	}
}
