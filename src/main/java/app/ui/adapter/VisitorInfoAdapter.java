/*
 * Two-column list rows over KeyValue items, showing each key beside its value. Rows are recycled
 * through a ViewHolder stored in the view's tag.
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

import DorveLix.KeyValue;

/**
 * Label/value rows over KeyValue items (pre-chat fields, custom variables, record details).
 */
public class VisitorInfoAdapter extends BaseAdapter {
	private Context context;
	private List items;

	/**
	 * Caches the key and value TextViews of an inflated row.
	 */
	private class ViewHolder {
		TextView keyTxt;
		TextView valueTxt;
	}

	public VisitorInfoAdapter(Context context, List items) {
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
		KeyValue item = (KeyValue) items.get(position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			// Inflated with a null parent, so the root layout parameters of visitor_info_item are
			// not applied.
			convertView = LayoutInflater.from(context).inflate(R.layout.visitor_info_item, null);
			holder.keyTxt = (TextView) convertView.findViewById(R.id.visitor_info_item_key);
			holder.valueTxt = (TextView) convertView.findViewById(R.id.visitor_info_item_value);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Both texts are set on every bind, so a recycled row shows only the current item.
		holder.keyTxt.setText(item.getKey());
		holder.valueTxt.setText(item.getValue());
		return convertView;
	}
}
