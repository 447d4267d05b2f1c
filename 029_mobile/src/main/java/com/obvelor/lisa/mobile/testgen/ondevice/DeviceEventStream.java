/*
 * Reads device events from a text stream of JSON objects that may span several lines, cutting each
 * object out by brace counting before parsing it. The first event read is kept as device
 * information, and a one-event lookahead lets callers peek without consuming. A read or parse
 * failure is stored and the reader closed, after which reads return null. nextEvent and peekEvent
 * are synchronized over the shared lookahead and error state.
 */
package com.obvelor.lisa.mobile.testgen.ondevice;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

public class DeviceEventStream implements Closeable {

    private final BufferedReader eventStream;
    private DeviceEvent deviceInfo = null;
    /**
     * Holds an event already read by peekEvent; nextEvent hands it out before reading further.
     */
    private DeviceEvent lookAhead = null;
    private Throwable eofError = null;

    public DeviceEventStream(InputStream is) {
        this.eventStream = new BufferedReader(new InputStreamReader(is));
    }

    public DeviceEventStream(File eventFile) throws FileNotFoundException {
        this(new FileInputStream(eventFile));
    }

    public synchronized DeviceEvent nextEvent() {

        if (lookAhead != null) {
            DeviceEvent result = lookAhead;
            lookAhead = null;
            return result;
        }

        // If I am done, just return null
        if (eofError != null) {
            return null;
        }

        DeviceEvent result;
        try {
            result = new DeviceEventJSON(nextEventJSON());
            // Whichever call reads first, a peek included, fixes the device information to that
            // event.
            if (deviceInfo == null) {
                deviceInfo = result;
            }
            return result;
        }
        catch (IOException ioe) {
            // A malformed event also arrives here as an IOException, so it ends the stream just as
            // end of input does.
            eofError = ioe;
            try {
                close();
                return null;
            }
            catch (IOException e) {
                return null;
            }
        }
    }
    
    public synchronized DeviceEvent peekEvent() {
        // After end of stream lookAhead stays null, so each peek calls nextEvent again, which
        // returns null at once.
        if( lookAhead == null ) {
            lookAhead = nextEvent();
        }
        return lookAhead;
    }

    @Override
    public void close() throws IOException {
        eventStream.close();
    }

    public Map<String,Object> getDeviceInfo() {
        // The event read here is not buffered, so calling this first consumes the device record
        // and later nextEvent calls start with the event after it.
        if (deviceInfo == null) {
            // If the first read fails, deviceInfo stays null and null is returned.
            nextEvent();
        }
        return deviceInfo == null ? null : deviceInfo.getParameters();
    }

    public Throwable getEOFError() {
        return eofError;
    }

    /**
     * Fetch the next event JSON object.
     * 
     * @return JSONObject representing the event.
     * @throws IOException 
     */
    private JSONObject nextEventJSON() throws IOException {
        String eventString = nextEventString();
        try {
            // A JSON array or other non-object fails the cast, and that ClassCastException is
            // wrapped like any parse error.
            JSONObject json = (JSONObject) JSONSerializer.toJSON(eventString);
            return json;
        }
        catch (RuntimeException e) {
            throw new IOException("Malformed event", e);
        }
    }

    /**
     * Fetch the next event as a raw JSON string.
     * 
     * @return String representation of the event.
     * @throws IOException
     */
    private String nextEventString() throws IOException {
        StringBuffer eventBuffer = new StringBuffer();
        String line = null;
        while ((line = eventStream.readLine()) != null) {
            eventBuffer.append(line);
            if (isCompleteEvent(eventBuffer)) {
                break;
            }
        }

        // Text left unfinished at end of input is dropped: an incomplete object raises
        // EOFException rather than a parse error.
        if (line == null) {
            throw new EOFException();
        }

        return eventBuffer.toString();
    }

    /**
     * Use the heuristic of 0 == # of '{' - # of '}' to decide if we are done
     * collecting JSON for an event.
     */
    private static boolean isCompleteEvent(CharSequence chars) {
        // Braces inside double-quoted JSON strings are skipped, honouring backslash escapes.
        int openCount = 0;
        int closeCount = 0;
        boolean inString = false;
        boolean escaped = false;

        for (int i = 0; i < chars.length(); i++) {
            char c = chars.charAt(i);
            if (inString) {
                if (escaped) {
                    escaped = false;
                } else if (c == '\\') {
                    escaped = true;
                } else if (c == '"') {
                    inString = false;
                }
                continue;
            }
            switch (c) {
            case '"':
                inString = true;
                break;
            case '{':
                openCount++;
                break;
            case '}':
                closeCount++;
                break;
            }
        }

        // Example: {"a":"}"} counts one open and one close brace because the quoted brace is
        // skipped; text with no braces is never complete.
        return (openCount == closeCount) && (openCount > 0);
    }
}
