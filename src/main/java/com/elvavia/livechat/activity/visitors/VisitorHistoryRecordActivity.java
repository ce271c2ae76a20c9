/*
 * Shows one visitor's past chat session or offline message, fetched on demand and kept in memory.
 * A record is requested in onResume from the ids held on application, or when a broadcast with
 * operateId 3 names a history entry. A cache hit renders at once; otherwise one of three loaders
 * is asked, chosen by server flags on application. Every loader reports back through a listener
 * that posts a HistoryResultRunnable to the main-thread handler, which caches the record under
 * both id keys and renders it. Rendering first clears the shared item lists, then fills and binds
 * either the chat sections or the offline-message panels.
 */
package com.elvavia.livechat.activity.visitors;

import app.ui.adapter.VisitorInfoAdapter;

import DorveLix.KeyValue;

import PelsaNia.MessageText;

import app.cache.ChatManager;
import app.cache.ChatHistoryApi;
import app.cache.ChatHistoryCallback;
import app.cache.ChatListCallback;
import app.cache.LiveChatListener;
import app.cache.ChatHistoryLoader;

import app.util.ChatHtmlUtils;
import app.util.DateUtil;
import app.util.IconTypefaceUtil;
import app.util.SymbolConstants;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvavia.livechat.activity.BaseActivity;
import com.elvavia.livechat.entity.ChatRecord;
import com.elvavia.livechat.entity.CodePlan;
import com.elvavia.livechat.entity.CustomFieldSet;
import com.elvavia.livechat.entity.CustomVariable;
import com.elvavia.livechat.entity.FormField;
import com.elvavia.livechat.entity.OfflineMessage;
import com.elvavia.livechat.entity.Visitor;
import com.livehelp100.livechat.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Listeners and the receiver are registered in onCreate and removed in onDestroy. initViews must
 * have run before any record is rendered, because the show methods write straight into the cached
 * view fields.
 */
public class VisitorHistoryRecordActivity extends BaseActivity {

    private Button backButton;

    private TextView titleText;

    private LinearLayout wrapupSection;
    private ListView wrapupInfoList;
    /**
     * Rows for the wrap-up section: category, wrap-up comment and wrap-up form fields, in that
     * order.
     */
    private List wrapupItems = new ArrayList();

    private LinearLayout prechatSection;
    private ListView prechatList;
    /**
     * Rows for the custom-variables section, filled from transcript.customVariables.
     */
    private List customVariableItems = new ArrayList();

    private LinearLayout customVariablesSection;
    private ListView customVariableList;
    /**
     * Rows for the offline message's form fields, bound to offlineCustomFieldList.
     */
    private List offlineFieldItems = new ArrayList();

    private LinearLayout chatContentSection;
    private TextView chatContentText;

    private LinearLayout postchatSection;
    private ListView postchatList;
    /**
     * Rows for the post-chat section: rating grade, rating comment, then post-chat form fields.
     */
    private List ratingItems = new ArrayList();

    private LinearLayout chatDetailPanel;
    private LinearLayout offlinePanel1;
    private LinearLayout offlinePanel2;
    private TextView offlineTitleText;
    private TextView offlineMessageText;
    private TextView offlineTimeText;
    private TextView offlineNameText;
    private TextView offlineEmailText;
    private ListView offlineCustomFieldList;
    /**
     * Rows for the pre-chat section: contact details followed by pre-chat form fields.
     */
    private List prechatItems = new ArrayList();

    private ChatManager historyManager;
    private ChatHistoryApi historyLoader;
    private ChatHistoryLoader x2HistoryLoader;
    private ViewGroup progressLayout;
    private OperateReceiver operateReceiver;

    private HistoryListener historyListener = new HistoryListener();
    private LoaderListener loaderListener = new LoaderListener();
    private X2HistoryListener x2Listener = new X2HistoryListener();
    /**
     * Created while the activity is constructed on the main thread, so posted runnables update
     * views on that thread whatever thread the loader callbacks run on.
     */
    private Handler handler = new Handler();
    // Loaded records cached under "<id>,<sessionType>"
    private Map historyByIdMap = new HashMap();
    /**
     * Same records keyed by "<historyNewId>,<sessionType>". Lookups use this map when
     * isChatServer9OrLater is set and the other map otherwise; both are filled on every successful
     * load.
     */
    private Map historyByNewIdMap = new HashMap();

    class BackClickListener implements View.OnClickListener {

