/*
 * Shows the user's library as a vertical, pull-to-refresh panel with one NewShelfView carousel per
 * Shelf in Model.API, followed by a drop-zone view that is always the last child. Shelf views are
 * created once and then matched to the model by position on resume, on being shown again after
 * hiding, and on library messages in handleMessage. Tapping a book opens OpenBookPopup, whose
 * dismiss result drives read, move, delete, share, history or get. Long-pressing a book starts a
 * drag, and the drag listeners share the dragSource fields it sets. Dropping on the drop zone, or
 * choosing the new-shelf entry when moving, creates a shelf and moves the book into it.
 */
package com.syvozo.android.main;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.DragShadowBuilder;
import android.view.View.OnClickListener;
import android.view.View.OnDragListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.syvozo.R;
import com.syvozo.android.TbxMessage;
import com.syvozo.android.WebViewActivity;
import com.syvozo.android.model.Model;
import com.syvozo.android.model.UserAgent;
import com.syvozo.android.net.ApiAgent;
import com.syvozo.android.network.HttpTask;
import com.syvozo.android.stats.Stats;
import com.syvozo.android.utils.Logger;
import com.syvozo.android.TbxApplication;
import com.syvozo.android.views.HorizontalListView;
import com.syvozo.android.views.IContentRenderer;
import com.syvozo.android.views.NewShelfView;
import com.syvozo.android.views.popup.HistoryPopup;
import com.syvozo.android.views.popup.ListPopup;
import com.syvozo.android.views.popup.ListPopup.Labeler;
import com.syvozo.android.views.popup.OpenBookPopup;
import com.syvozo.android.views.popup.SharePopup;
import com.syvozo.android.views.popup.ShelfPropertiesPopup;
import com.syvozo.android.views.popup.ShelfPropertiesPopup.Action;
import com.syvozo.api.Book;
import com.syvozo.api.ErrRec;
import com.syvozo.api.OneTimeLoginResponse;
import com.syvozo.api.Shelf;

import java.util.ArrayList;
import java.util.List;

public class NewFragmentShelves extends MasterFragment {
	private static final String TAG = "->NewFragmentShelves";
	/**
	 * Fraction of the panel height at the top and at the bottom where a drag auto-scrolls the
	 * panel. With a 1000 px panel, the top 100 px scroll up and the bottom 100 px scroll down.
	 */
	private final static float AUTO_DRAG_ZONE = 10.0F / 100.0F; // 10% of panel 
	/**
	 * Bundle key for the panel's vertical scroll offset. It is written in onSaveInstanceState and
	 * read back in applySavedState.
	 */
	private static final String PARAM_PANEL_SCROLL = "Shelves_PanelScroll";
	
	/**
	 * Stays false until inflateShelves has run; reinflateShelves reads it to choose between a full
	 * inflate and a position-by-position sync.
	 */
	private boolean initialInflated = false;
	private boolean isOffline;
	/**
	 * The popups are kept in fields so each dismiss listener can read getResult and getInfo from
	 * the instance that was shown.
	 */
	private ShelfPropertiesPopup shareShelfPopup, editShelfPopup,	newShelfPopup;
	private LinearLayout shelves_panel;	
	private PullToRefreshScrollView panelScrollView;
	/**
	 * Info object handed to the new-shelf popup; the dismiss listener in promptForNewShelf reads
	 * the entered name, description and colour back from this same object.
	 */
	private ShelfPropertiesPopup.Info info;
	/**
	 * Always the last child of shelves_panel, which is why the index arithmetic in
	 * reinflateShelves and promptForNewShelf subtracts one for it.
	 */
	private NewShelfView dropZone;
	/**
	 * Pointer position of the last ACTION_DOWN on a book, in that book view's coordinates.
	 * DragShadow uses it as the shadow's touch point.
	 */
	private float lastTouchX, lastTouchY;
	/**
	 * Screen Y of the panel's top edge, captured when a drag starts; autoScrollIfNeeded measures
	 * the pointer against it.
	 */
	private int panelScrollViewY;
	
	/**
	 * Drag-source state set by onItemLongClick and read by the carousel and drop-zone listeners
	 * when the book is dropped.
	 */
	private ImageView dragSourceImageView;
	private Book dragSourceImageBook;
	private NewShelfView dragSourceShelfView;
	private NewShelfView.ItemsAdapter dragSourceAdapter;
	/**
	 * Adapter position of the dragged book inside its source carousel.
	 */
	private int dragSourcePosition;
	
	/**
	 * The current book popup and its dismiss listener are both kept, so that DownloadContentEnded
	 * can show the popup again with the same listener.
	 */
	private OpenBookPopup openBookPopup;
	private PopupWindow.OnDismissListener popupWindowOnDismissListener;
	/**
	 * Kept in a field so its dismiss listener can read the chosen index.
	 */
	private ListPopup moveToPopup;	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		setContentView(R.layout.shelves);
		shelves_panel = (LinearLayout) findViewById(R.id.shelvesLayout);
		isOffline = getResources().getBoolean(R.bool.is_offline);

