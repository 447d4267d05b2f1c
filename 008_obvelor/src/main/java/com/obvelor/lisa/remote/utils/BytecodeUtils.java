package com.obvelor.lisa.remote.utils;

import com.obvelor.javassist.ClassPool;
import com.obvelor.javassist.CtBehavior;
import com.obvelor.javassist.CtClass;
import com.obvelor.javassist.CtMethod;
import com.obvelor.javassist.NotFoundException;
import com.obvelor.javassist.bytecode.CodeAttribute;
import com.obvelor.javassist.bytecode.ConstPool;
import com.obvelor.lisa.remote.Agent;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.vse.VSEException;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.WeakHashMap;

/**
 * Contains various methods for dealing with bytecode (analyzing, etc.)
 */
public class BytecodeUtils
{
  private static final Log    s_logger     = Log.getLogger(BytecodeUtils.class
                                               .getName());

  /**
   * Sentinel work-list entries for the analysis loop in isPure. Real bytecode indexes stay far
   * below these values, so popping one means "restore the saved context" instead of "go to an
   * instruction".
   */
  private static final int    RESTORE_CONTEXT = Integer.MAX_VALUE;
  /**
   * Sentinel paired with RESTORE_CONTEXT. Popping it clones the current stack, slots and return
   * value, so that each switch target is analysed with its own copy of the state.
   */
  private static final int    SAVE_CONTEXT = Integer.MAX_VALUE - 1;

  // Caches purity for methods
  private static Map          s_pureMethodCache = Collections.synchronizedMap( new WeakHashMap() );

  // Purity calculations are aggressive. These will be ignored when computing purity
  private static Set          s_ignoredClasses = new HashSet();
  private static Set          s_ignoredMethods = new HashSet();

  static
  {
    // Any method invocations or field accesses on these objects are ignored,
    // so that simple things done with String and the wrappers do not count as impure
    s_ignoredClasses.add("java.lang.String");
    s_ignoredClasses.add("java.lang.StringBuilder");
    s_ignoredClasses.add("java.lang.StringBuffer");
    s_ignoredClasses.add("java.lang.Boolean");
    s_ignoredClasses.add("java.lang.Byte");
    s_ignoredClasses.add("java.lang.Character");
    s_ignoredClasses.add("java.lang.Double");
    s_ignoredClasses.add("java.lang.Float");
    s_ignoredClasses.add("java.lang.Integer");
    s_ignoredClasses.add("java.lang.Long");
    s_ignoredClasses.add("java.lang.Short");

    // Individual methods that are ignored
    s_ignoredMethods.add("java.lang.Object.getClass()Ljava/lang/Class;");
    s_ignoredMethods.add("java.lang.Class.getName()Ljava/lang/String;");
  }

  /**
   * Check if the specified method can be ignored
   */
  private static boolean ignoreInvoke(String className, String methodName, String methodSig)
  {
    return s_ignoredClasses.contains(className) || s_ignoredMethods.contains(className + "." + methodName + methodSig);
  }

  /**
   * Check if the specified field access can be ignored
   */
  private static boolean ignoreFieldAccess(String className)
  {
    return s_ignoredClasses.contains(className);
  }

  static boolean isPrimitive(String type)
  {
    return type.equals("B") || type.equals("C") || type.equals("D") || type.equals("F") || type.equals("I") ||
      type.equals("J") || type.equals("S") || type.equals("Z");
  }

  /**
   * Per-analysis state kept as three parallel stacks: operand stack, local slots and pending
   * return value. pushFrame and save both push all three, and restore pops all three, so they
   * always stay the same depth.
   */
  static class CallContext
  {
    private Stack m_stackStacks;
    private Stack m_stackSlots;
    private Stack m_stackRet;
    private HashMap m_visitedMethodCache;

    public CallContext()
    {
      m_stackStacks = new Stack();
      m_stackStacks.push(new MethodStack());
      m_stackSlots = new Stack();
      m_stackSlots.push(new LocalVarSlots());
      m_stackRet = new Stack();
      m_stackRet.push(null);
      m_visitedMethodCache = new HashMap();
    }

    /**
     * Access to current stack
     */
    public MethodStack stack()
    {
      return (MethodStack)m_stackStacks.lastElement();
    }

    /**
     * Access to current slots
     */
    public LocalVarSlots slots()
    {
      return (LocalVarSlots)m_stackSlots.lastElement();
    }

    /**
     * Restore data from a backup
     */
    public void restore()
    {
      // Only m_stackStacks is checked, because the three stacks are always pushed and popped
      // together.
      if (m_stackStacks.empty())
        throw new BytecodeParseException("Backup is empty");
      m_stackStacks.pop();
      m_stackSlots.pop();
      m_stackRet.pop();
    }

    /**
     * Push up to represent moving to a method being invoked
     */
    public void pushFrame()
    {
      m_stackStacks.push(new MethodStack());
      m_stackSlots.push(new LocalVarSlots());
      m_stackRet.push(null);
    }

    /**
     * Pop up to represent moving up to the caller
     */
    public void popFrame()
    {
      // Leaving a callee frame and undoing a branch save both use the same three-stack pop.
      restore();
    }

    /**
     * Backup data
     */
    public void save()
    {
      // Clone method stack
      m_stackStacks.push(new MethodStack((MethodStack)m_stackStacks.lastElement()));

      // Clone slots
      m_stackSlots.push(new LocalVarSlots((LocalVarSlots)m_stackSlots.lastElement()));

      // Save RET in case we return through different locations
      m_stackRet.push(m_stackRet.lastElement());
    }

    /**
     * Store return value
     */
    public void ret(StackElement e)
    {
      // Only the first non-null return value is kept in each level. Passing null, or returning
      // again after a value is already stored, is ignored.
      if (e != null && m_stackRet.lastElement() == null) {
        m_stackRet.pop();
        m_stackRet.push(e);
      }
    }

    /**
     * Retrieve return value
     */
    public StackElement getRet()
    {
      StackElement e = (StackElement)m_stackRet.lastElement();
      if (e == null)
        throw new BytecodeParseException("Return value was not found");
      return e;
    }

    /**
     * Check if method visited before
     */
    public boolean checkVisitedCache(Class clazz, String method, String sig)
    {
      Set methods = (Set)m_visitedMethodCache.get(clazz);
      if (methods != null)
        return methods.contains(method + sig);
      else
        return false;
    }

    /**
     * Cache a method
     */
    public void cacheVisited(Class clazz, String method, String sig)
    {
      // Marking the same method twice on one analysis is an error. This catches re-entry that the
      // visited check should have caught first.
      Set methods = (Set)m_visitedMethodCache.get(clazz);
      String key = method + sig;
      if (methods == null) {
        methods = new HashSet();
        methods.add(key);
        m_visitedMethodCache.put(clazz, methods);
      }
      else {
        if (methods.contains(key))
          throw new BytecodeParseException("Method is already in the cache");
        methods.add(key);
      }
    }
  }

  static class LocalVarSlots
  {
    private Map m_slots;

    public LocalVarSlots()
    {
      m_slots = new HashMap();
    }

    /**
     * Clone
     */
    public LocalVarSlots(LocalVarSlots s)
    {
      Map newMap = new HashMap();
      Iterator it = s.m_slots.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry entry = (Map.Entry)it.next();
        newMap.put(entry.getKey(), entry.getValue());
      }
      m_slots = newMap;
    }

    /**
     * Store
     */
    public void put(int slot, String clazz, Object o)
    {
      put(slot, new StackElement(clazz, o));
    }

    /**
     * Store
     */
    public void put(int slot, StackElement element)
    {
      m_slots.put(new Integer(slot), element);
    }

    /**
     * Retrieve type
     */
    public Class getType(int slot)
    {
      return get(slot).getType();
    }

