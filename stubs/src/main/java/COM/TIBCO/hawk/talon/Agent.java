// Stand-in for the TIBCO Hawk console API, which no package registry serves: only the members the code calls.
package COM.TIBCO.hawk.talon;

/** Where a Hawk agent runs. */
public class Agent {

    private final String name;
    private final String dns;
    private final String hawkDomain;

    public Agent(String name, String dns, String hawkDomain) {
        this.name = name;
        this.dns = dns;
        this.hawkDomain = hawkDomain;
    }

    public String getName() {
        return name;
    }

    public String getDns() {
        return dns;
    }

    public String getHawkDomain() {
        return hawkDomain;
    }

    public String toString() {
        return name + "@" + dns + " (" + hawkDomain + ")";
    }
}
