// Stand-in for the TIBCO Hawk console API, which no package registry serves: only the members the code calls.
package COM.TIBCO.hawk.console.hawkeye;

public class RuleBaseStatus {

    private final String name;

    public RuleBaseStatus(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
