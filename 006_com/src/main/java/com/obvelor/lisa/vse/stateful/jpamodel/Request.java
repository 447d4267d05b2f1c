package com.obvelor.lisa.vse.stateful.jpamodel;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.utils.JpaUtil;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.common.MagicStringGeneratorConstants;
import com.obvelor.lisa.vse.stateful.model.ArgumentType;
import com.obvelor.lisa.vse.stateful.model.MatchTolerance;
import com.obvelor.lisa.vse.stateful.model.RequestMatcher;
import com.obvelor.util.Base64;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

import javax.persistence.GenerationType;

@javax.persistence.Entity
@javax.persistence.Table(name = "SVSE_REQUESTS")
public class Request implements java.io.Serializable {
    /**
     * Request ID
     */
    @XStreamOmitField
    private Long id;
    /**
     * Request Operation
     */
    private String operation;
    /**
     * Request Arguments
     */
    private ParameterList arguments;
    /**
     * Persisted Request Arguments
     */
    @XStreamOmitField
    private String persistedArguments;
    /**
     * Request Attributes
     */
    private ParameterList attributes;
    /**
     * Persisted Request Attributes
     */
    @XStreamOmitField
    private String persistedAttributes;
    /**
     * Request Meta Data
     */
    private ParameterList metaData;
    /**
     * Persisted Request Meta Data
     */
    @XStreamOmitField
    private String persistedMetaData;
    /**
     * MatchTolerance
     */
    private MatchTolerance matchTolerance = MatchTolerance.DEFAULT;
    /**
     * Match Script
     */
    private String matchScript;
    /**
     * Disable Match Script
     */
    private boolean disableMatchScript;
    /**
     * Parent Transaction
     */
    @XStreamOmitField
    protected Transaction transaction;
    /**
     * Whether the request body is base64 encoded
     */
    private boolean base64Encoded;
    /**
     * Compressed request body
     */
    private byte[] compressedBody;
    private transient String body;
    private transient byte[] bodyBytes;
    /** Namespace-less tag used for request definitions in VSE */
    protected static final String REQUEST_TAG = "request"; //$NON-NLS-1$
    /** Namespace-less attribute used for a request's operation in VSE */
    @NonNls
    private static final String OPERATION_ATTR = "operation"; //$NON-NLS-1$
    /** Namespace-less attribute used for a request's match tolerance in VSE */
    @NonNls
    private static final String MATCH_TOLERANCE_ATTR = "matchTolerance"; //$NON-NLS-1$
    /** Namespace-less tag used for request arguments in VSE */
    private static final String ARGUMENTS_TAG = "arguments"; //$NON-NLS-1$
    /** Namespace-less tag used for request attributes in VSE */
    private static final String ATTRIBUTES_TAG = "attributes"; //$NON-NLS-1$
    /** Namespace-less tag used for request meta data in VSE */
    private static final String META_DATA_TAG = "metaData"; //$NON-NLS-1$
    /** Allow duplicate parameters */
    private static final boolean ALLOW_DUPLICATE_PARAMS = true;
    /** XStream instance */
    private static XStream xstream = new XStream();
    /** Serializable ID */
    private static final long serialVersionUID = -3850344644341732971L;

    /** Constructor */
    public Request() {
        attributes = new ParameterList();
        metaData = new ParameterList();
        arguments = new ParameterList();
    }

    /**
     * Read an ID for the request
     *
     * @return Request ID
     */
    @javax.persistence.Id
    @javax.persistence.GeneratedValue(strategy = GenerationType.AUTO)
    @javax.persistence.Column(name = "REQUEST_ID")
    public Long getId() {
        return id;
    }

    /**
     * Assign a unique ID to the request
     *
     * @param id
     *            Request ID
     */
    protected void setId(Long id) {
        this.id = id;
    }

    /**
     * @return Parent Transaction
     */
    @javax.persistence.OneToOne(mappedBy = "request")
    protected Transaction getTransaction() {
        return transaction;
    }

