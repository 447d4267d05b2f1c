// Stand-in for IBM CPI-C for Java (COM.ibm.eNetwork.cpic), which no package registry serves: only the members the code calls.
package COM.ibm.eNetwork.cpic;

/**
 * No APPC/SNA node can be reached through this stand-in: every call answers
 * CM_PRODUCT_SPECIFIC_ERROR in its return code and leaves the other values as they were.
 */
public class CPIC {

    private static void fail(CPICReturnCode returnCode) {
        returnCode.setValue(CPICReturnCode.CM_PRODUCT_SPECIFIC_ERROR);
    }

    public void cmaccp(byte[] conversationId, CPICReturnCode returnCode) {
        fail(returnCode);
    }

    public void cmallc(byte[] conversationId, CPICReturnCode returnCode) {
        fail(returnCode);
    }

    public void cminit(byte[] conversationId, String symbolicDestinationName, CPICReturnCode returnCode) {
        fail(returnCode);
    }

    public void cmcfm(byte[] conversationId, CPICControlInformationReceived controlInfo, CPICReturnCode returnCode) {
        fail(returnCode);
    }

    public void cmcfmd(byte[] conversationId, CPICReturnCode returnCode) {
        fail(returnCode);
    }

    public void cmdeal(byte[] conversationId, CPICReturnCode returnCode) {
        fail(returnCode);
    }

    public void cmecs(byte[] conversationId, CPICConversationState state, CPICReturnCode returnCode) {
        fail(returnCode);
    }

    public void cmect(byte[] conversationId, CPICConversationType type, CPICReturnCode returnCode) {
        fail(returnCode);
    }

    public void cmembs(CPICLength maximumBufferSize, CPICReturnCode returnCode) {
        fail(returnCode);
    }

    public void cmesl(byte[] conversationId, CPICSyncLevel syncLevel, CPICReturnCode returnCode) {
        fail(returnCode);
    }

    public void cmflus(byte[] conversationId, CPICReturnCode returnCode) {
        fail(returnCode);
    }

    public void cmrcv(byte[] conversationId, byte[] buffer, CPICLength requestedLength, CPICDataReceivedType dataReceived,
                      CPICLength receivedLength, CPICStatusReceived statusReceived,
                      CPICControlInformationReceived controlInfo, CPICReturnCode returnCode) {
        fail(returnCode);
    }

    public void cmrts(byte[] conversationId, CPICReturnCode returnCode) {
        fail(returnCode);
    }

    public void cmsdt(byte[] conversationId, CPICDeallocateType deallocateType, CPICReturnCode returnCode) {
        fail(returnCode);
    }

    public void cmsend(byte[] conversationId, byte[] buffer, CPICLength sendLength,
                       CPICControlInformationReceived controlInfo, CPICReturnCode returnCode) {
        fail(returnCode);
    }

    public void cmserr(byte[] conversationId, CPICControlInformationReceived controlInfo, CPICReturnCode returnCode) {
        fail(returnCode);
    }

    public void cmssl(byte[] conversationId, CPICSyncLevel syncLevel, CPICReturnCode returnCode) {
        fail(returnCode);
    }

    public void cmtrts(byte[] conversationId, CPICControlInformationReceived controlInfo, CPICReturnCode returnCode) {
        fail(returnCode);
    }
}