    /**
     * Retrieve
     */
    private StackElement get(int slot)
    {
      StackElement result = (StackElement)m_slots.get(new Integer(slot));
      if (result == null)
        throw new BytecodeParseException("Slot is empty");
      return result;
    }
  }

  /**
   * A type-tracking model of the JVM operand stack. Each entry is a StackElement. Long and double
   * are one entry each, not two slots.
   */
  static class MethodStack
  {
    private Stack m_stack;

    public MethodStack()
    {
      m_stack = new Stack();
    }

    /**
     * Clone
     */
    public MethodStack(MethodStack s)
    {
      Stack newStack = new Stack();
      for (int i = 0; i < s.m_stack.size(); i++) {
        newStack.push(s.m_stack.get(i));
      }
      m_stack = newStack;
    }

    /**
     * Push
     */
    public void push(String clazz, Object o)
    {
      push(new StackElement(clazz, o));
    }

    /**
     * Push
     */
    public void push(StackElement element)
    {
      m_stack.push(element);
    }

    /**
     * Pop
     */
    public StackElement pop()
    {
      if (m_stack.empty())
        throw new BytecodeParseException("Popping empty stack");

      return (StackElement)m_stack.pop();
    }

    public void popObj()
    {
      StackElement e = pop();
      if (isPrimitive(e.getTypeName()))
        throw new BytecodeParseException("Not an object");
    }

    public StackElement pop1()
    {
      StackElement e = pop();
      String type = e.getTypeName();
      // A single-word pop rejects "J" and "D". Category-2 values must go through pop2.
      if (type.equals("J") || type.equals("D"))
        throw new BytecodeParseException("Double word on stack");
      return e;
    }

    public StackElement pop2()
    {
      StackElement e = pop();
      String type = e.getTypeName();
      if (!type.equals("J") && !type.equals("D"))
        throw new BytecodeParseException("Not a double word on stack");
      return e;
    }

    public void pushPrim(String type)
    {
      if (!"B".equals(type) && !"C".equals(type) && !"D".equals(type) && !"F".equals(type) &&
          !"I".equals(type) && !"J".equals(type) && !"S".equals(type) && !"Z".equals(type))
        throw new BytecodeParseException("Not primitive type");

      push(new StackElement(type, null));
    }

    public void popPrim(String type)
    {
      StackElement e = pop();
      String eType = e.getTypeName();
      // "B" and "Z" are accepted for each other, because byte and boolean arrays share the same
      // load and store opcodes. Every other type must match exactly.
      if (!((eType.equals("B") || eType.equals("Z")) && (type.equals("B") ||
        type.equals("Z"))) && !eType.equals(type))
        throw new BytecodeParseException("Type mismatch");
    }

    public void clear()
    {
      m_stack.clear();
    }

    public void dup()
    {
      StackElement e = pop1();
      push(e);
      push(e);
    }

    public void dupX1()
    {
      StackElement e1 = pop1();
      StackElement e2 = pop1();
      push(e1);
      push(e2);
      push(e1);
    }

    public void dupX2()
    {
      StackElement e1 = pop1();
      // Unlike the JVM form, DUP_X2 here always takes three single-word values. A long or double
      // below the top is rejected by pop1.
      StackElement e2 = pop1();
      StackElement e3 = pop1();
      push(e1);
      push(e3);
      push(e2);
      push(e1);
    }

    public void dup2()
    {
      StackElement e = pop2();
      push(e);
      push(e);
    }

    public void dup2X1()
    {
      StackElement e1 = pop2();
      StackElement e2 = pop1();
      push(e1);
      push(e2);
      push(e1);
    }

    public void dup2X2()
    {
      StackElement e1 = pop2();
      // DUP2_X2 is modelled only for the form with two category-2 values. Every other JVM form
      // throws at pop2.
      StackElement e2 = pop2();
      push(e1);
      push(e2);
      push(e1);
    }
  }

  static class StackElement
  {
    private String m_className;
    private String m_javaClassName;
    private Object m_object;

    public StackElement(String clazz, Object o)
    {
      if (clazz == null)
        throw new BytecodeParseException("Must provide type");
      // When a real object is known, its runtime class replaces the declared type. This lets later
      // field reads and virtual calls resolve against the actual subclass.
      if (o != null) {
        // Get actual object type
        clazz = "L" + o.getClass().getName() + ";";
        m_object = o;
      }

      clazz = clazz.replace('/', '.');
      if (clazz.charAt(0) == 'L') {
        // Class type
        m_className = clazz;
        m_javaClassName = clazz.substring(1, clazz.length() - 1);
      }
      else if (clazz.charAt(0) == '[') {
        // Array type
        m_javaClassName = clazz;
        m_className = clazz;
      }
      else if (clazz.equals("B") || clazz.equals("C") || clazz.equals("D") || clazz.equals("F") ||
        clazz.equals("I") || clazz.equals("J") || clazz.equals("S")) {
        // Primitive type
        m_javaClassName = clazz;
        m_className = clazz;
      }
      else
        throw new BytecodeParseException("Unexpected type: " + clazz);
    }

    public String getTypeName()
    {
      return m_className;
    }

    public Class getType()
    {
      if (m_object == null) {
        // NOTE: we may end up here when we encounter primitive types,
        // or in cases when we don't have true object available. In such cases,
        // it is not a 100% guarantee that this class will be found by classloader
        Class clazz = Agent.getInstance().findClass(m_javaClassName);
        if (clazz == null)
          throw new BytecodeParseException("Could not locate class" + m_javaClassName);
        return clazz;
      }
      else
        return m_object.getClass();
    }

    public Object getObj()
    {
      return m_object;
    }
  }

  static class BytecodeParseException extends RuntimeException
  {
      private CallContext m_context;
      private int m_index;
      private String m_msg;

      public BytecodeParseException(CallContext context, int index, String msg)
      {
        m_context = context;
        m_index = index;
        m_msg = msg;
      }

      public BytecodeParseException(String msg)
      {
        m_msg = msg;
      }

      @Override
      public String toString()
      {
        // The context and bytecode index are reported only when the three-argument constructor was
        // used.
        StringBuilder builder = m_context != null  ?
            new StringBuilder("Error: " + m_msg + ". Bytecode index: " + m_index + ". Context: " + m_context) :
              new StringBuilder("Error: " + m_msg + ".");

        return builder.toString();
      }
  }

  /**
   * Check pure cache for the method
   */
  private static Boolean checkPureCache(Class clazz, String method, String sig)
  {
    Map methods = (Map)s_pureMethodCache.get(clazz);
    return (methods != null ? (Boolean)methods.get(method + sig) : null);
  }

  /**
   * Cache method purity
   */
  private static void cachePure(Class clazz, String method, String sig, boolean pure)
  {
    Map methods = (Map)s_pureMethodCache.get(clazz);
    if (methods == null) {
      // The WeakHashMap key is the Class, so the cache entries for a class go away once that class
      // is unloaded. The inner map is synchronized, while the put on the outer map is not atomic
      // with the get.
      s_pureMethodCache.put(
          clazz,
          methods = Collections.synchronizedMap(new HashMap())
      );
    }

    methods.put(method + sig, pure);
  }

  /**
   * Check whether a method is pure, using the given arguments as the
   * initial values of the method's local variables
   */
  public static synchronized boolean isPure(
    Class clazz, String method, String sig, Object[] args, boolean isStatic)
  {
    // transaction_check_purity overrides the analysis. -1 forces "not pure", 1 forces "pure", and
    // any other value runs the bytecode analysis. These forced answers are never cached.
    if (Rules.transaction_check_purity.get() == -1)
      return false;

    if (Rules.transaction_check_purity.get() == 1)
      return true;

    // Attempt to read from cache
    Boolean value = checkPureCache(clazz, method, sig);
    if (value != null)
      return value.booleanValue();

    // Any parse failure or exception leaves pure false. The method is then cached as impure for
    // that class, so the analysis is not retried.
    boolean pure = false;
    try {
      CallContext context = new CallContext();

      int slot = 0;
      if (!isStatic) {
        // Slot 0 of an instance method holds the receiver, and it is taken from args[0]. Declared
        // parameters then fill the following slots.
        context.slots().put(slot, "L" + clazz.getName() + ";", args[slot]);
        slot++;
      }

      int start = 1;
      int off = start;
      while (off < sig.length()) {
        char c = sig.charAt(off);
        if (c == ')') break;
        // A '[' only advances off. The element type that follows ends the parameter, so one array
        // parameter uses one slot, and its type keeps the '['.
        if (c == '[') {
          off++;
          continue;
        }
        else {
          String type;
          if (c == 'L') {
            // The parameter ends at the first ';' from its own start
            off = sig.indexOf(';', off) + 1;
            type = sig.substring(start, off);
          }
          else {
            off = off + 1;
            type = sig.substring(start, off + 1);
          }

          start = off;
          context.slots().put(slot, type, args[slot]);
        }
        slot++;
      }

      // Every argument must have been matched to a slot, or the call is rejected as a parse error
      // and cached as impure.
      if (slot != args.length)
        throw new BytecodeParseException("Incorrect number of parameters.");

      pure = isPure(clazz, method, sig, context);
    }
    catch (BytecodeParseException e) {
         s_logger.warn("isPure: " + e);
    }
    catch (Throwable t) {
        s_logger.error("Error parsing class: " + clazz.getName() + "." + method + sig, t);
    }

    // Cache
    cachePure(clazz, method, sig, pure);

    return pure;
  }

  /**
   * Check whether a method is pure - must be given a call trace
   */
  private static boolean isPure(Class clazz, String method, String sig, CallContext context)
  {
    // Holds indexes we've checked before in case there's a loop
    Set instrContext = new HashSet();
    boolean pure = false;

    // To be set if byte code is found
    CtClass cc = null;
    CtBehavior[] ms = null;
    CtBehavior m = null;
    byte[] b = null;

    Class orgClass = clazz;

    // Keeps names of full class hierarchy
    Set hierarchy = new HashSet();

    // The search walks up the superclass chain until some class declares a method with this exact
    // name and descriptor. Every class visited is recorded in hierarchy for the sequential-mode
    // checks.
    while (clazz != null) {
      hierarchy.add(clazz.getName());

      // Get bytecode and matching method via Javassist
      String name = clazz.getName();
      // A two-character name such as "[I" is a primitive array class. Such classes have no
      // bytecode, and their methods are treated as pure.
      if (name.charAt(0) == '[' && name.length() == 2)
        // Arrays of primitives are pure
        return true;

      cc = ClassUtils.toBaseCtClass(clazz);
      if (cc == null)
        throw new BytecodeParseException(context, 0, "Class bytecode not found (" +
            clazz.getName() + ")");

      ms = cc.getDeclaredBehaviors();
      m = null;
      for (int i = 0; i < ms.length; i++) {
        if (ms[i].getMethodInfo().getName().equals(method) &&
            ms[i].getSignature().equals(sig))
        {
          m = ms[i];
          break;
        }
      }

      if (m == null)
        // Could not find this method in the current class, so continue
        // up the class hierarchy
        clazz = clazz.getSuperclass();
      else {
        // A method already on the visited path, or listed in s_ignoredClasses or s_ignoredMethods,
        // is treated as pure. In non-sequential mode a null value of the declared return type is
        // still recorded, so the caller's getRet() finds something to return.
        if (context.checkVisitedCache(clazz, method, sig) ||
            ignoreInvoke(clazz.getName(), method, sig))
        {
          // Already visited or ignored - treat as pure
          if (!Rules.bytecode_analysis_sequential.get()) {
            // Need to return proper data type
            String retType = sig.substring(sig.indexOf(')') + 1);
            if (!retType.equals("V"))
              // Add a NULL value to force NPE if e.g. if method's return
              // value is immediately dereferenced
              context.ret(new StackElement(retType, null));
          }
          return true;
        }

        // 0x100 is the native access flag
        if ((m.getMethodInfo2().getAccessFlags() & 0x100) != 0) {
          if (clazz.getName().equals("java.lang.Object") ||
            clazz.getName().equals("java.lang.Class")) {
            // Native methods in Object and Class are treated as pure
            return true;
          }
          else {
            // Any other native method cannot be inspected, so be safe
            // and report a "negative" result
            cachePure(clazz, method, sig, false);
            return false;
          }
        }

        CodeAttribute ca = m.getMethodInfo2().getCodeAttribute();
        if (ca == null)
          throw new BytecodeParseException(context, 0, "Could not get code attribute");

        b = ca.getCode();
        if (b == null)
          throw new BytecodeParseException(context, 0, "Could not get class bytes");

        break;
      }
    }

    if (m == null) {
      // Could not find target member
      throw new BytecodeParseException(context, 0, "Could not find method");
    }

    CodeSource src = clazz.getProtectionDomain().getCodeSource();
    URL jar = null;
    if (src != null)
      jar = src.getLocation();

    // At this point, let's assume that given method will return pure result.
    // Bytecode analysis will prove that this assumption is wrong, when needed.
    // This is important in dealing with recursive calls.
    pure = true;

    // Save context
    context.cacheVisited(orgClass, method, sig);
    if (orgClass != clazz)
      context.cacheVisited(clazz, method, sig);

    // Indexes to be examined
    Stack next = new Stack();
    next.push(new Integer(0));

    // If given instruction count is wide, due to WIDE instruction
    boolean wide = false;

    // Cycle through the instructions
    while (pure && !next.isEmpty()) {
      int i = ((Integer)next.pop()).intValue();

      // Sequential mode visits every byte in order, with no stack simulation. Reaching exactly
      // b.length means the end of the code was hit normally.
      if (Rules.bytecode_analysis_sequential.get()) {
        // Instead of processing code conditionally by instruction type
        // as is done below, just go through each byte, sequentially,
        // in search of instructions that would cause purity to be false

        if (i == b.length) break;
        else if (i > b.length)
          throw new BytecodeParseException(context, i, "Index is out of range");
      }
      else {
        // Process code conditionally

        // Check if parsing loop encountered: a path reaching an index already walked ends there,
        // and the other scheduled paths go on
        if (instrContext.contains(new Integer(i)))
          continue;

        if (i == RESTORE_CONTEXT) {
          // Restore current context
          context.restore();
          continue;
        }
        else if (i == SAVE_CONTEXT) {
          // Save current context
          context.save();
          continue;
        }
        else if (i >= b.length)
          throw new BytecodeParseException(context, i, "Index is out of range");
        instrContext.add(new Integer(i));
      }

      // Get instruction
      int code = getUnsigned(b[i]);

      // getUnsigned always yields 0..255, so only the upper bound matters. Opcodes above 201 are
      // rejected here, before the switch.
      if (code < 0 || code > 201)
        // Instruction is not yet implemented or not a valid instruction
        throw new BytecodeParseException(context, i, "Unknown bytecode: " + code);

      // Process instruction
      switch (code) {
        // The following instructions deal with pushing static data onto the stack
        // Since we are dealing with actual data, none of these will affect purity

        case 16: // BIPUSH
          if (!Rules.bytecode_analysis_sequential.get())
            context.stack().pushPrim("I");

          // Schedule next index and move on
          next.push(new Integer(i + 2));
          break;

        case 17: // SIPUSH
          if (!Rules.bytecode_analysis_sequential.get())
            context.stack().pushPrim("I");

          // Schedule next index and move on
          next.push(new Integer(i + 3));
          break;

        case 18: // LDC
        case 19: // LDC_W
        case 20: // LDC2_W
          int index;
          if (code == 18) {
            index = getUnsigned(b, i + 1, 1);
            // Schedule next index and move on
            next.push(new Integer(i + 2));
          }
          else {
            index = getUnsigned(b, i + 1, 2);
            // Schedule next index and move on
            next.push(new Integer(i + 3));
          }

          if (!Rules.bytecode_analysis_sequential.get()) {
            // Get constant object
            Object value = cc.getClassFile2().getConstPool().getLdcValue(index);
            if (value instanceof String)
              context.stack().push("L" + value.getClass().getName() + ";", value);
            else if (value instanceof Integer)
              context.stack().pushPrim("I");
            else if (value instanceof Float)
              context.stack().pushPrim("F");
            else if (value instanceof Long)
              context.stack().pushPrim("J");
            else if (value instanceof Double)
              context.stack().pushPrim("D");
            else
              throw new BytecodeParseException(context, i, "Unknown LDC type");
          }
          break;

        // The following load a value from local variables onto the stack

        case 21: // ILOAD
          // WIDE sets this flag for exactly one instruction. Each consumer clears it, which makes
          // the following instruction read a 2-byte slot index and take 4 bytes in total.
          if (wide) {
            // Schedule next index and move on
            next.push(new Integer(i + 3));
            wide = false;
          }
          else {
            // Schedule next index and move on
            next.push(new Integer(i + 2));
          }

          if (!Rules.bytecode_analysis_sequential.get())
            context.stack().pushPrim("I");
          break;

        case 22: // LLOAD
          if (wide) {
            // Schedule next index and move on
            next.push(new Integer(i + 3));
            wide = false;
          }
          else {
            // Schedule next index and move on
            next.push(new Integer(i + 2));
          }

          if (!Rules.bytecode_analysis_sequential.get())
            context.stack().pushPrim("J");
          break;

        case 23: // FLOAD
          if (wide) {
            // Schedule next index and move on
            next.push(new Integer(i + 3));
            wide = false;
          }
          else {
            // Schedule next index and move on
            next.push(new Integer(i + 2));
          }

          if (!Rules.bytecode_analysis_sequential.get())
            context.stack().pushPrim("F");
          break;

       case 24: // DLOAD
          if (wide) {
            // Schedule next index and move on
            next.push(new Integer(i + 3));
            wide = false;
          }
          else {
            // Schedule next index and move on
            next.push(new Integer(i + 2));
          }

          if (!Rules.bytecode_analysis_sequential.get())
            context.stack().pushPrim("D");
          break;

        case 25: // ALOAD
          int slot;
          if (wide) {
            // Wide slot size
            slot = getUnsigned(b, i + 1, 2);
            // Schedule next index and move on
            next.push(new Integer(i + 3));
            wide = false;
          }
          else {
            slot = getUnsigned(b, i + 1, 1);

            // Schedule next index and move on
            next.push(new Integer(i + 2));
          }

          if (!Rules.bytecode_analysis_sequential.get())
            context.stack().push(context.slots().get(slot));
          break;

        // The following store values into the local var slots; the type
        // is guessed from the instruction

        case 54: // ISTORE
          if (wide) {
            // Wide slot size
            slot = getUnsigned(b, i + 1, 2);

            // Schedule next index and move on
            next.push(new Integer(i + 3));
            wide = false;
          }
          else {
            slot = getUnsigned(b, i + 1, 1);

            // Schedule next index and move on
            next.push(new Integer(i + 2));
          }

          // Guess base type
          if (!Rules.bytecode_analysis_sequential.get())
            context.slots().put(slot, "I", null);
          break;

        case 55: // LSTORE
          if (wide) {
            // Wide slot size
            slot = getUnsigned(b, i + 1, 2);

            // Schedule next index and move on
            next.push(new Integer(i + 3));
            wide = false;
          }
          else {
            slot = getUnsigned(b, i + 1, 1);

            // Schedule next index and move on
            next.push(new Integer(i + 2));
          }

          // Guess base type
          if (!Rules.bytecode_analysis_sequential.get())
            context.slots().put(slot, "J", null);
          break;

        case 56: // FSTORE
          if (wide) {
            // Wide slot size
            slot = getUnsigned(b, i + 1, 2);

            // Schedule next index and move on
            next.push(new Integer(i + 3));
            wide = false;
          }
          else {
            slot = getUnsigned(b, i + 1, 1);

            // Schedule next index and move on
            next.push(new Integer(i + 2));
          }

          // Guess base type
          if (!Rules.bytecode_analysis_sequential.get())
            context.slots().put(slot, "F", null);
          break;

        case 57: // DSTORE
          if (wide) {
            // Wide slot size
            slot = getUnsigned(b, i + 1, 2);

            // Schedule next index and move on
            next.push(new Integer(i + 3));
            wide = false;
          }
          else {
            slot = getUnsigned(b, i + 1, 1);

            // Schedule next index and move on
            next.push(new Integer(i + 2));
          }

          // Guess base type
          if (!Rules.bytecode_analysis_sequential.get())
            context.slots().put(slot, "D", null);
          break;

        case 58: // ASTORE
          if (wide) {
            // Wide slot size
            slot = getUnsigned(b, i + 1, 2);

            // Schedule next index and move on
            next.push(new Integer(i + 2));
            wide = false;
          }
          else {
            slot = getUnsigned(b, i + 1, 1);

            // Schedule next index and move on
            next.push(new Integer(i + 2));
          }

          if (!Rules.bytecode_analysis_sequential.get())
            context.slots().put(slot, context.stack().pop());
          break;

        // This opcode is IINC. When it follows WIDE it has a 2-byte slot and a 2-byte constant, so
        // the next index is i + 5 instead of i + 3. No stack or slot state changes.
        case 132: // WIDE, IINC
          if (wide) {
            // Schedule next index and move on
            next.push(new Integer(i + 5));
            wide = false;
          }
          else {
            // Schedule next index and move on
            next.push(new Integer(i + 3));
          }
          break;

          // Here we are dealing with instructions who's behavior depends on
          // conditions, or other method calls
        case 159: // IF_ICMPEQ
        case 160: // IF_ICMPNE
        case 161: // IF_ICMPLT
        case 162: // IF_ICMPGE
        case 163: // IF_ICMPGT
        case 164: // IF_ICMPLE
        case 165: // IF_ACMPEQ
        case 166: //IF_ACMPNE
          // Two-operand comparisons pop one more value
          if (!Rules.bytecode_analysis_sequential.get())
            context.stack().popPrim("I");
          // fall through
        case 153: // IFEQ
        case 154: // IFNE
        case 155: // IFLT
        case 156: // IFGE
        case 157: // IFGT
        case 158: // IFLE
          if (Rules.bytecode_analysis_sequential.get()) {
            // Only inspect the next instruction, one-by-one
            next.push(new Integer(i + 3));
          }
          else {
            // Since we don't have logic, we'll have to follow both paths,
            // each with its own copy of the context
            context.stack().popPrim("I");
            context.save();

            next.push(new Integer(i + 3));
            // The work list is LIFO, so the branch target pushed next runs first. RESTORE_CONTEXT
            // then discards the branch's state, and the fall-through at i + 3 resumes with the
            // state captured by save(). If the push order is changed, the fall-through path will
            // see the branch's state.
            next.push(new Integer(RESTORE_CONTEXT));
            // The branch offset is a signed 16-bit value relative to this opcode, so it is cast to
            // short. For example, the bytes 0xFF 0xFA read as 65530, the cast turns that into -6,
            // and the target becomes i - 6.
            next.push(new Integer(i + (short)getUnsigned(b, i + 1, 2)));
          }
          break;

        case 167: // GOTO
          if (Rules.bytecode_analysis_sequential.get())
            next.push(new Integer(i + 3));
          else {
            // Jump to the next instruction to be analyzed
            next.push(new Integer(i + (short)getUnsigned(b, i + 1, 2)));
          }
          break;

        // In non-sequential mode RET schedules nothing, so the current path ends here. The path
        // that continues after the JSR was already scheduled at line 1108.
        case 169: // RET
         if (Rules.bytecode_analysis_sequential.get()) {
            if (wide) {
              next.push(new Integer(i + 3));
              wide = false;
            }
            else
              next.push(new Integer(i + 2));
         }
         else {
            // That's it, just move on
            if (wide) {
              wide = false;
            }
         }
         break;

        // In non-sequential mode the return-address placeholder is pushed before the jump. The
        // subroutine's ASTORE then has a value to pop.
        case 168: // JSR
          if (!Rules.bytecode_analysis_sequential.get()) {
            context.stack().pushPrim("I"); // Placeholder

            // Jump to the next instruction to be analyzed
            next.push(new Integer(i + (short)getUnsigned(b, i + 1, 2)));
          }

          // Schedule next index and move on
          next.push(new Integer(i + 3));
          break;

        case 170: // TABLESWITCH
          // Jump offsets are relative to the opcode
          int op = i;

          // Skip the padding
          i = pad(i + 5);

          // Number of entries in the jump table
          int size = getUnsigned(b, i + 4, 4) - getUnsigned(b, i, 4) + 1;

          // Schedule next index, past the jump table
          next.push(new Integer(i + (4 * (size + 2))));

          // In non-sequential mode the switch key is popped, and the default and each case target
          // are walked on their own copy of the context: SAVE_CONTEXT, target, RESTORE_CONTEXT.
          if (!Rules.bytecode_analysis_sequential.get()) {
            context.stack().popPrim("I");
            for (int k = 0; k < size; k++) {
              next.push(new Integer(RESTORE_CONTEXT));
              next.push(new Integer(op + getUnsigned(b, i + 8 + (k * 4), 4)));
              next.push(new Integer(SAVE_CONTEXT));
            }
            next.push(new Integer(RESTORE_CONTEXT));
            next.push(new Integer(op + getUnsigned(b, i - 4, 4)));
            next.push(new Integer(SAVE_CONTEXT));
          }
          break;

        case 171: // LOOKUPSWITCH
          // Jump offsets are relative to the opcode
          op = i;

          // Skip the padding
          i = pad(i + 1);

          // Get default address
          int offset = getUnsigned(b, i, 4);
          i += 4;

          // Number of match/offset pairs
          size = getUnsigned(b, i, 4);

          // Schedule next index, past the pairs
          if (Rules.bytecode_analysis_sequential.get())
            next.push(new Integer(i + (size * 8) + 4));
          else {
            // Save context
            context.stack().popPrim("I");
            context.save();
  
            // Schedule next index, past the pairs
            next.push(new Integer(i + (size * 8) + 4));
  
            // For each case target the work list receives the target, then SAVE_CONTEXT, then
            // RESTORE_CONTEXT. In LIFO order the target runs on the state cloned at the save
            // above, its changes are discarded, and a fresh copy is saved for the next target. The
            // order of these three pushes must stay exactly as written.
            for (int k = 0; k < size; k++) {
              next.push(new Integer(RESTORE_CONTEXT));
              next.push(new Integer(SAVE_CONTEXT));
              // Each pair is a 4-byte match and a 4-byte offset, following the pair count at i
              next.push(new Integer(op + getUnsigned(b, i + 8 + (k * 8), 4)));
            }
            // The default target runs before all the cases and is followed by a restore. This
            // leaves one save from line 1142 on the stack for the first case target to use.
            next.push(new Integer(RESTORE_CONTEXT));
            next.push(new Integer(op + offset));
          }
          break;

        // We will "look down the rabbit hole" in the next cases

        case 178: // GETSTATIC
          // Resolve field being fetched
          int fieldIndex = getUnsigned(b, i + 1, 2);
          String fieldType = cc.getClassFile2().getConstPool().getFieldrefType(fieldIndex);

          if (Rules.bytecode_analysis_sequential.get()) {
            if (isPrimitive(fieldType)) {
              // We don't care about primitive types
            }
            else {
              String fieldOwnerName = cc.getClassFile2().getConstPool().getFieldrefClassName(fieldIndex);
              // In sequential mode a static reference field counts as pure only when the owner is
              // in this class's hierarchy. The field's own type must also be an ignored class or
              // be part of the hierarchy. Any other static access marks the method impure.
              if (hierarchy.contains(fieldOwnerName)) {
                // This class/interface is part of the hierarchy
                String fieldTypeNorm = fieldType.replace('/', '.');
                // The substring removes the leading 'L' and the trailing ';'. For example,
                // "Ljava/lang/String;" becomes "java.lang.String". An array type such as "[I"
                // loses its first and last characters instead.
                fieldTypeNorm = fieldTypeNorm.substring(1, fieldType.length() - 1);
                if (!s_ignoredClasses.contains(fieldTypeNorm) &&
                  !hierarchy.contains(fieldTypeNorm))
                {
                  // This is a field of someone else's class
                  pure = false;
                }
              }
              else {
                // Field not of this class or one of extended types
                // Must be a global var or method invocation
                pure = false;
              }
            }
          }
          else {
            if (isPrimitive(fieldType))
              // No field load
              context.stack().pushPrim(fieldType);
            else {
              Field f = null;
              Object o = null;

              String className = cc.getClassFile2().getConstPool().getFieldrefClassName(fieldIndex);
              if (className != null) {
                String fieldName = cc.getClassFile2().getConstPool().getFieldrefName(fieldIndex);
                if (fieldName != null) {
                  Class c = Agent.getInstance().findClass(className);
                  if (c != null) {
                    try {
                      f = c.getDeclaredField(fieldName);
                    }
                    catch (Throwable t2) {
                      throw new BytecodeParseException(context, i, "Field not found");
                    }

                    // Detect value
                    try {
                      // The field's current value is read so that later GETFIELD steps and virtual
                      // dispatch can use the object's real class. If the read fails, o stays null
                      // and only the declared type is kept.
                      o = f.get(null);
                    }
                    catch (Throwable t3) {
                    }
                  }
                  else
                    throw new BytecodeParseException(context, i, "Class not found");
                }
                else
                  throw new BytecodeParseException(context, i, "Field name not found");
              }
              else
                throw new BytecodeParseException(context, i, "Class name not found");

              context.stack().push("L" + f.getType().getName() + ";", o);
            }
          }

          // Schedule next index and move on
          next.push(new Integer(i + 3));
          break;

        case 179: // PUTSTATIC
          // This will somehow modify the static data in given class
          if (!Rules.bytecode_analysis_sequential.get()) {
            // Resolve field being fetched
            fieldIndex = getUnsigned(b, i + 1, 2);
            fieldType = cc.getClassFile2().getConstPool().getFieldrefType(fieldIndex);
            if (fieldType == null) {
              throw new BytecodeParseException(context, i, "Field type not found");
            }
            if (fieldType.equals("J") || fieldType.equals("D"))
              context.stack().pop2();
            else
              context.stack().pop1();
          }

          // Schedule next index and move on
          next.push(new Integer(i + 3));
          break;

        case 180: // GETFIELD
          // Resolve field being fetched
          fieldIndex = getUnsigned(b, i + 1, 2);
          fieldType = cc.getClassFile2().getConstPool().getFieldrefType(fieldIndex);

          if (Rules.bytecode_analysis_sequential.get()) {
            if (isPrimitive(fieldType)) {
              // We don't care about primitive types
            }
            else {
              String fieldOwnerName = cc.getClassFile2().getConstPool().getFieldrefClassName(fieldIndex);
              if (hierarchy.contains(fieldOwnerName)) {
                // This class/interface is part of the hierarchy
                String fieldTypeNorm = fieldType.replace('/', '.');
                fieldTypeNorm = fieldTypeNorm.substring(1, fieldType.length() - 1);
                if (!ignoreFieldAccess(fieldTypeNorm)) {
                  if (!hierarchy.contains(fieldTypeNorm)) {
                    // This is a field of someone else's class
                    pure = false;
                  }
                }
              }
              else {
                // Field not of this class or one of extended types
                // Must be a global var or method invocation
                pure = false;
              }
            }
          }
          else {
            StackElement e = context.stack().pop();

            if (isPrimitive(fieldType))
              // No field load
              context.stack().pushPrim(fieldType);
            else {
              // Find the field by searching through all superclasses
              Class fieldClass = e.getType();

              String fieldName = cc.getClassFile2().getConstPool().getFieldrefName(fieldIndex);
              if (fieldName != null) {
                Field f = null;
                // GETFIELD can name a field that is inherited, so the search walks up the
                // superclass chain until getDeclaredField succeeds.
                while (f == null && fieldClass != null) {
                  try {
                    f = fieldClass.getDeclaredField(fieldName);
                  }
                  catch (Throwable t) {
                  }

                  if (f == null)
                    fieldClass = fieldClass.getSuperclass();
                }

                if (f == null) {
                  throw new BytecodeParseException(context, i, "Field not found");
                }
                else {
                  // Detect value
                  final Field f2 = f;
                  final Object fObj = e.getObj();
                  Object o = null;
                  if (fObj != null) {
                    try {
                      o = AccessController.doPrivileged(new PrivilegedExceptionAction() {
                        public Object run() throws IllegalArgumentException, IllegalAccessException
                          {
                            // Accessibility is switched on only for the duration of the read and
                            // then restored. Failures are ignored, and the element falls back to
                            // the declared field type with no value.
                            boolean accessible = f2.isAccessible();
                            if (!accessible)
                              f2.setAccessible(true);
                              Object result = f2.get(fObj);
                              if (!accessible)
                                f2.setAccessible(false);
                              return result;
                          }
                        }
                      );
                    }
                    catch (Throwable t2) {
                    }
                  }

                  context.stack().push("L" + f.getType().getName() + ";", o);
                }
              }
              else
                throw new BytecodeParseException(context, i, "Field name not found");
            }
          }

          // Schedule next index and move on
          next.push(new Integer(i + 3));
          break;

        // Any instance field write makes the method impure, including writes to objects the method
        // created itself.
        case 181: // putfield
          pure = false;

          // Schedule next index and move on
          next.push(new Integer(i + 3));
          break;

        case 182: // INVOKEVIRTUAL
        case 183: // INVOKESPECIAL
        case 184: // INVOKESTATIC
        case 185: // INVOKEINTERFACE
          // Resolve info about the invokee
          MethodInfo methodInfo = getInvokee(m, getUnsigned(b, i + 1, 2));
          String methodSig = methodInfo.getSignature();
          String methodName = methodInfo.getMethod();

          if (!Rules.bytecode_analysis_sequential.get()) {
            // Pop the parameters off the stack, walking the signature backwards
            Stack params = new Stack();
            // Parameters are read from right to left, starting before ')', so they come off the
            // operand stack in the order they were pushed. A ';' jumps back to the matching 'L',
            // and any '[' prefixes are skipped. For example, "(I[Ljava/lang/String;)V" pops the
            // String[] first and then the int.
            int off = methodSig.indexOf(')') - 1;
            while (off > 0) {
              char c = methodSig.charAt(off);
              if (methodSig.charAt(off) == '(') break;
              int prev;
              if (c == ';')
                prev = methodSig.substring(0, off).lastIndexOf('L') - 1;
              else
                prev = off - 1;
              while (prev > 0) {
                if (methodSig.charAt(prev) == '[')
                  prev--;
                else
                  break;
              }
              off = prev;

              params.push(context.stack().pop());
            }
            // Every opcode except INVOKESTATIC also pops the receiver. The receiver is pushed last
            // onto params, so it becomes slot 0 once params is emptied into the new frame.
            if (code != 184)
              // Push actual instance
              params.push(context.stack().pop());

            Class methodClass;
            // Virtual and interface calls are resolved from the receiver's tracked value or
            // declared type, so analysis follows the runtime override when an object is known.
            if (code == 184 || code == 183)
              // Static and special invocations are resolved by class name
              methodClass = Agent.getInstance().findClass(methodInfo.getClassName());
            else
              // Use ref pulled from stack
              methodClass = ((StackElement)params.lastElement()).getType();
            if (methodClass == null)
                throw new BytecodeParseException(context, i, "Failed to find method's class");

            if (context.checkVisitedCache(methodClass, methodName, methodSig) ||
                s_ignoredClasses.contains(methodClass.getName()))
            {
              // Push return value onto the stack
              String retType = methodSig.substring(methodSig.indexOf(')') + 1);
              if (!retType.equals("V"))
                // Provide a NULL value in its place so that in case user
                // de-references the value immediately, we'll get a NPE
                context.stack().push(retType, null);
            }
            else {
              context.pushFrame();
  
              int x = 0;
              // Popping params in reverse order lays out the arguments as slots 0..n: receiver
              // first, then the parameters in declaration order.
              while (!params.empty()) {
                StackElement e = (StackElement)params.pop();
                context.slots().put(x++, e);
              }
  
              // Recursively look at the method
              pure = isPure(methodClass, methodName, methodSig, context);
              // The frame is popped only on the pure path. If the callee is impure the outer loop
              // stops with pure == false, so the leftover frame does no harm.
              if (pure) {
                // Push return value onto the stack
                String retType = methodSig.substring(methodSig.indexOf(')') + 1);
                if (!retType.equals("V")) {
                  StackElement e = context.getRet();
                  context.popFrame();
                  context.stack().push(e);
                }
                else
                  context.popFrame();
              }
            }
          }
          else {
            String methodClass = methodInfo.getClassName();

            if (!ignoreInvoke(methodClass, methodName, methodSig)) {
              if (hierarchy.contains(methodInfo.getClassName())) {
                // This class/interface is part of the hierarchy
                if (!context.checkVisitedCache(orgClass, methodName, methodSig))
                // Check
                  pure = isPure(orgClass, methodName, methodSig, context);
              }
              else
                // Some other class, or global - not pure
                pure = false;
            }
          }

          // Schedule next index and move on
          next.push(new Integer(i + (code == 185 ? 5 : 3)));
          break;

        case 187: // NEW
          if (!Rules.bytecode_analysis_sequential.get()) {
            // Create a data type for the new
            index = getUnsigned(b, i + 1, 2);

            String className = cc.getClassFile2().getConstPool().getClassInfo(index);
            if (className == null)
              throw new BytecodeParseException(context, i, "Class name not found");
            // A class entry name is wrapped as an object descriptor. For example, "java/util/List"
            // becomes "Ljava/util/List;". Names of one character are kept as they are.
            if (className.length() > 1)
              className = "L" + className + ";";

            // Push data type
            context.stack().push(className, null);
          }

          // Schedule next index and move on
          next.push(new Integer(i + 3));
          break;

        case 188: // NEWARRAY
          if (!Rules.bytecode_analysis_sequential.get()) {
            // Pop the count
            context.stack().popPrim("I");

            // Create data type based on array type
            int typeIndex = getUnsigned(b[i + 1]);
            String type;
            switch (typeIndex) {
              case 4: // Z
                type = "[Z";
                break;
              case 5: // C
                type = "[C";
                break;
              case 6: // F
                type = "[F";
                break;
              case 7: // D
                type = "[D";
                break;
              case 8: // B
                type = "[B";
                break;
              case 9: // S
                type = "[S";
                break;
              case 10: // I
                type = "[I";
                break;
              case 11: // J
                type = "[J";
                break;
              default:
                throw new BytecodeParseException(context, i, "Unknown array type");
            }
            // Put the guessed type on the stack
            context.stack().push(type, null);
          }

          // Schedule next index and move on
          next.push(new Integer(i + 2));
          break;

        case 189: // ANEWARRAY
          if (!Rules.bytecode_analysis_sequential.get()) {
            // Get the class name
            String className = cc.getClassFile2().getConstPool().getClassInfo(getUnsigned(b, i + 1, 2));
            if (className == null)
              throw new BytecodeParseException(context, i, "Class name not found");
            // Pop the length
            context.stack().popPrim("I");
            // Push the array data type item
            context.stack().push("[" + className, null);
          }

          // Schedule next index and move on
          next.push(new Integer(i + 3));
          break;

        case 192: // CHECKCAST
          // The stack is left as it is

          // Schedule next index and move on
          next.push(new Integer(i + 3));
          break;

        case 193: // INSTANCEOF
          if (Rules.bytecode_analysis_sequential.get()) {
            // Don't care
          }
          else {
            // Pop the object
            context.stack().popObj();
            // Push the result (true/false)
            context.stack().pushPrim("I");
          }

          // Schedule next index and move on
          next.push(new Integer(i + 3));
          break;

        case 196: // WIDE
          // Modifies next instruction so it works with a wide value
          wide = true;

          // Schedule next index and move on
          next.push(new Integer(i + 1));
          break;

        case 197: // MULTIANEWARRAY
          if (!Rules.bytecode_analysis_sequential.get()) {
            // Create a data type for the new array
            index = getUnsigned(b, i + 1, 2);
            String className = cc.getClassFile2().getConstPool().getClassInfo(index);
            if (className == null)
              throw new BytecodeParseException(context, i, "Class name not found");

            // Pop the dimension count
            context.stack().popPrim("I");
            // Push the array data type item
            context.stack().push("[" + className, null);
          }

          // Schedule next index and move on
          next.push(new Integer(i + 4));
          break;

        case 199: // ifnonnull
        case 198: // ifnull
          if (Rules.bytecode_analysis_sequential.get())
            // We will look at code sequentially - just skip to next instruction
            next.push(new Integer(i + 3));
          else {
            // Pop the tested reference
            context.stack().popObj();
  
            // Save the context for the branch
            context.save();
  
            // Schedule next index and move on
            next.push(new Integer(i + 3));
  
            // Follow the branch, then restore the context
            next.push(new Integer(RESTORE_CONTEXT));
            next.push(new Integer(i + (short)getUnsigned(b, i + 1, 2)));
          }
          break;

        case 200: // GOTO_W
          if (Rules.bytecode_analysis_sequential.get())
            next.push(new Integer(i + 5));
          else {
            // Jump to the next instruction to be analyzed
            offset = getUnsigned(b, i + 1, 4);
            // The 4-byte GOTO_W offset is read as an unsigned value and then stored into an int.
            // Because it is 32 bits wide, negative offsets still come out right.
            next.push(new Integer(i + offset));
          }
          break;

        case 201: // JSR_W
          if (Rules.bytecode_analysis_sequential.get())
            next.push(new Integer(i + 5));
          else {
            // Dummy 'I' which will be popped
            context.stack().pushPrim("I");

            // Jump to the next instruction to be analyzed
            next.push(new Integer(i + getUnsigned(b, i + 1, 4)));
            next.push(new Integer(i + 5));
          }
          break;

        // The following instructions deal with simple stack manipulation

        default:
          if (Rules.bytecode_analysis_sequential.get()) {
            // In sequential mode the only purity check among the single-byte opcodes is the array
            // stores, opcodes 79 to 86.
            if (code == 79 || code == 80 || code == 81 || code == 82 ||
                code == 83 || code == 84 || code == 85 || code == 86)
              // Array store - not pure
              pure = false;

            // Schedule next index and move on
            next.push(new Integer(i + 1));
          }
          else {
            boolean retInstr = false;

            switch (code) {
                case 1: //ACONST_NULL
                  context.stack().push("L" + Object.class.getName() + ";", null);
                  break;

                // Value constant manipulation
                case 2: //ICONST_M1
                case 3: //ICONST_0
                case 4: //ICONST_1
                case 5: //ICONST_2
                case 6: //ICONST_3
                case 7: //ICONST_4
                case 8: //ICONST_5

                  // Value load of local variables
                case 26: //ILOAD_0
                case 27: //ILOAD_1
                case 28: //ILOAD_2
                case 29: //ILOAD_3
                  context.stack().pushPrim("I");
                  break;

                // Load of longs
                case 30: //LLOAD_0
                case 31: //LLOAD_1
                case 32: //LLOAD_2
                case 33: //LLOAD_3
                case 9: //LCONST_0
                case 10: //LCONST_1
                  context.stack().pushPrim("J");
                  break;

                  // Load of floats
                case 11: //FCONST_0
                case 12: //FCONST_1
                case 13: //FCONST_2
                case 34: //FLOAD_0
                case 35: //FLOAD_1
                case 36: //FLOAD_2
                case 37: //FLOAD_3
                  context.stack().pushPrim("F");
                  break;

                  // Load of doubles
                case 14: //DCONST_0
                case 15: //DCONST_1
                  context.stack().pushPrim("D");
                  break;

                  // Load of doubles from local vars
                case 38: // DLOAD_0
                case 39: // DLOAD_1
                case 40: // DLOAD_2
                case 41: // DLOAD_3
                  context.stack().pushPrim("D");
                  break;

                  // Load of objects from local vars
                case 42: //ALOAD_0
                case 43: //ALOAD_1
                case 44: //ALOAD_2
                case 45: //ALOAD_3
                  // The slot number comes straight from the opcode. For example, ALOAD_2 is 44,
                  // and 44 - 42 = 2.
                  context.stack().push(context.slots().get(code - 42));
                  break;

                  // Load from array
                case 46: //IALOAD
                  context.stack().popPrim("I"); // Index
                  context.stack().popObj(); // Array
                  context.stack().pushPrim("I");
                  break;

                case 47: // LALOAD
                  context.stack().popPrim("I"); // Index
                  context.stack().popObj(); // Array
                  context.stack().pushPrim("J");
                  break;

                case 48: // FALOAD
                  context.stack().popPrim("I"); // Index
                  context.stack().popObj(); // Array
                  context.stack().pushPrim("F");
                  break;

                case 49: // DALOAD
                  context.stack().popPrim("I"); // Index
                  context.stack().popObj(); // Array
                  context.stack().pushPrim("D");
                  break;

                case 50: // AALOAD
                {
                  context.stack().popPrim("I"); // Index
                  StackElement e = context.stack().pop(); // Array
                  String arrayType = e.getTypeName();
                  // An element pulled from a reference array takes the array type minus one '['.
                  // For example, "[Ljava.lang.String;" becomes "Ljava.lang.String;".
                  if (arrayType.charAt(0) != '[' && arrayType.length() > 0)
                    throw new BytecodeParseException(context, i, "Expecting an array");
                  context.stack().push(arrayType.substring(1), null);
                  break;
                }

                case 51: // BALOAD
                  context.stack().popPrim("I"); // Index
                  context.stack().popObj(); // Array
                  context.stack().pushPrim("B");
                  break;

                case 52: // CALOAD
                  context.stack().popPrim("I"); // Index
                  context.stack().popObj(); // Array
                  context.stack().pushPrim("C");
                  break;

                case 53: // SALOAD
                  context.stack().popPrim("I"); // Index
                  context.stack().popObj(); // Array
                  context.stack().pushPrim("S");
                  break;

                case 59: // ISTORE_0
                case 60: // ISTORE_1
                case 61: // ISTORE_2
                case 62: // ISTORE_3
                  context.stack().popPrim("I");
                  context.slots().put(code - 59, "I", null);
                  break;

                case 63: // LSTORE_0
                case 64: // LSTORE_1
                case 65: // LSTORE_2
                case 66: // LSTORE_3
                  context.stack().popPrim("J");
                  context.slots().put(code - 63, "J", null);
                  break;

                case 67: // FSTORE_0
                case 68: // FSTORE_1
                case 69: // FSTORE_2
                case 70: // FSTORE_3
                  context.stack().popPrim("F");
                  context.slots().put(code - 67, "F", null);
                  break;

                case 71: // DSTORE_0
                case 72: // DSTORE_1
                case 73: // DSTORE_2
                case 74: // DSTORE_3
                  context.stack().popPrim("D");
                  context.slots().put(code - 71, "D", null);
                  break;

                case 75: //ASTORE_0
                case 76: //ASTORE_1
                case 77: //ASTORE_2
                case 78: //ASTORE_3
                {
                  StackElement e = context.stack().pop();
                  if (isPrimitive(e.getTypeName()))
                    throw new BytecodeParseException("Not an object");
                  context.slots().put(code - 75, e);
                  break;
                }

                case 79: // iastore:
                  context.stack().popPrim("I"); // Value
                  context.stack().popPrim("I"); // Index
                  context.stack().popObj(); // Array
                  pure = false;
                  break;

                case 80: // lastore
                  context.stack().popPrim("J"); // Value
                  context.stack().popPrim("I"); // Index
                  context.stack().popObj(); // Array
                  pure = false;
                  break;

                case 81: // fastore
                  context.stack().popPrim("F"); // Value
                  context.stack().popPrim("I"); // Index
                  context.stack().popObj(); // Array
                  pure = false;
                  break;

                case 82: // dastore
                  context.stack().popPrim("D"); // Value
                  context.stack().popPrim("I"); // Index
                  context.stack().popObj(); // Array
                  pure = false;
                  break;

                case 83: // aastore
                  context.stack().popObj(); // Value
                  context.stack().popPrim("I"); // Index
                  context.stack().popObj(); // Array
                  pure = false;
                  break;

                case 84: // bastore:
                  // Byte and boolean arrays share BASTORE, so popPrim treats "B" and "Z" as the
                  // same type.
                  context.stack().popPrim("B"); // Value
                  context.stack().popPrim("I"); // Index
                  context.stack().popObj(); // Array
                  pure = false;
                  break;

                case 85: // castore:
                  context.stack().popPrim("C"); // Value
                  context.stack().popPrim("I"); // Index
                  context.stack().popObj(); // Array
                  pure = false;
                  break;

                case 86: // sastore:
                  context.stack().popPrim("S"); // Value
                  context.stack().popPrim("I"); // Index
                  context.stack().popObj(); // Array
                  pure = false;
                  break;

                case 87: // POP
                {
                  // Pop top stack slot
                  StackElement e = context.stack().pop1();
                  break;
                }

                case 88: // POP2
                {
                  // Pop top stack double slot
                  StackElement e = context.stack().pop2();
                  break;
                }

                case 89: //DUP
                  context.stack().dup();
                  break;

                case 90: //DUP_X1
                  context.stack().dupX1();
                  break;

                case 91: //DUP_X2
                  context.stack().dupX2();
                  break;

                case 92: //DUP2
                  context.stack().dup2();
                  break;

                case 93: //DUP2_X1
                  context.stack().dup2X1();
                  break;

                case 94: //DUP2_X2
                  context.stack().dup2X2();
                  break;

                case 95: //SWAP
                {
                  // Pop top two values and push back swapped
                  StackElement e1 = context.stack().pop1();
                  StackElement e2 = context.stack().pop1();
                  context.stack().push(e1);
                  context.stack().push(e2);
                  break;
                }

                case 96: //IADD
                case 100: //ISUB
                case 104: //IMUL
                case 108: //IDIV
                case 112: //IREM
                case 124: //IUSHR
                case 126: //IAND
                case 128: //IOR
                case 130: //IXOR
                  context.stack().popPrim("I");
                  context.stack().popPrim("I");
                  context.stack().pushPrim("I");
                  break;

                case 97: //LADD
                case 101: //LSUB
                case 105: //LMUL
                case 109: //LDIV
                case 113: //LREM
                case 127: //LAND
                case 129: //LOR
                case 131: //LXOR
                  context.stack().popPrim("J");
                  context.stack().popPrim("J");
                  context.stack().pushPrim("J");
                  break;

                case 98: //FADD
                case 102: //FSUB
                case 106: //FMUL
                case 110: //FDIV
                case 114: //FREM
                  context.stack().popPrim("F");
                  context.stack().popPrim("F");
                  context.stack().pushPrim("F");
                  break;

                case 99: //DADD
                case 103: //DSUB
                case 107: //DMUL
                case 111: //DDIV
                case 115: //DREM
                  context.stack().popPrim("D");
                  context.stack().popPrim("D");
                  context.stack().pushPrim("D");
                  break;

                case 116: // INEG
                case 117: // LNEG
                case 118: // FNEG
                case 119: // DNEG
                  // Negation does not change the data type
                  break;

                case 125: // LUSHR
                  context.stack().popPrim("I");
                  context.stack().popPrim("J");
                  context.stack().pushPrim("J");
                  break;

                case 133: // I2L
                  context.stack().popPrim("I");
                  context.stack().pushPrim("J");
                  break;

                case 134: // I2F
                  context.stack().popPrim("I");
                  context.stack().pushPrim("F");
                  break;

                case 135: // I2D
                  context.stack().popPrim("I");
                  context.stack().pushPrim("D");
                  break;

                case 136: // L2I
                  context.stack().popPrim("J");
                  context.stack().pushPrim("I");
                  break;

                case 137: // L2F
                  context.stack().popPrim("J");
                  context.stack().pushPrim("F");
                  break;

                case 138: // L2D
                  context.stack().popPrim("J");
                  context.stack().pushPrim("D");
                  break;

                case 139: // F2I
                  context.stack().popPrim("F");
                  context.stack().pushPrim("I");
                  break;

                case 140: // F2L
                  context.stack().popPrim("F");
                  context.stack().pushPrim("J");
                  break;

                case 141: // F2D
                  context.stack().popPrim("F");
                  context.stack().pushPrim("D");
                  break;

                case 142: // D2I
                  context.stack().popPrim("D");
                  context.stack().pushPrim("I");
                  break;

                case 143: // D2L
                  context.stack().popPrim("D");
                  context.stack().pushPrim("J");
                  break;

                case 144: // D2F
                  context.stack().popPrim("D");
                  context.stack().pushPrim("F");
                  break;

                case 145: //I2B
                  context.stack().popPrim("I");
                  context.stack().pushPrim("B");
                  break;

                case 146: //I2C
                  context.stack().popPrim("I");
                  context.stack().pushPrim("C");
                  break;

                case 147: //I2S
                  context.stack().popPrim("I");
                  context.stack().pushPrim("S");
                  break;

                case 148: // LCMP
                  context.stack().popPrim("J");
                  context.stack().popPrim("J");
                  context.stack().pushPrim("I");
                  break;

                case 149: // FCMPL
                case 150: // FCMPG
                  context.stack().popPrim("F");
                  context.stack().popPrim("F");
                  context.stack().pushPrim("I");
                  break;

                case 151: // DCMPL
                  context.stack().popPrim("D");
                  context.stack().popPrim("D");
                  context.stack().pushPrim("I");
                  break;

                case 152: // DCMPG
                  context.stack().popPrim("D");
                  context.stack().popPrim("D");
                  context.stack().pushPrim("I");
                  break;

                case 172: // IRETURN
                  // Save return parameter
                  context.ret(context.stack().pop());
                  // A return ends this path, so no next index is scheduled.
                  retInstr = true;
                  break;

                case 173: // LRETURN
                  // Save return parameter
                  context.ret(context.stack().pop());
                  retInstr = true;
                  break;

                case 174: // FRETURN
                  // Save return parameter
                  context.ret(context.stack().pop());
                  retInstr = true;
                  break;

                case 175: // DRETURN
                  // Save return parameter
                  context.ret(context.stack().pop());
                  retInstr = true;
                  break;

                case 176: // ARETURN
                  // Save return parameter
                  context.ret(context.stack().pop());
                  retInstr = true;
                  break;

                case 177: // RETURN
                  // Just return, no value
                  retInstr = true;
                  break;

              case 190: // ARRAYLENGTH
                context.stack().popObj();
                context.stack().pushPrim("I");
                break;

              case 191: // ATHROW
              {
                StackElement e = context.stack().pop();
                if (isPrimitive(e.getTypeName()))
                  throw new BytecodeParseException("Not an object");
                // Clear the stack and make the thrown object the return value
                context.stack().clear();
                context.ret(e);
                break;
              }

              case 194: // MONITORENTER
              case 195: // MONITOREXIT
                context.stack().popObj();
                break;

              default:
                throw new BytecodeParseException(context, i, "Unrecognized opcode: " + code);
            }

            // Every single-byte opcode that is not a return falls through to i + 1.
            if (!retInstr) {
              // Schedule next index and move on to next instruction
              next.push(new Integer(i + 1));
            }
          }
          break;
      }
    }

    return pure;
  }

  /**
   * Get all possible method invocations done inside the given method
   */
  public static Set getInvokees(CtBehavior m)
  {
    Set ret = new HashSet();

    CodeAttribute ca = m.getMethodInfo2().getCodeAttribute();
    if (ca == null)
      return ret;

    byte[] b = ca.getCode();
    if (b == null)
      return ret;

    // The scan is linear over the code array, advancing by each instruction's length. An
    // instruction length that is wrong shifts every later decode.
    for (int i = 0; i < b.length; ) {
      int code = getUnsigned(b[i]);
      int size;
      switch (code) {
        // The following instructions are two bytes long

        case 16: // BIPUSH
        case 18: // LDC
        case 21: // ILOAD
        case 22: // LLOAD
        case 23: // Fload
        case 24: // Dload
        case 25: // Aload
        case 54: // Istore
        case 55: // Lstore
        case 56: // Fstore
        case 57: // Dstore
        case 58: // Astore
        case 169: // RET
        case 188: // NEWARRAY
          i += 2;
          break;

        // The following instructions are three bytes long

        case 17: // SIPUSH
        case 19: // LDC_W
        case 20: // LDC2_W
        case 132: // WIDE, IINC
        case 153: // IFEQ
        case 154: // IFNE
        case 155: // IFLT
        case 156: // IFGE
        case 157: // IFGT
        case 158: // IFLE
        case 159: // IF_ICMPEq
        case 160: // IF_ICMPNE
        case 161: // IF_ICMPLT
        case 162: // IF_ICMPGE
        case 163: // IF_ICMPGT
        case 164: // IF_ICMPLE
        case 165: // IF_ACMPEQ
        case 166: // IF_ACMPNE
        case 167: // GOTO
        case 168: // JSR
        case 178: // GETSTATIC
        case 179: // PUTSTATIC
        case 180: // GETFIELD
        case 181: // PUTFIELD
        case 187: // NEW
        case 189: // ANEWARRAY
        case 192: // CHECKCAST
        case 193: // INSTANCEOF
        case 198: // IFNULL
        case 199: // IFNONNULL
          i += 3;
          break;

        case 170: // TABLESWITCH
          i = pad(i + 5);
          // Skip the switch jump table
          size = getUnsigned(b, i + 4, 4) - getUnsigned(b, i, 4) + 1;
          i += (4 * (size + 2));
          break;

        case 171: // LOOKUPSWITCH
          // The padding base is i + 5 here as well, which is different from the i + 1 that isPure
          // uses for LOOKUPSWITCH.
          i = pad(i + 5);
          // Skip the match/offset pairs
          size = getUnsigned(b, i, 4);
          i += (size * 8) + 4;
          break;

        // Method invocations

        case 182: // INVOKEVIRTUAL
        case 183: // INVOKESPECIAL
        case 184: // INVOKESTATIC
        case 185: // INVOKEINTERFACE
          int index = getUnsigned(b, i + 1, 2);
          ret.add(getInvokee(m, index));

          i += (code == 185 ? 5 : 3);
          break;

        // The following instruction is four or six bytes long

        case 196: // WIDE
          int code2 = getUnsigned(b[i + 1]);
          // WIDE IINC is 6 bytes (opcode, IINC, 2-byte slot, 2-byte constant). Every other wide
          // instruction is 4 bytes.
          i += (code2 == 132 ? 6 : 4);
          break;

        // The following instructions are four bytes long

        case 197: // MULTIANEWARRAY
          i += 4;
          break;

        // The following instructions are five bytes long

        case 186: // INVOKEDYNAMIC
        case 200: // GOTO_W
        case 201: // JSR_W
          i += 5;
          break;

        default:
          // Single byte instruction
          i++;
          break;
      }
    }

    return ret;
  }

  /**
   * Go through the specified method, attempting to find the CHECKCAST
   * applied after a call to the target method.
   */
  public static String getRetCast(CtBehavior m, CtBehavior target)
  {
    String ret = null;

    CodeAttribute ca = m.getMethodInfo2().getCodeAttribute();
    if (ca == null)
      return ret;

    byte[] b = ca.getCode();
    if (b == null)
      return ret;

    boolean retCast = false;

    for (int i = 0; i < b.length; ) {
      int code = getUnsigned(b[i]);
      int index;
      int size;
      switch (code) {
        // The following instructions are two bytes long

        case 16: // BIPUSH
        case 18: // LDC
        case 21: // ILOAD
        case 22: // LLOAD
        case 23: // Fload
        case 24: // Dload
        case 25: // Aload
        case 54: // Istore
        case 55: // Lstore
        case 56: // Fstore
        case 57: // Dstore
        case 58: // Astore
        case 169: // RET
        case 188: // NEWARRAY
          i += 2;
          break;

        // The following instructions are three bytes long

        case 17: // SIPUSH
        case 19: // LDC_W
        case 20: // LDC2_W
        case 132: // WIDE, IINC
        case 153: // IFEQ
        case 154: // IFNE
        case 155: // IFLT
        case 156: // IFGE
        case 157: // IFGT
        case 158: // IFLE
        case 159: // IF_ICMPEq
        case 160: // IF_ICMPNE
        case 161: // IF_ICMPLT
        case 162: // IF_ICMPGE
        case 163: // IF_ICMPGT
        case 164: // IF_ICMPLE
        case 165: // IF_ACMPEQ
        case 166: // IF_ACMPNE
        case 167: // GOTO
        case 168: // JSR
        case 178: // GETSTATIC
        case 179: // PUTSTATIC
        case 180: // GETFIELD
        case 181: // PUTFIELD
        case 187: // NEW
        case 189: // ANEWARRAY
          i += 3;
          break;

        case 170: // TABLESWITCH
          i = pad(i + 5);
          // Skip the switch jump table
          size = getUnsigned(b, i + 4, 4) - getUnsigned(b, i, 4) + 1;
          i += (4 * (size + 2));
          break;

        case 171: // LOOKUPSWITCH
          i = pad(i + 5);
          // Skip the match/offset pairs
          size = getUnsigned(b, i, 4);
          i += (size * 8) + 4;
          break;

        // Method invocations

        case 182: // INVOKEVIRTUAL
        case 183: // INVOKESPECIAL
        case 184: // INVOKESTATIC
        case 185: // INVOKEINTERFACE
          index = getUnsigned(b, i + 1, 2);

          // Grab the description of calle
          MethodInfo mi = getInvokee(m, index);
          // Check if in the same class as our parameter, if yes,
          // and names match, turn flag on, so we can accept CHECKCAST as the
          // one we're looking for, and drop the rest.
          if (target.getName().equals(mi.getMethod())) {
            // The CHECKCAST is accepted only after a call whose name matches target and whose
            // owner is target's declaring class or one of its parents, and whose result is not
            // dropped by a POP (87) right away. The first such cast found is returned.
            Iterator it = ClassUtils.getParentsBranch(target.getDeclaringClass()).iterator();
            while (it.hasNext()) {
              CtClass cc = (CtClass)it.next();
              if (cc.getName().equals(mi.getClassName()) && getUnsigned(b[i + (code == 185 ? 5 : 3)]) != 87)
                retCast = true;
            }
          }

          i += (code == 185 ? 5 : 3);
          break;

        case 192: // CHECKCAST
          // Attempt to retrieve the class
          index = getUnsigned(b, i + 1, 2);
          // The cast may come later than the call, e.g. after the result is stored or passed
          // through PortableRemoteObject.narrow.
          if (retCast) {
            // We found the class we were looking for
            ret = getCast(m, index);
            return ret;
          }

          i += 3;
          break;

        // The following instruction is four or six bytes long

        case 196: // WIDE
          int code2 = getUnsigned(b[i + 1]);
          i += (code2 == 132 ? 6 : 4);
          break;

        // The following instructions are three bytes long

        case 193: // INSTANCEOF
        case 198: // IFNULL
        case 199: // IFNONNULL
          i += 3;
          break;

        // The following instructions are four bytes long

        case 197: // MULTIANEWARRAY
          i += 4;
          break;

        // The following instructions are five bytes long

        case 186: // INVOKEDYNAMIC
        case 200: // GOTO_W
        case 201: // JSR_W
          i += 5;
          break;

        default:
          // Single byte instruction
          i++;
          break;
      }
    }

    return ret;
  }

  /**
   * Iterates through method calling the ResultSet getXXX calls
   * and pick up the index of column being picked up
   */
  public static List getRSCalls(CtBehavior m)
  {
    List ret = new ArrayList();

    CodeAttribute ca = m.getMethodInfo2().getCodeAttribute();
    if (ca == null)
      return ret;

    byte[] b = ca.getCode();
    if (b == null)
      return ret;

    ConstPool cp = m.getMethodInfo2().getConstPool();

    for (int i = 0; i < b.length; ) {
      int code = getUnsigned(b[i]);
      int size;
      switch (code) {
        // The following instructions are two bytes long

        case 16: // BIPUSH
        case 18: // LDC
        case 21: // ILOAD
        case 22: // LLOAD
        case 23: // Fload
        case 24: // Dload
        case 25: // Aload
        case 54: // Istore
        case 55: // Lstore
        case 56: // Fstore
        case 57: // Dstore
        case 58: // Astore
        case 169: // RET
        case 188: // NEWARRAY
          i += 2;
          break;

        // The following instructions are three bytes long

        case 17: // SIPUSH
        case 19: // LDC_W
        case 20: // LDC2_W
        case 132: // WIDE, IINC
        case 153: // IFEQ
        case 154: // IFNE
        case 155: // IFLT
        case 156: // IFGE
        case 157: // IFGT
        case 158: // IFLE
        case 159: // IF_ICMPEq
        case 160: // IF_ICMPNE
        case 161: // IF_ICMPLT
        case 162: // IF_ICMPGE
        case 163: // IF_ICMPGT
        case 164: // IF_ICMPLE
        case 165: // IF_ACMPEQ
        case 166: // IF_ACMPNE
        case 167: // GOTO
        case 168: // JSR
        case 178: // GETSTATIC
        case 179: // PUTSTATIC
        case 180: // GETFIELD
        case 181: // PUTFIELD
        case 187: // NEW
        case 189: // ANEWARRAY
          i += 3;
          break;

        case 170: // TABLESWITCH
          i = pad(i + 5);
          // Skip the switch jump table
          size = getUnsigned(b, i + 4, 4) - getUnsigned(b, i, 4) + 1;
          i += (4 * (size + 2));
          break;

        case 171: // LOOKUPSWITCH
          i = pad(i + 5);
          // Skip the match/offset pairs
          size = getUnsigned(b, i, 4);
          i += (size * 8) + 4;
          break;

        // Method invocations

        case 182: // INVOKEVIRTUAL
        case 183: // INVOKESPECIAL
        case 184: // INVOKESTATIC
        case 185: // INVOKEINTERFACE
          int index = getUnsigned(b, i + 1, 2);

          // Grab the description of calle
          MethodInfo mi = getInvokee(m, index);

          if (!mi.getClassName().startsWith("java.sql.ResultSet") || !mi.getMethod().startsWith("get")) {
            i += (code == 185 ? 5 : 3);
            break;
          }

          // In getRSCalls, javaSig[0] is taken to be the parameter list and javaSig[1] the return
          // type. Calls with no arguments record nothing.
          String[] javaSig = SignatureUtils.vmToJava(mi.getSignature());
          // Only calls taking arguments are considered; the column is taken
          // from the constant pushed right before the call
          if (javaSig[0].length() > 0) {
            // The column index is read from the instruction just before the call. ICONST_1..5 are
            // opcodes 4..8, which give columns 1..5. Otherwise it is an LDC constant or a BIPUSH
            // byte. A value computed by other code is skipped.
            if (b[i - 1] == 4)
              ret.add(new KeyValuePair(new Integer(1), javaSig[1]));
            else if (b[i - 1] == 5)
              ret.add(new KeyValuePair(new Integer(2), javaSig[1]));
            else if (b[i - 1] == 6)
              ret.add(new KeyValuePair(new Integer(3), javaSig[1]));
            else if (b[i - 1] == 7)
              ret.add(new KeyValuePair(new Integer(4), javaSig[1]));
            else if (b[i - 1] == 8)
              ret.add(new KeyValuePair(new Integer(5), javaSig[1]));
            else if (b[i - 2] == 18)
              ret.add(new KeyValuePair(cp.getLdcValue(b[i - 1]), javaSig[1]));
            else if (b[i - 2] == 16)
              ret.add(new KeyValuePair(new Byte(b[i - 1]), javaSig[1]));
          }

          i += (code == 185 ? 5 : 3);
          break;

        // The following instruction is four or six bytes long

        case 196: // WIDE
          int code2 = getUnsigned(b[i + 1]);
          i += (code2 == 132 ? 6 : 4);
          break;

        // The following instructions are three bytes long

        case 192: // CHECKCAST
        case 193: // INSTANCEOF
        case 198: // IFNULL
        case 199: // IFNONNULL
          i += 3;
          break;

        // The following instructions are four bytes long

        case 197: // MULTIANEWARRAY
          i += 4;
          break;

        // The following instructions are five bytes long

        case 186: // INVOKEDYNAMIC
        case 200: // GOTO_W
        case 201: // JSR_W
          i += 5;
          break;

        default:
          // Single byte instruction
          i++;
          break;
      }
    }

    return ret;
  }

  /**
   * Turn the CHECKCAST instruction into a string representation
   */
  private static String getCast(CtBehavior m, int index)
  {
    ConstPool cp = m.getMethodInfo2().getConstPool();

    int tag = cp.getTag(index);

    // Constant pool tag 7 is CONSTANT_Class. Any other tag gives null.
    if (tag == 7)
      return cp.getClassInfo(index);
    else
      return null;
  }

  /**
   * Turn method with given index into a MethodInfo
   */
  private static MethodInfo getInvokee(CtBehavior m, int index)
  {
    ConstPool cp = m.getMethodInfo2().getConstPool();

    int tag = cp.getTag(index);

    String cname = "";
    String mname = "";
    String sig = "";
    int mods = 0;
    // Tag 10 is Methodref and tag 11 is InterfaceMethodref. For any other tag, the empty names and
    // signature are returned as they are.
    if (tag == 10) {
      // Regular class or abstract class type
      cname = cp.getMethodrefClassName(index).replace('/', '.');
      mname = cp.getMethodrefName(index);
      sig   = cp.getMethodrefType(index);
    }
    if (tag == 11) {
      // Interface type
      cname = cp.getInterfaceMethodrefClassName(index).replace('/', '.');
      mname = cp.getInterfaceMethodrefName(index);
      sig   = cp.getInterfaceMethodrefType(index);
    }

    MethodInfo mi = new MethodInfo(cname, mname, sig);
    mi.setModifiers(mods);

    return mi;
  }

  /**
   * Cast byte to positive int
   */
  private static int getUnsigned(byte b)
  {
    return b < 0 ? b + 256 : b;
  }

  /**
   * Get an integer value from the specified byte, offset index and how many
   * bytes to read to put together an integer
   */
  private static int getUnsigned(byte[] b, int offset, int length)
  {
    int retVal = 0;

    // Big-endian assembly. For example, the bytes 0x00 0x01 0x00 give 0*65536 + 1*256 + 0 = 256. A
    // 4-byte read whose top bit is set wraps around to a negative int.
    for (int i = 0; i < length; i++)
      retVal = retVal * 256 + getUnsigned(b[offset + i]);

    return retVal;
  }

  /**
   * Given index n, returns the first index thats divisible by 4
   */
  private static int pad(int n)
  {
    // This rounds up to a multiple of 4. For example, 13 gives 16, and 12 stays 12.
    int newN = (n / 4) * 4;
    return (newN < n ? newN + 4 : newN);
  }

  /**
   * Try to deduct correct cast by inspecting the code of the currently executing
   * method.
   * @param depth is how many levels up we need to go from the current level
   * @param invokedClass to be used to get the return type of the invoked method
   * @param invokedMethod the name of the invoked method
   * @param invokedSignature the signature of the invoked method
   * @return the return type of the specified method
   */
  public static Class getCast(int depth, Class invokedClass, String invokedMethod, String invokedSignature)
  {
    // Let's see if such method exists
    Method target = ClassUtils.getMethod(invokedClass, invokedMethod, invokedSignature);
    if (target == null)
      throw new IllegalArgumentException("Invalid method: " + invokedClass.getName() + "." + invokedMethod + invokedSignature);

    // Grab the bytecode, by scanning through the
    // code, until we find callee's class and match its type
    // (can't just merely inspect the invocation to its class, as that
    // will just be interface)
    StackTraceElement calledStackFrame = Thread.currentThread().getStackTrace()[depth + 1];

    // Detect invoking frame
    CtClass cc = null;
    try {
      cc = ClassPool.getDefault().get(calledStackFrame.getClassName());
    }
    catch (NotFoundException e) {
      return target.getReturnType();
    }

    s_logger.debug("Inspecting " + calledStackFrame.getClassName() + "." +
        calledStackFrame.getMethodName() + " to identify interface");
    CtMethod[] candidates = cc.getDeclaredMethods();
    String castRet = null;

    CtClass invokedCtClass = ClassUtils.toBaseCtClass(invokedClass);
    CtMethod invokedCtMethod = null;
    try {
      invokedCtMethod = invokedCtClass.getMethod(invokedMethod, invokedSignature);
    }
    catch (NotFoundException e) {
      return target.getReturnType();
    }

    // When several overloads share the frame's method name, the first one that gives a cast wins.
    for (int i = 0; i < candidates.length; i++) {
      // Within top-level method, scan for CHECKCAST instructions,
      // attempt to determine which one it is
      if (castRet == null && candidates[i].getName().equals(calledStackFrame.getMethodName()))
        castRet = getRetCast(candidates[i], invokedCtMethod);
    }
    if (castRet != null)
      return Agent.getInstance().findClass(castRet);
    else
      return target.getReturnType();
  }

  /**
   * Computes the narrow return type for the specified method
   * and return it
   * @param srcType to be used as the hint - will be examining the bytecode from
   * the specified class and specified method
   * @param largeType to be used as the ClassLoader
   * @param spec the specification name we're working on
   * @param className to be used to identify the invocation stack frame
   * @param method to be used to figure out stack frame offset
   * @param signature to be used to figure out stack frame offset
   */
  public static Class narrowReturnType(Class srcType, Class largeType, String spec,
      String className, String method, String signature)
  {
    StackTraceElement[] stack = Thread.currentThread().getStackTrace();
    // stack[offset + 1] is taken to be the caller of the frame that matched className.method.
    int offset = ThreadUtils.findStackFrameOffset(stack, className, method);

    // Grab the bytecode, by scanning through the
    // code of caller, until we find callee's class and match its type
    // (can't just merely inspect the invocation to its class, as that
    // will just be interface)
    StackTraceElement stackFrame = stack[offset + 1];

    // Detect invoking frame
    CtClass cc = null;
    try {
      cc = ClassPool.getDefault().get(stackFrame.getClassName());
    }
    catch (NotFoundException e) {
      throw new VSEException(stackFrame.getClassName() + " could not be located. Responder will not be available...");
    }

    Log.getLogger().debug("Inspecting " + stackFrame.getClassName() + "." +
      stackFrame.getMethodName() + " to identify remote interface");
    CtMethod[] candidates = cc.getDeclaredMethods();
    String castRet = null;

    for (int i = 0; i < candidates.length; i++) {
      // Within top-level method, scan for CHECKCAST instructions,
      // attempt to determine which one it is
      if (castRet == null && candidates[i].getName().equals(stackFrame.getMethodName())) {
        CtClass cc2 = ClassUtils.toBaseCtClass(srcType);;
        try {
          CtMethod m = cc2.getMethod(method, signature);
          castRet = getRetCast(candidates[i], m);
        }
        catch (NotFoundException e) {
          // Method not found in the source type - try the next candidate
        }
      }
    }

    if (castRet == null)
      throw new VSEException("Interface for " + className + "." + method +
        " could not be computed. Please specify it explicitly.");

    Log.getLogger().debug("Found remote interface for " + className + "." + method + ": " + castRet);

    // Attempt to load the main service interface
    ClassLoader calledClassLoader = largeType.getClassLoader();
    // Bootstrap or system loaders fall back to the thread's context loader. If loading there
    // fails, the lookup tries the Agent's findClass and may still return null.
    if (calledClassLoader == null || calledClassLoader ==
        ClassLoader.getSystemClassLoader()) {
      calledClassLoader = Thread.currentThread().getContextClassLoader();
    }
    Class retIfc = null;
    if (calledClassLoader != null) {
      try {
        retIfc = calledClassLoader.loadClass(castRet);
      }
      catch (ClassNotFoundException e) {
        // Not fatal - just say so and move on
        Log.getLogger().warn("narrowReturnType: Unable to find " + castRet + " from " + calledClassLoader);
      }
    }
    if (retIfc == null) {
      // Try ourselves
      retIfc = Agent.getInstance().findClass(castRet);
    }
    return retIfc;
  }
}
