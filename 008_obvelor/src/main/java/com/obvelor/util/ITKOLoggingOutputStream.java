package com.obvelor.util;

import com.obvelor.util.module.ModuleITKOUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.log4j.Level;

/**
 * This stream outputs byte arrays written to it to CommonsLog (through a level logger).  It
 * only outputs on a flush() call.  It is designed to capture stdout and stderr.
 */
public class ITKOLoggingOutputStream extends OutputStream {
    protected boolean hasBeenClosed = false;
    /**
     * Holds the bytes written since the last flush. It grows in DEFAULT_BUFFER_LENGTH steps (2048,
     * 4096, ...) and is never shrunk; reset only clears count.
     */
    protected byte[] buf;
    protected int count;
    private int bufLength;
    public static final int DEFAULT_BUFFER_LENGTH = 2048;
    protected Log logger;
    protected Level level;
    protected PrintStream chained;

    // guards against logging recursively from within the logger on the same thread
    private ThreadLocal<AtomicBoolean> check = new ThreadLocal<AtomicBoolean>() {
        @Override
        protected AtomicBoolean initialValue() {
            return new AtomicBoolean(false);
        }
    };

    /**
     * Creates the Logging instance to flush to the given logger.
     *
     * @param log   the Logger to write to
     * @param level the log level to use when writing to the Logger
     * @param chained where to also pass the output. If this is null, then nowhere else
     */
    public ITKOLoggingOutputStream(Log log,
                                   Level level,
                                   PrintStream chained)
            throws IllegalArgumentException {
        // Both log and level are required; chained may be null.
        if (log == null) {
            throw new IllegalArgumentException(ModuleITKOUtils.resources.get("autogen.util.ITKOLoggingOutputStream.str.0"));
        }
        if (level == null) {
            throw new IllegalArgumentException(ModuleITKOUtils.resources.get("autogen.util.ITKOLoggingOutputStream.str.1"));
        }
        this.level = level;
        this.logger = log;
        bufLength = DEFAULT_BUFFER_LENGTH;
        buf = new byte[DEFAULT_BUFFER_LENGTH];
        count = 0;
        this.chained = chained;
    }


    /**
     * Closes this output stream and releases any system resources
     * associated with the stream.
     */
    @Override
    public void close() {
        // Flushes first so buffered text is logged before later writes are refused.
        flush();
        hasBeenClosed = true;
    }


    /**
     * Writes the specified byte to this output stream. The general
     * contract for <code>write</code> is that one byte is written
     * to the output stream. The byte to be written is the eight
     * low-order bits of the argument <code>b</code>. The 24
     * high-order bits of <code>b</code> are ignored.
     * <p/>
     *
     * @param b the <code>byte</code> to write
     * @throws java.io.IOException if an I/O error occurs. In particular,
     *                             an <code>IOException</code> may be thrown if the
     *                             output stream has been closed.
     */
    @Override
    public void write(int b) throws IOException {
        if (hasBeenClosed) {
            throw new IOException(ModuleITKOUtils.resources.get("autogen.util.ITKOLoggingOutputStream.str.2"));
        }

        // don't log nulls
        if (b == 0) {
            // Zero bytes are dropped and never buffered.
            return;
        }

        // would this be writing past the buffer?
        if (count == bufLength) {
            // grab a new buffer
            int newBufLength = bufLength + DEFAULT_BUFFER_LENGTH;
            byte[] newBuf = new byte[newBufLength];

            System.arraycopy(buf, 0, newBuf, 0, bufLength);

            buf = newBuf;
            bufLength = newBufLength;
        }

        // write the byte
        buf[count] = (byte) b;
        count++;
    }


    /**
     * Flushes this output stream and forces any buffered output
     * bytes to be written out to the stream.
     */
    @Override
    public void flush() {
        // create a String from the bytes in the buffer
        byte[] theBytes = new byte[count];
        // An empty buffer still produces an empty log entry and prints "" to chained.
        System.arraycopy(buf, 0, theBytes, 0, count);
        // Bytes are decoded with the platform default charset.
        String msg = new String(theBytes);

        // If the logger writes back into this stream on the same thread, the nested flush skips
        // logging to avoid endless recursion. Its text still reaches chained.
        if (!check.get().get()) {
            check.get().set(true);
            // write the log entry
            if (level == Level.ERROR) {
                // Any level other than ERROR is logged as info.
                logger.error(msg);
            } else {
                logger.info(msg);
            }
            check.get().set(false);
        }

        // write what we got out to the chained stream
        if (chained != null && ! chained.checkError()) {
	        // Skipped once chained reports an error.
	        chained.print(msg);
        }

        // reset the buffer
        reset();
    }


    /**
     * Resets the buffer, as if there was no data there.
     */
    private void reset() {
        count = 0;
    }
}
