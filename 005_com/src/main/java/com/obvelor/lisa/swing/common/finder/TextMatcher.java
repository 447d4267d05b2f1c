/*
 * Compares an object's text, read by reflection through a public non-static getText returning
 * String, with the expected text using Utils.equalsIgnoreEmptyString. This lets it serve buttons,
 * labels, text fields or any other object with such a getter.
 */
package com.obvelor.lisa.swing.common.finder;

import com.obvelor.lisa.swing.common.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TextMatcher implements Matcher
{
    private static final Log logger = LogFactory.getLog("com.obvelor.lisa.swing.common.finder.TextMatcher");
    /**
     * May be null; the comparison helper decides how it relates to empty or missing text.
     */
    private String text;

    public TextMatcher(String text)
    {
        this.text = text;
    }

    public boolean matches(Object object)
    {
        if (object == null)
            return false;
        Class clazz = object.getClass();
        try
        {
            // Only public methods, including inherited ones, are found; an object without getText
            // goes to the catch below.
            Method method = clazz.getMethod("getText", (Class[])null);
            if (method != null)
            {
                int modifiers = method.getModifiers();
                // A getText that is static or returns another type is ignored, leaving the object
                // treated as having no text.
                if ((method.getReturnType() == String.class) &&
                    (Modifier.isPublic(modifiers) == true) &&
                    (Modifier.isStatic(modifiers) == false))
                {
                    try
                    {
                        // Exceptions thrown by getText itself arrive wrapped in
                        // InvocationTargetException and make the match fail.
                        String textToCompare = (String)method.invoke(object, (Object[])null);
                        return Utils.equalsIgnoreEmptyString(text, textToCompare);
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
        return Utils.equalsIgnoreEmptyString(text, null);
    }

    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("TextMatcher[");
        buf.append("text=").append(text);
        buf.append("]");
        return buf.toString();
    }
}
