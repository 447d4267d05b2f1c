// Stand-in for the webMethods Broker Java client (COM.activesw.api.client), which no package registry serves: only the members the code calls.
package COM.activesw.api.client;

/** One element of a struct sequence, as getSequenceField returns it. */
public class NativeStruct {

    final BrokerEvent event;

    NativeStruct(BrokerEvent event) {
        this.event = event;
    }
}
