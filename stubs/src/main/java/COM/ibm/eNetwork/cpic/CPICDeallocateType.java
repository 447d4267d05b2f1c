// Stand-in for IBM CPI-C for Java (COM.ibm.eNetwork.cpic), which no package registry serves: only the members the code calls.
package COM.ibm.eNetwork.cpic;

public class CPICDeallocateType extends CPICValue {

    public static final int CM_DEALLOCATE_FLUSH = 1;

    public CPICDeallocateType(int value) {
        super(value);
    }
}
