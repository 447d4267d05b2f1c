/*
 * Describes the binary and XML layout of a header whose struc ID must read "CIH". It does this as
 * an ordered list of typed fields that MqFieldHeader reads and writes after the shared struc ID
 * and version. The header's own Format and Ccsid fields then steer how any payload after the
 * fields is decoded.
 */
package com.obvelor.lisa.parsing.mq;

/**
 * A concrete class that understands the layout of a MQ CIH header.
 *
 */
public class MqCihHeader extends MqFieldHeader {
  private static final String STRUC_ID = "CIH";

  /**
   * Fields go into a LinkedHashMap, so registration order is the wire order; reordering or
   * inserting a line here shifts every later field's byte offset.
   */
  public MqCihHeader() {
    // strucId & version are handled at the superclass level
    addField(new IntField("StrucLength", 180));
    addField(new IntField("Encoding"));
    // The name matches FIELD_CCSID, so getCcsid returns this value, and it is the ccsid used to
    // decode the payload.
    addField(new IntField("Ccsid"));
    // Stored under FIELD_FORMAT, so getFormat finds it; a value of "MQSTR" makes a failed string
    // decode of the payload log a warning.
    addField(new StringField(FIELD_FORMAT, 8));
    addField(new IntField("Flags"));
    addField(new IntField("ReturnCode"));
    addField(new IntField("CompCode"));
    addField(new IntField("Reason"));
    addField(new IntField("UowControl", 0x0111));
    addField(new IntField("GetWaitInterval", -2));
    addField(new IntField("LinkType", 1));
    addField(new IntField("OutputDataLength", -1));
    addField(new IntField("FacilityKeepTime"));
    addField(new IntField("ADSDescriptor"));
    addField(new IntField("ConversationalTask"));
    addField(new IntField("TaskEndStatus"));
    // Kept as raw bytes rather than text, so no ccsid conversion is applied to it.
    addField(new BytesField("Facility", 8));
    addField(new StringField("Function", 4));
    addField(new StringField("AbendCode", 4));
    addField(new StringField("Authenticator", 8));
    addField(new StringField("Reserved1", 8));
    addField(new StringField("ReplyToFormat", 8));
    addField(new StringField("RemoteSysId", 4));
    addField(new StringField("RemoteTransId", 4));
    addField(new StringField("TransactionId", 4));
    addField(new StringField("FacilityLike", 4));
    addField(new StringField("AttentionId", 4));
    addField(new StringField("StartCode", 4));
    addField(new StringField("CancelCode", 4));
    addField(new StringField("NextTransactionId", 4));
    addField(new StringField("Reserved2", 8));
    addField(new StringField("Reserved3", 8));
    addField(new IntField("CursorPosition"));
    addField(new IntField("ErrorOffset"));
    addField(new IntField("InputItem"));
    addField(new IntField("Reserved4"));

    // Only a default for new headers; reading bytes or XML overwrites it.
    setVersion(2);
  }

  /**
   * Compared with the trimmed struc ID after the prefix is read; a mismatch makes both byte and
   * XML reads return false.
   */
  protected String getExpectedStrucId() {
    return STRUC_ID;
  }
}
