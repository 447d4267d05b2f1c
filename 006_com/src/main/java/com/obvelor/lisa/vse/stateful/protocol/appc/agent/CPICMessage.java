/*
 * Carries one CPIC exchange between the virtual service side and a live CPIC client or server as a
 * plain value object. It holds a payload byte array, the CPIC received-type, return-code, length,
 * control-information and status codes stored as ints, the conversation ids and states of both
 * live ends, and routing data such as destination, message id, session key and think time. The
 * static factories fill different subsets for data requests, data responses, status messages and
 * confirm-status messages, and the isRequest flag tells requests from responses. equals and
 * hashCode compare field values, with byte arrays compared by content.
 */
package com.obvelor.lisa.vse.stateful.protocol.appc.agent;

import COM.ibm.eNetwork.cpic.CPICControlInformationReceived;
import COM.ibm.eNetwork.cpic.CPICDataReceivedType;
import COM.ibm.eNetwork.cpic.CPICLength;
import COM.ibm.eNetwork.cpic.CPICReturnCode;
import COM.ibm.eNetwork.cpic.CPICStatusReceived;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.remote.model.VSERemotePayload;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is used to exchange CPIC messages between AppC Server and this Remote
 * client. Actually this holds all the inputs required for CPIC Java API and is
 * used to exchange between AppCServer and CPIC Client.
 * 
 */
public class CPICMessage implements VSERemotePayload {

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";
	
	private static final Logger log = LoggerFactory.getLogger(CPICMessage.class);

	private static final long serialVersionUID = -341678056421465552L;

    /**
     * Conversation id of the live client side; the request factories set it, and the response
     * factories leave it null.
     */
    private byte[] liveClientConversationId;
	
	private byte[] payload;

    /**
     * The constructors and factories fill this and the next four fields from the CPIC wrappers'
     * intValue(), so the message holds plain ints and no CPIC objects.
     */
    private int receivedType;

    private int returnCode;

    private int length;

    private int controlInformationReceived;

    private int statusReceived;

    // To hold the name of the destination if this appc message has to be sent to the appc client.
    private String destinationName;
    
    private String messageId;
    
    /**
     * Starts false; only the data constructor's argument and setAsRequest make it true, and
     * nothing here sets it back.
     */
    private boolean isRequest = false;

    /**
     * Only stored here, and included in equals, hashCode and toString.
     */
    private long thinkTime;

    private int liveServerConversationState;

    private int liveClientConversationState;

    private String vseSessionKey;

    /**
     * Set by createResponse and createConfirmStatusMessageResponse; the request factories leave it
     * null.
     */
    private byte[] liveServerConversationId;

    private boolean confirmStatus = false;

    /**
     * Set from the status-message constructor's argument, which createStatusMessage passes as
     * true, or through the setter.
     */
    private boolean sendStatusControlMessage = false;

    /**
     * syncLevel and sendStatusControlMessage are left out of equals, hashCode and toString, so two
     * messages that differ only in them compare equal.
     */
    private int syncLevel;

    public boolean hasPayload(){
        // Returns false both for a null payload and for an empty array, so status and confirm
        // messages, which never set a payload, report none.
        return this.payload !=null && this.payload.length!=0;
    }


    public boolean isConfirmStatus() {
        return confirmStatus;
    }

    public void setConfirmStatus(boolean confirmStatus) {
        this.confirmStatus = confirmStatus;
    }

    public boolean isSendStatusControlMessage() {
        return sendStatusControlMessage;
    }

    public void setSendStatusControlMessage(boolean sendStatusControlMessage) {
        this.sendStatusControlMessage = sendStatusControlMessage;
    }

    public int getSyncLevel() {
        return syncLevel;
    }

    public void setSyncLevel(int syncLevel) {
        this.syncLevel = syncLevel;
    }

    public byte[] getLiveServerConversationId() {
        return liveServerConversationId;
    }

    public void setLiveServerConversationId(byte[] liveServerConversationId) {
        this.liveServerConversationId = liveServerConversationId;
    }

    public String getVseSessionKey() {
        return vseSessionKey;
    }

    public void setVseSessionKey(String vseSessionKey) {
        this.vseSessionKey = vseSessionKey;
    }

    public int getLiveServerConversationState() {
        return liveServerConversationState;
    }

    public void setLiveServerConversationState(int liveServerConversationState) {
        this.liveServerConversationState = liveServerConversationState;
    }

    public int getLiveClientConversationState() {
        return liveClientConversationState;
    }

    public void setLiveClientConversationState(int liveClientConversationState) {
        this.liveClientConversationState = liveClientConversationState;
    }

    public CPICMessage() {
    }


