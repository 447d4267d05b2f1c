// Stand-in for the TIBCO Hawk console API, which no package registry serves: only the members the code calls.
package COM.TIBCO.hawk.console.hawkeye;

public class RuleBaseListMonitorEvent {

    private final AgentInstance agentInstance;
    private final RuleBaseStatus ruleBaseStatus;

    public RuleBaseListMonitorEvent(AgentInstance agentInstance, RuleBaseStatus ruleBaseStatus) {
        this.agentInstance = agentInstance;
        this.ruleBaseStatus = ruleBaseStatus;
    }

    public AgentInstance getAgentInstance() {
        return agentInstance;
    }

    public RuleBaseStatus getRuleBaseStatus() {
        return ruleBaseStatus;
    }
}
