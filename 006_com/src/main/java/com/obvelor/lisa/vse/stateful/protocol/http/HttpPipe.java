/*
 * Incrementally parses one HTTP message (request or response) from bytes that arrive in pieces.
 * addData compacts the unread bytes and the new ones into one contiguous buffer. A caller reads
 * the start line and headers through getNextLine and getNextHeader until the blank line clears
 * inHeader. It then polls hasFullContent before calling getContent. Chunked bodies are decoded as
 * data arrives, and the buffer is then rewritten so the decoded body sits in front of any bytes
 * that follow it. reset clears the per-message flags but keeps the buffered bytes, so pipelined
 * messages can be parsed in turn.
 */
package com.obvelor.lisa.vse.stateful.protocol.http;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.util.StrUtil;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All parsing state sits in mutable instance fields with no synchronization, so one instance
 * serves one byte stream at a time.
 */
final class HttpPipe {

    private static final Logger log = LoggerFactory.getLogger(HttpPipe.class);

    /**
     * A named logger, separate from the class logger, that gets one debug line per header line
     * read, tagged with the thread id and current millis.
     */
    static final Logger VSE_RECORDER = LoggerFactory.getLogger("VSE_RECORDER");

    /**
     * Returns null for a negative length, which getNextLine and the static has100ContinueStatus
     * treat as no line. If the JVM rejects the US-ASCII charset name, it decodes with the platform
     * default instead.
     */
    static String fromByteArray(byte[] bytes, int offset, int length) {
        if (length < 0) return null;
        try {
            return new String(bytes, offset, length, HEADER_ENCODING);
        } catch (UnsupportedEncodingException uee) {
            return new String(bytes, offset, length);
        }
    }

    @NonNls
    static final String HEADER_ENCODING = "US-ASCII";

    /**
     * Sentinel that getNextHeader returns for the blank line ending the header block, as distinct
     * from null, which means no complete line yet or a parse error.
     */
    static final String[] EMPTY_HEADER = new String[0];

    @NonNls
    private static final String[] RESPONSE_CODE_NO_BODY_ARRAY = {"101", "102", "204",
        "304"};

    /**
     * Requests default to 0 so that a request without length headers has no body, and responses
     * default to -1, which getContent reads as "take everything remaining".
     */
    private final int defaultContentLength;

    private int contentLength;
    private boolean inHeader;
    private String holdHeaderLine;
    private String responseLine;

    /**
     * Non-null only while a chunked body is being decoded; completeUnchunking sets it back to
     * null, which is how hasFullContent tells that decoding is done.
     */
    private ByteArrayOutputStream unchunkedContent;
    /**
     * -1 means the next size line is awaited, a positive value means the chunk data is awaited,
     * and 0 means the last chunk was seen and trailers are being skipped.
     */
    private int chunkSize;

    private byte[] buffer;
    private int index;
    /**
     * Offset past index used only by peekContent, so peeks walk forward without consuming
     * anything.
     */
    private int peekIndex;
    private int size;
    private String error;
    private boolean assumeCompletePipe = false;
    private boolean hasContentLengthHeader = false;
    private boolean hasTransferEncodingChunkedHeader = false;
    private boolean has100ContinueStatus = false;
    private boolean has200ConnectionEstablished = false;
    private boolean responseIgnoresBody = false;
    private boolean forRequest = false;

    HttpPipe(boolean forRequest) {
        this.forRequest = forRequest;
        defaultContentLength = forRequest ? 0 : -1;
        index = 0;
        size = 0;
        reset();
    }

    String copyright_notice = "Copyright 2013 Example Corp.  All rights reserved";

    void addData(byte[] buffer, int size) {
        addData(buffer, size, false);
    }

