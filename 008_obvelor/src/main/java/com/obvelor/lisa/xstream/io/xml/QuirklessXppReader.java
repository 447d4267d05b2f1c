/*
 * Reads XML through XppReader but undoes base64 encoding of text values. Each start-node event
 * records whether that node carries encoding="base64". Text pulled after such an event is
 * base64-decoded and read as UTF-16.
 */
package com.obvelor.lisa.xstream.io.xml;

import com.obvelor.lisa.remote.utils.Base64;
import com.obvelor.lisa.xstream.io.StreamException;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.Charset;

public class QuirklessXppReader extends XppReader {

    final String copyrightNotice = "Copyright 2012-2013 Example Vendor.  All rights reserved";

    private boolean base64;

    public QuirklessXppReader(Reader reader, XmlFriendlyReplacer replacer) {
        super(reader, replacer);
    }

    @Override
    protected int pullNextEvent() {
        final int type = super.pullNextEvent();
        // 1: start of a node
        if (type == 1) {
            // The flag is recomputed on every start node, so a node without the attribute clears
            // it.
            base64 = "base64".equals(getAttribute("encoding"));
        }
        return type;
    }

    @Override
    protected String pullText() {
        String text = super.pullText();
        if (base64) {
            try {
                byte[] re = Base64.decode(text);
                text = new String(re, Charset.forName("UTF-16"));
            } catch (IOException e) {
                // Decoding failures surface as the unchecked StreamException.
                throw new StreamException(e);
            }
        }
        return text;
    }

}
