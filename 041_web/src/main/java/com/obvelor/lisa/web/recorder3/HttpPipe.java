/*
 * Accumulates the raw bytes of one HTTP message and lets a caller pull out lines, headers and body
 * as they arrive. addData appends to a working buffer, whose unread bytes are buffer[index..size),
 * and to fullBuffer, a raw copy of everything added since reset. getNextHeader consumes header
 * lines, sets contentLength from Content-Length, or starts de-chunking when Transfer-Encoding is
 * anything but identity. Once the headers end, chunked data is decoded as it arrives, and the
 * working buffer is then replaced by the plain body so getContent reads it like a length-delimited
 * body. reset prepares the next message but keeps unread bytes.
 */
package com.obvelor.lisa.web.recorder3;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.web.ModuleHTTPWeb;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class buffers incoming chunks and relays lines, headers, and
 * chunked parts to be processed.
 */
final class HttpPipe {

    private static final Logger log = LoggerFactory.getLogger(HttpPipe.class);

    @NonNls
    static final String HEADER_ENCODING = "US-ASCII";

    /**
     * Returned by getNextHeader to mark the blank line that ends the header block.
     */
    static final String[] EMPTY_HEADER = new String[]{};

    /**
     * The platform default charset is used only if the US-ASCII name is rejected.
     */
    static String fromByteArray(byte[] bytes, int offset, int length) {

        try {
            return new String(bytes, offset, length, HEADER_ENCODING);
        } catch (UnsupportedEncodingException uee) {
            return new String(bytes, offset, length);
        }
    }

    /**
     * 0 for requests, so there is no body unless a header gives one; -1 for responses, meaning the
     * length is unknown and all remaining bytes count as content.
     */
    private final int defaultContentLength;

    private int contentLength;

    private boolean inHeader;

    /**
     * Holds a line read ahead while checking for folded continuations, or a partly unfolded header
     * when data ran out; the next getNextHeader call starts from it.
     */
    private String holdHeaderLine;

    /**
     * Non-null only while a chunked body is being decoded.
     */
    private ByteArrayOutputStream unchunkedContent;

    /**
     * -1 means a chunk-size line is expected next, 0 means the last chunk was seen and trailers
     * are pending, and a positive value means that many data bytes are awaited.
     */
    private int chunkSize;

    private byte[] buffer;

    private byte[] fullBuffer;

    private int index;

    private int size;

    /**
     * Last malformed-header message; reset does not clear it.
     */
    private String error;

    HttpPipe(boolean forRequest) {

        defaultContentLength = forRequest ? 0 : -1;

        // index and size are set only here, not in reset, so unread bytes of one message survive
        // into the next.
        index = 0;
        size = 0;

        reset();
    }

    /**
     * Adds new data to this pipe
     */
    void addData(byte[] buffer, int size) {

        // The unread tail and the new bytes are compacted into a fresh array; for example, with 10
        // bytes held, index 6 and 5 new bytes, work holds the 4 unread bytes and then the 5 new
        // ones, and index becomes 0.
        int remaining = remaining();

        byte[] work = new byte[remaining + size];

        // On the first call buffer is still null and size is 0, so there is nothing to copy.
        if (this.size > 0) {
            System.arraycopy(this.buffer, index, work, 0, remaining);
        }

        System.arraycopy(buffer, 0, work, remaining, size);

        this.buffer = work;

        this.size = work.length;

        index = 0;

        if (fullBuffer == null) {
            fullBuffer = new byte[size];

            System.arraycopy(buffer, 0, fullBuffer, 0, size);
        } else {
            byte[] fullwork = new byte[fullBuffer.length + size];

            System.arraycopy(fullBuffer, 0, fullwork, 0, fullBuffer.length);
            System.arraycopy(buffer, 0, fullwork, fullBuffer.length, size);

            fullBuffer = fullwork;
        }

        // Chunked body bytes are decoded as soon as they arrive once the headers are done.
        if (!inHeader && unchunkedContent != null) {
            unchunkSomeContent();
        }
    }

    /**
     * How much data is left in the buffer
     */
    int remaining() {

        return size - index;
    }

    /**
     * Does this pipe have data that is ready to process?
     */
    boolean hasData() {

        // A held header line counts as data even when the buffer is empty.
        return index < size || holdHeaderLine != null;
    }

