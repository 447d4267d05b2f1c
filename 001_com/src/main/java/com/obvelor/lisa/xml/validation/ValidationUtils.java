package com.obvelor.lisa.xml.validation;

import com.obvelor.lisa.util.Tuple2;
import com.obvelor.lisa.ws.nx.WSDLSchemaUtils;
import com.obvelor.util.StrUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.xml.transform.dom.DOMSource;

import org.apache.log4j.Logger;
import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaExternal;
import org.apache.ws.commons.schema.XmlSchemaImport;
import org.apache.ws.commons.schema.XmlSchemaObjectCollection;
import org.apache.ws.commons.schema.XmlSchemaSerializer;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;

public class ValidationUtils {
    private static final Logger logger = Logger.getLogger(ValidationUtils.class);

    /**
     * From the specified list of {@link XmlSchema} instances, returns a list of DOMSources from the schemas which
     * are not imported or included by any other schema.
     *
     * @param xmlSchemaList list of {@link XmlSchema} instances in which to find terminating schemas
     * @return list of DOMSources from terminating schemas
     * @throws XmlSchemaSerializer.XmlSchemaSerializerException if there an error loading DOMSources from terminating schemas
     */
    public static List<DOMSource> getMinimumSources(List<XmlSchema> xmlSchemaList)
            throws XmlSchemaSerializer.XmlSchemaSerializerException
    {
        List<DOMSource> domSources = new ArrayList<DOMSource>();
        for (XmlSchema xmlSchema : xmlSchemaList) {
            // Each candidate is checked against every other schema, so this is quadratic in the
            // list size.
            if (!isIncluded(xmlSchema, xmlSchemaList)) {
                Document document = xmlSchema.getSchemaDocument();
                domSources.add(new DOMSource(document));
            }
        }
        return domSources;
    }

