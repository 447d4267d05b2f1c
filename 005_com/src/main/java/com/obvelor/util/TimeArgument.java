package com.obvelor.util;

/**
 * Use for a time (as time) like 10s, or 5m to mean 5 minutes
 */
public class TimeArgument extends CmdLineArgument<Long>
{
  private String badArgMessage;

  public TimeArgument(char shortTag, String longTag, String description, String badArgMessage)
  {
    super(shortTag, longTag, "time-spec", description);
    this.badArgMessage = badArgMessage;
  }

  @Override
  public String validate(String text)
  {
    Long value = StrDateUtils.stringToMillis(text);
    return (value == null) ? badArgMessage : null;
  }

  @Override
  public Object asObject(String text)
  {
    return StrDateUtils.stringToMillis(text); 
  }
}
