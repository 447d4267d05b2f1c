// Stand-in for the TIBCO Hawk console API, which no package registry serves: only the members the code calls.
package COM.TIBCO.hawk.talon;

public class CompositeData {

    private final DataElement[] elements;

    public CompositeData(DataElement[] elements) {
        this.elements = elements;
    }

    public DataElement[] getDataElements() {
        return elements.clone();
    }
}
