/*
 * Shows one visitor's profile to a live-chat operator: country flag, name, email, pre-chat
 * answers, custom variables, location, referrer, device details, a chat and visit count, and a
 * button that either joins the visitor's chat or invites the visitor. Visitor data arrives by two
 * paths. onResume looks the visitor up from the application state, and the ChatManager listener
 * posts any visitor it is handed onto the Handler. Both paths end in showVisitorInfo, which stores
 * the visitor in a field that canJoinChat and the click handler read. The listener and the
 * broadcast receiver set up during onCreate are released in onDestroy, and the receiver re-enables
 * the button that a click disables.
 */
package com.elvavia.livechat.activity.visitors;

import PelsaNia.MessageText;
import app.cache.ChatManager;
import app.cache.DataCache;
import app.cache.LiveChatListener;
import DorveLix.KeyValue;
import app.ui.adapter.VisitorInfoAdapter;
import app.util.ChatHtmlUtils;
import app.util.IconTypefaceUtil;
import app.util.SymbolConstants;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elvavia.livechat.activity.BaseActivity;
import com.elvavia.livechat.activity.MainActivity;
import com.elvavia.livechat.activity.chats.ChatsMainActivity;
import com.elvavia.livechat.entity.Agent;
import com.elvavia.livechat.entity.Chat;
import com.elvavia.livechat.entity.ChatConfig;
import com.elvavia.livechat.entity.FormField;
import com.elvavia.livechat.entity.CustomVariable;
import com.elvavia.livechat.entity.Visitor;
import com.elvavia.livechat.widgets.custom.RoundImageView;
import com.livehelp100.livechat.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The application field used for visitor ids, guids, the chat list and the server-version flag is
 * inherited from BaseActivity.
 */
public class VisitorInfoActivity extends BaseActivity {
    private ChatManager chatManager;
    /**
     * Added to ChatManager in initViews and removed in onDestroy, so visitor pushes reach this
     * screen only while it exists.
     */
    private VisitorDataListener dataListener = new VisitorDataListener();
    /**
     * Created when the activity is instantiated, so it is bound to the main thread's looper, and
     * listener callbacks posted through it run where views may be touched.
     */
    private Handler handler = new Handler();
    private ViewGroup topBar;
    private ViewGroup progressLayout;
    private RoundImageView avatarImage;
    private TextView nameText;
    private TextView emailText;
    private TextView locationText;
    private TextView whereFromText;
    private TextView deviceInfoText;
    private TextView currentPageText;
    private TextView historyText;
    private TextView gotoChatHistoryText;
    private Button operateButton;
    // 1 = join the chat, 2 = invite the visitor
    private int operateAction = 0;
    private ListView prechatList;
    private ListView customVariableList;
    private LinearLayout prechatSection;
    private LinearLayout customVariablesSection;
    private LinearLayout whereFromSection;
    private LinearLayout historySection;
    private TextView titleText;
    private Button backButton;
    private ResetButtonReceiver resetButtonReceiver;
    /**
     * The visitor currently shown; it is null until onResume or the listener supplies one.
     */
    private Visitor visitor;
    /**
     * Starts true, so the first onResume loads the visitor, and the back and operate paths set it
     * true again.
     */
    private boolean needsRefresh = true;
    private List prechatItems = new ArrayList();
    private List customVariableItems = new ArrayList();
    /**
     * The result depends on the local operator config and the visitor field. With no
     * current operator or no loaded visitor it is false. If findOperator finds an agent for the
     * department, true only when that agent's visitorIds holds the operator's operatorId. Otherwise
     * status 0 is true when involvedInChatOpIds is null, empty or holds that id; statuses 1 and 2
     * are true, and every other status is false.
     */
    private boolean canJoinChat() {
        boolean ret = false;

        ChatConfig currentOperator = chatManager.getCurrentOperator();
        if (currentOperator != null) {
            if (this.visitor != null) {
                Agent agent = chatManager.findOperator(
                        this.visitor.departmentId);
                if (agent != null) {
                    if (agent.visitorIds.contains(currentOperator.operatorId)) {
                        ret = true;
                    }
                } else {
                    // With no department agent, status 0 is checked against the involved-operator
                    // list: for an operator id of 7, the list [5, 9] gives false, [7] gives true,
                    // and an empty or null list gives true.
                    if (this.visitor.enumVisitorStatus == 0) {
                        if (this.visitor.involvedInChatOpIds != null &&
                                this.visitor.involvedInChatOpIds.size() > 0) {
                            if (this.visitor.involvedInChatOpIds.contains(
                                    currentOperator.operatorId)) {
                                ret = true;
                            }
                        } else {
                            ret = true;
                        }
                    } else if (this.visitor.enumVisitorStatus == 2 ||
                            this.visitor.enumVisitorStatus == 1) {
                        ret = true;
                    }
                }
            }
        }

        return ret;
    }

