/*
 * Thin wrappers over XMLUtil's element readers for patch XML: each method forwards its arguments
 * unchanged and returns XMLUtil's result, but turns any exception thrown during the call into a
 * PatchFormatException. Callers therefore handle one checked exception type, whatever went wrong
 * inside the parsing helpers.
 */
package com.liferay.tools.patching;

import com.liferay.tools.patching.exceptions.PatchFormatException;
import com.liferay.tools.patching.util.XMLUtil;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class PatchXMLReaderProxy {

	static String getTextContent(Node node) throws PatchFormatException {
		try {
			return XMLUtil.getTextContent(node);
		}
		catch (Exception e) {
			throw new PatchFormatException(e);
		}
	}

	static String getElement(Document doc, String nodeName)
		throws PatchFormatException {

		try {
			return XMLUtil.getElement(doc, nodeName);
		}
		catch (Exception e) {
			throw new PatchFormatException(e);
		}
	}

	static NodeList getElements(Document doc, String nodeName)
		throws PatchFormatException {

		try {
			return XMLUtil.getElements(doc, nodeName);
		}
		catch (Exception e) {
			throw new PatchFormatException(e);
		}
	}

	/**
	 * A value that cannot be read as an int reaches the caller as PatchFormatException, since the
	 * catch covers every Exception subtype.
	 */
	static int getIntElement(Document doc, String nodeName)
		throws PatchFormatException {

		try {
			return XMLUtil.getIntElement(doc, nodeName);
		}
		catch (Exception e) {
			throw new PatchFormatException(e);
		}
	}

	/**
	 * defaultValue and required go straight to XMLUtil, which decides how a missing element is
	 * treated.
	 */
	static String getElement(
			Document doc, String nodeName, String defaultValue, boolean required)
		throws PatchFormatException {

		try {
			return XMLUtil.getElement(doc, nodeName, defaultValue, required);
		}
		catch (Exception e) {
			throw new PatchFormatException(e);
		}
	}

	static String[] getXmlArrayElement(Document doc, String name)
		throws PatchFormatException {

		try {
			return XMLUtil.getXmlArrayElement(doc, name);
		}
		catch (Exception e) {
			throw new PatchFormatException(e);
		}
	}

	static Collection<String> getXmlArrayElementInCollection(
			Document doc, String name)
		throws PatchFormatException {

		try {
			return XMLUtil.getXmlArrayElementInCollection(doc, name);
		}
		catch (Exception e) {
			throw new PatchFormatException(e);
		}
	}

}
