package com.obvelor.util.swing.layouts;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflection look-ups of members that are known to exist (a missing one is a programming error).
 */
final class JavaUtils
{
    private JavaUtils()
    {
    }

    static Method getMethod(Class<?> cls, String name, Class<?>[] argTypes)
    {
        try
        {
            return cls.getMethod(name, argTypes);
        }
        catch (NoSuchMethodException e)
        {
            throw new IllegalStateException("No method " + name + " in " + cls.getName(), e);
        }
    }

    static Field getField(Class<?> cls, String name)
    {
        try
        {
            return cls.getField(name);
        }
        catch (NoSuchFieldException e)
        {
            throw new IllegalStateException("No field " + name + " in " + cls.getName(), e);
        }
    }
}
