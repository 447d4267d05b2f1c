// Stand-in for IBM CPI-C for Java (COM.ibm.eNetwork.cpic), which no package registry serves: only the members the code calls.
package COM.ibm.eNetwork.cpic;

public class CPICStatusReceived extends CPICValue {

    public static final int CM_NO_STATUS_RECEIVED = 0;
    public static final int CM_SEND_RECEIVED = 1;
    public static final int CM_CONFIRM_RECEIVED = 2;
    public static final int CM_CONFIRM_SEND_RECEIVED = 3;
    public static final int CM_CONFIRM_DEALLOCATE_RECEIVED = 4;

    public CPICStatusReceived(int value) {
        super(value);
    }
}
