/*
 * Keeps session data in one static instance: settings, canned messages and URLs with their groups,
 * agents, code plans, transfers, unfinished wrap-ups, the visitor list and cached chats. Most
 * members are getters and setters that pass the live collections by reference, so callers share
 * them. syncVisitors merges a server poll into the visitor list, indexed by numeric id or by GUID
 * according to GlobalBean's isChatServer9OrLater flag. cacheChat keys chats by the same rule.
 * reset() replaces the instance with a fresh one that keeps only siteInfo.
 */
package app.cache;

import com.elvavia.livechat.activity.GlobalBean;
import com.elvavia.livechat.entity.Agent;
import com.elvavia.livechat.entity.ChatConfig;
import com.elvavia.livechat.entity.ChatSystemConfig;
import com.elvavia.livechat.entity.CodePlan;
import com.elvavia.livechat.entity.SiteInfo;
import com.elvavia.livechat.entity.Visitor;
import com.elvavia.livechat.entity.VisitorChatDetail;
import com.elvavia.livechat.entity.VisitorState;
import com.elvavia.livechat.entity.VisitorWrapper;

import app.util.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class DataCache {
   private static final String TAG = "O00oo\u0165O00oo\u04c2\u0165";
   /**
    * Created on first getInstance call and replaced by reset().
    */
   private static DataCache instance = null;
   private ChatConfig currentSession = null;
   private ChatSystemConfig systemConfig = null;
   /**
    * Keyed by Long visitor id; syncVisitors maintains it only in numeric-id mode.
    */
   private Hashtable visitorsById = new Hashtable();
   /**
    * Keyed by visitor GUID; syncVisitors maintains it only in GUID mode.
    */
   private Hashtable visitorsByGuid = new Hashtable();
   /**
    * The shown visitors, re-sorted by VisitorComparator at the end of every syncVisitors call.
    */
   private List visitors = new ArrayList();
   private Vector visitorHistory = new Vector();
   private Vector cannedMessages = new Vector();
   private Vector cannedUrls = new Vector();
   private Vector cannedGroups = new Vector();
   private Vector cannedUrlGroups = new Vector();
   private Vector agents = new Vector();
   private Vector codePlans = new Vector();
   private Vector transfers = new Vector();
   private Vector unfinishedWrapups = new Vector();
   /**
    * Chats keyed by chatGuid in GUID mode or by chatId as a decimal string otherwise; both key
    * kinds share this one map.
    */
   private HashMap chatCache = new HashMap();
   private SiteInfo siteInfo = null;

   public static DataCache getInstance() {
      if(instance == null) {
         instance = new DataCache();
      }

      return instance;
   }

   public Hashtable getVisitorsByGuid() {
      return this.visitorsByGuid;
   }

   public Vector getCannedMessages() {
      return this.cannedMessages;
   }

   public Vector getCannedUrls() {
      return this.cannedUrls;
   }

   /**
    * Returns the first code plan whose visitorId equals the argument, or null. An element with a
    * null visitorId throws.
    */
   public CodePlan findCodePlan(String id) {
      Enumeration el = this.codePlans.elements();

      CodePlan v;
      do {
         if(!el.hasMoreElements()) {
            return null;
         }

         v = (CodePlan)el.nextElement();
      } while(!v.visitorId.equals(id));

      return v;
   }

   public Vector getCodePlans() {
      return this.codePlans;
   }

   public ChatConfig getCurrentSession() {
      return this.currentSession;
   }

   public String getCurrentVisitorId() {
      // With no session this gives the string "-1" rather than null.
      return this.currentSession != null?this.currentSession.operatorId:"-1";
   }

   /**
    * Same linear scan as findCodePlan: first match or null.
    */
   public Agent findAgent(String id) {
      Enumeration el = this.agents.elements();

      Agent a;
      do {
         if(!el.hasMoreElements()) {
            return null;
         }

         a = (Agent)el.nextElement();
      } while(!a.id.equals(id));

      return a;
   }

   public Vector getCannedGroups() {
      return this.cannedGroups;
   }

   public ChatSystemConfig getSystemConfig() {
      return this.systemConfig;
   }

   /**
    * The account's site (API base URL and the rest), handed in by the login screens from the
    * router answer. null until then; reset() keeps it, as restoreSession resets before each login.
    */
   public SiteInfo getSiteInfo() {
      return this.siteInfo;
   }

   public void setSiteInfo(SiteInfo siteInfo) {
      this.siteInfo = siteInfo;
   }

   /**
    * The signalling site, read from the login settings: host is the host[:port] part of
    * hostExternalUrl and siteId the settings' own id. Empty fields before a login.
    */
   public SiteInfo getSiteConfig() {
      SiteInfo config = new SiteInfo();
      if (this.systemConfig != null) {
         config.siteId = this.systemConfig.siteId;
         if (this.systemConfig.hostExternalUrl != null) {
            config.host = this.systemConfig.hostExternalUrl.replaceFirst("^[A-Za-z]+://", "").replaceFirst("/.*$", "");
         }
      }
      return config;
   }

   public Vector getUnfinishedWrapups() {
      return this.unfinishedWrapups;
   }

   public VisitorWrapper findChatByGuid(String guid) {
      return this.chatCache.containsKey(guid)?(VisitorWrapper)this.chatCache.get(guid):null;
   }

   public VisitorWrapper findChatById(int id) {
      // The id is turned into the same decimal-string form cacheChat uses in numeric mode, so id
      // 42 looks up "42".
      String cid = Integer.toString(id);
      return this.chatCache.containsKey(cid)?(VisitorWrapper)this.chatCache.get(cid):null;
   }

   public Vector getCannedUrlGroups() {
      return this.cannedUrlGroups;
   }

   public List getVisitors() {
      return this.visitors;
   }

   public void removeChatById(int chatId) {
      String cid = Integer.toString(chatId);
      if(this.chatCache.containsKey(cid)) {
         this.chatCache.remove(cid);
      }

   }

   public void removeChatByGuid(String chatGuid) {
      if(this.chatCache.containsKey(chatGuid)) {
         this.chatCache.remove(chatGuid);
      }

   }

   public void setVisitorHistory(Vector histories) {
      // The caller's Vector itself is stored, so later changes the caller makes show up here; the
      // other setters work the same way.
      this.visitorHistory = histories;
   }

   public void setTransfers(Vector transfers) {
      this.transfers = transfers;
   }

   public void setCannedMessages(Vector cannedMessages) {
      this.cannedMessages = cannedMessages;
   }

   public void setCannedUrls(Vector cannedUrls) {
      this.cannedUrls = cannedUrls;
   }

   public void setAgents(Vector agents) {
      this.agents = agents;
   }

   public void setCurrentSession(ChatConfig sessionSettings) {
      this.currentSession = sessionSettings;
   }

   public void setCodePlans(Vector codePlans) {
      this.codePlans = codePlans;
   }

   public void setCannedGroups(Vector cannedGroups) {
      this.cannedGroups = cannedGroups;
   }

   public void addUnfinishedWrapups(Vector wrapups) {
      // Appends instead of replacing, so a wrapper passed twice is held twice; every element must
      // be a VisitorWrapper.
      for(int i = 0; i < wrapups.size(); ++i) {
         VisitorWrapper v = (VisitorWrapper)wrapups.get(i);
         this.unfinishedWrapups.add(v);
      }

      // Logs this batch's size, not the total held.
      DebugLog.logDebug(TAG, "unfinishedWrapups= " + wrapups.size());
   }

   public void setCannedUrlGroups(Vector cannedUrlGroups) {
      this.cannedUrlGroups = cannedUrlGroups;
   }

   public void setSystemConfig(ChatSystemConfig systemConfig) {
      this.systemConfig = systemConfig;
   }

   // Older chat servers identify visitors by numeric id, version 9 and later by GUID
   public int syncVisitors(String[] serverIds, Vector verboseVisitors, Vector changes, Vector newvisitors) {
      // Despite its name, this holds every visitor still present, keyed by numeric id:
      // Boolean.TRUE for ids listed only in serverIds, or the object from one of the three
      // vectors.
      Hashtable noLongerOnline = new Hashtable();
      // The GUID-keyed twin of noLongerOnline, filled the same way; below, only the map matching
      // the server mode is read.
      Hashtable diffs = new Hashtable();
      int added = 0;
      boolean syncMethodGuidBased = GlobalBean.getInstance().isChatServer9OrLater;
      long visitorId;
      int i;
      // With null or empty serverIds no markers are added, so only visitors named in the three
      // vectors survive the pass.
      if(serverIds != null && serverIds.length > 0) {
         long[] ids = new long[serverIds.length];
         if(!syncMethodGuidBased) {
            // All ids are parsed before any cache state changes, so a non-numeric id throws
            // NumberFormatException and leaves the cache untouched.
            for(i = 0; i < serverIds.length; ++i) {
               ids[i] = Long.parseLong(serverIds[i]);
            }
         }

         for(i = 0; i < serverIds.length; ++i) {
            if(!syncMethodGuidBased) {
               noLongerOnline.put(ids[i], Boolean.TRUE);
            } else {
               diffs.put(serverIds[i], Boolean.TRUE);
            }
         }
      }

      // Later sources overwrite earlier ones for the same key: a new visitor replaces a change, a
      // change replaces a verbose state, and any of them replaces the TRUE marker.
      Enumeration elements = verboseVisitors.elements();

      while(elements.hasMoreElements()) {
         VisitorState state = (VisitorState)elements.nextElement();
         noLongerOnline.put(state.visitorId, state);
         diffs.put(state.visitorGuid, state);
      }

      elements = changes.elements();

      while(elements.hasMoreElements()) {
         VisitorChatDetail detail = (VisitorChatDetail)elements.nextElement();
         noLongerOnline.put(detail.visitorId, detail);
         diffs.put(detail.visitorGuid, detail);
      }

      elements = newvisitors.elements();

      while(elements.hasMoreElements()) {
         // A Visitor is a VisitorState, so a new visitor already in the cache is applied below as
         // a diff to the cached one.
         VisitorState newVisitor = (Visitor)elements.nextElement();
         noLongerOnline.put(newVisitor.visitorId, newVisitor);
         diffs.put(newVisitor.visitorGuid, newVisitor);
      }

      List removedById = new ArrayList();
      List removedByGuid = new ArrayList();
      Hashtable existingVisitors = new Hashtable();
      Hashtable existingVisitorsByGuid = new Hashtable();
      Iterator iterator = this.visitors.iterator();

      Visitor curVisitor;
      // Every cached visitor goes into existingVisitors before the add step, so new visitors are
      // checked against the list as it stood at the start of the call.
      while(iterator.hasNext()) {
         curVisitor = (Visitor)iterator.next();
         visitorId = curVisitor.visitorId;
         existingVisitors.put(Long.valueOf(visitorId), curVisitor);
         existingVisitorsByGuid.put(curVisitor.visitorGuid, curVisitor);
         Object diff;
         if(!GlobalBean.getInstance().isChatServer9OrLater) {
            diff = noLongerOnline.get(Long.valueOf(visitorId));
            if(diff != null) {
               // A value that is not a VisitorState, such as the TRUE marker, keeps the visitor
               // unchanged; a visitor with no entry at all is queued for removal.
               if(diff instanceof VisitorState) {
                  curVisitor.updateVisitorWithDiff((VisitorState)diff);
               }
            } else {
               // Removal is deferred because removing from the list while this iterator walks it
               // would throw ConcurrentModificationException.
               removedById.add(curVisitor);
            }
         } else {
            diff = diffs.get(curVisitor.visitorGuid);
            if(diff != null) {
               if(diff instanceof VisitorState) {
                  curVisitor.updateVisitorWithDiff((VisitorState)diff);
               }
            } else {
               removedByGuid.add(curVisitor);
            }
         }
      }

      elements = newvisitors.elements();
      int addedByGuid = 0;

      while(elements.hasMoreElements()) {
         curVisitor = (Visitor)elements.nextElement();
         // A visitor is added only under the current mode's key and only if that key was not
         // cached at the start; a visitor listed twice in newvisitors is added both times.
         if(!existingVisitors.containsKey(Long.valueOf(curVisitor.visitorId)) && !syncMethodGuidBased) {
            this.visitors.add(curVisitor);
            this.visitorsById.put(Long.valueOf(curVisitor.visitorId), curVisitor);
            ++added;
         }

         if(!existingVisitorsByGuid.containsKey(curVisitor.visitorGuid) && syncMethodGuidBased) {
            this.visitors.add(curVisitor);
            this.visitorsByGuid.put(curVisitor.visitorGuid, curVisitor);
            ++addedByGuid;
         }
      }

      iterator = removedById.iterator();

      Visitor removed;
      while(iterator.hasNext()) {
         removed = (Visitor)iterator.next();
         this.visitors.remove(removed);
         this.visitorsById.remove(Long.valueOf(removed.visitorId));
      }

      iterator = removedByGuid.iterator();

      while(iterator.hasNext()) {
         removed = (Visitor)iterator.next();
         this.visitors.remove(removed);
         this.visitorsByGuid.remove(removed.visitorGuid);
      }

      // Example of the order, numeric mode: serverIds {"5","7"}, cache holds 5 and 9, newvisitors
      // holds 7. 5 stays (TRUE marker), 9 has no entry and is removed, 7 is added, and the call
      // returns 1.
      Collections.sort(this.visitors, new DataCache.VisitorComparator());
      // Returns only the count for the current mode.
      return GlobalBean.getInstance().isChatServer9OrLater?addedByGuid:added;
   }

   public Hashtable getVisitorsById() {
      return this.visitorsById;
   }

   public Vector getVisitorHistory() {
      return this.visitorHistory;
   }

   public void cacheChat(VisitorWrapper vw) {
      VisitorChatDetail v = vw.visitor;
      // The key must match the lookup used in the same mode: a chat cached by GUID is not found by
      // findChatById, and the reverse.
      if(GlobalBean.getInstance().isChatServer9OrLater) {
         this.chatCache.put(v.chatGuid, vw);
      } else {
         this.chatCache.put(Integer.toString(v.chatId), vw);
      }

   }

   public void reset() {
      // Callers still holding the old instance keep seeing its data; getInstance hands out the
      // fresh one, which reset builds at once.
      instance = null;
      // the account's site outlives the reset (see getSiteInfo)
      getInstance().siteInfo = this.siteInfo;
      DebugLog.logError(TAG, "Reset the data cache...");
   }

   class VisitorComparator implements Comparator {
      @Override
      public int compare(Object o1, Object o2) {
         return this.compareVisitors((Visitor)o1, (Visitor)o2);
      }

      // Orders by status weight, then newest session first
      public int compareVisitors(Visitor v1, Visitor v2) {
         float status1 = this.statusWeight(v1.enumVisitorStatus, v1.enumChatType);
         float status2 = this.statusWeight(v2.enumVisitorStatus, v2.enumChatType);
         // Lower weight sorts first. On equal weights v2 is compared to v1, which puts the later
         // timeSessionBegins first.
         return status1 > status2?1:(status1 < status2?-1:v2.timeSessionBegins.compareTo(v1.timeSessionBegins));
      }

      // Sort weight of a visitor status; chat type 1 shifts statuses 0 and 2 slightly
      private float statusWeight(int status, int chattype) {
         // Status 12 weighs -1 and sorts before statuses 0 and above. Chat type 1 with status 0
         // weighs 0.1, between 0 and 1. Chat type 1 with status 2 weighs 2.1. Status 13 weighs
         // 3.9, just under 4. Any other status weighs its own value.
         return chattype == 1 && status == 2?2.1F:(chattype == 1 && status == 0?0.1F:(status == 13?3.9F:(status == 12?-1.0F:(float)status)));
      }
   }
}