    /**
     * Appends the new data to the unread part of the buffer, so headers etc. can be parsed from one
     * contiguous buffer.
     */
    void addData(byte[] buffer, int size, boolean complete) {
        // Callers passing true declare the buffer holds the whole message; hasFullContent and
        // getContent then stop checking lengths.
        assumeCompletePipe = complete;
        int remaining = remaining();
        // Builds a new array holding the unread tail followed by the new bytes, so a header or
        // chunk line split across two reads becomes one contiguous line. index is reset to 0 to
        // match.
        byte[] work = new byte[remaining + size];
        if (this.size > 0) {
            System.arraycopy(this.buffer, index, work, 0, remaining);
        }
        System.arraycopy(buffer, 0, work, remaining, size);
        this.buffer = work;
        this.size = work.length;
        this.index = 0;
        // Once headers are done, each new piece of a chunked body is decoded right away, so the
        // decoded content grows as data arrives.
        if (!inHeader && unchunkedContent != null) {
            unchunkSomeContent();
        }
    }

    boolean isKnownBodyLength() {
        // A request always counts as known once its headers end, because with no length header its
        // body is empty; a response needs a length, chunked encoding, or a status that implies no
        // body.
        boolean isKnown = !inHeader
                && (forRequest || hasContentLengthHeader || hasTransferEncodingChunkedHeader
                || has100ContinueStatus || responseIgnoresBody || has200ConnectionEstablished);
        if (log.isTraceEnabled())
            log.trace("knownBodyLength=" + isKnown);
        return isKnown;
    }

    /**
     * How much "unread" data do we have?
     */
    int remaining() {
        return size - index;
    }

    /**
     * Does this pipe contain data?
     */
    boolean hasData() {
        return index < size || holdHeaderLine != null;
    }

    /**
     * Is this pipe full... this determines if parsing of the pipe should start.
     */
    boolean hasFullContent() {
        if (inHeader)
            return false;
        // A 100 Continue or a tunnel's 200 Connection Established has no body to wait for, so the
        // headers alone make the message complete.
        if (assumeCompletePipe || has100ContinueStatus || has200ConnectionEstablished) {
            if (log.isTraceEnabled())
                log.trace("assumeCompletePipe=" + assumeCompletePipe + " has100ContinueStatus="
                        + has100ContinueStatus);
            return true;
        } else {
            if (log.isTraceEnabled())
                log.trace("responseIgnoresBody=" + responseIgnoresBody);
            if (log.isTraceEnabled())
                log.trace("remaining()=" + remaining());
            if (log.isTraceEnabled())
                log.trace("contentLength=" + contentLength);
            if (log.isTraceEnabled())
                log.trace("unchunkedContent=" + (unchunkedContent != null));
            if (!isKnownBodyLength())
                return false;
            boolean haveAllLengthHeaderContent = hasContentLengthHeader && contentLength <= remaining();
            // For chunked bodies this is true only after completeUnchunking has set contentLength
            // to the decoded size and nulled unchunkedContent. For example, chunks of 5 and 3
            // bytes give contentLength 8, compared against remaining().
            boolean haveAllChunkedHeaderContent =
                    hasTransferEncodingChunkedHeader && unchunkedContent == null
                            && contentLength <= remaining();
            boolean requestWithNoBody =
                    forRequest && !hasContentLengthHeader && !hasTransferEncodingChunkedHeader;
            if (log.isTraceEnabled())
                log.trace("haveFullLengthHeaderContent=" + haveAllLengthHeaderContent);
            if (log.isTraceEnabled())
                log.trace("haveFullChunkedHeaderContent=" + haveAllChunkedHeaderContent);
            boolean fullContent =
                    haveAllLengthHeaderContent || haveAllChunkedHeaderContent || requestWithNoBody
                            || responseIgnoresBody;
            if (log.isTraceEnabled())
                log.trace("fullContent=" + fullContent);
            return fullContent;
        }
    }

    boolean has100ContinueStatus() {
        return has100ContinueStatus;
    }

    /**
     * Are we parsing a header.
     */
    boolean isInHeader() {
        return inHeader;
    }

    void setInHeader(boolean inHeader) {
        this.inHeader = inHeader;
    }

    void ignoreResponseBody() {
        responseIgnoresBody = true;
    }

