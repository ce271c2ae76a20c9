/*
 * Checkable list rows over OptionItem. Each row shows the label and is checked by isSelected. When
 * getOrder is non-zero, it is used as a colour resource for the text.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import java.util.List;

import DorveLix.OptionItem;

/**
 * Rows over OptionItem: the label, coloured by the item's colour resource (its third constructor value),
 * checked while the item is selected.
 */
public class StatusListAdapter extends BaseAdapter {
	private Context context;
	private List items;

	public StatusListAdapter(Context context, List items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		// A null list shows as an empty list instead of failing.
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_checked, parent, false);
		}
		OptionItem item = (OptionItem) items.get(position);
		// In simple_list_item_checked the text1 view is a CheckedTextView, which is what makes the
		// cast below work.
		TextView text = (TextView) convertView.findViewById(android.R.id.text1);
		text.setText(item.getLabel());
		((CheckedTextView) text).setChecked(item.isSelected());
		// A getOrder of 0 means no colour, so 0 is never looked up as a resource.
		if (item.getOrder() != 0) {
			try {
				// An id that does not resolve throws NotFoundException, which is caught below. The
				// text then keeps whatever colour it already had.
				text.setTextColor(context.getResources().getColor(item.getOrder()));
			} catch (android.content.res.Resources.NotFoundException e) {
				// the third value is not a colour for this list
			}
		}
		return convertView;
	}
}
