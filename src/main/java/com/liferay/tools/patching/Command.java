/*
 * Splits command-line arguments into a profile name, an action and its parameters, deciding in the
 * constructor whether the first argument names a profile. A first argument counts as a profile
 * when it starts with "///TEST" or when a matching ".properties" file exists, and "help" never
 * does. Reserved keywords are set afterwards through setReservedKeywords; they are stripped from
 * getParameters and tested by isSetKeyword, and until they are set both methods see the raw
 * parameter list.
 */
package com.liferay.tools.patching;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Command {
    private String _action;

    private String[] _parameters;

    private String _profile;

    private String[] _reservedKeywords;

    public Command(String[] args) {
        // With no arguments the default profile's help action runs, marked by the single "no-args"
        // parameter.
        if (args.length == 0) {
            _profile = "default";

            _action = "help";

            _parameters = new String[] {"no-args"};

            return;
        }

        if (args.length == 1) {
            if (_isProfileName(args[0])) {
                _profile = args[0];

                _action = "help";

                _parameters = new String[] {"no-args"};
            }
            else {
                _profile = "default";

                _action = args[0];

                _parameters = new String[0];
            }
        }
        else if (_isProfileName(args[0]) || (!args[0].equals("help") && args[1].equals("auto-discovery"))) {
            _profile = args[0];

            _action = args[1];

            _parameters = _getParameterArray(args, 2);
        }
        else {
            _profile = "default";

            _action = args[0];

            _parameters = _getParameterArray(args, 1);
        }
    }

    public String getAction() {
        return _action;
    }

    public String[] getParameters() {
        if (_reservedKeywords == null || _reservedKeywords.length == 0 || _parameters.length == 0) {
            return _parameters;
        }

        List<String> parameters = new ArrayList<>(Arrays.asList(_parameters));

        // removeAll drops every occurrence using case-sensitive equals, whereas isSetKeyword
        // compares ignoring case.
        parameters.removeAll(Arrays.asList(_reservedKeywords));

        return parameters.toArray(new String[0]);
    }

    public String getProfile() {
        return _profile;
    }

    public boolean isSetKeyword(String key) {
        if (_reservedKeywords == null || _reservedKeywords.length <= 0) {
            return false;
        }

        for (String keyword : _reservedKeywords) {
            if (keyword.equalsIgnoreCase(key)) {
                for (String parameter : _parameters) {
                    if (parameter.equalsIgnoreCase(key)) {
                        return true;
                    }
                }

                return false;
            }
        }

        return false;
    }

    public void setReservedKeywords(String[] reservedKeywords) {
        _reservedKeywords = reservedKeywords;
    }

    private String[] _getParameterArray(String[] args, int index) {
        String[] parameters = new String[args.length - index];

        System.arraycopy(args, index, parameters, 0, args.length - index);

        return parameters;
    }

    private boolean _isProfileName(String key) {
        if (key.startsWith("///TEST")) {
            return true;
        }

        if (key.equals("help")) {
            return false;
        }

        File file = new File(key + ".properties");

        return file.exists();
    }
}
