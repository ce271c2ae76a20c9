/*
 * Holds one site's id, alias, last-login and creation times, name, code and token, all fixed at
 * construction. `SiteListAdapter` displays the id, the last-login time and the creation time in
 * each row.
 */
package DorveLix;

public class SiteInfo {
	private int id;
	private String alias;
	private String lastLogin;
	private String createTime;
	private String name;
	private String code;
	private String token;
	
	public SiteInfo(int id, String alias, String lastLogin, String createTime, String name, String code, String token) {
		this.id = id;
		this.alias = alias;
		this.lastLogin = lastLogin;
		this.createTime = createTime;
		this.name = name;
		this.code = code;
		this.token = token;
	}
	
	public String getLastLogin() {
		return lastLogin;
	}
	
	public int getId() {
		return id;
	}
	
	public String getCreateTime() {
		return createTime;
	}
	
	public String getName() {
		return name;
	}
	
	public String getToken() {
		return token;
	}
	
	public String getAlias() {
		return alias;
	}
}
