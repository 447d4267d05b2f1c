/*
 * Renders any captured object as a short, XML-safe string capped at MAX_LENGTH characters. The
 * public format creates a BoundedStringWriter and a fresh identity set, then the private format
 * dispatches on the value's type. Arrays go to formatArray, which splits the length budget among
 * elements, while ordinary objects fall through to safeWrite. safeWrite either calls toString,
 * prints a size, or dumps instance fields reflectively and recurses back into format. Depth grows
 * on each array and field step, and past MAX_DEPTH only "..." is written. Class names whose size
 * or toString threw are kept in a static set shared by every instance, so later objects of that
 * class are printed by name only.
 */
package com.obvelor.lisa.remote.transactions.formatters;

import com.obvelor.lisa.remote.Agent;
import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;
import com.obvelor.lisa.remote.utils.BoundedStringWriter;
import com.obvelor.lisa.remote.utils.BytecodeUtils;
import com.obvelor.lisa.remote.utils.IdentityHashSet;
import com.obvelor.lisa.remote.utils.PlumtreeUtils;
import com.obvelor.lisa.remote.utils.ReflectionCache;
import com.obvelor.lisa.remote.utils.StringUtils;

import java.lang.ref.Reference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.sql.DataSource;

public class DefaultFormatter implements IFormatter {

    /**
     * At most this many array elements are formatted; any further elements collapse into one
     * trailing "...".
     */
    private static int MAX_ARGS = 10;
    /**
     * Character budget for one format call; also the byte cut-off when decoding byte arrays, and
     * the total shared out among array elements.
     */
    private static int MAX_LENGTH = 1024;
    /**
     * Deepest level still rendered; format writes "..." as soon as depth exceeds this.
     */
    private static int MAX_DEPTH = 3;

    /**
     * Filled by the first successful reflective lookup; if that lookup fails it stays null and is
     * retried on the next log4j logger.
     */
    private static Method s_getLogName;
    /**
     * Names of classes whose size() or toString() threw; shared by all instances and threads and
     * never cleared, so such classes are printed by name from then on.
     */
    private static final Set s_unStringifiable = Collections.synchronizedSet(new HashSet());

    /**
     * Boxed primitive types, plus Void, whose String.valueOf is written directly instead of going
     * through safeWrite.
     */
    private static final HashSet s_wrapperTypes;

    private static boolean isWrapperType(Class clazz) {
        return s_wrapperTypes.contains(clazz);
    }

    static {
        s_wrapperTypes = getWrapperTypes();
    }

    private static HashSet getWrapperTypes() {
        HashSet ret = new HashSet();
        ret.add(Boolean.class);
        ret.add(Character.class);
        ret.add(Byte.class);
        ret.add(Short.class);
        ret.add(Integer.class);
        ret.add(Long.class);
        ret.add(Float.class);
        ret.add(Double.class);
        ret.add(Void.class);
        return ret;
    }

    /**
     * Any IllegalStateException thrown while formatting ends the output, and the text written so
     * far is returned with "..." appended. Each call gets its own visited set, so cycle detection
     * never spans calls.
     */
    public String format(Object o) {
        BoundedStringWriter writer = new BoundedStringWriter(MAX_LENGTH);
        try {
            format(writer, o, 0, new IdentityHashSet());
        } catch (IllegalStateException e) {
            return writer.toString() + "...";
        }
        return writer.toString();
    }

    /**
     * A null value writes nothing. Reference and ThreadLocal are unwrapped and their content is
     * formatted at the same depth, so the wrapper itself costs no depth.
     */
    private void format(BoundedStringWriter writer, Object o, int depth, Set visited) {
        // Example: a top-level Object[] enters at depth 0, formatArray runs at 1 and its elements
        // at 2. An array nested inside it has its elements at 4, so they print only "...".
        if (depth > MAX_DEPTH) {
            writer.write("...");
            return;
        }
        if (o != null) {
            if (o instanceof Object[]) {
                formatArray(writer, (Object[]) o, depth + 1, visited);
            } else if (o instanceof byte[]) {
                try {
                    // Only the first MAX_LENGTH bytes are decoded as UTF-8; if decoding or
                    // escaping throws, the array's own toString is written instead.
                    writer.write(StringUtils.toSafeXMLString(new String((byte[]) o, 0, Math.min(((byte[]) o).length, MAX_LENGTH), "UTF-8")));
                } catch (Exception e) {
                    writer.write(o.toString());
                }
            } else if (o instanceof char[]) {
                // Leading and trailing whitespace is trimmed before escaping.
                writer.write(StringUtils.toSafeXMLString(new String((char[]) o).trim()));
            } else if (o instanceof Reference)
                safeWrite(writer, ((Reference) o).get(), depth, visited);
            else if (o instanceof ThreadLocal)
                safeWrite(writer, ((ThreadLocal) o).get(), depth, visited);
 
            else {

                // Dynamic proxies print only their comma-separated interface names and return
                // early, so the invocation handler is never called.
                if (Proxy.isProxyClass(o.getClass())) {
                    Class[] ifcs = o.getClass().getInterfaces();
                    for (int i = 0;i < ifcs.length;i++) {
                        writer.write(ifcs[i].getName());
                        writer.write(i < (ifcs.length - 1) ? ", " : "");
                    }
                    return;
                } else if (o instanceof Logger) {
                    writer.write(((Logger) o).getName());
                } else if (o instanceof LogRecord) {
                    // A new SimpleFormatter is created for each record.
                    writer.write((new SimpleFormatter()).format((LogRecord) o));
                } else if (o.getClass().getName().equals("org.apache.log4j.Logger")) {
                    // log4j is looked up reflectively since it may not be on the agent's classpath
                    if (s_getLogName == null) {
                        try {
                            s_getLogName = Agent.getInstance().findClass("org.apache.log4j.Category").getMethod("getName");
                        } catch (Exception e) {

                        }
                    }
                    // Any exception from invoke is swallowed and nothing is written for this
                    // logger.
                    if (s_getLogName != null) try {
                        writer.write(s_getLogName.invoke(o).toString());
                    } catch (Exception e) {

                    }
                } else if (o instanceof DataSource) {
                    writer.write(o.getClass().getName());

                } else {
                    if (Proxy.isProxyClass(o.getClass())) {
                        writer.write(o.getClass().getName());
                        writer.write(" [");
                        Class[] ifcs = o.getClass().getInterfaces();
                        for (int i = 0;i < ifcs.length;i++) {
                            writer.write(ifcs[i].getName() + ((i < (ifcs.length - 1)) ? ", " : ""));
                        }
                        writer.write("]");
                    } else if (PlumtreeUtils.isPlumtree(o)) {
                        writer.write(PlumtreeUtils.toString(o));
                    } else if (isWrapperType(o.getClass())) {
                        // Boxed primitives are escaped for XML after String.valueOf.
                        writer.write(StringUtils.toSafeXMLString(String.valueOf(o)));
                    } else {
                        safeWrite(writer, o, depth, visited);
                    }
                }
            }
        }
    }

