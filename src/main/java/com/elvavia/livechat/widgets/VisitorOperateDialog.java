/*
 * Builds a visitor-actions list dialog from a caller-supplied item list and one item-click
 * listener. It always uses StatusListAdapter and has no title or list-type choice. The constructor
 * is protected, so callers outside the package build it through
 * VisitorOperateDialogBuilder.create. The dialog closes on an outside touch, and its window width
 * is set the same way as in the other builders.
 */
package com.elvavia.livechat.widgets;

import app.ui.adapter.StatusListAdapter;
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

import com.livehelp100.livechat.R;

import java.util.List;

public class VisitorOperateDialog extends Dialog {

	protected VisitorOperateDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class VisitorOperateDialogBuilder{
		private Context context;
		private List items;
		/**
		 * Holds the list of the most recent create call. Each create replaces it.
		 */
		private ListView listView;
		private AdapterView.OnItemClickListener itemClickListener;
		
		public VisitorOperateDialogBuilder(Context context) {
			this.context = context;
		}
		
		/**
		 * The items and the listener are stored together. They are read only in create, so changes
		 * after create do not reach a built dialog.
		 */
		public VisitorOperateDialogBuilder setItems(List items, AdapterView.OnItemClickListener listener){
			this.items = items;
			this.itemClickListener = listener;
			return this;
		}
		
		public VisitorOperateDialog create(){
			VisitorOperateDialog dialog = new VisitorOperateDialog(context, R.style.myDialog);
			LayoutInflater inflater = LayoutInflater.from(context);
			View layout = inflater.inflate(R.layout.visitor_operate_dialog, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			listView = (ListView) layout.findViewById(R.id.visitor_operate_list);
			listView.setAdapter(new StatusListAdapter(context, items));
			// With a null listener, the rows show but item clicks do nothing.
			listView.setOnItemClickListener(itemClickListener);
			dialog.setContentView(layout);
			dialog.setCanceledOnTouchOutside(true);

			DisplayMetrics metrics=context.getResources().getDisplayMetrics();		
			WindowManager.LayoutParams p=dialog.getWindow().getAttributes();
			int margin = DensityUtil.dpToPx(context, 25.0F);
	        // Example: on a 1440-pixel screen with a margin of 100, the width is 1440 - 200 =
	        // 1240.
	        p.width=metrics.widthPixels - margin * 2;
	        dialog.getWindow().setAttributes(p);
			
			return dialog;
		}
		
	}
	
}
