/*
 * Immutable pair of a display label and its value, both set once in the constructor.
 */
package DorveLix;

public class LabelValue {
	private String label;
	private String value;
	
	public LabelValue(String label, String value) {
		this.label = label;
		this.value = value;
	}
	
	public String getLabel() {
		return label;
	}
	
	public String getValue() {
		return value;
	}
}
