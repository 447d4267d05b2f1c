/*
 * Builds an offline EJB test step from a recorded transaction frame. It looks up the bean through
 * JNDI using the connection details in EjbInfo and resolves the recorded method from its JVM
 * descriptor signature. Each recorded argument, deserialized from the frame's request XML, becomes
 * a DynObject tree built over JavaBean properties and collection contents, with a per-conversion
 * identity cache that stops cycles. Simple leaves are then swapped for test parameters where the
 * builder knows one. The call's response is stored under "lisa.<step>.call_response", the same key
 * addXMLConversionFilter reads, so the two must stay in step.
 */
package com.obvelor.lisa.pathfinder.builders;

import com.obvelor.lisa.dynexec.ArrayObj;
import com.obvelor.lisa.dynexec.Call;
import com.obvelor.lisa.dynexec.ComplexObj;
import com.obvelor.lisa.dynexec.DynExecEx;
import com.obvelor.lisa.dynexec.DynObject;
import com.obvelor.lisa.dynexec.FilterConvertObjToLastResponse;
import com.obvelor.lisa.dynexec.SimpleObj;
import com.obvelor.lisa.ejb.EJBNode;
import com.obvelor.lisa.ejb.OfflineEJBNode;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.XStreamFactory;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.Dependencies;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBHome;
import javax.naming.Context;

public class EjbSupport {
    /**
     * Suffix shared by the return property key, the ".rsp" rewriting of parameter references, and
     * the XML conversion filter.
     */
    private static final String CALL_RESPONSE = "call_response";

