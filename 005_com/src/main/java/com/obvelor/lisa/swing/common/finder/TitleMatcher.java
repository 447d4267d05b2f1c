/*
 * Compares an object's title, read by reflection through a public non-static getTitle returning
 * String, with the expected title using Utils.equalsIgnoreEmptyString. This fits frames, dialogs
 * and any other object with such a getter.
 */
package com.obvelor.lisa.swing.common.finder;

import com.obvelor.lisa.swing.common.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TitleMatcher implements Matcher
{
    private static final Log logger = LogFactory.getLog("com.obvelor.lisa.swing.common.finder.TitleMatcher");
    private String title;

    public TitleMatcher(String title)
    {
        this.title = title;
    }

    public boolean matches(Object object)
    {
        if (object == null)
            return false;
        Class clazz = object.getClass();
        try
        {
            Method method = clazz.getMethod("getTitle", (Class[])null);
            // Only public methods, inherited ones included, are found; without getTitle the lookup
            // throws and control goes to the final comparison.
            int modifiers = method.getModifiers();
            // A static getTitle, or one returning another type, falls through and the object is
            // treated as having no title.
            if ((method.getReturnType() == String.class) &&
                (Modifier.isPublic(modifiers) == true) &&
                (Modifier.isStatic(modifiers) == false))
            {
                try
                {
                    // Exceptions thrown by getTitle, or an inaccessible method, are logged and
                    // reject the object rather than propagating.
                    String titleToCompare = (String)method.invoke(object, (Object[])null);
                    return Utils.equalsIgnoreEmptyString(title, titleToCompare);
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
        catch(NoSuchMethodException ignore)
        {
        }
        return Utils.equalsIgnoreEmptyString(title, null);
    }

    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("TitleMatcher[");
        buf.append("title=").append(title);
        buf.append("]");
        return buf.toString();
    }
}
