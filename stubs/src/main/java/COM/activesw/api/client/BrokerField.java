// Stand-in for the webMethods Broker Java client (COM.activesw.api.client), which no package registry serves: only the members the code calls.
package COM.activesw.api.client;

/** A field type code and its value; for a sequence, the type of its elements and the array. */
public class BrokerField {

    public short type;
    public Object value;

    public BrokerField(short type, Object value) {
        this.type = type;
        this.value = value;
    }
}
