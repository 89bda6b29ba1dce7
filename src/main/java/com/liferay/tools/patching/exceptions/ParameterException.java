package com.liferay.tools.patching.exceptions;

/**
 * Thrown when the command line names no known action.
 */
public class ParameterException extends Exception {
}
