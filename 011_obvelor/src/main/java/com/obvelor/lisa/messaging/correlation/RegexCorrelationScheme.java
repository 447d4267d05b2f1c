/*
 * Extracts and rewrites correlation IDs in string payloads with regular expressions, using one
 * pattern and capture group for requests and another pair for responses. The four parameters are
 * static spec templates cloned into per-instance fields, which the setters fill and the getters
 * read back through the asset context. The get methods feed the payload text to runRegexFind, and
 * the set methods to runRegexReplace, which splices the new ID over the group's span and wraps the
 * result as a new payload. New request IDs come from GUID, and a response ID is whatever ID the
 * request payload already carries.
 */
package com.obvelor.lisa.messaging.correlation;

import com.obvelor.lisa.api.annotations.asset.operation.OperationClass;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.operation.AbstractSpecOperation;
import com.obvelor.lisa.asset.operation.Operation;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.spec.FieldValueSpec;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.spec.SpecSimplePayload;
import com.obvelor.lisa.asset.spec.SpecStringPayload;
import com.obvelor.lisa.asset.util.FieldValueSpecImpl;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.GUID;
import com.obvelor.util.text.RegexUtil;

import java.util.Arrays;
import java.util.List;
import java.util.regex.MatchResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of a Correlation Scheme which uses regular expressions to
 * retrieve (and set) Correlation IDs within a payload.
 */
@OperationClass (
    type = "java.lang.String",
    pluginTypes = CorrelationScheme.class,
    tag = RegexCorrelationScheme.TAG,
    categoryI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.category.general",
    typeI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.type.object",
    classI18N = "com.obvelor.lisa.messaging.ModuleMessaging#payload.correlation.regex.name",
    descriptionI18N = "com.obvelor.lisa.messaging.ModuleMessaging#payload.correlation.regex.desc"
)
public class RegexCorrelationScheme extends AbstractSpecOperation<String> implements CorrelationScheme<String> {
	
    private static final Log logger = LogFactory.getLog(RegexCorrelationScheme.class);

    public static final String TAG = "RegexCorrelationScheme";
    public static final String CLASS = "com.obvelor.lisa.messaging.correlation.RegexCorrelationScheme";

    /**
     * Parameters
     */
    private static final SpecPayload<String> FIELD_SPEC_REQUEST_REGEX = new SpecStringPayload(
        "RequestRegex",
         ModuleMessaging.resources.get("autogen.messaging.correlation.RegexCorrelationScheme.str.0", new String[0]),
         ModuleMessaging.resources.get("autogen.messaging.correlation.RegexCorrelationScheme.str.1", new String[0]),
         SpecParameter.CATEGORY_BASIC
    );
    // Capture group read and replaced for requests; group 0 stands for the whole match, and a
    // number above the pattern's group count makes MatchResult.group or start throw
    // IndexOutOfBoundsException.
    private static final SpecPayload<Integer> FIELD_SPEC_REQUEST_GROUP = new SpecSimplePayload.IntSpec(
        "RequestGroup",
          ModuleMessaging.resources.get("autogen.messaging.correlation.RegexCorrelationScheme.str.2", new String[0]),
          ModuleMessaging.resources.get("autogen.messaging.correlation.RegexCorrelationScheme.str.3", new String[0]),
          SpecParameter.CATEGORY_BASIC,
          (FieldValueSpec) new FieldValueSpecImpl(
              ModuleMessaging.resources.get("autogen.messaging.jms.JmsReceiveOperation.str.5", new String[0]),
              ModuleMessaging.resources.get("autogen.messaging.correlation.RegexCorrelationScheme.str.4", new String[0]),
              0
          )
    );
    // Pattern applied to response payloads; it is separate from the request pattern, so the ID may
    // sit in a different place in each kind of message.
    private static final SpecPayload<String> FIELD_SPEC_RESPONSE_REGEX = new SpecStringPayload(
    "ResponseRegex",
          ModuleMessaging.resources.get("autogen.messaging.correlation.RegexCorrelationScheme.str.5", new String[0]),
          ModuleMessaging.resources.get("autogen.messaging.correlation.RegexCorrelationScheme.str.6", new String[0]),
          SpecParameter.CATEGORY_BASIC
    );
    private static final SpecPayload<Integer> FIELD_SPEC_RESPONSE_GROUP = new SpecSimplePayload.IntSpec(
        "ResponseGroup",
          ModuleMessaging.resources.get("autogen.messaging.correlation.RegexCorrelationScheme.str.7", new String[0]),
          ModuleMessaging.resources.get("autogen.messaging.correlation.RegexCorrelationScheme.str.8", new String[0]),
          SpecParameter.CATEGORY_BASIC,
          (FieldValueSpec) new FieldValueSpecImpl(
              ModuleMessaging.resources.get("autogen.messaging.jms.JmsReceiveOperation.str.5", new String[0]),
              ModuleMessaging.resources.get("autogen.messaging.correlation.RegexCorrelationScheme.str.4", new String[0]),
              0
          )
    );

