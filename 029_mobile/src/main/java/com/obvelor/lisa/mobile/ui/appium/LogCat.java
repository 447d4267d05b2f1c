package com.obvelor.lisa.mobile.ui.appium;

import com.obvelor.lisa.mobile.appium.AndroidAvdHelper;
import com.obvelor.lisa.mobile.utils.function.Predicate;
import com.obvelor.util.StrUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LogCat {

    private static final Log LOGGER = LogFactory.getLog(LogCat.class.getSimpleName());

    private Process logcat_process = null;

    private String filter;

    private AndroidAvdHelper androidHelper;

    private StreamLog streamToLogger;

    /**
     * This is created fresh on each start() and stays null until then, so reads before start()
     * return null.
     */
    private StringBuffer logBuffer;

    private ReadWriteLock readWriteLock = new ReentrantReadWriteLock();

    /**
     * {@code filter} is passed to logcat as an additional argument, if not empty.
     */
    public LogCat( String filter ) {
        this.filter = filter;
        androidHelper = new AndroidAvdHelper();
    }


    /**
     * Start the logcat and begin feeding log into log buffer.
     */
    public void start() {
        // Without ANDROID_HOME no process starts and logBuffer stays null.
        if (androidHelper.isAndroidHomeDefined()) {
            logBuffer = new StringBuffer(4096);

            List<String> cmds = new ArrayList<>();
            cmds.add(androidHelper.getAdbCmd());
            cmds.add("logcat");
            if (StrUtil.isNotEmpty(filter)) {
                // The filter is passed as a single argument and is not split on spaces.
                cmds.add(filter);
            }

            ProcessBuilder pb = new ProcessBuilder();
            pb.command(cmds);

            try {
                logcat_process = pb.start();
                // create a stream log thread and it will feed {@code logbuffer}
                streamToLogger = new StreamLog(logcat_process.getInputStream(), logBuffer);
                streamToLogger.start();
            } catch (IOException e) {
                // Ignored; the log buffer simply stays empty.
            }


        } else {
            // Log warning because android environment is not valid.
            LOGGER.warn("Cannot run LogCat listener since ANDROID_HOME is not set.");

        }
    }


    /**
     * Get the logBuffer and lock it for reading, so no other thread can write to it.
     * 
     * @return logbuffer
     */
    public StringBuffer getReadLog() {
        // The lock stays held until releaseReadLog is called on the same thread; every call must
        // be paired, or the writer thread blocks.
        readWriteLock.readLock().lock();
        return logBuffer;
    }


    /**
     * Unlock the logBuffer for others to read.
     */
    public void releaseReadLog() {
        readWriteLock.readLock().unlock();
    }


    /**
     * Get the logBuffer and lock it for writing.
     * 
     * @return logbuffer
     */
    public StringBuffer getWriteLog() {
        readWriteLock.writeLock().lock();
        return logBuffer;
    }


    /**
     * Unlock logbuffer write-lock
     */
    public void releaseWriteLog() {
        readWriteLock.writeLock().unlock();
    }


    public void stop() {
        if (streamToLogger != null) {
            streamToLogger.quit();
        }
        if (logcat_process != null) {
            // destroy() closes the stream, which ends the reader's readLine loop; quit alone only
            // takes effect after the next line arrives.
            logcat_process.destroy();
        }
    }


    /**
     * Test a predicate against the log buffer while holding the read lock.
     * 
     * @param predicate the predicate to test.
     * @return the result of the predicate.
     */
    public boolean testPredicate( Predicate<StringBuffer> predicate ) {
        StringBuffer sb = getReadLog();
        try {
            // The read lock is released even if the predicate throws.
            return predicate.test(sb);
        } finally {
            releaseReadLog();
        }
    }


    /**
     * Dump the log content to sys.stdout.
     * 
     * @param max if a positive max is supplied, dump at most max characters of log.
     */
    public void dumpLogtoSys( int max ) {
        StringBuffer lgLog = getReadLog();
        try {
            // lgLog is null here if start() did not create the buffer.
            if (lgLog == null) {
                return;
            }
            int szLog = lgLog.length();
            // A max of zero or a negative value prints the whole log.
            if (max > 0 && szLog > max) {
                szLog = max;
            }
            System.out.println(lgLog.toString().substring(0, szLog));
        } finally {
            releaseReadLog();
        }
    }


    /**
     * Injecting any text to the log sink.
     * 
     * @param inj testing strings, comments.
     */
    public void injectString( String inj ) {
        StringBuffer lgLog = getWriteLog();
        try {
            if (lgLog == null) {
                return;
            }
            // The separator is always prepended, unlike StreamLog, so injecting into an empty log
            // starts it with a line break.
            lgLog.append(System.lineSeparator() + inj);
        } finally {
            releaseWriteLog();
        }
    }

    /**
     * StreamLog reads lines from an InputStream and appends them to the StringBuffer given at construction.
     *
     */
    private class StreamLog extends Thread {

        private final InputStream inputStream;

        private final StringBuffer log;

        /**
         * This flag is not volatile, so the reader thread may not see quit() promptly.
         */
        private boolean running = true;


        public StreamLog( InputStream is, StringBuffer log ) {
            inputStream = is;
            this.log = log;
            setName("logcat-out-redir");
            LOGGER.debug("StreamingLogger LogCat init");
        }


        @Override
        public void run() {
            try {
                InputStreamReader isr = new InputStreamReader(inputStream);
                BufferedReader br = new BufferedReader(isr);

                String line = null;
                Lock lock = readWriteLock.writeLock();
                // readLine is evaluated first, so one more line is consumed after quit before the
                // loop exits.
                while ((line = br.readLine()) != null && running) {
                    lock.lock();
                    // Separators go between lines only, so the buffer never starts with a line
                    // break from this thread.
                    if (log.length() > 0) {
                        log.append(System.lineSeparator());
                    }
                    log.append(line);
                    lock.unlock();
                }
                LOGGER.info("Logcat stream closed");
            } catch (IOException e) {
                LOGGER.error("Error reading logcat output stream",e);
            } finally {
                LOGGER.debug("Logcat stream watcher ending");
            }
        }


        public void quit() {
            running = false;
        }
    }
}