    /**
     * @param t
     *            Parent Transaction
     */
    protected void setTransaction(Transaction t) {
        transaction = t;
    }

    /**
     * @return Request Operation
     */
    @javax.persistence.Column(name = "OPERATION", nullable = true, length = 2048)
    public String getOperation() {
        return operation;
    }

    /**
     * Sets the request operation
     *
     * @param operation
     *            The request operation
     */
    public void setOperation(String operation) {
        this.operation = StrUtil.isEmpty(operation) ? null : operation;
    }

    /**
     * Used by object-relational persistence system to read persisted arguments
     *
     * @return Serialized request arguments
     */
    @javax.persistence.Lob
    @javax.persistence.Basic(fetch = javax.persistence.FetchType.EAGER)
    @javax.persistence.Column(name = "ARGUMENTS", length = 2048)
    protected String getPersistedArguments() {
        return JpaUtil.getVSEUtil().paramListToDB(getArguments());
    }

    /** Restores the arguments from their persisted form */
    protected void setPersistedArguments(String persistedArguments) {
        this.persistedArguments = persistedArguments;
        setArguments(JpaUtil.getVSEUtil().paramListFromDB(persistedArguments));
    }

    /**
     * @return Request arguments, which are all parameters of the request other than its attributes
     * @see #getAttributes()
     */
    @javax.persistence.Transient
    public ParameterList getArguments() {
        return arguments;
    }

    /**
     * Sets the request arguments
     *
     * @param arguments
     *            Request arguments
     */
    protected void setArguments(ParameterList arguments) {
        this.arguments = arguments;
    }

    /**
     * Returns the serialized form of the whole collection of attributes
     *
     * @return The serialized request attributes
     */
    @javax.persistence.Lob
    @javax.persistence.Basic(fetch = javax.persistence.FetchType.EAGER)
    @javax.persistence.Column(name = "ATTRIBUTES", length = 2048)
    protected String getPersistedAttributes() {
        return JpaUtil.getVSEUtil().paramListToDB(getAttributes());
    }

    /**
     * Restores the attributes from their persisted form
     *
     * @param persistedAttributes
     *            Serialized form of the whole collection of attributes
     */
    protected void setPersistedAttributes(String persistedAttributes) {
        this.persistedAttributes = persistedAttributes;
        setAttributes(JpaUtil.getVSEUtil().paramListFromDB(persistedAttributes));
    }

    /**
     * @return All parameters of the request that are attributes
     * @see #getArguments()
     */
    @javax.persistence.Transient
    public ParameterList getAttributes() {
        return attributes;
    }

    /**
     * Assign the parameters used as request attributes
     *
     * @param attributes
     *            Request attributes
     * @see #getAttributes()
     */
    protected void setAttributes(ParameterList attributes) {
        this.attributes = attributes;
    }

    /**
     * Returns the serialized form of the whole collection of meta data
     *
     * @return Serialized form of the whole collection of meta data
     */
    @javax.persistence.Lob
    @javax.persistence.Basic(fetch = javax.persistence.FetchType.EAGER)
    @javax.persistence.Column(name = "META_DATA", length = 2048)
    protected String getPersistedMetaData() {
        return JpaUtil.getVSEUtil().paramListToDB(getMetaData());
    }

    /** Restores the meta data from its persisted form */
    protected void setPersistedMetaData(String persistedMetaData) {
        this.persistedMetaData = persistedMetaData;
        setMetaData(JpaUtil.getVSEUtil().paramListFromDB(persistedMetaData));
    }

    /**
     * Returns the meta data of this request
     *
     * @return The meta data of this request
     */
    @javax.persistence.Transient
    public ParameterList getMetaData() {
        return metaData;
    }

    /**
     * Sets the meta data of this request
     *
     * @param metaData
     *            The meta data of this request
     */
    protected void setMetaData(ParameterList metaData) {
        this.metaData = metaData;
    }

    /**
     * Whether or not this request's body data is binary
     *
     * @return <code>true</code> if the request body data is binary; <code>false</code>, otherwise
     */
    @javax.persistence.Transient
    public boolean isBinary() {
        return base64Encoded;
    }

