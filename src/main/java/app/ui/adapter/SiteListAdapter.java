/*
 * Shows site records as selectable rows in a list. Each row displays the site id and, unless the
 * global `isX2` flag is set, the last-login and creation times with their labels. Row views are
 * reused through a `ViewHolder` stored in the view tag.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvavia.livechat.activity.GlobalBean;
import com.livehelp100.livechat.R;

import java.util.List;

import DorveLix.SiteInfo;

public class SiteListAdapter extends BaseAdapter{
	/**
	 * Must contain only `SiteInfo` instances, because `getView` casts each element to that type.
	 */
	private List items;
	private Context context;

	/**
	 * The `*Txt` fields hold the values and the `*View` fields hold their captions. Both sets are
	 * hidden together in `isX2` mode.
	 */
	private class ViewHolder {
		TextView siteIdTxt;
		TextView lastLoginTxt;
		TextView createTxt;

		TextView lastLoginView;
		TextView createView;
	}

	public SiteListAdapter(List items, Context context) {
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh holder is built each call, but for a recycled row it is replaced by the one
		// cached in the tag.
		ViewHolder holder = new ViewHolder();
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.select_site_list_item, null);
			holder.siteIdTxt= (TextView) convertView.findViewById(R.id.select_site_siteId_txt);
			holder.lastLoginTxt= (TextView) convertView.findViewById(R.id.select_site_lastlogin_txt);
			holder.createTxt = (TextView) convertView.findViewById(R.id.select_site_create_txt);

			holder.lastLoginView = (TextView) convertView.findViewById(R.id.select_site_lastlogin);
			holder.createView = (TextView) convertView.findViewById(R.id.select_site_create);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The int id is turned into text by string concatenation, so `setText` gets a
		// `CharSequence` rather than an int resource id.
		holder.siteIdTxt.setText("" + ((SiteInfo)items.get(position)).getId());
		// `isX2` is read from the global singleton on every bind. Rows bound while it is true have
		// their date fields hidden, and rows bound while it is false have their dates filled in.
		if (GlobalBean.getInstance().isX2) {
			holder.lastLoginView.setVisibility(View.GONE);
			holder.createView.setVisibility(View.GONE);

			holder.lastLoginTxt.setVisibility(View.GONE);
			holder.createTxt.setVisibility(View.GONE);
		} else {
			holder.lastLoginTxt.setText(((SiteInfo) items.get(position)).getLastLogin());
			holder.createTxt.setText(((SiteInfo) items.get(position)).getCreateTime());
		}
		return convertView;
	}
}
