/*
 * Reads a whole service image document into a ServiceImage and writes one back out. The
 * readServiceImage overloads run a DocumentParser with this context as the root and sanitize the
 * ids of the result. Any failure is rethrown as a RuntimeException carrying a localized message.
 * getNextContext handles only the root element: it builds the image from its attributes, applying
 * defaults, and passes the content to ImageContentContext. writeXML sanitizes ids first, then
 * writes the header, the root tag with its attributes and the image content.
 */
package com.obvelor.lisa.vse.stateful.model.xml;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.IdSanitizer;
import com.obvelor.lisa.vse.stateful.model.ServiceImage;
import com.obvelor.util.DocumentParser;
import com.obvelor.util.XMLUtils;

import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Date;

import org.xml.sax.Attributes;

public final class ServiceImageContext extends DocumentParser.Context {
    @NonNls
    public static final String SERVICE_IMAGE_TAG_NAME = "serviceImage";

    static final Tag SERVICE_IMAGE_TAG = new Tag(SERVICE_IMAGE_TAG_NAME);

    private static final Attr NAME_ATTR = new Attr("name", null, "serviceInfo");
    private static final Attr CREATED_ATTR = new Attr("created");
    private static final Attr LAST_MODIFIED_ATTR = new Attr("lastModified");
    private static final Attr VERSION_ATTR = new Attr("version");
    private static final Attr BUILD_NUMBER_ATTR = new Attr("buildNumber");
    
    public static ServiceImage readServiceImage(String url) {
        ServiceImage ret = null;
        
        try {
            ServiceImageContext context = new ServiceImageContext();
            DocumentParser parser = new DocumentParser();
            
            parser.parse(url, context);

            ret = context.getServiceImage();
            // Ids are sanitized after parsing, so callers receive an image whose ids have passed
            // IdSanitizer.
            IdSanitizer.sanitizeIds(ret);
        } catch(Exception exception) {
            throw new RuntimeException(ModuleVSE.resources.get("autogen.vse.stateful.model.xml.ServiceImageContext.str.1", new String[] { url }), exception);
        }

        return ret;
    }

    public static ServiceImage readServiceImage(InputStream stream) {
        ServiceImage ret = null;
        
        try {
            ServiceImageContext context = new ServiceImageContext();
            DocumentParser parser = new DocumentParser();

            parser.parse(stream, context);

            ret = context.getServiceImage();
            IdSanitizer.sanitizeIds(ret);
        } catch(Exception exception) {
            throw new RuntimeException(ModuleVSE.resources.get("autogen.vse.stateful.model.xml.ServiceImageContext.str.2", new String[0]), exception);
        }

        return ret;
    }

    /**
     * Writes in compact form; the target file is created or overwritten through FileWriter.
     */
    public static final void writeXML(String filename, ServiceImage image) {
        PrintWriter out = null; 
                
        try {
            out = new PrintWriter(new FileWriter(filename));
        } catch(Throwable cause) {
            // Failing to open the file is wrapped, and nothing is written in that case.
            throw new RuntimeException(ModuleVSE.resources.get("autogen.vse.stateful.model.xml.ServiceImageContext.str.3", new String[0]), cause);
        }
        
        writeXML(out, image, false);
        
        out.close();
    }

    public static final void writeXML(PrintWriter out, ServiceImage image) {
        writeXML(out, image, false);
    }

    public static final void writeXML(PrintWriter out, ServiceImage image, boolean verbose) {
        // The image's ids are sanitized before writing, which changes the passed object and not a
        // copy made here.
        IdSanitizer.sanitizeIds(image);

        try {
            Attr.Set set = IdContext.createSet(image);
            // The root stays at indent 0; verbose mode starts its content at indent 2.
            int indent = verbose ? 2 : 0;

            set.add(NAME_ATTR, image.getName(), verbose);
            set.add(CREATED_ATTR, image.getCreated(), verbose);
            set.add(LAST_MODIFIED_ATTR, image.getLastModified(), verbose);
            set.add(VERSION_ATTR, image.getVersion(), verbose);
            set.add(BUILD_NUMBER_ATTR, image.getBuildNumber(), verbose);
            
            XMLUtils.streamXMLHeader(out);
            XMLHelper.startTag(out, SERVICE_IMAGE_TAG.getText(verbose), set, 0);

            ImageContentContext.writeXML(out, image, indent, verbose);
            
            XMLHelper.endTag(out, SERVICE_IMAGE_TAG.getText(verbose), 0);
        } finally {
            // The writer is closed even if writing throws, so callers cannot append to it after
            // this call.
            out.close();
        }
    }
    
    /**
     * Null until the root element is parsed; getServiceImage returns null if parsing never reached
     * it.
     */
    private ServiceImage serviceImage = null;

    @Override
    protected DocumentParser.Context getNextContext(String tag, Attributes attrs) throws Exception {
        // The first element must be the service image tag; any other name is rejected through
        // Tag.validate.
        SERVICE_IMAGE_TAG.validate(tag);

        String name = getName(attrs);
        // The created date is read as required and the last modified date as optional.
        Date created = getDate(CREATED_ATTR, attrs, true);
        Date lastModified = getDate(LAST_MODIFIED_ATTR, attrs, false);
        String version = getVersion(attrs);
        String buildNumber = getBuildNumber(attrs);

        serviceImage = new ServiceImage();

        IdContext.setId(serviceImage, attrs);
        serviceImage.setName(name);
        serviceImage.setCreated(created);
        // A missing last modified date falls back to the created date, so a new image reports both
        // as equal.
        serviceImage.setLastModified(lastModified == null ? created : lastModified);
        serviceImage.setVersion(version);
        serviceImage.setBuildNumber(buildNumber);

        return new ImageContentContext(serviceImage);
    }
    
    public ServiceImage getServiceImage() {
        return serviceImage;
    }

    static final String getName(Attributes attrs) {
        return NAME_ATTR.getValue(attrs, SERVICE_IMAGE_TAG);
    }
    
    /**
     * Shared with ServiceImageNameContext; an image with no version attribute is treated as
     * version "4.0".
     */
    static final String getVersion(Attributes attrs) {
        String ret = VERSION_ATTR.getValue(attrs);
        
        return (ret == null) ? "4.0" : ret;
    }
    
    static final String getBuildNumber(Attributes attrs) {
        String value = BUILD_NUMBER_ATTR.getValue(attrs);
        
        // With no build number attribute, the running environment's build number is used.
        return (value == null) ? Environment.getBuildNumber() : value;
    }

    private static final Date getDate(Attr attr, Attributes attrs, boolean required) {
        // Required dates pass the service image tag to getValue and optional ones pass null. A
        // null value then yields a null date.
        String value = attr.getValue(attrs, required ? SERVICE_IMAGE_TAG : null);

        if(value == null) {
            return null;
        }

        Date ret = Attr.asDate(value);

        // A value that is present but cannot be parsed as a date fails the whole parse, naming the
        // attribute, tag and text.
        if(ret == null) {
            throw new IllegalArgumentException(ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.xml.ServiceImageContext.str.8", new Object[] { attr, SERVICE_IMAGE_TAG, value }));
        }
        
        return ret;
    }
}
