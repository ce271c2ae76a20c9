/*
 * List adapter for visitors. Each row shows a country flag from the app's assets, the visitor's
 * name, the current page and a status text. getView recycles rows through a tag-held ViewHolder,
 * then fills the texts. statusText maps the item's status number to a string, and loadFlag loads
 * the flag image.
 */
package app.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvavia.livechat.adapter.model.VisitorsItem;
import com.livehelp100.livechat.R;

import java.io.IOException;
import java.util.List;

/**
 * Rows over VisitorsItem: flag, name, current page and a status text (waiting, chatting with the
 * operators, transferring).
 */
public class VisitorsAdapter extends BaseAdapter {
	private Context context;
	private List items;

	private class ViewHolder {
		ImageView flagView;
		TextView nameTxt;
		TextView pageTxt;
		TextView statusTxt;
	}

	public VisitorsAdapter(Context context, List items) {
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

	private void loadFlag(ImageView imageView, String countryCode) {
		// The image is cleared first, so a recycled row never shows the previous visitor's flag
		// when the new one has none.
		imageView.setImageDrawable(null);
		if (countryCode == null || countryCode.isEmpty()) {
			return;
		}
		try {
			// The asset name comes from the lowercased country code, so "US" loads flags/us.png. A
			// missing file throws IOException, which is swallowed, and the image stays empty.
			Drawable d = Drawable.createFromStream(context.getAssets().open("flags/" + countryCode.toLowerCase() + ".png"), null);
			imageView.setImageDrawable(d);
		} catch (IOException e) {
		}
	}

	private String statusText(VisitorsItem item) {
		// Only statuses 0, 1, 2 and 12 get text; any other value shows an empty status.
		switch (item.getEnumStatus()) {
		case 0:
			return context.getString(R.string.visitors_item_waiting);
		case 1:
		case 2:
			// Operators are appended in parentheses only when non-empty: "chatting (x,y)" or just
			// "chatting".
			String operators = item.getOperators();
			return context.getString(R.string.visitors_item_chatting)
					+ (operators == null || operators.isEmpty() ? "" : " (" + operators + ")");
		case 12:
			return context.getString(R.string.transfering_chat);
		default:
			return "";
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		VisitorsItem item = (VisitorsItem) items.get(position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.visitors_item, null);
			holder.flagView = (ImageView) convertView.findViewById(R.id.visitors_item_flag);
			holder.nameTxt = (TextView) convertView.findViewById(R.id.visitors_item_name);
			holder.pageTxt = (TextView) convertView.findViewById(R.id.visitors_item_page);
			holder.statusTxt = (TextView) convertView.findViewById(R.id.visitors_item_status);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.nameTxt.setText(item.getVisitorName());
		holder.pageTxt.setText(item.getCurrentPage());
		holder.statusTxt.setText(statusText(item));
		// The flag is loaded synchronously from assets on every bind, including for recycled rows.
		loadFlag(holder.flagView, item.getCountryCode());
		return convertView;
	}
}
