/*
 * Reads an input stream on a separate thread as UTF-8 text, collecting each line followed by the
 * platform line separator. Callers should start the thread and join it before calling getOutput or
 * getException, because run writes both fields.
 */
package com.liferay.tools.patching.util;

import com.liferay.tools.patching.constants.StringPool;
import com.liferay.tools.patching.kernel.StringBundler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

public class StreamProcessor extends Thread {

	public StreamProcessor(InputStream is) {
		_is = is;
	}

	public IOException getException() {
		return _ioe;
	}

	public String getOutput() {

		// The buffer is null until run creates it, so the output is empty before then.
		if (_outputSB != null) {
			return _outputSB.toString();
		}
		return "";
	}

	@Override
	public void run() {

		try (InputStreamReader isReader = new InputStreamReader(_is, "UTF-8"); 
				BufferedReader reader = new BufferedReader(isReader);) {
			String line = null;
			_outputSB = new StringBundler();
			while ((line = reader.readLine()) != null) {
				_outputSB.append(line);
				_outputSB.append(StringPool.LINE_SEPARATOR);
			}
		} catch (IOException ioe) {
			_log.error(ioe);
			// Lines read before the error stay in the output.
			_ioe = ioe;
		} 
	}

	private static Logger _log = Logger.getLogger(StreamProcessor.class);
	private InputStream _is;
	private StringBundler _outputSB;
	private IOException _ioe;
}