    void defaultResponseBodyHandling() {
        // Recomputes the flag from the last response line seen, undoing an earlier
        // ignoreResponseBody call; a null or empty line gives false.
        responseIgnoresBody =
                StrUtil.isNotEmpty(responseLine) && hasResponseIgnoresBody(responseLine);
    }

    /**
     * Get the data, only call this if hasFullContent() == true
     */
    byte[] getContent() {
        // how much data?
        int length = contentLength < 0 || assumeCompletePipe ? remaining() : StrictMath
                .min(contentLength, remaining());
        // Returns null rather than an empty array when there is nothing to copy.
        byte[] result = length < 1 ? null : new byte[length];
        if (length > 0) {
            System.arraycopy(buffer, index, result, 0, length);
            index += length;
        }
        return result;
    }

    /**
     * Don't "use up" the data, just peek at it, repeated calls to this method will return sequential sections of the data.
     */
    byte[] peekContent() {
        // how much data?
        int length = size - (peekIndex + index);
        byte[] result = length < 1 ? null : new byte[length];
        if (length > 0) {
            System.arraycopy(buffer, peekIndex + index, result, 0, length);
            peekIndex += length;
        }
        return result;
    }

    /**
     * Get the next header in the list
     */
    String[] getNextHeader() {
        // we should look as the full line
        String line = holdHeaderLine == null ? getNextLine() : holdHeaderLine;
        if (VSE_RECORDER.isDebugEnabled()) {
            VSE_RECORDER.debug("Thread " + Thread.currentThread().getId() + " "
                    + System.currentTimeMillis() + " Header Line: " + line);
        }
        if (line == null) {
            return null;
        } else if (line.trim().length() == 0) {
            // The blank line ends the headers; any chunked body bytes already in the buffer are
            // decoded immediately.
            inHeader = false;
            holdHeaderLine = null;
            if (unchunkedContent != null) {
                unchunkSomeContent();
            }
            return EMPTY_HEADER;
        } else {
            // check for headers that are split into multiple lines
            StringBuilder lineBuffer = new StringBuilder(line);
            boolean unfolding = true;
            while (unfolding) {
                // A following line that starts with a space or tab continues the header, so the
                // loop must read one line ahead. The lookahead that does not continue it is kept
                // in holdHeaderLine for the next call.
                String nextLine = getNextLine();
                if (nextLine == null) {
                    // With no complete next line, the header may still be folded, so the joined
                    // text is saved and null is returned. The next call resumes from it once more
                    // data is added.
                    holdHeaderLine = lineBuffer.toString();
                    return null;
                } else if (nextLine.length() > 0
                        && (nextLine.charAt(0) == ' ' || nextLine.charAt(0) == '\t')) {
                    // continue parsing a full line!
                    lineBuffer.append(nextLine);
                } else {
                    holdHeaderLine = nextLine;
                    unfolding = false;
                }
            }
            line = lineBuffer.toString();
            String[] result = new String[2];
            // parse up into value/data parameters
            int colon = line.indexOf(':');
            if (colon < 0) {
                // On a line without a colon, the error is recorded for getError and null is
                // returned, the same value returned for incomplete data.
                error = ModuleVSE.resources.get("HttpPipe.Error.Not.Header", new String[] {line}); //$NON-NLS-1$
                log.error(error);
                return null;
            } else {
                result[0] = line.substring(0, colon).trim();
                result[1] = line.substring(colon + 1).trim();
                // check for transfer encoding
                if ("Transfer-Encoding".equalsIgnoreCase(result[0])
                        && !"identity".equalsIgnoreCase(result[1])) { //$NON-NLS-1$
                    hasTransferEncodingChunkedHeader = true;
                    // need to unchunk as we move forward
                    unchunkedContent = new ByteArrayOutputStream();
                } else if ("Content-Length".equalsIgnoreCase(result[0])
                        && unchunkedContent == null) {
                    try {
                        hasContentLengthHeader = true;
                        contentLength = Integer.parseInt(result[1]);
                    } catch (NumberFormatException nfe) {
                        log.error("Unable to convert " + result[1] + " to a number.");
                    }
                } else if ("Connection".equalsIgnoreCase(result[0])
                        && "close".equalsIgnoreCase(result[1]) && defaultContentLength < 0
                        && contentLength == 0) {
                    // Handle Connection: close semantics
                    contentLength = defaultContentLength;
                }
                return result;
            }
        }
    }

