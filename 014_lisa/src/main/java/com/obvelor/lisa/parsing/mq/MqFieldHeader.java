package com.obvelor.lisa.parsing.mq;

import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.XMLUtils;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.w3c.dom.Element;

/**
 * The common logic of the MqXHeader classes, implementing a 'field' concept.
 *
 */
public abstract class MqFieldHeader extends MqHeader {
  private static final Log log = Log.getLogger(MqFieldHeader.class.getName());

  public static final String FIELD_FORMAT = "Format";
  public static final String FIELD_CCSID = "Ccsid";

  private int containerCcsid;
  private LinkedHashMap fields = new LinkedHashMap();

  protected abstract String getExpectedStrucId();

  public int getContainerCcsid() {
    return containerCcsid;
  }

  protected void addField(Field field) {
    fields.put(field.getName(), field);
  }

  public Object getValue(String fieldName) {
    Field field = (Field)fields.get(fieldName);
    return field == null ? null : field.getValue();
  }

  protected int getIntValue(String fieldName) {
    Integer value = (Integer)getValue(fieldName);
    return value == null ? 0 : value.intValue();
  }

  public void setValue(String fieldName, Object value) {
    Field field = (Field)fields.get(fieldName);
    if (field == null) {
      throw new IllegalArgumentException("Unknown field name: " +fieldName);
    }
    field.setValue(value);
  }

  public String getFormat() {
    return (String)getValue(FIELD_FORMAT);
  }

  public int getCcsid() {
    return getIntValue(FIELD_CCSID);
  }


  public boolean readFromByteBuffer(ByteBuffer buffer, int ccsid) {
    if (!super.readFromByteBuffer(buffer, ccsid) || !getExpectedStrucId().equals(getStrucId())) {
      return false;
    }

    // Remember the ccsid from the container, which may differ from the header 'Ccsid'
    containerCcsid = ccsid;

    for (Iterator iter = fields.values().iterator(); iter.hasNext();) {
      Field field = (Field)iter.next();
      if (!field.readFromByteBuffer(buffer, this)) {
        return false;
      }
    }

    // Read the payload, if any
    if (buffer.hasRemaining()) {
      int payloadLength = buffer.limit() - buffer.position();
      readPayloadFromByteBuffer(buffer, payloadLength, getFormat(), getCcsid());
    }

    return true;
  }

  public ByteBuffer writeToByteBuffer(ByteBuffer buffer, int ccsid) {

    buffer = super.writeToByteBuffer(buffer, ccsid);

    // Remember the ccsid from the container, which may differ from the header 'Ccsid'
    containerCcsid = ccsid;

    for (Iterator iter = fields.values().iterator(); iter.hasNext();) {
      Field field = (Field)iter.next();
      buffer = field.writeToByteBuffer(buffer, this);
    }

    // If there is a payload, write that too
    int ccsid2 = getCcsid();
    buffer = writePayloadToByteBuffer(buffer, ccsid2);

    return buffer;
  }


  public boolean readFromXml(Element root) {
    if (!super.readFromXml(root)) {
      return false;
    }

    if (!getExpectedStrucId().equals(getStrucId())) {
      return false;
    }

    for (Iterator iter = fields.values().iterator(); iter.hasNext();) {
      Field field = (Field)iter.next();
      if (!field.readFromXml(root, this)) {
        return false;
      }
    }

    // Read the payload, if any
    readPayload(root);

    return true;
  }

  protected void writeInnerXml(StringBuilder xml) {
    for (Iterator iter = fields.values().iterator(); iter.hasNext();) {
      Field field = (Field)iter.next();
      field.writeToXml(xml, this);
    }

    writePayloadXml(xml);
  }

  public String toString() {
    StringBuilder buffer = new StringBuilder();
    buffer.append(getStrucId()).append(":v").append(getVersion());
    for (Iterator iter = fields.values().iterator(); iter.hasNext();) {
      Field field = (Field)iter.next();
      buffer.append("\n").append(field.getName()).append("\t = ").append(field.getValue());
    }
    return buffer.toString();
  }


  public static interface Field {
    public String getName();

    public Object getValue();

    public void setValue(Object value);

    public boolean readFromByteBuffer(ByteBuffer buffer, MqFieldHeader header);

    public ByteBuffer writeToByteBuffer(ByteBuffer buffer, MqFieldHeader header);

    public boolean readFromXml(Element root, MqFieldHeader header);

    public void writeToXml(StringBuilder xml, MqFieldHeader header);
  }

  public static abstract class AbstractField implements Field {
    private final String name;

    protected AbstractField(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }
  }

  public static abstract class SimpleField extends AbstractField {
    protected SimpleField(String name) {
      super(name);
    }

    public boolean readFromXml(Element root, MqFieldHeader header) {
      String string = XMLUtils.findChildGetItsText(root, getName(), null);
      try {
        return setStringValue(string);
      } catch (Exception e) {
        log.error(getName() + ": " + e.getMessage(), e);
        return false;
      }
    }

