package com.obvelor.lisa.remote;

/**
 * Heap queries of the native agent (started with heap=true): OQL texts of the form
 * <code>select &lt;expression&gt; from [instanceof] &lt;class&gt; &lt;name&gt; [where ...]</code>.
 */
public class HeapWalker {

    /**
     * @return true if the text is an OQL query rather than a script
     */
    public static boolean isOQL(String text) {
        if (text == null) {
            return false;
        }
        String s = text.trim().toLowerCase();
        return s.startsWith("select") && s.length() > 6 && Character.isWhitespace(s.charAt(6)) && s.matches("(?s).*\\sfrom\\s.*");
    }
}
