/*
 * Holds one chat message entry: author, content, url, type, an optional subject and an integer
 * count. Both constructors with arguments set the shared fields through `initFields`, and only the
 * six-argument form sets a subject. `setName` and `setAuthor` write the same author field.
 */
package message;

public class MessageEntry {
	private String content;
	private String subject;

	private int type;

	private String url;

	private String author;

	private int count = 0;
	
	private void initFields(String author, String content, String url, int type) {
		this.author = author;
		this.content = content;
		this.url = url;
		this.type = type;
	}

	/**
	 * Leaves every String field null and `count` at 0.
	 */
	public MessageEntry() {
	}

	public MessageEntry(String author, String content, String url, int type,
			int count) {
		this.initFields(author, content, url, type);
		this.count = count;
	}

	public MessageEntry(String author, String content, String url, int type,
			String subject, int count) {
		this.initFields(author, content, url, type);
		this.setSubject(subject);
		this.count = count;
	}

	public int getType() {
		return type;
	}

	public String getAuthor() {
		return author;
	}

	public String getContent() {
		return content;
	}

	public String getSubject() {
		return subject;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setName(String name) {
		this.author = name;
	}

	/** The image guid a placeholder (type 3001/12) was created with: its content. */
	public String getGuid() {
		return content;
	}

	/** The chat action code the entry was created with (the last constructor argument). */
	public int getSystemMessageId() {
		return count;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getUrl() {
		return url;
	}

	public int getCount() {
		return count;
	}

	/**
	 * Joins with a newline; on an entry whose content is still null, Java string concatenation
	 * gives "null\n" followed by the text.
	 */
	public void appendContent(String content) {
		this.content += "\n" + content;
	}

	/**
	 * Copies the argument, not `this`. `count` is not carried over, so an entry built with count
	 * 12 copies to one with count 0.
	 */
	public MessageEntry copy(MessageEntry entry) {
		MessageEntry copy = new MessageEntry();
		copy.setUrl(entry.getUrl());
		copy.setType(entry.getType());
		copy.setAuthor(entry.getAuthor());
		copy.setContent(entry.getContent());
		copy.setSubject(entry.getSubject());
		return copy;
	}
}
