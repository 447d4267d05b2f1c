// Stand-in for IBM CPI-C for Java (COM.ibm.eNetwork.cpic), which no package registry serves: only the members the code calls.
package COM.ibm.eNetwork.cpic;

public class CPICLength extends CPICValue {

    public CPICLength(int value) {
        super(value);
    }
}
