package com.obvelor.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The XML declaration at the start of a document ({@code <?xml version="1.0" encoding="..."?>}).
 */
public final class XMLProlog {

    private static final Pattern DECL = Pattern.compile("^\\s*<\\?xml\\s+([^?]*)\\?>");
    private static final Pattern ATTR = Pattern.compile("(version|encoding|standalone)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");

    private String version;
    private String encoding;
    private String standalone;

    private XMLProlog() {
    }

    /**
     * @return the declaration of the document, or null when the text does not start with one
     */
    public static XMLProlog parse(String xml) {
        if (xml == null) {
            return null;
        }
        String text = xml.startsWith("\uFEFF") ? xml.substring(1) : xml;
        Matcher m = DECL.matcher(text);
        if (!m.find()) {
            return null;
        }
        XMLProlog prolog = new XMLProlog();
        Matcher a = ATTR.matcher(m.group(1));
        while (a.find()) {
            String value = a.group(2) != null ? a.group(2) : a.group(3);
            switch (a.group(1)) {
            case "version":
                prolog.version = value;
                break;
            case "encoding":
                prolog.encoding = value;
                break;
            default:
                prolog.standalone = value;
                break;
            }
        }
        return prolog;
    }

    public String getVersion() {
        return version;
    }

    /**
     * @return the declared encoding, or null when none is declared
     */
    public String getEncoding() {
        return encoding;
    }

    public String getStandalone() {
        return standalone;
    }
}
