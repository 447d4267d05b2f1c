// Stand-in for the TIBCO Hawk console API, which no package registry serves: only the members the code calls.
package COM.TIBCO.hawk.talon;

public class MethodDescriptor {

    private final String name;
    private final String description;
    private final boolean async;
    private final DataDescriptor[] arguments;
    private final DataDescriptor returns;

    public MethodDescriptor(String name, String description, boolean async, DataDescriptor[] arguments, DataDescriptor returns) {
        this.name = name;
        this.description = description;
        this.async = async;
        this.arguments = arguments;
        this.returns = returns;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean isAsync() {
        return async;
    }

    public DataDescriptor[] getArgumentDescriptors() {
        return arguments.clone();
    }

    public DataDescriptor getReturnDescriptor() {
        return returns;
    }

    public String toString() {
        return name;
    }
}
