package com.obvelor.util;

/**
 * To support a UI with typed messages.
 */
public final class TypedMessage
{
  public enum Type {INFORMATION, WARNING, ERROR}

  public static TypedMessage info(String text)
  {
    return new TypedMessage(Type.INFORMATION, text);
  }

  public static TypedMessage warning(String text)
  {
    return new TypedMessage(Type.WARNING, text);
  }

  public static TypedMessage error(String text)
  {
    return new TypedMessage(Type.ERROR, text);
  }

  private Type type;
  private String text;

  /**
   * Constructor
   *
   * @param type  type of message
   * @param text  text to display
   */
  public TypedMessage(Type type, String text)
  {
    if (type == null) {
      throw new NullPointerException("A message must have a type.");
    }
    this.type = type;
    this.text = text;
  }

  /** Getter to get the type of the message */
  public Type getType()
  {
    return type;
  }

  /** getter to get the message text */
  public String getText()
  {
    return text;
  }

  /** Convenient : get the plain message text only */
  @Override
  public String toString()
  {
    return text;
  }
}
