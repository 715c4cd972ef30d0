/*
 * Shows a titled list of arbitrary items in a popup and records which row was tapped. Info bundles
 * the title, items, optional Labeler and placement, and show places the popup either centered or
 * above the anchor. PopupAdapter turns each item into a row, asking the Labeler for the text or
 * falling back to toString. Tapping a row stores its position, then posts dismiss to the anchor,
 * so the caller's dismiss listener can read getResult.
 */
package com.syvozo.android.views.popup;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syvozo.R;
import com.syvozo.android.FontsOverride;

import java.util.List;

public class ListPopup extends CommonPopup
{

	public static class Info
	{
		public final String title;
		public final List<? extends Object> items;
		public final Labeler labeler;
		public final boolean popupCentered;
		public final boolean showIcons;

		public Info(String title, List<? extends Object> items, Labeler labeler, boolean popupCentered, boolean showIcons)
		{
			this.title = title;
			this.items = items;
			this.labeler = labeler;
			this.popupCentered = popupCentered;
			// icons are always hidden, whatever the caller asks
			this.showIcons = false;
		}
	}

	public interface Labeler
	{
		void setLabel(int position, Object item, TextView tv);

		void setIcon(int position, Object item, ImageView imageView);
	}

	private Info info;

	/**
	 * Stays -1 unless a row is tapped, so a popup dismissed any other way reports -1 from
	 * getResult.
	 */
	private int popupResult = -1;

	public ListPopup(Info info, View anchorView, PopupWindow.OnDismissListener dismissListener)
	{
		super(anchorView, dismissListener);
		this.info = info;
		ViewGroup layout = (ViewGroup) setContentView(R.layout.popup_list);

		TextView popupListTitle = (TextView) layout.findViewById(R.id.popupListTitle);
		popupListTitle.setTypeface(FontsOverride.appTypeface);
		popupListTitle.setText(info.title);

		ListView popuplistView = (ListView) layout.findViewById(R.id.popuplistView);
		popuplistView.setAdapter(new PopupAdapter());
		popuplistView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView< ? > parent, View view, int position, long id)
			{
				popupResult = position;
				// Dismiss is posted to the anchor's message queue rather than called inline, so it
				// runs after the item-click handling has returned.
				ListPopup.this.anchorView.post(new Runnable()
				{
					@Override
					public void run()
					{
						dismiss();
					}
				});
			}
		});
	}

	public Info getInfo()
	{
		return this.info;
	}

	public int getResult()
	{
		return popupResult;
	}

	public static ListPopup show(Info info, View anchorView, PopupWindow.OnDismissListener dismissListener)
	{
		ListPopup popup = new ListPopup(info, anchorView, dismissListener);
		if (info.popupCentered)
		{
			popup.showCentered();
		}
		else
		{
			popup.showAtop(75);
		}
		return popup;
	}

	class PopupAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return info.items.size();
		}

		@Override
		public Object getItem(int position)
		{
			return info.items.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// The row position doubles as its id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Rows are inflated only when no recycled view is offered. A recycled row keeps the
			// image visibility set when it was first inflated.
			if (convertView == null)
			{
				convertView = View.inflate(anchorView.getContext(), R.layout.popup_list_item, null);
				if (!info.showIcons)
				{
					ImageView image = (ImageView) convertView.findViewById(R.id.popupListItemImage);
					image.setVisibility(View.GONE);
				}
			}
			Object item = info.items.get(position);
			// The Info constructor always stores false in showIcons, so setIcon is not reached for
			// any Info built through it.
			if (info.labeler != null && info.showIcons)
			{
				ImageView icon = (ImageView) convertView.findViewById(R.id.popupListItemImage);
				info.labeler.setIcon(position, item, icon);
			}

			TextView tv = (TextView) convertView.findViewById(R.id.popupListItemLabel);
			tv.setTypeface(FontsOverride.appTypeface);
			// Without a Labeler the item's toString becomes the label, so a null item throws here.
			if (info.labeler == null)
			{
				tv.setText(item.toString());
			}
			else
			{
				info.labeler.setLabel(position, item, tv);
			}
			return convertView;
		}
	}

}
