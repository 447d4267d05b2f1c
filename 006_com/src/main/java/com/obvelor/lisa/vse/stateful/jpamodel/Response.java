package com.obvelor.lisa.vse.stateful.jpamodel;

import com.obvelor.lisa.utils.JpaUtil;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;
import com.obvelor.util.Base64;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.io.Serializable;

import javax.persistence.GenerationType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@javax.persistence.Entity
@javax.persistence.Table(name = "SVSE_RESPONSES")
public class Response implements java.io.Serializable {
    /**
     * Response Id
     */
    private Long id;
    /**
     * Parent Transaction
     */
    private Transaction transaction;
    /**
     * Response Sequence Number
     */
    private Integer sequenceNumber;
    /**
     * Response Meta Data
     */
    private ParameterList metaData = new ParameterList();
    /**
     * Response Think Time Spec
     */
    private String thinkTimeSpec = "0"; // all responses start as immediate //$NON-NLS-1$
    /**
     * Whether the response body is base64 encoded
     */
    private boolean base64Encoded = false;
    /**
     * Compressed Body
     */
    private byte[] compressedBody;
    /**
     * Decompressed response body
     */
    private transient String body = null;
    private transient byte[] bodyBytes;
    private transient boolean isWorkingCopy;
    /** Namespace-less tag used for collections of responses in VSE */
    static final String RESPONSES_TAG = "responses"; //$NON-NLS-1$
    /** Namespace-less tag used for responses in VSE */
    static final String RESPONSE_TAG = "response"; //$NON-NLS-1$
    /** Log */
    private static final Log logger = LogFactory.getLog(Response.class);
    private static final long serialVersionUID = -3286863728447557904L;

