// Stand-in for the TIBCO Hawk console API, which no package registry serves: only the members the code calls.
package COM.TIBCO.hawk.console.hawkeye;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Hears from no agent: no Hawk domain can be reached through this stand-in. */
public class AgentMonitor {

    private final TIBHawkConsole console;
    private final List<AgentMonitorListener> listeners = new CopyOnWriteArrayList<AgentMonitorListener>();
    private final List<ErrorExceptionListener> errorListeners = new CopyOnWriteArrayList<ErrorExceptionListener>();

    AgentMonitor(TIBHawkConsole console) {
        this.console = console;
    }

    public void initialize() {
        ErrorExceptionEvent event = new ErrorExceptionEvent(new ConsoleError(console.unreachable()));
        for (ErrorExceptionListener l : errorListeners) {
            l.onErrorExceptionEvent(event);
        }
        throw new IllegalStateException(console.unreachable());
    }

    public void shutdown() {
        listeners.clear();
        errorListeners.clear();
    }

    public void addAgentMonitorListener(AgentMonitorListener listener) {
        listeners.add(listener);
    }

    public void removeAgentMonitorListener(AgentMonitorListener listener) {
        listeners.remove(listener);
    }

    public void addErrorExceptionListener(ErrorExceptionListener listener) {
        errorListeners.add(listener);
    }

    public void removeErrorExceptionListener(ErrorExceptionListener listener) {
        errorListeners.remove(listener);
    }
}
