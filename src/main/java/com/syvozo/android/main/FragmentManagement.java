package com.syvozo.android.main;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.syvozo.R;
import com.syvozo.android.TbxMessage;
import com.syvozo.android.model.Model;
import com.syvozo.android.utils.Logger;
import com.syvozo.android.views.ShelfView;
import com.syvozo.android.views.popup.ShelfPropertiesPopup;
import com.syvozo.api.Shelf;

import java.util.ArrayList;

/**
 * Fragment that displays lists of shelves
 */
public class FragmentManagement extends MasterFragment {
	/**
	 * Keys under which the scroll position is saved to the state bundle and read back from the
	 * fragment arguments.
	 */
	private static final String TAG = "->FragmentManagement";
	private static final String PARAM_TOP_ITEM_INDEX = "Management_TopItemIndex";
	private static final String PARAM_TOP_ITEM_SCROLL = "Management_TopItemScroll";

	private ListView shelvesListView;
	private ListViewAdapter rowsAdapter;

	// Loacations of last touch position on the current ShelfView to provide
	// drag-shadow starting point.
	private float lastTouchX;
	private float lastTouchY;

	private ShelfPropertiesPopup editShelfPopup;
	private ShelfPropertiesPopup shareShelfPopup;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		setContentView(R.layout.management);

