/*
 * Shows a visitor's past chats as a list inside the visitors tab host and lets the user open one
 * record or jump to visitor info. onResume picks one of four fetch paths from application flags: a
 * contact lookup followed by ChatHistoryLoader searches, two ChatHistoryApi fetches with or
 * without the sso id, or a ChatManager fetch. The loader and ChatHistoryApi callbacks add into the
 * shared pendingHistories buffer, which is sorted and posted to the handler when a result reports
 * more results. HistoryUpdater then rebuilds the adapter rows on the handler's thread and hides
 * the progress layout. Listeners registered in initViews are removed again in onDestroy.
 */
package com.elvavia.livechat.activity.visitors;

import app.cache.ChatHistoryApi;
import app.cache.ChatHistoryLoader;
import app.cache.ChatListCallback;
import app.cache.ChatManager;
import app.cache.ContactFetcher;
import app.cache.ContactListener;
import app.cache.ChatHistoryCallback;
import app.cache.LiveChatListener;
import PelsaNia.MessageText;
import DorveLix.ChatItem;
import app.ui.adapter.HistoryAdapter;
import app.util.DateUtil;
import app.util.IconTypefaceUtil;

import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.elvavia.livechat.activity.BaseActivity;
import com.elvavia.livechat.activity.GlobalBean;
import com.elvavia.livechat.entity.ChatHistoryPage;
import com.elvavia.livechat.entity.ChatRecord;
import com.elvavia.livechat.entity.ContactIdentity;
import com.elvavia.livechat.widgets.MoreOperateDialog;
import com.livehelp100.livechat.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class VisitorHistoryActivity extends BaseActivity{
	
	private ChatManager chatManager;
	private ChatHistoryLoader chatHistoryManager;
	private ChatHistoryApi chatHistoryApi; 
	private ContactFetcher contactFetcher;	
	private HistoryCallback historyCallback;
	private PendingHistoriesCallback historyListCallback;
	private SimpleHistoryAccumulator simpleHistoryAccumulator; 
	/**
	 * ChatItem rows backing historyAdapter; the adapter holds this same list, so showHistories
	 * refills it in place and then notifies the adapter.
	 */
	private List histories;
	private Handler handler;
	/**
	 * Written by HistoryUpdater, keyed by application.visitorId, holding the vector last shown for
	 * that visitor.
	 */
	private Map historiesByVisitor; 
	private HistoryAdapter historyAdapter;
	/**
	 * Accumulation buffer for both loader callbacks and also their lock; HistoryUpdater receives
	 * this same object, so showHistories iterates it under the same lock.
	 */
	private Vector pendingHistories;
	private ViewGroup topBar, progressLayout, noRecordLayout;
	private Button backButton, moreOperateButton;
    private ListView historyListView;  
    private MoreOperateDialog moreOperateDialog;
    
    /**
     * The callbacks exist from construction, so initViews can register them before any view
     * lookup.
     */
    public VisitorHistoryActivity() {
        this.historyCallback = new HistoryCallback();
        this.historyListCallback = new PendingHistoriesCallback();
        this.simpleHistoryAccumulator = new SimpleHistoryAccumulator();    
        this.histories = new ArrayList();
        this.handler = new Handler();
        this.historiesByVisitor = new HashMap();      
        this.pendingHistories = new Vector();
    }
    
    // newest first
    class DateComparator implements Comparator{
		
		 /**
		  * Arguments are swapped to sort descending: if one is older than two,
		  * two.date.compareTo(one.date) is positive and two sorts first.
		  */
		 public int compareByDate(ChatRecord one, ChatRecord two){
		        return two.date.compareTo(one.date);
		 }
		
		@Override
		public int compare(Object one, Object two) {
			// Every element sorted must be a ChatRecord, or the cast throws ClassCastException.
			return this.compareByDate((ChatRecord) one, (ChatRecord) two);
		}		
	}

    /**
     * Must run after setContentView, since findViewById returns null before the layout is set.
     */
    private void initViews(){
    	
    	chatManager = ChatManager.getInstance();
    	chatManager.addListener(this.historyCallback);
    	
    	chatHistoryApi = ChatHistoryApi.getInstance();
    	chatHistoryApi.addListener(this.historyListCallback);
        
        chatHistoryManager = ChatHistoryLoader.getInstance();
        chatHistoryManager.addListener(this.simpleHistoryAccumulator);
        
    	progressLayout = (ViewGroup)findViewById(R.id.history_progresslayout);
    	topBar = (ViewGroup)findViewById(R.id.visitor_history_top_bar);
    	noRecordLayout = (ViewGroup)findViewById(R.id.history_norecord_layout);
    	
    	backButton = (Button)findViewById(R.id.visitor_history_back_btn);        
        IconTypefaceUtil.applyIconTypeface(this, backButton);
        backButton.setOnClickListener(new BackClickListener());
        moreOperateButton = (Button)findViewById(R.id.visitor_history_more_operate_btn);
        IconTypefaceUtil.applyIconTypeface(this, moreOperateButton);
        moreOperateButton.setOnClickListener(new MoreOperateClickListener());
        historyListView = (ListView)findViewById(R.id.visitor_history_listview);
        historyListView.setOnItemClickListener(new HistoryItemClickListener());
        
        historyAdapter = new HistoryAdapter(this, histories);
        historyListView.setAdapter(historyAdapter);
    }
    
    
    class BackClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
            // If the tab host cannot switch, the exception is dropped and the screen stays as it
            // is.
            try {
                VisitorsMainActivity.getInstance().setVisitorsMainTab(0);
            } catch (Exception ex) {
            }
		}    	
    }    
    
    class MoreOperateClickListener implements View.OnClickListener{

		@Override
		public void onClick(View view) {
			// showMoreOperateDialog builds a fresh dialog on each click, and that new instance is
			// the one shown.
			showMoreOperateDialog();
			moreOperateDialog.show();
		}    	
    }    
    
    class HistoryItemClickListener implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
            try {
                // The position indexes histories directly, because the adapter shows that list in
                // the same order.
                application.historyId = ((ChatItem) histories.get(position)).getId();
                application.historyNewId = ((ChatItem) histories.get(position)).getMessage();
                application.sessionType = ((ChatItem) histories.get(position)).getType();
                // Tab 3 is the history-record tab, which reads the three values just stored on
                // application.
                VisitorsMainActivity.getInstance().setVisitorsMainTab(3);
            } catch (Exception ex) {
            }
		}    	
    }
    
    class VisitorInfoClickListener implements View.OnClickListener{

		@Override
		public void onClick(View view) {
			// Closes the dialog before switching to tab 1, the visitor info tab.
			moreOperateDialog.dismiss();
            try {
                VisitorsMainActivity.getInstance().setVisitorsMainTab(1);
            } catch (Exception ex) {
            }
		}    	
    }    
    
    private void showMoreOperateDialog(){
    	// The parent activity serves as the dialog context, and the dialog is anchored top-right,
    	// just below the top bar and 5 pixels in from the edge.
    	moreOperateDialog = new MoreOperateDialog(this.getParent(), R.style.myDialog1);
    	Window window = moreOperateDialog.getWindow();
    	WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    	params.gravity = Gravity.RIGHT | Gravity.TOP;    
    	params.y = topBar.getHeight();
    	params.x = 5;
    	window.setAttributes(params);
    	moreOperateDialog.setCanceledOnTouchOutside(true); 
    	moreOperateDialog.setOperateListener(new VisitorInfoClickListener());
    	moreOperateDialog.setOperateText(getString(R.string.to_visitor_info));
    }
    
    /**
     * Turns each non-null ChatRecord into a ChatItem with its date formatted as MM/dd/yyyy; null
     * entries are skipped.
     */
    private void showHistories(Vector chats) {
        this.histories.clear();
        synchronized(chats) {
        	ChatRecord fetchedRecord;

            Iterator iterator = chats.iterator();
            while (iterator.hasNext()) {
            	fetchedRecord = (ChatRecord)iterator.next();
                if (fetchedRecord == null) {
                    continue;
                }
                String chatDate = DateUtil.formatDate(fetchedRecord.date, "MM/dd/yyyy");
                this.histories.add(new ChatItem(fetchedRecord.historyId, fetchedRecord.historyNewId,
                		fetchedRecord.sessionType, fetchedRecord.title, chatDate, fetchedRecord.name,
                		fetchedRecord.message));
            }
        }
        this.historyAdapter.notifyDataSetChanged();
        
        // The empty state follows the size of chats, counting any null entries skipped above.
        if (chats.size() > 0){
        	noRecordLayout.setVisibility(View.GONE);
        }else{
        	noRecordLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds one search page per lookup, with the field name in pageToken, "is" in pageCursor and
     * a single value in historyItems. With no identities it searches by the sso id when that is
     * non-blank, otherwise by visitorGuid. Identities whose type is not visitor are skipped, and
     * contactIdentities and each type must be non-null.
     */
    public void getAllTheHistoriesBasedOnContactInfo(Vector<ContactIdentity> contactIdentities) {
    	Vector searchPages = new Vector();
        if(contactIdentities.size() == 0){
        	String ssoid = application.getCurrentVisitor().ssoId;
        	
        	if(ssoid!=null && !ssoid.trim().isEmpty()){
            	ChatHistoryPage historyPage = new ChatHistoryPage();
            	historyPage.pageToken = "ssoUserId";
                historyPage.historyItems = new Vector();
                historyPage.pageCursor = "is";
                historyPage.historyItems.add(ssoid);
                searchPages.add(historyPage);        		
        	}else{
            	ChatHistoryPage historyPage = new ChatHistoryPage();
            	historyPage.pageToken = "visitorId";
                historyPage.historyItems = new Vector();
                historyPage.pageCursor = "is";
                historyPage.historyItems.add(application.visitorGuid);
                searchPages.add(historyPage);        		
        	}
        }else{
	        for (Iterator iterator = contactIdentities.iterator(); iterator.hasNext();) {
	        	ContactIdentity contactIdentity = (ContactIdentity)iterator.next();
	        	
	        	if(!contactIdentity.type.toLowerCase().equals("visitor")){
	        		
	        		continue;
	        	}else{
		        	ChatHistoryPage historyPage = new ChatHistoryPage();
		        	// Only visitor identities reach this branch, so the field here is visitorId.
		        	String searchField = contactIdentity.type.toLowerCase().equals("visitor") ? "visitorId" : "ssoId";
		        	historyPage.pageToken = searchField;
		            historyPage.historyItems = new Vector();
		            historyPage.pageCursor = "is";
		            historyPage.historyItems.add(contactIdentity.value);
		            searchPages.add(historyPage);
	        	}
	        }    	
        }
        
        // The same pages are searched once per flag value, even when the list is empty, and each
        // result arrives through simpleHistoryAccumulator.
        chatHistoryManager.searchHistory(searchPages, true);
        chatHistoryManager.searchHistory(searchPages, false);
    }  
	
    
    /**
     * Keeps a reference to the vector it was given, so when that is pendingHistories, the cached
     * entry sees later additions.
     */
    private class HistoryUpdater implements Runnable {
        private Vector histories;
        
        public HistoryUpdater(Vector histories) {
            this.histories = histories;
        }

        public void run() {
        	// application.visitorId is read when the runnable runs, not when it is posted.
        	VisitorHistoryActivity.this.historiesByVisitor.put(application.visitorId, histories);
        	
            VisitorHistoryActivity.this.showHistories(histories);
        	// The progress layout is hidden after every update, including an update with an empty
        	// list.
        	progressLayout.setVisibility(View.GONE);
        }
    }
    
    /**
     * Legacy path fed by fetchVisitorHistory. The update is posted to the handler so the list is touched
     * only on the main thread.
     */
    private class HistoryCallback extends LiveChatListener{
        
        @Override
        public void showVisitorHistory(Vector histories) {
        	// This vector is shown as delivered: it is neither sorted nor merged with
        	// pendingHistories.
        	HistoryUpdater historyUpdater = new HistoryUpdater(histories);
            handler.post(historyUpdater);
        }
    }
    
    private class PendingHistoriesCallback extends ChatHistoryCallback {
        @Override
        public void onChatsLoaded(Vector histories, boolean hasMoreResults) {
        	synchronized(pendingHistories){
        		
        		// A result with no more results is only buffered; only a result flagged true sorts
        		// the whole buffer and posts it. For example, 3 chats flagged false then 2 flagged
        		// true give one update showing all 5, newest first.
        		if(!hasMoreResults){
        			
            		pendingHistories.addAll(histories);
        		}else{
            		pendingHistories.addAll(histories);
              
            		Collections.sort(pendingHistories, new DateComparator());
            		
            		handler.post(new HistoryUpdater(pendingHistories));        			
        		}
        	}
        }
    }
    
    /**
     * Same buffering rule for ChatHistoryLoader results. Errors are ignored, so the progress
     * layout stays visible.
     */
    private class SimpleHistoryAccumulator extends ChatListCallback {
        public void onError(String error) {
        }
        @Override
        public void onChatsLoaded(Vector histories, boolean hasMoreResults) {
        	synchronized(pendingHistories){
        		
        		// Same rule: buffer when false, sort and post when true.
        		if(!hasMoreResults){
            		pendingHistories.addAll(histories);
        		}else{
            		pendingHistories.addAll(histories);
        			
            		Collections.sort(pendingHistories, new DateComparator());
            		
              	   	handler.post(new HistoryUpdater(pendingHistories));          			
        		}
        	}
        }
    }	
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before initViews, which looks up its views.
        setContentView(R.layout.visitor_history);
        initViews();
    }
    
    /**
     * Unregisters the three listeners that initViews added to the singletons.
     */
    protected void onDestroy() {
        super.onDestroy();
        chatManager.removeListener(this.historyCallback);
        chatHistoryApi.removeListener(this.historyListCallback);
        chatHistoryManager.removeListener(this.simpleHistoryAccumulator);
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back switches to tab 0, and the false return reports the key as not consumed, so
        // super.onKeyDown and its default back handling are not run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                VisitorsMainActivity.getInstance().setVisitorsMainTab(0);
            } catch (Exception ex) {
            }

            return false;
        }
        
        return super.onKeyDown(keyCode, event);
    }
    
    
    /**
     * Each resume shows the progress layout and fetches again. isX2 takes precedence over
     * isXVersion, which takes precedence over isChatServer9OrLater.
     */
    protected void onResume() {
        super.onResume();
        
        progressLayout.setVisibility(View.VISIBLE);
        
        if (application.isX2) {
            // fetch the contact identities first, then search histories for them
        	String ssoid = application.getCurrentVisitor().ssoId;
            // Cleared before fetching so earlier results are not merged with the new ones.
            pendingHistories.clear();
            
            // A new fetcher is created on each resume, and loaded identities go straight into
            // getAllTheHistoriesBasedOnContactInfo.
            contactFetcher = new ContactFetcher(new ContactListener() {
                @Override
                public void onContactsLoaded(Vector identities) {
                    getAllTheHistoriesBasedOnContactInfo(identities);
                }

                @Override
                public void onError(String errorCode) {                   
                    super.onError(errorCode);
                }
            });
            // Looks up contacts of type "visitor" for this site and visitor guid.
            contactFetcher.fetchContacts(application.siteId, "visitor", application.visitorGuid);
        } else if(application.isXVersion) {
        	String ssoid = application.getCurrentVisitor().ssoId;
            pendingHistories.clear();
            // Two fetches that differ only in the last flag, both with the sso id and the third
            // argument true.
            chatHistoryApi.fetchChatHistory(application.visitorGuid, ssoid, true, true);
            chatHistoryApi.fetchChatHistory(application.visitorGuid, ssoid, true, false);
        }
        else if (application.isChatServer9OrLater) {
            pendingHistories.clear();
            // No sso id is passed here, and the third argument is false.
            chatHistoryApi.fetchChatHistory(application.visitorGuid, null, false, true);
            chatHistoryApi.fetchChatHistory(application.visitorGuid, null, false, false);
        } else {
            // This path does not clear pendingHistories, because its result goes through
            // historyCallback straight to HistoryUpdater.
            VisitorHistoryActivity.this.chatManager.fetchVisitorHistory(application.visitorId,
                    application.visitorGuid, new MessageText());
        }
    }
}
