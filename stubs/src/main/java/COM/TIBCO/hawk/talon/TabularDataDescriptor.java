// Stand-in for the TIBCO Hawk console API, which no package registry serves: only the members the code calls.
package COM.TIBCO.hawk.talon;

public class TabularDataDescriptor extends DataDescriptor {

    private final String[] indexNames;

    public TabularDataDescriptor(String name, String description, String[] indexNames) {
        super(name, TabularData.class.getName(), description);
        this.indexNames = indexNames;
    }

    public boolean isOpenData() {
        return true;
    }
}
