// Stand-in for the webMethods Broker Java client (COM.activesw.api.client), which no package registry serves: only the members the code calls.
package COM.activesw.api.client;

/** A document type definition; definitions only come from a Broker, which cannot be reached here. */
public class BrokerTypeDef {

    private final String typeName;

    protected BrokerTypeDef(String typeName) {
        this.typeName = typeName;
    }

    public String getTypeName() throws BrokerException {
        return typeName;
    }

    public String[] getFieldNames(String fieldName) throws BrokerException {
        return new String[0];
    }

    public short getFieldType(String fieldName) throws BrokerException {
        if (fieldName == null) {
            return BrokerEvent.EVENT;
        }
        throw new BrokerException("No field " + fieldName + " in " + typeName);
    }

    public BrokerTypeDef getFieldDef(String fieldName) throws BrokerException {
        throw new BrokerException("No field " + fieldName + " in " + typeName);
    }

    public String toString() {
        return typeName;
    }
}
