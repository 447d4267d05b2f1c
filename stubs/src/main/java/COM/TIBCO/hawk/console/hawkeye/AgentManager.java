// Stand-in for the TIBCO Hawk console API, which no package registry serves: only the members the code calls.
package COM.TIBCO.hawk.console.hawkeye;

import COM.TIBCO.hawk.talon.MethodInvocation;
import COM.TIBCO.hawk.talon.MethodSubscription;
import COM.TIBCO.hawk.talon.MicroAgentData;
import COM.TIBCO.hawk.talon.MicroAgentDescriptor;
import COM.TIBCO.hawk.talon.MicroAgentException;
import COM.TIBCO.hawk.talon.MicroAgentID;
import COM.TIBCO.hawk.talon.Subscription;
import COM.TIBCO.hawk.talon.SubscriptionHandler;

/** Knows no agent: no Hawk domain can be reached through this stand-in. */
public class AgentManager {

    private final TIBHawkConsole console;

    AgentManager(TIBHawkConsole console) {
        this.console = console;
    }

    public void initialize() {
        throw new IllegalStateException(console.unreachable());
    }

    public void shutdown() {
    }

    public MicroAgentID[] getMicroAgentIDs(String name) throws MicroAgentException {
        throw new MicroAgentException(console.unreachable());
    }

    public MicroAgentDescriptor describe(MicroAgentID id) throws MicroAgentException {
        throw new MicroAgentException(console.unreachable());
    }

    public MicroAgentData invoke(MicroAgentID id, MethodInvocation invocation) throws MicroAgentException {
        throw new MicroAgentException(console.unreachable());
    }

    public Subscription subscribe(MicroAgentID id, MethodSubscription subscription, SubscriptionHandler handler, Object closure) throws MicroAgentException {
        throw new MicroAgentException(console.unreachable());
    }
}
