package com.obvelor.lisa.xstream.io.xml;

import com.obvelor.lisa.remote.utils.Base64;
import com.obvelor.lisa.xstream.io.path.IPathListener;

import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;

public class QuirklessPrettyPrintWriter extends PrettyPrintWriter {

    final String copyrightNotice = "Copyright 2012-2013 Example Vendor.  All rights reserved";

    public QuirklessPrettyPrintWriter(Writer writer, XmlFriendlyReplacer replacer) {
        super(writer, replacer);

    }

    private static final ThreadLocal<IPathListener> s_listener = new ThreadLocal<IPathListener>();

    private final Deque<String> path = new ArrayDeque<String>();

    /**
     * Has the writers of this thread report each node they enter and leave to the listener; null
     * stops the reports.
     */
    public static void addListener(IPathListener listener) {
        s_listener.set(listener);
    }

    @Override
    public void startNode(String name) {
        super.startNode(name);
        path.push(name);
        IPathListener listener = s_listener.get();
        if (listener != null)
            listener.onPush(path.size(), name);
    }

    @Override
    public void endNode() {
        super.endNode();
        String name = path.pop();
        IPathListener listener = s_listener.get();
        if (listener != null)
            listener.onPop(path.size() + 1, name);
    }

    @Override
    public void setValue(String text) {
        // first check for unicode range stuff to base64 encode
        boolean requiresBase64 = false;
        int len = text.length();
        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);

            if (c == '\u0000') {
                requiresBase64 = true;
                break;
            }

            if (Character.isDefined(c) && !Character.isISOControl(c)) {
                if (c > 0xD7FF && c < 0xE000) {
                    requiresBase64 = true;
                    break;
                }
            }

            // Control characters not allowed in XML 1.0
            if (c < '\t' || c == 11 || c == '\f' || c == '\u000E' || c >= '\u000F' && c <= '\u001F') {
                requiresBase64 = true;
                break;
            }

            // Check for most special unicode chars
            if (c == '\ufffe' || c == '\uffff') {
                requiresBase64 = true;
                break;
            }

        }

        if (requiresBase64) {
            // encode as 16 bits (with byte order marks for decoder)
            addAttribute("encoding", "base64");
            byte[] perftest = new byte[0];
            try {
                perftest = text.getBytes("UTF-16");
            } catch (UnsupportedEncodingException e) {
            }
            text = Base64.encode(perftest);

        }
        super.setValue(text);
    }

}
