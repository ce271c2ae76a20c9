/*
 * Builds a wrap-up form for the current visitor's chat from the custom fields of the visitor's
 * code plan, and submits the entered values through ChatManager. Each onResume resolves the
 * visitor, clears the field container and rebuilds one widget per field, each bound to a FormField
 * that the application stores under the chat guid or the chat id string, depending on the server
 * version. The submit button validates required fields, builds a WrapUpRequest, sends it and shows
 * a progress dialog. The result comes back through a listener registered only between onResume and
 * onPause, is posted to the main handler, and either records the chat as wrapped up and switches
 * to tab 1 or shows the error message.
 */
package com.elvavia.livechat.activity.chats;

import app.constants.VerifyErrorCodes;

import PelsaNia.MessageText;

import app.cache.ChatManager;
import app.cache.LiveChatListener;

import app.util.IdConstants;
import app.util.DebugLog;
import app.util.IconTypefaceUtil;
import app.util.ToastRunnable;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.elvavia.livechat.activity.BaseActivity;
import com.elvavia.livechat.entity.CodePlan;
import com.elvavia.livechat.entity.CustomFieldSet;
import com.elvavia.livechat.entity.FormField;
import com.elvavia.livechat.entity.Visitor;
import com.elvavia.livechat.entity.WrapUpRequest;
import com.elvavia.livechat.widgets.LoginDialog;
import com.elvavia.livechat.widgets.MessageDialog;
import com.elvavia.livechat.widgets.custom.CustomCheckBox;
import com.elvavia.livechat.widgets.custom.CustomCheckBoxList;
import com.elvavia.livechat.widgets.custom.CustomDropDownList;
import com.elvavia.livechat.widgets.custom.CustomTextMulti;
import com.elvavia.livechat.widgets.custom.CustomTextSingle;
import com.elvavia.livechat.widgets.custom.SFieldWidget;
import com.livehelp100.livechat.R;

import java.util.Vector;

public class WrapUpActivity extends BaseActivity
{
	private static final String TAG = "WrapUpActivity";
	private Visitor visitor;
	private LinearLayout fieldContainer;
	private ScrollView scrollView;
	private Button backButton;
	private ChatManager chatService;
	/**
	 * Created when the activity is constructed, so runnables posted here (toasts, submit results)
	 * run on the UI thread.
	 */
	private Handler mainHandler = new Handler();
	private SubmitCallback submitCallback = new SubmitCallback();
	private LoginDialog submitDialog;
	private Vector customFields = new Vector();
	/**
	 * One FormField per custom field, at the same index, so values a widget edits stay in the
	 * stored vector.
	 */
	private Vector fieldValues = new Vector();
	private CodePlan codePlan;
	/**
	 * Set only by a type 301 field and sent as the request's drop-down value; if several such
	 * fields exist, the last one built wins.
	 */
	private CustomDropDownList dropDownField;
	/**
	 * Set only by a type 302 field and sent as the request's memo, with the same last-one-wins
	 * rule.
	 */
	private CustomTextMulti multiField;
	/**
	 * Field widgets in the order they were built; validation, scrolling and value collection walk
	 * this order.
	 */
	private Vector fieldViews = new Vector();
	private MessageDialog emptyViewDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		chatService = ChatManager.getInstance();
		setContentView(R.layout.wrap_up);
		// The buttons are wired once here, while the field widgets are rebuilt on every resume.
		initBackButton();
		initSubmitButton();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Submit results are handled only while this screen is resumed.
		chatService.removeListener(submitCallback);
		// The empty-form dialog is dropped on pause; if the plan still has no fields, the next
		// resume shows it again.
		if (emptyViewDialog != null)
		{
			dismissEmptyView();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		chatService.addListener(submitCallback);
		visitor = application.getCurrentVisitor();
		// Fallback order: the current visitor, then the visitor with a positive visitorId,
		// otherwise the visitor guid and then the chat guid.
		if (visitor == null)
		{
			if (application.visitorId > 0)
			{
				visitor = application.getVisitor(application.visitorId);
			}
			else
			{
				visitor = application.getVisitor(application.visitorGuid);
				
				if (visitor == null)
				{
					visitor = application.getVisitorByChatGuid(application.chatGuid);
				}
			}
		}
		// Rebuilt on each resume, so widgets reflect the stored field values rather than any stale
		// views.
		initViews();
		if (application.wrapupUIStatus == VerifyErrorCodes.RETRIES_EXCEEDED
		 || application.wrapupUIStatus == VerifyErrorCodes.TIME_OUT
		 || application.wrapupUIStatus == VerifyErrorCodes.ACCOUNT_LOCKED
		)
		{
			// Returns the form to its top when the wrap-up status is one of these three codes.
			scrollView.scrollTo(0, 0);
		}
	}