    @javax.persistence.Transient
    public boolean getBinary() {
        return isBinary();
    }

    /** Sets whether the request body is binary */
    public void setBinary(boolean binary) {
        this.base64Encoded = binary;
    }

    /**
     * @return the compressed body
     */
    @javax.persistence.Lob
    @javax.persistence.Column(name = "COMPRESSED_REQUEST_BODY", length = 2147483647)
    protected byte[] getCompressedBody() {
        return compressedBody;
    }

    /**
     * @param compressedBody the compressed body
     */
    protected void setCompressedBody(byte[] compressedBody) {
        this.compressedBody = compressedBody;
    }

    /**
     * Transient body field decompressed
     * @return the body - decompress it if it's a compressed body
     */
    @javax.persistence.Transient
    public synchronized String getBody() {
        if ((body == null) && (getCompressedBody() != null)) {
            body = StrUtil.decompressZlib(getCompressedBody());
        }

        return body;
    }

    /**
     * @param body the body of the request to set
     */
    public synchronized void setBody(String body) {
        this.body = body;
        this.bodyBytes = null;
        setCompressedBody((body == null) ? null : StrUtil.compressZlib(this.body));
    }

    /**
     * @return The body text, if the request is text
     */
    @javax.persistence.Transient
    public String getBodyText() {
        String body = getBody();
        return ((body == null) ? null : (isBinary() ? new String(getBodyBytes()) : body));
    }

    /**
     * @return The binary body, if the request is binary
     */
    @javax.persistence.Transient
    public byte[] getBodyBytes() {
        if (bodyBytes == null) {
            String body = getBody();
            bodyBytes = ((body == null) ? null : (isBinary() ? Base64.decodeAndUnzip(body) : body.getBytes()));
        }

        return bodyBytes;
    }

    /**
     * @return The body object, if the request is binary
     */
    @javax.persistence.Transient
    public Object getBodyObject() {
        String body = getBody();
        return ((body == null) ? null : (isBinary() ? Base64.decodeToObject(body) : null));
    }

    /**
     * Sets the body as text
     *
     * @param body
     *            Request body
     */
    @javax.persistence.Transient
    public void setBodyText(String body) {
        setBody(body);
        setBinary(false);
    }

    /**
     * Sets the body as a byte array
     *
     * @param body
     *            Request body bytes
     */
    @javax.persistence.Transient
    public void setBodyBytes(byte[] body) {
        setBody(body == null ? null : Base64.encodeBytes(body));
        this.bodyBytes = body;
        setBinary(true);
    }

    /**
     * Sets the body as a serialized object
     *
     * @param body
     *            Request body object
     */
    @javax.persistence.Transient
    public void setBodyObject(Serializable body) {
        setBody(Base64.encodeObject(body));
        setBinary(true);
    }

    /**
     * @return the matchTolerance
     */
    @javax.persistence.Enumerated(javax.persistence.EnumType.STRING)
    @javax.persistence.Column(name = "MATCH_TOLERANCE", nullable = false)
    public MatchTolerance getMatchTolerance() {
        return matchTolerance;
    }

    /**
     * @param matchTolerance
     *            the matchTolerance to set
     */
    public void setMatchTolerance(MatchTolerance matchTolerance) {
        this.matchTolerance = null == matchTolerance ? MatchTolerance.EXACT : matchTolerance;
    }

    /**
     * Returns the script used to determine if a request matches another
     *
     * @return The script used for determining whether a request matches another
     */
    @javax.persistence.Lob
    @javax.persistence.Column(name = "MATCH_SCRIPT", length = 4096, nullable = true)
    public String getMatchScript() {
        return matchScript;
    }

    /**
     * @param script
     *            The script used to determine if an incoming request matches this one
     */
    public void setMatchScript(String script) {
        this.matchScript = StrUtil.isEmpty(script) ? null : script;
    }

