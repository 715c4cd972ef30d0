/*
 * Robolectric tests of the shelves drawer on the Warehouse screen. Before each test the reader
 * logs in, the Warehouse item is picked, the sliding drawer is opened, and the test waits for two
 * shelf rows in its container. Tests search the shelves, take a found shelf into the library and
 * check that My Shelves, the local store and the server agree on it. They also check the creator's
 * name on a shelf, and the empty-search notice with the Back row that reloads the genre.
 */
package com.syvozo.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.syvozo.R;
import com.syvozo.android.model.LocalStorageManager;
import com.syvozo.android.model.Model;
import com.syvozo.android.views.ShelfView;
import com.syvozo.api.Shelf;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The store's shelves drawer. */
@RunWith(RobolectricTestRunner.class)
public class FragmentWarehouseShelvesTest {

	@ClassRule
	public static final StandInSession.Server SERVER = new StandInSession.Server();

	private ActivityController<MainActivity> main;
	private ViewGroup drawer, shelves;

	@Before
	public void openDrawer() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class, StandInSession.logIn("reader@example.org", "reader1")).setup();
		shadowOf(main.get()).clickMenuItem(R.id.main_menu_warehouse);
		shadowOf(Looper.getMainLooper()).idle();
		((SlidingDrawer) main.get().findViewById(R.id.slidingDrawer)).open();
		drawer = (ViewGroup) main.get().findViewById(R.id.drawerContent);
		// Shelf rows are this container's children; after a search it can also hold a result
		// notice and a Back row.
		shelves = (ViewGroup) drawer.findViewById(R.id.shelvesContainer);
		// the first shelf genre opens by itself: the catalog's two public shelves
		StandInSession.waitFor(() -> shelves.getChildCount() == 2);
	}

	@After
	public void close() {
		main.pause().stop().destroy();
	}

	private ShelfView shelf(int i) {
		// A row's ShelfView sits inside the row view, so it is found by id within child i.
		return (ShelfView) shelves.getChildAt(i).findViewById(R.id.storeDrawerShelfView);
	}

	/** The name of the third shelf that My Shelves shows (null: the drop zone is third). */
	private String shownThird() {
		Shelf shown = StandInSession.shelfView(main.get(), 2).getShelfInfo();
		return shown == null ? null : shown.name;
	}

	private void search(String text) throws Exception {
		((EditText) drawer.findViewById(R.id.warehouseSearchEdit)).setText(text);
		drawer.findViewById(R.id.warehouseSearchButton).performClick();
		final View progress = drawer.findViewById(R.id.shelvesProgressBar);
		// The search is over when the progress bar turns INVISIBLE again, so waiting on it orders
		// the checks after the results are in.
		StandInSession.waitFor(() -> progress.getVisibility() == View.INVISIBLE);
	}

	@Test
	public void showsTheStoreShelvesFindsOneAndGetPutsItInTheLibrary() throws Exception {
		assertEquals("Staff Picks", shelf(0).getShelfInfo().name);
		// Staff Picks holds three items.
		assertEquals(3, shelf(0).getItems().size());

		search("calm");
		// the shelf found, then the Back button
		assertEquals(2, shelves.getChildCount());
		assertEquals("Quiet Evenings", shelf(0).getShelfInfo().name);
		// Get adds the found shelf to the library model at once: it is at index 2 before any sync.
		shelves.getChildAt(0).findViewById(R.id.drawerShelfGetBtn).performClick();
		assertEquals("Quiet Evenings", Model.API.getShelf(2).name);

		// My Shelves shows it; the server follows it, and the library fetched then stores it
		shadowOf(main.get()).clickMenuItem(R.id.main_menu_shelves);
		// The screen and the local store must both hold the shelf third; the size check keeps
		// get(2) from failing while the stored list is still shorter.
		StandInSession.waitFor(() -> "Quiet Evenings".equals(shownThird())
				&& LocalStorageManager.getShelves().size() > 2 && "Quiet Evenings".equals(LocalStorageManager.getShelves().get(2).name));
		// it stays after a pull-to-refresh
		ShelvesTest.sync();
		// After the refresh the shelf keeps index 2 both in the model and on screen.
		assertEquals("Quiet Evenings", Model.API.getShelf(2).name);
		assertEquals("Quiet Evenings", shownThird());
	}

	@Test
	public void aShelfShowsItsCreatorsName() {
		TextView logo = shelf(0).getLogoTextView(false);
		assertEquals("Editors", logo.getText().toString());
		// The creator's name sits in the shelf view itself and is on screen.
		assertTrue(logo.getParent() == shelf(0) && logo.isShown());
	}

	@Test
	public void emptySearchFindsNothingAndBackReloadsTheGenre() throws Exception {
		search("");
		// The empty search leaves a text row with the notice at 0 and the Back row at 1.
		assertEquals("No results found", ((TextView) shelves.getChildAt(0)).getText().toString());
		shelves.getChildAt(1).performClick();
		// The wait also needs child 1 to hold a ShelfView, since the Back row has none.
		StandInSession.waitFor(() -> shelves.getChildCount() == 2 && shelf(1) != null);
		assertEquals("Quiet Evenings", shelf(1).getShelfInfo().name);
	}
}
