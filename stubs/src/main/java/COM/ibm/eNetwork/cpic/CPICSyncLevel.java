// Stand-in for IBM CPI-C for Java (COM.ibm.eNetwork.cpic), which no package registry serves: only the members the code calls.
package COM.ibm.eNetwork.cpic;

public class CPICSyncLevel extends CPICValue {

    public static final int CM_NONE = 0;
    public static final int CM_CONFIRM = 1;
    public static final int CM_SYNC_POINT = 2;
    public static final int CM_SYNC_POINT_NO_CONFIRM = 3;

    public CPICSyncLevel() {
        super(CM_NONE);
    }

    public CPICSyncLevel(int value) {
        super(value);
    }
}
