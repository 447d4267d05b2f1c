package com.obvelor.util.csv;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads lines of separator-delimited values from a Reader.
 * <p>
 * Features and limitations:
 * <p>
 * <pre>
 *   - The separator is a COMMA by default; TAB, FORMFEED or any other single character may be used
 *   - Handles fields coded as non-escaped
 *      - leading and trailing whitespace is trimmed
 *      - any fields marked "" are passed back as ""
 *   - Handles escaped fields, quoted fields. Each field must be all-quoted or non-quoted
 *      - You may have whitespace before/after the ESCAPED CHARACTERS and it will be skipped
 *      - All the double quotes must be quote-doubles: "" for single quote!
 *      - If multi-line fields are allowed and a line breaks within an escaped field,
 *        the line separator is added to the field
 * </pre>
 */
public class CSVReader {

    private static final Log log = LogFactory.getLog("com.obvelor.util.parsers.CSVReader");
    
    static String lineSeparator;
    static {
        lineSeparator = System.getProperty("line.separator");
        if (lineSeparator == null) lineSeparator = "\r\n";
    }

    /** Consumer is at start of field. */
    private static final int ST_SEEKING_FIELD = 0;

    /** Consumer is in a nonescaped field. */
    private static final int ST_NONESCAPED_FIELD = 1;

    /** Consumer is in the middle of an escaped field. */
    private static final int ST_ESCAPED_FIELD = 2;

    /** Consumer saw a close-quote; is waiting for delimiter. */
    private static final int ST_AFTER_END_QUOTE = 3;

    /** Consumer is skipping trailing whitespace after an escaped field. */
    private static final int ST_SKIPPING_TAIL = 4;

    private static final int EOL = 0;

    private static final int ORDINARY = 1;

    private static final int QUOTE = 2;

    private static final int SEPARATOR = 3;

    private static final int WHITESPACE = 4;

    private BufferedReader r;

    /**
     * The current line, obtained from reader. This string includes only the
     * NOT-YET returned fields.
     */
    private String line = null;

    /**
     * Used to prevent requesting a new line until the last field of the current
     * line is done.
     */
    private boolean allFieldsDone = true;

    /**
     * If true, when a quoted field has more than one line of input, it is
     * treated as a multi-line value. Otherwise, an unterminated quoted field
     * is an error.
     */
    private boolean allowMultiLineFields = false;

    private boolean trim = true;

    private char quote = '"';

    private char separator = ',';

    private int lineNumber = 0;

    /**
     * Holds the last token read; a non-null value is added at the start of the
     * next line returned by getLine.
     */
    private String tokenCache;

    /**
     * Creates a CSVReader that reads lines of delimited values from the
     * given Reader.
     * 
     * @param reader
     *            An object derived from java.io.Reader.
     * @param delim
     *            The string used to separate columns within a row; for CSV, a
     *            comma, or a tab.
     */
    public CSVReader(java.io.Reader reader, String delim) {
        if (reader == null) {
            throw new IllegalArgumentException(
                    "When creating a CSVReader, the Reader parameter cannot be null.");
        }
        if (reader instanceof BufferedReader) {
            r = (BufferedReader) reader;
        } else {
            r = new BufferedReader(reader);
        }

        setSeparator(delim);
    }

    /**
     * Construct a CSVReader that reads lines of comma-delimited values from the
     * given InputStream.
     */
    public CSVReader(java.io.InputStream is) {
        if (is == null) {
            throw new IllegalArgumentException(
                    "When creating a CSVReader, the InputStream parameter cannot be null.");
        }
        java.io.InputStreamReader isr = new java.io.InputStreamReader(is);
        r = new BufferedReader(isr);
    }

    /**
     * Readers for binary data or programming code might want to change the
     * separator to something that isn't a comma, or a whitespace or a
     * punctuation mark.
     */
    public void setSeparator(char separator) {
        this.separator = separator;
    }

    public void setSeparator(String separator) {
        if (separator == null) {
            this.separator = ',';
        } else if (separator.equals("\\t")) {
            this.separator = '\t';
        } else if (separator.equals("\\f")) {
            this.separator = '\f';
        } else if (separator.length() != 1) {
            throw new IllegalArgumentException("Unsupported separator. "
                    + "The separator must be a single character "
                    + "or a tab. It cannot be a whitespace, "
                    + "a carriage-return, or a newline.");
        } else {
            this.separator = separator.charAt(0);
        }
    }

    /**
     * Closes the underlying java.io.Reader object.
     */
    public void close() throws IOException {
        if (r != null) {
            r.close();
            r = null;
        }
    }

    /**
     * @return a string[] array or null.
     * @throws IOException
     */
    public String[] getLine() throws IOException {
        try {
            ArrayList<String> v = new ArrayList<String>();
            if (tokenCache != null) v.add(tokenCache);
            while (null != (tokenCache = getNextToken())) {
                v.add(tokenCache);
            }
            if (0 == v.size()) {
                return null;
            } else {
                String[] result = new String[v.size()];
                return v.toArray(result);
            }
        } catch (EOFException eof) {
            return null;
        } catch (IOException e) {
            tokenCache = null;
            line = null;
            throw e;
        }
    }

