/*
 * Renders `ChatSummary` objects as chat-list rows. Each row shows a title, an optional last
 * message, an unread badge or a wrap-up icon, and a country-flag avatar loaded from the app's
 * assets. Row views are recycled through a `ViewHolder` kept in the view tag, so every field is
 * set on each bind.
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

import com.livehelp100.livechat.R;

import java.io.IOException;
import java.util.List;

import DorveLix.ChatSummary;

public class ChatListAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Must contain only `ChatSummary` instances, because `getView` casts each element to that
	 * type.
	 */
	private List items;
	
	private class ViewHolder {
		ImageView avatarView;
		TextView titleTxt;
		TextView msgTxt;
		TextView unreadView;
		ImageView wrapupView;
	}
	
	public ChatListAdapter(Context context, List items) {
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

	/**
	 * Decodes an image from the assets folder into the view. If the asset can't be opened, the
	 * IOException is swallowed and the view keeps its current drawable.
	 */
	private void loadFlag(ImageView imageView, String path) {
		try {
			Drawable d = Drawable.createFromStream(context.getAssets().open(path), null);
			imageView.setImageDrawable(d);
		} catch (IOException e) {
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChatSummary item = (ChatSummary) items.get(position);

		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.chats_item, null);
			holder.avatarView = (ImageView) convertView.findViewById(R.id.chats_item_avatar);
			holder.titleTxt = (TextView) convertView.findViewById(R.id.chat_item_title);
			holder.msgTxt = (TextView) convertView.findViewById(R.id.chat_item_msg);
			holder.unreadView = (TextView) convertView.findViewById(R.id.chat_item_msgnum);
			holder.wrapupView = (ImageView) convertView.findViewById(R.id.chat_item_wrapup);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.titleTxt.setText(item.getTitle());
		// Expects a non-null message. An empty string removes the message line with `GONE`, so the
		// title takes its space.
		if (!item.getMessage().isEmpty()) {
			holder.msgTxt.setVisibility(View.VISIBLE);
			holder.msgTxt.setText(item.getMessage());
		} else {
			holder.msgTxt.setVisibility(View.GONE);
		}

		// Type 0 is a normal chat and shows an unread badge. Any other type is a wrap-up and shows
		// the wrap-up icon instead. For example, a type-0 chat with 3 unread shows "3" and hides
		// the icon.
		if (item.getType() == 0) {
			if (item.getUnreadCount() > 0) {
				holder.unreadView.setVisibility(View.VISIBLE);
				holder.unreadView.setText(item.getUnreadCount()+"");
			} else {
				// `INVISIBLE` rather than `GONE` keeps the badge's space, so the row layout stays
				// the same when the count is zero.
				holder.unreadView.setVisibility(View.INVISIBLE);
			}

			holder.wrapupView.setVisibility(View.GONE);
		} else {
			holder.unreadView.setVisibility(View.GONE);
			holder.wrapupView.setVisibility(View.VISIBLE);
		}

		// The country code must be non-null. For example, "US" becomes the asset path
		// "flags/us.png".
		loadFlag(holder.avatarView, "flags/" + item.getCountryCode().toLowerCase() + ".png");
		return convertView;
	}

}
