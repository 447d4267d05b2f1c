// Stand-in for the TIBCO Hawk console API, which no package registry serves: only the members the code calls.
package COM.TIBCO.hawk.talon;

public class MethodSubscription extends MethodInvocation {

    public MethodSubscription(String methodName, DataElement[] arguments) {
        super(methodName, arguments);
    }
}
