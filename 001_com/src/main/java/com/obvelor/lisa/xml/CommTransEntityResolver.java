package com.obvelor.lisa.xml;

import com.obvelor.lisa.dynexec.axis.WSUtilities;
import com.obvelor.lisa.test.CommTrans;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xerces.dom.DOMInputImpl;
import org.w3c.dom.ls.LSInput;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * {@link CommTransEntityResolver} is a <code>org.xml.sax.EntityResolver</code> implementation that
 * resolves remote entities using <code>com.obvelor.lisa.test.CommTrans</code>.
 * <p>
 * The resolver also stores the resolved remote URLs to an optional <code>java.util.Set</code>.
 * 
 *
 */
public class CommTransEntityResolver implements EntityLSResolver {
	private static final Log log = LogFactory.getLog(CommTransEntityResolver.class);
	private final TestExec ts;
	private Set<URL> urlCollector;
    private EntityLSResolver standardLocator;

    /**
	 * Construct with the test execution.
	 * 
	 * @param ts
	 *            the {@link TestExec} thread
	 */
	public CommTransEntityResolver(TestExec ts) {
		this(ts, null, null);
	}

    /**
     * Construct with a provided set for collecting remote urls.
     * 
     * @param urlCollector
     */
    public CommTransEntityResolver(TestExec ts, Set<URL> urlCollector) { 
        this(ts, urlCollector, null);
    }

    public CommTransEntityResolver(TestExec ts, EntityLSResolver standardLocator) {
        this(ts, null,standardLocator);
    }

    /**
     * Construct with a provided set for collecting remote urls and a Standard resolver 
     * provided by parser
     * @param urlCollector
     * @param standardLocator
     */
    public CommTransEntityResolver(TestExec ts, Set<URL> urlCollector, EntityLSResolver standardLocator) { 
        this.ts = ts;
        this.urlCollector=urlCollector;
        this.standardLocator= standardLocator;
    }


	/*
	 * @param publicId The public identifer, or null if none is available.
	 * @param systemId The system identifer provided in the XML document.
	 */

    public InputSource resolveEntity(String publicId, String systemId) 
    throws SAXException, IOException {
		URL parentURL = null;
		try {
			parentURL = StrUtil.isEmpty(publicId) ? null : new URL(publicId);
		} catch (MalformedURLException e) {
			log.debug("Unable to parse URL for publicId ["+publicId+"]", e);
		}
		
		URL url = null;
		try {
			url = new URL(parentURL, systemId);
		} catch (MalformedURLException e) {
			log.debug("Unable to parse URL for systemid ["+systemId+"]", e);
		}

		try {
    		// Only http and https URLs are fetched; any other scheme, an unparsable URL, or a
    		// missing TestExec makes the parser use its default resolution.
    		if (url==null || !url.getProtocol().startsWith("http") || ts==null) { //$NON-NLS-1$
    			return null;
    		}
    		// The parser's own resolver is tried first; the URL is fetched over HTTP only when
    		// that resolver returns null.
    		if (standardLocator != null) {
                InputSource is = standardLocator.resolveEntity(publicId, systemId);
                if (is != null) {
                    if (urlCollector != null) { urlCollector.add(url); }
                    return is;
                }
            } 
    		CommTrans ct = CommTrans.getCommTrans(ts);
    		try {
    		ct.sendGET(url);
    		if (!ct.isGoodResponse()) {
                log.debug("Unable to load URL for publicid ["+publicId+"] systemid ["+systemId+"] received " + ct.getResponseStatusLine());
    		    return null;
    		}
    		if (urlCollector != null) { urlCollector.add(url); }
    		byte[] b = ct.getLastRawPage();
    		// strip a leading UTF-8 byte order mark
    		if (b.length>3) {
    			// The literals are the sign-extended int forms of the bytes EF BB BF, so the byte
    			// comparisons match. Content of exactly three bytes is left unchanged.
    			if (b[0]==0xffffffef&&b[1]==0xffffffbb&&b[2]==0xffffffbf) {
    				byte[] dest = new byte[b.length-3];
    				System.arraycopy(b, 3, dest, 0, b.length-3);
    				b=dest;
    			}
    		}
    		InputSource is = new InputSource(new ByteArrayInputStream(b));
    		// Setting the system id lets the parser resolve relative references inside the fetched
    		// entity against this URL.
    		is.setSystemId(url.toExternalForm());
    		return is;
    		} finally {
    			ct.close();
    		}
    	} catch (IOException e) {
    		log.debug("Unable to load URL for publicid ["+publicId+"] systemid ["+systemId+"] received ", e);
    	}

    	return null;
    }
    
    /*
     * @param String type
     * @param String namespaceURI
     * @param String publicId
     * @param String systemId
     * @param String baseURI 
     */
    public LSInput resolveResource(String type, String namespaceURI, String publicId, String systemId, String baseURI) {
        URL parentURL = null;
        try {
            // Relative system ids are resolved against baseURI here, whereas resolveEntity uses
            // publicId as the base.
            parentURL = StrUtil.isEmpty(baseURI) ? null : new URL(baseURI);
        } catch (MalformedURLException e) {
            log.debug("Unable to parse URL for baseURI ["+baseURI+"]", e);
        }
        
        URL url = null;
        try {
            url = new URL(parentURL, systemId);
        } catch (MalformedURLException e) {
            log.debug("Unable to parse URL for systemid ["+systemId+"]", e);
        }

        try {
            if (url==null || !url.getProtocol().startsWith("http") || ts==null) { //$NON-NLS-1$
                return null;
            }

            // Unlike resolveEntity, this method never consults standardLocator.
            CommTrans ct = CommTrans.getCommTrans(ts);
            try {
            ct.sendGET(url);
            if (!ct.isGoodResponse()) {
                log.debug("Unable to load URL for publicid ["+baseURI+"] systemid ["+systemId+"] received " + ct.getResponseStatusLine());
                return null;
            }
            if (urlCollector != null) { urlCollector.add(url); }
            byte[] b = ct.getLastRawPage();
            // strip a leading UTF-8 byte order mark
            if (b.length>3) {
                if (b[0]==0xffffffef&&b[1]==0xffffffbb&&b[2]==0xffffffbf) {
                    byte[] dest = new byte[b.length-3];
                    System.arraycopy(b, 3, dest, 0, b.length-3);
                    b=dest;
                }
            }
            
            // The bytes are decoded through WSUtilities so the input gets an explicit encoding as
            // well as its text.
            WSUtilities.StreamContent content = WSUtilities.getWSDLContents(new ByteArrayInputStream(b));
                                
            DOMInputImpl di = new DOMInputImpl(publicId, systemId, baseURI, content.getAsString(), content.getEncoding());
            return di;
            } finally {
                ct.close();
            }
        } catch (IOException e) {
            log.debug("Unable to load URL for publicid ["+baseURI+"] systemid ["+systemId+"] received ", e);
        }

        return null;
    }

}
