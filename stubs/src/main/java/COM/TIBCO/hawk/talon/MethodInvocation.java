// Stand-in for the TIBCO Hawk console API, which no package registry serves: only the members the code calls.
package COM.TIBCO.hawk.talon;

public class MethodInvocation {

    private final String methodName;
    private final DataElement[] arguments;

    public MethodInvocation(String methodName, DataElement[] arguments) {
        this.methodName = methodName;
        this.arguments = arguments;
    }

    public String getMethodName() {
        return methodName;
    }

    public DataElement[] getArguments() {
        return arguments;
    }
}
