// Stand-in for the TIBCO Hawk console API, which no package registry serves: only the members the code calls.
package COM.TIBCO.hawk.talon;

public class MicroAgentException extends Exception {

    public MicroAgentException(String message) {
        super(message);
    }
}
