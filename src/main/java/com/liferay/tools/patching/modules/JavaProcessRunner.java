/*
 * Starts a separate Java process using the current JVM's java binary and the given arguments, and
 * captures its combined stdout and stderr as text. Call runProcess first: until then
 * getProcessOutput returns an empty string and getProcessResult returns -1. A StreamProcessor
 * thread drains the output while this thread waits for the process to exit.
 */
package com.liferay.tools.patching.modules;

import com.liferay.tools.patching.util.StreamProcessor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class JavaProcessRunner {

    /**
     * Built from java.home, so the child process runs on the same Java installation as this tool.
     */
    public static final String JAVA_BIN =
        System.getProperty("java.home") + File.separator + "bin" +
            File.separator + "java";

    public JavaProcessRunner(String... params) {
        _params = params;
    }

    public String getProcessOutput() {
        return _output;
    }

    public int getProcessResult() {
        return _processResult;
    }

    public void runProcess() {
        List<String> command = new ArrayList<String>();

        command.add(JAVA_BIN);

        Collections.addAll(command, _params);

        ProcessBuilder builder = new ProcessBuilder(command);

        // Merging stderr into stdout lets one reader thread drain both streams, so the child
        // cannot stall on an unread error pipe.
        builder.redirectErrorStream(true);

        try {
            Process process = builder.start();

            InputStream inputStream = process.getInputStream();

            StreamProcessor streamProcessor = new StreamProcessor(inputStream);

            streamProcessor.start();

            // The reader thread is already running here, which keeps the child from blocking on a
            // full output pipe while waitFor blocks this thread.
            _processResult = process.waitFor();

            // join waits for the reader to reach end of stream, so the output taken next is
            // complete.
            streamProcessor.join();

            _output = streamProcessor.getOutput();

            IOException streamException = streamProcessor.getException();

            if (streamException != null) {
                _log.error(streamException, streamException);
                // Replaces the child's exit code with 1 when reading its output raised an
                // IOException.
                _processResult = 1;
            }
        }
        catch (InterruptedException | IOException e) {
            _log.error(e, e);
            // Uses 2 when the process could not be started or the wait was interrupted; the output
            // keeps its previous value in that case.
            _processResult = 2;
        }
    }

    private static Logger _log = Logger.getLogger(JavaProcessRunner.class);
    static {
        _log.debug("Java binary:" + JAVA_BIN);
    }

    private String _output = "";

    private String[] _params;

    private int _processResult = -1;

}
