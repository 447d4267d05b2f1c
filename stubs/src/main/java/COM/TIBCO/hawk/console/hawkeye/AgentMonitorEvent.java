// Stand-in for the TIBCO Hawk console API, which no package registry serves: only the members the code calls.
package COM.TIBCO.hawk.console.hawkeye;

public class AgentMonitorEvent {

    private final AgentInstance agentInstance;

    public AgentMonitorEvent(AgentInstance agentInstance) {
        this.agentInstance = agentInstance;
    }

    public AgentInstance getAgentInstance() {
        return agentInstance;
    }
}
