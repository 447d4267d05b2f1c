// Stand-in for the TIBCO Hawk console API, which no package registry serves: only the members the code calls.
package COM.TIBCO.hawk.talon;

public class DataDescriptor {

    private final String name;
    private final String type;
    private final String description;

    public DataDescriptor(String name, String type, String description) {
        this.name = name;
        this.type = type;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public boolean isOpenData() {
        return false;
    }

    public String toString() {
        return name;
    }
}
