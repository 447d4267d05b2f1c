package com.obvelor.lisa.xstream.io.xml;

import com.obvelor.lisa.remote.utils.Base64;

import java.io.UnsupportedEncodingException;
import java.io.Writer;

public class QuirklessPrettyPrintWriter extends PrettyPrintWriter {

    final String copyrightNotice = "Copyright 2012-2013 Example Vendor.  All rights reserved";

    public QuirklessPrettyPrintWriter(Writer writer, XmlFriendlyReplacer replacer) {
        super(writer, replacer);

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
