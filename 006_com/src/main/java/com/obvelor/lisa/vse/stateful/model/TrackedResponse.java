package com.obvelor.lisa.vse.stateful.model;

import com.obvelor.util.StrUtil;

import java.io.Serializable;
import java.util.Date;

/**
 * Represents information about an individual VSE response sent from
 * this VSE setup. This object represents the response sent from the
 * Virtual Service that matches the criteria set by the user running
 * traffic. This is not necessarily the same as the TransientResponse
 * returned to the actual user as this might be a LISA-generated
 * message for an unknown or errant request.
 */

public final class TrackedResponse extends IdObject implements Serializable
{
    static final long serialVersionUID = -1517146471913791804L;

    private Date created = new Date();
    private String liveRequest;
    private long conversationId;
    private long transactionId;
    private boolean node;
    private String matchedRequest;
    private long vsResponseId;
    private String vsResponse;
    private boolean unknown;
    private String liveResponse;
    private ValidationResult validationResult = ValidationResult.NONE;

    /**
     * A Date object indicating when the response is generated.
     */

    public Date getCreated() { return created; }
    public void setCreated(final Date created) { this.created = created; }

    /**
     * The live Request in effect when this response had been created.
     */

    public String getLiveRequest() { return liveRequest; }
    public void setLiveRequest(String liveRequest)  { this.liveRequest = StrUtil.isEmpty(liveRequest) ? null : liveRequest; }

    /**
     * The id of the conversation.
     */

    public long getConversationId() { return conversationId; }
    public void setConversationId(long conversationId) { this.conversationId = conversationId; }

    /**
     * The transaction that produced this response is retained by id.
     */

    public long getTransactionId() { return transactionId; }

    /**
     * Whether or not the transaction that produced this response is
     * a node.
     */

    public boolean isNode() { return node; }

    /**
     * The actual request used to match when this response was
     * generated.
     */

    public Request getMatchedRequest()
    {
        return (Request)Streamer.fromXML(matchedRequest);
    }

    /**
     * The response upon which the response that this object represents
     * has been produced.
     */

    public long getVsResponseId() { return vsResponseId; }

    /**
     * What feeds us is a Transaction.
     *
     * @param transaction the transaction that produced this response object.
     */

    public void setRespondingTransaction(Transaction transaction)
    {
        Response response = transaction.getResponses().size() == 0 ? null : transaction.getResponses().get(0);
        transactionId = transaction.getId();
        node = transaction instanceof TransactionNode;
        matchedRequest = Streamer.toXML(getTrimmedDownMatchedRequest(transaction.getRequest()));

        vsResponseId = response == null ? 0 : response.getId();
    }

    private Request getTrimmedDownMatchedRequest(Request matchedRequestObj)
    {
        Request trimmedDownRequest = new Request();

        trimmedDownRequest.setOperation(matchedRequestObj.getOperation());
        trimmedDownRequest.setArguments(matchedRequestObj.getArguments());
        trimmedDownRequest.setMatchTolerance(matchedRequestObj.getMatchTolerance());

        return trimmedDownRequest;
    }

    /**
     * Clear all matching info.
     */

    public void clearMatchingInfo()
    {
        conversationId = 0;
        matchedRequest = null;
        vsResponse = null;
    }

    /**
     * This is the actual canned response recorded in the VSI which
     * satisfied this request.
     */

    public String getVSResponse()
    {
        return vsResponse;
    }

    public void setVSResponse(String vsResponse)
    {
        this.vsResponse = StrUtil.isEmpty(vsResponse) ? null : vsResponse;
    }

    /**
     * This is what was returned by LISA as a result of the
     * VSI response.
     */

    public String getLiveResponse()
    {
        return liveResponse;
    }

    public void setLiveResponse(String liveResponse)
    {
        this.liveResponse = StrUtil.isEmpty(liveResponse) ? null : liveResponse;
    }

    /**
     * When the incoming request was for an unknown service, retain
     * this fact.
     */

    public boolean isUnknown()
    {
        return unknown;
    }

    public void setUnknown(boolean unknown)
    {
        this.unknown = unknown;
    }

    /**
     * Once the correct VSI response has been determined, and a
     * response object has been synthesized, validate the data.
     */

    public ValidationResult getValidationResult() { return validationResult; }
    public void setValidationResult(ValidationResult validationResult)
    {
        this.validationResult = validationResult;
    }

    /**
     * Stitch together a client live transaction object. The response in this
     * object has not been validated yet.
     *
     * @return Transaction
     */

    public Transaction createLiveTransaction()
    {
        Request request = (Request)Streamer.fromXML(liveRequest);
        String responseXML = getLiveResponse();
        TransientResponse tr = StrUtil.isEmpty(responseXML) ? null : (TransientResponse)Streamer.fromXML(responseXML);

        return Transaction.promote(request, tr);
    }
}
