/*
 * Reads and rewrites correlation IDs in XML string payloads, with one XPath for requests and one
 * for responses held in per-instance copies of static spec templates. The get methods go through
 * runXPath, which parses the body and evaluates the expression to a string; the set methods go
 * through runIdXslt, which builds a stylesheet from the same expression and transforms the body,
 * with the new ID passed in as a parameter. Both helpers return null instead of throwing when the
 * expression is unset, the body is null, or parsing or transformation fails. New request IDs come
 * from GUID, and a response ID is the one already in the request.
 */
package com.obvelor.lisa.messaging.correlation;

import com.obvelor.lisa.api.annotations.asset.operation.OperationClass;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.operation.AbstractSpecOperation;
import com.obvelor.lisa.asset.operation.Operation;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.spec.SpecStringPayload;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.xml.XMLXPathUtils;
import com.obvelor.util.GUID;
import com.obvelor.util.XMLUtils;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Document;

/**
 * Implementation of a Correlation Scheme which uses XPath Expressions to
 * retrieve (and set) Correlation IDs within a payload.
 */
@OperationClass (
    type = "java.lang.String",
    pluginTypes = CorrelationScheme.class,
    tag = XpathCorrelationScheme.TAG,
    categoryI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.category.general",
    typeI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.type.object",
    classI18N = "com.obvelor.lisa.messaging.ModuleMessaging#payload.correlation.xpath.name",
    descriptionI18N = "com.obvelor.lisa.messaging.ModuleMessaging#payload.correlation.xpath.desc"
)
public class XpathCorrelationScheme extends AbstractSpecOperation<String> implements CorrelationScheme<String> {

    private static final Log logger = LogFactory.getLog(XpathCorrelationScheme.class);

    public static final String TAG = "XpathCorrelationScheme";
    public static final String CLASS = "com.obvelor.lisa.messaging.correlation.XpathCorrelationScheme";

    /**
     * Parameters
     */
    private static final SpecPayload<String> FIELD_SPEC_REQUEST_XPATH = new SpecStringPayload(
        "RequestXpath",
         ModuleMessaging.resources.get("autogen.messaging.correlation.XpathCorrelationScheme.str.0", new String[0]),
         ModuleMessaging.resources.get("autogen.messaging.correlation.XpathCorrelationScheme.str.1", new String[0]),
         SpecParameter.CATEGORY_BASIC
    );
    // Expression for response payloads; the same string is used both to read the ID as an XPath
    // and as the XSLT match pattern that rewrites it, so it must be valid in both roles.
    private static final SpecPayload<String> FIELD_SPEC_RESPONSE_XPATH = new SpecStringPayload(
        "ResponseXpath",
         ModuleMessaging.resources.get("autogen.messaging.correlation.XpathCorrelationScheme.str.2", new String[0]),
         ModuleMessaging.resources.get("autogen.messaging.correlation.XpathCorrelationScheme.str.3", new String[0]),
         SpecParameter.CATEGORY_BASIC
    );

    /**
     * Per-instance copies of the parameter specs
     */
    private final SpecPayload<String> requestXpath = FIELD_SPEC_REQUEST_XPATH.cloneMetaData();
    private final SpecPayload<String> responseXpath = FIELD_SPEC_RESPONSE_XPATH.cloneMetaData();

    /**
     * Default constructor.
     */
    public XpathCorrelationScheme() {
        super();
    }

