package com.liferay.tools.patching.kernel;

/**
 * Collects the string values of the appended objects and joins them in toString.
 */
public class StringBundler {

	public StringBundler() {
		_sb = new StringBuilder();
	}

	public StringBundler(int capacity) {
		_sb = new StringBuilder(capacity * 16);
	}

	public StringBundler append(Object object) {
		_sb.append(object);

		return this;
	}

	@Override
	public String toString() {
		return _sb.toString();
	}

	private final StringBuilder _sb;

}
