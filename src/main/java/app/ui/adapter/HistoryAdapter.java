/*
 * List adapter that shows one row per ChatItem from a visitor's chat history. Each row has four
 * texts: title, date, name and extra. Rows are recycled through a ViewHolder kept in the view's
 * tag, so findViewById runs only when a row is first inflated.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.livehelp100.livechat.R;

import java.util.List;

import DorveLix.ChatItem;

/**
 * Rows of a visitor's chat history over ChatItem: title and date (carried in the url slot), the
 * name and the first message.
 */
public class HistoryAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Used directly rather than copied, so changes to the list show after notifyDataSetChanged.
	 * The list must not be null, because getCount does not guard against it.
	 */
	private List items;

	/**
	 * Caches the four TextViews of one inflated row, so rebinding a recycled row skips the view
	 * lookups.
	 */
	private class ViewHolder {
		TextView titleTxt;
		TextView dateTxt;
		TextView nameTxt;
		TextView extraTxt;
	}

	public HistoryAdapter(Context context, List items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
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
		ChatItem item = (ChatItem) items.get(position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			// Inflated with a null parent, so the root's layout parameters from history_item are
			// not applied against the ListView.
			convertView = LayoutInflater.from(context).inflate(R.layout.history_item, null);
			holder.titleTxt = (TextView) convertView.findViewById(R.id.history_item_title);
			holder.dateTxt = (TextView) convertView.findViewById(R.id.history_item_date);
			holder.nameTxt = (TextView) convertView.findViewById(R.id.history_item_name);
			holder.extraTxt = (TextView) convertView.findViewById(R.id.history_item_extra);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.titleTxt.setText(item.getTitle());
		// The date cell is filled from the item's url field, which is where ChatItem carries the
		// date text.
		holder.dateTxt.setText(item.getUrl());
		holder.nameTxt.setText(item.getName());
		holder.extraTxt.setText(item.getExtra());
		return convertView;
	}
}