    /**
     * @see com.obvelor.lisa.asset.operation.AbstractSpecOperation#createSpecParameterList()
     */
    protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
        // Exposes this instance's two spec copies, not the static templates, so each scheme holds
        // its own expressions.
        return Arrays.asList(requestXpath, responseXpath);
    }

    /**
     * @see com.obvelor.lisa.asset.operation.Operation#deepClone()
     */
    public Operation<String> deepClone() {
        // A fresh instance with its own spec copies is handed to the base-class copyTo as the
        // clone target.
        return copyTo(new XpathCorrelationScheme());
    }

    /**
     * @see com.obvelor.lisa.asset.operation.Operation#getType()
     */
    public String getType() {
        return "java.lang.String";
    }

    /**
     * @see com.obvelor.lisa.messaging.correlation.CorrelationScheme#generateRequestCorrelationId(com.obvelor.lisa.asset.AssetContext,com.obvelor.lisa.asset.payload.Payload)
     */
    public String generateRequestCorrelationId(AssetContext ac, Payload<? extends String> requestPayload) {
        // Ignores the payload; each call returns a new value from GUID.
        return GUID.newGUID();
    }

    /**
     * @see com.obvelor.lisa.messaging.correlation.CorrelationScheme#generateResponseCorrelationId(com.obvelor.lisa.asset.AssetContext,com.obvelor.lisa.asset.payload.Payload,com.obvelor.lisa.asset.payload.Payload)
     */
    public String generateResponseCorrelationId(AssetContext ac, Payload<? extends String> requestPayload, Payload<? extends String> responsePayload) throws LisaException {
        // The response reuses the ID read from the request with the request XPath, so the response
        // payload itself is not consulted and a request without the ID gives null.
        return getRequestCorrelationId(ac, requestPayload);
    }

    /**
     * @see com.obvelor.lisa.messaging.correlation.CorrelationScheme#correlates(java.lang.String,java.lang.String)
     */
    public boolean correlates(String serviceCorrelationId, String clientCorrelationId) {
        // Case-sensitive equality; a null service ID never correlates, not even with a null client
        // ID.
        return (serviceCorrelationId != null && serviceCorrelationId.equals(clientCorrelationId));
    }

    /**
     * @see com.obvelor.lisa.messaging.correlation.CorrelationScheme#getRequestCorrelationId(com.obvelor.lisa.asset.AssetContext,com.obvelor.lisa.asset.payload.Payload)
     */
    public String getRequestCorrelationId(AssetContext ac, Payload<? extends String> requestPayload) throws LisaException {
        // Yields null when the XPath is unset, the body is null, or the body can't be parsed or
        // queried.
        return runXPath(ac, requestPayload, requestXpath.getValueInstance(ac));
    }

    /**
     * @see com.obvelor.lisa.messaging.correlation.CorrelationScheme#setRequestCorrelationId(com.obvelor.lisa.asset.AssetContext, com.obvelor.lisa.asset.payload.Payload, java.lang.String)
     */
    public Payload<? extends String> setRequestCorrelationId(AssetContext ac, Payload<? extends String> requestPayload, String correlationId) throws LisaException {
        // Rewrites the nodes the request XPath matches; if it matches nothing, the identity
        // template copies the body through with only its whitespace layout changed.
        return runIdXslt(ac, requestPayload, requestXpath.getValueInstance(ac), correlationId);
    }

    /**
     * @see com.obvelor.lisa.messaging.correlation.CorrelationScheme#getResponseCorrelationId(com.obvelor.lisa.asset.AssetContext,com.obvelor.lisa.asset.payload.Payload)
     */
    public String getResponseCorrelationId(AssetContext ac, Payload<? extends String> responsePayload) throws LisaException {
        return runXPath(ac, responsePayload, responseXpath.getValueInstance(ac));
    }

    /**
     * @see com.obvelor.lisa.messaging.correlation.CorrelationScheme#setResponseCorrelationId(com.obvelor.lisa.asset.AssetContext, com.obvelor.lisa.asset.payload.Payload, java.lang.String)
     */
    public Payload<? extends String> setResponseCorrelationId(AssetContext ac, Payload<? extends String> responsePayload, String correlationId) throws LisaException {
        return runIdXslt(ac, responsePayload, responseXpath.getValueInstance(ac), correlationId);
    }

    /**
     * @param context
     * @param body
     * @return payload body
     * @throws LisaException
     */
    protected String getPayloadBody(AssetContext context, Payload<? extends String> body) throws LisaException {
        // Renders the payload to text with this context; protected so a subclass can change how
        // both helpers obtain the body.
        return body.createInstance(context, null);
    }

    /**
     * @param context
     * @param body
     * @return payload
     * @throws LisaException
     */
    protected Payload<? extends String> newPayloadBody(AssetContext context, String body) throws LisaException {
        // Wraps the transformed text as a payload through the context's payload class registry.
        return context.getPayloadClassRegistry().readPayloadFromObject(context, body);
    }

    /**
     * Set Request Correlation XPath Expression.
     * 
     * @param xPath XPath Expression
     */
    public void setRequestXpath(String xPath) {
        this.requestXpath.setValueInstance(xPath);
    }

    /**
     * Set Response Correlation XPath Expression.
     * 
     * @param xPath XPath Expression
     */
    public void setResponseXpath(String xPath) {
        this.responseXpath.setValueInstance(xPath);
    }

    /**
     * Extract Correlation ID from message using XPath.
     * 
     * @param ac
     * @param payload
     * @param xPath
     * @return Correlation ID
     * @throws LisaException
     */
    private String runXPath(AssetContext ac, Payload<? extends String> payload, String xPath) throws LisaException {
        if (xPath == null) return null;
        String body = getPayloadBody(ac, payload);
        if (body == null) return null;

        // A body that looks like XML but lacks a leading processing instruction gets a declaration
        // prepended, e.g. "<a><id>7</id></a>" becomes "<?xml version=\"1.0\"?><a><id>7</id></a>";
        // a non-XML body passes unchanged and fails in parsing below.
        if (body.trim().startsWith("<") && !body.startsWith("<?")) {
            body = "<?xml version=\"1.0\"?>" + body;
        }

        try {
            Map<String, String> nsMap = new HashMap<String, String>();
            // The map starts empty and is passed on with the parsed document to the XPath
            // evaluation, so prefixes used in the expression can be resolved there.
            Document doc = XMLUtils.getPrefixToNamespaceUriMap(body, nsMap);

            XObject xObj = XMLXPathUtils.executeXPath(xPath, doc, nsMap);
            return XMLXPathUtils.buildStringFromXObject(xObj);
        } catch (Exception e) {
            // Every failure, malformed XML included, is logged and reported as null, so callers
            // can't tell a parse error from an absent ID.
            logger.warn("Error getting Correlation ID from message body: " + e.getMessage());
            return null;
        }
    }

    /**
     * Set Correlation ID within message using XSLT Transformation.
     * 
     * @param ac
     * @param payload
     * @param xPath
     * @param correlationId
     * @return Modified message with updated Correlation ID
     * @throws LisaException
     */
    private Payload<? extends String> runIdXslt(AssetContext ac, Payload<? extends String> payload, String xPath, String correlationId) throws LisaException {
        if (xPath == null) return null;
        String body = getPayloadBody(ac, payload);
        if (body == null) return null;

        try {
            // The stylesheet depends only on the XPath; the ID arrives later as the cid parameter,
            // so its text is never spliced into the stylesheet.
            String xSnippet = buildReplaceXslt(xPath);

            TransformerFactory factory = TransformerFactory.newInstance();
            try {
                // These JAXP attributes block fetching external DTDs and stylesheets; a factory
                // that does not know them throws IllegalArgumentException, which is ignored so the
                // transform still runs without the restriction.
                factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
                factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
            } catch (IllegalArgumentException ignored) {
                // factory does not support restricting external access
            }
            Transformer transformer = factory.newTransformer(new StreamSource(new StringReader(xSnippet)));
            // Binding the ID as a parameter makes each $cid in the templates output it as
            // character data, escaped by the serializer.
            transformer.setParameter("cid", correlationId);

            StringWriter sw = new StringWriter();
            // The body is parsed directly as the transform source; unlike runXPath, no XML
            // declaration is prepended.
            transformer.transform(new StreamSource(new StringReader(body)), new StreamResult(sw));
            body = sw.toString();

            // Because of indent and strip-space in the stylesheet, the new payload's whitespace
            // layout can differ from the original even outside the ID.
            return newPayloadBody(ac, body);
        } catch (TransformerException e) {
            logger.warn("Error setting Correlation ID in message body: " + e.getMessage());
            // Only TransformerException is caught here; a LisaException from building the new
            // payload still propagates to the caller.
            return null;
        }
    }

    /**
     * Generate an XSL Template which replaces the matching node with
     * a parameter value
     * 
     * @param xPath XPath Expression
     * @return XSL Stylesheet
     */
    private String buildReplaceXslt(String xPath) {
        StringBuilder sb = new StringBuilder();

        sb.append("<?xml version=\"1.0\"?>");
        sb.append("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">");
        // Leaves the declaration out of the output and re-indents it; strip-space first removes
        // whitespace-only text nodes from the input.
        sb.append("<xsl:output omit-xml-declaration=\"yes\" indent=\"yes\"/>");
        sb.append("<xsl:strip-space elements=\"*\"/>");
        sb.append("<xsl:param name=\"cid\"/>");
        // Identity template copying every node and attribute; a path pattern such as /order/id
        // gets a higher default priority than node()|@*, so the template added below wins on the
        // nodes it matches.
        sb.append("<xsl:template match=\"node()|@*\">");
        sb.append("<xsl:copy><xsl:apply-templates select=\"node()|@*\"/></xsl:copy>");
        sb.append("</xsl:template>");

        // Any "/@" sends the expression down the attribute branch, taking the attribute name as
        // everything after the first "/@": /order/@cid gives cid, and the matched attribute is
        // re-created on its copied parent with the ID as its value.
        if (xPath.contains("/@")) {
            String attr = xPath.substring(xPath.indexOf("/@") + 2);
            sb.append("<xsl:template match=\"").append(xPath).append("\"><xsl:attribute name=\"").append(attr).append("\"><xsl:value-of select=\"$cid\"/></xsl:attribute></xsl:template>");
        } else {
            // An element match keeps its tags and attributes; its children are replaced by the
            // ID text, leaving only the value inside the element. Any other match, such as a
            // text() node, is replaced by the ID text alone.
            sb.append("<xsl:template match=\"").append(xPath).append("\"><xsl:choose><xsl:when test=\"self::*\"><xsl:copy><xsl:apply-templates select=\"@*\"/><xsl:value-of select=\"$cid\"/></xsl:copy></xsl:when><xsl:otherwise><xsl:value-of select=\"$cid\"/></xsl:otherwise></xsl:choose></xsl:template>");
        }

        sb.append("</xsl:stylesheet>");

        return sb.toString();
    }
}
