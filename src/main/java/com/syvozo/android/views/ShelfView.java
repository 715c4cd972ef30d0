/*
 * Displays a shelf of books as two rows. The upper row holds a caption, a description text and a
 * right-aligned "N More >>" label, and the lower row holds a horizontal carousel with an optional
 * logo box. setShelfInfo and setShelfLayout both lead to notifyShelfInfoChanged, which refreshes
 * the shelf from Model.API, picks backgrounds, fills texts and rebuilds the renderer list that
 * ItemsAdapter serves to the carousel. onMeasure caches row heights and visibility flags that
 * onLayout then reads, so layout relies on measure having run first. Carousel callbacks are
 * forwarded to listeners set from outside, and scroll and data updates refresh the "more" label.
 */
package com.syvozo.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvozo.R;
import com.syvozo.android.model.Model;
import com.syvozo.android.utils.Logger;
import com.syvozo.api.Book;
import com.syvozo.api.Shelf;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class ShelfView extends ViewGroup
{
	private final static String TAG = "->ShelfView";
	
	/**
	 * Only the carousel text visibility is derived from this value: Both and CarouselTextOnly show
	 * it, while LogoOnly and None set it to GONE.
	 */
	public static enum TextLayout
	{
		LogoOnly,
		CarouselTextOnly,
		Both,
		None
	}
	
	private ShelfCaptionView captionView;
	private TextView logoTextView;
	private TextView carouselTextView;
	private TextView moreTextView;
	private HorizontalListView booksCarousel;
	/**
	 * Decoded once on first need and reused; it is tiled horizontally as the carousel background
	 * whenever a rendered shelf has no books.
	 */
	private BitmapDrawable emptyShelfDrawable;
	/**
	 * True when no background existed at construction; only then does notifyShelfInfoChanged swap
	 * the background according to the shelf kind.
	 */
	private boolean autoBackground;
	
	/**
	 * Computed in onMeasure and consumed by onLayout: the upper row is the taller of caption and
	 * description, and the lower row is the taller of carousel and logo.
	 */
	private int upperRowHeight;
	private int lowerRowHeight;
	
	private Shelf shelfInfo;

	/**
	 * Replaced as whole new collections in notifyShelfInfoChanged rather than edited in place;
	 * rendererIDs holds book ids only, so a leading add-books renderer has no entry.
	 */
	private List<IContentRenderer> renderers = new ArrayList<IContentRenderer>();
	private Set<Long> rendererIDs = new TreeSet<Long>();
	
	/**
	 * Starts as null so the first setShelfLayout call, made from initialize, always counts as a
	 * change.
	 */
	private TextLayout textLayout = null;
	private boolean renderContentItems = true;
	/**
	 * Cached in onMeasure so onLayout places only the children that were measured as visible.
	 */
	private boolean logoVisible;
	private boolean carouselTextVisible;
	
	/**
	 * When true, notifyShelfInfoChanged leaves that text to the caller; set through getCaptionView
	 * and getCarouselTextView.
	 */
	private boolean manageManuallyCaption = false;
	private boolean manageManuallyCarouselText = false;

	/**
	 * Shadow bitmaps painted over the children in dispatchDraw; null means no shadow on that side.
	 */
	private Bitmap leftEdge = null;
	private Bitmap rightEdge = null;
	
	public ShelfView(Context context)
	{
		super(context);
        initialize(); 
	}

	public ShelfView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
        initialize();
	}

	public ShelfView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
        initialize();
	}
	
	private void initialize()
	{
    	Context contextView = this.getContext();
    	
		// Must be read before the default background is applied, because after
		// setBackgroundResource getBackground would no longer be null.
		autoBackground = this.getBackground() == null;    	
		if (autoBackground)
			this.setBackgroundResource(R.drawable.shelf_background_regular);	
		
		captionView = new ShelfCaptionView(contextView);
		captionView.setPadding(5, 0, 15, 5);
		
		logoTextView = new TextView(contextView);
		logoTextView.setCompoundDrawablePadding(0);
		logoTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		logoTextView.setPadding(0, 20, 25, 13);
		logoTextView.setTextSize(18.0f);
		logoTextView.setTextColor(Color.BLACK);
	
		carouselTextView = new TextView(contextView);
		carouselTextView.setPadding(10, 5, 0, 5);
		carouselTextView.setTextSize(18.0f);
		carouselTextView.setTextColor(Color.parseColor("#4c4c4c"));
		carouselTextView.setGravity(Gravity.CENTER_VERTICAL);
		carouselTextView.setMaxLines(2);
		carouselTextView.setEllipsize(TextUtils.TruncateAt.END);

		moreTextView = new TextView(contextView);
		moreTextView.setPadding(10, 5, 0, 5);
		moreTextView.setTextSize(16.0f);
		moreTextView.setTextColor(Color.GRAY);
		moreTextView.setGravity(Gravity.CENTER_VERTICAL);
		moreTextView.setText("");
		
		booksCarousel = new HorizontalListView(contextView);
		// The listener fields passed below are already assigned here, since field initializers run
		// before the constructor body that calls initialize; itemsAdapter has no initializer, so
		// this assignment stays.
		booksCarousel.setAdapter(itemsAdapter = new ItemsAdapter());
		booksCarousel.setOnItemTouchListener(onItemTouch);
		booksCarousel.setOnItemClickListener(onItemClick);
		booksCarousel.setOnItemLongClickListener(onItemLongClick);
		booksCarousel.setOnScrollStateChangedListener(onScrollStateChangedListener);
		booksCarousel.setOnDataUpdateListener(onDataUpdateListener);
		// Tagging the carousel with this view lets code that holds only the carousel reach its
		// shelf.
		booksCarousel.setTag(this);
	
		captionView.setFocusable(false);
		logoTextView.setFocusable(false);
		carouselTextView.setFocusable(false);
		moreTextView.setFocusable(false);
	
		// shelfInfo is still null here, so notifyShelfInfoChanged returns at once; the call only
		// sets carousel text visibility and textLayout.
		setShelfLayout(TextLayout.Both, true);
		
		// Positions come entirely from onLayout, so the order of addView only decides drawing
		// order among the children.
		addView(captionView, new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
		addView(carouselTextView, new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
		addView(moreTextView, new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
		addView(logoTextView, new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
		addView(booksCarousel, new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
	}
	
	public boolean isAutoBackground()
	{
		return autoBackground;
	}

	public void setAutoBackground(boolean autoBackground)
	{
		this.autoBackground = autoBackground;
	}

	// High level layout.
	// Two rows:
	// 1. Caption, carousel text and "more" text
	// 2. Carousel (and logo)
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		logoVisible = (logoTextView.getVisibility() == View.VISIBLE);
		carouselTextVisible = (carouselTextView.getVisibility() == View.VISIBLE);
		
		// The width is taken from the spec size whatever its mode, so the view always claims the
		// full offered width.
		int width = MeasureSpec.getSize(widthMeasureSpec); 
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		captionView.measure(unspecified, unspecified);
		moreTextView.measure(unspecified, unspecified);
		
		// Calculate the carousel text row
		int carouselTextHeight = -1;
		// The height stays -1 when the description is hidden, so the max below falls back to the
		// caption height.
		int carouselWidthSpec = unspecified;
		if (carouselTextVisible)
		{
			// The description gets the width left between caption and "more" label; for example,
			// width 800, paddings 10 and 10, caption 200 and more 90 give exactly 490.
			int contentWidth = width - (this.getPaddingLeft() + captionView.getMeasuredWidth() 
					+ moreTextView.getMeasuredWidth() + this.getPaddingRight());
			carouselWidthSpec = MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY);
			carouselTextView.measure(carouselWidthSpec, unspecified);
			carouselTextHeight = carouselTextView.getMeasuredHeight();
		}
		
		// Now adjust upper row height
		// Compare the caption height with the carousel text height
		upperRowHeight = captionView.getMeasuredHeight();
		// If the description is taller, the row grows to it; otherwise it is re-measured at
		// exactly the caption height to fill the row. For example, caption 40 and text 60 give a
		// row of 60, while text 30 is stretched to 40.
		int upperRowHeightSpec = MeasureSpec.makeMeasureSpec(
				Math.max(carouselTextHeight, upperRowHeight), MeasureSpec.EXACTLY);
		if (carouselTextHeight > upperRowHeight)
		{
			upperRowHeight = carouselTextHeight;
		}
		else
		{
			carouselTextView.measure(carouselWidthSpec, upperRowHeightSpec);
		}
		// The "more" label is measured at the full row height so its vertical-center gravity
		// centers it within the row.
		moreTextView.measure(unspecified, upperRowHeightSpec);
		
		// Calculate the lower row (carousel) height
		booksCarousel.measure(unspecified, unspecified);
		lowerRowHeight = booksCarousel.getMeasuredHeight();
		if (logoVisible)
		{
			// The logo is capped at fixedLogoBoxWidth; a taller logo enlarges the lower row, and
			// otherwise it is stretched to the carousel height.
			int fixedWidthSpec = MeasureSpec.makeMeasureSpec(fixedLogoBoxWidth, MeasureSpec.AT_MOST);
			logoTextView.measure(fixedWidthSpec, unspecified);
			int logoTextHeight = logoTextView.getMeasuredHeight();
			if (logoTextHeight > lowerRowHeight)
				lowerRowHeight = logoTextHeight; 
			else
			{
				int logoTextSpec = MeasureSpec.makeMeasureSpec(lowerRowHeight, MeasureSpec.EXACTLY);
				logoTextView.measure(fixedWidthSpec, logoTextSpec);
			}
		}		

		// Finally calculate self
		int height = (getPaddingTop() + upperRowHeight + lowerRowHeight + getPaddingBottom());
		
		// With an EXACTLY spec the result is the larger of content and request, so it may exceed
		// the spec; any extra height stays unused below the two rows.
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY)
			height = Math.max(height, MeasureSpec.getSize(heightMeasureSpec));
		
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int top, bottom, left, right;
		
		top = getPaddingTop();
		bottom = top + upperRowHeight;
		int smallestBottom = bottom + lowerRowHeight;
		
		left = getPaddingLeft();
		right = left + captionView.getMeasuredWidth();
		captionView.layout(left, top, right, bottom);
		
		// try to align the logo image box with the first shelf text 
		int displacement = captionView.getTextBoxLeft();
		left = getPaddingLeft() + displacement;
		right = left + logoTextView.getMeasuredWidth();

		if (logoVisible)
			logoTextView.layout(left, bottom, right, smallestBottom);
		
		// The "more" label is pinned to the right padding, and the description then spans from the
		// caption's right edge to the label's left edge.
		right = r - getPaddingRight();
		left = right - moreTextView.getMeasuredWidth();
		moreTextView.layout(left, top, right, bottom);
		if (carouselTextVisible)
		{
			right = left;
			left = getPaddingLeft() + captionView.getMeasuredWidth();
			carouselTextView.layout(left, top, right, bottom);
		}
		
		// The carousel is inset 40 px past the left padding and fills the whole lower row up to
		// the right padding.
		int closeIconPadding = 40;
		
		top = bottom; 
		bottom = smallestBottom;
		left = getPaddingLeft() + closeIconPadding;
		right = r - getPaddingRight();
		booksCarousel.layout(left, top, right, bottom);
	}
	
	/**
	 * A rebuild happens only when the layout or the render flag actually changes; with
	 * renderContentItems false the rebuilt renderer list is empty, so the carousel shows nothing.
	 */
	public void setShelfLayout(TextLayout newLayout, boolean renderContentItems)
	{
		boolean layoutChanged = false;
		if (textLayout != newLayout)
		{
			// Update components depending on the requested layout
			boolean isCarouselTextVisible = false;
			
			if ((newLayout == TextLayout.Both || newLayout == TextLayout.CarouselTextOnly))
			{
				isCarouselTextVisible = true;
			}
			
			carouselTextView.setVisibility(isCarouselTextVisible ? View.VISIBLE : View.GONE);
			
			textLayout = newLayout;
			layoutChanged = true;
		}
		if (this.renderContentItems != renderContentItems)
		{
			this.renderContentItems = renderContentItems;
			layoutChanged = true;
		}

		if (layoutChanged)
		{
			notifyShelfInfoChanged(); // this will create the renderers
		}
	}
	
	public void notifyShelfInfoChanged()
	{
		if (shelfInfo == null)
			return;
		
		// If the model knows a shelf with this id, its current copy replaces the stored object;
		// otherwise the object given to setShelfInfo is kept.
		if (shelfInfo instanceof Shelf && Model.API.getShelf(shelfInfo.shelf_id) != null)
		{
			// refresh shelf items from data; a store shelf, not in the library, is shown as given
			shelfInfo = Model.API.getShelf(shelfInfo.shelf_id);
		}
		
		if (shelfInfo == null)
		{
			Logger.e(TAG, "unhandled situation: shelfInfo changed into null");
			return;
		}
		
		// An empty shelf that would render items gets the tiled empty-book image, and the page
		// background is left as it is; otherwise the carousel background is cleared and the page
		// background follows the shelf kind.
		if (shelfInfo.shelf_to_book.size() == 0 && renderContentItems)
		{
			if (emptyShelfDrawable == null)
			{
				emptyShelfDrawable = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.empty_book2));
				emptyShelfDrawable.setTileModeX(Shader.TileMode.REPEAT);
			}
			booksCarousel.setBackgroundDrawable(emptyShelfDrawable);
		}
		else
		{
			booksCarousel.setBackgroundDrawable(null);			
			if (autoBackground)
			{
				if (shelfInfo instanceof Shelf && shelfInfo.isSuggestionsShelf())
					this.setBackgroundResource(R.drawable.shelf_background_suggestions);
				else if (shelfInfo instanceof Shelf && shelfInfo.isExternalShelf())
					this.setBackgroundResource(R.drawable.shelf_background_external);
				else
					this.setBackgroundResource(R.drawable.shelf_background_regular);
			}
		}
		
		if (!manageManuallyCaption)
		{
			captionView.setColor(shelfInfo.color);			
			captionView.setText(shelfInfo.name);
		}
		if (!manageManuallyCarouselText)
			carouselTextView.setText(shelfInfo.shelf_description);
		
		// The lists are built in new collections and swapped in before notifyDataSetChanged, so
		// the adapter never sees a half-built list.
		List<IContentRenderer> tmpRenderers = new ArrayList<IContentRenderer>();
		Set<Long> tmpRendererIDs = new TreeSet<Long>();
		// Create new renderers
		if (renderContentItems)
		{
			// My-books and recently-opened shelves get an add-books item first; with three books
			// that makes four renderers but three ids.
			if (shelfInfo.isMyBooksShelf() || shelfInfo.shelf_type.intValue() == Shelf.ShelfType.ShelfTypeRecentlyOpened.getType())
			{
				AddBooksRenderer addbooks = new AddBooksRenderer();
				tmpRenderers.add(addbooks);
			}
			for (int j = 0; j < shelfInfo.shelf_to_book.size(); j++)
			{
				Book itemInfo = shelfInfo.shelf_to_book.get(j);
				IContentRenderer renderer = new BookRenderer(getContext(), itemInfo, true);
				tmpRenderers.add(renderer);
				// Being a set, rendererIDs collapses a book that appears twice on the shelf into
				// one id.
				tmpRendererIDs.add(renderer.getContent().book_id);
			}
		}
		renderers = tmpRenderers;
		rendererIDs = tmpRendererIDs;
		
		itemsAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Bitmaps are decoded again on every call; nothing here invalidates the view, so the change
	 * shows at the next draw.
	 */
	public void setEdgeShadowEffect(boolean onLeftEdge, boolean onRightEdge)
	{
		leftEdge = onLeftEdge ? BitmapFactory.decodeResource(getContext().getResources(), R.drawable.shelf_edge_shadow_l) : null;
		rightEdge = onRightEdge ? BitmapFactory.decodeResource(getContext().getResources(), R.drawable.shelf_edge_shadow_r) : null;
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		// Children are drawn first so the shadows overlay them; each shadow keeps its bitmap width
		// and is stretched to the canvas height.
		super.dispatchDraw(canvas);
		
		if (leftEdge != null)
		{
			Rect r = new Rect(0, 0, leftEdge.getWidth(), canvas.getHeight());
			canvas.drawBitmap(leftEdge, null, r, null);
		}
		if (rightEdge != null)
		{
			Rect r = new Rect(canvas.getWidth() - rightEdge.getWidth(), 0, canvas.getWidth(), canvas.getHeight());
			canvas.drawBitmap(rightEdge, null, r, null);
		}
	}
	
	public List<IContentRenderer> getItems()
	{
		return renderers;
	}
	
	public HorizontalListView getBooksCarousel()
	{
		return booksCarousel;
	}
	
	public ItemsAdapter getItemsAdapter()
	{
		return itemsAdapter;
	}
	
	/**
	 * When true, onInterceptTouchEvent claims the gesture for this view, so the carousel and other
	 * children stop receiving it.
	 */
	private boolean interceptTouchEvents;
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		return interceptTouchEvents;
	}
	
	public boolean isInterceptTouchEvents()
	{
		return interceptTouchEvents;
	}

	public void setInterceptTouchEvents(boolean interceptTouchEvents)
	{
		this.interceptTouchEvents = interceptTouchEvents;
	}

	public Shelf getShelfInfo()
	{
		return shelfInfo;
	}

	public void setShelfInfo(Shelf shelfInfo)
	{
		this.shelfInfo = shelfInfo;
		notifyShelfInfoChanged();
	}
	
	/**
	 * Matches by object identity against each renderer's image view and returns null when none
	 * matches.
	 */
	public Book getItemInfo(ImageView imageView)
	{
		Book itemInfo = null;
		
		for (IContentRenderer item : renderers)
		{
			if (item.getImageView() == imageView)
			{
				itemInfo = item.getContent();
				break;
			}
		}
		
		return itemInfo;
	}
	
	/**
	 * Reflects only the books of the last rebuild; it is empty when content items are not
	 * rendered.
	 */
	public boolean isContentIdRendered(Long content_id)
	{
		return rendererIDs.contains(content_id);
	}
	
	/**
	 * Pixel cap used as an AT_MOST width when measuring the logo.
	 */
	private static final int fixedLogoBoxWidth = 200; 
	
	private HorizontalListView.OnItemTouchListener onItemTouch = new HorizontalListView.OnItemTouchListener()
	{	
	    @Override
	    public void onItemTouch(View view, MotionEvent event)
	    {
	    	// Each forwarding handler checks for a listener, so listeners can be set or cleared at
	    	// any time.
	    	if (onItemTouchListener != null)
	    		onItemTouchListener.onTouch(view, event);
	    }
	};
	
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
	    	if (onItemClickListener != null)
	    		onItemClickListener.onItemClick(parent, view, position, id);
		}
	};
	
	private AdapterView.OnItemLongClickListener onItemLongClick = new AdapterView.OnItemLongClickListener()
	{
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position,	long id)
		{
			if (onItemLongClickListener != null)
				onItemLongClickListener.onLongClick(view);
			// Returning false leaves the long click unconsumed.
			return false; // allow system to catch the longclick event as well
		}
	};
	
	private HorizontalListView.OnScrollStateChangedListener onScrollStateChangedListener = new HorizontalListView.OnScrollStateChangedListener()
	{
		@Override
		public void onScrollStateChanged(HorizontalListView hlv, boolean scrolling)
		{
			// The label is refreshed only once scrolling has stopped and hlv.align() returns true.
			if (!scrolling && hlv.align())
			{
				updateMoreText();
			}
		}
    };    
    
	private HorizontalListView.OnDataUpdateListener onDataUpdateListener = new HorizontalListView.OnDataUpdateListener()
	{
    	@Override
    	public void onDataUpdate(HorizontalListView hlv)
    	{
    		updateMoreText();
    	}
	};
    
    private void updateMoreText()
    {
    	// Posted to the view's queue so the count reads the carousel's last visible position after
    	// the current pass has finished.
    	ShelfView.this.post(new Runnable()
    	{
    		@Override public void run()
    		{
    			// The count includes any spacer; for example, 10 items with position 5 last
    			// visible give "4 More >>".
    			int moreBooks = booksCarousel.getAdapter().getCount() - booksCarousel.getLastVisiblePosition() - 1;
    			if (moreBooks <= 0)
    				moreTextView.setText("");
    			else
    				moreTextView.setText(moreBooks + " More >>" + "   ");
    		}
		});
    }
	
    /**
     * Maps carousel positions onto renderers, optionally hiding one renderer and inserting a blank
     * spacer; MAX_VALUE in either index means the effect is off.
     */
    public class ItemsAdapter extends BaseAdapter
    {
        private ImageView emptyView;
    	private int hiddenPosIdx = Integer.MAX_VALUE;
    	private int emptyPosIdx = Integer.MAX_VALUE;
    	
		@Override
		public int getCount()
		{
			// Count is renderers minus a hidden one plus a spacer; for example, 5 renderers with
			// one hidden and a spacer still give 5.
			return renderers.size() - (hiddenPosIdx == Integer.MAX_VALUE ? 0 : 1) + (emptyPosIdx == Integer.MAX_VALUE ? 0 : 1);
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return -1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view;
			if (position == emptyPosIdx)
			{
				view = emptyView;
			}
			else
			{
				// Positions after the spacer shift back by one, and those at or after the hidden
				// index skip forward. With hidden 1 and spacer 3, positions 0, 1, 2 and 4 map to
				// renderers 0, 2, 3 and 4.
				if (position > emptyPosIdx)
					position--;
				if (position >= hiddenPosIdx)
					position++;
				
				if (position < renderers.size())
				{
					view = renderers.get(position).render(convertView, parent);
					// Each rendered view is tagged with this shelf view so that handlers receiving
					// only the item view can find its shelf.
					view.setTag(ShelfView.this);
				}
				else
				{
					view = emptyView;
					Logger.e(TAG, "CRITICAL problem in ShefView.getView - index out of bound. " +
							"index is " + position + 
							" renderers size is " + renderers.size() +
							" emptyPosIdx = " + emptyPosIdx +
							" hiddenPosIdx = " + hiddenPosIdx);
				}
			}
			return view;
		}

	    public Shelf getShelfInfo()
	    {
	    	return shelfInfo;
	    }
	    
	    public int getSpacePosition()
	    {
	    	return emptyPosIdx;
	    }
	    
	    public boolean isSpaced()
	    {
	    	return emptyPosIdx != Integer.MAX_VALUE;
	    }
	    
    	/**
    	 * Hides the renderer at the given position and puts the spacer in its place, for example
    	 * while that item is being dragged.
    	 */
    	public void hideAndInsertSpace(int position, int spaceWidth)
	    {
    		hiddenPosIdx = position;
    		insertSpace(position, spaceWidth);
	    }
	    
	    public void insertSpace(int position, int spaceWidth)
	    {
	    	// Repeating the current position does nothing. Moving an existing spacer keeps its
	    	// first width, since the image view is created only when no spacer existed.
	    	if (emptyPosIdx != position)
	    	{
		    	if (emptyPosIdx == Integer.MAX_VALUE)
	   	    	{
					emptyView = new ImageView(ShelfView.this.getContext());
					// The 1 px tall ALPHA_8 bitmap is there only to give the spacer a width of
					// spaceWidth.
					emptyView.setImageBitmap(Bitmap.createBitmap(spaceWidth, 1, Bitmap.Config.ALPHA_8));
		    	}
		    	emptyPosIdx = position;
				notifyDataSetChanged();
			}
	    }
	    
	    /**
	     * Only the spacer is removed; a hidden renderer stays hidden until cancelEffects.
	     */
	    public void removeSpace()
	    {
	    	emptyPosIdx = Integer.MAX_VALUE;
    		emptyView = null;
    		notifyDataSetChanged();
	    }
	    
	    public void cancelEffects()
	    {
	    	hiddenPosIdx = Integer.MAX_VALUE;
	    	emptyPosIdx = Integer.MAX_VALUE;
	    	emptyView = null;
	    	notifyDataSetChanged();
	    }
    }
    
    private ItemsAdapter itemsAdapter;

	private AdapterView.OnItemClickListener onItemClickListener;
	private OnTouchListener onItemTouchListener;
	private OnLongClickListener onItemLongClickListener;

	public void setOnItemTouchListener(OnTouchListener listener)
	{
		this.onItemTouchListener = listener;
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener)
	{
		this.onItemClickListener = listener;
	}
	
	public void setOnItemLongClickListener(OnLongClickListener listener)
	{
		this.onItemLongClickListener = listener;
	}

	/**
	 * Passing true stops notifyShelfInfoChanged from overwriting the caption's color and text.
	 */
	public ShelfCaptionView getCaptionView(boolean manageManually)
	{
		manageManuallyCaption = manageManually;
		return captionView;
	}

	public TextView getLogoTextView(boolean manageManually)
	{
		return logoTextView;
	}
	
	public TextView getCarouselTextView(boolean manageManually)
	{
		// Passing true stops notifyShelfInfoChanged from overwriting the description text.
		manageManuallyCarouselText = manageManually;
		return carouselTextView;
	}	
}
