/*
 * Wraps one shared CPIC instance in static helpers for an APPC agent. Factories build the mutable
 * CPIC parameter holders that each verb fills in. The send, receive, confirm, request-to-send and
 * deallocate helpers pass those holders to a CPIC call and fold the resulting return code, status
 * and control information into a CPICMessage. The message, error and confirm send helpers,
 * extractConversationState and updateVseSessionKey synchronize on the class, while receive does
 * not. The maximum buffer size is queried lazily and cached in static fields, and a static map
 * gives each conversation id a stable session key. Predicates read codes from a CPICMessage or a
 * state value to decide whether to confirm, flush, request to send or treat the conversation as
 * over.
 */
package com.obvelor.lisa.vse.stateful.protocol.appc.agent;

import COM.ibm.eNetwork.cpic.CPIC;
import COM.ibm.eNetwork.cpic.CPICControlInformationReceived;
import COM.ibm.eNetwork.cpic.CPICConversationState;
import COM.ibm.eNetwork.cpic.CPICConversationType;
import COM.ibm.eNetwork.cpic.CPICDataReceivedType;
import COM.ibm.eNetwork.cpic.CPICDeallocateType;
import COM.ibm.eNetwork.cpic.CPICLength;
import COM.ibm.eNetwork.cpic.CPICReturnCode;
import COM.ibm.eNetwork.cpic.CPICStatusReceived;
import COM.ibm.eNetwork.cpic.CPICSyncLevel;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.util.BinaryUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CPICUtil {

    @NonNls
    public static final String	copyrightNotice	= "Copyright 2013 Example Corp.  All rights reserved";

    private static final Logger	log = LoggerFactory.getLogger(CPICUtil.class);

    /**
     * Set after the first buffer-size query whether or not that query succeeded, so later callers
     * reuse maximumBufferSize instead of calling cmembs again.
     */
    private static final AtomicBoolean maxInitialized = new AtomicBoolean(false);

    //cpic object should be a singleton
    private static final CPIC	cpic  = new CPIC();

    /**
     * Shared deallocate-type value that deallocateFlush passes to cmsdt; the same instance is
     * reused for every conversation.
     */
    private static final CPICDeallocateType CPIC_DEALLOCATE_FLUSH = new CPICDeallocateType(CPICDeallocateType.CM_DEALLOCATE_FLUSH);

    /**
     * Fallback of 65536 bytes, kept when cmembs does not return CM_OK and otherwise replaced by
     * the size cmembs reports.
     */
    private static int maximumBufferSize = 65536;

    /**
     * Maps a conversation id in hex form to its session key; it is read and written only inside
     * the synchronized updateVseSessionKey.
     */
    private static Map<String, String> vseSessionKeys = new HashMap<String, String>();

    /**
     * Returns a fresh holder that starts at CM_OK; CPIC calls write their result into it, so each
     * operation makes its own holder.
     */
    public static CPICReturnCode createReturnCodeOK() {
        return new CPICReturnCode(CPICReturnCode.CM_OK);
    }

    public static CPICLength createZeroCPICLength() {
        return new CPICLength(0);
    }

    /**
     * Triggers the buffer-size query if it has not run yet, then wraps the cached size; receive
     * uses this as the most bytes cmrcv may return.
     */
    public static CPICLength createMaxBufferCPICLength() {
        if (!maxInitialized.get()) {
            initializeMaxBufferSize();
        }
        return new CPICLength(maximumBufferSize);
    }

    /**
     * Asks CPIC for the maximum buffer size through cmembs, which writes into the zero-length
     * holder. Only a CM_OK result replaces the 65536 default, and the initialized flag is set
     * either way.
     */
    private static void initializeMaxBufferSize() {
        CPICReturnCode returnCode = CPICUtil.createReturnCodeOK();
        CPICLength cpicLength = CPICUtil.createZeroCPICLength();
        CPICUtil.cpic.cmembs(cpicLength, returnCode);
        if (returnCode.intValue() == CPICReturnCode.CM_OK) {
            maximumBufferSize = cpicLength.intValue();
        }
        maxInitialized.set(true);
    }

    /**
     * Same lazy query as createMaxBufferCPICLength, but returns the plain int used to size receive
     * buffers.
     */
    public static int getMaximumBufferSize() {
        if (!maxInitialized.get()) {
            initializeMaxBufferSize();
        }
        return maximumBufferSize;
    }

    public static CPICDataReceivedType createCPICDataReceivedType() {
        return new CPICDataReceivedType(CPICDataReceivedType.CM_NO_DATA_RECEIVED);
    }

    public static CPICDataReceivedType createCPICDataReceivedType_INCOMPLETE() {
        return new CPICDataReceivedType(CPICDataReceivedType.CM_INCOMPLETE_DATA_RECEIVED);
    }

    public static CPICStatusReceived createCPICStatusReceived() {
        return new CPICStatusReceived(CPICStatusReceived.CM_NO_STATUS_RECEIVED);
    }

    public static CPICStatusReceived createCPICStatusReceived_CM_SEND_RECEIVED() {
        return new CPICStatusReceived(CPICStatusReceived.CM_SEND_RECEIVED);
    }

    /**
     * Starts at 0 as a placeholder; cmecs overwrites it with the real state.
     */
    public static CPICConversationState createCPICConversationState() {
        return new CPICConversationState(0);
    }

    /**
     * Allocates a full-size receive buffer on each call, for example 65536 bytes when the size
     * query failed; receive trims it afterwards.
     */
    public static byte[] createMaxSizeBuffer() {
        return new byte[getMaximumBufferSize()];
    }

    public static CPICControlInformationReceived createCPICControlInfoReceived() {
        return new CPICControlInformationReceived(CPICControlInformationReceived.CM_NO_CTL_INFO_RECEIVED);
    }

    /**
     * Empty eight-byte holder for a conversation id.
     */
    public static byte[] createConversationId() {
        return new byte[8];
    }

    public static CPICConversationType createConversationType() {
        return new CPICConversationType(0);
    }

    public static CPICLength createCPICLength(int length) {
        return new CPICLength(length);
    }

    public static CPICControlInformationReceived createCPICControlInformationReceived() {
        return new CPICControlInformationReceived(CPICControlInformationReceived.CM_NO_CTL_INFO_RECEIVED);
    }

    /**
     * Sends the payload of the message on the conversation identified by conversationId.
     *
     * @param message message whose payload is sent
     * @param conversationId
     * @return status message holding the control information received and the return code
     */
    public static synchronized CPICMessage sendMessageForConversationId(CPICMessage message, byte[] conversationId) {
        // The holders start at CM_OK and CM_NO_CTL_INFO_RECEIVED, so any other value in them was
        // written by cmsend.
        CPICReturnCode returnCode = createReturnCodeOK();
        CPICControlInformationReceived ctrlInfoRcvd = createCPICControlInfoReceived();
        // The length comes from the message rather than from the payload array, so cmsend is told
        // about only the first getLength() bytes.
        CPICLength length = createCPICLength(message.getLength());
        byte[] dataBuffer = message.getPayload();
        cpic.cmsend(conversationId, dataBuffer, length, ctrlInfoRcvd, returnCode);
        log.debug("controlInfoReceived returnCode:ctrlInfoRcvd {}:{}", returnCode.intValue(), ctrlInfoRcvd.intValue());
        // The control information and return code filled in by cmsend become the status message
        // that callers inspect, for example with isRequestToSendReceived or
        // isControlMessageNeeded.
        return CPICMessage.createStatusMessage(ctrlInfoRcvd, returnCode);
    }

    /**
     * Sends a message and then flushes.
     *
     * @param message message whose payload is sent
     * @param conversationId
     * @return the status of the send; the return code of the flush is not reported
     */
    public static synchronized CPICMessage sendMessageAndFlushForConversationId(CPICMessage message, byte[] conversationId) {
        CPICReturnCode returnCode = createReturnCodeOK();
        CPICMessage sendMessageStatus = sendMessageForConversationId(message, conversationId);
        // The flush runs under the same class lock as the send, because synchronized static
        // methods re-enter the lock, so no other synchronized send can run between the two calls.
        cpic.cmflus(conversationId, returnCode);
        return sendMessageStatus;
    }

    /**
     * Sends the payload of the message on the conversation; destinationName is not used.
     *
     * @param destinationName
     * @param message
     * @param conversationId
     * @return status message holding the control information received and the return code
     */
    public static synchronized CPICMessage sendMessageConfirmation(String destinationName, CPICMessage message, byte[] conversationId) {
        CPICReturnCode returnCode = createReturnCodeOK();
        CPICControlInformationReceived ctrlInfoRcvd = createCPICControlInfoReceived();
        CPICLength length = createCPICLength(message.getLength());
        byte[] dataBuffer = message.getPayload();
        cpic.cmsend(conversationId, dataBuffer, length, ctrlInfoRcvd, returnCode);
        return CPICMessage.createStatusMessage(ctrlInfoRcvd, returnCode);
    }

    /**
     * Signals an error to the partner with cmserr and returns the control information and return
     * code cmserr reported, wrapped as a status message.
     */
    public static synchronized CPICMessage sendError(byte[] conversationId) {
        CPICReturnCode returnCode = createReturnCodeOK();
        CPICControlInformationReceived controlInformationReceived = createCPICControlInfoReceived();

        cpic.cmserr(conversationId, controlInformationReceived, returnCode);
        log.debug("controlInfoReceived returnCode:ctrlInfoRcvd {}:{}", returnCode.intValue(), controlInformationReceived.intValue());
        return CPICMessage.createStatusMessage(controlInformationReceived, returnCode);
    }

    /**
     * Receives on the conversation and wraps the result as a request; receiveResponse differs only
     * in building a response.
     */
    public static CPICMessage receiveRequest(byte[] conversationId) {
        boolean isRequest = true;
        return receive(conversationId, isRequest);
    }

    public static CPICMessage receiveResponse(byte[] conversationId) {
        boolean isRequest = false;
        return receive(conversationId, isRequest);
    }

    /**
     * Not synchronized with the send methods, so a blocking receive on one conversation does not
     * hold the class lock while other conversations send or confirm.
     */
    private static CPICMessage receive(byte[] conversationId, boolean isRequest) {
        //params that transfer information to the underlying cpic infrastructure
        CPICLength maxCPICLength = createMaxBufferCPICLength();
        // These receive holders start at no-data, zero-length, no-status and no-control defaults,
        // so any other value in them was reported by cmrcv.
        CPICDataReceivedType receivedType = createCPICDataReceivedType();
        CPICLength receivedLength = createZeroCPICLength();
        CPICStatusReceived statusReceived = createCPICStatusReceived();
        CPICControlInformationReceived controlInfoReceived = createCPICControlInformationReceived();
        CPICReturnCode returnCode = createReturnCodeOK();
        byte[] receiveBuffer = createMaxSizeBuffer();
        // cmrcv fills receiveBuffer with up to maxCPICLength bytes and writes the data type,
        // actual length, status, control information and return code into the holders. All of
        // these are passed on to the message.
        cpic.cmrcv(conversationId, receiveBuffer, maxCPICLength,
            receivedType, receivedLength, statusReceived, controlInfoReceived, returnCode);
        // Replaces the full-size buffer with a copy of only the received bytes, or with null when
        // nothing arrived, so the message payload can be null.
        receiveBuffer = correctReceiveBuffer(receiveBuffer, receivedLength);
        log.debug("Received {} for {} ", receiveBuffer, conversationId);
        // isRequest only chooses the factory; both kinds of message carry the same receive
        // results.
        if (isRequest) {
            return CPICMessage.createRequest(conversationId, receiveBuffer, receivedType, receivedLength, statusReceived,
                controlInfoReceived, returnCode);
        } else {
            return CPICMessage.createResponse(conversationId, receiveBuffer, receivedType, receivedLength, statusReceived,
                controlInfoReceived, returnCode);
        }
    }

    /**
     * Trims the receive buffer to the number of bytes actually received.
     *
     * @param receiveBuffer
     * @param receivedLength
     * @return a copy holding the received bytes, or null if nothing was received
     */
    private static byte[] correctReceiveBuffer(byte[] receiveBuffer, CPICLength receivedLength) {
        // Example: with a 65536-byte buffer and a receivedLength of 120, the result is a new
        // 120-byte array; a length of 0 or less gives null.
        if (receivedLength.intValue() > 0) {
            byte[] correctedReceiveBuffer = Arrays.copyOf(receiveBuffer, receivedLength.intValue());
            if (log.isDebugEnabled()) {
                // The bytes are decoded with the platform default charset for this debug line
                // only; the returned array is unchanged.
                log.debug("received " + new String(correctedReceiveBuffer));
            }
            return correctedReceiveBuffer;
        }
        return null;
    }

    public static CPICControlInformationReceived createControlInformationReceived(int controlInformationReceived) {
        return new CPICControlInformationReceived(controlInformationReceived);
    }

    /**
     * Sets the deallocate type to flush with cmsdt, then deallocates with cmdeal, which runs only
     * if cmsdt returned CM_OK. It logs the code and returns false when either call fails, and
     * returns true when both succeed.
     */
    public static boolean deallocateFlush(byte[] conversationId) {
        boolean deallocateSuccess = true;
        CPICReturnCode cpicReturn = CPICUtil.createReturnCodeOK();
        CPICUtil.cpic.cmsdt(conversationId, CPIC_DEALLOCATE_FLUSH, cpicReturn);
        if (cpicReturn.intValue() != CPICReturnCode.CM_OK) {
            log.error("Deallocate error " + cpicReturn.intValue());
            deallocateSuccess = false;
        } else {
            // The same return-code holder is reused, so cmdeal overwrites the CM_OK left by cmsdt
            // before it is checked again.
            CPICUtil.cpic.cmdeal(conversationId, cpicReturn);
            if (cpicReturn.intValue() != CPICReturnCode.CM_OK) {
                log.error("Deallocate error " + cpicReturn.intValue());
                deallocateSuccess = false;
            }
        }
        return deallocateSuccess;
    }

    /**
     * Check the return code for conversation ended.
     */
    public static boolean conversationEnded(CPICMessage message) {
        // Treats return codes 18, 53 and 26 as the end; this set differs from isConversationOver,
        // which checks 1, 18 and 26.
        return message.getReturnCode() == 18 ||
            message.getReturnCode() == 53 ||
            message.getReturnCode() == 26;
    }

    /**
     * Queries both the conversation state and the conversation type, but only the state name is
     * logged.
     */
    public static void printConversationState(byte[] conversationId) {
        CPICConversationState convState = CPICUtil.createCPICConversationState();
        CPICReturnCode returnCode = CPICUtil.createReturnCodeOK();
        CPICConversationType convType = CPICUtil.createConversationType();
        CPICUtil.cpic.cmecs(conversationId, convState, returnCode);
        CPICUtil.cpic.cmect(conversationId, convType, returnCode);
        log.debug("convState : " +  getConversationState(convState.intValue()));
    }

    /**
     * Returns the state that cmecs reports. When cmecs fails, the error is logged and the holder's
     * value, which starts at 0, is returned anyway.
     */
    public static synchronized int extractConversationState(byte[] conversationId) {
        CPICConversationState convState = CPICUtil.createCPICConversationState();
        CPICReturnCode returnCode = CPICUtil.createReturnCodeOK();
        cpic.cmecs(conversationId, convState, returnCode);

        if (returnCode.intValue() != CPICReturnCode.CM_OK) {
            log.error("Error in getting conversation state for conversationId {}", conversationId);
        }
        return convState.intValue();
    }

    public static boolean isSendPending(int conversationState) {
        return conversationState == CPICConversationState.CM_SEND_PENDING_STATE;
    }

    /**
     * Matches only the send-pending and confirm states; isPartnerProgramReceiving builds on it.
     */
    public static boolean isSendPendingOrConfirmState(int conversationState) {
        return conversationState == CPICConversationState.CM_SEND_PENDING_STATE ||
            conversationState == CPICConversationState.CM_CONFIRM_STATE;
    }

    /**
     * Reads the live state under the class lock through extractConversationState, then tests it
     * for send-pending.
     */
    public static boolean isSendPendingState(byte[] conversationId) {
        return isSendPending(extractConversationState(conversationId));
    }


    /**
     * True only for the send and send-pending states. It pairs send-pending with send, whereas
     * isSendPendingOrConfirmState pairs it with confirm.
     */
    public static boolean needsFlush(int conversationState) {
        if (log.isDebugEnabled()) {
            log.debug("needsFlush conversation state=" + getConversationState(conversationState));
        }
        return conversationState == CPICConversationState.CM_SEND_PENDING_STATE ||
        conversationState == CPICConversationState.CM_SEND_STATE;
    }

    /**
     * Maps a CPIC conversation-state constant to its constant name for logging; an unknown value
     * falls through to its decimal text, so 99 becomes "99".
     */
    public static String getConversationState(int conversationState) {
        switch (conversationState) {
            case CPICConversationState.CM_INITIALIZE_STATE:
                return "CM_INITIALIZE_STATE";
            case CPICConversationState.CM_SEND_STATE:
                return "CM_SEND_STATE";
            case CPICConversationState.CM_RECEIVE_STATE:
                return "CM_RECEIVE_STATE";
            case CPICConversationState.CM_SEND_PENDING_STATE:
                return "CM_SEND_PENDING_STATE";
            case CPICConversationState.CM_CONFIRM_STATE:
                return "CM_CONFIRM_STATE";
            case CPICConversationState.CM_CONFIRM_SEND_STATE:
                return "CM_CONFIRM_SEND_STATE";
            case CPICConversationState.CM_CONFIRM_DEALLOCATE_STATE:
                return "CM_CONFIRM_DEALLOCATE_STATE";
            case CPICConversationState.CM_DEFER_RECEIVE_STATE:
                return "CM_DEFER_RECEIVE_STATE";
            case CPICConversationState.CM_DEFER_DEALLOCATE_STATE:
                return "CM_DEFER_DEALLOCATE_STATE";
            case CPICConversationState.CM_SYNC_POINT_STATE:
                return "CM_SYNC_POINT_STATE";
            case CPICConversationState.CM_SYNC_POINT_SEND_STATE:
                return "CM_SYNC_POINT_SEND_STATE";
            case CPICConversationState.CM_SYNC_POINT_DEALLOCATE_STATE:
                return "CM_SYNC_POINT_DEALLOCATE_STATE";
            case CPICConversationState.CM_INITIALIZE_INCOMING_STATE:
                return "CM_INITIALIZE_INCOMING_STATE";
            case CPICConversationState.CM_SEND_ONLY_STATE:
                return "CM_SEND_ONLY_STATE";
            case CPICConversationState.CM_RECEIVE_ONLY_STATE:
                return "CM_RECEIVE_ONLY_STATE";
            case CPICConversationState.CM_SEND_RECEIVE_STATE:
                return "CM_SEND_RECEIVE_STATE";
            case CPICConversationState.CM_PREPARED_STATE:
                return "CM_PREPARED_STATE";
            default:
                return String.valueOf(conversationState);
        }
    }

    /**
     * True only for the three program-error return codes (truncated, not truncated and purging);
     * every other code, CM_OK included, gives false.
     */
    public static boolean isErrorReturnCode(int returnCode)  {
        if (returnCode == CPICReturnCode.CM_PROGRAM_ERROR_TRUNC ||
            returnCode == CPICReturnCode.CM_PROGRAM_ERROR_NO_TRUNC ||
            returnCode == CPICReturnCode.CM_PROGRAM_ERROR_PURGING) {
            return true;
        }
        return false;
    }

    /**
     * Treats return codes 1, 18 and 26 as the conversation being over.
     */
    public static boolean isConversationOver(int cpicReturnCode) {
        return cpicReturnCode == 1 ||
        cpicReturnCode == 18 ||
        cpicReturnCode == 26;
    }

    /**
     * Sends a confirmation request with cmcfm; the partner's control information and the return
     * code come back as a status message.
     */
    public static synchronized CPICMessage sendConfirm(byte[] conversationId) {
        CPICReturnCode returnCode = createReturnCodeOK();
        CPICControlInformationReceived controlInformationReceived = createCPICControlInfoReceived();
        cpic.cmcfm(conversationId, controlInformationReceived, returnCode);
        log.debug("return values after cmcfm:= returnCode:ctrlInfoRcvd {}:{}", returnCode.intValue(), controlInformationReceived.intValue());
        return CPICMessage.createStatusMessage(controlInformationReceived, returnCode);
    }

    /**
     * Replies confirmed with cmcfmd. That call reports no control information, so the status
     * carries a fresh CM_NO_CTL_INFO_RECEIVED holder.
     */
    public static synchronized CPICMessage sendConfirmed(byte[] conversationId) {
        CPICReturnCode returnCode = createReturnCodeOK();
        cpic.cmcfmd(conversationId, returnCode);
        log.debug("return values after cmcfm:= returnCode: {}", returnCode.intValue());
        return CPICMessage.createStatusMessage(createCPICControlInfoReceived(), returnCode);
    }

    /**
     * Starts from CM_NONE and lets cmesl overwrite it with the conversation's sync level.
     */
    public static CPICSyncLevel extractSynLevel(byte[] conversationId) {
        CPICSyncLevel syncLevel = createDefaultSyncLevel();
        CPICReturnCode returnCode = createReturnCodeOK();
        cpic.cmesl(conversationId, syncLevel, returnCode);
        return syncLevel;
    }

    private static CPICSyncLevel createDefaultSyncLevel() {
        return new CPICSyncLevel(CPICSyncLevel.CM_NONE);
    }


    /**
     * Both CM_CONFIRM and CM_SYNC_POINT count as confirm levels; CM_SYNC_POINT_NO_CONFIRM and
     * CM_NONE do not.
     */
    public static boolean isSyncLevelConfirm(byte[] conversationId) {
        int syncLevel = extractSynLevel(conversationId).intValue();
        return syncLevel == CPICSyncLevel.CM_CONFIRM || syncLevel == CPICSyncLevel.CM_SYNC_POINT;
    }

    /**
     * Unknown levels are reported as "CM_NONE", the same text as a real CM_NONE.
     */
    public static String getSyncLevel(byte[] conversationId) {
        int syncLevel = extractSynLevel(conversationId).intValue();
        switch (syncLevel) {
                case CPICSyncLevel.CM_NONE:
                    return "CM_NONE";
                case CPICSyncLevel.CM_CONFIRM:
                    return "CM_CONFIRM";
                case CPICSyncLevel.CM_SYNC_POINT:
                    return "CM_SYNC_POINT";
                case CPICSyncLevel.CM_SYNC_POINT_NO_CONFIRM:
                    return "CM_SYNC_POINT_NO_CONFIRM";
            default:
                    return "CM_NONE";
        }
    }

    /**
     * Sets the sync level to CM_CONFIRM with cmssl and returns the raw return code for the caller
     * to compare with CM_OK.
     */
    public static int setSynLevelToConfirm(byte[] conversationId) {
        CPICSyncLevel syncLevel = new CPICSyncLevel(CPICSyncLevel.CM_CONFIRM);
        CPICReturnCode returnCode = createReturnCodeOK();
        cpic.cmssl(conversationId, syncLevel, returnCode);
        return returnCode.intValue();
    }

    /**
     * A confirmation is needed when the receive status is any of the three confirm-received
     * values: plain confirm, confirm-send or confirm-deallocate.
     */
    public static boolean isConfirmNeeded(CPICMessage message) {
        return message.getStatusReceived() == CPICStatusReceived.CM_CONFIRM_DEALLOCATE_RECEIVED ||
            message.getStatusReceived() == CPICStatusReceived.CM_CONFIRM_RECEIVED ||
            message.getStatusReceived() == CPICStatusReceived.CM_CONFIRM_SEND_RECEIVED;
    }

    /**
     * A control message is needed when the receive carried any control information, or when it
     * ended with any return code other than CM_OK.
     */
    public static boolean isControlMessageNeeded(CPICMessage message) {
        return message.getControlInformationReceived() != CPICControlInformationReceived.CM_NO_CTL_INFO_RECEIVED ||
        message.getReturnCode() != CPICReturnCode.CM_OK;
    }

    /**
     * Gives every message on a conversation the same session key. The first call for a
     * conversation id stores a random UUID under the id's hex form, and later calls reuse that
     * key. The method is synchronized because the HashMap is shared across threads.
     */
    public static synchronized void updateVseSessionKey(byte[] conversationId, CPICMessage message) {
        String conversationIdHex = BinaryUtil.toHex(conversationId);
        String sessionKey = vseSessionKeys.get(conversationIdHex);
        if (sessionKey == null) {
            sessionKey =  UUID.randomUUID().toString();
            vseSessionKeys.put(conversationIdHex, sessionKey);
        }
        log.debug("Set session key {}", sessionKey);
        message.setVseSessionKey(sessionKey);
    }

    /**
     * Any return code that is neither CM_OK nor one of the three program-error codes counts as the
     * partner having ended; for example, CM_PROGRAM_ERROR_PURGING gives false.
     */
    public static boolean partnerProgramHasEnded(int returnCode) {
        return !isErrorReturnCode(returnCode) && returnCode != CPICReturnCode.CM_OK;
    }

    /**
     * If the message did not already carry a request-to-send indicator, cmtrts tests for one and
     * writes the answer into the same holder. The second check then reads that possibly updated
     * value, so cmrts is issued whether the indicator came with the message or was found by the
     * test. The two ifs must stay separate for this reason.
     */
    public static void checkAndInvokeRequestToSendMessage(CPICMessage message, byte[] conversationId) {
        CPICControlInformationReceived controlInfoReceived = new CPICControlInformationReceived(message.getControlInformationReceived());
        if (controlInfoReceived.intValue() != CPICControlInformationReceived.CM_REQ_TO_SEND_RECEIVED) {
            cpic.cmtrts(conversationId, controlInfoReceived, createReturnCodeOK());
        }

        if (controlInfoReceived.intValue() == CPICControlInformationReceived.CM_REQ_TO_SEND_RECEIVED) {
            cpic.cmrts(conversationId, createReturnCodeOK());
        }
    }

    public static boolean isRequestToSendReceived(CPICMessage message) {
        return message.getControlInformationReceived() == CPICControlInformationReceived.CM_REQ_TO_SEND_RECEIVED;
    }

    /**
     * Issues cmrts and then cmflus on the same conversation, flushing any buffered data after the
     * request to send.
     */
    public static void executeRequestToSend(byte[] conversationId) {
        CPICReturnCode returnCode = createReturnCodeOK();
        cpic.cmrts(conversationId, returnCode);
        cpic.cmflus(conversationId, returnCode);
    }

    /**
     * Replies with cmcfmd only when the given return code is CM_OK; otherwise it logs a warning
     * and the partner gets no reply.
     */
    public static void handleConfirmation(byte[] conversationId, int returnCode) {
       if (returnCode == CPICReturnCode.CM_OK) {
            log.debug("Sent back confirmed message");
            cpic.cmcfmd(conversationId, createReturnCodeOK());
        } else {
            log.warn("Did not confirm as confirmed message return code was not CM_OK. {}", returnCode);
        }
    }

    /**
     * The partner counts as receiving when this side was handed send control (CM_SEND_RECEIVED),
     * or when the state is send-pending or confirm.
     */
    public static boolean isPartnerProgramReceiving(int statusReceived, int conversationState) {
        return statusReceived == CPICStatusReceived.CM_SEND_RECEIVED || isSendPendingOrConfirmState(conversationState);
    }

}
