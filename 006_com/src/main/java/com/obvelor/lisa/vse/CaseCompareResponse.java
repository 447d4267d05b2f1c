/*
 * Holds one switch case's response text, kept deflate-compressed in memory with a weakly held
 * decompressed copy, and moves it to and from XML either as Base64 of the compressed bytes or as
 * plain text. The constructor that reads an Element and writeXML must be given the same compressed
 * flag, because Base64.decodeAndUnzip reads the form that Base64.encodeBytes of the compressed
 * array writes. readList builds one entry per Case child, and writeList writes entries back in
 * list order. The case's criteria, compare type and other fields come from CaseEntry.
 */
package com.obvelor.lisa.vse;

import com.ca.devtest.util.compression.DeflateUtils;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.util.Base64;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;

public class CaseCompareResponse extends CaseEntry implements Cloneable, Serializable {
    @NonNls
    private static final String RESPONSE_TAG = "response";
    
    /**
     * Computed once at class load from a resource value; an empty value leaves it null, which
     * getResponse then reports as an empty string.
     */
    private static final byte[] DEFAULT_RESPONSE = compress(ModuleVSE.resources.get("lookup.value.response.default", new String[0]));

    private static final long serialVersionUID = -7492743825509487973L;
    
    /**
     * Deflated bytes of the response; null means no response, because compress maps both null and
     * empty text to null.
     */
    private byte[] response;
    /**
     * Transient cache of the decompressed text, so it is null after deserialization and the first
     * getResponse decompresses again; the weak reference lets the collector drop the text, which
     * is then rebuilt from the bytes.
     */
    transient WeakReference<String> responseText;
	
    static final byte[] compress(String str) {
        if (StrUtil.isEmpty(str)) {
            return null;
        }
        try {
            // getBytes here and the String constructor in uncompress both use the platform default
            // charset, so text round-trips only when both run under the same charset.
            return DeflateUtils.compress(str.getBytes());
        } 
        catch (IOException ioe) {
        	throw new RuntimeException(ModuleVSE.resources.get("autogen.vse.CaseCompareResponse.str.0", new String[] {  
            str
        }), ioe);
        }
    }

    static final String uncompress(byte[] responseBytes) {

        if (responseBytes == null) {
            return ""; //$NON-NLS-1$
        }
        try {
            return new String(DeflateUtils.decompress(responseBytes));
        } 
        catch (IOException ioe) {
        	throw new RuntimeException(ModuleVSE.resources.get("autogen.vse.CaseCompareResponse.str.1", new String[] {  
         }), ioe);
        }
    }
    
    public CaseCompareResponse() {
        response = DEFAULT_RESPONSE;
    }

    public CaseCompareResponse(Element entry, boolean storeCompressed) {
        super(entry);
        String responseText = StrUtil.safeString(XMLUtils.findChildGetItsText(entry, RESPONSE_TAG));
        if (StrUtil.isEmpty(responseText)) {
            response = null;
        }
        else {
        	// With storeCompressed the element holds Base64 of deflated bytes, which is decoded
        	// straight into the array; otherwise the plain text is deflated here.
        	response = storeCompressed ? Base64.decodeAndUnzip(responseText) : compress(responseText);
        }
    }

    public String getResponse() {
        String text = responseText == null ? null : responseText.get();
        // Rebuilds the text when the cache was never set or has been cleared, then caches it
        // again.
        if (text == null && response != null) {
            text = uncompress(response);
            responseText = new WeakReference<String>(text);
        }
        // The text is held strongly here, so the collector cannot clear it before it is returned.
        return responseText == null ? "" : text; //$NON-NLS-1$
    }
    
    public void setResponse(String resp) {
        responseText = new WeakReference<String>(resp);
        this.response = compress(resp);
    }
    
    public Object clone() {
        try {
            // Shallow copy: the clone shares the compressed array, and this class only ever
            // reassigns that field rather than writing into the array.
            CaseCompareResponse result = (CaseCompareResponse) super.clone();
            return result;
        }
        catch (CloneNotSupportedException ignore) {
        }
        return null;
    }

	public void writeXML(PrintWriter pw, boolean compress) {
		String responseString = "";
        if (response != null) {
        	// With compress set, the stored bytes go out as Base64 without being decompressed;
        	// otherwise the text is written, which may decompress it through getResponse.
        	responseString = compress ? Base64.encodeBytes(response) : getResponse();
        }
		openXMLTag(pw);
        XMLUtils.streamTagAndChild(pw, RESPONSE_TAG, responseString);
		closeXMLTag(pw);
	}
	
    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
    	s.defaultReadObject();
    }
    
    public static void writeList(PrintWriter pw, List<CaseCompareResponse> list, boolean compress) {
		for (CaseCompareResponse entry : list) {
			entry.writeXML(pw, compress);
		}
	}

	public static List<CaseCompareResponse> readList(Element listElement, boolean compressed) {
		LinkedList<CaseCompareResponse> list = new LinkedList<CaseCompareResponse>();
		List<?> itemList = XMLUtils.getChildNodeList(listElement, CASE_ENTRY_TAG, true);
        for (Iterator<?> items = itemList.iterator(); items.hasNext();) {
            Element item = (Element) items.next();
            list.add(new CaseCompareResponse(item, compressed));
        }
		return list;
	}
}