    /**
     * For the specified schema, tells whether it is pointed to by another schema in the specified list.
     *
     * @param xmlSchema
     * @param xmlSchemaList
     * @return true if specified schema is included or imported by another schema
     */
    private static boolean isIncluded(XmlSchema xmlSchema, List<XmlSchema> xmlSchemaList) {
        for (XmlSchema schema : xmlSchemaList) {
            if (schema == xmlSchema) {
                continue;
            }
            XmlSchemaObjectCollection includesCollection = schema.getIncludes();
            for (int i = 0; i < includesCollection.getCount(); i++) {
                XmlSchemaExternal xmlSchemaExternal = null;
                Object item = includesCollection.getItem(i);
                // Only XmlSchemaExternal items are checked, and they are compared by identity. A
                // schema loaded twice as separate instances is not seen as included.
                if (item instanceof XmlSchemaExternal) {
                    xmlSchemaExternal = (XmlSchemaExternal) item;
                    XmlSchema xmlSchemaChild = xmlSchemaExternal.getSchema();
                    if (xmlSchemaChild == xmlSchema) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Based on the list of {@link XmlSchema} instances passed as input to this method,
     * returns a list containing the original {@link XmlSchema} instances, plus any {@link XmlSchema} instances
     * for which there are include/import directives within the input schemas and/or included/imported schemas.
     *
     * @param xmlSchemaList  list of {@link XmlSchema} instances to resolve includes for
     * @param entityResolver {@link EntityResolver} to use when resolving entities as part of this process
     * @param honourAllSchemaLocations true to honour ALL_SCHEMA_LOCATIONS property; false otherwise
     * @return list of all the {@link XmlSchema} instances involved in this schema set
     */
    public static List<XmlSchema> processSchemaIncludes(List<XmlSchema> xmlSchemaList, EntityResolver entityResolver, boolean honourAllSchemaLocations) {
        // A LinkedHashMap keeps the input schemas first and newly found ones in discovery order in
        // the returned list.
        Map<Tuple2<String, String>, XmlSchema> sourceURINamespaceURIToSchemaMap = new LinkedHashMap<>();
        for (XmlSchema xmlSchema : xmlSchemaList) {
            maybeAddSchema(xmlSchema, sourceURINamespaceURIToSchemaMap);
        }

        processSchemaIncludes(sourceURINamespaceURIToSchemaMap, entityResolver, honourAllSchemaLocations);

        // Schemas without a source URI are never put in the map, so they are dropped from the
        // result.
        return new ArrayList<XmlSchema>(sourceURINamespaceURIToSchemaMap.values());
    }

    /**
     * Iterative function used to find and process schema includes. The start point for processing includes the specified
     * source map. Schema entries are added to the supplied sourceURIToSchemaMap map during processing,
     * as follows:
     * <pre>
     *     for each schema in specified source map:
     *         for each include/import directive in schema:
     *            if not already processed then:
     *                    load associated schemas using entity resolver
     *                    add newly found schemas to the map
     *     repeat while schemas were added
     * </pre>
     *
     * @param sourceURINamespaceURIToSchemaMap map containing zero or more XmlSchema entries; method adds newly processed schemas to this map as a side effect
     * @param entityResolver {@link EntityResolver} to use when resolving entities
     * @param honourAllSchemaLocations if true, ALL-SCHEMA-LOCATIONS directive will be used when multiple schema locations exist for namespace; false otherwise
     */
    private static void processSchemaIncludes(Map<Tuple2<String, String>, XmlSchema> sourceURINamespaceURIToSchemaMap, EntityResolver entityResolver, boolean honourAllSchemaLocations) {
        boolean includedSchemaAdded;
        do {
            includedSchemaAdded = false;
            // iteration over the map restarts once schemas were added, since the map changed while iterating
            for (XmlSchema xmlSchema : sourceURINamespaceURIToSchemaMap.values()) {
                String sourceURI = xmlSchema.getSourceURI();
                XmlSchemaObjectCollection includes = xmlSchema.getIncludes();
                for (int i = 0; i < includes.getCount(); i++) {
                    // The cast assumes every item in getIncludes() is an XmlSchemaExternal;
                    // isIncluded checks this, this loop does not.
                    XmlSchemaExternal include = (XmlSchemaExternal) includes.getItem(i);
                    String includeURI = resolveURI(sourceURI, include.getSchemaLocation());
                    // Includes whose location can't be resolved are skipped.
                    if (!StrUtil.isEmpty(includeURI)) {
                        String namespaceURI = xmlSchema.getTargetNamespace();
                        // For an import the key uses the imported namespace; for an include or
                        // redefine it uses the including schema's target namespace.
                        if (include instanceof XmlSchemaImport) {
                            XmlSchemaImport xmlSchemaImport = (XmlSchemaImport) include;
                            namespaceURI = xmlSchemaImport.getNamespace();
                        }

                        Tuple2<String, String> sourceURINamespaceURI = new Tuple2<String, String>(includeURI, namespaceURI);
                        // The key is built from the include's resolved URI, but the loaded schemas
                        // are keyed by their own source URI. If the two differ, this check never
                        // matches and getSchemas is called again on later passes. maybeAddSchema
                        // then rejects the duplicates, so the loop still ends.
                        if (!sourceURINamespaceURIToSchemaMap.containsKey(sourceURINamespaceURI)) {
                            // load the sources and generate associated schemas
                            List<XmlSchema> includedXmlSchemaList = WSDLSchemaUtils.getSchemas(includeURI, entityResolver, honourAllSchemaLocations);
                            for (XmlSchema includedXmlSchema : includedXmlSchemaList) {
                                if (maybeAddSchema(includedXmlSchema, sourceURINamespaceURIToSchemaMap)) {
                                    includedSchemaAdded = true;
                                }
                            }
                        }
                    }
                }

                if (includedSchemaAdded) {
                    break;
                }
            }
        } while(includedSchemaAdded);
    }

    /**
     * Attempts to add specified {@link XmlSchema} instance to a map using the key tuple (sourceURI, namespaceURI).
     * @param sourceURINamespaceURIToSchemaMap the map to add to
     * @param xmlSchema the schema to add
     * @return true if schema was added to map; false otherwise
     */
    private static boolean maybeAddSchema(XmlSchema xmlSchema, Map<Tuple2<String, String>, XmlSchema> sourceURINamespaceURIToSchemaMap) {
        // add the xmlSchema to the map so we don't end up looping forever with self references
        String sourceURI = xmlSchema.getSourceURI();
        String namespaceURI = xmlSchema.getTargetNamespace();
        Tuple2<String, String> sourceURINamespaceURI = new Tuple2<String, String>(sourceURI, namespaceURI);
        // A null sourceURI is never added, which prevents null-keyed duplicates and keeps repeated
        // passes from re-adding the same schema.
        if (sourceURI != null && !sourceURINamespaceURIToSchemaMap.containsKey(sourceURINamespaceURI)) {
            sourceURINamespaceURIToSchemaMap.put(sourceURINamespaceURI, xmlSchema);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Given a base URI and system ID, returns the resolved URI. The description here is deliberately fuzzy, in order to cover the
     * nebulous contract defined by{@link org.w3c.dom.ls.LSResourceResolver#resolveResource(String, String, String, String, String)}.
     *
     * @param baseURI  base URI value; can be null
     * @param systemId value containing or representing a resource identifier; can be null
     * @return URI value for specified systemId which may or may not have a baseURI applied, depending on values; null if resolution fails
     */
    @Nullable
    public static String resolveURI(@Nullable String baseURI, String systemId) {

        // First, attempt to generate a URL object for the base URI
        URL  parentURL  = null;
        try {
            // A malformed base is only logged, and resolution goes on as if no base were given.
            parentURL  = StrUtil.isEmpty(baseURI) ? null : new URL(baseURI);
        } catch (MalformedURLException e) {
            logger.debug("Unable to build URL for baseURI: " + baseURI,e);
        }

        // Now try to generate a URL object for the system ID against
        // the base URL, if there is one.
        try {
            URL url = new URL(parentURL, systemId);
            return url.toExternalForm();
        } catch (MalformedURLException e) {
            logger.error("Unable to build URL for systemId: " + systemId,e);
            return null;
        }
     }
}