    /**
     * Is the full content available?
     */
    boolean hasFullContent() {

        // True when a known length fits in the unread bytes, or the length is unknown and any
        // bytes are unread; for example, contentLength 100 with 60 unread is false, and it is
        // always false while de-chunking is unfinished.
        return contentLength >= 0 && unchunkedContent == null && contentLength <= remaining() || contentLength < 0
                && unchunkedContent == null && remaining() > 0;
    }

    /**
     * Is this pipe still reading headers?
     */
    boolean isInHeader() {

        return inHeader;

    }

    /**
     * Gets the size of the full buffer.
     */
    int getFullBufferSize() {

        // Requires an addData call since the last reset, because fullBuffer is null until then.
        return fullBuffer.length;

    }

    /**
     * Gets the full buffer
     */
    byte[] getFullBuffer() {

        return fullBuffer;

    }

    /**
     * Get the "to-date" response content
     */
    byte[] getContent() {

        // contentLength is not reduced, so with contentLength 100, a call with 60 unread returns
        // 60 bytes, and a later call with 50 new bytes returns all 50; when nothing is available
        // it returns null, not an empty array.
        int length = contentLength < 0 ? remaining() : StrictMath.min(contentLength, remaining());

        byte[] result = length < 1 ? null : new byte[length];

        if (length > 0) {
            System.arraycopy(buffer, index, result, 0, length);

            index += length;
        }

        return result;
    }

    /**
     * Gets any buffered content as a string; returns null if nothing
     * available
     */
    @Deprecated
    String getContentAsString() {

        int length = contentLength < 0 ? remaining() : StrictMath.min(contentLength, remaining());

        // Decodes with the platform default charset.
        String result = length < 1 ? null : new String(buffer, index, length);

        if (length > 0) {
            index += length;
        }

        return result;
    }

    /**
     * Get the next header (a 2 element array); returns null if not available
     * yet or malformed; returns EMPTY_HEADER if it indicates no more headers
     */
    String[] getNextHeader() {

        String line = holdHeaderLine == null ? getNextLine() : holdHeaderLine;

        if (line == null) {
            return null;
        }

        // A blank line ends the header block, and any chunked body already buffered is decoded
        // right away.
        if (line.trim().length() == 0) {

            inHeader = false;
            holdHeaderLine = null;

            if (unchunkedContent != null) {
                unchunkSomeContent();
            }
            return EMPTY_HEADER;
        }

        StringBuilder lineBuffer = new StringBuilder(line);
        boolean unfolding = true;

        // Lines starting with a space or tab are appended with no separator; the first other line
        // is kept in holdHeaderLine, and if no line is ready the partial header is kept there and
        // null is returned.
        while (unfolding) {
            String line2 = getNextLine();

            if (line2 == null) {
                holdHeaderLine = lineBuffer.toString();
                return null;
            }

            if (line2.length() > 0 && (line2.charAt(0) == ' ' || line2.charAt(0) == '\t')) {
                lineBuffer.append(line2);
            } else {
                holdHeaderLine = line2;
                unfolding = false;
            }
        }

        line = lineBuffer.toString();
        String[] result = new String[2];
        int p = line.indexOf(':');

        // A line without a colon is consumed and yields null, just like data that is not ready
        // yet, so the caller tells the two apart through getError.
        if (p < 0) {
            error = ModuleHTTPWeb.resources.get("autogen.web.recorder3.Proxy.str.10", new String[]{line});
            log.error(error);
            return null;
        }

        result[0] = line.substring(0, p).trim();
        result[1] = line.substring(p + 1).trim();

        // Every Transfer-Encoding value except identity is treated as chunked.
        if ("Transfer-Encoding".equalsIgnoreCase(result[0]) && !"identity".equalsIgnoreCase(result[1])) {

            unchunkedContent = new ByteArrayOutputStream();

        } else if ("Content-Length".equalsIgnoreCase(result[0]) && unchunkedContent == null) {

            try {
                contentLength = Integer.parseInt(result[1]);

            } catch (NumberFormatException nfe) {
                log.error("Unable to convert " + result[1] + " to a number.");
            }

        } else if ("Connection".equalsIgnoreCase(result[0]) && "close".equalsIgnoreCase(result[1])
                && defaultContentLength < 0 && contentLength == 0) {

            // Applies only to responses whose contentLength was set to 0 earlier: it reverts to
            // -1, so every remaining byte is treated as body.
            contentLength = defaultContentLength;
        }

        return result;
    }

