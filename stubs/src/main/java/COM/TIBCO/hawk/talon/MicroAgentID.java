// Stand-in for the TIBCO Hawk console API, which no package registry serves: only the members the code calls.
package COM.TIBCO.hawk.talon;

public class MicroAgentID {

    private final String name;
    private final Agent agent;

    public MicroAgentID(String name, Agent agent) {
        this.name = name;
        this.agent = agent;
    }

    public String getName() {
        return name;
    }

    public Agent getAgent() {
        return agent;
    }

    public String toString() {
        return name;
    }
}
