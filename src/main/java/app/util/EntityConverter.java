/*
 * Copies chat entities into the PelsaNia types field by field: ChatMessage becomes OfflineMessage
 * and ChatMarkerData becomes ChatMarker, either singly or as a whole Vector. The list methods
 * build a new Vector in the same order, and a null input gives null.
 */
package app.util;

import java.util.Vector;

import com.elvavia.livechat.entity.ChatMarkerData;
import com.elvavia.livechat.entity.ChatMessage;

import PelsaNia.ChatMarker;
import PelsaNia.OfflineMessage;

public abstract class EntityConverter {

	/**
	 * A null element converts to a null entry, so the output size matches the input. An element of
	 * another type fails the cast with ClassCastException.
	 */
	public static Vector convertEntityList(Vector input) {
		if (input == null) {
			return null;
		}

		Vector output = new Vector();
		for (int i = 0; i < input.size(); i++) {
			output.addElement(convertOfflineMessage((ChatMessage) input
					.elementAt(i)));
		}

		return output;
	}

	/**
	 * Same rules, converting ChatMarkerData to ChatMarker.
	 */
	public static Vector convertItemList(Vector input) {
		if (input == null) {
			return null;
		}

		Vector output = new Vector();
		for (int i = 0; i < input.size(); i++) {
			output.addElement(convertChatMarker((ChatMarkerData) input
					.elementAt(i)));
		}

		return output;
	}

	/**
	 * A null marker gives null, not an empty ChatMarker.
	 */
	public static ChatMarker convertChatMarker(ChatMarkerData input) {
		if (input == null) {
			return null;
		}

		// Only these four fields are set. Any other field of ChatMarker keeps its default value.
		ChatMarker output = new ChatMarker();
		output.visitorId = input.visitorId;
		output.visitorGuid = input.visitorGuid;
		output.lastSequence = input.lastSequence;
		output.latestChatMessageGuid = input.latestChatMessageGuid;

		return output;
	}

	/**
	 * Each field goes to the field of the same name: id, idText, text, sender, type and
	 * sequence.
	 */
	public static OfflineMessage convertOfflineMessage(ChatMessage input) {
		if (input == null) {
			return null;
		}

		OfflineMessage output = new OfflineMessage();
		output.id = input.id;
		output.idText = input.idText;
		output.text = input.text;
		output.sender = input.sender;
		output.type = input.type;
		output.sequence = input.sequence;

		return output;
	}
}
