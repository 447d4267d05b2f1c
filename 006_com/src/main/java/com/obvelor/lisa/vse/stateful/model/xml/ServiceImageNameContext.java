/*
 * Reads only the name and version from a service image document's root element without building
 * the image. Each static getter runs a fresh parse and returns null if any exception occurs.
 * getNextContext validates the root tag, takes the two attributes through ServiceImageContext's
 * helpers and stops the parser. The rest of the document is never read.
 */
package com.obvelor.lisa.vse.stateful.model.xml;

import com.obvelor.util.DocumentParser;

import org.xml.sax.Attributes;

public final class ServiceImageNameContext extends DocumentParser.Context {
    private String serviceImageName;
    private String version;

    public static String getServiceImageName(String url) {
        String ret = null;
        
        try {
            ServiceImageNameContext context = new ServiceImageNameContext();
            DocumentParser parser = new DocumentParser();

            parser.parse(url, context);

            ret = context.getServiceImageName();
        } catch(Exception ignore) {}

        return ret;
    }

    /**
     * Parses the document again even if the name was just read; a missing version attribute yields
     * "4.0".
     */
    public static String getServiceImageVersion(String url) {
        String ret = null;
        
        try {
            ServiceImageNameContext context = new ServiceImageNameContext();
            DocumentParser parser = new DocumentParser();

            parser.parse(url, context);

            ret = context.getVersion();
        } catch(Exception ignore) {}

        return ret;
    }

    @Override
    protected DocumentParser.Context getNextContext(String tag, Attributes attrs) throws Exception {
        ServiceImageContext.SERVICE_IMAGE_TAG.validate(tag);

        serviceImageName = ServiceImageContext.getName(attrs);
        version = ServiceImageContext.getVersion(attrs);

        // Stops parsing after the root start tag and returns no child context, so large images are
        // not parsed beyond their first element.
        stopParsing();
        
        return null;
    }

    public String getServiceImageName() {
        return serviceImageName;
    }

    public String getVersion() {
        return version;
    }
}
