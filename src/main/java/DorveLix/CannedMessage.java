/*
 * Models one entry of a canned-message list, which is either a folder or a message depending on
 * `type`. Each constructor fills only the fields that kind uses and leaves the rest null.
 * `CannedMsgAdapter` reads `type` to decide which fields to display.
 */
package DorveLix;

public class CannedMessage {
	private String label;
	private String value;
	/**
	 * Only the value 1 is treated as a folder by the adapter; any other value renders as a
	 * message.
	 */
	private int type;//1:folder
	private String content;
	private String key;
	
	//folder: the title is the content (getContent), label stays null
	public CannedMessage(String content, int type, String value) {
		this.content = content;
		this.type = type;
		this.value = value;
	}
	//message
	public CannedMessage(String key,String label,  int type, String value) {
		this.key = key;
		this.label = label;
		this.type = type;
		this.value = value;
	}
	
	public String getLabel() {
		return label;
	}
	
	public String getContent() {
		return content;
	}
	
	public String getValue() {
		return value;
	}
	public String getKey() {
		return key;
	}
	
	public int getType() {
		return type;
	}
}
