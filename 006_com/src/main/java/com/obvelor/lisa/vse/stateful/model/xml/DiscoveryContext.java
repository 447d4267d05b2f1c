package com.obvelor.lisa.vse.stateful.model.xml;

import com.obvelor.util.DocumentParser;

import java.util.LinkedHashMap;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Context to deal with the opening tag in a service image XML. The tag and its attributes are
 * returned and used to discover the kind (or version) of the XML.
 *
 */
public final class DiscoveryContext extends DocumentParser.Context
{
    /**
     * Parse the input and return the tag and attribute information if available
     *
     * @param sourceName the input XML source - may not be well formed
     */
    public static DiscoveryContext discoverTagAndAttributes(String sourceName)
    {
        DiscoveryContext context = new DiscoveryContext();

        try
        {
            DocumentParser parser = new DocumentParser();
            // Any parse failure, including malformed input, makes the method return null instead
            // of a context.
            parser.parse(sourceName, context);
        }
        catch (Exception e)
        {
            context = null;
        }

        return context;
    }

    /* record the tag and attributes, then stop */
    protected DocumentParser.Context getNextContext(String tag, Attributes attributes) throws Exception
    {
        this.attributes = new LinkedHashMap<String, String>();
        this.tag = tag;
        for (int loop = 0; loop < attributes.getLength(); loop++)
            this.attributes.put(attributes.getQName(loop), attributes.getValue(loop));

        // Only the first element is needed, so parsing stops after it.
        stopParsing();

        // no further processing
        return null;
    }

    /**
     * return the first tag found when reading the stream; will be null when the text didn't parse
     * or not find any tags
     */
    public String getTag()
    {
        return tag;
    }

    /**
     * return the attributes from the first tag found when reading the stream; will be null when the
     * text didn't parse or not find any tags
     */
    public Map<String, String> getAttributes()
    {
        return attributes;
    }


    private String tag;

    private Map<String, String> attributes;
}
