package com.obvelor.lisa.ws.axis;

import com.obvelor.lisa.test.Environment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Values of the enumeration classes Axis WSDL2Java generates (classes with one public static final
 * field of their own type per enumeration value), loaded from the client jars.
 */
public final class AxisEnumTypes {

    private static final Log log = LogFactory.getLog(AxisEnumTypes.class);

    private AxisEnumTypes() {
    }

    /**
     * @param className the generated enumeration class
     * @param forNewObject true to get the value a new object starts with (the first one), false
     *            to get all values
     * @return the first value, or an array of all values; null if the class cannot be loaded
     */
    public static Object convertToJava(String className, boolean forNewObject) {
        try {
            ClassLoader cl = Environment.getClassLoader();
            Class<?> type = Class.forName(className, true, cl != null ? cl : AxisEnumTypes.class.getClassLoader());
            List<Object> values = new ArrayList<Object>();
            for (Field f : type.getFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) && Modifier.isFinal(m) && f.getType() == type) {
                    values.add(f.get(null));
                }
            }
            if (forNewObject) {
                return values.isEmpty() ? null : values.get(0);
            }
            return values.toArray();
        } catch (Exception e) {
            log.debug("Unable to read the values of enumeration " + className, e);
            return null;
        }
    }
}
