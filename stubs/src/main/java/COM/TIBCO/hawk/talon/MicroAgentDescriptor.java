// Stand-in for the TIBCO Hawk console API, which no package registry serves: only the members the code calls.
package COM.TIBCO.hawk.talon;

public class MicroAgentDescriptor {

    private final String name;
    private final MethodDescriptor[] methods;

    public MicroAgentDescriptor(String name, MethodDescriptor[] methods) {
        this.name = name;
        this.methods = methods;
    }

    public String getName() {
        return name;
    }

    public MethodDescriptor[] getMethodDescriptors() {
        return methods.clone();
    }

    public String toFormattedString() {
        StringBuilder sb = new StringBuilder(name);
        for (MethodDescriptor m : methods) {
            sb.append("\n  ").append(m.getName());
        }
        return sb.toString();
    }

    public String toString() {
        return name;
    }
}