    public static void populateFromLiveHandle(TransactionFrame frame,
                                              EjbInfo info,
                                              OfflineEJBNode step,
                                              String[] params,
                                              StatefulTestCaseBuilder testCaseBuilder) throws Exception {
        // Saves the caller's context class loader so the finally block can restore it, since the
        // JNDI lookup and reflection below run under Environment's loader.
        ClassLoader current = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(Environment.getClassLoader());
            TestExec testExec = TestExec.makeSimpleTestExec();
            Context context = EJBNode.getContext(testExec,
                                                 info.getJndiUrl(),
                                                 info.getJndiFactory(),
                                                 info.getJndiPkgPrefixes(),
                                                 info.getPrincipal(),
                                                 info.getCredentials());
            Class<?> type = null;
            Object reference = null;
            // The signature is a descriptor such as "(ILjava/lang/String;)V"; the derived types,
            // the recorded arguments and params are all indexed by the same loop counter, so they
            // must agree in order and the arrays must be at least as long as the type list.
            Class<?>[] argumentTypes = deriveArgumentTypes(frame.getSignature());
            Object[] arguments = getArguments(frame);
            // For EJB 3 the remote reference is used and its runtime class supplies the method;
            // otherwise only the home is looked up, its no-arg create is recorded as the step's
            // home call, and reference stays null so ComplexObj gets a type with no instance.
            if (info.isEjb3()) {
                reference = EJBNode.getRemoteReference(testExec, context, info.getJndiName());
                type = reference.getClass();
            } else {
                EJBHome home = EJBNode.getHome(testExec, context, info.getJndiName(), null);
                Class<?> homeInterface = home.getEJBMetaData().getHomeInterfaceClass();
                Method homeCall = homeInterface.getMethod("create");
                step.setHomeCall(new Call(null, homeCall));
                type = home.getEJBMetaData().getRemoteInterfaceClass();
            }
            ComplexObj object = new ComplexObj(type, reference);
            // Throws NoSuchMethodException unless type has a public method with exactly the
            // recorded name and derived parameter types.
            Method method = type.getMethod(frame.getMethod(), argumentTypes);
            Call call = new Call(object, method);
            for (int loop = 0; loop < argumentTypes.length; loop++) {
                DynObject param = null;
                // Parameters starting with "{{" are property references; ".rsp" becomes
                // ".call_response", so "{{lisa.step1.rsp}}" turns into
                // "{{lisa.step1.call_response}}", the key an earlier step stores its result under.
                // All other parameters are converted from the recorded value and then matched
                // against known test parameters.
                if (params[loop] != null && params[loop].startsWith("{{")) {
                    param = DynObject.makeDynObjectFrom(argumentTypes[loop], arguments[loop]);
                    param.setPropForValue(params[loop].replace(".rsp", "." + CALL_RESPONSE));
                } else {
                    param = toDynObject(argumentTypes[loop], arguments[loop]);
                    parameterizeDynObject(param, testCaseBuilder);
                }
                call.setParameter(loop, param);
            }
            call.setReturnPropKey("lisa." + step.getName() + "." + CALL_RESPONSE);
            // make assertions
            if (!call.getResult().isVoid()) {
                call.setAssertRegEx("null");
                call.setAssertTrue(true);
                call.setAssertThenNode("fail");
            }
            object.addCall(call);
            step.setEjb(object);
        } finally {
            Thread.currentThread().setContextClassLoader(current);
        }
    }

    /**
     * Walks a DynObject tree depth-first: complex objects through every setter parameter, arrays
     * through their elements. At simple leaves it asks the builder for a parameter key matching
     * the value's string form; on a match the leaf reads that property instead of the literal.
     * Null values and values with no key stay literal.
     */
    private static void parameterizeDynObject(DynObject obj,
                                              StatefulTestCaseBuilder testCaseBuilder) throws DynExecEx {
        if (obj instanceof ComplexObj) {
            ComplexObj complexObj = (ComplexObj) obj;
            List<Call> setters = complexObj.getSetters();
            for (Call setter : setters) {
                for (int p = 0; p < setter.getNumParameters(); p++) {
                    DynObject parmValue = setter.getParameter(p);
                    if (parmValue != null) {
                        parameterizeDynObject(parmValue, testCaseBuilder);
                    }
                }
            }
        } else if (obj instanceof SimpleObj) {
            SimpleObj simpleObj = (SimpleObj) obj;
            Object value = simpleObj.getValue();
            if (value != null) {
                String key = testCaseBuilder.getParameterForValue(value.toString());
                if (key != null) {
                    simpleObj.setPropForValue(key);
                }
            }
        } else if (obj instanceof ArrayObj) {
            ArrayObj arrayObj = (ArrayObj) obj;
            for (DynObject element : arrayObj.getArrayValues()) {
                parameterizeDynObject(element, testCaseBuilder);
            }
        }
    }

    /**
     * Reads the step's call_response property, the key populateFromLiveHandle sets as the return
     * key, and converts that value to XML with both XML flags enabled.
     */
    public static void addXMLConversionFilter(TestNode step) {
        FilterConvertObjToLastResponse filter = new FilterConvertObjToLastResponse();
        filter.setValueToFilterPropKey("lisa." + step.getName() + "." + CALL_RESPONSE);
        filter.setToXML(true);
        filter.setToPFXML(true);
        step.getFilters().add(filter);
    }

    public static DynObject toDynObject(Class<?> type, Object object) throws Exception {
        // A fresh cache per top-level conversion keeps identity tracking from carrying over
        // between separate arguments.
        return toDynObject(type, object, new DynObjectCache());
    }

    private static DynObject toDynObject(Class<?> type, Object object, DynObjectCache objects) throws Exception {
        DynObject dynObject = DynObject.makeDynObjectFrom(type, object);
        dynObject.setValue(object);
        if (dynObject instanceof ComplexObj) {
            // Registered before recursing so a property pointing back to an object still being
            // converted is found in the cache and skipped instead of recursing forever.
            objects.put(type, object, dynObject);
            ComplexObj complexObj = (ComplexObj) dynObject;
            BeanInfo beanInfo = Introspector.getBeanInfo(type);
            for (PropertyDescriptor descriptor : beanInfo.getPropertyDescriptors()) {
                Method getter = descriptor.getReadMethod();
                Method setter = descriptor.getWriteMethod();
                // Only read-write properties become setter calls; read-only or write-only ones are
                // ignored.
                if (getter != null && setter != null) {
                    Object argument = null;
                    if (object != null) {
                        // Any getter failure is swallowed, leaving argument null so the declared
                        // property type is used below.
                        try {
                            argument = getter.invoke(object);
                        } catch (Throwable ignore) {
                        }
                    }
                    Call call = new Call(complexObj, setter);
                    // The runtime class is preferred so a subclass value keeps its own properties;
                    // the declared type is used only for null values.
                    Class<?> argumentClass = (argument == null) ? descriptor.getPropertyType() : argument.getClass();
                    // Skipped with a warning when no class is known or the same class and instance
                    // pair is already on the current conversion path.
                    if ((argumentClass != null) && (objects.get(argumentClass, argument) == null)) {
                        DynObject parameter = toDynObject(argumentClass, argument, objects);
                        call.setParameter(0, parameter);
                        complexObj.addSetter(call);
                    } else {
                        Log.getLogger().warn("Skipped argument " + argumentClass + " for " + type + " " + call);
                    }
                }
            }
            /*
             * If the argument is a collection, grab the collection contents.
             */
            if (object instanceof Collection) {
                // Collection elements become add calls recorded after the property setters.
                populateCollection((Collection<?>) object, complexObj, objects);
            }
            // Removed once finished, so the cache holds only the current path: an object reached
            // twice through separate branches, not a cycle, is converted both times rather than
            // skipped.
            objects.remove(type, object);
        }
        return dynObject;
    }

    /**
     * A poor-man's flood-fill cache of dynamic objects.
     */
    private static class DynObjectCache {
        Map<Key, DynObject> cache = new HashMap<Key, DynObject>();

        public DynObject get(Class<?> type, Object object) {
            Key key = new Key(type, object);
            return cache.get(key);
        }

        public void put(Class<?> type, Object object, DynObject dynObject) {
            Key key = new Key(type, object);
            cache.put(key, dynObject);
        }

        public void remove(Class<?> type, Object object) {
            cache.remove(new Key(type, object));
        }

        /**
         * Identity key: two keys are equal only when the class names match and the values are the
         * same instance, so equal but distinct objects stay separate; the identity hash code is
         * consistent with that == comparison.
         */
        private static class Key {
            final String m_className;
            final Object m_value;

            public Key(Class<?> clazz, Object value) {
                this(clazz.getName(), value);
            }

            public Key(String className, Object value) {
                m_className = className;
                m_value = value;
            }

            @Override
            public int hashCode() {
                return System.identityHashCode(m_value);
            }

            @Override
            public boolean equals(Object obj) {
                boolean equal = (obj instanceof Key)
                                && m_className.equals(((Key) obj).m_className)
                                && m_value == ((Key) obj).m_value;
                return equal;
            }

            @Override
            public String toString() {
                return m_className + "@" + hashCode();
            }
        }
    }

    /**
     * Calls the public add(Object) found reflectively on the collection's runtime class; getMethod
     * throws if there is none.
     */
    private static void populateCollection(Collection<?> collection, ComplexObj complexObj, DynObjectCache objects) throws Exception {
        Method add = collection.getClass().getMethod("add", Object.class);
        for (Object object : collection) {
            // Null elements are typed as Object.
            Class<?> type = (object == null) ? Object.class : object.getClass();
            // Skips elements already on the current path; a list containing itself has the same
            // runtime class and instance as the list being converted, so that element is skipped.
            if (objects.get(type, object) != null) {
                Log.getLogger().warn("Skipped element " + type + " for " + collection.getClass());
                continue;
            }
            DynObject dynObject = toDynObject(type, object, objects);
            Call call = new Call(complexObj, add);
            call.setParameter(0, dynObject);
            complexObj.addCall(call);
        }
    }

    private static Class<?>[] deriveArgumentTypes(String signature) throws Exception {
        // Drops the leading "(" and everything from the last ")" on: "(I[Ljava/lang/String;)V"
        // yields "I[Ljava/lang/String;".
        int p = signature.lastIndexOf(')');
        return vmToClass(signature.substring(1, p));
    }

    private static Object[] getArguments(TransactionFrame frame) {
        return (Object[]) XStreamFactory.newFullTransactionStream().fromXML(frame.getRequest());
    }

    /**
     * Parses a descriptor argument list: each "[" raises a pending dimension count that wraps the
     * next element type and then resets. "I[Ljava/lang/String;" yields int.class and
     * String[].class.
     */
    private static Class<?>[] vmToClass(String text) throws Exception {
        List<Class<?>> work = new ArrayList<Class<?>>();
        int extent = 0;
        for (int p = 0; p < text.length(); p++) {
            char ch = text.charAt(p);
            if (ch == '[') {
                extent++;
            } else {
                Class<?> type = getPrimitive(ch);
                if (type == null) {
                    if (ch != 'L') {
                        // Any letter other than a primitive code or "L" ends parsing with an
                        // InternalError.
                        throw new InternalError("Should never get here.");
                    }
                    int q = text.indexOf(';', p);
                    String name = text.substring(p + 1, q).replace('/', '.');
                    // Loaded without running static initializers, through the Dependencies class
                    // loader.
                    type = Class.forName(name, false, Dependencies.getClassLoader());
                    // Jumps to the ";" so the loop increment resumes after the class name.
                    p = q;
                }
                if (extent > 0) {
                    type = toArrayClass(type, extent);
                    extent = 0;
                }
                work.add(type);
            }
        }
        return work.toArray(new Class[work.size()]);
    }

    /**
     * Returns null for "L" and any unrecognized letter, which the caller treats as the start of a
     * class name or an error.
     */
    private static Class<?> getPrimitive(char type) {
        Class<?> primitive = null;
        switch (type) {
        case 'B':
            primitive = byte.class;
            break;
        case 'C':
            primitive = char.class;
            break;
        case 'D':
            primitive = double.class;
            break;
        case 'F':
            primitive = float.class;
            break;
        case 'I':
            primitive = int.class;
            break;
        case 'J':
            primitive = long.class;
            break;
        case 'S':
            primitive = short.class;
            break;
        case 'V':
            primitive = void.class;
            break;
        case 'Z':
            primitive = boolean.class;
            break;
        }
        return primitive;
    }

    private static Class<?> toArrayClass(Class<?> type, int extent) {
        int[] dimensions = new int[extent];
        Arrays.fill(dimensions, 0);
        // Creates a zero-length array only to obtain its class; extent 2 on int gives
        // int[][].class.
        return Array.newInstance(type, dimensions).getClass();
    }
}
