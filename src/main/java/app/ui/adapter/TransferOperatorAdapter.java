/*
 * Plain one-line list rows over LabelValue, used for picking an operator to transfer a chat to.
 * Each row shows the item's value.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import DorveLix.LabelValue;

/**
 * Rows over LabelValue: the label holds the operator id, the row shows the value (the name).
 */
public class TransferOperatorAdapter extends BaseAdapter {
	private Context context;
	private List items;

	public TransferOperatorAdapter(Context context, List items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		// The list must not be null here, unlike the status adapters.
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
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		TextView text = (TextView) convertView.findViewById(android.R.id.text1);
		// Only the value is shown; the label (the operator id) stays on the item, where
		// getItem(position) gives callers access to it.
		text.setText(((LabelValue) items.get(position)).getValue());
		return convertView;
	}
}
