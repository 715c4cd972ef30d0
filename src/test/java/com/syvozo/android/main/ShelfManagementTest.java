/*
 * Robolectric tests of a shelf's own menu and of the management screen. Each test signs up a new
 * reader, creates shelves A, B and C in one colour and syncs. The model, My Shelves and the server
 * then hold My Books at index 0, We Recommend at 1, and A, B and C after them. Helpers pick an
 * item from a shelf's menu, confirm the dialog, list shelf names and drag rows. The tests compare
 * the model's order and names with what the server keeps after a sync.
 */
package com.syvozo.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.syvozo.R;
import com.syvozo.android.model.Model;
import com.syvozo.android.model.UserAgent;
import com.syvozo.android.net.ApiAgent;
import com.syvozo.android.network.HttpTask;
import com.syvozo.android.views.NewShelfView;
import com.syvozo.api.Shelf;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** A shelf's own settings and place: edit, publish, delete or unfollow, reorder (jobs 18 to 21). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp") // all the shelves on screen, as drops need
public class ShelfManagementTest {

	@ClassRule
	public static final StandInSession.Server SERVER = new StandInSession.Server();

	private ActivityController<MainActivity> main;

	/** A new reader with the shelves A, B and C after My Books and the suggestions, all on the server. */
	@Before
	public void open() throws Exception {
		// signUp returns the new reader's MainActivity, which close tears down.
		main = ShelvesTest.signUp();
		for (String name : new String[] {"A", "B", "C"})
			Model.API.createShelf(name, "", Shelf.COLORS[3]);
		ShelvesTest.sync();
	}

	@After
	public void close() {
		main.pause().stop().destroy();
	}

	/** Picks the item of the menu of the shelf at that place on the shelves screen. */
	private View menu(int shelf, int item) {
		// Runs pending main-looper work so the shelves screen is current before its shelf view is
		// looked up.
		shadowOf(Looper.getMainLooper()).idle();
		StandInSession.shelfView(main.get(), shelf).findViewById(R.id.menu_button).performClick();
		// Picks the item by id as a tap would; the returned popup is null when the item opens
		// none.
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
		return ShelvesTest.popup();
	}

	private static void yes() {
		// Runs the looper first so the dialog exists, and again after the click so the confirmed
		// work is done before the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String names() {
		StringBuilder names = new StringBuilder();
		// Starts at 1 to skip My Books and ends each name with ';', for example "We
		// Recommend;A;B;C;".
		for (int i = 1; i < Model.API.getShelfCount(); i++)
			names.append(Model.API.getShelf(i).name).append(';');
		return names.toString();
	}

	@Test
	public void editRenamesAndRecoloursTheShelf() throws Exception {
		// Shelf 2 is A.
		View popup = menu(2, R.id.shelf_menu_edit);
		assertEquals("A", ((EditText) popup.findViewById(R.id.shelfNameEdit)).getText().toString());
		// The sixth colour button; the server check below expects Shelf.COLORS[5] for it.
		popup.findViewById(R.id.colorRadioButton06).performClick();
		ShelvesTest.nameShelf("Summer 2024");
		// Saving the name closes the popup.
		assertNull(ShelvesTest.popup());
		assertEquals("Summer 2024", StandInSession.shelfView(main.get(), 2).getShelfTitleView().getText().toString());

		ShelvesTest.sync();
		// After the sync the server has the new name and colour, and no shelf named A is left.
		assertEquals(Shelf.COLORS[5], (int) ShelvesTest.serverShelf("Summer 2024").shelf.color);
		assertNull(ShelvesTest.serverShelf("A"));
	}

	@Test
	public void publishSharesTheShelf() throws Exception {
		// Shelf 3 is B, and the publish popup hides the name field.
		View popup = menu(3, R.id.shelf_menu_publish);
		assertEquals(View.GONE, popup.findViewById(R.id.shelfNameEdit).getVisibility());
		popup.findViewById(R.id.OkBtn).performClick();
		StandInSession.waitFor(() -> ShelvesTest.popup() == null);
		assertTrue(Model.API.getShelf(3).isShared());

		ShelvesTest.sync();
		// The server now holds B as a shared shelf.
		assertEquals(Shelf.ShelfType.ShelfTypeShared.getType(), (int) ShelvesTest.serverShelf("B").shelf.shelf_type);
	}

