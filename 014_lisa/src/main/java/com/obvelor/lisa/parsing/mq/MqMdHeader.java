package com.obvelor.lisa.parsing.mq;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * A concrete class that understands the layout of a MQ message descriptor (MQMD), version 1 and 2.
 */
public class MqMdHeader extends MqFieldHeader {
  private static final String STRUC_ID = "MD";

  /** Fields in the byte layout of the descriptor after the strucId and version. */
  public MqMdHeader() {
    addField(new IntField("Report"));
    addField(new IntField("MsgType", 8));
    addField(new IntField("Expiry", -1));
    addField(new IntField("Feedback"));
    addField(new IntField("Encoding", 273));
    addField(new IntField(FIELD_CCSID, 819));
    addField(new StringField(FIELD_FORMAT, 8));
    addField(new IntField("Priority", -1));
    addField(new IntField("Persistence", 2));
    addField(new BytesField("MsgId", 24));
    addField(new BytesField("CorrelId", 24));
    addField(new IntField("BackoutCount"));
    addField(new StringField("ReplyToQ", 48));
    addField(new StringField("ReplyToQMgr", 48));
    addField(new StringField("UserIdentifier", 12));
    addField(new BytesField("AccountingToken", 32));
    addField(new StringField("ApplIdentityData", 32));
    addField(new IntField("PutApplType"));
    addField(new StringField("PutApplName", 28));
    addField(new StringField("PutDate", 8));
    addField(new StringField("PutTime", 8));
    addField(new StringField("ApplOriginData", 4));
    addField(new BytesField("GroupId", 24));
    addField(new IntField("MsgSeqNumber", 1));
    addField(new IntField("Offset"));
    addField(new IntField("MsgFlags"));
    addField(new IntField("OriginalLength", -1));
    setVersion(2);
  }

  protected String getExpectedStrucId() {
    return STRUC_ID;
  }

  public int getReport() { return getIntValue("Report"); }
  public int getMessageType() { return getIntValue("MsgType"); }
  public int getExpiry() { return getIntValue("Expiry"); }
  public int getFeedback() { return getIntValue("Feedback"); }
  public int getEncoding() { return getIntValue("Encoding"); }
  public int getPriority() { return getIntValue("Priority"); }
  public int getPersistence() { return getIntValue("Persistence"); }
  public byte[] getMessageId() { return (byte[])getValue("MsgId"); }
  public byte[] getCorrelationId() { return (byte[])getValue("CorrelId"); }
  public int getBackoutCount() { return getIntValue("BackoutCount"); }
  public String getReplyToQueue() { return (String)getValue("ReplyToQ"); }
  public String getReplyToQueueManager() { return (String)getValue("ReplyToQMgr"); }
  public String getApplicationIdData() { return (String)getValue("ApplIdentityData"); }
  public int getPutApplicationType() { return getIntValue("PutApplType"); }
  public String getApplicationName() { return (String)getValue("PutApplName"); }
  public String getApplicationOriginData() { return (String)getValue("ApplOriginData"); }
  public byte[] getGroupId() { return (byte[])getValue("GroupId"); }
  public int getMessageSequenceNumber() { return getIntValue("MsgSeqNumber"); }
  public int getMessageFlags() { return getIntValue("MsgFlags"); }
  public int getOriginalLength() { return getIntValue("OriginalLength"); }

  /** The put date and time (GMT, yyyyMMdd and HHmmssTH), null when absent or unreadable. */
  public Date getPutDateTime() {
    String date = (String)getValue("PutDate");
    String time = (String)getValue("PutTime");
    if (date == null || time == null || date.trim().length() != 8 || time.trim().length() < 6) {
      return null;
    }
    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS");
    format.setTimeZone(TimeZone.getTimeZone("GMT"));
    String t = time.trim();
    try {
      return format.parse(date.trim() + t.substring(0, 6) + (t.length() >= 8 ? t.substring(6, 8) + "0" : "000"));
    } catch (ParseException e) {
      return null;
    }
  }
}
