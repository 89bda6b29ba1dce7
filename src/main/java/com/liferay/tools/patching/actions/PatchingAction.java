/*
 * Each command implements run and returns an integer status, 0 on success.
 */
package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.Command;

public interface PatchingAction {
	public int run(Command command);
}
