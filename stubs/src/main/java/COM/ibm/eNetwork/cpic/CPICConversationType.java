// Stand-in for IBM CPI-C for Java (COM.ibm.eNetwork.cpic), which no package registry serves: only the members the code calls.
package COM.ibm.eNetwork.cpic;

public class CPICConversationType extends CPICValue {

    public CPICConversationType(int value) {
        super(value);
    }
}