    /**
     * Getter for next token. This accumulates input until a complete field is
     * seen, and returns null once all fields of the current line are done.
     */
    private String getNextToken() throws IOException {
        int i;
        char c;
        int category;
        StringBuffer field = new StringBuffer(allowMultiLineFields ? 512 : 64);
        int state = ST_SEEKING_FIELD;

        outer: for (;;) {
            getLineIfNeeded();
            for (i = 0; i < line.length(); i++) {
                c = line.charAt(i);
                category = categorize(c);
                switch (state) {
                case ST_SEEKING_FIELD:
                    switch (category) {
                    case EOL:
                        if (allFieldsDone) {
                            line = null;
                            return null; 
                        }
                        allFieldsDone = true;
                        line = line.substring(i);
                        return ""; 

                    case ORDINARY:
                        field.append(c);
                        state = ST_NONESCAPED_FIELD;
                        break;
                    case QUOTE:
                        state = ST_ESCAPED_FIELD;
                        break;
                    case SEPARATOR:
                        line = line.substring(i + 1);
                        return ""; 
                    }
                    break;
                case ST_NONESCAPED_FIELD:
                    switch (category) {
                    case EOL:
                        line = line.substring(i);
                        allFieldsDone = true;
                        return maybeTrim(field.toString());
                    case ORDINARY:
                        field.append(c);
                        break;
                    case QUOTE:
                        throw new IOException(
                                "Bad data record: Found a quote within "
                                        + "a NonEscapedField on line "
                                        + lineNumber + " before " + field);
                    case SEPARATOR:
                        line = line.substring(i + 1);
                        return maybeTrim(field.toString());
                    case WHITESPACE:
                        field.append(c);
                        break;
                    }
                    break;
                case ST_ESCAPED_FIELD:
                    switch (category) {
                    case EOL:
                        if (allowMultiLineFields) {
                            field.append(lineSeparator);
                            line = null;
                            continue outer;
                        } else {
                            allFieldsDone = true;
                            throw new IOException(
                                    "Bad data record: Missing quote after "
                                            + "EscapedField on line "
                                            + lineNumber + " near " + field);
                        }
                    case ORDINARY:
                    case WHITESPACE:
                        field.append(c);
                        break;
                    case QUOTE:
                        state = ST_AFTER_END_QUOTE;
                        break;
                    case SEPARATOR:
                        field.append(c);
                        break;
                    }
                    break;
                case ST_AFTER_END_QUOTE:
                    switch (category) {
                    case EOL:
                        line = line.substring(i);
                        allFieldsDone = true;
                        return field.toString();
                    case ORDINARY:
                        throw new IOException(
                                "Bad data record: Missing separator after "
                                        + "field on line " + lineNumber
                                        + " near " + field);
                    case QUOTE:
                        field.append(c);
                        state = ST_ESCAPED_FIELD;
                        break;
                    case SEPARATOR:
                        line = line.substring(i + 1);
                        return field.toString();
                    case WHITESPACE:
                        state = ST_SKIPPING_TAIL;
                        break;
                    }
                    break;
                case ST_SKIPPING_TAIL:
                    switch (category) {
                    case EOL:
                        line = line.substring(i);
                        allFieldsDone = true;
                        return field.toString();
                    case ORDINARY:
                    case QUOTE:
                        throw new IOException(
                                "Bad data record: missing separator "
                                        + "after field on line " + lineNumber
                                        + " near " + field);
                    case SEPARATOR:
                        line = line.substring(i + 1);
                        return field.toString();
                    }
                    break;
                default:
                    break;
                }
            }
        }
    }

    private int categorize(char c) {
        switch (c) {
        case '\r':
            // a carriage return from CRLF line endings counts as whitespace
            return WHITESPACE;
        case '\n':
            return EOL;
        case ' ':
            return WHITESPACE;
        case '\u00ff':
            return ORDINARY;
        default:
            if( c == quote ) return QUOTE;
            else if( c == this.separator ) return SEPARATOR;
            else if ('!' <= c && c <= '~') return ORDINARY;
            else if ('\u0000' <= c && c <= ' ') return WHITESPACE;
            else if (Character.isWhitespace(c)) return WHITESPACE;
            else return ORDINARY;
        }
    }

    /**
     * If the buffer (line) is null, try to load a line into the consumer's
     * buffer from the reader.
     */
    private void getLineIfNeeded() throws EOFException, IOException {
        if (line == null) {
            if (r == null) {
                throw new IllegalArgumentException(
                        "attempt to use a closed CSVReader");
            }

            allFieldsDone = false;
            line = r.readLine();
            if (line == null) throw new EOFException();

            line = line + '\n';
            lineNumber++;
        }
    }

    private String maybeTrim(String s) {
        if (trim) s = s.trim();
        if(log.isDebugEnabled()) log.debug("(getNextToken) token=|" + s + "|");
        return s;
    }

    
    
}
