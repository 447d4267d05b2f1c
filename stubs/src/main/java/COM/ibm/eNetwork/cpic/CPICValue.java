// Stand-in for IBM CPI-C for Java (COM.ibm.eNetwork.cpic), which no package registry serves: only the members the code calls.
package COM.ibm.eNetwork.cpic;

/** An int that the CPIC calls read and set. */
abstract class CPICValue {

    private int value;

    CPICValue(int value) {
        this.value = value;
    }

    public int intValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public String toString() {
        return String.valueOf(value);
    }
}