		shelvesListView = (ListView) findViewById(R.id.shelvesList);
		shelvesListView.setAdapter(rowsAdapter = new ListViewAdapter());
		shelvesListView.setOnDragListener(onDrag);
		applySavedState(savedInstanceState);
		return getContentView();
	}

	@Override
	protected void onShow(boolean previouslyHidden) {
		setActionBarTitle("Shelves Management");
		super.onShow(previouslyHidden);
	}

	/**
	 * Saves last shown item index and scroll position into the bundle.
	 * 
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The last two arguments to ListView.setSelectionFromTop()
		int firstVisiblePosition = shelvesListView.getFirstVisiblePosition();
		View c = shelvesListView.getChildAt(0);
		int  top = (c == null) ? 0 : c.getTop();

		outState.putInt(PARAM_TOP_ITEM_INDEX, firstVisiblePosition);
		outState.putInt(PARAM_TOP_ITEM_SCROLL, top);
		
		super.onSaveInstanceState(outState);
	}

	/**
	 * Applies the saved state 
	 */
	private void applySavedState(Bundle savedState) {

		if (savedState == null) {
		    savedState = getArguments();
		}

		if (savedState != null) 
		{
			// restore the last scroll position
			final int visibleItemIndex = savedState.getInt(PARAM_TOP_ITEM_INDEX);
			final int topItemScroll = savedState.getInt(PARAM_TOP_ITEM_SCROLL);

			// note: applied with a 100 msec delay.
			shelvesListView.postDelayed(	        
					new Runnable() {			 
						public void run() {
					    	shelvesListView.setSelectionFromTop(visibleItemIndex, topItemScroll);		 
						}
					}, 100);	 
		}
	}

	@Override
	public void handleMessage(TbxMessage msg, Object msgData) {

		switch (msg) {
			case RefreshShelfContent:
				Logger.e(TAG, "handlerMessage(" + msg.name()+ ") consumed - dispatched as RefreshUserLibrary");
				// note: continue without a break.				
			case RefreshUserLibrary:
				Logger.e(TAG, "handlerMessage(" + msg.name()+ ") consumed");
				if (!isVisible()) {
					setForUpdate(MainActivity.FragmentInfo.Shelves);
				} else {
					// note: refresh after the list view's pending work is done.
					shelvesListView.post(new Runnable() {
						public void run() {
							rowsAdapter.myNotifyDataSetChanged();						
						}
					});
				}
				break;
		}
	}

	private class ListViewAdapter extends BaseAdapter {

		private LayoutInflater inflater = getActivity().getLayoutInflater();

		// Provide quick access to cached views by shelf index.
		private ArrayList<View > rowsCache = new ArrayList<View>();

		// Cached instance of an empty view used as place-holder affected by drags. 
		private View emptyView;
		/**
		 * Integer.MAX_VALUE in both indexes means no drag is in progress, so getView maps
		 * positions one to one.
		 */
		private int hiddenRowIdx = Integer.MAX_VALUE;
		private int emptyPosIdx = Integer.MAX_VALUE;

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return -1;
		}

		public int getCount() {    	
			return Model.API.getShelfCount(); 
		}

		public int positionOfRow(View row) {
			return rowsCache.indexOf(row);
		}

		public View getView(int position, View row, ViewGroup parent) {
			View view;
			ShelfView shelfView;
			ImageView xBtn;
			Button editBtn, shareBtn;
			Shelf info;
			boolean isNewRow;

			// While a drag is active, one shelf row is left out and the empty placeholder takes
			// its slot, so getCount() still equals the shelf count. Example: hiddenRowIdx 2,
			// emptyPosIdx 5 gives positions 0,1,2,3,4,5,6 showing shelves 0,1,3,4,5,placeholder,6.
			if (position == emptyPosIdx) {
				return emptyView;
			}

			// When managing user drags, take into account we've hidden one shelf
			// and may have inserted an empty view placeholder. 
			if (position > emptyPosIdx) {
				--position;
			}

			if (position >= hiddenRowIdx) {
				++position;
			}

			// make sure we have an expandable views collection
			while (position >= rowsCache.size()) {
				rowsCache.add(null);        	
			}

			// The recycled row argument is ignored. Each shelf keeps its own view so that
			// positionOfRow() and remove() can map a view back to its shelf index.
			view = rowsCache.get(position);
			isNewRow = (view == null);

			if (isNewRow) {
				view = inflater.inflate(R.layout.shelf_mgmt_item, null);
				rowsCache.set(position, view);
			}

			shelfView = (ShelfView)view.findViewById(R.id.shelfView);
			xBtn = (ImageView)view.findViewById(R.id.mgmtXBtn);
			editBtn = (Button)view.findViewById(R.id.mgmtEditBtn);
			shareBtn = (Button)view.findViewById(R.id.mgmtShareBtn);

			info = Model.API.getShelf(position);

			if (isNewRow) {
				// Tag chain: the shelf view and the buttons point to the row, and the row points
				// to its Shelf. Click and drag handlers rely on this.
				shelfView.setTag(view);
				shelfView.setShelfLayout(ShelfView.TextLayout.CarouselTextOnly, false);
				shelfView.setEdgeShadowEffect(false, true);
				shelfView.setInterceptTouchEvents(true);

				// setup delete button event handlers
				xBtn.setTag(view);
				xBtn.setOnClickListener(onXBtnClick);

				// setup edit button event handlers
				editBtn.setTag(view);
				editBtn.setOnClickListener(onEditBtnClick);

				// setup share button event handlers
				shareBtn.setTag(view);
				shareBtn.setOnClickListener(onShareBtnClick);
			}
			// Keep the row's shelf metadata current.
			view.setTag(info);

			shelfView.setShelfInfo(info);

			// Can the shelf be rearranged (position changed)?
			if (info.isMovable()) {
				shelfView.setOnTouchListener(onShelfViewTouch);
				shelfView.setOnLongClickListener(onShelfViewLongClick);
			} else {
				// Do not allow rearranging
				shelfView.setOnTouchListener(null);
				shelfView.setOnLongClickListener(null);
			}

			xBtn.setVisibility(info.isRemovable() ? View.VISIBLE : View.INVISIBLE);
			editBtn.setVisibility(info.isEditable() ? View.VISIBLE : View.GONE);
			shareBtn.setVisibility(info.isShareable() ? View.VISIBLE : View.GONE);

			return view;
		}

		private void myNotifyDataSetChanged() 
		{
			// Refresh the list by re-setting its adapter, keeping the scroll position.

			// remember scroll position
	    	int firstVisiblePosition = shelvesListView.getFirstVisiblePosition();
			View c = shelvesListView.getChildAt(0);
			int  top = (c == null) ? 0 : c.getTop();

			// rebuild the rows
			shelvesListView.setAdapter(shelvesListView.getAdapter());

			// restore scroll position
			shelvesListView.setSelectionFromTop(firstVisiblePosition, top);
		}

		/**
		 * Prepares the list so that the specified position is empty and ready 
		 * for a drop event.  
		 * 
		 * @param idx position of row where the view is to be inserted
		 * @param height the height of the inserted row
		 */
		public void setInsertPosition(int idx, int height) {
			// Only the first call of a drag (emptyPosIdx still unset) sizes the placeholder and
			// records the dragged row. Later calls only move the placeholder, so their height
			// argument is ignored.
			if (emptyPosIdx != idx) {
				if (emptyPosIdx == Integer.MAX_VALUE) {
					if (emptyView == null) {
						emptyView = new View(getActivity());
					}
					emptyView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
					// The placeholder starts in the dragged row's own slot, so the list looks
					// unchanged when the drag begins.
					hiddenRowIdx = idx;
				}
				emptyPosIdx = idx;
				myNotifyDataSetChanged();
			}
		}

		/**
		 * Prepares the list so that the space created for row insertion is no
		 * longer available. 
		 * 	
		 * @param commitMove whether to commit the move of the hidden row
		 */
		public void hideInsertPosition(boolean commitMove) {

			boolean didMove = false;

			// Commit the move of shelf and book reflected on user interface by
			// the list only.
			if ((hiddenRowIdx != emptyPosIdx) & commitMove) {
				assert(rowsCache.size() == Model.API.getShelfCount());
				assert( (hiddenRowIdx < rowsCache.size()) && (emptyPosIdx < rowsCache.size()));
							
				// The cache is reordered only when the model accepts the move, so view indexes
				// keep matching shelf indexes.
				if (!Model.API.moveShelf(hiddenRowIdx, emptyPosIdx)) {
					Toast.makeText(getActivity(), "This move is not allowed", Toast.LENGTH_SHORT).show();
				} else {					
					rowsCache.add(emptyPosIdx, rowsCache.remove(hiddenRowIdx));
					didMove = true;				
				}
			}

			// The drag state is cleared whether or not the move was committed or allowed.
			hiddenRowIdx = Integer.MAX_VALUE;
			emptyPosIdx = Integer.MAX_VALUE;
			if (!didMove) {
				// note: we're notifying the data set only when we know the 
				// list will not refresh later-on as a result of user actions.
				myNotifyDataSetChanged();
			}
		}

		// Remove the shelf controlled by view, returning its index
		// note: does not call notifyDataSetChanged()
		public int remove(View view) {
			int idx;

			// Returns -1 if the view is not cached. The returned index is the same whether or not
			// the model deleted the shelf.
			idx = rowsCache.indexOf(view);

			if (idx >= 0) {					 
				if (Model.API.deleteShelf(idx)) {
					rowsCache.remove(idx);
				}
			}
			return idx;
		}

		// Return the row that is controlling the shelf whose shelf has shelfInfo
		// metadata. Returns null, if not found.
		private View findRow(Shelf shelfInfo) {
			View row;

			int l = rowsCache.size();
			for (int i=0; i<l; ++i) {
				row = rowsCache.get(i);
				Shelf info = (Shelf)row.getTag();
				if (info.equals(shelfInfo)) {
					return row;
				}
			}
			return null;
		}
	}

	private View.OnLongClickListener onShelfViewLongClick = new View.OnLongClickListener() {
		public boolean onLongClick(View v) {

			assert(v instanceof ShelfView);

			DragShadow dragShadowBuilder = new DragShadow(v, getActivity());
			// The insert position is set up only if the drag actually started. Its placeholder
			// height comes from the dragged row.
			if (v.startDrag(null, dragShadowBuilder, null, 0)) {
				View containingRow = (View)v.getTag();
				final int idx = rowsAdapter.positionOfRow(containingRow);
				rowsAdapter.setInsertPosition(idx, containingRow.getHeight());
			}
			// Returning false leaves the long click unconsumed.
			return false;
		}
	};

	private View.OnDragListener onDrag = new View.OnDragListener() {
		public boolean onDrag(View v, DragEvent event) {
			boolean processed = false;

			switch(event.getAction()) {		
				case DragEvent.ACTION_DRAG_LOCATION:
					// pointToPosition() returns -1 outside any row, and the check below also
					// excludes position 0.
					int updatedPosition = shelvesListView.pointToPosition((int)(event.getX()), (int)(event.getY()));

					// Position 0 is never a drop target.
					if (updatedPosition >= 1) {
						rowsAdapter.setInsertPosition(updatedPosition, 0);

						// Dragging onto the first visible row scrolls up by 200 pixels over 750
						// ms. Dragging onto the last visible row scrolls down the same amount,
						// except at the final position.
						if ((updatedPosition <= shelvesListView.getFirstVisiblePosition()) && (updatedPosition > 0)) {
							// scroll view up
							shelvesListView.smoothScrollBy(-200, 750);
						} else if ((updatedPosition >= shelvesListView.getLastVisiblePosition()) && (updatedPosition < (rowsAdapter.getCount()-1))) {
							// scroll view down
							shelvesListView.smoothScrollBy(200, 750);
						} 		
					}
					processed = true;
					break;
				case DragEvent.ACTION_DROP:
					// A drop commits the move here. ACTION_DRAG_ENDED then only has to undo drags
					// that did not drop successfully.
					rowsAdapter.hideInsertPosition(true);
					processed = true;
					break;
				case DragEvent.ACTION_DRAG_STARTED:
					// Returning true for ACTION_DRAG_STARTED is what lets this listener receive
					// the later location and drop events.
					processed = true;
					break;
				case DragEvent.ACTION_DRAG_ENDED:
					// If unsuccessful do not remove the row being moved.
					if (!event.getResult()) {
						rowsAdapter.hideInsertPosition(false);
					}
					break;
			}
			return processed;
		}		
	};

	/**
	 * Delete shelf button on click event handler
	 */
	private View.OnClickListener onXBtnClick = new View.OnClickListener() {
		public void onClick(View v) {
			final View row = (View)v.getTag();
			// The shelf is read from the row's tag when clicked, so the confirmation shows the
			// row's current name and item count.
			final Shelf shelfInfo = (Shelf)row.getTag();
			final String msg = String.format(
					"Are you sure you wish to remove the shelf '%s' along with all of its %d items?", 
					shelfInfo.name,
					shelfInfo.shelf_to_book.size());

			alertYesNo(msg, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					rowsAdapter.remove(row);
				}
			});
		}
	};

	/**
	 * Show the Edit Shelf dialog on click event handler 
	 */
	View.OnClickListener onEditBtnClick = new View.OnClickListener() {		
		public void onClick(View v) {
			final View row = (View)v.getTag();			
			final Shelf shelfInfo = (Shelf)row.getTag();
			final ShelfPropertiesPopup.Info info = new ShelfPropertiesPopup.Info(
					shelfInfo.name, shelfInfo.shelf_description,
					shelfInfo.color);

			editShelfPopup = ShelfPropertiesPopup.show(info, v, new PopupWindow.OnDismissListener() {
				public void onDismiss() {
					if (editShelfPopup.getResult() == ShelfPropertiesPopup.Action.OK) {
						final ShelfPropertiesPopup.Info info = editShelfPopup.getInfo();
						// Editing keeps the shelf's current shared flag. Only the share popup sets
						// it to true.
						Model.API.updateShelf(shelfInfo, 
								info.shelfName, 
								info.shelfDescription,
								info.shelfColor, 
								shelfInfo.isShared());
						rowsAdapter.myNotifyDataSetChanged();
					}
				}
			});
		}
	};

	/**
	 * Share shelf button on click event handler
	 */
	View.OnClickListener onShareBtnClick = new View.OnClickListener() {		
		public void onClick(View v) {
			View row = (View)v.getTag();
			final Shelf shelfInfo = (Shelf)row.getTag();
			final String nickName = Model.API.getUserDetails().nick_name;
			final ShelfPropertiesPopup.Info info = new ShelfPropertiesPopup.Info(
					nickName, shelfInfo.name, shelfInfo.shelf_description, shelfInfo.color);

			shareShelfPopup = ShelfPropertiesPopup.show(info, v, new PopupWindow.OnDismissListener() {
				public void onDismiss() {
					if (shareShelfPopup.getResult() == ShelfPropertiesPopup.Action.OK) {
						final ShelfPropertiesPopup.Info info = shareShelfPopup.getInfo();
						Model.API.updateShelf(shelfInfo, 
								info.shelfName, 
								info.shelfDescription,
								info.shelfColor, 
								true);
						rowsAdapter.myNotifyDataSetChanged();
					}
				}
			});
		}
	};

	private View.OnTouchListener onShelfViewTouch = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {

			// Only ACTION_DOWN is recorded. It gives the drag shadow the finger's offset inside
			// the shelf view.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				lastTouchX = event.getX();
				lastTouchY = event.getY();
			}

			// Returning false lets the view keep processing the touch, so the long click can still
			// fire.
			return false;
		}
	};

	class DragShadow extends View.DragShadowBuilder {

		public DragShadow(View v, Context c) {
			super(v);
		}

		@Override
		public void onProvideShadowMetrics (Point outShadowSize, Point outShadowTocuhPoint) {
			super.onProvideShadowMetrics(outShadowSize, outShadowTocuhPoint);
			// Overrides the default centred touch point, so the shadow stays where the finger
			// grabbed the shelf.
			outShadowTocuhPoint.x = (int)lastTouchX;
			outShadowTocuhPoint.y = (int)lastTouchY;
		} 
	}
}