    /**
     * Per-instance copies of the parameter specs
     */
    private final SpecPayload<String> requestRegex = FIELD_SPEC_REQUEST_REGEX.cloneMetaData();
    private final SpecPayload<Integer> requestGroup = FIELD_SPEC_REQUEST_GROUP.cloneMetaData();
    private final SpecPayload<String> responseRegex = FIELD_SPEC_RESPONSE_REGEX.cloneMetaData();
    private final SpecPayload<Integer> responseGroup = FIELD_SPEC_RESPONSE_GROUP.cloneMetaData();

    /**
     * Default constructor.
     */
    public RegexCorrelationScheme() {
        super();
    }

    /**
     * @see com.obvelor.lisa.asset.operation.AbstractSpecOperation#createSpecParameterList()
     */
    protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
        // Hands the base class this instance's spec copies rather than the static templates, so
        // parameter values are held per scheme instance.
        return Arrays.asList(requestRegex, requestGroup, responseRegex, responseGroup);
    }

    /**
     * @see com.obvelor.lisa.asset.operation.Operation#deepClone()
     */
    public Operation<String> deepClone() {
        // A fresh instance, which has its own spec copies, is given to the base-class copyTo as
        // the target of the clone.
        return copyTo(new RegexCorrelationScheme());
    }

    /**
     * @see com.obvelor.lisa.asset.operation.Operation#getType()
     */
    public String getType() {
        return "java.lang.String";
    }

    /**
     * Set Request Correlation Regular Expression.
     * 
     * @param value - Regular Expression Value
     */
    public void setRequestRegex(String value) {
        requestRegex.setValueInstance(value);
    }

    /**
     * Set Request Correlation Regular Expression Group Number.
     * 
     * @param value - Regular Expression Group Number
     */
    public void setRequestGroup(int value) {
        // The int is boxed to fit the Integer spec; the value is unboxed again when
        // getValueInstance feeds the int parameter of runRegexFind or runRegexReplace.
        requestGroup.setValueInstance(Integer.valueOf(value));
    }

    /**
     * Set Response Correlation Regular Expression.
     * 
     * @param value - Regular Expression Value
     */
    public void setResponseRegex(String value) {
        responseRegex.setValueInstance(value);
    }

    /**
     * Set Response Correlation Regular Expression Group Number.
     * 
     * @param value - Regular Expression Group Number
     */
    public void setResponseGroup(int value) {
        responseGroup.setValueInstance(Integer.valueOf(value));
    }

    /**
     * @see com.obvelor.lisa.messaging.correlation.CorrelationScheme#generateRequestCorrelationId(com.obvelor.lisa.asset.AssetContext,com.obvelor.lisa.asset.payload.Payload)
     */
    public String generateRequestCorrelationId(AssetContext ac, Payload<? extends String> requestPayload) {
        // The request payload is ignored: each call asks GUID for a new value, whatever the
        // payload holds.
        return GUID.newGUID();
    }

    /**
     * @see com.obvelor.lisa.messaging.correlation.CorrelationScheme#generateResponseCorrelationId(com.obvelor.lisa.asset.AssetContext,com.obvelor.lisa.asset.payload.Payload,com.obvelor.lisa.asset.payload.Payload)
     */
    public String generateResponseCorrelationId(AssetContext ac, Payload<? extends String> requestPayload, Payload<? extends String> responsePayload) throws LisaException {
        // The response is given the ID extracted from the request with the request pattern and
        // group; the response payload is not read, and a request the pattern does not match yields
        // null.
        return getRequestCorrelationId(ac, requestPayload);
    }

    /**
     * @see com.obvelor.lisa.messaging.correlation.CorrelationScheme#correlates(java.lang.String,java.lang.String)
     */
    public boolean correlates(String serviceCorrelationId, String clientCorrelationId) {
        // Exact, case-sensitive string comparison; a null service ID never correlates, even when
        // the client ID is null too, so a message with no extracted ID matches nothing.
        return (serviceCorrelationId != null && serviceCorrelationId.equals(clientCorrelationId));
    }

    /**
     * @see com.obvelor.lisa.messaging.correlation.CorrelationScheme#getRequestCorrelationId(com.obvelor.lisa.asset.AssetContext,com.obvelor.lisa.asset.payload.Payload)
     */
    public String getRequestCorrelationId(AssetContext ac, Payload<? extends String> requestPayload) throws LisaException {
        // Returns null rather than throwing when the request pattern is unset, the body is null or
        // nothing matches.
        return runRegexFind(ac, requestPayload, requestRegex.getValueInstance(ac), requestGroup.getValueInstance(ac));
    }

    /**
     * @see com.obvelor.lisa.messaging.correlation.CorrelationScheme#setRequestCorrelationId(com.obvelor.lisa.asset.AssetContext, com.obvelor.lisa.asset.payload.Payload, java.lang.String)
     */
    public Payload<? extends String> setRequestCorrelationId(AssetContext ac, Payload<? extends String> requestPayload, String correlationId) throws LisaException {
        // Unlike the get path, a body the pattern does not match raises a LisaException here; an
        // unset pattern or a null body still returns null.
        return runRegexReplace(ac, requestPayload, requestRegex.getValueInstance(ac), requestGroup.getValueInstance(ac), correlationId);
    }

    /**
     * @see com.obvelor.lisa.messaging.correlation.CorrelationScheme#getResponseCorrelationId(com.obvelor.lisa.asset.AssetContext,com.obvelor.lisa.asset.payload.Payload)
     */
    public String getResponseCorrelationId(AssetContext ac, Payload<? extends String> responsePayload) throws LisaException {
        return runRegexFind(ac, responsePayload, responseRegex.getValueInstance(ac), responseGroup.getValueInstance(ac));
    }

    /**
     * @see com.obvelor.lisa.messaging.correlation.CorrelationScheme#setResponseCorrelationId(com.obvelor.lisa.asset.AssetContext, com.obvelor.lisa.asset.payload.Payload, java.lang.String)
     */
    public Payload<? extends String> setResponseCorrelationId(AssetContext ac, Payload<? extends String> responsePayload, String correlationId) throws LisaException {
        return runRegexReplace(ac, responsePayload, responseRegex.getValueInstance(ac), responseGroup.getValueInstance(ac), correlationId);
    }

    /**
     * @param context
     * @param body
     * @return payload body
     * @throws LisaException
     */
    protected String getPayloadBody(AssetContext context, Payload<? extends String> body) throws LisaException {
        // Renders the payload to text with this context; protected so a subclass can change how
        // the body is obtained, which both regex helpers rely on.
        return body.createInstance(context, null);
    }

    /**
     * @param context
     * @param body
     * @return payload
     * @throws LisaException
     */
    protected Payload<? extends String> newPayloadBody(AssetContext context, String body) throws LisaException {
        // Turns rewritten text back into a payload through the context's payload class registry,
        // so the set methods return the registry's result, not the original payload object.
        return context.getPayloadClassRegistry().readPayloadFromObject(context, body);
    }

    private String runRegexFind(AssetContext ac, Payload<? extends String> payload, String regex, int group) throws LisaException {
        if (regex == null) return null;
        String body = getPayloadBody(ac, payload);
        if (body == null) return null;
        // A null MatchResult means no match; the find path turns it into null, while the replace
        // path below throws instead.
        MatchResult res = RegexUtil.findMatchResult(regex, body);
        // The group can also come back null when it exists in the pattern but took no part in the
        // match, e.g. group 1 of (a)?b found in "b".
        return res == null ? null : res.group(group);
    }

    private Payload<? extends String> runRegexReplace(AssetContext ac, Payload<? extends String> payload, String regex, int group, String newCorrelationId) throws LisaException {
        if (regex == null) return null;
        String body = getPayloadBody(ac, payload);
        if (body == null) return null;
        MatchResult res = RegexUtil.findMatchResult(regex, body);
        if (res == null) throw new LisaException(ModuleMessaging.resources.get("autogen.messaging.correlation.RegexCorrelationScheme.str.9", new String[]{newCorrelationId, regex}), null);
        // Bounds of the chosen group; start is -1 when the group took no part in the match, which
        // the next check turns into a LisaException.
        int s = res.start(group);
        int e = res.end(group);
        if (s < 0 || e < s) throw new LisaException(ModuleMessaging.resources.get("autogen.messaging.correlation.RegexCorrelationScheme.str.9", new String[]{newCorrelationId, regex}), null);
        // Capacity is an upper bound because the text between s and e is dropped before the ID
        // goes in. Example: body "id=ABC;x", regex id=(\w+), group 1 gives s=3 and e=6, and ID
        // "Z9" produces "id=Z9;x".
        StringBuilder sb = new StringBuilder(body.length() + newCorrelationId.length());
        sb.append(body, 0, s);
        sb.append(newCorrelationId);
        sb.append(body, e, body.length());
        return newPayloadBody(ac, sb.toString());
    }

}