	private void initViews()
	{
		fieldContainer = (LinearLayout)findViewById(R.id.lly_wrap_up);
		scrollView = (ScrollView)findViewById(R.id.wrap_up_scroll);
		clearFieldViews();
		initFieldData();
	}

	private void initSubmitButton()
	{
		Button submitButton = (Button)findViewById(R.id.wrapup_submit_button);
		submitButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				submitWrapUp();
			}
		});
	}

	private void initBackButton()
	{
		backButton = (Button)findViewById(R.id.wrap_up_back_btn);
		IconTypefaceUtil.applyIconTypeface(this,backButton);
		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				goBack();
			}
		});
	}

	private void initFieldData()
	{
		if (visitor == null)
		{
			// Without a visitor the form stays empty, and submitWrapUp later returns without doing
			// anything.
			DebugLog.logError(TAG, "init Field Data: visitor is null!");
			DebugLog.logError(TAG, "visitorGuid:"+application.visitorGuid);
			return;
		}
		codePlan = chatService.getCodePlan(this.visitor.codePlanId);
		if (codePlan == null)
		{
			DebugLog.logError(TAG, "Can't get the code plan:");
			return;
		}
		customFields = codePlan.customFields;

		if (application.isChatServer9OrLater)
		{
			fieldValues = application.getFieldValue(visitor.chatGuid);
		}
		else
		{
			String tid = Integer.toString(visitor.chatId);
			fieldValues = application.getFieldValue(tid);
		}
		
		
		// With no fields, the scroll view is hidden and a dialog is shown whose confirm button
		// leaves the screen.
		if (customFields.size() == 0)
		{
			DebugLog.logDebug(TAG, "no custom fields.");
			scrollView.setVisibility(View.GONE);
			showEmptyView();
		}
		else
		{
			scrollView.setVisibility(View.VISIBLE);
		}
		for (int n = 0; n < customFields.size(); n++)
		{
			CustomFieldSet field = (CustomFieldSet)customFields.elementAt(n);
			if (n == (customFields.size() - 1))
			{
				// Only the last field is forced visible; the others keep their own flag.
				field.visible = true;
			}
			FormField sfieldValue = getFieldValue(n);
			addFieldView(field, sfieldValue);
		}
	}

	/**
	 * Pads the stored vector with one new FormField per call while it is shorter than the field
	 * list, and stores it under the chat key once the lengths match. Example: with 3 fields and 1
	 * stored value, n=0 adds one (size 2) and returns the stored value; n=1 adds another (size 3,
	 * saved) and returns it; n=2 adds nothing.
	 */
	private FormField getFieldValue(int n)
	{
		DebugLog.logDebug(TAG, "getFieldValue: " + fieldValues.size());
		if (fieldValues.size() < customFields.size())
		{
			FormField value = new FormField();
			fieldValues.add(value);
			if (fieldValues.size() == customFields.size())
			{
				if (application.isChatServer9OrLater)
				{
					application.addFieldValue(visitor.chatGuid, fieldValues);
				}
				else
				{
					String tid = Integer.toString(visitor.chatId);
					application.addFieldValue(tid, fieldValues);	
				}
				
				DebugLog.logDebug(TAG, "Add the new fieldValue: sfieldValues=" + fieldValues.size());
			}
		}
		return (FormField)fieldValues.get(n);
	}

	private void addFieldView(CustomFieldSet cfset, FormField cfvalue)
	{
		// The widget kind comes from cfset.order. Drop-down list type 1 is used for 3, and type 2
		// for 5 and 301. A value matching no case adds an empty View to the container but nothing
		// to fieldViews.
		int type = cfset.order;
		DebugLog.logDebug(TAG, "The field type is: " + cfset.id + "; value= " + cfvalue.fieldId);
		View view = new View(this);
		switch (type)
		{
			case 1:
				view = createTextSingle(cfset, cfvalue);
				break;
			case 2:
				view = createTextMulti(cfset, cfvalue);
				break;
			case 3:
				view = createDropDownList(cfset, 1, cfvalue);
				break;
			case 4:
				view = createCheckBox(cfset, cfvalue);
				break;
			case 5:
				view = createDropDownList(cfset, 2, cfvalue);
				break;
			case 6:
				view = createCheckBoxList(cfset, cfvalue);
				break;
			case 302:
				view = createTextMulti(cfset, cfvalue);
				multiField = (CustomTextMulti)view;
				break;
			case 301:
				view = createDropDownList(cfset, 2, cfvalue);
				dropDownField = (CustomDropDownList)view;
				break;			
		}
		fieldContainer.addView(view);
	}

	private View createTextSingle(CustomFieldSet cfset, FormField cfvalue)
	{
		CustomTextSingle textField = new CustomTextSingle(this);
		textField.bindField(cfset, cfvalue);
		fieldViews.add(textField);
		return textField;
	}

	private View createTextMulti(CustomFieldSet cfset, FormField cfvalue)
	{
		CustomTextMulti textMulti = new CustomTextMulti(this);
		textMulti.bind(cfset, cfvalue);
		fieldViews.add(textMulti);
		return textMulti;
	}

	private View createCheckBox(CustomFieldSet cfset, FormField cfvalue)
	{
		CustomCheckBox checkBox = new CustomCheckBox(this);
		checkBox.bind(cfset, cfvalue);
		fieldViews.add(checkBox);
		return checkBox;
	}

	private View createCheckBoxList(CustomFieldSet cfset, FormField cfvalue)
	{
		CustomCheckBoxList checkBoxList = new CustomCheckBoxList(this);
		checkBoxList.bind(cfset, cfvalue);
		// The tag is read back as a String in onCheckBoxListClick.
		checkBoxList.setTag(cfset.id);
		checkBoxList.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onCheckBoxListClick(v);
				// Tab 7 is opened only after onCheckBoxListClick has stored which list and which
				// chat key it edits.
				ChatsMainActivity.getInstance().setChatMainTab(7);
			}
		});
		fieldViews.add(checkBoxList);
		return checkBoxList;
	}

	private View createDropDownList(CustomFieldSet cfset, int tag, FormField cfvalue)
	{
		CustomDropDownList dropdownlist = new CustomDropDownList(this);
		dropdownlist.bind(cfset, cfvalue);
		dropdownlist.setListType(tag);
		// Hands the widget the activity that hosts this one, as returned by getParent().
		dropdownlist.setParent(getParent());
		fieldViews.add(dropdownlist);
		return dropdownlist;
	}

	/**
	 * Clearing dropDownField and multiField keeps widgets from an earlier build out of the next
	 * submit.
	 */
	private void clearFieldViews()
	{
		fieldContainer.removeAllViews();
		fieldViews.removeAllElements();
		dropDownField = null;
		multiField = null;
	}

	private void scrollToField(int n, SFieldWidget fieldView)
	{
		// Looks up the row by the same index n in the container, and scrolls so its top edge is at
		// the top of the view.
		View fieldRow = fieldContainer.getChildAt(n);
		int top = fieldRow.getTop();
		scrollView.scrollTo(0, top);
		fieldView.requestInputFocus();
	}

	/**
	 * Stops at the first required field, in build order, whose value is exactly the empty string:
	 * it shows a warning, scrolls to that field, focuses it and returns false.
	 */
	private boolean validateRequiredFields()
	{
		for (int n = 0; n < fieldViews.size(); n++)
		{
			SFieldWidget fieldView = (SFieldWidget)fieldViews.get(n);
			CustomFieldSet field = fieldView.getViewSField();
			if (field.required)
			{
				FormField value = fieldView.getSFieldValue();
				if (value.value.equals(""))
				{
					showSubmitWarning(field);
					scrollToField(n, fieldView);
					return false;
				}
			}
		}
		return true;
	}

	private void showEmptyView()
	{
		String text = getResources().getString(R.string.wrap_up_empty_view);
		// The dialog is built on the hosting parent activity rather than on this one.
		emptyViewDialog = new MessageDialog.MessageDialogBuilder(this.getParent()).setMessage(text)
		.setConfirmListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismissEmptyView();
				goBack();
			}
		}).create();
		emptyViewDialog.show();
	}

	private void dismissEmptyView()
	{
		emptyViewDialog.dismiss();
		// Nulled so onPause can tell whether a dialog is still showing.
		emptyViewDialog = null;
	}

	private void showSubmitWarning(CustomFieldSet field)
	{
		String pm = getResources().getString(R.string.wrap_up_submit_warning);
		Runnable runnable = new ToastRunnable(this, pm);
		// Posted through the handler, so the generic warning toast appears on the UI thread.
		mainHandler.post(runnable);
	}

	/**
	 * Records the tapped list and the key its values are kept under (as in initFieldData) before
	 * the caller switches to tab 7.
	 */
	private void onCheckBoxListClick(View v)
	{
		String tag = (String)v.getTag();
		DebugLog.logDebug(TAG, "The current checkboxlis = " + tag);
		application.currentCustomCheckBoxList = (CustomCheckBoxList)v;

		String tid = Integer.toString(visitor.chatId);
		application.currentWrapupID = application.isChatServer9OrLater ? visitor.chatGuid : tid;
	}

	private void onSubmitSuccess()
	{
		DebugLog.logDebug(TAG, "submit succ: chatid=" + visitor.chatId);
		// Both the numeric chat id and the chat guid are recorded, whatever the server version.
		application.wrappedUpChatIds.add(Integer.valueOf(visitor.chatId));
		application.wrappedUpChatGuids.add(visitor.chatGuid);
		String pm = getResources().getString(R.string.wrap_up_submit_succ);
		Runnable runnable = new ToastRunnable(this, pm);
		mainHandler.post(runnable);
	}

	/**
	 * Does nothing without a visitor (the form was not built) or unless every required field has
	 * a value. The result arrives through SubmitCallback, which dismisses the progress dialog.
	 */
	private void submitWrapUp()
	{
		DebugLog.logDebug(TAG, "submit WrapUp : ");
		if (visitor == null)
		{
			return;
		}
		// These visitor identifiers go to submitWrapup directly, apart from the ones placed inside
		// the request.
		long visitorId = visitor.visitorId;
		String guid = visitor.visitorGuid;
		if (validateRequiredFields())
		{
			WrapUpRequest request = new WrapUpRequest();
			// Newer servers identify the chat by guids, older ones by numeric ids.
			if (application.isChatServer9OrLater)
			{
				request.visitorGuid = this.visitor.visitorGuid;
				request.chatGuid =this.visitor.chatGuid;				
			}
			else
			{
				request.visitorId = this.visitor.visitorId;
				request.chatId =this.visitor.chatId;
			}

			// With a 301 field, its typeId is sent, except that on the X version "0" becomes
			// EMPTY_ID. Without one, PRESET_ID_1 is sent on the X version and "-1" otherwise.
			if (dropDownField != null)
			{
				FormField ddlField = dropDownField.getSFieldValue();
				request.dropDownValue = ddlField.typeId;

				if (application.isXVersion)
				{
					if (ddlField.typeId.equals("0")) 
					{
						request.dropDownValue = IdConstants.EMPTY_ID;
					}
				}								
			}
			else
			{
				if (application.isXVersion)
				{
					request.dropDownValue = IdConstants.PRESET_ID_1;
				}
				else
				{
					request.dropDownValue = "-1";
				}
				
			}

			if (multiField != null)
			{
				FormField mfield = multiField.getSFieldValue();
				request.memo = mfield.value;
			}
			else
			{
				// Without a 302 field the memo is sent as an empty string.
				request.memo = "";
			}
			request.fieldValues = collectFieldValues();
			String message = request.buildMessage();
			DebugLog.logDebug(TAG, "wrap up message: " + message);
			chatService.submitWrapup(visitorId, guid, message, new MessageText());

			// Created once on ChatsMainActivity and reused for later submits; SubmitResultRunnable
			// dismisses it.
			if (submitDialog == null)
			{
				submitDialog = new LoginDialog.LoginDialogBuilder(ChatsMainActivity.getInstance()).setMessage("").create();
			}
			submitDialog.show();
		}
	}

	/**
	 * Gathers widget values in fieldViews order, filtering on each FormField's position rather
	 * than on the field's order.
	 */
	private Vector collectFieldValues()
	{
		Vector fvalues = new Vector();
		for (int n = 0; n < fieldViews.size(); n++)
		{
			SFieldWidget fieldView = (SFieldWidget)fieldViews.get(n);
			FormField value = fieldView.getSFieldValue();
			int type = value.position;
			// Types 301 and 302 are sent as the drop-down value and the memo instead
			if ((type == 301) || (type == 302) )
			{
				continue;
			}
			fvalues.add(value);
		}
		return fvalues;
	}

	/**
	 * Both events are treated as a submit result and handed to the UI thread through mainHandler.
	 */
	private class SubmitCallback extends LiveChatListener
	{
		@Override
		public void onTimestamp(int result, String errorMessage)
		{
			// The result code decides the outcome: 0 counts as success, and any other code shows
			// errorMessage.
			mainHandler.post(new SubmitResultRunnable(result, errorMessage));
		}

		// a refused submit comes back as an error event
		@Override
		public void onError(int result, String errorMessage)
		{
			mainHandler.post(new SubmitResultRunnable(result, errorMessage));
		}
	}

	private class SubmitResultRunnable implements Runnable
	{
		private int code;
		private String message;

		public SubmitResultRunnable(int code, String message)
		{
			this.code = code;
			this.message = message;
		}

		@Override
		public void run()
		{
			// Any exception, including one from dismissing the dialog, is caught and ignored, so
			// the rest of the handling is skipped silently.
			try
			{
				submitDialog.dismiss();
				if (code == 0)
				{
					onSubmitSuccess();
					// After a successful submit the chat is recorded as wrapped up and the main
					// tab 1 is shown.
					ChatsMainActivity.getInstance().setChatMainTab(1);
				}
				else
				{
					Toast toast = Toast.makeText(WrapUpActivity.this, message, Toast.LENGTH_SHORT);
					toast.show();
				}
			}
			catch (Exception e)
			{
			}
		}
	}

	private void goBack()
	{
		DebugLog.logDebug(TAG, "go back");
		// Clears the list a checkbox-list click may have recorded before returning to tab 1.
		application.currentCustomCheckBoxList = null; 
		ChatsMainActivity.getInstance().setChatMainTab(1);
	}
}
