/*
 * Holds the separator character that joins the chosen options inside one checkbox-list value.
 */
package app.util;

public class SymbolConstants {
	/** separator of the chosen options in a checkbox-list value (split on it by WrapUpCheckBoxActivity, CustomCheckBoxList) */
	public static final String bulletSymbol = "\u2299";
}
