/*
 * Shows a trial-period screen whose picture depends on the "expired" flag and "days" count in the
 * starting Intent. It offers three actions: open a sales page in a browser, continue into
 * MainActivity, or close. initViews reads the extras and wires the views once, after
 * setContentView. onResume then picks the image each time the screen comes back to the foreground.
 */
package com.elvavia.livechat.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.IconTypefaceUtil;

import com.livehelp100.livechat.R;

public class ProbationActivity extends Activity{
	
	private ImageView dateImage;
	private Button contactSalesButton,backButton;
	private TextView continueText;
	/**
	 * Only 0, 1 and 2 change the image; any other value leaves the ImageView's current image in
	 * place.
	 */
	private int days;
	private boolean expired;
	
	private void initViews(){
		Intent intent = getIntent();
		// Without extras this falls back to 0 days and not expired, so the screen shows
		// remain_day_1 with the continue option visible.
		days = intent.getIntExtra("days", 0);
		expired = intent.getBooleanExtra("expired", false);
		dateImage = (ImageView)findViewById(R.id.probation_date_showimg);
		contactSalesButton = (Button)findViewById(R.id.contact_sales_button);
		continueText = (TextView) findViewById(R.id.continue_to_use);
		
		contactSalesButton.setOnClickListener(new ContactSalesClickListener());
		continueText.setOnClickListener(new ContinueClickListener());
		
		backButton = (Button)findViewById(R.id.probation_back_btn);
		IconTypefaceUtil.applyIconTypeface(this, backButton);
		backButton.setOnClickListener(new BackClickListener());
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.probation);
		
		initViews();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();		
		if(expired){
			// 刷新试用过期的页面
			dateImage.setImageResource(R.drawable.outofdate);
			// INVISIBLE hides the continue option but keeps its layout space, so an expired trial
			// leaves only contact-sales and back.
			continueText.setVisibility(View.INVISIBLE);
		}else{
			// The drawable number is days plus one: for example, days = 2 selects remain_day_3.
			switch (days) {
			case 0:
				dateImage.setImageResource(R.drawable.remain_day_1);
				break;
			case 1:
				dateImage.setImageResource(R.drawable.remain_day_2);
				break;	
			case 2:
				dateImage.setImageResource(R.drawable.remain_day_3);
				break;	
			}
		}
	}
	
	private class BackClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			finish();
		}		
	}
	
	private class ContactSalesClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
    		Intent intent = new Intent();
    		intent.setAction(Intent.ACTION_VIEW);
    		// ACTION_VIEW with the contactSalesUrl string resource lets the system pick an app to
    		// open the page.
    		Uri url = Uri.parse(ProbationActivity.this.getString(R.string.contactSalesUrl));
    		intent.setData(url);
        	startActivity(intent);			
		}		
	}

	private class ContinueClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(ProbationActivity.this,MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
			startActivity(intent);
			// Finishing here means Back from MainActivity does not return to this screen.
			finish();
		}
	}
}
