package com.obvelor.lisa.remote.utils;

/**
 * Reads single element values out of small XML documents (deployment descriptors) without building
 * a DOM.
 */
public class QuickParser {

    /**
     * @param xml the document
     * @param tag the element name
     * @return the trimmed text of the first element of that name, or null if there is none
     */
    public String parseOne(String xml, String tag) {
        if (xml == null || tag == null) {
            return null;
        }
        int from = 0;
        while (true) {
            int start = xml.indexOf("<" + tag, from);
            if (start == -1) {
                return null;
            }
            int end = start + tag.length() + 1;
            if (end >= xml.length()) {
                return null;
            }
            char c = xml.charAt(end);
            if (c == '>' || c == '/' || Character.isWhitespace(c)) {
                int gt = xml.indexOf('>', end);
                if (gt == -1) {
                    return null;
                }
                if (xml.charAt(gt - 1) == '/') {
                    return "";
                }
                int close = xml.indexOf("</" + tag, gt);
                if (close == -1) {
                    return null;
                }
                String text = xml.substring(gt + 1, close).trim();
                if (text.startsWith("<![CDATA[") && text.endsWith("]]>")) {
                    text = text.substring(9, text.length() - 3);
                }
                return text;
            }
            from = end;
        }
    }
}
