/*
 * Compares an object's name, read by reflection through a public non-static getName returning
 * String, with an expected name using Utils.equalsIgnoreEmptyString. Because the lookup is by
 * reflection, the same matcher can test a live component or any other object that exposes such a
 * getter. Objects without a usable getter are compared as though their name were null. A getter
 * that fails or cannot be invoked logs the error and rejects the object.
 */
package com.obvelor.lisa.swing.common.finder;

import com.obvelor.lisa.swing.common.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NameMatcher implements Matcher
{
    private static final Log logger = LogFactory.getLog("com.obvelor.lisa.swing.common.finder.NameMatcher");
    private String name;
    public NameMatcher(String name)
    {
        this.name = name;
    }

    public boolean matches(Object object)
    {
        if (object == null)
            return false;
        Class clazz = object.getClass();
        try
        {
            // getMethod sees public methods only, including inherited ones; a missing getter lands
            // in the catch below.
            Method method = clazz.getMethod("getName", (Class[])null);
            if (method != null)
            {
                int modifiers = method.getModifiers();
                if ((method.getReturnType() == String.class) &&
                    (Modifier.isPublic(modifiers) == true) &&
                    (Modifier.isStatic(modifiers) == false))
                {
                    try
                    {
                        // The return type was checked above, so this cast cannot fail.
                        String nameToCompare = (String)method.invoke(object, (Object[])null);
                        return Utils.equalsIgnoreEmptyString(name, nameToCompare);
                    }
                    catch(IllegalAccessException e)
                    {
                        logger.error("An unexpected exception occurred.", e);
                        return false;
                    }
                    catch(InvocationTargetException e)
                    {
                        logger.error("An unexpected exception occurred.", e);
                        return false;
                    }
                }
            }
        }
        catch(NoSuchMethodException ignore)
        {
        }
        return Utils.equalsIgnoreEmptyString(name, null);
    }

    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("NameMatcher[");
        buf.append("name=").append(name);
        buf.append("]");
        return buf.toString();
    }
}