        /**
         * Switches the visitors main screen to tab 2. If getInstance returns null or the switch
         * throws, the exception is swallowed and the screen stays as it is.
         */
        public void onClick(View v) {
            try {
                VisitorsMainActivity visitorMain = VisitorsMainActivity.getInstance();
                visitorMain.setVisitorsMainTab(2);
            } catch (Exception e) {

            }

        }
    }

    /**
     * Binds even when items is empty, producing an empty list; the offline panel's visibility is
     * handled by setChatPanelVisible instead.
     */
    private void bindListView(ListView lstView, List items) {
        VisitorInfoAdapter infoAdapter = new VisitorInfoAdapter(this,
                items);
        lstView.setAdapter(infoAdapter);
        ChatHtmlUtils.fitListViewToContent(lstView);
    }

    /**
     * The section is shown only when it has at least one row. With zero rows it is set GONE, so an
     * empty block never appears.
     */
    private void bindSection(LinearLayout section, ListView list, List items) {
        if (items.size() > 0) {
            section.setVisibility(View.VISIBLE);
            VisitorInfoAdapter infoAdapter = new VisitorInfoAdapter(VisitorHistoryRecordActivity.this, items);
            list.setAdapter(infoAdapter);
            ChatHtmlUtils.fitListViewToContent(list);
        } else {
            section.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the groupName of the code plan's CustomFieldSet whose order equals customField. Falls
     * back to defaultValue when the code plan is unknown, has no custom fields, or none match.
     */
    private String findCustomFieldValue(int customField, String campaignId,
                                        String defaultValue) {
        CodePlan codePlan = historyManager.getCodePlan(campaignId);
        if (codePlan != null && codePlan.customFields != null && codePlan.customFields.size() != 0) {
            Iterator itr = codePlan.customFields.iterator();
            while (itr.hasNext()) {
                CustomFieldSet cfs = (CustomFieldSet) itr.next();
                // The first match in iteration order wins, so a duplicate order resolves to the
                // earlier CustomFieldSet.
                if (cfs.order == customField)
                    return cfs.groupName;
            }
        }
        return defaultValue;

    }

    private void showHistoryRecord(ChatRecord record) {
        // Must run before filling: the item lists are reused between records, and without clearing
        // them the rows of the previous record would be appended to the new one.
        clearSectionViews();
        // sessionType 0 is a chat transcript. Every other value, including -1, is treated as an
        // offline message and reads record.offlineMessage.
        if (record.sessionType == 0) {
            showChatDetail(record);
        } else {
            showOfflineMessage(record);
        }
        // Hides the progress indicator raised by onResume or the receiver once content is in
        // place.
        progressLayout.setVisibility(View.GONE);
    }

    private void showChatDetail(ChatRecord record) {
        titleText.setText(getString(R.string.visitor_history));
        if (record == null) {
            return;
        }
        setChatPanelVisible(true);

        if (!record.category.isEmpty()) {
            // Example: if the code plan has a CustomFieldSet with order 301 and groupName
            // "Reason", the row key becomes "Reason: "; with no code plan or no match it is
            // "Category: ".
            String category = findCustomFieldValue(301, record.transcript != null ? record.transcript.campaignId : null, "Category");
            wrapupItems.add(new KeyValue(category + ": ", record.category));
        }

        if (record.transcript != null) {
            // Each transcript string tested with isEmpty here must be non-null; an empty string
            // simply omits its row.
            if (!record.transcript.wrapupComment.isEmpty()) {
                String category = findCustomFieldValue(302, record.transcript.campaignId, "Comment");
                wrapupItems.add(new KeyValue(category + ": ", record.transcript.wrapupComment));
            }

            appendCustomFields(wrapupItems, record.transcript.wrapupFields);
            bindSection(wrapupSection, wrapupInfoList, wrapupItems);

            // Custom variables go into customVariableItems and are shown in the custom-variables
            // section. The pre-chat section is built from prechatItems below.
            appendCustomVariables(customVariableItems, record.transcript.customVariables);
            bindSection(customVariablesSection, customVariableList, customVariableItems);

            if (!record.transcript.name.isEmpty()) {
                prechatItems.add(new KeyValue("Name: ", record.transcript.name));
            }
            if (!record.transcript.email.isEmpty()) {
                prechatItems.add(new KeyValue("Email: ", record.transcript.email));
            }
            if (!record.transcript.phone.isEmpty()) {
                prechatItems.add(new KeyValue("Phone: ", record.transcript.phone));
            }
            if (!record.transcript.company.isEmpty()) {
                prechatItems.add(new KeyValue("Company: ", record.transcript.company));
            }
            if (!record.transcript.productService.isEmpty()) {
                prechatItems.add(new KeyValue("Product Service: ", record.transcript.productService));
            }

            appendCustomFields(prechatItems, record.transcript.preChatFields);
            bindSection(prechatSection, prechatList, prechatItems);

            // The whole message list becomes one HTML string shown in a single TextView. Links in
            // it are clickable because initViews set LinkMovementMethod.
            chatContentText.setText(ChatHtmlUtils.fromHtml(ChatHtmlUtils.buildTranscriptHtml(record.transcript.messages)));
            chatContentSection.setVisibility(View.VISIBLE);

            if (!record.transcript.ratingGrade.isEmpty()) {
                ratingItems.add(new KeyValue("Rating: ", record.transcript.ratingGrade));
            }
            if (!record.transcript.ratingComment.isEmpty()) {
                ratingItems.add(new KeyValue("Rating Comment: ", record.transcript.ratingComment));
            }

            // Post-chat form fields are appended after the rating rows, so they are listed beneath
            // them.
            appendCustomFields(ratingItems, record.transcript.postChatFields);
            bindSection(postchatSection, postchatList, ratingItems);
        }
    }

    private void showOfflineMessage(ChatRecord record) {
        // For any non-zero sessionType the record must carry a non-null offlineMessage.
        OfflineMessage message = record.offlineMessage;
        setChatPanelVisible(false);
        titleText.setText(getString(R.string.session_leave_meaasge));
        offlineTitleText.setText(message.subject);
        offlineMessageText.setText(message.message);
        offlineTimeText.setText(DateUtil.formatDateTime(message.createdTime));
        offlineNameText.setText(message.name);
        offlineEmailText.setText(message.email);
        appendCustomFields(offlineFieldItems, message.formFields);
        // Uses bindListView rather than bindSection, so the field list is bound even when it has
        // no rows.
        bindListView(offlineCustomFieldList, offlineFieldItems);
    }

    private class HistoryResultRunnable implements Runnable {

        private ChatRecord record;
        private int resultCode;
        private String message;

        public HistoryResultRunnable(int resultCode, String message, ChatRecord record) {
            this.record = record;
            this.resultCode = resultCode;
            this.message = message;
        }

        public void run() {
            // resultCode 0 means success, and only then is the record cached and shown. Any other
            // code hides the progress indicator, shows the loader's message as a toast and leaves
            // the current content untouched.
            if (resultCode == 0) {
                // Example: historyId 42 with sessionType 0 is stored under "42,0". Filling both
                // maps lets a later lookup hit whichever key the version flag selects.
                historyByIdMap.put(record.historyId + "," + record.sessionType, record);
                historyByNewIdMap.put(record.historyNewId + "," + record.sessionType, record);
                showHistoryRecord(record);
            } else {
                progressLayout.setVisibility(View.GONE);
                Toast.makeText(VisitorHistoryRecordActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        }

    }

    private class HistoryListener extends LiveChatListener {

        @Override
        public void onConfigLoaded(final int resultCode, final String message, final ChatRecord record) {
            // All three listeners forward in the same way, so a result takes the same path
            // whichever loader produced it.
            handler.post(new HistoryResultRunnable(resultCode, message, record));
        }

    }

    private class LoaderListener extends ChatHistoryCallback {

        @Override
        public void onRecordLoaded(final int resultCode, final String message, final ChatRecord record) {
            handler.post(new HistoryResultRunnable(resultCode, message, record));
        }

    }

    private class X2HistoryListener extends ChatListCallback {

        @Override
        public void onRecordLoaded(final int resultCode, final String message, final ChatRecord record) {
            handler.post(new HistoryResultRunnable(resultCode, message, record));
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.visitor_history_record);
        historyManager = ChatManager.getInstance();
        // Each addListener is paired with a removeListener in onDestroy. Without the removal, the
        // singleton would keep posting results to a destroyed activity.
        historyManager.addListener(historyListener);

        historyLoader = ChatHistoryApi.getInstance();
        historyLoader.addListener(loaderListener);

        x2HistoryLoader = ChatHistoryLoader.getInstance();
        x2HistoryLoader.addListener(x2Listener);

        progressLayout = (ViewGroup) findViewById(R.id.history_record_progresslayout);

        registerOperateReceiver();

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerOperateReceiver; the receiver is registered once in onCreate, so it
        // is unregistered once here.
        this.unregisterReceiver(operateReceiver);
        historyManager.removeListener(historyListener);
        historyLoader.removeListener(loaderListener);
        x2HistoryLoader.removeListener(x2Listener);
    }

    private void registerOperateReceiver() {
        operateReceiver = new OperateReceiver();
        IntentFilter filter = new IntentFilter("com.elvavia.livechat.visitors_main.operateId");
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        registerReceiver(operateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    class OperateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra yields 0, which matches no case. Only operateId 3 is acted on; any
            // other value is ignored.
            int operateId = intent.getIntExtra("operateId", 0);
            switch (operateId) {
                case 3:
                    progressLayout.setVisibility(View.VISIBLE);
                    // Missing extras default to -1. historyNewId may be null, giving a lookup key
                    // of "null,<sessionType>".
                    long historyId = intent.getLongExtra("historyId", -1);
                    String historyNewId = intent.getStringExtra("historyNewId");
                    int sessionType = intent.getIntExtra("sessionType", -1);

                    ChatRecord record = null;
                    if (application.isChatServer9OrLater) {
                        record = (ChatRecord) historyByNewIdMap.get(historyNewId + "," + sessionType);
                    } else {
                        record = (ChatRecord) historyByIdMap.get(historyId + "," + sessionType);
                    }
                    if (record != null) {
                        showHistoryRecord(record);
                    } else {
                        // The branch order matters: isX2 is checked before isXVersion and before
                        // isChatServer9OrLater, so the first matching flag decides the loader.
                        if (application.isX2) {
                            // A sessionType other than 0 or 1 sends no request, and the progress
                            // indicator stays visible.
                            if (sessionType == 0) {
                                // The boolean tells the loader the record type: true for a chat
                                // transcript, false for an offline message.
                                x2HistoryLoader.loadDetail(historyNewId, true);
                            } else if (sessionType == 1) {
                                x2HistoryLoader.loadDetail(historyNewId, false);
                            }
                        } else if (application.isXVersion) {
                            if (sessionType == 0) {
                                historyLoader.fetchChatRecord(historyNewId, true);
                            } else if (sessionType == 1) {
                                historyLoader.fetchChatRecord(historyNewId, false);
                            }
                        } else if (application.isChatServer9OrLater) {
                            if (sessionType == 0) {
                                historyLoader.fetchChatRecord(historyNewId, true);
                            } else if (sessionType == 1) {
                                historyLoader.fetchChatRecord(historyNewId, false);
                            }
                        } else {
                            // This path keys the request by the numeric historyId and passes
                            // sessionType through unchanged, with a new MessageText on each call.
                            historyManager.fetchContactHistoryDetails(historyId, sessionType, new MessageText());
                        }
                    }
                    break;
            }
        }

    }

    /**
     * Keeps exactly one of two states on screen: the chat detail panel, or both offline panels.
     */
    private void setChatPanelVisible(boolean visible) {
        if (visible) {
            chatDetailPanel.setVisibility(View.VISIBLE);
            offlinePanel1.setVisibility(View.GONE);
            offlinePanel2.setVisibility(View.GONE);
        } else {
            chatDetailPanel.setVisibility(View.GONE);
            offlinePanel1.setVisibility(View.VISIBLE);
            offlinePanel2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Leaves the offline panels alone; setChatPanelVisible switches those once the record type is
     * known.
     */
    private void clearSectionViews() {
        wrapupSection.setVisibility(View.GONE);
        chatContentSection.setVisibility(View.GONE);
        prechatSection.setVisibility(View.GONE);
        customVariablesSection.setVisibility(View.GONE);
        postchatSection.setVisibility(View.GONE);
        wrapupItems.clear();
        customVariableItems.clear();
        offlineFieldItems.clear();
        prechatItems.clear();
        ratingItems.clear();
    }

    /**
     * Turns each CustomVariable into a row keyed "name: ". Every bullet symbol in the value is
     * replaced by a comma. contents and each value must be non-null. Rows go into the list passed
     * in, which callers always supply as one of the item fields.
     */
    protected void appendCustomVariables(List formFields, List contents) {
        if (formFields == null) {
            formFields = new ArrayList();
        }

        for (CustomVariable customVariable : (List<CustomVariable>) contents) {
            // Example: name "Sizes" with value "S", bullet, "M" gives the row "Sizes: " → "S,M".
            formFields.add(new KeyValue(customVariable.name + ": ", customVariable.value.replace(SymbolConstants.bulletSymbol, ",")));
        }
    }

    /**
     * Same conversion as appendCustomVariables, for FormField items: "fieldName: " plus the value
     * with bullets replaced by commas. contents must be non-null.
     */
    protected void appendCustomFields(List formFields, List contents) {
        if (formFields == null) {
            formFields = new ArrayList();
        }

        // Same conversion for FormField items: the key is fieldName plus ": ", and bullets in the
        // value become commas.
        for (FormField field : (List<FormField>) contents) {
            formFields.add(new KeyValue(field.fieldName + ": ", field.value.replace(SymbolConstants.bulletSymbol, ",")));
        }
    }

    /**
     * Caches every view the render methods write to. It is called from onCreate, before onResume
     * can trigger rendering.
     */
    protected void initViews() {
        backButton = (Button) findViewById(R.id.history_record_back_btn);
        IconTypefaceUtil.applyIconTypeface(this, backButton);
        backButton.setOnClickListener(new BackClickListener());

        titleText = (TextView) findViewById(R.id.visitor_history_title_txt);

        wrapupSection = (LinearLayout) findViewById(R.id.history_section_wrapupinfo);
        wrapupInfoList = (ListView) findViewById(R.id.history_wrapupinfo);

        customVariablesSection = (LinearLayout) findViewById(R.id.history_section_customvariables);
        customVariableList = (ListView) findViewById(R.id.history_customvariable);

        prechatSection = (LinearLayout) findViewById(R.id.history_section_prechat);
        prechatList = (ListView) findViewById(R.id.history_prechat);

        chatContentSection = (LinearLayout) findViewById(R.id.history_section_chatcontent);
        chatContentText = (TextView) findViewById(R.id.history_chatcontent);
        // Required for the links in the transcript HTML to respond to taps.
        chatContentText.setMovementMethod(LinkMovementMethod.getInstance());

        // The layout ids are used exactly as spelled in the layout resource.
        postchatSection = (LinearLayout) findViewById(R.id.history_section_poatchat);
        postchatList = (ListView) findViewById(R.id.history_poatchat);

        chatDetailPanel = (LinearLayout) findViewById(R.id.chat_detail_panel);
        offlinePanel1 = (LinearLayout) findViewById(R.id.offline_message_panel1);
        offlinePanel2 = (LinearLayout) findViewById(R.id.offline_message_panel2);

        offlineTitleText = (TextView) findViewById(R.id.offline_message_field_title);
        offlineMessageText = (TextView) findViewById(R.id.offline_message_field_message);
        offlineTimeText = (TextView) findViewById(R.id.offline_message_field_time);
        offlineNameText = (TextView) findViewById(R.id.offline_message_field_name);
        offlineEmailText = (TextView) findViewById(R.id.offline_message_field_email);
        offlineCustomFieldList = (ListView) findViewById(R.id.offline_message_field_customfield);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The progress indicator is shown on every resume. It is hidden only when a record is
        // rendered or a load fails.
        progressLayout.setVisibility(View.VISIBLE);
        ChatRecord record = null;
        // The cache lookup mirrors the receiver's: the new-id map for 9-or-later servers, the
        // numeric-id map otherwise.
        if (application.isChatServer9OrLater) {
            record = (ChatRecord) historyByNewIdMap.get(application.historyNewId + "," + application.sessionType);
        } else {
            record = (ChatRecord) historyByIdMap.get(application.historyId + "," + application.sessionType);
        }
        if (record != null) {
            showHistoryRecord(record);
        } else {
            // Here isX2 is checked, then isChatServer9OrLater. isXVersion is not consulted, so
            // without either flag the request falls through to fetchContactHistoryDetails.
            if (application.isX2) {
                if (application.sessionType == 0) {
                    x2HistoryLoader.loadDetail(application.historyNewId, true);
                } else if (application.sessionType == 1) {
                    x2HistoryLoader.loadDetail(application.historyNewId, false);
                }
            } else if (application.isChatServer9OrLater) {
                if (application.sessionType == 0) {
                    historyLoader.fetchChatRecord(application.historyNewId, true);
                } else if (application.sessionType == 1) {
                    historyLoader.fetchChatRecord(application.historyNewId, false);
                }
            } else {
                historyManager.fetchContactHistoryDetails(application.historyId, application.sessionType, new MessageText());
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For back, the screen switches to tab 2 and returns false without calling super, so the
        // default back handling in super.onKeyDown does not run for this key. Other keys go to
        // super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                VisitorsMainActivity visitorMain = VisitorsMainActivity.getInstance();
                visitorMain.setVisitorsMainTab(2);
            } catch (Exception e) {
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

}