	@Test
	public void deleteAndUnfollowTakeTheShelvesOffTheLibrary() throws Exception {
		final boolean[] followed = new boolean[1];
		// Follows shelf 1001 straight through the API; after the sync it is last in the list, as
		// Staff Picks.
		ApiAgent.followShelf(1001L, UserAgent.user.user_key, new ApiAgent.ApiListener() {
			@Override
			public void onSuccess(HttpTask task, byte[] response, long startTime) {
				followed[0] = true;
			}
		});
		StandInSession.waitFor(() -> followed[0]);
		ShelvesTest.sync();
		assertEquals("We Recommend;A;B;C;Staff Picks;", names());

		// Index 3 is B; deleting it moves Staff Picks from index 5 to 4, which is why the unfollow
		// picks 4.
		menu(3, R.id.shelf_menu_delete);
		yes();
		menu(4, R.id.shelf_menu_unfollow);
		yes();
		// Both are gone from the model before any sync and stay gone after it.
		assertEquals("We Recommend;A;C;", names());
		ShelvesTest.sync();
		assertEquals("We Recommend;A;C;", names());
		assertNull(ShelvesTest.serverShelf("B"));
		assertNull(ShelvesTest.serverShelf("Staff Picks"));
	}

	/** The names of the shelves that My Shelves shows after My Books. */
	private String shown() {
		ViewGroup panel = (ViewGroup) main.get().findViewById(R.id.shelvesLayout);
		StringBuilder names = new StringBuilder();
		// Children 1 to count − 2 are the shelves after My Books.
		for (int i = 1; i < panel.getChildCount() - 1; i++) // the last is the drop zone
			names.append(((NewShelfView) panel.getChildAt(i)).getShelfInfo().name).append(';');
		return names.toString();
	}

	/** Long-presses the row's shelf and drops it on the other row. */
	private void dragRow(ListView rows, int from, int to) {
		// The long-press starts the drag, and the events below are then sent by hand in the order
		// a drag delivers them.
		rows.getChildAt(from).findViewById(R.id.shelfView).performLongClick();
		ShelvesTest.drag(main.get(), DragEvent.ACTION_DRAG_STARTED, null, 0);
		// Location and drop both go to the target row.
		ShelvesTest.drag(main.get(), DragEvent.ACTION_DRAG_LOCATION, rows.getChildAt(to), 10);
		ShelvesTest.drag(main.get(), DragEvent.ACTION_DROP, rows.getChildAt(to), 10);
		ShelvesTest.drag(main.get(), DragEvent.ACTION_DRAG_ENDED, null, 0);
	}

	@Test
	public void dragInManagementReordersTheShelvesAndTheServerKeepsTheOrder() throws Exception {
		shadowOf(main.get()).clickMenuItem(R.id.main_menu_management);
		shadowOf(Looper.getMainLooper()).idle();
		ListView rows = (ListView) main.get().findViewById(R.id.shelvesList);
		// The long-press on My Books returns false: it starts no drag.
		assertFalse(rows.getChildAt(0).findViewById(R.id.shelfView).performLongClick()); // My Books stays first

		// Rows 0 to 4 are My Books, We Recommend, A, B and C, so row 2 is A.
		rows.getChildAt(2).findViewById(R.id.mgmtXBtn).performClick(); // A goes
		yes();
		ShelvesTest.sync();
		assertEquals("We Recommend;B;C;", names());

		// With A gone, rows 2 and 3 are B and C, and dropping B on C swaps them.
		dragRow(rows, 2, 3);
		assertEquals("We Recommend;C;B;", names());
		shadowOf(main.get()).clickMenuItem(R.id.main_menu_shelves);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("We Recommend;C;B;", shown());
		// Reloading from the database checks the order as stored on the device.
		Model.API.loadShelvesFromDatabase(); // as stored
		assertEquals("We Recommend;C;B;", names());
		// The sync checks the order as the server keeps it.
		ShelvesTest.sync(); // as the server keeps it
		assertEquals("We Recommend;C;B;", names());
	}
}