    /**
     * Does nothing for null. Maps and collections print only their size, and EnterpriseBean
     * instances print only their class name. toString is called only when BytecodeUtils.isPure
     * accepts the class's toString, and any other object is dumped field by field.
     */
    private void safeWrite(BoundedStringWriter writer, Object o, int depth, Set visited) {

        if (o == null) return;
        String cname = o.getClass().getName();
        // A class recorded as failing earlier goes straight to its name, without calling size() or
        // toString() again.
        if (s_unStringifiable.contains(cname)) {
            writer.write(cname);
        } else if (o instanceof Map) {
            try {
                writer.write("Map size: " + ((Map) o).size());
            } catch (Exception e) {
                writer.write(cname);
                s_unStringifiable.add(cname);
            }
        } else if (o instanceof Collection) {
            try {
                writer.write("Collection size: " + ((Collection) o).size());
            } catch (Exception e) {
                writer.write(cname);
                s_unStringifiable.add(cname);
            }
        } else if (new Wrapper(o).is("javax.ejb.EnterpriseBean")) {

            writer.write(o.getClass().getName());
        } else if (BytecodeUtils.isPure(o.getClass(), "toString", "()Ljava/lang/String;", new Object[]{o}, false))
            try {
                writer.write(StringUtils.toSafeXMLString(String.valueOf(o)));
            } catch (Exception e) {
                writer.write(cname);
                s_unStringifiable.add(cname);
            }
        else {
            // toString() is not side-effect free, so dump the instance fields reflectively
            writer.write(o.getClass().getName());
            // visited is an identity set that is only added to, so any object met a second time
            // within the same call prints "..." instead of recursing forever.
            if (visited.contains(o)) {
                writer.write("...");
                return;
            }
            visited.add(o);
            // Output has the shape Name(d)[field : value, ...(d)], with d the current depth
            // written on both sides.
            writer.write("(" + depth + ")");
            writer.write("[");
            Field[] cfs;
            // Walks from the runtime class up through its superclasses. The loop condition stops
            // before Object, and Thread's own fields are skipped.
            for (Class c = o.getClass();c.getSuperclass() != null;c = c.getSuperclass()) {
                if (c.equals(Thread.class) || c.equals(Object.class))
                    continue;
                cfs = ReflectionCache.getCachedInstanceFields(c);
                for (int i = 0;i < cfs.length;i++) {
                    if (cfs[i].getName().equals("value")) {
                        int x = 0;
                    }
                    writer.write(cfs[i].getName() + " : ");
                    try {
                        // Each field value recurses one level deeper; an inaccessible field leaves
                        // only its "name : " label.
                        format(writer, cfs[i].get(o), depth + 1, visited);
                    } catch (IllegalAccessException e) {
                    }
                    if ((i + 1) < cfs.length) writer.write(", ");
                }
            }
            writer.write("(" + depth + ")");
            writer.write("]");
        }
    }

    /**
     * An empty array writes nothing, which also keeps the division below from dividing by zero.
     */
    protected final void formatArray(BoundedStringWriter writer, Object[] args, int depth, Set visited) {
        if (args.length == 0) return;
        int argsLength = Math.min(args.length, MAX_ARGS);
        // Example: 4 elements get 1024/4 = 256 characters each; 25 elements are cut to 10 with 102
        // characters each, followed by a trailing "...".
        int maxArgLength = MAX_LENGTH / argsLength;
        for (int i = 0;i < argsLength;i++) {
            BoundedStringWriter argWriter = new BoundedStringWriter(maxArgLength);
            try {
                format(argWriter, args[i], depth + 1, visited);
                writer.write(argWriter.toString());
            } catch (IllegalStateException e) {
                writer.write(argWriter.toString() + "...");
            }
            writer.write(i < (argsLength - 1) ? ", " : "");
        }
        if (argsLength < args.length) writer.write("...");

    }
}