    @javax.persistence.PrePersist
    protected void prePersist() {
        if (isWorkingCopy) {
            throw new IllegalStateException(ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.Response.str.0", new String[0])); //$NON-NLS-1$
        }
    }

    @javax.persistence.PreRemove
    protected void preRemove() {
        Transaction t = getTransaction();
        if (null != t) {
            t.resequenceResponses();
        }
    }

    /**
     * Returns an identifier (PK) for the response
     */
    @javax.persistence.Id
    @javax.persistence.GeneratedValue(strategy = GenerationType.AUTO)
    @javax.persistence.Column(name = "RESPONSE_ID")
    public Long getId() {
        return id;
    }

    /**
     * Assign identification to response
     * @param id    The PK
     */
    protected void setId(Long id) {
        this.id = id;
    }


    /**
     * @return Parent transaction
     */
    @javax.persistence.ManyToOne
    @javax.persistence.JoinColumn(name = "TRANSACTION_ID")
    public Transaction getTransaction() {
        return transaction;
    }

    /**
     * Sets the parent transaction
     * @param transaction  The transaction
     */
    protected void setTransaction(Transaction transaction) {
        this.transaction = transaction;
    }

    /**
     * @return sequence number of this response within the transaction
     */
    @javax.persistence.Column(name = "SEQUENCE_NUMBER")
    public Integer getSequenceNumber() {
        return sequenceNumber;
    }

    /**
     * @param i assigns the sequence number
     */
    protected void setSequenceNumber(Integer i) {
        this.sequenceNumber = i;
    }
    /**
     * @return Serialized metaData parameter list
     */
    @javax.persistence.Lob
    @javax.persistence.Column(name = "META_DATA", length = 2048)
    protected String getPersistedMetaData() {
        return JpaUtil.getVSEUtil().paramListToDB(metaData);
    }
    /**
     * Restores the meta data from its persisted form
     * @param persistedMetaData Serialized parameter list
     */
    protected void setPersistedMetaData(String persistedMetaData) {
        this.metaData = JpaUtil.getVSEUtil().paramListFromDB(persistedMetaData);
    }
    /**
     * Returns the meta data of this response
     * @return The meta data of this response
     */
    @javax.persistence.Transient
    public ParameterList getMetaData() {
        return metaData;
    }

    /**
     * Sets the meta data of this response
     *
     * @param metaData
     *            The meta data of this response
     */
    protected void setMetaData(ParameterList metaData) {
        this.metaData = metaData;
    }

    /**
     * Returns the amount of time the VSE should wait between receiving a request and sending this response
     *
     * @return The amount of time the VSE should wait between receiving a request and sending this response
     * @see #setThinkTimeSpec(String)
     */
    @javax.persistence.Column(name = "THINK_TIME_SPEC")
    public String getThinkTimeSpec() {
        return thinkTimeSpec;
    }

    /**
     * Sets the think time specification
     *
     * @param thinkTimeSpec
     *            The think time spec for the VSE
     */
    public void setThinkTimeSpec(String thinkTimeSpec) {
        this.thinkTimeSpec = StrUtil.isEmpty(thinkTimeSpec) ? null : thinkTimeSpec;
    }

    /**
     * Whether or not this response's body data is binary
     *
     * @return <code>true</code> if the response body data is binary; <code>false</code>, otherwise
     */
    @javax.persistence.Column(name = "IS_BINARY")
    public boolean isBinary() {
        return base64Encoded;
    }

    /**
     * Whether or not this response's body data is binary
     * @param binary the data as binary?
     */
    public void setBinary(boolean binary) {
        this.base64Encoded = binary;
    }


    /**
     * Persisted compressed body
     *
     * @return the compressed body
     */
    @javax.persistence.Lob
    @javax.persistence.Column(name = "COMPRESSED_RESPONSE_BODY", length = 2147483647)
    protected byte[] getCompressedBody() {
        return compressedBody;
    }

    /**
     * Set the compressed body
     *
     * @param compressedBody
     *            the JPA value
     */
    protected void setCompressedBody(byte[] compressedBody) {
        this.compressedBody = compressedBody;
    }

    /**
     * Transient body field decompressed
     *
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
     * @param body
     *            the body of the response to set
     */
    public synchronized void setBody(String body) {
        this.body = body;
        this.bodyBytes = null;
        // working copies keep only the uncompressed body
        if (!isWorkingCopy) {
            setCompressedBody((body == null) ? null : StrUtil.compressZlib(this.body));
        }
    }

    /**
     * @return The body text, decoded from binary if the response is binary
     */
    @javax.persistence.Transient
    public String getBodyText() {
        String body = getBody();
        return (body == null) ? null : (isBinary() ? new String(getBodyBytes()) : body);
    }

    /**
     * @return The binary body, if the response is binary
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
     * @return The body object, if the response is binary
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
     *            Response body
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
     *            Response body bytes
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
     *            Response body object
     */
    @javax.persistence.Transient
    public void setBodyObject(Serializable body) {
        setBody(Base64.encodeObject(body));
        setBinary(true);
    }

    /**
     * Working copies are not created here
     * @return always <code>null</code>
     */
    public TransientResponse createWorkingCopy() {
        return null;
    }

    /**
     * Create a non-working copy for use by the model
     * @return a copy of itself
     */
    public Response createCopyForMeta() {
        return createCopy(false);
    }

    Response createCopy() {
        return createCopy(isWorkingCopy);
    }

    /**
     * Creates a deep copy of this response
     * @param working working version or not
     * @return deep copy
     */
    public Response createCopy(boolean working) {
        Response response = new Response();
        response.isWorkingCopy = working;
        response.copyFrom(this);
        return response;
    }

    void copyFrom(Response source) {
        setMetaData((ParameterList) source.getMetaData().clone());
        setThinkTimeSpec(source.getThinkTimeSpec());
        setBinary(source.isBinary());
        setBody(source.getBody());
    }

    /**
     * Compare two responses
     * @param object the object to compare with
     * @return true if this response equal to the parameter object, false otherwise
     */
    @Override
    public boolean equals(Object object) {
        if (object instanceof Response) {
            Response theOther = (Response) object;
            if ((getId() == null) || (theOther.getId() == null)) {
                return false;
            }
            return (getId().equals(theOther.getId()));
        }
        return false;
    }

    /**
     * Hashcode
     * @return int with the hashcode
     */
    @Override
    public int hashCode() {
        return getId() == null ? super.hashCode() : getId().hashCode();
    }

    @Override
    public String toString() {
        return ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.Response.str.1", new Object[]{id, sequenceNumber, metaData, thinkTimeSpec, Boolean.valueOf(base64Encoded), body}); //$NON-NLS-1$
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
        
        if (this.metaData == original) {
            setPersistedMetaData(pl);
            return getMetaData();
        }
        throw new IllegalArgumentException(ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.Request.str.9", new Object[]{this})); //$NON-NLS-1$
    }
}