    /**
     * @return the disableMatchScript
     * @see #setDisableMatchScript(boolean)
     */
    @javax.persistence.Column(name = "DISABLE_MATCH_SCRIPT", nullable = true)
    public boolean isDisableMatchScript() {
        return disableMatchScript;
    }

    /**
     * @param disableMatchScript
     *            the disableMatchScript to set
     * @see #isDisableMatchScript()
     */
    public void setDisableMatchScript(boolean disableMatchScript) {
        this.disableMatchScript = disableMatchScript;
    }

    /**
     * Matching is not performed here; always returns <code>false</code>
     *
     * @param testExec
     *            Test EXEC
     *
     * @param theOther
     *            Other request
     * @return <code>false</code>
     */
    public boolean matches(TestExec testExec, Request theOther) {
        return false;
    }

    private RequestMatcher getRequestMatcher() {
        return new RequestMatcher();
    }

    /**
     * Matching is not performed here; always returns <code>false</code>
     */
    public boolean matches(TestExec testExec, Request incomingRequest, MatchTolerance matchTolerance) {
        return false;
    }

    boolean isCombineableWith(Request theOther) {
        String ours = getMatchScript();
        String theirs = theOther.getMatchScript();
        if (StrUtil.isEmpty(ours) != StrUtil.isEmpty(theirs)) {
            return false;
        }

        if (!StrUtil.isEmpty(ours)) {
            return ours.equals(theirs);
        }

        MatchTolerance mt = getMatchTolerance();
        if (!mt.isSameOrMoreGeneral(theOther.getMatchTolerance())) {
            return false;
        }

        if (!Objects.equals(getOperation(), theOther.getOperation())) {
            return false;
        }

        // if we don't care about arguments, everything else matches
        if (mt == MatchTolerance.OPERATION) {
            return true;
        }

        if (!keySetsMatch(getArguments(), theOther.getArguments())) {
            return false;
        }

        if (mt == MatchTolerance.EXACT) {
            return valueSetsMatch(getArguments(), theOther.getArguments());
        }

        return true;
    }

    private static boolean keySetsMatch(ParameterList args1, ParameterList args2) {
        String[] keys1 = args1.getKeyArray();
        String[] keys2 = args2.getKeyArray();
        if (keys1.length == keys2.length) {
            Arrays.sort(keys1);
            Arrays.sort(keys2);
            return Arrays.equals(keys1, keys2);
        }
        return false;
    }