    protected abstract boolean setStringValue(String string) throws Exception;

    public void writeToXml(StringBuilder xml, MqFieldHeader header) {
      String string = getStringValue();
      if (string == null) {
        return;
      }

      xml.append("<").append(getName()).append(">").append(string).append("</").append(getName()).append(">");
    }

    protected abstract String getStringValue();
  }


  public static class IntField extends SimpleField {
    private int value;

    protected IntField(String name) {
      this(name, 0);
    }

    protected IntField(String name, int value) {
      super(name);
      this.value = value;
    }

    protected boolean setStringValue(String string) throws Exception {
      value = string == null ? 0 : Integer.parseInt(string);
      return true;
    }

    protected String getStringValue() {
      return Integer.toString(value);
    }

    public Object getValue() {
      return (value);
    }

    public void setValue(Object value) {
      if (value != null && !(value instanceof Integer)) {
        throw new IllegalArgumentException("Invalid value type: " +value.getClass());
      }
      this.value = value == null ? 0 : ((Integer)value).intValue();
    }

    public boolean readFromByteBuffer(ByteBuffer buffer, MqFieldHeader header) {
      value = MqHeaderUtils.readInt(buffer, header.isLittleEndian());
      return true;
    }

    public ByteBuffer writeToByteBuffer(ByteBuffer buffer, MqFieldHeader header) {
      return MqHeaderUtils.writeInt(buffer, value, header.isLittleEndian());
    }
  }

  public static class StringField extends AbstractField {
    private final int length;
    private boolean zeroPadded = false;
    private String value;

    protected StringField(String name, int length) {
      this(name, length, null);
    }

    protected StringField(String name, int length, String value) {
      super(name);
      this.length = length;
      this.value = value;
    }

    public boolean readFromXml(Element root, MqFieldHeader header) {
      Element element = XMLUtils.findChildElement(root, getName());
      if (element != null) {
        // this string is zero-padded if the element has a 'zeroPadding="true"' attribute.
        zeroPadded = Boolean.valueOf(element.getAttribute("zeroPadding"));
        value = XMLUtils.getChildText(element);
      } else {
        zeroPadded = false;
        value = null;
      }

      return true;
    }

    public void writeToXml(StringBuilder xml, MqFieldHeader header) {
      String string = MqHeaderUtils.toXmlString(value);
      if (string == null) {
        return;
      }

      xml.append("<").append(getName());
      if (zeroPadded) {
        xml.append(" zeroPadding=\"true\"");
      }
      xml.append(">").append(string).append("</").append(getName()).append(">");
    }

    public Object getValue() {
      return (value);
    }

    public void setValue(Object value) {
      if (value != null && !(value instanceof String)) {
        throw new IllegalArgumentException("Invalid value type: " +value.getClass());
      }
      this.value = (String)value;
    }

    public boolean readFromByteBuffer(ByteBuffer buffer, MqFieldHeader header) {
      value = MqHeaderUtils.readString(buffer, length, header.getContainerCcsid(), false);
      if (value == null) {
        return false;
      }

      // Remember if the string is zero-padded and trim it
      zeroPadded = value.charAt(value.length() - 1) == '\u0000';
      value = value.trim();

      return true;
    }

    public ByteBuffer writeToByteBuffer(ByteBuffer buffer, MqFieldHeader header) {
      if (zeroPadded) {
        return MqHeaderUtils.writeString(buffer, value, length, header.getContainerCcsid(), "\u0000");
      } else {
        return MqHeaderUtils.writeString(buffer, value, length, header.getContainerCcsid());
      }
    }
  }

  public static class BytesField extends SimpleField {
    private final int length;
    private byte[] value;

    protected BytesField(String name, int length) {
      this(name, length, null);
    }

    protected BytesField(String name, int length, byte[] value) {
      super(name);
      this.length = length;
      this.value = value;
    }

    protected boolean setStringValue(String string) throws Exception {
      value = MqHeaderUtils.xmlStringToBytes(string);
      return true;
    }

    protected String getStringValue() {
      return MqHeaderUtils.bytesToXmlString(value);
    }

    public Object getValue() {
      return (value);
    }

    public void setValue(Object value) {
      if (value != null && !(value instanceof byte[])) {
        throw new IllegalArgumentException("Invalid value type: " +value.getClass());
      }
      this.value = (byte[])value;
    }

    public boolean readFromByteBuffer(ByteBuffer buffer, MqFieldHeader header) {
      value = MqHeaderUtils.readBytes(buffer, length);
      return true;
    }

    public ByteBuffer writeToByteBuffer(ByteBuffer buffer, MqFieldHeader header) {
      return MqHeaderUtils.writeNumBytes(buffer, value, length);
    }

  }
}
