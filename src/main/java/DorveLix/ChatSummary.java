/*
 * Summarizes one chat for the chat list: the title, the last message, the unread count, a type
 * flag and a country code. `ChatListAdapter` uses the type to choose between an unread badge and a
 * wrap-up icon, and uses the country code to load a flag image.
 */
package DorveLix;

public class ChatSummary {
	private long id;
	private int unreadCount = 0;
	private int type = 0;//0:normal 非0:wrapup
	private String title;
	private String name;
	private String message;
	private String countryCode;

	/**
	 * `unreadCount` is auto-unboxed from `Integer`, so passing null throws a NullPointerException
	 * here.
	 */
	public ChatSummary(long id, String name, String title, String message, Integer unreadCount, int type, String countryCode) {
		this.id = id;
		this.name = name;
		this.title = title;
		this.message = message;
		this.unreadCount = unreadCount;
		this.type = type;
		this.countryCode = countryCode;
	}
	
	public String getTitle() {
		return title;
	}

	public String getName() {
		return name;
	}

	public long getId() {
		return id;
	}

	public int getUnreadCount() {
		return unreadCount;
	}

	public String getMessage() {
		return message;
	}
	public int getType() {
		return type;
	}
	public String getCountryCode() {
		return countryCode;
	}
}
