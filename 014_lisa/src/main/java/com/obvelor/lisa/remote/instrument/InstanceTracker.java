/*
 * Records allocated objects for a profiling agent and renders them as ClassNode trees. track()
 * files ordinary objects into per-class WeakHashMaps keyed by class name, and counts
 * FileDescriptor instances in a weak handle map, forcing GC when that count passes a limit.
 * fastTrack() samples allocations into a pending list with thread, frame and time. A daemon thread
 * started by the static initializer moves those records into s_fastTrackingMap, which
 * getFastStack() reads. getTrackedObjects(), getObjectGraph() and buildObjectNode() read the
 * tracked maps and build trees by reflection, down to a fixed depth.
 */
package com.obvelor.lisa.remote.instrument;

import com.obvelor.lisa.remote.Agent;
import com.obvelor.lisa.remote.stats.AgentStats;
import com.obvelor.lisa.remote.transactions.StackDispatcher;
import com.obvelor.lisa.remote.transactions.StackFrame;
import com.obvelor.lisa.remote.transactions.TransactionDispatcher;
import com.obvelor.lisa.remote.utils.ClassNode;
import com.obvelor.lisa.remote.utils.IdentityWeakReferenceMap;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisa.remote.utils.ThreadUtils;
import com.obvelor.lisa.remote.utils.VersionUtils;
import com.sun.management.UnixOperatingSystemMXBean;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class InstanceTracker
{
    private static final Log s_callLogger = Log.getLogger(InstanceTracker.class.getName());

    /**
     * One sampled allocation: the object, the interned thread name, the current StackDispatcher
     * frame and the time in milliseconds. The transfer thread sets Object to null before storing
     * the record.
     */
    public static class StackInfo {
        public Object Object;
        public String Thread;
        public StackFrame Frame;
        public long Time;

        public StackInfo(Object o, Thread th, StackFrame f, long t) {
            this.Object = o;
            // Interning lets all records from one thread share a single name string.
            this.Thread = th.getName().intern();
            this.Frame  = f;
            this.Time   = t;
        }
    }

    /**
     * Used both as the transfer thread's name and as the label on its error log entries.
     */
    public static final String ALLOC_TRANSFER_THREAD = "Allocation Transfer Thread";
    /**
     * Default limits. The transfer thread replaces both once it has worked out the descriptor
     * limit, so track() uses these defaults until then.
     */
    private static int HANDLES_MAX = 1024;
    private static int HANDLES_PREF = 768;
    /**
     * buildObjectNode stops when depth exceeds this, so levels 0 through 5 are rendered.
     */
    private static int MAX_GRAPH_DEPTH = 5;
    /**
     * Class name to a WeakHashMap of its instances, each with the value "". track() also locks it
     * around get-then-put, so two threads cannot each create a map for the same class.
     */
    private static final Map s_trackingMap = Collections.synchronizedMap(new HashMap());
    /**
     * Object to StackInfo. Only the transfer thread writes it, and getFastStack reads it.
     */
    private static final Map s_fastTrackingMap = Collections.synchronizedMap(new IdentityWeakReferenceMap());
    /**
     * Keys are FileDescriptor instances. WeakHashMap entries drop out once their key is collected,
     * which is why forcing GC can bring the size back under the limits.
     */
    private static final Map s_handleMap = new WeakHashMap();
    /**
     * Pending fastTrack records, drained in batches by the transfer thread.
     */
    private static final List s_fastTempList = Collections.synchronizedList(new LinkedList());
    /**
     * Holds the object being tracked on the current thread; a non-null value means track() is
     * already running there.
     */
    private static final ThreadLocal s_preventRecursion = new ThreadLocal();
    /**
     * fastTrack records one call in every s_trackMultiplier; with the value 1 every call is
     * recorded. After the counter overflows the modulo can be negative, but only a zero result
     * records.
     */
    private static int s_trackMultiplier = 1;
    private static int s_trackCounter = 0;
    /**
     * Starts at 0, so the first handle-limit check always passes its time condition.
     */
    private static long s_lastTriggeredGC;
    /**
     * Checked only by track(); fastTrack() ignores it.
     */
    private static boolean s_disabled = false;

    /**
     * Runs once at class initialization and starts the transfer thread.
     */
    static
    {
        Thread t = new Thread()
        {
            public void run()
            {
                // A HANDLES_MAX rule overrides the computed limit; -1 is read as absent. Otherwise
                // it waits 5 s, then takes 90% of the descriptor limit. Example: ulimit 4096 gives
                // max 3686 and pref (int)(3686*0.9) = 3317.
                int max = Rules.getInt("HANDLES_MAX", -1);
                if (max == -1)
                {
                    ThreadUtils.sleep(5000);
                    int ulimit = ulimit();
                    max = (int) (0.9*(double) ulimit);
                }

                setMaxHandles(max); 
                setPrefHandles((int) ((double) max * 0.9));

                Log.getLogger().debug("*** HANDLES_MAX: " + HANDLES_MAX);
                Log.getLogger().debug("*** HANDLES_PREF: " + HANDLES_PREF);

                // Never exits; an exception is logged and the loop sleeps again.
                while(true)
                {
                    try
                    {
                        // While fast tracking is off, pending records stay in the list.
                        if(StackDispatcher.isFastTracking())
                        {
                            int size = s_fastTempList.size();
                            // Waits for more than 100 pending records so they are moved as a
                            // batch.
                            if (size > 100)
                            {
                                long start = System.currentTimeMillis();
                                List clone = new ArrayList(s_fastTempList.size()+10);
                                // The synchronized list uses itself as its lock, so copy and clear
                                // are atomic against fastTrack's add and no record is lost between
                                // them.
                                synchronized (s_fastTempList)
                                {
                                    clone.addAll(s_fastTempList);
                                    s_fastTempList.clear();
                                }
                                Iterator i = clone.iterator();
                                while (i.hasNext())
                                {
                                    StackInfo si = (StackInfo) i.next();
                                    Object o = si.Object;
                                    // getFastStack therefore returns records whose Object field is
                                    // null; the map key is the record's only link to the object.
                                    si.Object = null; //for weak ref
                                    try
                                    {
                                        // A record that hits ConcurrentModificationException is
                                        // dropped.
                                        s_fastTrackingMap.put(o, si);
                                    }
                                    catch (ConcurrentModificationException cme)
                                    {
                                        //
                                    }
                                }
                                // Runs after each batch; the printed size is read afterwards. The
                                // printed count is the size seen before copying, which can be
                                // lower than the number moved.
                                System.gc();
                                long end = System.currentTimeMillis();
                                int newSize = s_fastTrackingMap.size();
                                System.out.println("Transferred " + size + " objects to Alloc Map (size: " + newSize + ") in " + (end-start) + "ms");
                            }
                        }
                        Thread.sleep(100);
                    }
                    catch (Exception e)
                    {
                        Log.getLogger().error(ALLOC_TRANSFER_THREAD, e);
                    }
                }
            }
        };
        // As a daemon it does not keep the JVM alive.
        t.setDaemon(true);
        t.setName(ALLOC_TRANSFER_THREAD);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    public static void setDisabled(boolean disabled)
    {
        s_disabled = disabled;
    }

    /**
     * Stores the value both in the static field and as an agent property.
     */
    public static void setMaxHandles(int max)
    {
        HANDLES_MAX = max;
        Rules.setAgentProperty("HANDLES_MAX", max);
    }

    public static void setPrefHandles(int pref)
    {
        HANDLES_PREF = pref;
        Rules.setAgentProperty("HANDLES_PREF", pref);
    }

   /**
    * Finds the hard limit on open file descriptors. Windows gets 65536. On minor version above 4
    * it asks UnixOperatingSystemMXBean. Otherwise, or if that yields null, it runs "ulimit -n -H"
    * through the agent. No output means 1024, "unlimited" means 65536 and unparsable output falls
    * back to 1024.
    */
   private static int ulimit()
    {
        if (VersionUtils.isWindows())
        {
            return 64*1024;
        }

        String ulimit = null;
        if (VersionUtils.getMinorVersion() > 4)
        {
            try
            {
                ulimit = (String) AccessController.doPrivileged(new PrivilegedExceptionAction()
                {
                    public Object run() throws IOException, InterruptedException
                    {
                        OperatingSystemMXBean osmxb = ManagementFactory.getOperatingSystemMXBean();

                        // Any Throwable here returns null, which sends the method on to the shell
                        // fallback.
                        try
                        {
                            if (!(osmxb instanceof UnixOperatingSystemMXBean))
                            {
                                return null;
                            }

                            UnixOperatingSystemMXBean uosmxb = (UnixOperatingSystemMXBean) osmxb;
                            return String.valueOf(uosmxb.getMaxFileDescriptorCount());
                        }
                        catch (Throwable t)
                        {
                            return null;
                        }
                        
                    }
                });
            }
            catch (PrivilegedActionException e)
            {
                Log.getLogger().error("ulimit", e);
            }

        }

        if (ulimit != null)
        {
            // Caps the long MXBean value, e.g. a count of 2^40 becomes Integer.MAX_VALUE.
            return (int) Math.min(Long.parseLong(ulimit), Integer.MAX_VALUE);
        }

        String[] cmd = new String[]{"ulimit", "-n", "-H"};
        try
        {
            ulimit = Agent.getInstance().exec(cmd, false);
        }
        catch (Throwable ex)
        {
            // Logs only the cause; ulimit stays null and becomes "1024" below.
            Log.getLogger().warn("exec(" + StringUtils.toString(cmd, " ") + "): " + ex.getCause());
        }

        if (ulimit == null)
        {
            ulimit = "1024";
        }

        //check for unlimited
        if ("unlimited".equals(ulimit.trim()))
        {
            return 64 * 1024; //same as Windows
        }

        try
        {
            return Integer.parseInt(ulimit.trim());
        }
        catch (Exception e)
        {
            Log.getLogger().error("Could not determine ulimit (got " + ulimit + ") , falling back to default value (1024)", e);
            return 1024;
        }
    }

    public static void track(String clazz, Object o)
    {
        // This is a per-thread re-entry guard. Allocations made while tracking can call track
        // again on the same thread, and those nested calls return at once. The finally block
        // clears the guard on every return made after this check.
        if (s_preventRecursion.get() != null) return;
        try
        {
            // This early return still runs the finally block, which clears a guard that was not
            // yet set.
            if (Agent.DEACTIVATED || s_disabled) return;

            s_preventRecursion.set(o);

            if (s_callLogger.isDevEnabled()) s_callLogger.dev("InstanceTracker.track: " + clazz + " (" + o.getClass().getName() + ")");

            // Ordinary objects are recorded only after dispatching has started; FileDescriptors
            // are counted from the start.
            if (!(o instanceof FileDescriptor))
            {
                if (!TransactionDispatcher.isDispatchingStarted()) return;

                String cn = o.getClass().getName();

                WeakHashMap instances;
                // The class map is created before the checks below, so tracks(cn) turns true even
                // when the object is then skipped.
                synchronized (s_trackingMap)
                {
                    instances = (WeakHashMap) s_trackingMap.get(cn);
                    if (instances == null) s_trackingMap.put(cn, instances = new WeakHashMap());
                }

                // Instances of this class get a registered but always empty map.
                if ("sun.awt.shell.Win32ShellFolder2".equals(cn)) return;

                boolean track = false;
                // only track objects whose hashCode() can be called
                try
                {
                    // WeakHashMap.put calls hashCode, so probing first catches an Exception here
                    // instead of inside put. An Error still reaches the outer catch.
                    o.hashCode();
                    track = true;
                }
                catch (Exception e)
                {
                    //
                }

                if (track)
                {
                    synchronized (instances)
                    {
                        // getObjectGraph reads this "" back as the node value.
                        instances.put(o, "");
                    }
                }
            }
            else
            {
                synchronized (s_handleMap)
                {
                    s_handleMap.put(o, Boolean.TRUE);
                    // Above HANDLES_MAX it forces GC at most once a second. Above HANDLES_PREF it
                    // does so only when the agent is idle and 10 s have passed. Example with
                    // 1024/768: size 1100 with the last GC 2 s ago takes the first branch; size
                    // 800, idle, last GC 15 s ago takes the second.
                    if (s_handleMap.size() > HANDLES_MAX && (System.currentTimeMillis() - s_lastTriggeredGC > 1000))
                    {
                        Log.getLogger().warn("Max handles limit (" + HANDLES_MAX + " ) approaching - forcing GC...");
                        Agent.getInstance().gc();
                        Agent.getInstance().gc();
                        s_lastTriggeredGC = System.currentTimeMillis();
                    }
                    else if (s_handleMap.size() > HANDLES_PREF && (AgentStats.getInstance().isIdle(0.2d)) && (System.currentTimeMillis() - s_lastTriggeredGC > 10000))
                    {
                        Log.getLogger().warn("Preferred handles limit (" + HANDLES_PREF + ") approaching - triggering GC...");
                        Agent.getInstance().gc();
                        Agent.getInstance().gc();
                        s_lastTriggeredGC = System.currentTimeMillis();
                    }
                }
            }
        }
        catch (Throwable t)
        {
            Log.getLogger().error("Track " + o.getClass().getName() + " as " + clazz, t);
        }
        finally
        {
            // Clears the guard on every path past the first check, including returns made before
            // it was set.
            s_preventRecursion.set(null);
        }
    }

    /**
     * Samples allocations without touching s_disabled. Classes whose names start with
     * java.lang.Thread are skipped, which also covers java.lang.ThreadLocal and
     * java.lang.ThreadGroup.
     */
    public static void fastTrack(Object o)
    {
        if (s_trackCounter++ % s_trackMultiplier != 0) return;

        //skip threads and contexts where dispatching is suspended
        if ((o.getClass().getName().startsWith("java.lang.Thread")) || TransactionDispatcher.isDispatchingSuspended() || StackDispatcher.isDispatchingSuspended() || StackDispatcher.isNonDispatchingThread()) return;

        try
        {
            // Dispatching is suspended while the record is built and resumed in finally, even if
            // building or adding throws.
            StackDispatcher.suspendDispatching(true);
            s_fastTempList.add(new StackInfo(o, Thread.currentThread(), StackDispatcher.getCurrentFrame(), System.currentTimeMillis()));
        }
        catch (Throwable t)
        {
           Log.getLogger().error("fastTrack", t);
        }
        finally
        {
            StackDispatcher.suspendDispatching(false);
        }
    }

    /**
     * Snapshots the entries under the outer lock, then copies each class map under its own lock
     * before calling hashCode and toString. Each class becomes a path, and each live instance a
     * child labelled "class@hash [toString]" with the hash as its number.
     */
    public static ClassNode getTrackedObjects()
    {
        ClassNode root = new ClassNode();
        List entries;
        synchronized (s_trackingMap)
        {
            entries = new ArrayList(s_trackingMap.entrySet());
        }
        Iterator i = entries.iterator();
        while (i.hasNext())
        {
            Map.Entry e = (Map.Entry) i.next();
            String clazz = (String) e.getKey();
            Map objects = (Map) e.getValue();
            if (objects != null)
            {
                // Added even when the class has no live instances left.
                ClassNode classNode = root.addPath(clazz, 0);
                synchronized (e.getValue())
                {
                    objects = new HashMap(objects);
                }
                Iterator j = objects.keySet().iterator();
                while (j.hasNext())
                {
                    Object o = j.next();
                    if (o != null)
                    {
                        String s = o.getClass().toString() + "@" + Integer.toHexString(o.hashCode());
                        String t = o.toString();
                        classNode.add(s + " [" + t + "]", o.hashCode());
                    }
                }
            }
        }
        return root;
    }

    /**
     * Throws IllegalArgumentException for a class that was never tracked. Renders the first
     * instance found whose hashCode matches; with a hash collision, iteration order decides. With
     * no match it returns an empty root.
     */
    public static ClassNode getObjectGraph(String clazz, int hashCode)
    {
        ClassNode root = new ClassNode();
        Map classMap = (Map) s_trackingMap.get(clazz);
        if (classMap == null)
        {
            throw new IllegalArgumentException(clazz);
        }

        Map snapshot;
        synchronized (classMap)
        {
            snapshot = new HashMap(classMap);
        }
        Iterator i = snapshot.entrySet().iterator();
        while (i.hasNext())
        {
            Map.Entry e = (Map.Entry) i.next();
            Object o = e.getKey();
            String stack = (String) e.getValue();
            if (o != null && o.hashCode() == hashCode)
            {
                buildObjectNode(root, o);
                root.setValue(stack);
                break;
            }
        }
        return root;
    }

    /**
     * Starts with an empty visited set at depth 0.
     */
    public static void buildObjectNode(ClassNode node, Object o)
    {
        buildObjectNode(node, o, new HashSet(), 0);
    }

    /**
     * Adds one child per field declared directly on the object's class; inherited fields are not
     * listed. Each child gets a type label and a value. Non-String references are expanded
     * recursively unless already visited.
     */
    public static void buildObjectNode(ClassNode node, Object o, Set visited, int depth)
    {
        if (depth > MAX_GRAPH_DEPTH) return;

        if (o == null)
        {
            node.add("null", 0);
            return;
        }

        try
        {
            // HashSet.add calls hashCode; an object whose hashCode throws is left unexpanded.
            visited.add(o);
        }
        catch (Exception e)
        {
            return;
        }

        Class c = o.getClass();
        Field[] fields = c.getDeclaredFields();
        for (int i=0; i<fields.length; i++)
        {
            Field f = fields[i];
            String name = f.getName();
            Object value = null;
            try
            {
                fields[i].setAccessible(true);
                value = fields[i].get(o);
            }
            catch (IllegalAccessException e)
            {
                // The value stays null, so the field is shown without a value or children.
                Log.getLogger().error(name, e);
            }

            ClassNode fNode = node.add(name, getModifierExt(c, fields[i]));
            if (f.getType().isArray())
            {
                // Interim label such as "int[]"; a non-null array replaces it with a
                // length-bearing label below.
                fNode.setType(f.getType().getComponentType().getName() + "[]");
            }
            else
            {
               fNode.setType(f.getType().getName());
            }

            if (value == null)
            {
                //do nothing
            }
            else
            {
                if (f.getType().isArray())
                {
                    if (f.getType().getComponentType().isPrimitive())
                    {
                        if (value instanceof int[])
                        {
                            int[] array = (int[]) value;
                            fNode.setType("int[" + array.length + "]");
                            // Both sides of & are evaluated, which gives the same result as &&.
                            // Example: an int[25] is labelled "int[25]" with children [0] to [9].
                            for (int j=0; j < array.length & j < 10; j++)
                            {
                                ClassNode pNode = fNode.add("[" + j + "]", 0);
                                pNode.setValue(String.valueOf(array[j]));
                            }
                        }
                        else if (value instanceof char[])
                        {
                            char[] array = (char[]) value;
                            fNode.setType("char[" + array.length + "]");
                            for (int j=0; j < array.length & j < 10; j++)
                            {
                                ClassNode pNode = fNode.add("[" + j + "]", 0);
                                pNode.setValue(String.valueOf(array[j]));
                            }
                        }
                        else if (value instanceof short[])
                        {
                            short[] array = (short[]) value;
                            fNode.setType("short[" + array.length + "]");
                            for (int j=0; j < array.length & j < 10; j++)
                            {
                                ClassNode pNode = fNode.add("[" + j + "]", 0);
                                pNode.setValue(String.valueOf(array[j]));
                            }
                        }
                        else if (value instanceof long[])
                        {
                            long[] array = (long[]) value;
                            fNode.setType("long[" + array.length + "]");
                            for (int j=0; j < array.length & j < 10; j++)
                            {
                                ClassNode pNode = fNode.add("[" + j + "]", 0);
                                pNode.setValue(String.valueOf(array[j]));
                            }
                        }
                        else if (value instanceof double[])
                        {
                            double[] array = (double[]) value;
                            fNode.setType("double[" + array.length + "]");
                            for (int j=0; j < array.length & j < 10; j++)
                            {
                                ClassNode pNode = fNode.add("[" + j + "]", 0);
                                pNode.setValue(String.valueOf(array[j]));
                            }
                        }
                        else if (value instanceof float[])
                        {
                            float[] array = (float[]) value;
                            fNode.setType("float[" + array.length + "]");
                            for (int j=0; j < array.length & j < 10; j++)
                            {
                                ClassNode pNode = fNode.add("[" + j + "]", 0);
                                pNode.setValue(String.valueOf(array[j]));
                            }
                        }
                        else if (value instanceof byte[])
                        {
                            byte[] array = (byte[]) value;
                            fNode.setType("byte[" + array.length + "]");
                            for (int j=0; j < array.length & j < 10; j++)
                            {
                                ClassNode pNode = fNode.add("[" + j + "]", 0);
                                pNode.setValue(String.valueOf(array[j]));
                            }
                        }
                        else if (value instanceof boolean[])
                        {
                            boolean[] array = (boolean[]) value;
                            fNode.setType("boolean[" + array.length + "]");
                            for (int j=0; j < array.length & j < 10; j++)
                            {
                                ClassNode pNode = fNode.add("[" + j + "]", 0);
                                pNode.setValue(String.valueOf(array[j]));
                            }
                        }
                    }
                    else
                    {
                        Object[] array = (Object[]) value;
                        // Label such as "java.lang.String [3]".
                        fNode.setType(f.getType().getComponentType().getName() + " [" + array.length + "]");
                        for (int j=0; j < array.length & j < 10; j++)
                        {
                            ClassNode oNode = fNode.add("[" + j + "]", 0);
                            // A null element keeps its empty child node.
                            if (array[j] == null) continue;
                            oNode.setType(array[j].getClass().getName());
                            // String elements are matched by name and shown as values rather than
                            // expanded.
                            if (array[j].getClass().getName().equals(String.class.getName()))
                            {
                                oNode.setValue((String) array[j]);
                            }
                            else
                            {
                                boolean visit = false;
                                try
                                {
                                    // contains calls hashCode and equals; a NullPointerException
                                    // from them leaves visit false, so the element is skipped.
                                    visit = !visited.contains(array[j]);
                                }
                                catch (NullPointerException npe)
                                {
                                    //
                                }
                                if (visit)
                                {
                                    buildObjectNode(oNode, array[j], visited, depth+1);
                                }
                            }
                        }
                    }
                }
                else
                {
                    String szValue;
                    try
                    {
                        szValue = value.toString();
                    }
                    catch (NullPointerException npe)
                    {
                        // Only NullPointerException is handled here; other exceptions from
                        // toString propagate.
                        szValue = value.getClass().getName() + "@???";
                    }

                    fNode.setValue(szValue);
                    // Adds the runtime class, e.g. "java.util.List [java.util.ArrayList]".
                    fNode.setType(fNode.getType() + " [" + value.getClass().getName() + "]");
                }
            }

            // c is never an array class, so that test always passes. Array fields recurse too, but
            // an array class declares no fields, so the call only adds the array to visited.
            if (!f.getType().isPrimitive() && !c.isArray() && value != null && !value.getClass().getName().equals(String.class.getName()))
            {
                boolean visit = false;
                try
                {
                    visit = !visited.contains(value);
                }
                catch (NullPointerException npe)
                {
                    //
                }
                if (visit)
                {
                    buildObjectNode(fNode, value, visited, depth+1);
                }
            }
        }
    }

    /**
     * True once any instance reached the get-or-create step in track(), even if none was stored.
     */
    public static boolean tracks(String clazz)
    {
        return s_trackingMap.containsKey(clazz);
    }

    /**
     * Returns the live WeakHashMap, not a copy; the code here copies it under its own lock before
     * iterating. Unknown classes give a new empty HashMap.
     */
    public static Map walk(String clazz)
    {
        Map heap = (Map) s_trackingMap.get(clazz);
        if (heap != null)
        {
            return heap;
        }
        else
        {
            return new HashMap();
        }
    }

    /**
     * Null for objects not sampled or still waiting in the pending list.
     */
    public static StackInfo getFastStack(Object o)
    {
        return (StackInfo) s_fastTrackingMap.get(o);
    }

    /**
     * Uses the modifiers of a getter declared on the same class if there is one, e.g. field
     * "count" looks for getCount(), otherwise the field's own modifiers. Inherited getters and
     * "is" getters are not considered.
     */
    private static int getModifierExt(Class clazz, Field f)
    {
        String fName = f.getName();
        String mName = "get" + fName.substring(0,1).toUpperCase() + fName.substring(1);
        try
        {
            Method m = clazz.getDeclaredMethod(mName);
            return m.getModifiers();
        }
        catch (NoSuchMethodException e)
        {
            return f.getModifiers();
        }
    }
}
