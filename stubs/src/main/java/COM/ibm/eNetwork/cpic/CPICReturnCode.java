// Stand-in for IBM CPI-C for Java (COM.ibm.eNetwork.cpic), which no package registry serves: only the members the code calls.
package COM.ibm.eNetwork.cpic;

public class CPICReturnCode extends CPICValue {

    public static final int CM_OK = 0;
    public static final int CM_PRODUCT_SPECIFIC_ERROR = 20;
    public static final int CM_PROGRAM_ERROR_NO_TRUNC = 22;
    public static final int CM_PROGRAM_ERROR_PURGING = 23;
    public static final int CM_PROGRAM_ERROR_TRUNC = 24;

    public CPICReturnCode(int value) {
        super(value);
    }
}
