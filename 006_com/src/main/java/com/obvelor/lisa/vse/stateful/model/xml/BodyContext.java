package com.obvelor.lisa.vse.stateful.model.xml;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.BodyCarrier;
import com.obvelor.util.Base64;
import com.obvelor.util.DocumentParser;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;

import org.xml.sax.Attributes;

final class BodyContext extends DocumentParser.Context
{
    /* the body tag for the body carrier */
    @NonNls
    private static final Tag BODY_TAG = new Tag("body", "bd");

    /* the binary flag attribute */
    @NonNls
    static final Attr BINARY_ATTR = new Attr("binary", "bin");

    /* the charset attribute */
    @NonNls
    static final Attr CHARSET_ATTR = new Attr("charset", "chs");

    /* let the caller check if this tag should be processed by this context */
    static boolean canProcess(String tagName)
    {
        return BODY_TAG.isUs(tagName);
    }

    /* print the body carrier and handle the nulls properly */
    static final void writeXML(PrintWriter out, BodyCarrier bodyCarrier, int indent, boolean verbose)
    {
        Attr.Set set = new Attr.Set();

        // use binary mode if the body has characters not safe in XML
        boolean binary = bodyCarrier.isBinary()
                || !XMLUtils.isAllSafeXMLBytes(StrUtil.safeString(bodyCarrier.getBodyAsString()));
        String bodyText = null;
        if (binary)
        {
            // grab the body as a byte array and encode it as base64
            byte[] bytes = bodyCarrier.getBodyAsByteArray();
            if (bytes != null && bytes.length > 0)
                bodyText = Base64.encodeBytes(bytes);
        }
        else
            // grab the body as a string
            bodyText = bodyCarrier.getBodyAsString();

        // binary flag and charset attributes
        set.add(BINARY_ATTR, binary ? Boolean.TRUE : Boolean.FALSE, verbose);
        set.add(CHARSET_ATTR, bodyCarrier.getCharset(), verbose);

        // A binary body is always written, even if empty, so that the flag survives. An empty text
        // body writes no element at all.
        if (binary || !StrUtil.isEmpty(bodyText))
        {
            XMLUtils.streamIndent(out, indent);
            XMLUtils.streamOpenTag(out, BODY_TAG.getText(verbose), set);

            if (!StrUtil.isEmpty(bodyText))
                XMLUtils.encodeString(out, bodyText);

            XMLUtils.streamCloseTag(out, BODY_TAG.getText(verbose));
        }
    }

    /**
     * Context constructor
     *
     * @param theNewWay flag to get data direct from XML
     */
    BodyContext(BodyCarrier theBodyCarrier, Attributes attributes, boolean theNewWay)
    {
        bodyCarrier = theBodyCarrier;
        // Only the new-way form reads the binary and charset attributes, and the charset is kept
        // unchanged when the attribute is absent.
        if (theNewWay)
        {
            boolean binary = Attr.asBoolean(BINARY_ATTR.getValue(attributes));
            bodyCarrier.setBinary(binary);
            String charSet = CHARSET_ATTR.getValue(attributes);
            if (charSet != null)
                bodyCarrier.setCharset(charSet);
        }
    }

    /* child not allowed */
    protected DocumentParser.Context getNextContext(String tag, Attributes attributes) throws Exception
    {
        throw new IllegalArgumentException(
                ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.xml.BodyContext.str.0", new String[]{tag}));
    }

    /* assign the body here */
    protected void setElementValue(String text)
    {
        // The raw element text is handed over as-is; for binary bodies this is the base64 text.
        bodyCarrier.setBodyAsync(text);
    }

    /**
     * the bodyCarrier object reference
     */
    private BodyCarrier bodyCarrier;
}
