/*
 * Binds a list of `CannedMessage` objects to rows of a `ListView`-style widget. Each row layout
 * contains both a folder title and a key/label block. `getView` shows one of the two, based on the
 * message's `type`. Reused rows cache their child views in a `ViewHolder` stored as the view tag.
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

import DorveLix.CannedMessage;

public class CannedMsgAdapter extends BaseAdapter{
	/**
	 * Must contain only `CannedMessage` instances, because `getView` casts each element to that
	 * type.
	 */
	private List items;
	private Context context;
	
	/**
	 * Caches the row's child views so a recycled row skips the `findViewById` lookups.
	 */
	private class ViewHolder {
		View contentView;
		TextView titleTxt;
		TextView keyTxt;
		TextView valueTxt;
	}

	public CannedMsgAdapter(List items, Context context) {
		this.items = items;
		this.context = context;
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
		// The position doubles as the id, so ids are not stable if the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.canned_msg_treelist_item, null);
			holder = new ViewHolder();
			holder.titleTxt=(TextView) convertView.findViewById(R.id.caned_msg_item_title);
			holder.contentView = convertView.findViewById(R.id.canned_msg_item_content);
			holder.keyTxt = (TextView) convertView.findViewById(R.id.canned_msg_item_key);
			holder.valueTxt = (TextView) convertView.findViewById(R.id.canned_msg_item_value);
			convertView.setTag(holder);
			
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		CannedMessage cannedMessage = (CannedMessage) items.get(position);
		// Both branches set the visibility of the title and of the content block. This matters
		// because a recycled row may still be in the other state from its previous item.
		if (cannedMessage.getType() == 1) {
			holder.titleTxt.setText(((CannedMessage) items.get(position)).getContent());
			holder.contentView.setVisibility(View.GONE);
			holder.titleTxt.setVisibility(View.VISIBLE);
		} else {
			holder.keyTxt.setText(cannedMessage.getKey());
			// The value column shows the label, not `getValue()`.
			holder.valueTxt.setText(cannedMessage.getLabel());
			holder.titleTxt.setVisibility(View.GONE);
			holder.contentView.setVisibility(View.VISIBLE);
		}
		return convertView;
	}
	
	/**
	 * Only swaps the backing list; the widget redraws after the caller invokes
	 * `notifyDataSetChanged`.
	 */
	public void setItems(List items) {
		this.items = items;
	}
}