    /**
     * Builds a data message from the values the CPIC receive call filled in. Each wrapper is read
     * once with intValue(), so a null wrapper argument throws NullPointerException. The byte array
     * is stored as given rather than copied, so later changes by the caller show through.
     */
    public CPICMessage(byte[] dataBuffer, CPICDataReceivedType receivedType, CPICLength receivedLength,
                       CPICStatusReceived statusReceived, CPICControlInformationReceived ctrlInfoReceived,
                       CPICReturnCode returnCode, boolean isRequest) {
        this.payload=dataBuffer;

        this.receivedType = receivedType.intValue();
        this.returnCode = returnCode.intValue();

        this.length = receivedLength.intValue();
        this.controlInformationReceived = ctrlInfoReceived.intValue();
        this.statusReceived = statusReceived.intValue();
        this.isRequest=isRequest;
    }

    /**
     * Builds a message with no payload, so length, receivedType and statusReceived stay 0.
     */
    public CPICMessage(CPICControlInformationReceived controlInfoReceived, CPICReturnCode returnCode,
                       boolean sendStatusControlMessage) {
        this.controlInformationReceived = controlInfoReceived.intValue();
        this.returnCode = returnCode.intValue();
        this.sendStatusControlMessage = sendStatusControlMessage;
    }


    public byte[] getLiveClientConversationId() {
        return this.liveClientConversationId;
    }

    public void setLiveClientConversationId(byte[] conversationId) {
        this.liveClientConversationId = conversationId;
    }

