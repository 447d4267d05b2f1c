// Stand-in for the TIBCO Hawk console API, which no package registry serves: only the members the code calls.
package COM.TIBCO.hawk.talon;

/** A method result: CompositeData, TabularData, a MicroAgentException or null. */
public class MicroAgentData {

    private final Object data;

    public MicroAgentData(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
