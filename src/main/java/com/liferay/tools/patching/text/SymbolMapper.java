package com.liferay.tools.patching.text;

public final class SymbolMapper {

	/**
	 * Returns the symbol corresponding to the given status.
	 */
	public static String getSymbol(int status) {

		// Statuses 3 and 5 share "x".
		switch (status) {

			case 0: return "I";
			case 1: return "!";
			case 2: return "D";
			case 3: return "x";
			case 4: return "p";
			case 5: return "x";
			case 6: return "-";
			case 7: return "t";
			case 9: return "o";
			case 10: return "s";

		}

		// Any status not listed, including 8, maps to "?".
		return "?";
	}

	static {
		System.getProperty("java.io.tmpdir");
	}
}
