/*
 * Builds a list-picking dialog with an optional title. The builder stores the title, items, click
 * listener and list type, then create inflates the layout and chooses one of two adapters. A null
 * or empty title hides the whole title row. Listype 2, the default, uses StatusListAdapter; any
 * other value uses StatusRadioAdapter. The dialog closes on an outside touch, and its width is the
 * screen width minus the dpToPx result for 25 on each side.
 */
package com.elvavia.livechat.widgets;

import app.ui.adapter.StatusListAdapter;
import app.ui.adapter.StatusRadioAdapter;
import app.util.DensityUtil;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.livehelp100.livechat.R;

import java.util.List;

public class StatusDialog extends Dialog {
	
	public StatusDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class StatusDialogBuilder{
		private Context context;
		/**
		 * A raw List that is handed unchanged to whichever adapter create picks.
		 */
		private List items;
		private ListView listView;
		private String title;
		private AdapterView.OnItemClickListener itemClickListener;
		/**
		 * The default of 2 selects the plain list adapter unless setListType is called before
		 * create.
		 */
		private int listType = 2;
		
		public StatusDialogBuilder(Context context) {
			this.context = context;
		}
		
		public StatusDialogBuilder setTitle(String title){
			this.title = title;
			return this;
		}
		
		public StatusDialogBuilder setItems(List items, AdapterView.OnItemClickListener listener){
			this.items = items;
			this.itemClickListener = listener;
			return this;
		}
		
		public StatusDialog create(){
			StatusDialog dialog = new StatusDialog(context, R.style.myDialog);
			LayoutInflater inflater = LayoutInflater.from(context);
			View layout = inflater.inflate(R.layout.status_dialog, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			TextView titleTV = (TextView) layout.findViewById(R.id.status_title);
			titleTV.setText(title);
			// The title is still set above; when it is null or "", its whole container is hidden
			// rather than shown blank.
			if (title == null || title.equals("")) {
				layout.findViewById(R.id.status_title_layout).setVisibility(View.GONE);
			}
			listView = (ListView) layout.findViewById(R.id.status_list);
			// Only the exact value 2 means the plain list. For example, 1, 0 or 3 all give the
			// radio adapter.
			if (listType == 2) {
				listView.setAdapter(new StatusListAdapter(context, items));
			} else {
				listView.setAdapter(new StatusRadioAdapter(context, items));
			}
			listView.setOnItemClickListener(itemClickListener);
			dialog.setContentView(layout);
			// Unlike the exit and login dialogs, a touch outside dismisses this one.
			dialog.setCanceledOnTouchOutside(true);
			
			DisplayMetrics metrics=context.getResources().getDisplayMetrics();		
			WindowManager.LayoutParams p=dialog.getWindow().getAttributes();
			int margin = DensityUtil.dpToPx(context, 25.0F);
	        p.width=metrics.widthPixels - margin * 2;
	        dialog.getWindow().setAttributes(p);
			
			return dialog;
		}
		
		/**
		 * Only affects dialogs built by later create calls.
		 */
		public StatusDialogBuilder setListType(int listType){
			this.listType = listType;
			return this;
		}
		
	}
	
}