    /**
     * Resumes from the chunkSize state on each call; for example, "5\r\nhello\r\n0\r\n\r\n" copies
     * hello, reads size 0, skips the trailers and then finishes with contentLength 5.
     */
    private void unchunkSomeContent() {

        if (chunkSize == 0) {
            eatTrailingHeaders();
            return;
        }

        if (chunkSize > 0 && !copyNextChunk()) {
            return;
        }

        String line;

        while ((line = getNextLine()) != null) {

            // Blank lines are skipped because the line break after a chunk may not have arrived
            // when copyNextChunk ran.
            if (line.trim().length() == 0) {
                continue;
            }

            int p = line.indexOf(';');
            // Chunk extensions after a semicolon are dropped, and the size is parsed as
            // hexadecimal.
            String sizeText = (p < 0 ? line : line.substring(0, p)).trim();

            try {
                chunkSize = Integer.parseInt(sizeText, 16);
            } catch (NumberFormatException nfe) {
                // Resetting to -1 makes the next call treat the next line as a size line again.
                chunkSize = -1;
                log.error("Unable to convert " + sizeText + " to a chunk size.");
                return;
            }

            if (chunkSize < 0) {
                chunkSize = -1;
                log.error("Invalid chunk size " + sizeText + ".");
                return;
            }

            if (log.isTraceEnabled()) {
                log.trace("*** Chunk size decoded as : " + chunkSize);
            }

            if (chunkSize == 0) {
                eatTrailingHeaders();
                break;
            }

            if (!copyNextChunk()) {
                break;
            }
        }
    }

    private boolean copyNextChunk() {

        // Waits until the whole chunk is buffered; chunkSize stays positive, so a later call
        // retries the copy.
        if (chunkSize <= remaining()) {

            unchunkedContent.write(buffer, index, chunkSize);
            index += chunkSize;

            chunkSize = -1;
            // Consumes the line break after the chunk data, or nothing if it has not arrived yet.
            getNextLine(); // Eat it.
            return true;
        }

        return false;
    }

    private void eatTrailingHeaders() {

        String line;

        // Trailer lines are discarded; if the blank line has not arrived, chunkSize stays 0 and
        // the next addData resumes here.
        while ((line = getNextLine()) != null) {

            if (line.trim().length() == 0) {
                completeUnchunking();
                break;
            }
        }
    }

    /**
     * The decoded body is followed by any bytes after the chunked message; for example, a 5-byte
     * body with 3 extra bytes gives an 8-byte buffer with contentLength 5.
     */
    private void completeUnchunking() {

        byte[] content = unchunkedContent.toByteArray();

        contentLength = content.length;

        byte[] work = new byte[contentLength + remaining()];

        System.arraycopy(content, 0, work, 0, contentLength);
        System.arraycopy(buffer, index, work, contentLength, remaining());

        buffer = work;

        index = 0;
        size = buffer.length;

        unchunkedContent = null;
        chunkSize = -1;
    }

    /**
     * Returns the next full line in this pipe, if any; consumes it; returns
     * null if none available
     */
    String getNextLine() {

        // Finds the next LF, strips the trailing CR and LF bytes, and moves index past the LF;
        // "Host: x\r\n" yields "Host: x". With no LF it returns null and consumes nothing.
        int end;

        for (end = index; end < size; end++) {

            if (buffer[end] == '\n') {
                break;
            }
        }

        if (end >= size) {
            return null;
        }

        int last;

        for (last = end; last > index; last--) {

            if (buffer[last - 1] != '\r' && buffer[last - 1] != '\n') {
                break;
            }
        }

        String result = fromByteArray(buffer, index, last - index);

        // fromByteArray never returns null, so a found line is always consumed.
        if (result != null) {
            index = end + 1;
        }

        return result;
    }

    /**
     * Tell this pipe to get ready for a new chunk
     */
    void reset() {

        // The buffer, index, size and error are left untouched.
        contentLength = defaultContentLength;

        inHeader = true;
        holdHeaderLine = null;

        unchunkedContent = null;
        chunkSize = -1;

        fullBuffer = null;
    }

    String getError() {
        return error;
    }

    String copyright_notice = "Copyright 2013 Example Corp.  All rights reserved";
}
