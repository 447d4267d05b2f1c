package com.obvelor.lisa.dynexec.callparamtree;

import com.obvelor.lisa.dynexec.Call;
import com.obvelor.lisa.dynexec.ComplexObj;
import com.obvelor.lisa.dynexec.DynExecEx;
import com.obvelor.lisa.dynexec.DynObject;
import com.obvelor.lisa.dynexec.SimpleObj;
import com.obvelor.lisa.resources.Strings;
import com.obvelor.lisa.test.TestExec;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Iterator;

/**
 * Worker Class that helps the tree determine what to do visually
 */
public class NotUsedGoodStuff {
    // calls
    private PropertyDescriptor pd;
    private Call setter;
    private ComplexObj co;

    // strings
    private String fieldName;
    private String typeName;
    private String initialValue;
    private String currentValue;

    // state
    private boolean writeable;

    // build the stuff from a property descriptor
    public NotUsedGoodStuff(ComplexObj co, PropertyDescriptor pd) {
        this.pd = pd;
        this.co = co;

        // look for a pre-existing setter call
        Iterator i = co.getSetters().iterator();

        while (i.hasNext()) {
            Call s = (Call) i.next();
            String setFN = s.getSetterJavaBeanFieldName();

            // Setter names are matched case-insensitively against the property name; the first
            // match wins and later ones are ignored.
            if (setFN != null && setFN.equalsIgnoreCase(pd.getName())) {
                this.setter = s;

                break;
            }
        }

        // initial state is the object's current state
        initialValue = execRead();

        // derive a field name
        fieldName = pd.getDisplayName();

        // Falls back to the bean name only when no display name is given.
        if (fieldName == null) {
            fieldName = pd.getName();
        }

        // if a write method exists, we will want to find out
        // if it is writable and, in fact, a SimpleHolder
        if (pd.getWriteMethod() == null) {
            writeable = false;
        } else if (pd.getWriteMethod().getParameterTypes().length != 1) {
            writeable = false;
        } else {
            Method m = pd.getWriteMethod();
            Class[] params = m.getParameterTypes();

            DynObject ph = DynObject.makeDynObjectOf(params[0]);

            // Writable only when the single parameter type maps to a simple DynObject; a complex
            // type such as a nested DTO is read-only here.
            writeable = ph.isSimple();
        }
    }

    /**
     * Number of parameters taken by the property's write method
     */
    public int getWriterMethodParams() {
        // Throws if the property has no write method; check hasWriteMethod first.
        return pd.getWriteMethod().getParameterTypes().length;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Class getType() {
        if (pd.getPropertyType() == null) {
            return null;
        }

        return pd.getPropertyType();
    }

    public String getTypeName() {
        if (typeName != null) {
            return typeName;
        }

        if (pd.getPropertyType() == null) {
            typeName = "null";
        } else {
            typeName = pd.getPropertyType().getName();

            // 46 is the character code of '.', so "java.lang.String" becomes "String"; the result
            // is cached after the first call.
            if (typeName.indexOf(46) > -1) { // display just the class out of
                // fully-qualified name
                typeName = typeName.substring(typeName.lastIndexOf(46) + 1);
            }
        }

        return typeName;
    }

    public boolean isWriteable() {
        return writeable;
    }

    public String getInitialValue() {
        return initialValue;
    }

    public String getCurrentValue() {
        if (currentValue == null) {
            if (setter == null) {
                return initialValue;
            }

            // A parameter bound to a property is shown as "{{name}}" and is not cached, so a later
            // change of binding still shows.
            if (setter.getParameter(0).isPropForValue()) {
                return "{{" + setter.getParameter(0).getPropForValue() + "}}";
            }

            currentValue = initialValue;
        }

        return currentValue;
    }

    public boolean hasWriteMethod() {
        return pd.getWriteMethod() != null;
    }

    public Call getExistingSetter() {
        return setter;
    }

    /**
     * What is done here is the parsing of input "value" into a simple dynobject
     * method. If the input value carries the {{}} syntax, it's assumed to
     * indicate that the parsed-out value is a Global Property Pointer
     *
     */
    public void makeAndInvokeSetter(TestExec ts, String value)
            throws DynExecEx {
        // set the super top setter
        Call set = new Call(co, pd.getWriteMethod());

        // now set the set parm setter
        DynObject ph = DynObject.makeDynObjectOf(set.getParameterType(0));

        // A null value sets the parameter to null rather than to an empty string.
        if (value == null) {
            ph.setNull(true);
        } else if (value.startsWith("{{") && value.endsWith("}}")) { // get the
            // property
            // name
            // so the
            // getValue()
            // returns a
            // property
            String prop = value.substring(2, value.length() - 2);

            // "{{abc}}" binds the parameter to property "abc"; a value of just "{{}}" binds to an
            // empty name.
            ph.setPropForValue(prop);
        } else {
            ph.setValue(value);
        }

        set.setParameter(0, ph);

        // The setter runs before the setter list changes, so if execute throws, the old setter and
        // cached value stay as they were.
        set.execute(ts);

        currentValue = value;

        // remove existing setter if there is one
        if (setter != null) {
            // At most one setter per property is kept in the object's list; the old one is
            // replaced by the new one.
            co.getSetters().remove(setter);
        }

        co.getSetters().add(set);
        setter = set;
    }

    public void unsetSetter() {
        if (setter == null) {
            return;
        }

        co.getSetters().remove(setter);
        setter = null;

        // Cheap, dumb, effective cache update
        currentValue = execRead();
    }

    public PropertyDescriptor getPd() {
        return pd;
    }

    public Call getSetter() {
        return setter;
    }

    public void setSetter(Call setter) {
        this.setter = setter;
    }

    private String execRead() {
        String r = "(null)";

        try {
            // Any failure, including a missing read method, gives a localized message instead of a
            // value; a null result gives "(null)".
            Object v = pd.getReadMethod().invoke(co.getValue());

            if (v != null) {
                if (SimpleObj.isSimple(v.getClass())) {
                    r = SimpleObj.makeString(v);
                } else {
                    r = v.toString();
                }
            }
        }
        catch (Throwable tw) {
            r = Strings.get("dynexec.objstate.accessprop");
        }

        return r;
    }
}
