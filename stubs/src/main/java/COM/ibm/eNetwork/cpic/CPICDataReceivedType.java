// Stand-in for IBM CPI-C for Java (COM.ibm.eNetwork.cpic), which no package registry serves: only the members the code calls.
package COM.ibm.eNetwork.cpic;

public class CPICDataReceivedType extends CPICValue {

    public static final int CM_NO_DATA_RECEIVED = 0;
    public static final int CM_INCOMPLETE_DATA_RECEIVED = 3;

    public CPICDataReceivedType(int value) {
        super(value);
    }
}
