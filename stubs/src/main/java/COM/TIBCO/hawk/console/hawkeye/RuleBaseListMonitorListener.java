// Stand-in for the TIBCO Hawk console API, which no package registry serves: only the members the code calls.
package COM.TIBCO.hawk.console.hawkeye;

public interface RuleBaseListMonitorListener {

    void onRuleBaseAdded(RuleBaseListMonitorEvent event);

    void onRuleBaseRemoved(RuleBaseListMonitorEvent event);
}