		panelScrollView = (PullToRefreshScrollView) findViewById(R.id.scrollView1);
		// When online, pulling down requests the library from the server, and the spinner is
		// stopped later by handleMessage on LibraryLoaded or RefreshUserLibrary. When offline the
		// spinner is completed at once, because no such message would follow.
		panelScrollView.setOnRefreshListener(new OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				if (TbxApplication.isOnline())
					Model.API.getLibraryFromServer(ApiAgent.GetLibraryRequestType.GetLibraryActiveSession);
				else {
					NewFragmentShelves.this.panelScrollView.onRefreshComplete();
					Toast.makeText(getActivity(), getString(R.string.no_network_message), Toast.LENGTH_LONG).show();
				}
			}
		});

		// Shelves are inflated before the saved scroll is applied, so the panel has content to
		// scroll.
		inflateShelves();	
		applySavedState(savedInstanceState);	
		return getContentView();
	}
	
	@Override
	public void onResume(){
		// Matches the views to the model before the base class resumes.
		reinflateShelves();
		super.onResume();
	}

	@Override
	protected void onShow(boolean previouslyHidden) {
		setActionBarTitle(getString(R.string.actionbar_title_shelves));
		// the other screens change the Model's shelves while this one is hidden
		if (previouslyHidden)
			reinflateShelves();
		super.onShow(previouslyHidden);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Guards against state being saved before onCreateView has created the panel.
		if (panelScrollView != null) {
			final int panelScroll = panelScrollView.getRefreshableView().getScrollY();
			outState.putInt(PARAM_PANEL_SCROLL, panelScroll);			
		}
		super.onSaveInstanceState(outState);
	}

	private void applySavedState(Bundle savedState) {
		// Falls back to the fragment arguments, so a caller can pass a starting scroll under the
		// same key. If neither bundle exists, no scroll is applied; if the key is missing, getInt
		// gives 0.
		if (savedState == null)
			savedState = getArguments();
		
		if (savedState != null) {
			final int panelScroll = savedState.getInt(PARAM_PANEL_SCROLL);
			// Delayed by 100 ms so the scroll lands after the shelves have been laid out.
			// ScrollView clamps scrollTo to the measured content height, so a scroll applied
			// before layout would end up at 0.
			panelScrollView.postDelayed(new Runnable() {
				@Override
				public void run() {
					panelScrollView.getRefreshableView().scrollTo(0, panelScroll);
				} }, 100);
		}
	}
	
	//
	// Shelves manipulations
	// -------------------------------------------------------------------------------
	//
	public void inflateShelves() {
		// Create shelf views for all the shelves
		for (int i=0; i < Model.API.getShelfCount(); i++) {
			// The 'My books' shelf is renamed on the model object itself, so every later reader of
			// that Shelf sees the localized title.
			Shelf shelfInfo = Model.API.getShelf(i);
			if (shelfInfo.isMyBooksShelf()) // 'My books' shelf gets a localized title
				shelfInfo.name = getString(R.string.shelves_first_shelf_title);
			// Appends at the current child count, so views follow model order. The drop zone is
			// added after the loop and ends up last.
			addShelfView(shelfInfo, shelves_panel.getChildCount());
		}
		addDropZoneShelfView();
		initialInflated = true;
	}
	
	/**
	 * Keeps view i in step with model shelf i. Example: with 5 model shelves and 4 shelf views
	 * plus the drop zone, views 0 to 3 are refreshed and shelf 4 is inserted at index 4, ahead of
	 * the drop zone. With 3 model shelves and 4 views, views 0 to 2 are refreshed and the fourth
	 * view is removed.
	 */
	private void reinflateShelves() {
		if (initialInflated == false) {
			inflateShelves();
		} else {
			// Sync shelf data and the shelf views inflated in the panel
			final int infosCount = Model.API.getShelfCount();  
			// One child is subtracted for the drop zone at the end.
			final int viewsCount = shelves_panel.getChildCount() - 1; // 1: 'DropZone'
			int i;

			// 1. Refresh info of the shelves that have already inflated
			for (i=0; i < infosCount && i < viewsCount; i++) {
				NewShelfView view = (NewShelfView)shelves_panel.getChildAt(i);
				Shelf info = Model.API.getShelf(i);
				if (info.isMyBooksShelf()) // 'My books' shelf gets a localized title
					info.name = getString(R.string.shelves_first_shelf_title);
				view.setShelfInfo(info);
				// The menu listener captures the Shelf object, so it is rebuilt to point at the
				// current model entry.
				view.setOnMenuClick(createOnContextMenuListener(view, info));
			}

			if (infosCount > viewsCount)  {
				// 2. reinflate new shelves
				for (i=viewsCount; i < infosCount; i++) {
					Shelf shelfInfo = Model.API.getShelf(i);
					if (shelfInfo.isMyBooksShelf()) // 'My books' shelf gets a localized title
						shelfInfo.name = getString(R.string.shelves_first_shelf_title);
					// Index i is at or before the drop zone's position, so each insert pushes the
					// drop zone further right and keeps it last.
					addShelfView(shelfInfo, i);
				}
			} else if (infosCount < viewsCount) {
				for (i=infosCount; i < viewsCount; i++) {
					// Removed shelves, remove views
					shelves_panel.removeViewAt(infosCount);
				}
			}
		}
	}

	/**
	 * Menu click handler bound to one shelf view and its Shelf, so the popup acts on the shelf
	 * that was current when the listener was built.
	 */
	private View.OnClickListener createOnContextMenuListener(final NewShelfView shelfView, final Shelf shelfInfo) {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showShelfPopup(shelfView, v, shelfInfo);
			}
		};
	}

	/**
	 * Builds the shelf menu from its resource and always removes Share. It keeps Unfollow for
	 * external shelves and Delete for all others, keeps Edit only if the shelf is editable, and
	 * keeps Publish only if it is publishable.
	 */
	private void showShelfPopup(final NewShelfView shelfView, View v, final Shelf shelfInfo) {
		PopupMenu popup = new PopupMenu(getActivity(), v);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.shelf_menu, popup.getMenu());

		Menu menu = popup.getMenu();
		MenuItem delete = menu.findItem(R.id.shelf_menu_delete);
		MenuItem edit = menu.findItem(R.id.shelf_menu_edit);
		MenuItem publish = menu.findItem(R.id.shelf_menu_publish);		
		MenuItem unfollow = menu.findItem(R.id.shelf_menu_unfollow);	

		menu.removeItem(R.id.shelf_menu_share);

		if (shelfInfo.isExternalShelf()) {
			menu.removeItem(R.id.shelf_menu_delete);
			unfollow.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					String msg = String.format(getString(R.string.shelf_unfollow_confirmation), shelfInfo.name);
					alertYesNo(msg, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							boolean deleted;
							// The shelf's position is looked up when the user confirms, not when
							// the menu opened, so changes to the panel in between are taken into
							// account. The panel child index is used as the model index because
							// views mirror model order.
							int shelfIdx = findShelfViewIndex(shelfInfo);
							if (shelfIdx < 0) {
								Logger.e( TAG, "FAILED TO FIND THE SHELF TO BE UNFOLLOWED !!!");
								deleted = false;
							} else
								deleted = Model.API.deleteShelf(shelfIdx);
							if (deleted)
								reinflateShelves();
							else {
								Logger.e( TAG, "Shelf was not deleted");
								Toast.makeText(getActivity(), getString(R.string.shelf_failed_to_unfollow_message), Toast.LENGTH_LONG).show();
							}
						}
					});
					// Returning false leaves the menu item to the menu's default handling.
					return false;
				}
			});
		} else {
			menu.removeItem(R.id.shelf_menu_unfollow);
			delete.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// The confirmation text is filled in with the shelf name and the number of
					// books it holds.
					String msg = String.format(getString(R.string.shelf_delete_confirmation), shelfInfo.name,  shelfInfo.shelf_to_book.size());
					alertYesNo(msg, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							boolean deleted;
							int shelfIdx = findShelfViewIndex(shelfInfo);
							if (shelfIdx < 0) {
								Logger.e( TAG, "FAILED TO FIND THE SHELF TO BE DELETED !!!");
								deleted = false;
							} else
								deleted = Model.API.deleteShelf(shelfIdx);
							if (deleted)
								reinflateShelves();
							else {
								Logger.e( TAG, "Shelf was not deleted");
								Toast.makeText(getActivity(), getString(R.string.shelf_failed_to_delete_message), Toast.LENGTH_LONG).show();
							}
						}
					});
					return false;
				}
			});
		}
		
		if (shelfInfo.isEditable()) {
			edit.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					ShelfPropertiesPopup.Info info = new ShelfPropertiesPopup.Info(
							shelfInfo.name, shelfInfo.shelf_description, shelfInfo.color);
					// The edit popup is pre-filled with the current values. On OK the model is
					// updated, keeping the shelf's current shared flag, and the view redraws.
					editShelfPopup = ShelfPropertiesPopup.show(info, v, new OnDismissListener() {
						@Override
						public void onDismiss() {
							if (editShelfPopup.getResult() == Action.OK) {
								// Update the shelf data
								ShelfPropertiesPopup.Info info = editShelfPopup.getInfo();
								Model.API.updateShelf(shelfInfo, info.shelfName, info.shelfDescription, info.shelfColor, shelfInfo.isShared());
								shelfView.notifyShelfInfoChanged();
							}
						}
					});
					return false;
				}
			});
		} else
			menu.removeItem(R.id.shelf_menu_edit);

		if (shelfInfo.isPublishable()) {
			publish.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					String nickName = Model.API.getUserDetails().nick_name;
					// The publish popup also receives the user's nickname; unlike edit, it passes
					// true as the shared flag when it saves.
					ShelfPropertiesPopup.Info info = new ShelfPropertiesPopup.Info(nickName, shelfInfo.name, shelfInfo.shelf_description, shelfInfo.color);
					shareShelfPopup = ShelfPropertiesPopup.show(info, v, new OnDismissListener() {
						@Override
						public void onDismiss() {
							if (shareShelfPopup.getResult() == Action.OK) {
								// Update the shelf data
								ShelfPropertiesPopup.Info info = shareShelfPopup.getInfo();
								Model.API.updateShelf(shelfInfo, info.shelfName, info.shelfDescription, info.shelfColor, true);
								shelfView.notifyShelfInfoChanged();
							}
						}
					});
					return false;
				}
			});
		} else
			menu.removeItem(R.id.shelf_menu_publish);


		popup.show();	
	}
	
	/**
	 * Creates one shelf view and wires the listeners that the touch, drag and popup flows depend
	 * on. The touch listener records the grab point, long click starts a drag, the carousel
	 * listener shows insertion gaps and takes drops, and the shelf listener auto-scrolls.
	 */
	private NewShelfView addShelfView(Shelf shelfInfo, int index) {
		NewShelfView shelfView = new NewShelfView(getActivity());
		shelfView.setOnItemTouchListener(onItemTouch); 
		shelfView.setOnItemLongClickListener(onItemLongClick);
		attachPopup(shelfView);
		shelfView.setShelfInfo(shelfInfo);
		shelfView.setOnMenuClick(createOnContextMenuListener(shelfView, shelfInfo));
		shelfView.getBooksCarousel().setOnDragListener(onCarouselDrag);
		shelfView.setOnDragListener(onShelfDrag);
		shelves_panel.addView(shelfView, index);
		return shelfView;
	}
	
	/**
	 * Returns the first panel child whose Shelf equals the given one, or null if none does.
	 */
	private NewShelfView findShelfView(Shelf shelfInfo) {
		for (int i=0; i < shelves_panel.getChildCount(); i++) {
			View child = shelves_panel.getChildAt(i);
			if (child instanceof  NewShelfView) {
				NewShelfView shelfView = (NewShelfView)child; 
				if (shelfView.getShelfInfo().equals(shelfInfo))
					return shelfView;
			}
		}
		return null;
	}

	/**
	 * Returns the panel child index of the given shelf, or -1 if it is not found. Views without a
	 * Shelf, such as the drop zone, are skipped.
	 */
	private int findShelfViewIndex(Shelf shelfInfo) {
		for (int i=0; i < shelves_panel.getChildCount(); i++) {
			View child = shelves_panel.getChildAt(i);
			if (child instanceof  NewShelfView) {
				NewShelfView shelfView = (NewShelfView)child; 
				if (shelfView.getShelfInfo() == null)
					continue;
				if (shelfView.getShelfInfo().equals(shelfInfo))
					return i;
			}
		}
		return -1;
	}

	/**
	 * When a book item is tapped, a popup of book actions opens; tapping any item whose content is
	 * not a Book opens the catalog instead.
	 */
	private void attachPopup(final NewShelfView shelfView) {
		shelfView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
				IContentRenderer shelfItem = shelfView.getItems().get(position);
				if (shelfItem.getContent() instanceof Book) {
					final Book book = shelfItem.getContent();

					final Shelf shelf = shelfView.getShelfInfo();

					// From here we implement the menu as a Popup
					final OpenBookPopup.Info openBookPopupInfo = new OpenBookPopup.Info(view, book,
							book.isContentFileAvailable() && !book.isDownloading,
							true,
							shelf.canRemoveItems(),
							false,
							isOffline,
							false,
							shelfView.getShelfInfo().canMoveItems()
							);

					// Runs when the book popup closes and acts on the chosen action. A null result
					// means the popup closed without a choice. Position and view are the ones
					// captured at click time.
					popupWindowOnDismissListener = (new PopupWindow.OnDismissListener() {
						@Override
						public void onDismiss() {
							// PopupWindow.OnDismissListener implementation
							OpenBookPopup.Action result = openBookPopup.getResult();
							if (result != null)
								switch (result) {
								case Read:
									openViewer(book, null);
									break;
								case MoveTo:
									performMoveTo(shelfView, position, openBookPopupInfo.view);
									break;

								case Delete:
									performDelete(shelfView, position);	
									break;
								case Share:
									performShare(openBookPopupInfo.view);	
									break;
								case History:
									performHistory(openBookPopupInfo.view);
									break;
								case Get:
									performGet(book);
									break;

								default:
									break;
								}
						}
					});
					// The popup instance is stored so this listener and handleMessage can read its
					// result and info later.
					openBookPopup = OpenBookPopup.show(openBookPopupInfo, view, popupWindowOnDismissListener);
				} else {					
					openCatalog(getActivity());					
				}
			}
		});
	}

	/**
	 * Asks the API for a one-time token using the stored user id and key, then builds a sync URL
	 * with it, reports stats and opens WebViewActivity with CATALOG_REQUEST_CODE, so MainActivity
	 * can recognise the result.
	 */
	public static void openCatalog(final Activity activity) {
		// perform implicit login and show webView
		ApiAgent.getOneTimeToken(
				UserAgent.user.user_id, 
				UserAgent.user.user_key, 
				new ApiAgent.ApiListener() {
					@Override
					public void onSuccess(HttpTask task, byte[] response, long startTime) {
						super.onSuccess(task, response, startTime);
						OneTimeLoginResponse otl = fromJson(response, OneTimeLoginResponse.class);
						String url = ApiAgent.getSyncWithToken(otl.token, UserAgent.user.user_id, UserAgent.user.user_key);
						Stats.reportView("Android: Download books");
						Stats.reportEvent("Library", "Open downloaded books", UserAgent.user.email, 1L);
						WebViewActivity.show(activity, url, MainActivity.CATALOG_REQUEST_CODE);
					}

					@Override
					public void onError(HttpTask outerTask,	ErrRec error, long startTime) {
						super.onError(outerTask, error, startTime);
						// The error toast is posted through runOnUiThread so it is shown on the UI
						// thread, whichever thread delivers the callback.
						activity.runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(activity, "Can't open catalog. Are you offline?", Toast.LENGTH_LONG).show();
							}
						});
					}
				});
	}




	/**
	 * Targets are the shelves that accept items, excluding the source (compared by reference),
	 * plus a trailing null for a new shelf. Example: with shelves A (the source), B, and C (which
	 * accepts nothing), the list is [B, null]. Picking 0 moves the book to the front of B, and
	 * picking 1 prompts for a new shelf.
	 */
	private void performMoveTo(final NewShelfView shelfView, final int position, final View anchor) {
		final Shelf selfShelfInfo = shelfView.getShelfInfo();
		final List<Shelf> targetShelfInfos = new ArrayList<Shelf>(Model.API.getShelfCount());
		for (int i=0; i < Model.API.getShelfCount(); i++) {
			Shelf shelfInfo = Model.API.getShelf(i);
			if (shelfInfo.canAddItems() && shelfInfo != selfShelfInfo)
				targetShelfInfos.add(shelfInfo);
		}
		targetShelfInfos.add(null); // pseudo shelf for appending NEW shelf

		ListPopup.Info info = new ListPopup.Info("Select a shelf", targetShelfInfos, new Labeler() {
			@Override
			public void setLabel(int index, Object obj, TextView label) {
				Shelf shelfInfo = targetShelfInfos.get(index);
				label.setText(shelfInfo != null ? shelfInfo.name : "< NEW SHELF >");
			}

			@Override
			public void setIcon(int index, Object obj, ImageView icon) {}
		}, false, false);

		moveToPopup = ListPopup.show(info, anchor, new OnDismissListener() {
			@Override
			public void onDismiss() {
				int idx = moveToPopup.getResult();
				// A negative result means nothing was picked.
				if (idx >= 0) {
					// Only the last entry is the null sentinel, so an index at or past size - 1
					// means a new shelf.
					if (idx >= targetShelfInfos.size() - 1) // Append position => create new
						promptForNewShelf(shelfView, position);
					else {
						// Move book to another shelf
						NewShelfView targetShelfView = findShelfView(targetShelfInfos.get(idx));
						if (targetShelfView != null) {
							// The panel's scroll offset is saved and restored around the move, so
							// refreshing both shelves leaves the panel where it was.
							int panelScroll = panelScrollView.getRefreshableView().getScrollY();
							moveBook(shelfView, targetShelfView, position, 0, true);
							panelScrollView.getRefreshableView().setScrollY(panelScroll);
						}
					}
				}
			}
		});
	}

	private void performDelete(final NewShelfView shelfView, final int position) {
		removeBook(shelfView, position, true);
	}

	private void performShare(View anchor) {
		SharePopup.show(null, anchor, false, null);
	}

	private void performHistory(View anchor) {
		HistoryPopup.show(anchor);
	}

	private void performGet(Book book) {		
		Model.API.registerContentToUser(book, true);
	}


	//
	// Handling the dragndrop of books inside and between NewShelfViews
	// ------------------------------------------------------------------------------------------
	//
	private OnLongClickListener onItemLongClick = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View item) {
			// Obtain references to the source book's management stuff
			dragSourceImageView = (ImageView)item;
			dragSourceShelfView = (NewShelfView)dragSourceImageView.getTag();
			dragSourceImageBook = dragSourceShelfView.getItemInfo(dragSourceImageView);
			
			if (dragSourceImageBook != null) {
				// Prepare the shadow for dragging
				DragShadow dragShadow = new DragShadow(dragSourceImageView, getActivity());
	
				// Start the drag with no associated CLIP object !! This is because
				//   we'll be performing MOVE, NOT COPY
				if (dragSourceImageView.startDrag(null, dragShadow, null, 0)) {
					// Get the ACTUAL book view position
					dragSourcePosition = dragSourceShelfView.getBooksCarousel().getViewPosition(dragSourceImageView);
					// A gap replaces the dragged book only when its shelf allows removing items;
					// otherwise the book stays visible during the drag.
					dragSourceAdapter = dragSourceShelfView.getItemsAdapter();
					if (dragSourceShelfView.getShelfInfo().canRemoveItems()) // CAREFUL!
						dragSourceAdapter.hideAndInsertSpace(dragSourcePosition, dragSourceImageView.getWidth());
					
					item.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
					
					// Get current panelScrollView's absolute Y
					int []  loc = new int[2];
					// The panel's screen Y is stored for the auto-scroll checks during this drag.
					panelScrollView.getLocationOnScreen(loc);
					panelScrollViewY = loc[1];
				}
			}
			// Consuming the long press keeps it from also being treated as a click.
			return true;
		}
	};

	private OnDragListener onCarouselDrag = new OnDragListener() {
		@Override
		public boolean onDrag(View v, DragEvent event) {
			// As we set this listener for all the HorizontalListView's, passed view is
			//   obviously an HorizontalListView
			// Similarly, as we set the Tag for all HorizontalListView's to the corresponding
			//   NewShelfView, we can use this for accessing CARRIED shelf data
			HorizontalListView targetHlv = (HorizontalListView)v;
			// The carousel's adapter gives both the target Shelf and the insertion-gap state.
			final NewShelfView.ItemsAdapter targetAdapter = 
					(NewShelfView.ItemsAdapter)targetHlv.getAdapter();
			final Shelf targetShelfInfo = targetAdapter.getShelfInfo();
			switch (event.getAction()) {
			// Returning true registers this carousel for the rest of the drag's events.
			case DragEvent.ACTION_DRAG_STARTED:
				return true;
			case DragEvent.ACTION_DRAG_LOCATION:
				// Check for AutoScroll conditions. If no autoScroll performed, continue to
				//   perform 'insertion effect'
				if (autoScrollIfNeeded(targetHlv, (int)event.getY()))
					break;

				// On a carry position change insert/remove empty space 
				if (!(targetShelfInfo instanceof Shelf) 
						|| targetShelfInfo.canAddItems()) {
					// Compute insertion position
					int insPos = targetHlv.getItemIndexAtPosition((int)event.getX());
					// If the pointer is over no item, insPos is negative and no gap is inserted.
					int lastItemPos = targetAdapter.getCount() - 1;

					if (insPos >= 0) {
						// Limit the insertion position to the end of the shelf
						insPos = Math.max(Math.min(insPos, 
								lastItemPos + (targetAdapter.isSpaced() ? 0 : 1)), 
								0);
						// Clamped so the gap can sit one past the last book only when no gap
						// exists yet. With 4 books and no gap, insPos can reach 4 (append); once a
						// gap exists the count is 5 and the limit is 4. After that, a gap at or
						// before the first visible item scrolls the carousel 200 px left over 750
						// ms, and one near the last visible item scrolls it right.
						targetAdapter.insertSpace(insPos, dragSourceImageView.getWidth());
					}

					// Make provision for a possible automatic scroll based on drop position
					if (insPos <=  targetHlv.getFirstVisiblePosition() && insPos > 0)
						targetHlv.smoothScrollBy(-200, 750);
					else if (insPos >= targetHlv.getLastVisiblePosition() - 1 
							&& insPos < lastItemPos)
						targetHlv.smoothScrollBy(200, 750);
				}
					break;
			// Moves from the long-pressed source to the gap's position; moveBook checks the
			// indices and the target's permission. Both adapters then drop their gap and
			// hidden-item effects.
			case DragEvent.ACTION_DROP:
				// Move from source to destination and update GUI on both shelves
				moveBook((NewShelfView)dragSourceImageView.getTag(), (NewShelfView)targetHlv.getTag(), 
						dragSourcePosition, targetAdapter.getSpacePosition(), true);
				if (dragSourceAdapter != null) {
					dragSourceAdapter.cancelEffects();
					targetAdapter.cancelEffects();
				}
				// Returning true marks the drop as accepted, so DRAG_ENDED reports a successful
				// result.
				return true;
			case DragEvent.ACTION_DRAG_EXITED:
				// The gap is removed when the pointer leaves this carousel.
				targetAdapter.removeSpace();
				break;
			case DragEvent.ACTION_DRAG_ENDED:
				// Every registered carousel gets DRAG_ENDED. If no one accepted the drop, the
				// hidden source book and the gaps are restored.
				if (!event.getResult() && dragSourceAdapter != null) {
					dragSourceAdapter.cancelEffects();
					targetAdapter.cancelEffects();
				}
				break;
			
			default:
				break;
			}
			
			return false;
		}
	};
	
	View.OnDragListener onShelfDrag = new View.OnDragListener() {
		@Override
		public boolean onDrag(View v, DragEvent event) {
			switch (event.getAction()) {
			case DragEvent.ACTION_DRAG_LOCATION:
				// Passes the pointer's Y within this shelf to the panel auto-scroll check.
				autoScrollIfNeeded(v, (int)event.getY());
				break;
			default:
				break;
			}
			return false; // permit to propagate further IMPORTANT!
		}
	};
	
	private OnTouchListener onItemTouch = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Records where the finger went down so the drag shadow can keep that offset under the
			// finger.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				lastTouchX = event.getX();
				lastTouchY = event.getY();
			}
			// Returning false lets click and long click still reach the item.
			return false;
		}
	};

	/**
	 * Provide a drag shadow when a book is long clicked
	 */
	class DragShadow extends DragShadowBuilder {
		public DragShadow(View v, Context context) {
			super(v);
		}

		@Override
		public void onProvideShadowMetrics(Point shadowSize,Point shadowTouchPoint) {
			// The base class sets the shadow size from the view; only the touch point is then
			// replaced with the grab position.
			super.onProvideShadowMetrics(shadowSize, shadowTouchPoint);
			shadowTouchPoint.x = (int)lastTouchX;
			shadowTouchPoint.y = (int)lastTouchY;
		}
	}
	
	private boolean autoScrollIfNeeded(View view, int mouseLocalY) {
		final int scrollDelta = 35;
		boolean isScrollNeeded = false;
		
		int[] location = new int[2];
		// Converts the local Y into screen space and takes its fraction of the panel height.
		// Example: panel top 200, height 1000, pointer at screen 1150 gives 0.95, above 0.9, so
		// the panel scrolls down 35 px unless it is already at the bottom. A pointer at 250 gives
		// 0.05 and scrolls up unless scrollY is 0.
		view.getLocationOnScreen(location);
		int scrY = location[1] + mouseLocalY;
		float panelPct = (scrY - panelScrollViewY) * 1.0F / panelScrollView.getHeight();
		if (panelPct > 1.0F - AUTO_DRAG_ZONE) { // possible scroll down
			if (!(panelScrollView.getRefreshableView().getScrollY() + panelScrollView.getHeight() >= shelves_panel.getHeight())) {
				 panelScrollView.getRefreshableView().smoothScrollBy(0, scrollDelta);
				 isScrollNeeded = true;
			}
		} else if (panelPct < AUTO_DRAG_ZONE) { // possible scroll UP
			if (!(panelScrollView.getRefreshableView().getScrollY() == 0)) {
				panelScrollView.getRefreshableView().smoothScrollBy(0, -scrollDelta);
				isScrollNeeded = true;
			}
		}	
		// True only when a scroll was started; the carousel listener then skips its gap update for
		// that event.
		return isScrollNeeded;
	}
	
	private void moveBook(final NewShelfView fromShelf, final NewShelfView toShelf, 
			final int fromIdx, final int toIdx, final boolean refreshShelves) {

		Logger.v( TAG, String.format("Moving from '%s' (#%d) to '%s' (#%d)", fromShelf.getShelfTitleView().getText(),
				fromIdx,	toShelf.getShelfTitleView().getText(), toIdx));

		boolean erroneus = false;
		// The source index must be within [0, size), while the target may equal size to allow
		// appending.
		if (!(fromIdx >= 0 && fromIdx < fromShelf.getItems().size())
				|| !(toIdx >= 0 && toIdx <= toShelf.getItems().size()))
			erroneus = true;

		// On refusal, only the source is refreshed, so the gap left by the hidden book closes.
		if (erroneus || !toShelf.getShelfInfo().canAddItems()) {
			Toast.makeText(getActivity(), "This move is not allowed", Toast.LENGTH_SHORT).show();
			Logger.e( TAG, "moveBook() not allowed");
			// Refresh source shelf to remove the empty spot
			fromShelf.notifyShelfInfoChanged();
		} else {
			// Commit the move in the Storage layer
			Model.API.moveOrCopyItem(fromShelf.getShelfInfo(), fromIdx, 
					toShelf.getShelfInfo(), toIdx);

			// Switch images in UIItem's'
			IContentRenderer fromItem = fromShelf.getItems().get(fromIdx); 
			// Example: index 2 of a 3-book shelf goes to index 0 of the target. It is removed from
			// the source list and inserted at the head of the target list.
			fromShelf.getItems().remove(fromIdx);
			toShelf.getItems().add(toIdx, fromItem);
			if (refreshShelves) {
				fromShelf.notifyShelfInfoChanged();
				toShelf.notifyShelfInfoChanged();
			}
		}
	}
	
	private void removeBook(final NewShelfView shelf, final int position, final boolean refreshShelf) {
		// The view list is changed only if the model accepted the removal, so the two stay in
		// step.
		if (Model.API.removeShelfItem(shelf.getShelfInfo(), position)) {
			shelf.getItems().remove(position);
			if (refreshShelf)
				shelf.notifyShelfInfoChanged();
		} else
			Toast.makeText(getActivity(), "This delete is not allowed", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Special 'shelf-like' behaviour for DROPPINGS BOOKS
	 */
	private void addDropZoneShelfView() {
		// Set 'special' layout and initial text
		dropZone = new NewShelfView(getActivity());
		// Configured as a shelf-like target with no Shelf, which findShelfViewIndex and
		// reinflateShelves' counts depend on.
		dropZone.setTitleAndDescription(getString(R.string.shelves_dropzone_title), getString(R.string.shelves_dropzone_text));
		dropZone.setDropZoneLayout();
		dropZone.setBackgroundResource(R.drawable.shelf_background_dropzone_normal);
		// Automatic background switching is turned off so onDropZoneDrag can swap the normal and
		// drop backgrounds itself.
		dropZone.setAutoBackground(false);

		// Set main data to null
		dropZone.setShelfInfo(null);
		dropZone.setInterceptTouchEvents(true);

		// A tap creates an empty shelf without moving any book.
		dropZone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				promptForNewShelf();
			}
		});
		
		dropZone.setOnDragListener(onDropZoneDrag);
		
		shelves_panel.addView(dropZone);
	}


	/**
	 * Shows an empty properties popup anchored on the drop zone. On OK it creates the shelf,
	 * inserts its view before the drop zone (index 3 when 3 shelves and the drop zone fill the
	 * panel), and, if a source shelf was given, moves that book to index 0 of the new shelf.
	 */
	private void promptForNewShelf(final NewShelfView ShelfToMoveBookFrom, final int positionToMoveBookFrom) {
		info = new ShelfPropertiesPopup.Info();
		newShelfPopup = ShelfPropertiesPopup.show(info, dropZone, new OnDismissListener() {
			@Override
			public void onDismiss() {
				if (newShelfPopup.getResult() == Action.OK) {
					// Create new shelf
					Shelf newShelf = Model.API.createShelf(info.shelfName, info.shelfDescription, info.shelfColor);
					NewShelfView newShelfView = addShelfView(newShelf, shelves_panel.getChildCount() - 1); // BEFORE dropZone
					if (ShelfToMoveBookFrom != null)
						moveBook(ShelfToMoveBookFrom, newShelfView, positionToMoveBookFrom, 0, true);
				}
			}
		});		
	}
	
	private void promptForNewShelf() {
		// A null source and -1 mean no book is moved.
		promptForNewShelf(null, -1);
	}

	private View.OnDragListener onDropZoneDrag = new View.OnDragListener() {

		@Override
		public boolean onDrag(View v, DragEvent event) {
			// Only DRAG_STARTED returns true, which registers the drop zone for this drag. DROP
			// returns false, so the carousels undo their effects at DRAG_ENDED, and the actual
			// move waits for the new-shelf popup's OK.
			boolean isHandled = false;
			switch (event.getAction()) {
			case DragEvent.ACTION_DRAG_STARTED:
				isHandled = true;
				break;
			case DragEvent.ACTION_DRAG_ENDED:
				dropZone.setBackgroundResource(R.drawable.shelf_background_dropzone_normal);
				break;
			case DragEvent.ACTION_DRAG_ENTERED:
				dropZone.setBackgroundResource(R.drawable.shelf_background_dropzone_drop);
				break;
			case DragEvent.ACTION_DRAG_EXITED:
				dropZone.setBackgroundResource(R.drawable.shelf_background_dropzone_normal);
				break;
			case DragEvent.ACTION_DRAG_LOCATION:
				autoScrollIfNeeded(v, (int)event.getY());
				break;
			case DragEvent.ACTION_DROP:
				promptForNewShelf(dragSourceShelfView, dragSourcePosition);
				break;

			default:
				break;
			}
			
			return isHandled;
		}
	};

	//
	// IMessagable override
	// ----------------------
	
	@Override
	public void handleMessage(TbxMessage msg, Object msgData) {
		boolean shelfSupplied = true;
		
		 // Library-level messages resync the panel when it is visible; otherwise the Shelves
		 // fragment is flagged through setForUpdate. Messages not listed here are ignored.
		 switch (msg) {
		
		 case LibraryLoaded:
		 case RefreshUserLibrary:
				Logger.i( TAG, "handlerMessage(" + msg.name() + ") consumed");
				if (isVisible()) {
					reinflateShelves();
					panelScrollView.onRefreshComplete();
				} else {
					setForUpdate(MainActivity.FragmentInfo.Shelves);
				}
				break;
				
		 case RefreshContent:
			 Logger.i( TAG, "handlerMessage(" + msg.name() + ") consumed - title='" + ((Book) msgData).title + "'");
		     if (isVisible()) {
		    	 // msgData is treated as a Book: the carousels showing it are redrawn, then the
		    	 // panel is resynced.
		    	 Long contentID = ((Book)msgData).book_id;
				 refreshBook(contentID);
				 reinflateShelves();
				 panelScrollView.onRefreshComplete();
		     } else
				 setForUpdate(MainActivity.FragmentInfo.Shelves);	    			    
		     break;
		 case RefreshShelfContent:
			Logger.i( TAG, "handlerMessage(" + msg.name() + ") consumed");
			// Anything that is not a Shelf, null included, refreshes every shelf view instead of
			// one.
			if (msgData==null || !(msgData instanceof Shelf))
				shelfSupplied = false;

			if (shelfSupplied) {
				NewShelfView shelfView = findShelfView((Shelf)msgData);
				if (shelfView != null)
					shelfView.notifyShelfInfoChanged();
			} else {
				for (int i=0; i < shelves_panel.getChildCount(); i++) {
					View child = shelves_panel.getChildAt(i);
					if (child instanceof  NewShelfView)
						((NewShelfView)child).notifyShelfInfoChanged();
				}
			}
			break;
		 case DownloadContentEnded:
			 // Acts only while the book popup is showing the book whose download just ended.
			 if (openBookPopup != null && openBookPopup.isVisible() && 
					 openBookPopup.getInfo().book.book_id == ((Book) msgData).book_id) {				
				 Logger.i( TAG, "Refresh popup on end of download. handlerMessage(" + msg.name() + ") consumed - title='" + ((Book) msgData).title + "'");
					OpenBookPopup.Info info = openBookPopup.getInfo();
					
					// The popup's flags are updated so the refreshed popup offers the downloaded
					// content.
					info.showDeleteButton = true;
					info.showReadButton = true;
					info.showDeleteButton = true;

					// The old popup is closed and a new one is shown with the same info, anchor
					// and dismiss listener.
					openBookPopup.dismiss();
					openBookPopup = OpenBookPopup.show(info, info.view, popupWindowOnDismissListener);
			}
			 
		 }
	}


	/**
	 * Redraws only the carousels whose adapters render the given content id, skipping panel
	 * children that are not shelf views.
	 */
	private void refreshBook(Long contentID) {
		for (int i=0; i < shelves_panel.getChildCount(); i++) {
			View child = shelves_panel.getChildAt(i);
			if (!(child instanceof  NewShelfView)) {
				continue;
			}
			final NewShelfView shelfView = (NewShelfView)child; 
			if (shelfView.isContentIdRendered(contentID))
				shelfView.getItemsAdapter().notifyDataSetChanged();
		}

	}

	
}
