// Stand-in for IBM CPI-C for Java (COM.ibm.eNetwork.cpic), which no package registry serves: only the members the code calls.
package COM.ibm.eNetwork.cpic;

public class CPICControlInformationReceived extends CPICValue {

    public static final int CM_NO_CTL_INFO_RECEIVED = 0;
    public static final int CM_REQ_TO_SEND_RECEIVED = 1;

    public CPICControlInformationReceived(int value) {
        super(value);
    }
}
