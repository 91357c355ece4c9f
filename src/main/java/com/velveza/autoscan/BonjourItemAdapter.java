/*
 * Feeds a list of items into a list view with pinned section headers: items whose section flag is
 * 1 get their own view type, a header look and pinning, and the rest are shown as entries with an
 * icon. The adapter keeps the list it is given by reference and indexes straight into it for
 * count, item and row binding. getView recycles rows through a holder stored as the view tag.
 * Colours and name text also depend on the app's package name, with two packages getting a dark
 * theme.
 */
package com.velveza.autoscan;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velveza.library.login.R;
import com.hb.views.PinnedSectionListView;

import java.util.ArrayList;

public class BonjourItemAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter{
	private static final String TAG = "BonjourItemAdapter";

	private ArrayList<BonjourItem> items;

	private LayoutInflater inflater;

	private Context context;

	Handler handler = new Handler();

	public BonjourItemAdapter(Context context, ArrayList<BonjourItem> items) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	/**
	 * Only swaps the reference; the list view redraws with the new items once notifyDataSetChanged
	 * is called.
	 */
	public void setItems(ArrayList<BonjourItem> items)
	{
		this.items = items;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the row index, so ids change whenever items are inserted or reordered.
		return position;
	}

	@Override
	public int getItemViewType(int position)
	{
		// The section flag is used directly as the view type, so it must be 0 or 1 to fit the two
		// types declared below; any other value breaks row recycling.
		BonjourItem item = (BonjourItem)getItem(position);
		return item.getIsSection();
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public boolean isItemViewTypePinned(int viewType) {
		// Only section rows (type 1) stick to the top while scrolling.
		return viewType == 1;
	}

	public class ItemHolder {
		TextView name;
		LinearLayout content;
		ImageView image;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ItemHolder holder = null;

		// Child views are looked up once on inflate and cached in the holder, so recycled rows
		// skip findViewById.
		if (view == null) {
			view = inflater.inflate(R.layout.bonjour_item, null);
			holder = new ItemHolder();
			holder.name = (TextView) view.findViewById(R.id.item_name);
			holder.content = (LinearLayout) view.findViewById(R.id.item_layout);
			holder.image = (ImageView) view.findViewById(R.id.item_image);

			view.setTag(holder);
		} else {
			holder = (ItemHolder) view.getTag();
		}

		BonjourItem item = items.get(position);

		// For this package the first character of the name is dropped, e.g. "Xroom" shows "room";
		// an empty name throws StringIndexOutOfBoundsException.
		if(context.getPackageName().equalsIgnoreCase("as.arc.aivideos"))
		{
			holder.name.setText(item.getName().substring(1));
		}
		else
        {
            holder.name.setText(item.getName());
        }

		// Colours and image visibility are set on every bind, not just on inflate, so a recycled
		// row never keeps the look of the item it showed before.
		if (item.getIsSection() == 1) {
			holder.image.setVisibility(View.GONE);
			holder.name.setTextColor(context.getResources().getColor(R.color.button_text_press));
			holder.content.setBackgroundColor(context.getResources().getColor(R.color.list_bg));
			
			// The dark theme for these two packages overrides the colours set just above.
			if (context.getPackageName().equalsIgnoreCase("com.velveza.aimusics") || context.getPackageName().equalsIgnoreCase("as.arc.aivideos")) {
				holder.content.setBackgroundColor(context.getResources().getColor(R.color.black));
				holder.name.setTextColor(context.getResources().getColor(R.color.white));
			}
        }
		else
        {
			if (item.getInit()) {
				holder.name.setTextColor(context.getResources().getColor(R.color.black));
			} else {
				holder.name.setTextColor(context.getResources().getColor(R.color.black));
			}
			holder.content
					.setBackgroundColor(context.getResources().getColor(R.color.white));
			
			if (context.getPackageName().equalsIgnoreCase("com.velveza.aimusics") || context.getPackageName().equalsIgnoreCase("as.arc.aivideos")) {
				holder.name.setTextColor(context.getResources().getColor(R.color.white));
				holder.content.setBackgroundColor(context.getResources().getColor(R.color.black));
			}
            // Entry rows show the image that section rows hide.
            holder.image.setVisibility(View.VISIBLE);
		}

		return view;
	}
}
