// Stand-in for the TIBCO Hawk console API, which no package registry serves: only the members the code calls.
package COM.TIBCO.hawk.console.hawkeye;

import java.util.Hashtable;

public class TIBHawkConsole {

    private final String hawkDomain;
    private final String transport;
    private final AgentManager agentManager = new AgentManager(this);
    private final AgentMonitor agentMonitor = new AgentMonitor(this);

    public TIBHawkConsole(String hawkDomain, String rvService, String rvNetwork, String rvDaemon) {
        this.hawkDomain = hawkDomain;
        this.transport = rvService + ";" + rvNetwork + ";" + rvDaemon;
    }

    public TIBHawkConsole(String hawkDomain, String serviceURL) {
        this.hawkDomain = hawkDomain;
        this.transport = serviceURL;
    }

    public TIBHawkConsole(String hawkDomain, String serviceURL, String user, String password, Hashtable<?, ?> properties) {
        this(hawkDomain, serviceURL);
    }

    String unreachable() {
        return "Hawk domain " + hawkDomain + " cannot be reached over " + transport + ": the TIBCO Hawk console library is not present";
    }

    public AgentManager getAgentManager() {
        return agentManager;
    }

    public AgentMonitor getAgentMonitor() {
        return agentMonitor;
    }
}
