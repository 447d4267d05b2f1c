package com.obvelor.util;

/**
 * Base class for a typesafe int enumerations class design
 */
public abstract class TypeSafeIntEnum extends TypeSafeEnum
{
  private int value;

  protected TypeSafeIntEnum(int value)
  {
    super("" + value);
    this.value = value;
  }

  /** Getter of the int value */
  public int getIntValue()
  {
    return value;
  }

}