    public byte[] getPayload() {
        return this.payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public int getReceivedType() {
        return this.receivedType;
    }

    public void setReceivedType(int receivedType) {
        this.receivedType = receivedType;
    }

    public int getReturnCode() {
        return this.returnCode;
    }

    public void setReturnCode(int returnCode) {
        this.returnCode = returnCode;
    }

    public int getLength() {
        return this.length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getControlInformationReceived() {
        return this.controlInformationReceived;
    }

    public void setControlInformationReceived(int controlInformationReceived) {
        this.controlInformationReceived = controlInformationReceived;
    }

    public int getStatusReceived() {
        return this.statusReceived;
    }

    public void setStatusReceived(int statusReceived) {
        this.statusReceived = statusReceived;
    }

	/**
	 * @return the destinationName
	 */
	public String getDestinationName() {
		return this.destinationName;
	}

	/**
	 * @param destinationName the destinationName to set
	 */
	public void setDestinationName(String destinationName) {
		this.destinationName = destinationName;
	}

	public void setAsRequest()
	{
		this.isRequest=true;
	}

	public boolean isRequest()
	{
		return this.isRequest;
	}

    /**
     * A response carries the live server conversation id and has isRequest false.
     */
    public static CPICMessage createResponse(byte[] convId, byte[] dataBuffer, CPICDataReceivedType receivedType,
                                             CPICLength receivedLength, CPICStatusReceived statusReceived,
                                             CPICControlInformationReceived ctrlInfoReceived, CPICReturnCode returnCode) {
        CPICMessage response = new CPICMessage(dataBuffer, receivedType, receivedLength, statusReceived,
                                        ctrlInfoReceived, returnCode,false);
        response.setLiveServerConversationId(convId);
        return response;
    }

    /**
     * A request carries the live client conversation id instead and is marked as a request.
     */
    public static CPICMessage createRequest(byte[] convId, byte[] dataBuffer, CPICDataReceivedType receivedType,
                                             CPICLength receivedLength, CPICStatusReceived statusReceived,
                                             CPICControlInformationReceived ctrlInfoReceived, CPICReturnCode returnCode) {
        CPICMessage message = new CPICMessage(dataBuffer, receivedType, receivedLength, statusReceived,
                                        ctrlInfoReceived, returnCode,true);
        message.setLiveClientConversationId(convId);
        message.setAsRequest();
        return message;
    }

    /**
     * No conversation id or payload is set; what marks this message is sendStatusControlMessage
     * being true.
     */
    public static CPICMessage createStatusMessage(CPICControlInformationReceived controlInfoReceived,
                                                  CPICReturnCode returnCode) {
        return new CPICMessage(controlInfoReceived, returnCode, true);
    }

    /**
     * Starts from the empty constructor, so the payload is null and every numeric field except
     * control information and return code stays 0; confirmStatus true marks it as part of the
     * confirm exchange.
     */
    public static CPICMessage createConfirmStatusMessageResponse(byte[] serverConversationId,CPICControlInformationReceived ctrlInfoReceived, CPICReturnCode returnCode){
        CPICMessage confirmStatusMsgResponse = new CPICMessage();
        confirmStatusMsgResponse.setLiveServerConversationId(serverConversationId);
        confirmStatusMsgResponse.setConfirmStatus(true);
        confirmStatusMsgResponse.setControlInformationReceived(ctrlInfoReceived.intValue());
        confirmStatusMsgResponse.setReturnCode(returnCode.intValue());
        return confirmStatusMsgResponse;
    }

    /**
     * Same as the response form, but keyed by the client conversation id and flagged as a request.
     */
    public static CPICMessage createConfirmStatusMessageRequest(byte[] clientConversationId, CPICControlInformationReceived ctrlInfoReceived,
                                                                CPICReturnCode returnCode){
        CPICMessage confirmStatusMsgRequest = new CPICMessage();
        confirmStatusMsgRequest.setLiveClientConversationId(clientConversationId);
        confirmStatusMsgRequest.setAsRequest();
        confirmStatusMsgRequest.setConfirmStatus(true);
        confirmStatusMsgRequest.setControlInformationReceived(ctrlInfoReceived.intValue());
        confirmStatusMsgRequest.setReturnCode(returnCode.intValue());
        return confirmStatusMsgRequest;
    }
    /**
     * messageId takes part in equals and hashCode, so setting it changes both.
     */
    @Override
    public void setMessageId(String messageId) {
  	   this.messageId=messageId;
    }

    @Override
    public String getMessageId() {
	   return messageId;
    }

    public void setThinkTime(long thinkTime) {
	   this.thinkTime=thinkTime;
    }

    public long getThinkTime() {
		return this.thinkTime;
    }

    /**
     * Prints each byte array in full with Arrays.toString, so a 4 KB payload yields thousands of
     * characters in every debug log line that includes the message.
     */
    @Override
    public String toString() {
        return "CPICMessage [" +
                "liveClientconversationId=" + Arrays.toString(this.liveClientConversationId) +
                ", liveServerConversationId=" +Arrays.toString(this.liveServerConversationId)+
                ", payload=" + Arrays.toString(this.payload) +
                ", receivedType=" + this.receivedType +
                ", returnCode=" + this.returnCode +
                ", length=" + this.length +
                ", controlInformationReceived=" + this.controlInformationReceived +
                ", statusReceived=" + this.statusReceived +
                ", liveClientCoversationState="+this.liveClientConversationState+
                ", liveServerConversationState="+this.liveServerConversationState+
                ", destinationName=" + this.destinationName +
                ", isRequest=" + this.isRequest +
                ", messageId=" + this.messageId +
                ", thinkTime=" + this.thinkTime+
                ", vseSessionKey=" + this.vseSessionKey+
                ", confirmStatus="+this.confirmStatus+
                ']';
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o)
            return true;
        // Comparing getClass() rather than using instanceof means an instance of a subclass never
        // equals a plain CPICMessage.
        if (o == null || this.getClass() != o.getClass())
            return false;

        final CPICMessage that = (CPICMessage) o;

        // A null string is equal only to null, and the byte arrays below go through Arrays.equals,
        // so two distinct arrays holding the same bytes match.
        if (this.vseSessionKey != null ? !this.vseSessionKey.equals(that.vseSessionKey) : that.vseSessionKey != null)
            return false;

        if (this.controlInformationReceived != that.controlInformationReceived)
            return false;
        if (this.isRequest != that.isRequest)
            return false;
        if (this.length != that.length)
            return false;
        if (this.receivedType != that.receivedType)
            return false;
        if (this.returnCode != that.returnCode)
            return false;
        if (this.statusReceived != that.statusReceived)
            return false;
        if (this.liveClientConversationState != that.liveClientConversationState)
            return false;
        if (this.liveServerConversationState != that.liveServerConversationState)
            return false;
        if (this.thinkTime != that.thinkTime)
            return false;
        if (this.confirmStatus != that.confirmStatus)
            return false;
        if (!Arrays.equals(this.liveClientConversationId, that.liveClientConversationId))
            return false;
        if (!Arrays.equals(this.liveServerConversationId, that.liveServerConversationId))
            return false;
        if (this.destinationName != null ? !this.destinationName.equals(that.destinationName) : that.destinationName != null)
            return false;
        if (this.messageId != null ? !this.messageId.equals(that.messageId) : that.messageId != null)
            return false;
        if (!Arrays.equals(this.payload, that.payload))
            return false;

        return true;
    }

    /**
     * Uses only fields that equals also compares, so equal messages hash alike; vseSessionKey, the
     * conversation states, confirmStatus and liveServerConversationId are compared but not hashed.
     * Every hashed field has a setter, so changing one after the message is stored in a hash-based
     * set or used as a map key leaves it filed under the old hash.
     */
    @Override
    public int hashCode() {
        // Uses the common 31-multiplier fold: each step multiplies the running result by 31 and
        // adds the next field's hash, starting from the client conversation id's content hash, or
        // 0 when it is null.
        int result = this.liveClientConversationId != null ? Arrays.hashCode(this.liveClientConversationId) : 0;
        result = 31 * result + (this.payload != null ? Arrays.hashCode(this.payload) : 0);
        result = 31 * result + this.receivedType;
        result = 31 * result + this.returnCode;
        result = 31 * result + this.length;
        result = 31 * result + this.controlInformationReceived;
        result = 31 * result + this.statusReceived;
        result = 31 * result + (this.destinationName != null ? this.destinationName.hashCode() : 0);
        result = 31 * result + (this.isRequest ? 1 : 0);
        result = 31 * result + (this.messageId != null ? this.messageId.hashCode() : 0);
        // Folds the long into an int by XORing its high 32 bits into its low 32 bits; for a
        // thinkTime of 0x100000005, the high half 1 XOR the low half 5 gives 4.
        result = 31 * result + (int) (this.thinkTime ^ this.thinkTime >>> 32);
        return result;
    }
}
