package app.util;

public class SymbolConstants {
	public static final String bulletSymbol = "\u2022";
}
