// Stand-in for IBM CPI-C for Java (COM.ibm.eNetwork.cpic), which no package registry serves: only the members the code calls.
package COM.ibm.eNetwork.cpic;

public class CPICConversationState extends CPICValue {

    public static final int CM_INITIALIZE_STATE = 2;
    public static final int CM_SEND_STATE = 3;
    public static final int CM_RECEIVE_STATE = 4;
    public static final int CM_SEND_PENDING_STATE = 5;
    public static final int CM_CONFIRM_STATE = 6;
    public static final int CM_CONFIRM_SEND_STATE = 7;
    public static final int CM_CONFIRM_DEALLOCATE_STATE = 8;
    public static final int CM_DEFER_RECEIVE_STATE = 9;
    public static final int CM_DEFER_DEALLOCATE_STATE = 10;
    public static final int CM_SYNC_POINT_STATE = 11;
    public static final int CM_SYNC_POINT_SEND_STATE = 12;
    public static final int CM_SYNC_POINT_DEALLOCATE_STATE = 13;
    public static final int CM_INITIALIZE_INCOMING_STATE = 14;
    public static final int CM_SEND_ONLY_STATE = 15;
    public static final int CM_RECEIVE_ONLY_STATE = 16;
    public static final int CM_SEND_RECEIVE_STATE = 17;
    public static final int CM_PREPARED_STATE = 18;

    public CPICConversationState(int value) {
        super(value);
    }
}
