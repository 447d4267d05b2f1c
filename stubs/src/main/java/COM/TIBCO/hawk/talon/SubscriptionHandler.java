// Stand-in for the TIBCO Hawk console API, which no package registry serves: only the members the code calls.
package COM.TIBCO.hawk.talon;

public interface SubscriptionHandler {

    void onData(Subscription subscription, MicroAgentData data);

    void onError(Subscription subscription, MicroAgentException error);

    void onErrorCleared(Subscription subscription);

    void onTermination(Subscription subscription, MicroAgentException error);
}