    private static boolean valueSetsMatch(ParameterList args1, ParameterList args2) {
        String[] keys = args1.getKeyArray();
        Arrays.sort(keys);

        for (String key : keys) {
            Parameter arg1 = args1.getParameter(key);
            Parameter arg2 = args2.getParameter(key);
            if (!ArgumentType.getType(arg1).equals(ArgumentType.getType(arg2))) {
                return false;
            }
            if (!Objects.equals(arg1.getValue(), arg2.getValue())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns a meta version of this request, with copied parameters and an exact tolerance relaxed to signature
     *
     * @return A meta version of this request
     */
    public Request createMetaRequest() {
        Request request = new Request();
        MatchTolerance tolerance = getMatchTolerance();
        if (tolerance == MatchTolerance.EXACT) {
            tolerance = MatchTolerance.SIGNATURE;
        }
        request.setOperation(getOperation());
        // the storing layer will automatically set the persisted value
        request.setArguments((ParameterList) getArguments().clone());
        request.setAttributes((ParameterList) getAttributes().clone());
        request.setMetaData((ParameterList) getMetaData().clone());
        request.setMatchTolerance(tolerance);

        return request;
    }

    /**
     * Provides a deep copy of this request for storage.
     *
     * @return A deep copy of this request for storage
     */
    Request createCopy() {
        Request request = new Request();
        request.setOperation(getOperation());
        // the storing layer will automatically set the persisted value
        request.setArguments((ParameterList) getArguments().clone());
        request.setAttributes((ParameterList) getAttributes().clone());
        request.setMetaData((ParameterList) getMetaData().clone());
        request.setMatchTolerance(getMatchTolerance());
        return request;
    }

    /**
     * Updates relevant state information in the <tt>TestExec</tt> based on the request's contents
     *
     * @param testExec
     *            Test EXEC
     */
    public void update(TestExec testExec) {
        // stash all arguments into state, using the key name as the property name
        for (Parameter argument : getArguments()) {
            String key = MagicStringGeneratorConstants.toLISAPropertyName(argument.getKey(), true);
            testExec.setStateValue(key, argument.getValue());
        }

        // stash all attributes into state
        for (Parameter attribute : getAttributes()) {
            String key = MagicStringGeneratorConstants.toLISAPropertyName(attribute.getKey(), false);
            testExec.setStateValue(key, attribute.getValue());
        }
    }

    /**
     * Returns the request definition in HTML form in which the operation is displayed in bold underlined text, with each
     * argument on a separate line
     *
     * @param meta
     *            Whether magic string and date values are redacted
     * @return The request definition in HTML form
     */
    @javax.persistence.Transient
    public String getHTMLString(boolean meta) {
        StringBuilder builder = new StringBuilder("<html><body><b><u>");

        String operation = getOperation();
        builder.append((null == operation) ? "<i>&lt;unknown-op&gt;</i>" : XMLUtils.encodeString(operation)).append("</u></b>"); //$NON-NLS-1$ //$NON-NLS-2$

        // add arguments
        for (Parameter argument : getArguments()) {
            ArgumentType type = (ArgumentType) argument.getType();
            String name = argument.getKey();
            String value = argument.getValue();
            // if it's a magic string or a date, redact the value for MetaRequests
            if (meta && (type != null) && (type.isMagicString() || (type.getDatePattern() != null))) {
                value = "{{...}}"; //$NON-NLS-1$
            }
            value = StrUtil.isEmpty(value) ? "&lt;null&gt;" : XMLUtils.encodeString(value); //$NON-NLS-1$
            builder.append("<br>").append(XMLUtils.encodeString(name)).append(": ").append(value); //$NON-NLS-1$ //$NON-NLS-2$
        }

        return builder.append("</body></html>").toString(); //$NON-NLS-1$
    }

    @Override
    public String toString() {
        return "Request [" + System.identityHashCode(this) +
                "]{" +
                ", operation='" + operation + '\'' + //$NON-NLS-1$
                ", arguments=" + arguments + //$NON-NLS-1$
                ", attributes=" + attributes + //$NON-NLS-1$
                ", metaData=" + metaData + //$NON-NLS-1$
                ", matchTolerance=" + matchTolerance + //$NON-NLS-1$
                ", base64Encoded=" + base64Encoded + //$NON-NLS-1$
                ", body='" + body + '\'' + //$NON-NLS-1$
                "} ";
    }

    public String toXStreamXml() {
        return JpaUtil.getVSEUtil().getXStream().toXML(this);
    }

    public static Request fromXStreamXml(String xml) {
        return (Request) JpaUtil.getVSEUtil().getXStream().fromXML(xml);
    }

    /**
     * Associates a new {@link ParameterList} with this object.
     * <p>
     * The replaced {@link ParameterList} MUST be the original contained in the object otherwise we cannot update the
     * database.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings( value = "ES", justification="allow compare object with ==")
    public ParameterList registerUpdatedParameterList(ParameterList original) {
        if (null == original) {
            throw new NullPointerException(ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.Request.str.8", new String[0])); //$NON-NLS-1$
        }

        String pl = JpaUtil.getVSEUtil().paramListToDB(original);
        if (this.attributes == original) {
            setPersistedAttributes(pl);
            return getAttributes();
        }
        if (this.arguments == original) {
            setPersistedArguments(pl);
            return getArguments();
        }
        if (this.metaData == original) {
            setPersistedMetaData(pl);
            return getMetaData();
        }
        throw new IllegalArgumentException(ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.Request.str.9", new Object[]{this})); //$NON-NLS-1$
    }
}
