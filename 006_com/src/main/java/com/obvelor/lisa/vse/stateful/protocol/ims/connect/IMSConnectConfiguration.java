/*
 * Stores the IMS Connect format file and character set settings for a transport protocol as raw
 * strings under two keys. initialize reads them from child elements of an XML element, and
 * writeSubXML writes the unparsed values back as the same tags. Callers that need usable values
 * pass a TestExec to the parsed getters, which hand the raw text to getParsed.
 */
package com.obvelor.lisa.vse.stateful.protocol.ims.connect;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocolConfiguration;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Element;

@NonNls
public class IMSConnectConfiguration extends TransportProtocolConfiguration {

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";

    /**
     * Each constant is both the XML tag that initialize reads and writeSubXML writes, and the key
     * the value is stored under, so renaming one changes the saved format.
     */
    private static final String IMS_FORMAT_FILE = "imsFormatFile";
    private static final String IMS_CHARACTER_SET = "imsCharacterSet";

    public void setImsCharacterSet(String imsCharacterSet) {
        putUnparsed(IMS_CHARACTER_SET, imsCharacterSet);
    }

    /**
     * Resolves the stored text through getParsed with the given TestExec; the raw text stays
     * available through getImsCharacterSetUnparsed.
     */
    public String getImsCharacterSet(TestExec te) {
        return getParsed(IMS_CHARACTER_SET, te);
    }
    
    public String getImsCharacterSetUnparsed(){
    	return getUnparsed(IMS_CHARACTER_SET);
    }

    public void setImsFormatFileUnparsed(String imsFormatFile) {
        putUnparsed(IMS_FORMAT_FILE, imsFormatFile);
    }

    public String getImsFormatFileParsed(TestExec te) {
        return getParsed(IMS_FORMAT_FILE, te);
    }

    public String getImsFormatFileUnparsed() {
        return getUnparsed(IMS_FORMAT_FILE);
    }

    @Override
    public void initialize(Element root) {
        // Each setting is read from its own child element of root, so the order of these two calls
        // doesn't matter.
        setImsFormatFileUnparsed(XMLUtils.findChildGetItsText(root, IMS_FORMAT_FILE));
        setImsCharacterSet(XMLUtils.findChildGetItsText(root, IMS_CHARACTER_SET));
    }

    @Override
    public void writeSubXML(PrintWriter out) {
        // Writes the unparsed values, so the text read by initialize is saved back as it was, not
        // in resolved form.
        XMLUtils.streamTagAndChild(out, IMS_FORMAT_FILE, getImsFormatFileUnparsed());
        XMLUtils.streamTagAndChild(out, IMS_CHARACTER_SET, getImsCharacterSetUnparsed());
    }

    

}
