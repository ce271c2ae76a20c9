/*
 * Represents a selectable option with a key, a display label and a sort order. The selection flag
 * is the only mutable state and starts false. The label can come from a literal string or from a
 * string resource.
 */
package DorveLix;

import com.elvavia.livechat.activity.GlobalBean;

public class OptionItem {
	private String key;
	private String label;
	private int order;
	
	private boolean selected = false;
	
	public OptionItem(String key, String label, int order) {
		this.key = key;
		this.label = label;
		this.order = order;
	}
	
	/**
	 * The resource id is resolved to text once, here, through the `GlobalBean` singleton; the
	 * stored label does not follow later resource changes.
	 */
	public OptionItem(String key, int resId, int order) {
		this.key = key;
		this.label = GlobalBean.getInstance().getString(resId);
		this.order = order;
	}
	
	public void setSelected(boolean b) {
		selected = b;
	}
	
	public boolean isSelected() {
		return selected;
	}
	
	public String getLabel() {
		return label;
	}

	public int getOrder() {
		return order;
	}

	public String getKey() {
		return key;
	}
}
