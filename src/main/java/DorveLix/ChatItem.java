/*
 * Holds one chat entry: id, message text, type, title, url, name and an extra string. All fields
 * are private and have no setters, so the values are fixed at construction and can only be read
 * back through the getters.
 */
package DorveLix;

public class ChatItem {
	private long id;
	private String message;
	private int type;
	private String title;
	private String url;
	private String name;
	private String extra;
	
	public ChatItem(long id, String message, int type, String title, String url, String name, String extra) {
		this.title = title;
		this.url = url;
		this.id = id;
		this.message = message;
		this.type = type;
		this.name = name;
		this.extra = extra;
	}
	
	public int getType() {
		return type;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getExtra() {
		return extra;
	}
	
	public String getMessage() {
		return message;
	}
	
	public long getId() {
		return id;
	}
	
	public String getUrl() {
		return url;
	}
	
	public String getName() {
		return name;
	}
}
