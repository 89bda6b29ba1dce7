/*
 * Maps a patch state constant from PatcherConstants to the one-character symbol shown for it, with
 * unknown states shown as a question mark.
 */
package com.liferay.tools.patching.text;

import com.liferay.tools.patching.constants.PatcherConstants;

public final class SymbolMapper {

	/**
	 * Returns the symbol corresponding to the given status.
	 */
	public static String getSymbol(int status) {

		// Missing requirements and filtered share "x".
		switch (status) {

			case PatcherConstants.STATE_INSTALLABLE: return "I";
			case PatcherConstants.STATE_WRONG_VERSION: return "!";
			case PatcherConstants.STATE_DISCARDED: return "D";
			case PatcherConstants.STATE_MISSING_REQUIREMENTS: return "x";
			case PatcherConstants.STATE_MISSING_PLUGIN: return "p";
			case PatcherConstants.STATE_FILTERED: return "x";
			case PatcherConstants.STATE_OUTDATED: return "-";
			case PatcherConstants.STATE_MISSING_TUNNEL_WEB: return "t";
			case PatcherConstants.STATE_OVERRIDDEN: return "o";
			case PatcherConstants.STATE_NO_SRC: return "s";

		}

		// Any status without a case above falls through to this.
		return "?";
	}
}
