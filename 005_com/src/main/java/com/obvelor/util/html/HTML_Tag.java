package com.obvelor.util.html;

import com.obvelor.util.ObjectPoolFactory;

import java.util.Hashtable;

/**
 * A tag read from an HTML page: its name, the text inside the tag after the name (the
 * attributes), the text after it, whether it closes a tag or opens a group of children, and where
 * it is in the page and in the tree.
 */
public class HTML_Tag implements ObjectPoolFactory {

    /** the text after the tag, up to the next tag */
    public StringBuffer text;
    /** the text inside the tag after its name */
    public StringBuffer content;
    /** a closing tag (&lt;/name&gt;) */
    public boolean close;
    /** a tag that has children */
    public boolean group;
    /** the dotted position in the tree, "1.2.3" */
    public String number;

    private StringBuffer name;
    private int openOffset;
    private int textOffset;
    private HTML_Node node;

    public HTML_Tag(StringBuffer name) {
        this.name = name;
    }

    public Object makePooledObject() {
        return new HTML_Tag(null);
    }

    public void resetForReuse(Object obj) {
        HTML_Tag t = (HTML_Tag) obj;
        t.text = null;
        t.content = null;
        t.close = false;
        t.group = false;
        t.number = null;
        t.name = null;
        t.openOffset = 0;
        t.textOffset = 0;
        t.node = null;
    }

    public void setName(StringBuffer name) {
        this.name = name;
    }

    public StringBuffer getNameSB() {
        return name;
    }

    public String getName() {
        return name == null ? "" : name.toString().trim();
    }

    public void setOpenOffset(int openOffset) {
        this.openOffset = openOffset;
    }

    public void setTextOffset(int textOffset) {
        this.textOffset = textOffset;
    }

    /**
     * @return where the text after the tag starts in the page, -1 at the end of the page
     */
    public int getTextOffset() {
        return textOffset;
    }

    public void setNode(HTML_Node node) {
        this.node = node;
    }

    public HTML_Node getNode() {
        return node;
    }

    /**
     * @return the attributes of the tag, by name
     */
    public Hashtable getAttributes() {
        return makeAttributes(content);
    }

    /**
     * Reads attributes written as in a tag: {@code name="value"}, {@code name='value'},
     * {@code name=value}, or a bare {@code name} (value "").
     */
    public static Hashtable makeAttributes(StringBuffer sb) {
        Hashtable<String, String> h = new Hashtable<String, String>();
        if (sb == null)
            return h;
        String s = sb.toString();
        int i = 0;
        int n = s.length();
        while (i < n) {
            while (i < n && Character.isWhitespace(s.charAt(i)))
                i++;
            int start = i;
            while (i < n && s.charAt(i) != '=' && !Character.isWhitespace(s.charAt(i)))
                i++;
            String key = s.substring(start, i);
            while (i < n && Character.isWhitespace(s.charAt(i)))
                i++;
            String value = "";
            if (i < n && s.charAt(i) == '=') {
                i++;
                while (i < n && Character.isWhitespace(s.charAt(i)))
                    i++;
                if (i < n && (s.charAt(i) == '"' || s.charAt(i) == '\'')) {
                    char q = s.charAt(i++);
                    int end = s.indexOf(q, i);
                    if (end < 0)
                        end = n;
                    value = s.substring(i, end);
                    i = Math.min(n, end + 1);
                } else {
                    int vs = i;
                    while (i < n && !Character.isWhitespace(s.charAt(i)))
                        i++;
                    value = s.substring(vs, i);
                }
            }
            if (key.length() > 0)
                h.put(key, value);
        }
        return h;
    }

    @Override
    public String toString() {
        return "<" + (close ? "/" : "") + getName() + (content == null || content.length() == 0 ? "" : " " + content) + ">";
    }
}
