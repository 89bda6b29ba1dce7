/*
 * Runs the target platform indexer client as a separate Java process to validate a deployment.
 * doValidation builds the argument list from a four-jar classpath and system properties read from
 * Configuration, hands it to JavaProcessRunner, and sets a success flag when the output holds the
 * success marker. The flag starts false and is only ever set, never cleared, so on a reused
 * instance it reports whether any run succeeded. A missing jar throws ConfigurationException
 * before any process is started.
 */
package com.liferay.tools.patching.modules;

import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.configuration.ConfigurationException;
import com.liferay.tools.patching.kernel.StringBundler;
import com.liferay.tools.patching.util.OSUtil;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * This class will generate the classpath and the Java command to execute
 * deployment validation. After this, it calls the {@link JavaProcessRunner}
 * with the generated components to execute the validation.
 */
public class ModuleIndexValidator {

    public void doValidation() throws ConfigurationException {
        _log.info("Deployment validation started. This may take a few minutes.");

        // Parts are joined with '#' and split again below, so each becomes its own argument; the
        // Java options already contain '#' separators, so every -D option ends up as a separate
        // argument before the main class name. No path or property value may contain '#', or it
        // would be split apart.
        StringBundler command = new StringBundler(8);
        command.append("-classpath");
        command.append("#");
        command.append(_generateClasspath());
        command.append("#");
        command.append(_generateJavaOpts());
        command.append("#");
        command.append("com.liferay.portal.tools.target.platform." +
            "indexer.client.TargetPlatformIndexerClient");

        JavaProcessRunner indexValidator =
            new JavaProcessRunner(command.toString().split("#"));
        indexValidator.runProcess();

        // A nonzero exit code is only logged: success is decided by the output text alone, so a
        // run that exits with an error but prints the marker still counts as successful.
        if (indexValidator.getProcessResult() != 0) {
            _log.error("Something went wrong during the platform " +
                "index validation");
        }

        String output = indexValidator.getProcessOutput();
        if (_isValidationSuccess(output)) {
            _success = true;
        }

        _log.debug("Output of the platform index validation:");
        _log.debug(output);
    }

    public boolean isSuccessValidation() {
        return _success;
    }

    /**
     * The indexer path defaults to tools/portal-tools-target-platform-indexer-client/ under
     * Liferay home; concat adds no separator, so a configured path must end with a slash for the
     * jar names to resolve.
     */
    private String _generateClasspath() throws ConfigurationException {
        String targetPlatformPath = Configuration.getProperty(
            "target.platform.indexer.path",
            Configuration.getLiferayHomePath().concat("tools/portal-tools" +
                "-target-platform-indexer-client/"));
        // The order matters because _validatePaths chooses its hint by index: positions 0 and 3
        // are the OSGi core jars, and positions 1 and 2 are the indexer jars.
        String[] jars = {
                Configuration.getOSGiCorePath().concat(
                    "com.liferay.portal.bootstrap.jar"),
                targetPlatformPath.concat(
                        "com.liferay.portal.target.platform.indexer.jar"),
                targetPlatformPath.concat(
                        "com.liferay.portal.tools.target.platform.indexer" +
                                ".client.jar"),
                Configuration.getOSGiCorePath().concat("org.eclipse.osgi.jar")
        };

        _validatePaths(jars);

        String cpSeparator = ":";
        if (OSUtil.isWindows()) {
            cpSeparator = ";";
        }
        StringBuilder sb = new StringBuilder();
        for (String jar : jars) {
            sb.append(jar);
            sb.append(cpSeparator);
        }
        // Drops the trailing separator, so on Unix "a.jar:b.jar:" becomes "a.jar:b.jar"; the jar
        // array is never empty, so there is always a character to remove.
        sb.setLength(sb.length() - 1);

        return sb.toString();
    }

    /**
     * Returns seven -D options joined by '#', which doValidation splits into separate arguments;
     * the stop wait timeout falls back to 30000 when the property is unset.
     */
    private String _generateJavaOpts() {
        StringBundler sb = new StringBundler(20);
        sb.append("-Dliferay.home=");
        sb.append(Configuration.getLiferayHomePath());
        sb.append("#");
        sb.append("-Dportal.lib.dir=");
        sb.append(Configuration.getWarPath().concat("WEB-INF/lib/"));
        sb.append("#");
        sb.append("-Dstop.wait.timeout=");
        sb.append(Configuration.getProperty(
            "module.framework.stop.wait.timeout", "30000"));
        sb.append("#");
        sb.append("-Dmodule.framework.static.dir=");
        sb.append(Configuration.getOSGiStaticPath());
        sb.append("#");
        sb.append("-Dmodule.framework.modules.dir=");
        sb.append(Configuration.getOSGiModulesPath());
        sb.append("#");
        sb.append("-Dmodule.framework.portal.dir=");
        sb.append(Configuration.getOSGiPortalPath());
        sb.append("#");
        sb.append("-Dmodule.framework.marketplace.dir=");
        sb.append(Configuration.getOSGiMarketplacePath());

        return sb.toString();
    }

    /**
     * Looks for the marker anywhere in the output, without regard to its position or the exit
     * code.
     */
    private boolean _isValidationSuccess(String validatorOutput) {
        return validatorOutput.contains("== Successfully validated");
    }

    /**
     * Stops at the first missing jar: it logs which configuration property to set for that
     * position and then throws, so the jars after it are not checked.
     */
    private void _validatePaths(String[] jars) throws ConfigurationException {
        for (int i = 0; i < jars.length; i++) {
            if (!(new File(jars[i]).exists())) {
                switch (i) {
                    case 0:
                    case 3:
                        _log.error(jars[i] + " not found. Please specify " +
                            "the \"" +
                            "module.framework.core.path" +
                            "\" property in the Patching Tool configuration.");
                        break;
                    case 1:
                    case 2:
                        _log.error(jars[i] + " not found. Please specify " +
                            "the \"" +
                            "target.platform.indexer.path" +
                            "\" property in the Patching Tool configuration.");
                        break;
                    default:
                        _log.error(jars[i] + " not found. Please specify " +
                            "the \"" +
                            "liferay.home" +
                            "\" property in the Patching Tool configuration.");
                }
                throw new ConfigurationException("Missing target platform " +
                    "indexer file");
            }
        }
    }

    private static Logger _log =
        Logger.getLogger(ModuleIndexValidator.class);

    /**
     * Stays false until some validation output contains the success marker.
     */
    private boolean _success;
}