    /**
     * Pull in some chunked data, with bytes shift if necessary.
     */
    private void unchunkSomeContent() {
        // A zero size was parsed earlier, but its trailers were not all present; the skipping
        // continues.
        if (chunkSize == 0) {
            eatTrailingHeaders();
            return;
        }
        if (chunkSize > 0) {
            // check for room and do a copy
            if (!copyNextChunk()) {
                return;
            }
        }
        String line = null;
        while ((line = getNextLine()) != null) {
            // Besides stray blank lines, this skips the CRLF after a chunk when copyNextChunk
            // could not consume it because it had not yet arrived.
            if (line.trim().length() == 0) {
                // get rid of bogus newlines
                continue;
            }
            int p = line.indexOf(';');
            // Chunk extensions after ';' are dropped and the size is hex, so "1a;name=v" gives 26.
            String chunksz = p < 0 ? line : line.substring(0, p);
            chunksz = chunksz.trim();
            int parsedChunkSize;
            try {
                parsedChunkSize = Integer.parseInt(chunksz, 16);
            } catch (NumberFormatException nfe) {
                parsedChunkSize = -1;
            }
            if (parsedChunkSize < 0) {
                error = "Unable to convert chunk size " + chunksz + " to a number.";
                log.error(error);
                // A bad size leaves chunkSize at -1, so the next call tries to parse the following
                // line as a size.
                chunkSize = -1;
                break;
            }
            chunkSize = parsedChunkSize;
            if (log.isTraceEnabled())
                log.trace("*** Chunk size decoded as : " + chunkSize);
            if (chunkSize == 0) {
                eatTrailingHeaders();
                break;
            } else if (!copyNextChunk())
                break;
        }
    }

