/*
 * Entry point that maps action names to PatchingAction classes, loads the chosen profile's
 * configuration and runs the requested action, turning any exception into a logged message and
 * exit code 1. main fills the action registry and then calls doPatch. doPatch parses the arguments
 * with Command, loads the configuration and runs auto-discovery first when the profile is not
 * configured. The process exits with the code that doPatch returns.
 */
package com.liferay.tools.patching;

import com.liferay.tools.patching.actions.AutoDiscoveryAction;
import com.liferay.tools.patching.actions.DownloadAction;
import com.liferay.tools.patching.actions.HelpAction;
import com.liferay.tools.patching.actions.InfoAction;
import com.liferay.tools.patching.actions.InstallAction;
import com.liferay.tools.patching.actions.ModulesInfoAction;
import com.liferay.tools.patching.actions.PatchingAction;
import com.liferay.tools.patching.actions.RevertAction;
import com.liferay.tools.patching.actions.ServerStatusAction;
import com.liferay.tools.patching.actions.SupportInfoAction;
import com.liferay.tools.patching.actions.VersionAction;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.configuration.ConfigurationException;
import com.liferay.tools.patching.configuration.NotConfiguredException;
import com.liferay.tools.patching.exceptions.ParameterException;
import com.liferay.tools.patching.exceptions.ProductConsistencyException;
import com.liferay.tools.patching.exceptions.RequirementsException;
import com.liferay.tools.patching.init.Init;
import com.liferay.tools.patching.kernel.StringBundler;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.log4j.Logger;

public class Patcher {

	private static Logger _log = Logger.getLogger(Patcher.class);

	/**
	 * Maps action names to action classes; it is filled only in main, and each lookup creates a
	 * fresh instance.
	 */
	private static final Map<String, Class<? extends PatchingAction>> _actions =
		new HashMap<>();

	/**
	 * Returns the action's own result on success and 1 when any exception reaches one of the
	 * handlers below.
	 */
	public static int doPatch(String[] args) {

		Init.init();

		int rc = 0;

		Command command = new Command(args);

		try {

			Configuration.load(command.getProfile());

			if (!Configuration.isProfileConfigured()) {
				// Auto-configuration runs before _invoke so that the action sees the configuration
				// discovered for this profile.
				_autoConfigure(command);
			}

			rc = _invoke(command);

		}

		catch (NotConfiguredException nce) {
			_log.error("Patching Tool is not configured yet. Please run with the \"usage\" parameter for more information.");
			rc = 1;
		}

		catch (ConfigurationException ce) {
			_log.error("Problem with the configuration: " + ce.getMessage());
			_log.debug(ce, ce);
			rc = 1;
		}

		catch (ParameterException pe) {
			_log.error("Unknown action or profile: '" + command.getAction() + "'. Please run with 'help' argument for details.");
			rc = 1;
		}

		catch (ProductConsistencyException pce) {
			_log.error(pce.getMessage());
			rc = 1;
		}

		catch (RequirementsException re) {
			_log.error("Please download the necessary patch");
			rc = 1;
		}

		catch (Exception e) {
			StringBundler sb = new StringBundler(6);

			sb.append("Error: ");

			if (e.getMessage() != null) {
				sb.append(e.getMessage());
			}

			Throwable cause = e.getCause();

			if (cause != null) {
				sb.append(" ");
				sb.append("-");
				sb.append(" ");
				sb.append(cause.getMessage());
			}

			_log.error(sb.toString());
			_log.error("Patching Tool stopped because of an exception, please see the logs for details");

			if (Objects.equals(command.getAction(), "install") 
				|| Objects.equals(command.getAction(), "revert")) {

				_log.error("The " + command.getAction() 
					+ " command has failed which may lead to an inconsistent "
					+ "state amongst the patched files. Please make sure to "
					+ "restore DXP to the previous state before starting up "
					+ "the server");
			}

			_log.debug(e, e);

			rc = 1;
		}

		if (rc == 0) {
			if (_log.isDebugEnabled()) {
				_log.debug("The '" + command.getAction() 
					+ "' command has been executed successfully.");
			}
		}
		else if (_log.isDebugEnabled()) {
			_log.debug("The '" + command.getAction() + "' command has failed.");
		}

		return rc;
	}

	public static void main(String[] args) {
		_actions.put("auto-discovery", AutoDiscoveryAction.class);
		_actions.put("download", DownloadAction.class);
		_actions.put("help", HelpAction.class);
		_actions.put("info", InfoAction.class);
		_actions.put("install", InstallAction.class);
		_actions.put("modules-info", ModulesInfoAction.class);
		_actions.put("revert", RevertAction.class);
		_actions.put("server-status", ServerStatusAction.class);
		_actions.put("support-info", SupportInfoAction.class);
		_actions.put("version", VersionAction.class);

		_actions.put("/?", HelpAction.class);
		_actions.put("usage", HelpAction.class);

		System.exit(doPatch(args));
	}

	private static void _autoConfigure(Command command) {

		// Help and auto-discovery itself skip this step, so help works while unconfigured and
		// auto-discovery does not run twice.
		if (Objects.equals(command.getAction(), "help")) {
			return;
		}

		String actionName = "auto-discovery";

		if ("auto-discovery".equals(command.getAction())) {
			return;
		}

		_log.info("There is no configuration available. Running auto-discovery in the parent folder.");
		try {
			PatchingAction action = _actions.get(actionName).newInstance();

			// The single-argument command gets the default profile unless an
			// "auto-discovery.properties" file exists; afterwards the original profile's
			// configuration is loaded again.
			action.run(new Command(new String[] { actionName }));

			Configuration.load(command.getProfile());
		}
		catch (Throwable throwable) {
			// rethrow casts through a type variable, so checked exceptions such as
			// ConfigurationException escape unwrapped and reach doPatch's matching catch blocks.
			throw rethrow(throwable);
		}
	}

	private static int _invoke(Command command) throws Exception {

		// An unregistered action, including a misspelled profile name, becomes a
		// ParameterException, which doPatch reports as an unknown action or profile.
		if (!_actions.containsKey(command.getAction())) {
			throw new ParameterException();
		}

		// newInstance needs an accessible no-argument constructor on the action class.
		PatchingAction action = _actions.get(command.getAction()).newInstance();

		return action.run(command);
	}

	private static <T extends Throwable> RuntimeException rethrow(
			Throwable throwable)
		throws T {
		throw (T) throwable;
	}
}
