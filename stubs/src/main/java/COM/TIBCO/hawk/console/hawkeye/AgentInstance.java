// Stand-in for the TIBCO Hawk console API, which no package registry serves: only the members the code calls.
package COM.TIBCO.hawk.console.hawkeye;

import COM.TIBCO.hawk.talon.MicroAgentID;

public class AgentInstance {

    private final AgentID agentID;
    private final MicroAgentID[] statusMicroAgents;

    public AgentInstance(AgentID agentID, MicroAgentID[] statusMicroAgents) {
        this.agentID = agentID;
        this.statusMicroAgents = statusMicroAgents;
    }

    public AgentID getAgentID() {
        return agentID;
    }

    public MicroAgentID[] getStatusMicroAgents() {
        return statusMicroAgents.clone();
    }
}
