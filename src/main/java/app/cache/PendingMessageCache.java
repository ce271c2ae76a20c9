/*
 * Queues outgoing chat messages with increasing sequence numbers, hands out a batch of them, and
 * drops a message from both the batch and the queue when removeMessageById is given its sequence.
 * It also keeps two visitor maps, one from numeric visitor id to last seen sequence and one from
 * visitor GUID to latest message GUID. refreshVisitors rebuilds these maps, applyTransmissions
 * updates them and buildEntryList reports them. selectedMessages holds references to entries of
 * pendingMessages, and resetState clears everything while keeping the counter from going backward.
 */
package app.cache;

import com.elvavia.livechat.activity.GlobalBean;
import com.elvavia.livechat.entity.ChatMarkerData;
import com.elvavia.livechat.entity.ChatMessage;
import com.elvavia.livechat.entity.Visitor;

import app.util.DebugLog;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class PendingMessageCache {
    private static final String logTag = "Oo0o0\u0184Oo0o0\u0c15\u0184";

    /**
     * Keyed by Long visitor id. Values are Integer sequences, -1 until applyTransmissions records
     * one.
     */
    private Hashtable visitorIdStatus = new Hashtable();
    /**
     * Keyed by visitor GUID. Values are the latest message GUID, an empty string until a
     * transmission supplies one.
     */
    private Hashtable visitorGuidMap = new Hashtable();
    private Vector pendingMessages = new Vector();
    private Vector selectedMessages = new Vector();
    /**
     * Last sequence handed out; addMessage assigns counter + 1, so the first message after
     * construction gets 1.
     */
    private int sequenceCounter = 0;

    /**
     * Linear scan that returns true at the first match; an empty queue returns false straight
     * away.
     */
    private boolean containsType(int messageType) {
        ChatMessage chatMessage;
        Enumeration eIter = this.pendingMessages.elements();
        do {
            if (eIter.hasMoreElements()) {
                chatMessage = (ChatMessage) eIter.nextElement();
            } else {
                return false;
            }
        } while (chatMessage.type != messageType);
        return true;
    }

    // Removes only the first pending message of the given type.
    private void removeMessageByType(int messageType) {
        ChatMessage chatMessage;
        ChatMessage targetMsg = null;
        Enumeration eIter = this.pendingMessages.elements();
        while (true) {
            if (!eIter.hasMoreElements()) {
                break;
            }
            chatMessage = (ChatMessage) eIter.nextElement();
            if (chatMessage.type == messageType) {
                targetMsg = chatMessage;
                break;
            }
        }
        if (targetMsg != null) {
            this.pendingMessages.removeElement(targetMsg);
        }
    }

    public boolean isSelectedEmpty() {
        return this.selectedMessages.isEmpty();
    }

    /**
     * Only status values 2, 1 and 12 are checked. For those, operatorId is compared with the
     * toString of each entry in activeInChatOpIds, so a null operatorId never matches.
     */
    public boolean isInChatWith(Visitor visitor, String operatorId) {
        if (visitor.enumVisitorStatus == 2 || visitor.enumVisitorStatus == 1 || visitor.enumVisitorStatus == 12) {
            for (int i = 0; i < visitor.activeInChatOpIds.size(); i++) {
                if (visitor.activeInChatOpIds.elementAt(i).toString().equals(operatorId)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void applyTransmissions(Vector transmissions) {
        ChatMessage chatMessage;
        if (transmissions != null) {
            int count = transmissions.size();
            for (int i = 0; i < count; i++) {
                chatMessage = (ChatMessage) transmissions.elementAt(i);
                DebugLog.logDebug(logTag, "transmission.message= " + chatMessage.text);
                // Only visitors already registered by refreshVisitors are updated. When several
                // transmissions name one visitor, the last one in the vector wins.
                if (this.visitorIdStatus.containsKey(Long.valueOf(chatMessage.id))) {
                    this.visitorIdStatus.put(Long.valueOf(chatMessage.id), Integer.valueOf(chatMessage.sequence));
                }
                // The null check comes first because Hashtable.containsKey throws on a null key.
                if (chatMessage.idText != null && this.visitorGuidMap.containsKey(chatMessage.idText)) {
                    this.visitorGuidMap.put(chatMessage.idText, chatMessage.messageGuid);
                }
            }
        }
    }

    /**
     * Looks only in the current selection, so a message that is pending but not selected stays
     * queued. Only the first selected message with that sequence is removed.
     */
    public void removeMessageById(int sequence) {
        ChatMessage chatMessage;
        for (int i = 0; i < this.selectedMessages.size(); i++) {
            chatMessage = (ChatMessage) this.selectedMessages.elementAt(i);
            if (chatMessage.sequence == sequence) {
                this.selectedMessages.removeElementAt(i);
                this.pendingMessages.removeElement(chatMessage);
                return;
            }
        }
    }

    // Rebuilds both maps from the visitors in chat with the operator, keeping earlier values for visitors still present.
    public void refreshVisitors(String agentOperatorId, Hashtable visitorIdMap, Hashtable visitorGuidMap) {
        Visitor visitor;
        Hashtable idBackup = new Hashtable();
        Hashtable guidBackup = new Hashtable();
        Enumeration idKeys = this.visitorIdStatus.keys();
        Enumeration guidKeys = this.visitorGuidMap.keys();
        while (idKeys.hasMoreElements()) {
            Long key = (Long) idKeys.nextElement();
            idBackup.put(key, (Integer) this.visitorIdStatus.get(key));
        }
        while (guidKeys.hasMoreElements()) {
            String key2 = (String) guidKeys.nextElement();
            guidBackup.put(key2, (String) this.visitorGuidMap.get(key2));
        }
        this.visitorIdStatus.clear();
        this.visitorGuidMap.clear();
        // The visitorGuidMap parameter shadows the field, so the field is always reached through
        // this. Both parameter maps are read for their Visitor values only.
        Enumeration eValues = visitorIdMap.keys();
        Enumeration eValues2 = visitorGuidMap.keys();
        while (eValues.hasMoreElements()) {
            visitor = (Visitor) visitorIdMap.get(eValues.nextElement());
            if (isInChatWith(visitor, agentOperatorId)) {
                // The -1 placeholder is overwritten by the restore step below for visitors that
                // already had a value.
                this.visitorIdStatus.put(visitor.visitorId, -1);
            }
        }
        while (eValues2.hasMoreElements()) {
            Visitor visitor2 = (Visitor) visitorGuidMap.get(eValues2.nextElement());
            if (isInChatWith(visitor2, agentOperatorId)) {
                this.visitorGuidMap.put(visitor2.visitorGuid, "");
            }
        }
        // For example, old ids {5→12, 7→3} with visitors 5 and 9 now in chat become {5→-1, 9→-1}
        // and then {5→12, 9→-1}, and visitor 7 is dropped.
        Enumeration idBackupKeys = idBackup.keys();
        Enumeration guidBackupKeys = guidBackup.keys();
        while (idBackupKeys.hasMoreElements()) {
            Long key3 = (Long) idBackupKeys.nextElement();
            // Placeholders are never null, so this test only asks whether the visitor is still in
            // chat.
            if (this.visitorIdStatus.get(key3) != null) {
                this.visitorIdStatus.put(key3, (Integer) idBackup.get(key3));
            }
        }
        while (guidBackupKeys.hasMoreElements()) {
            String key4 = (String) guidBackupKeys.nextElement();
            if (this.visitorGuidMap.get(key4) != null) {
                this.visitorGuidMap.put(key4, (String) guidBackup.get(key4));
            }
        }
    }

    public void clearSelectedMessages() {
        this.selectedMessages.removeAllElements();
    }

    public void clearVisitorMaps() {
        this.visitorIdStatus.clear();
        this.visitorGuidMap.clear();
    }

    public void clearPendingMessages() {
        this.pendingMessages.removeAllElements();
    }

    public void removeVisitorGuid(String guid) {
        this.visitorGuidMap.remove(guid);
    }

    /**
     * The counter is only raised. With counter 4 and acknowledgedSequence 10 the next message gets
     * 11. With counter 12 the counter stays and the next message gets 13.
     */
    public void resetState(int acknowledgedSequence) {
        if (this.sequenceCounter < acknowledgedSequence) {
            this.sequenceCounter = acknowledgedSequence;
        }
        clearSelectedMessages();
        clearPendingMessages();
        clearVisitorMaps();
    }

    /**
     * Returns the live vector itself, so the caller sees later selects, removals and clears.
     */
    public Vector getSelectedMessages() {
        return this.selectedMessages;
    }

    // Moves pending messages into the selection, stopping after the first message of type 101.
    public Vector selectPendingMessages() {
        // Appends to the existing selection without clearing it, so a second call before
        // clearSelectedMessages adds the same messages again. For pending types [100, 101, 7] the
        // selection becomes the first two.
        int count = this.pendingMessages.size();
        for (int i = 0; i < count; i++) {
            ChatMessage message = (ChatMessage) this.pendingMessages.elementAt(i);
            this.selectedMessages.addElement(message);
            if (message.type == 101) {
                return this.selectedMessages;
            }
        }
        return this.selectedMessages;
    }

    public synchronized void addMessage(long id, String idText, int type, String text, String sender) {
        // For these types the earliest queued message of the same type is removed, and the new one
        // goes to the end with a fresh sequence.
        if (type == 135 || type == 115 || type == 131) {
            removeMessageByType(type);
        }
        // Types 100 and 501 are queued at most once.
        if (type == 100 || type == 501) {
            if (!containsType(type)) {
                ChatMessage message = new ChatMessage();
                message.type = type;
                message.text = text;
                message.sender = sender;
                message.sequence = this.sequenceCounter + 1;
                this.sequenceCounter++;
                message.id = id;
                message.idText = idText;
                this.pendingMessages.addElement(message);
                return;
            }
            // A duplicate 100 or 501 is dropped without consuming a sequence number.
            return;
        }
        ChatMessage message2 = new ChatMessage();
        message2.type = type;
        message2.text = text;
        message2.sender = sender;
        // The sequence is computed before the increment, so afterwards the counter equals the new
        // message's sequence.
        message2.sequence = this.sequenceCounter + 1;
        this.sequenceCounter++;
        message2.id = id;
        message2.idText = idText;
        this.pendingMessages.addElement(message2);
    }

    public Vector buildEntryList() {
        ChatMarkerData entry;
        Vector entries = new Vector();
        // The server version flag picks which map is reported. Older servers get one entry per
        // numeric id with its last sequence, possibly -1. Newer servers get one entry per GUID
        // with the latest message GUID, possibly empty. Empty maps give an empty vector.
        if (!GlobalBean.getInstance().isChatServer9OrLater) {
            Enumeration eIter = this.visitorIdStatus.keys();
            while (eIter.hasMoreElements()) {
                Long key = (Long) eIter.nextElement();
                entry = new ChatMarkerData();
                entry.visitorId = key;
                entry.lastSequence = (Integer) this.visitorIdStatus.get(key);
                entry.latestChatMessageGuid = null;
                entries.addElement(entry);
            }
        } else {
            Enumeration eIter2 = this.visitorGuidMap.keys();
            while (eIter2.hasMoreElements()) {
                String key2 = (String) eIter2.nextElement();
                entry = new ChatMarkerData();
                entry.visitorGuid = key2;
                entry.latestChatMessageGuid = (String) this.visitorGuidMap.get(key2);
                entries.addElement(entry);
            }
        }
        return entries;
    }
}
