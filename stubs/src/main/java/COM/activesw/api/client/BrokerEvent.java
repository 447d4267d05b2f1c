// Stand-in for the webMethods Broker Java client (COM.activesw.api.client), which no package registry serves: only the members the code calls.
package COM.activesw.api.client;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An event held in memory: typed fields by name. Type codes: 1 byte, 2 short, 4 int, 8 long,
 * 20 float, 24 double, 33 boolean, 40 date, 50 char, 65 string, 66 unicode string,
 * 129 sequence, 130 struct, 32767 event.
 */
public class BrokerEvent {

    static final short SEQUENCE = 129;
    static final short STRUCT = 130;
    static final short EVENT = 32767;

    private final Map<String, BrokerField> fields = new LinkedHashMap<String, BrokerField>();
    private String typeName;
    private Integer tag;
    private boolean modified;

    public BrokerEvent(BrokerClient client, String typeName) throws BrokerException {
        this.typeName = typeName;
    }

    private void put(String name, short type, Object value) throws BrokerException {
        if (name == null) {
            throw new BrokerException("A field needs a name");
        }
        fields.put(name, new BrokerField(type, value));
        modified = true;
    }

    private BrokerField field(String name) throws BrokerException {
        BrokerField f = fields.get(name);
        if (f == null) {
            throw new BrokerException("No field " + name + " in " + typeName);
        }
        return f;
    }

    public void setByteField(String name, byte value) throws BrokerException {
        put(name, (short) 1, value);
    }

    public void setShortField(String name, short value) throws BrokerException {
        put(name, (short) 2, value);
    }

    public void setIntegerField(String name, int value) throws BrokerException {
        put(name, (short) 4, value);
    }

    public void setLongField(String name, long value) throws BrokerException {
        put(name, (short) 8, value);
    }

    public void setFloatField(String name, float value) throws BrokerException {
        put(name, (short) 20, value);
    }

    public void setDoubleField(String name, double value) throws BrokerException {
        put(name, (short) 24, value);
    }

    public void setBooleanField(String name, boolean value) throws BrokerException {
        put(name, (short) 33, value);
    }

    public void setDateField(String name, BrokerDate value) throws BrokerException {
        put(name, (short) 40, value);
    }

    public void setUCCharField(String name, char value) throws BrokerException {
        put(name, (short) 50, value);
    }

    public void setStringField(String name, String value) throws BrokerException {
        put(name, (short) 65, value);
    }

    public void setUCStringField(String name, String value) throws BrokerException {
        put(name, (short) 66, value);
    }

    public void setByteSeqField(String name, int destOffset, int srcOffset, int n, byte[] values) throws BrokerException {
        put(name, SEQUENCE, new BrokerField((short) 1, values));
    }

    public void setShortSeqField(String name, int destOffset, int srcOffset, int n, short[] values) throws BrokerException {
        put(name, SEQUENCE, new BrokerField((short) 2, values));
    }

    public void setIntegerSeqField(String name, int destOffset, int srcOffset, int n, int[] values) throws BrokerException {
        put(name, SEQUENCE, new BrokerField((short) 4, values));
    }

    public void setLongSeqField(String name, int destOffset, int srcOffset, int n, long[] values) throws BrokerException {
        put(name, SEQUENCE, new BrokerField((short) 8, values));
    }

    public void setFloatSeqField(String name, int destOffset, int srcOffset, int n, float[] values) throws BrokerException {
        put(name, SEQUENCE, new BrokerField((short) 20, values));
    }

    public void setDoubleSeqField(String name, int destOffset, int srcOffset, int n, double[] values) throws BrokerException {
        put(name, SEQUENCE, new BrokerField((short) 24, values));
    }

    public void setBooleanSeqField(String name, int destOffset, int srcOffset, int n, boolean[] values) throws BrokerException {
        put(name, SEQUENCE, new BrokerField((short) 33, values));
    }

    public void setDateSeqField(String name, int destOffset, int srcOffset, int n, BrokerDate[] values) throws BrokerException {
        put(name, SEQUENCE, new BrokerField((short) 40, values));
    }

