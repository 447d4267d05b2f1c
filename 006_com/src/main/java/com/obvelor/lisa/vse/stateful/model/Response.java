package com.obvelor.lisa.vse.stateful.model;

import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

/**
 * This class is responsible for holding response information. It is a subclass
 * of BodyCarrier
 * 
 * 
 */
public class Response extends BodyCarrier implements ServiceImageVisitable {

    /**
     * Never empty after setThinkTimeSpec: an empty spec is stored as "0".
     */
    private String thinkTimeSpec;

    /**
     * Opening text of toString(), loaded from the module's resources.
     */
    static String TOSTRING_HEADER = ModuleVSE.resources.get("autogen.vse.stateful.model.Response.str.0");

    /**
     * Creates a <code>Response</code> that is only valid at runtime.
     */
    public static final Response createFixedResponse(ParameterList pl, boolean isBinary, String body) {
        // The true flag marks this response as valid only at runtime.
        Response r = new Response(true);
        r.setMetaData(pl);
        r.setBinary(isBinary);
        r.setBody(body);

        return r;
    }

    /**
     * Construct a Response object with the default settings.
     */
    public Response() {
        this(false);
    }

    public Response(boolean forRuntime) {
        super(forRuntime);
        thinkTimeSpec = "0";
    }

    /**
     * Copies the think time before copyFrom, which copies it again along with the body fields.
     */
    Response(TransientResponse source) {
        super(false);
        thinkTimeSpec = source.getThinkTimeSpec();
        copyFrom(source);
    }

    /**
     * Get the think time spec for this response
     */
    public String getThinkTimeSpec() {
        return thinkTimeSpec;
    }

    /**
     * Set the think time spec for this response
     * 
     * @param thinkTimeSpec
     */
    public void setThinkTimeSpec(String thinkTimeSpec) {
        this.thinkTimeSpec = StrUtil.isEmpty(thinkTimeSpec) ? "0" : thinkTimeSpec;
    }

    /**
     * Creates a copy of this response.
     */
    public Response createCopy() {
        // The copy starts from the default constructor, so it is never runtime-only whatever this
        // response is.
        Response response = new Response();
        response.thinkTimeSpec = thinkTimeSpec;
        response.copyFrom(this);
        return response;
    }

    /**
     * Creates a TransientReponse instance of this object
     */
    public TransientResponse createTransientCopy() {
        return new TransientResponse(this);
    }

    /**
     * The subclass field is copied before the base fields are delegated to BodyCarrier.
     */
    void copyFrom(Response source) {
        thinkTimeSpec = source.thinkTimeSpec;
        super.copyFrom(source);
    }

    /*
     * Adds the size of the think time spec to the base estimate.
     */
    @Override
    public long getMemoryUsed() {
        return super.getMemoryUsed() + getMemoryUsed(thinkTimeSpec);
    }

    /**
     * For debugging, to be used in System.out.println and logger calls. This
     * should not be used to define data persistence.
     * 
     * 
     */
    @Override
    public String toString() {

        // Binary bodies are never converted to text, which keeps the output readable.
        String bodyAsString = isBinary() ? null : getBodyAsString();

        // Leaves 512 characters beyond the body for the header, id and metadata so the buffer
        // seldom grows.
        StringBuilder buffer = new StringBuilder(bodyAsString == null ? 256 : bodyAsString.length() + 512);
        buffer.append(TOSTRING_HEADER).append(System.identityHashCode(this)).append("] {id=").append(getId()).append(", metaData=").append(
            getMetaData()).append(", binary=").append(isBinary()).append(", body=");

        if (isBinary()) {
            buffer.append("(binary)");
        } else {
            buffer.append("(non-binary)").append(
                bodyAsString == null ? ModuleVSE.resources.get("autogen.vse.stateful.model.Request.str.11") : bodyAsString);

        }

        return buffer.append(TOSTRING_TERMINATOR).toString();
    }

    /**
     * The toString should be safe in this use.
     */
    @Override
    public String getPropertyText() {
        return toString();
    }

    @Override
    public void accept(SIVisitor v) {
        v.onVisit(this);
    }
}