    /**
     * We know the chunk size, read it in.
     */
    private boolean copyNextChunk() {
        // Consumes the chunk data only when all of it is buffered, then resets chunkSize and reads
        // the CRLF that ends the chunk. Returns false so callers stop and wait.
        if (chunkSize <= remaining()) {
            unchunkedContent.write(buffer, index, chunkSize);
            index += chunkSize;
            chunkSize = -1;
            getNextLine();
            // gulp up the newline
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only gobble up the headers until the next empty line... ignore them for now
     */
    private void eatTrailingHeaders() {
        String line;
        // If the blank line after the trailers has not arrived, it returns with chunkSize still 0;
        // unchunkSomeContent comes back here on the next addData.
        while ((line = getNextLine()) != null) {
            if (line.trim().length() == 0) {
                // end of headers
                completeUnchunking();
                break;
            }
        }
    }

    /**
     * Patch up the rewritten content.
     */
    private void completeUnchunking() {
        /*
         * first a few things need to get fixed: 1. Set the content length, this is used to cut out the final trailer 2. It must be reset
         * to the size of the unchunked content.
         */
        byte[] content = unchunkedContent.toByteArray();
        // The buffer becomes the decoded body followed by the unread bytes after the chunked
        // message. contentLength marks the body's end so getContent does not take the next
        // message's bytes.
        contentLength = content.length;
        byte[] work = new byte[contentLength + remaining()];
        System.arraycopy(content, 0, work, 0, contentLength);
        System.arraycopy(buffer, index, work, contentLength, remaining());
        buffer = work;
        index = 0;
        size = buffer.length;
        // finished here
        unchunkedContent = null;
        chunkSize = -1;
    }

    /**
     * We read a whole line, also move the counters correctly.
     */
    String getNextLine() {
        // get the next line in the buffer
        int end = index;
        // Looks for LF; without one the line is incomplete, and null is returned with index
        // unchanged so the same bytes are scanned again after addData.
        while (end < size && buffer[end] != (byte) 0x0a) {
            end++;
        }
        // did we find a complete line?
        if (end >= size)
            return null;
        int last = end;
        // Trailing CR and LF are trimmed, so "Host: a\r\n" yields "Host: a"; a line of only "\r\n"
        // yields an empty string.
        while (last > index
                && (buffer[last - 1] == (byte) '\r' || buffer[last - 1] == (byte) 0x0a)) {
            last--;
        }
        String result = fromByteArray(buffer, index, last - index);
        // don't forget to chomp the line
        if (result != null) {
            // Status lines are detected only while inHeader is true, so body and chunk lines
            // starting with "HTTP/" do not change the status flags.
            if (isResponseLine(result)) {
                responseLine = result;
                if (has100ContinueStatus(result)) {
                    has100ContinueStatus = true;
                } else if (hasConnectionEstablished(result)) {
                    has200ConnectionEstablished = true;
                } else if (hasResponseIgnoresBody(result)) {
                    responseIgnoresBody = true;
                }
            }
            // index moves past the LF only after a full line is decoded, which is what makes a
            // line "read".
            index = end + 1;
        }
        return result;
    }

    private boolean isResponseLine(String result) {
        return inHeader && result.startsWith("HTTP/");
    }

    /**
     * Checks raw bytes for a 100 Continue status line; the third argument is used as a length from
     * index, not as an end offset.
     */
    static boolean has100ContinueStatus(byte[] resultBytes, int index, int size) {
        String result = fromByteArray(resultBytes, index, size);
        if (result == null)
            return false;
        return has100ContinueStatus(result);
    }

    private static boolean has100ContinueStatus(String result) {
        char[] resultChars = result.toCharArray();
        // 0 entries match any character (the version digits)
        char[] toMatch =
                new char[] {'h', 't', 't', 'p', '/', 0, '.', 0, ' ', '1', '0', '0', ' ', 'c',
                        'o', 'n', 't', 'i', 'n', 'u', 'e'};
        if (resultChars.length < toMatch.length) {
            return false;
        } else {
            for (int i = 0; i < toMatch.length; i++) {
                char match = toMatch[i];
                if (match == 0) {
                    continue;
                }
                char candidate = Character.toLowerCase(resultChars[i]);
                if (Character.compare(match, candidate) == 0) {
                    continue;
                } else {
                    return false;
                }
            }
            return true;
        }
    }

    private static boolean hasConnectionEstablished(String result) {
        // Matches a status line that contains "200" and the words connection and established in
        // any case, as sent for a proxy tunnel.
        return result.startsWith("HTTP/") && result.contains("200")
                && result.toLowerCase().contains("connection")
                && result.toLowerCase().contains("established");
    }

    private static boolean hasResponseIgnoresBody(String result) {
        return result.startsWith("HTTP/") && isInResponseIgnoresBodyList(result);
    }

    private static boolean isInResponseIgnoresBodyList(String result) {
        boolean found = false;
        // The loop does not stop at the first hit; the result is true if any listed code occurs
        // anywhere in the line.
        for (String responseCode : RESPONSE_CODE_NO_BODY_ARRAY) {
            if (result.indexOf(responseCode) >= 0) {
                found = true;
            }
        }
        return found;
    }

    /**
     * Reset for a new request, but keep the buffer.
     */
    void reset() {
        // Leaves the buffer, index, size, error, responseLine and assumeCompletePipe as they are,
        // so bytes already read for the next message remain available.
        contentLength = defaultContentLength;
        inHeader = true;
        holdHeaderLine = null;
        unchunkedContent = null;
        chunkSize = -1;
        peekIndex = 0;
        hasContentLengthHeader = false;
        hasTransferEncodingChunkedHeader = false;
        has100ContinueStatus = false;
        responseIgnoresBody = false;
        has200ConnectionEstablished = false;
    }

    /**
     * Get a parse error if there was one, this can be a paused parse.
     */
    String getError() {
        return error;
    }

}
