package com.obvelor.util;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Base class for a typesafe enumerations class design
 */
public abstract class TypeSafeEnum implements Serializable
{
  /** cache of all instances so we can resolve during deserialization */
  private static final Map CLASS_TO_INSTANCE_MAP = new HashMap();

  private final String name;

  private String display;

  private static final long serialVersionUID = -3899980603812910113L;

  protected TypeSafeEnum(String name)
  {
    this.name = name;
    synchronized (CLASS_TO_INSTANCE_MAP) {
      if (!CLASS_TO_INSTANCE_MAP.containsKey(getClass())) {
        CLASS_TO_INSTANCE_MAP.put(getClass(), new HashMap());
      }
    }

    Map nameToInstance;
    synchronized (CLASS_TO_INSTANCE_MAP) {
      nameToInstance = (Map) CLASS_TO_INSTANCE_MAP.get(getClass());
    }

    synchronized (nameToInstance) {
      if (nameToInstance.containsKey(this.name)) {
        throw new IllegalArgumentException(this.name + " is already used for this enum class type " + this.getClass().getName());
      } else {
        nameToInstance.put(this.name, this);
      }
    }
  }

  /** An instance shown as display and known (resolved, saved) by name. */
  protected TypeSafeEnum(String display, String name)
  {
    this(name);
    this.display = display;
  }

  protected static Object resolve(Class theClass, String name) throws InvalidObjectException
  {
    Map nameToInstance;
    synchronized (CLASS_TO_INSTANCE_MAP) {
      nameToInstance = (Map) CLASS_TO_INSTANCE_MAP.get(theClass);
    }
    if (nameToInstance == null) {
      throw new InvalidObjectException("No mapping found for this enum class");
    }
    Object result;
    synchronized (nameToInstance) {
      result = nameToInstance.get(name);
    }
    if (result == null) {
      throw new InvalidObjectException("No mapping found for this enum instance");
    }
    return result;
  }

  protected final Object readResolve() throws ObjectStreamException
  {
    return resolve(this.getClass(), this.name);
  }

  @Override
  public final boolean equals(Object obj)
  {
    return super.equals(obj);
  }

  @Override
  public final int hashCode()
  {
    return super.hashCode();
  }

  /** display text when one is given, else the name attribute */
  @Override
  public String toString()
  {
    return display != null ? display : name;
  }

  /** The name attribute, same as getValue() */
  public final String name()
  {
    return name;
  }

  /** Convenient getter, same as toString() */
  public final String getValue()
  {
    return name;
  }
}