    public void setUCCharSeqField(String name, int destOffset, int srcOffset, int n, char[] values) throws BrokerException {
        put(name, SEQUENCE, new BrokerField((short) 50, values));
    }

    public void setStringSeqField(String name, int destOffset, int srcOffset, int n, String[] values) throws BrokerException {
        put(name, SEQUENCE, new BrokerField((short) 65, values));
    }

    public void setUCStringSeqField(String name, int destOffset, int srcOffset, int n, String[] values) throws BrokerException {
        put(name, SEQUENCE, new BrokerField((short) 66, values));
    }

    public void setStructFieldFromEvent(String name, BrokerEvent value) throws BrokerException {
        put(name, STRUCT, value);
    }

    public void setEventField(String name, BrokerEvent value) throws BrokerException {
        put(name, EVENT, value);
    }

    public void setStructSeqFieldFromEvents(String name, int destOffset, int srcOffset, int n, BrokerEvent[] values) throws BrokerException {
        put(name, SEQUENCE, new BrokerField(STRUCT, values));
    }

    public void setEventSeqField(String name, int destOffset, int srcOffset, int n, BrokerEvent[] values) throws BrokerException {
        put(name, SEQUENCE, new BrokerField(EVENT, values));
    }

    public String[] getFieldNames(String fieldName) throws BrokerException {
        return fields.keySet().toArray(new String[0]);
    }

    public short getFieldType(String name) throws BrokerException {
        return name == null ? EVENT : field(name).type;
    }

    public BrokerField getField(String name) throws BrokerException {
        BrokerField f = field(name);
        return new BrokerField(f.type, f.value);
    }

    /** The element type and the elements; struct and event elements come as NativeStruct[]. */
    public BrokerField getSequenceField(String name, int offset, int maxN) throws BrokerException {
        BrokerField seq = (BrokerField) field(name).value;
        if (seq.value instanceof BrokerEvent[]) {
            BrokerEvent[] events = (BrokerEvent[]) seq.value;
            NativeStruct[] structs = new NativeStruct[events.length];
            for (int i = 0; i < events.length; i++) {
                structs[i] = new NativeStruct(events[i]);
            }
            return new BrokerField(seq.type, structs);
        }
        return new BrokerField(seq.type, seq.value);
    }

    public BrokerEvent[] getStructSeqFieldAsEvents(String name, int offset, int maxN) throws BrokerException {
        Object value = ((BrokerField) field(name).value).value;
        if (!(value instanceof BrokerEvent[])) {
            throw new BrokerException("Field " + name + " is not a struct sequence");
        }
        return ((BrokerEvent[]) value).clone();
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) throws BrokerException {
        this.typeName = typeName;
    }

    public int getTag() throws BrokerException {
        if (tag == null) {
            throw new BrokerException("The event has no tag");
        }
        return tag;
    }

    public void setTag(int tag) throws BrokerException {
        this.tag = tag;
    }

    public boolean hasBeenModified() {
        return modified;
    }

    public long getEventId() {
        return 0;
    }

    public int getPriority() {
        return 0;
    }

    public long getPublishSequenceNumber() {
        return 0;
    }

    public long getReceiptSequenceNumber() {
        return 0;
    }

    public int getRedeliveryCount() {
        return 0;
    }

    public int getRetrievedSessionId() {
        return 0;
    }

    public boolean getRetrievedStatus() {
        return false;
    }

    public String getScopeTypeName() {
        return typeName;
    }

    public boolean isAckReply() {
        return false;
    }

    public boolean isErrorReply() {
        return false;
    }

    public boolean isLastReply() {
        return false;
    }

    public boolean isNullReply() {
        return false;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder(String.valueOf(typeName)).append(" {");
        for (Map.Entry<String, BrokerField> e : fields.entrySet()) {
            sb.append(' ').append(e.getKey()).append('=').append(e.getValue().value);
        }
        return sb.append(" }").toString();
    }
}