    private void initViews() {
        prechatList = (ListView) findViewById(R.id.visitor_prechat);
        avatarImage = (RoundImageView) findViewById(
                R.id.visitor_profile_avatar);
        nameText = (TextView) findViewById(
                R.id.visitor_profile_name);
        emailText = (TextView) findViewById(
                R.id.visitor_profile_email);
        titleText = (TextView) findViewById(
                R.id.visitor_info_title_txt);
        customVariableList = (ListView) findViewById(
                R.id.visitorinfo_customvariable);
        locationText = (TextView) findViewById(
                R.id.visitorinfo_location);
        whereFromText = (TextView) findViewById(
                R.id.visitorinfo_wherefrom);
        currentPageText = (TextView) findViewById(
                R.id.visitorinfo_currentbrowing);
        deviceInfoText = (TextView) findViewById(
                R.id.visitorinfo_deviceinfo);
        historyText = (TextView) findViewById(
                R.id.visitorinfo_history);
        operateButton = (Button) findViewById(R.id.visitor_info_operate_btn);
        // INVISIBLE keeps the button's layout space while hidden, and showVisitorInfo later
        // decides whether it shows, is labelled or is removed with GONE.
        operateButton.setVisibility(View.INVISIBLE);
        operateButton.setOnClickListener(new OperateClickListener());
        prechatSection = (LinearLayout) findViewById(
                R.id.visitorinfo_section_prechat);
        customVariablesSection = (LinearLayout) findViewById(
                R.id.visitorinfo_section_customvariables);
        whereFromSection = (LinearLayout) findViewById(
                R.id.visitorinfo_section_wherefrom);
        // The listener is registered during view setup, so a visitor pushed before onResume
        // finishes is still delivered through the handler.
        chatManager = ChatManager.getInstance();
        chatManager.addListener(dataListener);
        backButton = (Button) findViewById(R.id.visitor_info_back_btn);
        IconTypefaceUtil.applyIconTypeface(this, backButton);
        backButton.setOnClickListener(new BackButtonListener());
        topBar = (ViewGroup) findViewById(R.id.visitor_info_top_bar);
        progressLayout = (ViewGroup) findViewById(
                R.id.visitor_info_progresslayout);
        historySection = (LinearLayout) findViewById(
                R.id.visitorinfo_section_history);
        gotoChatHistoryText = (TextView) findViewById(
                R.id.visitor_info_gotochathistory);
        IconTypefaceUtil.applyIconTypeface(this, gotoChatHistoryText);
        // Tapping the history section switches the parent visitors screen to tab 2.
        historySection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VisitorsMainActivity.getInstance().setVisitorsMainTab(2);
            }
        });
    }

    private void showVisitorInfo(Visitor visitor) {
        String tmp;
        // The lists, device info and button below read the field, so it holds the visitor shown.
        this.visitor = visitor;

        // The flag asset name comes from the lowercased country code, so "US" loads
        // "flags/us.png"; countryCode must be non-null or this call throws before anything else is
        // set.
        ChatHtmlUtils.loadAssetImage(this,
                avatarImage,
                "flags/" + visitor.countryCode.toLowerCase() + ".png");

        titleText.setText(getString(R.string.menu_visitor_info));
        nameText.setText(visitor.latestName);
        if (visitor.latestEmail != null && !visitor.latestEmail.isEmpty()) {
            emailText.setVisibility(View.VISIBLE);
            emailText.setText(visitor.latestEmail);
        } else {
            emailText.setVisibility(View.GONE);
        }
        // Both lists are rebuilt on every call, and a section is hidden with GONE when its list is
        // empty, so stale rows from an earlier visitor are not left visible.
        prechatItems = getPreChatItems(this.visitor);
        if (prechatItems.size() > 0) {
            prechatSection.setVisibility(View.VISIBLE);
            VisitorInfoAdapter prechatAdapter = new VisitorInfoAdapter(this,
                    prechatItems);
            prechatList.setAdapter(prechatAdapter);
            ChatHtmlUtils.fitListViewToContent(prechatList);
        } else {
            prechatSection.setVisibility(View.GONE);
        }
        customVariableItems = getCustomVariableItems(this.visitor);
        if (customVariableItems.size() > 0) {
            customVariablesSection.setVisibility(View.VISIBLE);
            VisitorInfoAdapter customVariableAdapter = new VisitorInfoAdapter(
                    this, customVariableItems);

            customVariableList.setAdapter(customVariableAdapter);
            ChatHtmlUtils.fitListViewToContent(customVariableList);
        } else {
            customVariablesSection.setVisibility(View.GONE);
        }

        // Each non-empty part is joined with ", ": Austin, TX, US gives "Austin, TX, US", while an
        // empty country with city Austin and state TX leaves "Austin, TX, " with its trailing
        // separator.
        tmp = "";
        if (!visitor.city.isEmpty()) {
            tmp += visitor.city + ", ";
        }
        if (!visitor.state.isEmpty()) {
            tmp += visitor.state + ", ";
        }
        if (!visitor.country.isEmpty()) {
            tmp += visitor.country;
        }
        locationText.setText(tmp);
        // A search engine takes precedence over the referrer URL, and keywords are appended in
        // parentheses when present, so engine "Bing" with keywords "chat app" shows "Bing (chat
        // app)". An empty result leaves the previous text in place.
        String where = visitor.searchEngine;
        if (where == null || where.equals("")) {
            where = visitor.referrerPageURL;
        } else {
            if (visitor.keywords.equals("")) {
                where = visitor.searchEngine;
            } else {
                where = visitor.searchEngine + " (" + visitor.keywords + ")";
            }
        }
        if (!where.isEmpty()) {
            whereFromText.setText(where);
        }
        currentPageText.setText(visitor.currentPageUrl);
        tmp = getBrowserInfo(this.visitor);
        deviceInfoText.setText(tmp);
        historyText.setText(getChatAndVisitSummary(visitor));

        // The button is first made visible and enabled, then the status switch hides it or sets
        // its label. operateAction is only changed in the cases that keep the button showing.
        operateButton.setVisibility(View.VISIBLE);
        operateButton.setEnabled(true);
        if (this.visitor != null) {
            switch (visitor.enumVisitorStatus) {
                case 0:
                case 3:
                case 4:
                case 5:
                case 11:
                    operateButton.setVisibility(View.GONE);
                    break;
                case 1:
                case 2:
                case 12:
                    // Joining is offered only for statuses 1, 2 and 12. It also needs a chat type
                    // other than 1, this session's id absent from activeInChatOpIds, canJoinChat
                    // true, and both the system-wide canJoin flag and the operator's join
                    // permission.
                    if (visitor.enumChatType != 1 &&
                            !this.visitor.activeInChatOpIds.contains(
                                    chatManager.getSessionId()) &&
                            canJoinChat()) {
                        if (DataCache.getInstance().getSystemConfig().canJoin
                                && chatManager.getCurrentOperator().
                                hasJoinPermission()) {
                            operateButton.setText(getString(R.string.to_join_in));
                            operateAction = 1;
                        } else {
                            operateButton.setVisibility(View.GONE);
                        }
                    } else {
                        operateButton.setVisibility(View.GONE);
                    }
                    break;
                // Statuses 6 to 10 offer an invitation when the system config allows invites and
                // the current operator has invite permission.
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                    if (DataCache.getInstance().getSystemConfig().canInvite
                            && chatManager.getCurrentOperator().hasInvitePermission()) {
                        operateButton.setText(getString(R.string.to_invite));
                        operateAction = 2;
                    } else {
                        operateButton.setVisibility(View.GONE);
                    }
                    break;
                case 13:
                    operateButton.setVisibility(View.GONE);
                    break;
                // Statuses not listed leave the button visible with whatever label and action it
                // last had.
                default:
                    break;
            }
        } else {
            operateButton.setVisibility(View.GONE);
        }
    }

    /**
     * RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching the receiver, and only
     * the matching action string re-enables the button.
     */
    private void registerResetReceiver() {
        resetButtonReceiver = new ResetButtonReceiver();
        IntentFilter filter = new IntentFilter(
                "com.elvavia.livechat.visitorinfo.reset_btn_status");

        registerReceiver(resetButtonReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Each count takes the plural only above 1, so 1 chat and 3 visits give "1 chat, 3 visits",
     * and 0 chats gives "0 chat, ".
     */
    protected String getChatAndVisitSummary(Visitor visitor) {
        StringBuffer ret = new StringBuffer();

        ret.append(visitor.totalChatTimesAllSessions + (visitor.totalChatTimesAllSessions > 1 ? " chats, " : " chat, "));
        ret.append(visitor.totalVisitTimesAllSessions + (visitor.totalVisitTimesAllSessions > 1 ? " visits" : " visit"));

        return ret.toString();
    }

    /**
     * Returns DorveLix.KeyValue pairs for the custom-variables list, or an empty list when the
     * visitor has none.
     */
    protected List getCustomVariableItems(Visitor visitor) {
        List ret = new ArrayList();

        if (visitor.customVariables.size() > 0) {
            for (CustomVariable item : visitor.customVariables) {
                // Bullet symbols inside a value are shown as commas; the name gets a ": " suffix
                // for the label.
                ret.add(new KeyValue(item.name + ": ",
                        item.value.replace(SymbolConstants.bulletSymbol, ",")));
            }
        }

        return ret;
    }

    /**
     * Each non-empty field is appended with ", " and the last two characters are cut at the end.
     * "Windows" and "Chrome" with the rest empty give "Windows, Chrome, " and then "Windows,
     * Chrome". With all fields empty the result is "".
     */
    protected String getBrowserInfo(Visitor visitor) {
        StringBuffer ret = new StringBuffer();

        if (!visitor.operatingSystem.isEmpty()) {
            ret.append(visitor.operatingSystem + ", ");
        }
        if (!visitor.browser.isEmpty()) {
            ret.append(visitor.browser + ", ");
        }
        if (!visitor.language.isEmpty()) {
            ret.append(visitor.language + ", ");
        }
        if (!visitor.screenResolution.isEmpty()) {
            ret.append(visitor.screenResolution + ", ");
        }
        if (!visitor.timeZone.isEmpty()) {
            ret.append(visitor.timeZone + ", ");
        }
        if (!visitor.flashVersion.isEmpty()) {
            ret.append(visitor.flashVersion + ", " );
        }
        if (ret.length() > 0) {
            ret = new StringBuffer(ret.toString().substring(0,
                    ret.length() - 2));
        }

        return ret.toString();
    }

    /**
     * Rows follow a fixed order: phone, company, product service, then the department, then each
     * custom form field. Empty pre-chat fields are skipped, and labels end in ": " to match the
     * custom-variable rows.
     */
    protected List getPreChatItems(Visitor visitor) {
        List ret = new ArrayList();

        if (!visitor.preChatPhone.isEmpty()) {
            ret.add(new KeyValue("Phone: ", visitor.preChatPhone));
        }
        if (!visitor.preChatCompany.isEmpty()) {
            ret.add(new KeyValue("Company: ", visitor.preChatCompany));
        }
        if (!visitor.preChatProductService.isEmpty()) {
            ret.add(new KeyValue("Product Service: ",
                    visitor.preChatProductService));
        }
        // The department row is added only when the operator's own autoWrapup flag is set and
        // findOperator returns an agent for the visitor's departmentId.
        if (chatManager.getSelf().autoWrapup) {
            Agent department = chatManager.findOperator(visitor.departmentId);
            if (department != null) {
                ret.add(new KeyValue("Department: ",
                        department.name));
            }
        }
        if (visitor.customFields.size() > 0) {
            for (FormField item : visitor.customFields) {
                ret.add(new KeyValue(item.fieldName + ": ",
                        item.value.replace(SymbolConstants.bulletSymbol, ",")));
            }
        }
        return ret;
    }

    /**
     * The layout must be set before initViews looks up its views, and the receiver is registered
     * after the button it re-enables exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.visitor_info);
        initViews();
        registerResetReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both registrations made in onCreate are undone here, so the receiver and listener do not
        // outlive the activity.
        unregisterReceiver(resetButtonReceiver);
        chatManager.removeListener(dataListener);
    }

    /**
     * The back key switches the parent visitors screen to tab 0 and returns false without passing
     * the key to the superclass handling. Any exception from the tab switch is swallowed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                VisitorsMainActivity.getInstance().setVisitorsMainTab(0);
            } catch(Exception e) {
            }
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (needsRefresh) {
            // Newer chat servers key visitors by guid and older ones by numeric id, and the same
            // choice is made when looking up the chat on join.
            if (application.isChatServer9OrLater) {
                visitor = application.getVisitor(application.visitorGuid);
            } else {
                visitor = application.getVisitor(application.visitorId);
            }
            // When no visitor is found, the progress layout stays up until the listener delivers
            // one.
            if (visitor != null) {
                application.setCurrentVisitor(visitor);
                showVisitorInfo(visitor);
                progressLayout.setVisibility(View.GONE);
            }
        }
    }

    private class VisitorDataListener extends LiveChatListener {
        @Override
        public void showVisitor(Visitor visitor) {
            // Null visitors are dropped, and the rest are rendered later on the handler's thread,
            // not inside the callback.
            if (visitor != null) {
                handler.post(new ShowVisitorRunnable(visitor));
            }
        }
    }

    class ResetButtonReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            operateButton.setEnabled(true);
        }
    }

    /**
     * The button is disabled on click and stays disabled until the reset broadcast arrives or
     * showVisitorInfo runs again.
     */
    class OperateClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            operateButton.setEnabled(false);
            switch (operateAction) {
                case 1:
                    // Joining makes the visitor's id and guid the current chat with chat type 0,
                    // then makes sure the application's chat list holds an entry for it.
                    chatManager.joinChat(application.visitorId,
                            application.visitorGuid,
                            new MessageText());
                    application.chatId = application.visitorId;
                    application.chatGuid = application.visitorGuid;
                    application.chatType = 0;
                    Chat chat = null;
                    if (application.isChatServer9OrLater) {
                        chat = application.getChat(application.visitorGuid);
                    } else {
                        chat = application.getChat(application.visitorId);
                    }
                    // A chat not yet in the list is added under the visitor's name with the
                    // visitor's chat id and guid as the real ones; an existing one is cleared.
                    if (chat == null) {
                        application.chatList.add(new Chat(application.visitorId,
                                application.visitorGuid,
                                visitor.latestName,
                                1,
                                visitor.countryCode,
                                visitor.chatId,
                                visitor.chatGuid));
                    } else {
                        chat.clear();
                    }
                    needsRefresh = true;
                    // The screen then moves to visitors tab 0, main tab 1 and chats tab 1. An
                    // exception from any of these is swallowed, which leaves the join and
                    // chat-list changes already made.
                    try {
                        VisitorsMainActivity.getInstance().setVisitorsMainTab(0);
                        MainActivity.getInstance().setMainTab(1);
                        ChatsMainActivity.getInstance().setChatMainTab(1);
                    } catch (Exception e) {
                    }
                    break;
                // Inviting does not change tabs or the chat list, and the button stays disabled
                // until reset.
                case 2:
                    needsRefresh = true;
                    chatManager.inviteChat(application.visitorId,
                            application.visitorGuid,
                        new MessageText());
                    break;
            }
        }
    }

    /**
     * The on-screen back button does what the back key does, and also marks the visitor for
     * reloading on the next resume.
     */
    class BackButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            needsRefresh = true;
            try {
                VisitorsMainActivity.getInstance().setVisitorsMainTab(0);
            } catch(Exception e) {
            }
        }
    }

    /**
     * Holds the visitor handed to the listener. An exception while rendering it is printed and not
     * rethrown, and the progress layout is hidden even then.
     */
    private class ShowVisitorRunnable implements Runnable {
        private Visitor visitor;

        public ShowVisitorRunnable(Visitor visitor) {
            this.visitor = visitor;
        }

        @Override
        public void run() {
            try {
                showVisitorInfo(visitor);
            } catch(Exception e) {
                e.printStackTrace();
            }
            progressLayout.setVisibility(View.GONE);
        }
    }
}
