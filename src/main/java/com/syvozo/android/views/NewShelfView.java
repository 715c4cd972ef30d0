/*
 * Displays one shelf as a panel with a title, a description, a menu button and a horizontally
 * scrolling row of book views. setShelfInfo stores a Shelf and calls notifyShelfInfoChanged. That
 * method re-reads the shelf from Model.API, picks the backgrounds, rebuilds the renderer list and
 * the set of rendered book ids, then refreshes the inner ItemsAdapter. The adapter turns those
 * renderers into carousel views, and callers can make it open a blank spacer or hide one position.
 * Touch, click and long-click events on items go through fixed internal listeners to whichever
 * outer listeners were set last, so those may be set before or after the shelf.
 */
package com.syvozo.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvozo.R;
import com.syvozo.android.FontsOverride;
import com.syvozo.android.model.Model;
import com.syvozo.android.utils.Logger;
import com.syvozo.api.Book;
import com.syvozo.api.Shelf;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class NewShelfView extends LinearLayout {
	private static final String TAG = "->ShelfView";

	private Shelf shelfInfo;
	/**
	 * notifyShelfInfoChanged replaces this list as a whole rather than editing it. The adapter
	 * reads it on every getCount and getView call.
	 */
	private List<IContentRenderer> renderers = new ArrayList<IContentRenderer>();
	/**
	 * Holds the book ids of the current BookRenderers. The AddBooksRenderer adds no id, so an
	 * empty shelf leaves this set empty.
	 */
	private Set<Long> rendererIDs = new TreeSet<Long>();
	/**
	 * When true, onInterceptTouchEvent claims every touch, so no event reaches the carousel or the
	 * buttons.
	 */
	private boolean interceptTouchEvents;
	/**
	 * When false, notifyShelfInfoChanged builds no renderers and does not apply the empty-shelf
	 * tile.
	 */
	private boolean renderContentItems = true;
	/**
	 * When true, the panel background follows the shelf type. The choice is only made for shelves
	 * that are not shown as empty.
	 */
	private boolean autoBackground;

	private ItemsAdapter itemsAdapter;
	private HorizontalListView booksCarousel; // TODO separate class
	private TextView shelfTitleView;
	private TextView shelfDescriptionView;
	private ImageButton menuButtonView;
	private BitmapDrawable emptyShelfDrawable;
	/**
	 * These bitmaps are drawn over the panel's edges in dispatchDraw. Null means no shadow on that
	 * side.
	 */
	private Bitmap leftEdge = null, rightEdge = null;
	private AdapterView.OnItemClickListener onItemClickListener;
	private View.OnLongClickListener onItemLongClickListener;
	private View.OnTouchListener onItemTouchListener;
	/**
	 * This listener is registered once on the carousel and reads onItemTouchListener on each
	 * event. The outer listener can therefore be replaced or be null at any time.
	 */
	private HorizontalListView.OnItemTouchListener onItemTouch = new HorizontalListView.OnItemTouchListener() {
		@Override
		public void onItemTouch(View v, MotionEvent ev) {
			if (onItemTouchListener != null) {
				onItemTouchListener.onTouch(v, ev);
			}
		}
	};
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (onItemClickListener != null) {
				onItemClickListener.onItemClick(parent, view, position, id);
			}
		}
	};
	/**
	 * Passes only the item view on to a View.OnLongClickListener. It returns false, so the long
	 * click is never reported as consumed.
	 */
	private AdapterView.OnItemLongClickListener onItemLongClick = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			if (onItemLongClickListener != null) {
				onItemLongClickListener.onLongClick(view);
			}
			return false;
		}
	};

	public enum TextLayout {
		LogoOnly,
		CarouselTextOnly,
		Both,
		None;
	}

	/**
	 * Sets the header text directly and leaves shelfInfo unchanged. The next
	 * notifyShelfInfoChanged overwrites it with the shelf's own name and description.
	 */
	public void setTitleAndDescription(String name, String description) {
		shelfTitleView.setText(name);
		shelfTitleView.setTypeface(FontsOverride.appTypeface);
		shelfDescriptionView.setText(description);
		shelfDescriptionView.setTypeface(FontsOverride.appTypeface);
	}

	public NewShelfView(Context context) {
		super(context);
		newInitialize();
	}

	/**
	 * Inflates R.layout.shelf into this view with attachToRoot true, so the findViewById calls
	 * below find that layout's children. The carousel is built in code and appended to
	 * shelf_container.
	 */
	private void newInitialize() {

		Context context = getContext();

		((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.shelf, this, true);

		shelfTitleView = (TextView) findViewById(R.id.shelf_title);
		shelfTitleView.setTypeface(FontsOverride.appTypeface, Typeface.BOLD);
		menuButtonView = (ImageButton) findViewById(R.id.menu_button);
		shelfDescriptionView = (TextView) findViewById(R.id.shelf_description);

		//How to render books
		booksCarousel = new HorizontalListView(context);
		// The adapter is kept in itemsAdapter so that notifyShelfInfoChanged and outside callers
		// can refresh it or add effects.
		booksCarousel.setAdapter(itemsAdapter = new ItemsAdapter());
		booksCarousel.setOnItemTouchListener(onItemTouch);
		booksCarousel.setOnItemClickListener(onItemClick);
		booksCarousel.setOnItemLongClickListener(onItemLongClick);
		// Tag the carousel with its shelf view
		booksCarousel.setTag(this);
		LinearLayout container = (LinearLayout) findViewById(R.id.shelf_container);
		container.addView(booksCarousel, new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// This is the starting background, which autoBackground may later replace.
		setBackgroundResource(R.drawable.shelf_background_regular);
	}

	public boolean isAutoBackground() {
		return autoBackground;
	}

	public void setAutoBackground(boolean autoBackground) {
		this.autoBackground = autoBackground;
	}

	public void notifyShelfInfoChanged() {

		// The menu button is hidden for My Books and Suggestions shelves. Nothing here makes it
		// visible again, so a reused view keeps it hidden.
		if (shelfInfo != null) {
			//hide stuff
			if (shelfInfo.isMyBooksShelf() || shelfInfo.isSuggestionsShelf()) {
				// Hide menu button from 'My Books' and Suggestions
				menuButtonView.setVisibility(View.INVISIBLE);
			}
		}
		if (shelfInfo != null) {

			// The test is true for any non-null shelfInfo. The view always swaps in the model's
			// copy with the same shelf_id, so callers may pass a partial Shelf.
			if (shelfInfo instanceof Shelf) {		
				shelfInfo = Model.API.getShelf(shelfInfo.shelf_id);
			}
			// If the model has no shelf for that id, this returns before the swap below. The old
			// renderers and header stay on screen, and shelfInfo stays null, so later calls do
			// nothing.
			if (shelfInfo == null) {
				Logger.e(TAG,"unhandled situation: shelfInfo changed into null");
				return;
			}
			// An empty shelf tiles the empty_book2 bitmap horizontally behind the carousel. The
			// drawable is decoded once and then reused from emptyShelfDrawable.
			if (shelfInfo.shelf_to_book.size() == 0 && renderContentItems) {
				if (emptyShelfDrawable == null) {
					emptyShelfDrawable = new BitmapDrawable(
							getResources(), BitmapFactory.decodeResource(
									getResources(), R.drawable.empty_book2));
					emptyShelfDrawable.setTileModeX(Shader.TileMode.REPEAT);
				}
				booksCarousel.setBackgroundDrawable(emptyShelfDrawable);
			} else {
				booksCarousel.setBackgroundDrawable(null);
				// Empty shelves skip this branch and keep the panel's current background.
				if (autoBackground) {
					//check shelf type to decide which background
					if (shelfInfo instanceof Shelf&& shelfInfo.isSuggestionsShelf()){
						//suggestions
						setBackgroundResource(R.drawable.shelf_background_suggestions);
					}
					else if (shelfInfo instanceof Shelf&& shelfInfo.isExternalShelf()){
						//external
						setBackgroundResource(R.drawable.shelf_background_external);
					}
					else {
						setBackgroundResource(R.drawable.shelf_background_regular);
						//regular
					}
				}
			}
			shelfTitleView.setText(shelfInfo.name);
			shelfDescriptionView.setText(shelfInfo.shelf_description);
			// The new lists are built in separate collections and swapped in just before
			// notifyDataSetChanged, so the adapter never reads a half-built list.
			ArrayList<IContentRenderer> tmpRenderers = new ArrayList<IContentRenderer>();
			TreeSet<Long> tmpRendererIDs = new TreeSet<Long>();

			// TODO push some of this to the model?
			if (renderContentItems) {

				// Add the 'Add more files' renderer
				if (shelfInfo.isMyBooksShelf() || shelfInfo.shelf_type.intValue() == Shelf.ShelfType.ShelfTypeRecentlyOpened.getType() ) {
					// A My Books or Recently Opened shelf with no books gets a single
					// AddBooksRenderer entry. renderers then has size 1 and rendererIDs stays
					// empty.
					if (shelfInfo.shelf_to_book.size() == 0) {

						IContentRenderer renderer = new AddBooksRenderer();
						tmpRenderers.add(renderer);
					}
				}
				// Add items renderers

				for (int j = 0; j < shelfInfo.shelf_to_book.size(); j++) {

					Book itemInfo = shelfInfo.shelf_to_book.get(j);
					IContentRenderer renderer = new BookRenderer(getContext(),
							itemInfo, true);
					tmpRenderers.add(renderer);
					// A duplicate book id is stored only once in the set, but each book still gets
					// its own renderer and carousel slot.
					tmpRendererIDs.add(renderer.getContent().book_id);

				}
			}
			renderers = tmpRenderers;
			rendererIDs = tmpRendererIDs;
			itemsAdapter.notifyDataSetChanged();

		}
	}

	/**
	 * Each call decodes the bitmaps again. Passing false drops the bitmap for that side.
	 */
	public void setEdgeShadowEffect(boolean left, boolean right) {
		leftEdge = left ? BitmapFactory.decodeResource(getContext()
				.getResources(), R.drawable.shelf_edge_shadow_l) : null;
		rightEdge = right ? BitmapFactory.decodeResource(getContext()
				.getResources(), R.drawable.shelf_edge_shadow_r) : null;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The shadows are drawn after the children so that they lie on top of the carousel. Each
		// is stretched to the full canvas height at its own width. For example, a 480-wide canvas
		// and a 20-wide right shadow give the rect 460..480.
		super.dispatchDraw(canvas);

		// draw the horizontal shadows, if any
		if (leftEdge != null) {
			Rect src = new Rect(0, 0, leftEdge.getWidth(), canvas.getHeight());
			canvas.drawBitmap(leftEdge, null, src, null);
		}
		if (rightEdge != null) {
			Rect src = new Rect(canvas.getWidth() - rightEdge.getWidth(), 0,
					canvas.getWidth(), canvas.getHeight());
			canvas.drawBitmap(rightEdge, null, src, null);
		}

	}

	public List<IContentRenderer> getItems() {
		return renderers;
	}

	public HorizontalListView getBooksCarousel() {
		return booksCarousel; // TODO more generic
	}

	public ItemsAdapter getItemsAdapter() {
		return itemsAdapter;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return interceptTouchEvents;
	}

	public boolean isInterceptTouchEvents() {
		return interceptTouchEvents;
	}

	public void setInterceptTouchEvents(boolean value) {
		this.interceptTouchEvents = value;
	}

	// TODO check if needed here
	public Shelf getShelfInfo() {
		return shelfInfo;
	}

	public void setShelfInfo(Shelf value) {
		shelfInfo = value;
		notifyShelfInfoChanged();
	}

	/**
	 * Finds the book info by its image view.
	 * 
	 * @param image
	 * @return book info or null if image is not found, i.e. not a book image
	 */
	public Book getItemInfo(ImageView image) {

		// Matches each renderer's image view by reference and stops at the first match.
		Book info = null;
		for (IContentRenderer r : renderers) {
			if (r.getImageView() == image) {
				info = r.getContent();
				break;
			}
		}
		return info;
	}

	/**
	 * Returns true if itemId is currently rendered by this shelf.
	 * @param itemId
	 * @return
	 */
	public boolean isContentIdRendered(Long itemId) {
		// Reflects only the last notifyShelfInfoChanged, so books added to the model since then
		// report false.
		return rendererIDs.contains(itemId);
	}

	public void setOnItemTouchListener(View.OnTouchListener listener) {
		onItemTouchListener = listener;
	}

	/**
	 * Set view (i.e. book) click listener.
	 * 
	 * @param listener
	 */
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		onItemClickListener = listener;
	}

	/**
	 * Set a long click listener for a book in the shelf.
	 * 
	 * @param listener
	 */
	public void setOnItemLongClickListener(View.OnLongClickListener listener) {
		onItemLongClickListener = listener;
	}

	public TextView getShelfTitleView() {
		return shelfTitleView;
	}

	/**
	 * Maps carousel positions onto renderers, adding one spacer view at emptyPosIdx and skipping
	 * one renderer at hiddenPosIdx. Integer.MAX_VALUE in either index means that effect is off.
	 */
	public class ItemsAdapter extends BaseAdapter {

		private int hiddenPosIdx = Integer.MAX_VALUE;
		private int emptyPosIdx = Integer.MAX_VALUE;
		private ImageView emptyView;

		@Override
		public int getCount() {

			// For example, 5 renderers with both a spacer and a hidden item give 5 + 1 - 1 = 5
			// positions.
			return renderers.size()
					+ (emptyPosIdx != Integer.MAX_VALUE ? 1 : 0)
					- (hiddenPosIdx != Integer.MAX_VALUE ? 1 : 0);
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return -1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view;
			// A position above the spacer is shifted down first, then shifted up past the hidden
			// index. For example, after hideAndInsertSpace(2, w), position 2 shows the spacer and
			// position 3 shows renderer 3, so renderer 2 is replaced in place.
			if (position == emptyPosIdx) {
				view = emptyView;
			} else {
				if (position > emptyPosIdx) {
					position--;
				}
				if (position >= hiddenPosIdx) {
					position++;
				}
				// A position out of range is logged and falls back to emptyView, which is null
				// when no spacer exists.
				if (position < renderers.size()) {
					IContentRenderer renderer = renderers.get(position);
					view = renderer.render(convertView,
							parent);
						view.setTag(NewShelfView.this);
				} else {
					view = emptyView;
					Logger.e(TAG,
							"CRITICAL problem in ShefView.getView - index out of bound. index is "
									+ position + " renderers size is "
									+ renderers.size() + " emptyPosIdx = "
									+ emptyPosIdx + " hiddenPosIdx = "
									+ hiddenPosIdx);
				}
			}
			return view;
		}

		public Shelf getShelfInfo() {
			return shelfInfo;
		}

		public int getSpacePosition() {
			return emptyPosIdx;
		}

		public boolean isSpaced() {
			return (emptyPosIdx != Integer.MAX_VALUE);
		}

		/**
		 * Hides the item at position and shows a spacer of width pixels in its place.
		 */
		public void hideAndInsertSpace(int position, int width) {
			hiddenPosIdx = position;
			insertSpace(position, width);
		}

		/**
		 * An existing spacer is reused, so width only takes effect when the spacer is first
		 * created. Asking for the current position does nothing and skips the refresh.
		 */
		public void insertSpace(int position, int width) {
			if (emptyPosIdx != position) {
				if (emptyPosIdx == Integer.MAX_VALUE) { // create new empty
														// (off-screen) view
					emptyView = new ImageView(NewShelfView.this.getContext());
					// The spacer's width comes from a width-by-1 ALPHA_8 bitmap.
					emptyView.setImageBitmap(Bitmap.createBitmap(width, 1,
							Bitmap.Config.ALPHA_8));
				}
				emptyPosIdx = position;
				notifyDataSetChanged();
			}
		}

		/**
		 * hiddenPosIdx is left set, so a hidden item stays hidden and getCount stays one below the
		 * number of renderers.
		 */
		public void removeSpace() {
			emptyPosIdx = Integer.MAX_VALUE;
			emptyView = null;
			notifyDataSetChanged();
		}

		public void cancelEffects() {
			hiddenPosIdx = Integer.MAX_VALUE;
			emptyPosIdx = Integer.MAX_VALUE;
			emptyView = null;
			notifyDataSetChanged();
		}
	}
	public void setOnMenuClick(OnClickListener c) {
		menuButtonView.setOnClickListener(c);
	}

	private void setMenuButtonIcon(int drawableId ) {
		menuButtonView.setBackgroundResource(drawableId);
	}


	/**
	 * Turns the shelf into a drop zone with a fixed height from dropzone_height, a description of
	 * up to two centred lines with new margins, and the ic_action_new menu icon. The cast requires
	 * the description's parent in R.layout.shelf to be a RelativeLayout.
	 */
	public void setDropZoneLayout() {
		this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,getContext().getResources().getDimensionPixelSize(R.dimen.dropzone_height) ));
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)shelfDescriptionView.getLayoutParams();
		shelfDescriptionView.setMaxLines(2);
		shelfDescriptionView.setSingleLine(false);		
		shelfDescriptionView.setEllipsize(null);
		shelfDescriptionView.setGravity(Gravity.CENTER_HORIZONTAL);
		params.setMargins(getContext().getResources().getDimensionPixelSize(R.dimen.dropzone_description_left_margin), getContext().getResources().getDimensionPixelSize(R.dimen.dropzone_description_top_margin), getContext().getResources().getDimensionPixelSize(R.dimen.dropzone_description_right_margin), 0);
		shelfDescriptionView.setLayoutParams(params);
		setMenuButtonIcon(R.drawable.ic_action_new);
		shelfDescriptionView.setVisibility(View.VISIBLE);

	}
}
