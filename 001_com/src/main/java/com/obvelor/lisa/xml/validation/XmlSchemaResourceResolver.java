/*
 * Answers a schema parser's requests for referenced schemas by serializing an already loaded
 * XmlSchema into an XmlSchemaLSInput. resolveResource tries four lookups in a fixed order,
 * stopping at the first hit: system ID among the WSDL schemas, system ID among the user schemas,
 * then target namespace in the same two lists. WSDL schemas therefore win over user schemas, and
 * any system ID match wins over a namespace match. When all four miss, it logs a warning and
 * returns null.
 */
package com.obvelor.lisa.xml.validation;

import com.obvelor.lisa.xml.editor.DOMUtils;

import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.ws.commons.schema.XmlSchema;
import org.w3c.dom.Document;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;

/**
 * Resource resolver for XML schemas. Schema resolution is based on either a systemId first then namespaceURI based resolution if that fails.
 */
public class XmlSchemaResourceResolver implements LSResourceResolver {
    private static final Logger logger = Logger.getLogger(XmlSchemaResourceResolver.class);
    private List<XmlSchema> wsdlSchemaList;
    private List<XmlSchema> userSchemaList;

    /**
     * Constructs a new instance using the specified WSDL and user schemas, if supplied.
     *
     * @param wsdlSchemaList schemas loaded from the WSDL being resolved against
     * @param userSchemaList additional schemas instances added by user
     */
    public XmlSchemaResourceResolver(List<XmlSchema> wsdlSchemaList, List<XmlSchema> userSchemaList) {
        // Null lists become empty ones, so the lookups can iterate without null checks.
        if (wsdlSchemaList == null) {
            wsdlSchemaList = Collections.emptyList();
        }

        if (userSchemaList == null) {
            userSchemaList = Collections.emptyList();
        }

        this.wsdlSchemaList = wsdlSchemaList;
        this.userSchemaList = userSchemaList;
    }

    @Override
    public LSInput resolveResource(String type, String namespaceURI, String publicId, String systemId, String baseURI) {

        LSInput result = null;

        // Try with system ID first
        result = resolveSystemId(type, namespaceURI, publicId, systemId, baseURI, wsdlSchemaList);

        if (result == null) {
            result = resolveSystemId(type, namespaceURI, publicId, systemId, baseURI, userSchemaList);
        }

        // Resolve next with target namespace
        if (result == null) {
            result = resolveNamespaceURI(type, namespaceURI, publicId, systemId, baseURI, wsdlSchemaList);
        }

        if (result == null) {
            result = resolveNamespaceURI(type, namespaceURI, publicId, systemId, baseURI, userSchemaList);
        }

        if (result != null) {
            logger.debug("Resolution succeeded, result=" + result +
                        " [type=" + type + ", namespaceURI=" + namespaceURI + ", publicId=" + publicId + ", systemId=" + systemId + ", baseURI=" + baseURI + "]");
        } else {
            logger.warn("Resolution failed, [type=" + type + ", namespaceURI=" + namespaceURI + ", publicId=" + publicId + ", systemId=" + systemId + ", baseURI=" + baseURI + "]");
        }

        return result;
    }

    private LSInput resolveSystemId(String type, String namespaceURI, String publicId, String systemId, String baseURI, List<XmlSchema> xmlSchemaList) {

        // If we have nothing to work with, get out
        if (systemId == null) {
            return null;
        }

        for (XmlSchema xmlSchema : xmlSchemaList) {

            // Each source URI is first normalized through resolveURI, and a schema whose source
            // URI does not resolve is skipped.
            String sourceURI = ValidationUtils.resolveURI(null, xmlSchema.getSourceURI());
            if (sourceURI != null) {
                // ensure that baseURI which is needed for schema includes is set to sourceURI if no baseURI provided.
                String resolvedSystemId = ValidationUtils.resolveURI(baseURI != null ? baseURI : sourceURI, systemId);
                if (sourceURI.equals(resolvedSystemId)) {
                    try {
                        XmlSchemaLSInput xmlSchemaLSInput = new XmlSchemaLSInput();
                        Document document = xmlSchema.getSchemaDocument();
                        xmlSchemaLSInput.setStringData(DOMUtils.serializeDOM(document));
                        // The input carries the resolved ID, which the parser can use as the base
                        // for the schema's own relative references.
                        xmlSchemaLSInput.setSystemId(resolvedSystemId);
                        return xmlSchemaLSInput;
                    } catch (Exception e) {
                        logger.error("An error occurred during schema resolution, systemId=" + systemId, e);
                    }
                }  else {
                    logger.debug("sourceURI=" + sourceURI + ", resolvedSystemId=" + resolvedSystemId);
                }
            }
        }

        logger.debug("resolveSystemId(): resolution failed, [type=" + type + ", namespaceURI=" + namespaceURI + ", publicId=" + publicId + ", systemId=" + systemId + ", baseURI=" + baseURI + "]");
        return null;
    }

    private LSInput resolveNamespaceURI(String type, String namespaceURI, String publicId, String systemId, String baseURI, List<XmlSchema> xmlSchemaList) {

        // If we have no namespace info to work with, get out
        if (namespaceURI == null) {
            return null;
        }

        for (XmlSchema xmlSchema : xmlSchemaList) {
            // The first schema whose target namespace equals the request wins. Schemas with a null
            // target namespace never match, and a null request namespace was already turned away
            // above.
            if (namespaceURI.equals(xmlSchema.getTargetNamespace())) {
                try {
                    // Unlike the system ID path, no system ID is set here, so the returned input
                    // reports null for it.
                    XmlSchemaLSInput xmlSchemaLSInput = new XmlSchemaLSInput();
                    Document document = xmlSchema.getSchemaDocument();
                    xmlSchemaLSInput.setStringData(DOMUtils.serializeDOM(document));
                    return xmlSchemaLSInput;
                } catch (Exception e) {
                    logger.error("An error occurred during schema resolution, namespaceURI=" + namespaceURI, e);
                }
            }
        }

        logger.debug("resolveNamespaceURI(): resolution failed, [type=" + type + ", namespaceURI=" + namespaceURI + ", publicId=" + publicId + ", systemId=" + systemId + ", baseURI=" + baseURI + "]");

        return null;
    }
}
