// Stand-in for the TIBCO Hawk console API, which no package registry serves: only the members the code calls.
package COM.TIBCO.hawk.talon;

public class CompositeDataDescriptor extends DataDescriptor {

    private final DataDescriptor[] elementDescriptors;

    public CompositeDataDescriptor(String name, String description, DataDescriptor[] elementDescriptors) {
        super(name, CompositeData.class.getName(), description);
        this.elementDescriptors = elementDescriptors;
    }

    public boolean isOpenData() {
        return true;
    }
}
