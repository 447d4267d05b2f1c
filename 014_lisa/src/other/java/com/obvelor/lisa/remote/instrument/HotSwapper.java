/*
 * Rewrites the bytecode of classes already loaded in the running JVM, through the agent held in
 * s_agent, using Javassist source insertion. It adds three kinds of hooks: dispatcher calls around
 * methods (interception), VSE record and playback code that can replace a method's result
 * (virtualization), and constructor calls that register new instances (tracking). Most public
 * entry points find loaded classes by name, get a CtClass for each, insert source text, redefine
 * the class with the new bytes, and then repeat the work on loaded implementors or subclasses
 * found by getImplementing. Rules is the shared state: it records which methods carry level 1
 * (interception) or level 2 (virtualization) hooks, which classes are virtualized, and the pending
 * intercepts that processRules replays. hotReset, unvirtualize and fastReset undo parts of this
 * work.
 */
package com.obvelor.lisa.remote.instrument;

import com.obvelor.javassist.CannotCompileException;
import com.obvelor.javassist.ClassClassPath;
import com.obvelor.javassist.ClassPool;
import com.obvelor.javassist.CtClass;
import com.obvelor.javassist.CtConstructor;
import com.obvelor.javassist.CtMethod;
import com.obvelor.javassist.Modifier;
import com.obvelor.javassist.NotFoundException;
import com.obvelor.javassist.bytecode.Descriptor;
import com.obvelor.lisa.remote.Agent;
import com.obvelor.lisa.remote.AgentInfo2;
import com.obvelor.lisa.remote.IAgent;
import com.obvelor.lisa.remote.lek.LEKDispatcher;
import com.obvelor.lisa.remote.transactions.StackDispatcher;
import com.obvelor.lisa.remote.transactions.analyzers.TransactionAnalyzer;
import com.obvelor.lisa.remote.transactions.dispatchers.SocketDispatcher;
import com.obvelor.lisa.remote.transactions.interceptors.ReflectionInterceptor;
import com.obvelor.lisa.remote.utils.ClassNode;
import com.obvelor.lisa.remote.utils.ClassUtils;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.MethodInfo;
import com.obvelor.lisa.remote.utils.SignatureUtils;
import com.obvelor.lisa.remote.vse.VSEDispatcher;

import java.io.ByteArrayInputStream;
import java.io.FileDescriptor;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;

/**
 * Singleton implementation of IHotSwapper; the private constructor and the eagerly built
 * s_hotSwapper make getInstance the only way to reach it.
 */
public class HotSwapper
          implements IHotSwapper {

     private static HotSwapper s_hotSwapper = new HotSwapper();
     /**
      * Agent used for every class lookup, class loader listing and class redefinition in this
      * class; fixed when the class is initialized.
      */
     private static IAgent s_agent = Agent.getInstance();
     /**
      * Original bytecode of java.lang.Object, saved by fastTrack and written back by fastReset;
      * null until fastTrack has run.
      */
     private static byte[] s_obcode = null;
     /**
      * Set once hijackReflection has run, so that method instruments Method.invoke at most once.
      */
     private static boolean s_reflectionHijacked = false;

     public static HotSwapper getInstance() {
          return s_hotSwapper;
     }

     private HotSwapper() {
          // NOT INSTANTIABLE
     }

     /**
      * The fast tracking flag lives in StackDispatcher, not here; fastTrack and fastReset flip it
      * through setFastTracking.
      */
     public boolean isFastTracking() {
          return StackDispatcher.isFastTracking();
     }

     public void setFastTracking(boolean fastTracking) {
          StackDispatcher.setFastTracking(fastTracking);
     }

     public void intercept(String className, String method, String signature) {
          intercept("com.obvelor.lisa.remote.transactions.TransactionDispatcher", className, method, signature);
     }

     /**
      * Builds the enter and exit source text for one target and hands it to hotSwap, which
      * resolves the placeholders for each matching method or constructor before inserting it.
      */
     public void intercept(String dispatcher, String className, String method, String signature) {
          MethodInfo mi = new MethodInfo(className, method, signature);
          StringBuffer bcBefore = new StringBuffer();
          bcBefore.append(dispatcher);
          // $s and $m are placeholders, not Javassist variables: safeHotSwap replaces $s with the
          // class name and $m with the modifier bits, while $0 and $args are left for Javassist.
          // With dispatcher D, class a.B, method run and signature ()V this yields
          // D.methodEnter($0,"$s","a.B","run","()V",(long)$m,$args,null);
          bcBefore.append(".methodEnter($0,\"").append("$s").append("\",\"").append(mi.getClassName()).append("\",\"").append(mi.getMethod()).append("\",\"").append(mi.getSignature()).append("\",(long)$m,$args,null);");
          StringBuffer bcAfter = new StringBuffer();
          bcAfter.append(dispatcher);
          // The exit call passes the boxed return value; for void methods and constructors the
          // text ($w) $_ is later rewritten to null, since there is no result to box.
          bcAfter.append(".methodExit($0,\"").append("$s").append("\",\"").append(mi.getClassName()).append("\",\"").append(mi.getMethod()).append("\",\"").append(mi.getSignature()).append("\",(long)$m,$args,($w) $_);");
          hotSwap(dispatcher, mi.getClassName(), mi.getMethod(), mi.getSignature(), bcBefore.toString(), bcAfter.toString());
     }

     public void intercept(String className, String method, String signature, int depth) {
          intercept("com.obvelor.lisa.remote.transactions.TransactionDispatcher", className, method, signature, depth);
     }

     public void intercept(String dispatcher, String className, String method, String signature, int depth) {
          // Depth counts levels including the named method: 1 intercepts only that method, 2 also
          // the callees MethodWalker finds in it, and so on; zero or a negative depth does
          // nothing.
          if (depth < 1) return;
          MethodInfo mi = new MethodInfo(className, method, signature, false, dispatcher);
          // Core java.lang and java.util classes are left alone at every level, which also stops
          // the recursion from descending into them.
          if (mi.getClassName().startsWith("java.lang.")) return;
          if (mi.getClassName().startsWith("java.util.")) return;
          intercept(dispatcher, mi.getClassName(), mi.getMethod(), mi.getSignature());
          if (depth == 1) return;
          // Each callee is intercepted with one less depth, so with depth 3 a callee of a callee
          // is the deepest method reached.
          Iterator i = MethodWalker.walk(mi).iterator();
          while (i.hasNext()) {
               MethodInfo cmi = (MethodInfo) i.next();
               intercept(dispatcher, cmi.getClassName(), cmi.getMethod(), cmi.getSignature(), depth - 1);
          }
     }

     public void virtualize(String className) {
          // The agent's own classes and names starting with $ are never virtualized.
          if (className.startsWith("com.obvelor.lisa.remote.")) return;
          if (className.startsWith("$")) return;
          // Called before the lookup, so the VSE dispatcher is told about the name even when no
          // class is loaded yet.
          VSEDispatcher.revirtualize(className);
          Class[] clazzes = s_agent.findClasses(className);
          // With no loaded class, only the name goes into the virtualizes map, and a debug line
          // notes that it waits for class load.
          if (clazzes.length == 0) {
               Rules.getVirtualizes().put(className, null);
               Log.getLogger().debug("Could not locate class: " + className + " . It will be virtualized upon load...");
               return;
          }
          // One name can match several loaded classes, one per class loader; each is virtualized.
          for (int i = 0; i < clazzes.length; i++)
               virtualize(clazzes[i]);
     }

     /**
      * Rewrites every declared method of the class, then of each loaded implementor, with VSE
      * record and playback hooks, and redefines each changed class once.
      */
     public void virtualize(Class clazz) {
          String className = clazz.getName();
          try {
               // Bytecode sources are tried in order: the current class bytes, then a proxy from
               // ColdSwapper, then raw stub bytes parsed into a new CtClass; if all fail the class
               // is skipped with a warning.
               CtClass cc = ClassUtils.toCurrentCtClass(clazz);
               if (cc == null) {
                  cc = ColdSwapper.getInstance().getProxyBytecode(className);
                  if(cc == null) {
                    byte[] rawStub = ColdSwapper.getInstance().getStubBytecode(className);
                    if(rawStub != null) {
                      cc = ClassPool.getDefault().makeClass(new ByteArrayInputStream(rawStub), false);
                    }
                    if(cc == null) {
                      Log.getLogger().warn(className + " will not be virtualized because we can't find its bytecode!");
                      return;
                    }
                  }
               }
               // Interfaces have no bodies to rewrite. A class is redone unless Rules lists it as
               // a VClass and its bytecode also shows virtualization, so either check failing
               // alone triggers a fresh pass.
               if (!cc.isInterface() && (!Rules.isVClass(cc.getName()) || !ClassUtils.isVirtualized(cc))) {
                    // stopPruning keeps the CtClass usable after toBytecode, and defrost unfreezes
                    // it, because the class may have been written out by an earlier swap and must
                    // be edited again.
                    cc.stopPruning(true);
                    cc.defrost();
                    CtMethod[] ms = cc.getDeclaredMethods();
                    // Methods named class$ are skipped; every other declared method goes through
                    // virtualizeMethod, and the whole class is redefined once after the loop.
                    for (int j = 0; j < ms.length; j++)
                         if (!"class$".equals(ms[j].getName()))
                              virtualizeMethod(ms[j]);
                    s_agent.hotSwap(clazz, cc.toBytecode());
                    Rules.addVClass(cc.getName());
               }
               // Implementors are the loaded non-interface classes assignable to clazz, so for a
               // class this includes the class itself and its subclasses, and for an interface its
               // implementations. Each gets the same treatment unless it is already virtualized.
               Class[] implementors = getImplementing(clazz);
               for (int j = 0; j < implementors.length; j++) {
                    Class ic = implementors[j];
                    // The agent's own classes are never rewritten.
                    if (ic.getName().startsWith("com.obvelor.lisa.remote."))
                         continue;
                    CtClass icc = ClassUtils.toCurrentCtClass(ic);
                    if (icc == null) {
                       icc = ColdSwapper.getInstance().getProxyBytecode(ic.getName());
                       if(icc == null) {
                         byte[] rawIStub = ColdSwapper.getInstance().getStubBytecode(ic.getName());
                         if(rawIStub != null) {
                           icc = ClassPool.getDefault().makeClass(new ByteArrayInputStream(rawIStub), false);
                         }
                         if(icc == null) {
                           Log.getLogger().warn(ic.getName() + " will not be virtualized because we can't find its bytecode!");
                           return;
                         }
                       }
                    }
                    // revirtualize runs for each implementor before the already-virtualized check,
                    // so the dispatcher is told about it even when its bytecode is left unchanged.
                    VSEDispatcher.revirtualize(icc.getName());
                    if (Rules.isVClass(icc.getName()) && ClassUtils.isVirtualized(icc)) {
                         continue;
                    }
                    icc.stopPruning(true);
                    icc.defrost();
                    CtMethod[] ms = icc.getDeclaredMethods();
                    for (int k = 0; k < ms.length; k++)
                         if (!"class$".equals(ms[k].getName()))
                              virtualizeMethod(ms[k]);
                    s_agent.hotSwap(ic, icc.toBytecode());
                    Rules.addVClass(icc.getName());
               }
          } catch (Exception e) {
               Log.getLogger().error(className, e);
          }
          // Reached after the try block completes or fails, but not after the early returns taken
          // when no bytecode is found.
          Rules.getVirtualizes().put(className, null);
     }

     /*
      * Doesn't really take care of the interceptors, just resets the rules.
      * You will have to take more complex measures if your class has already
      * been intercepted.
      */
     public void unvirtualize(String className) {
          // Only the VSE dispatcher's state for the class and each loaded implementor changes;
          // bytecode and Rules entries stay as they are. An unknown class name does nothing.
          Class clazz = s_agent.findClass(className);
          if (clazz == null) return;
          VSEDispatcher.unvirtualize(className);
          Class[] implementors = getImplementing(clazz);
          for (int i = 0; i < implementors.length; i++)
               VSEDispatcher.unvirtualize(implementors[i].getName());
     }

     /**
      * Virtualizes a single method or constructor, chosen by name and JVM descriptor, in each
      * loaded class with the given name.
      */
     public void virtualizeOneMethod(String className, String method, String signature) {
          Class[] targets = s_agent.findClasses(className);
          if (targets.length == 0) {
               Log.getLogger().warn("virtualizeOneMethod failed because " + className + " was not found.");
               return;
          }
          for (int i = 0; i < targets.length; i++) {

               try {
                    // A missing bytecode for any target ends the whole call, not just that target.
                    CtClass ccTarget = ClassUtils.toCurrentCtClass(targets[i]);
                    if (ccTarget == null) {
                         Log.getLogger().warn(className + "." + method + " will not be virtualized because we can't find its bytecode!");
                         return;
                    }
                    CtMethod[] candidates = ccTarget.getDeclaredMethods();
                    // Methods match on both name and descriptor, e.g. method get with signature
                    // (I)Ljava/lang/Object;. The class is redefined right after each match.
                    for (int j = 0; j < candidates.length; j++)
                         if (candidates[j].getName().equals(method) && candidates[j].getSignature().equals(signature)) {
                              virtualizeMethod(candidates[j]);
                              s_agent.hotSwap(targets[i], ccTarget.toBytecode());
                         }
                    CtConstructor[] ccandidates = ccTarget.getDeclaredConstructors();
                    // Constructors match only when method is <init>; for other names this loop
                    // runs but never fires.
                    for (int j = 0; j < ccandidates.length; j++) {
                         if ("<init>".equals(method) && ccandidates[j].getSignature().equals(signature)) {
                              virtualizeConstructor(ccandidates[j]);
                              s_agent.hotSwap(targets[i], ccTarget.toBytecode());
                         }
                    }
               } catch (Exception e) {
                    Log.getLogger().error("virtualizeOneMethod", e);
               }
          }
     }

     /**
      * Wraps one method with VSE hooks so a recorder can see its arguments and result, and a
      * playback can supply the result instead of running the body.
      */
     private void virtualizeMethod(CtMethod m) {
          // Empty bodies and native methods have nothing to wrap. A method already recorded at
          // level 2 whose bytecode is also virtualized is skipped, so repeated calls do not stack
          // hooks.
          if (m.isEmpty() || Modifier.isNative(m.getModifiers())) return;
          if (Rules.hasInstrumentation(new MethodInfo(m.getDeclaringClass().getName(), m.getName(), m.getSignature()), 2) && ClassUtils.isVirtualized(m)) return;
          CtClass cc = m.getDeclaringClass();
          try {
               String newRet;
               // newRet is the statement that hands a hijacked value back to the caller: wrapper
               // unboxing for each primitive type, a cast for references and arrays, and a bare
               // return for void.
               if (m.getReturnType().equals(CtClass.voidType))
                    newRet = "return;";
               else if (m.getReturnType().equals(CtClass.byteType))
                    newRet = "return ((Byte) __vseRet).byteValue();";
               else if (m.getReturnType().equals(CtClass.charType))
                    newRet = "return ((Character) __vseRet).charValue();";
               else if (m.getReturnType().equals(CtClass.shortType))
                    newRet = "return ((Short) __vseRet).shortValue();";
               else if (m.getReturnType().equals(CtClass.intType))
                    newRet = "return ((Integer) __vseRet).intValue();";
               else if (m.getReturnType().equals(CtClass.longType))
                    newRet = "return ((Long) __vseRet).longValue();";
               else if (m.getReturnType().equals(CtClass.floatType))
                    newRet = "return ((Float) __vseRet).floatValue();";
               else if (m.getReturnType().equals(CtClass.doubleType))
                    newRet = "return ((Double) __vseRet).doubleValue();";
               else if (m.getReturnType().equals(CtClass.booleanType))
                    newRet = "return ((Boolean) __vseRet).booleanValue();";
               else if (m.getReturnType().isArray())
                    newRet = "return (" + m.getReturnType().getComponentType().getName() + "[]) __vseRet;";
               else if (m.getReturnType().isPrimitive())
                    return;
               else
                    newRet = "return (" + m.getReturnType().getName() + ") __vseRet;";
               // Static methods have no $0, so the source object is passed as null.
               String src = Modifier.isStatic(m.getModifiers()) ? "null" : "$0";
               // Post-record receives the result boxed with ($w); void methods pass null.
               String ret = m.getReturnType().equals(CtClass.voidType) ? "null" : "($w) $_";
               // ----------------------------------------------------------------------------------
               // Each record/playback call returns NO_HIJACK unless it takes over the
               // result; in that case the original code after the if statement block runs.
               // ----------------------------------------------------------------------------------
               String recordTemplate = "'{'Object __vseRet = {0}.{1}({2},\"{3}\",\"{4}\",\"{5}\",$args,{6}); if (__vseRet != {7}.{8}) {9}'}'";
               // The quoted braces are MessageFormat escapes for literal { and }. For int count()
               // in class a.B this yields {Object __vseRet =
               // …VSEDispatcher.methodPreRecord($0,"a.B","count","()I",$args,null); if (__vseRet
               // != …Rules.NO_HIJACK) return ((Integer) __vseRet).intValue();}
               String preRecord = MessageFormat.format(recordTemplate, new Object[] { VSEDispatcher.class.getName(), "methodPreRecord", src, cc.getName(), m.getName(), m.getSignature(), "null", Rules.class.getName(), "NO_HIJACK", newRet });
               // Same template, with the boxed result instead of null as the last argument.
               String postRecord = MessageFormat.format(recordTemplate, new Object[] { VSEDispatcher.class.getName(), "methodPostRecord", src, cc.getName(), m.getName(), m.getSignature(), ret, Rules.class.getName(), "NO_HIJACK", newRet });
               // Playback has no result argument, because it runs before the body.
               String playbackTemplate = "'{'Object __vseRet = {0}.{1}({2},\"{3}\",\"{4}\",\"{5}\",$args); if (__vseRet != {6}.{7}) {8}'}'";
               String playback = MessageFormat.format(playbackTemplate, new Object[] { VSEDispatcher.class.getName(), "methodHijack", src, cc.getName(), m.getName(), m.getSignature(), Rules.class.getName(), "NO_HIJACK", newRet });
               // Each insertBefore puts code ahead of what is already there, so playback, inserted
               // last, runs first: methodHijack, then methodPreRecord, then the original body,
               // then methodPostRecord. insertAfter with true places post-record in a finally
               // block, so it also runs when the body throws. Any call returning something other
               // than NO_HIJACK makes the method return that value at once.
               m.insertBefore(preRecord);
               m.insertAfter(postRecord, true);
               m.insertBefore(playback);
               // Level 2 marks virtualization; the check at the top of this method reads it.
               Rules.addInstrumentation(new MethodInfo(m.getDeclaringClass().getName(), m.getName(), m.getSignature()), 2);
               Log.getLogger().debug("Hot Virtualized " + m.getDeclaringClass().getName() + "." + m.getName());
          } catch (NotFoundException e) {
               Log.getLogger().error("Error virtualizing " + cc.getName() + "." + m.getName(), e);
          } catch (CannotCompileException e) {
               Log.getLogger().error("Error virtualizing " + cc.getName() + "." + m.getName(), e);
          }

     }

     /**
      * Constructor form of virtualizeMethod, recorded in Rules under the name <init>.
      */
     private void virtualizeConstructor(CtConstructor c) {
          if (c.isEmpty() || Modifier.isNative(c.getModifiers()))
               return;
          if (Rules.hasInstrumentation(new MethodInfo(c.getDeclaringClass().getName(), "<init>", c.getSignature()), 2) && ClassUtils.isVirtualized(c)) {
               return;
          }
          try {
               CtClass cc = c.getDeclaringClass();
               // Constructors return nothing, so a hijack just returns, the source is always $0,
               // and the result passed to post-record is null.
               String newRet = "return;";
               String src = "$0";
               String ret = "null";
               // ----------------------------------------------------------------------------------
               // Each record/playback call returns NO_HIJACK unless it takes over the
               // constructor; in that case the original constructor body runs.
               // ----------------------------------------------------------------------------------
               String recordTemplate = "'{'Object __vseRet = {0}.{1}({2},\"{3}\",\"{4}\",\"{5}\",$args,{6}); if (__vseRet != {7}.{8}) {9}'}'";
               String preRecord = MessageFormat.format(recordTemplate, new Object[] { VSEDispatcher.class.getName(), "methodPreRecord", src, cc.getName(), "<init>", c.getSignature(), "null", Rules.class.getName(), "NO_HIJACK", newRet });
               String postRecord = MessageFormat.format(recordTemplate, new Object[] { VSEDispatcher.class.getName(), "methodPostRecord", src, cc.getName(), "<init>", c.getSignature(), ret, Rules.class.getName(), "NO_HIJACK", newRet });
               String playbackTemplate = "'{'Object __vseRet = {0}.{1}({2},\"{3}\",\"{4}\",\"{5}\",$args); if (__vseRet != {6}.{7}) {8}'}'";
               String playback = MessageFormat.format(playbackTemplate, new Object[] { VSEDispatcher.class.getName(), "methodHijack", src, cc.getName(), "<init>", c.getSignature(), Rules.class.getName(), "NO_HIJACK", newRet });
               // Same ordering as in virtualizeMethod: playback ends up ahead of pre-record, and
               // post-record sits in a finally block.
               c.insertBefore(preRecord);
               c.insertAfter(postRecord, true);
               c.insertBefore(playback);
               Rules.addInstrumentation(new MethodInfo(c.getDeclaringClass().getName(), "<init>", c.getSignature()), 2);
               Log.getLogger().debug("Hot Virtualized " + c.getDeclaringClass().getName() + ".<init>");
          } catch (CannotCompileException e) {
               Log.getLogger().error("Error virtualizing " + c.getName() + ".<init>", e);
          }

     }

     /**
      * Uses the transaction dispatcher as the default.
      */
     public void hotSwap(String className, String method, String signature, String bcBefore, String bcAfter) {
          hotSwap("com.obvelor.lisa.remote.transactions.TransactionDispatcher", className, method, signature, bcBefore, bcAfter);
     }

     /**
      * Runs the rewrite inside doPrivileged, so it executes with this code's own permissions under
      * a security manager; safeHotSwap catches its own exceptions, so the catch here only sees
      * what doPrivileged wraps.
      */
     private void hotSwap(final String dispatcher, final String className, final String method, final String signature, final String bcBefore, final String bcAfter) {
          try {
               AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    public Object run() {
                         safeHotSwap(dispatcher, className, method, signature, bcBefore, bcAfter);
                         return null;
                    }
               });
          } catch (PrivilegedActionException e) {
               Log.getLogger().error("hotSwap",e);
          }
     }

     private void safeHotSwap(String dispatcher, String className, String method, String signature, String bcBefore, String bcAfter) {
          // The agent's own classes are skipped; a name with no loaded class is only warned about,
          // and each loaded copy of a name is rewritten separately.
          if (className.startsWith("com.obvelor.lisa.remote.")) return;
          Class[] clazzes = s_agent.findClasses(className);
          if (clazzes.length == 0) Log.getLogger().warn("Could not locate class " + className + " for hot swapping.");
          for (int i = 0; i < clazzes.length; i++)
               safeHotSwap(dispatcher, clazzes[i], method, signature, bcBefore, bcAfter);
     }

     /**
      * Rewrites one loaded class, then its loaded implementors. method and signature select the
      * targets: <init> for constructors, * as method for every declared method, * as signature for
      * every overload of a name, otherwise one exact method. The * and $s/$m placeholders in the
      * hook text are filled per target before insertion, and each hooked method is recorded in
      * Rules at level 1 so later calls skip it.
      */
     private void safeHotSwap(String dispatcher, Class clazz, String method, String signature, String bcBefore, String bcAfter) {
          String className = clazz.getName();
          // The LEK hook on the put(Object,Object) method of Rules.LEK_CLASS_INTERCEPTOR is
          // treated specially: after this class is rewritten the method returns, without touching
          // implementors or adding an intercept rule.
          boolean isLek = Rules.LEK_CLASS_INTERCEPTOR.getName().equals(className) && "put".equals(method) && "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;".equals(signature);
          // Exit discovery is recognized by the analyzer class name inside the before code; such
          // hooks are not recorded in Rules, and any failure switches discovery off.
          boolean isExitDiscovery = (bcBefore.indexOf(TransactionAnalyzer.class.getName()) != -1);
          boolean doHotSwap = false;
          try {
               CtClass cc = ClassUtils.toCurrentCtClass(clazz);
               // Defrost up front, so a class written out by an earlier swap can be edited again.
               cc.defrost();
               boolean isDeclared = false;
               // With a * signature only the name is checked, and <init> counts as declared
               // without any lookup. Otherwise the parameter types are parsed from the descriptor,
               // e.g. (ILjava/lang/String;)V gives int and String, and must match a declared
               // member exactly.
               if ("*".equals(signature)) {
                    try {
                         if (!"<init>".equals(method)) cc.getDeclaredMethod(method);
                         isDeclared = true;
                    } catch (NotFoundException nfe) {
                         isDeclared = false;
                    }
               } else {
                    try {
                         if ("<init>".equals(method))
                              cc.getDeclaredConstructor(Descriptor.getParameterTypes(Descriptor.getParamDescriptor(signature), ClassPool.getDefault()));
                         else
                              cc.getDeclaredMethod(method, Descriptor.getParameterTypes(Descriptor.getParamDescriptor(signature), ClassPool.getDefault()));
                         isDeclared = true;
                    } catch (NotFoundException nfe) {
                         isDeclared = false;
                    }
               }
               // Interfaces and classes that do not declare the target are not rewritten here, but
               // their implementors are still processed below.
               if (!cc.isInterface() && isDeclared) {
                    cc.stopPruning(true);
                    cc.defrost();
                    // Constructor Interception --------------------------------------
                    if ("<init>".equals(method)) {
                         // Each constructor gets its own descriptor, built with a void return. It
                         // replaces every * in the hook text, along with the constructor's
                         // modifiers for $m and the class name for $s.
                         if ("*".equals(signature)) {
                              CtConstructor[] cstrs = cc.getDeclaredConstructors();
                              for (int j = 0; j < cstrs.length; j++) {
                                   MethodInfo mi = new MethodInfo(cstrs[j].getDeclaringClass().getName(), cstrs[j].getName(), cstrs[j].getSignature());
                                   // A constructor already at level 1 is skipped, so its hooks are
                                   // not doubled.
                                   if (Rules.hasInstrumentation(mi, 1)) continue;
                                   long modifiers = cstrs[j].getModifiers();
                                   String realSignature = SignatureUtils.javaToVM(cstrs[j].getParameterTypes(), CtClass.voidType);
                                   String realBcBefore = bcBefore.replaceAll("\\*", Matcher.quoteReplacement(realSignature)).replaceAll("\\$m", String.valueOf(modifiers)).replaceAll("\\$s", Matcher.quoteReplacement(className));
                                   String realBcAfter = bcAfter.replaceAll("\\*", Matcher.quoteReplacement(realSignature)).replaceAll("\\$m", String.valueOf(modifiers)).replaceAll("\\$s", Matcher.quoteReplacement(className));
                                   // insertBeforeBody places the enter call after the super or
                                   // this constructor call, so $0 refers to an initialized object.
                                   cstrs[j].insertBeforeBody(realBcBefore);
                                   // Constructors have no result, so the boxed result text becomes
                                   // null before insertAfter; true makes the exit call a finally
                                   // block.
                                   realBcAfter = realBcAfter.replaceAll("\\(\\$w\\) \\$_", "null");
                                   cstrs[j].insertAfter(realBcAfter, true);
                                   Rules.addInstrumentation(mi, 1);
                                   Log.getLogger().debug("Hot Intercepted " + cc.getName() + "." + "<init>");
                                   doHotSwap = true;
                              }
                         } else {
                              // Looks up the exact constructor by descriptor; Javassist throws
                              // NotFoundException if it is absent, and the outer catch logs it.
                              CtConstructor cstr = cc.getConstructor(signature);
                              MethodInfo mi = new MethodInfo(cstr.getDeclaringClass().getName(), cstr.getName(), cstr.getSignature());
                              if (!Rules.hasInstrumentation(mi, 1)) {
                                   long modifiers = cstr.getModifiers();
                                   String realBcBefore = bcBefore.replaceAll("\\$m", String.valueOf(modifiers)).replaceAll("\\$s", Matcher.quoteReplacement(className));
                                   String realBcAfter = bcAfter.replaceAll("\\$m", String.valueOf(modifiers)).replaceAll("\\$s", Matcher.quoteReplacement(className));
                                   if (bcBefore != null) cstr.insertBeforeBody(realBcBefore);
                                   if (bcAfter != null) {
                                        realBcAfter = realBcAfter.replaceAll("\\(\\$w\\) \\$_", "null");
                                        cstr.insertAfter(realBcAfter, true);
                                   }
                                   Rules.addInstrumentation(mi, 1);
                                   Log.getLogger().debug("Hot Intercepted " + cc.getName() + "." + "<init>");
                                   doHotSwap = true;
                              }
                         }
                         // Wildcard Interception ----------------------------------------
                    } else if ("*".equals(method)) {
                         // Every declared method is covered, each with its own name and descriptor
                         // put in place of the text *,* and its modifier bits put in place of $m.
                         CtMethod[] ms = cc.getDeclaredMethods();
                         for (int j = 0; j < ms.length; j++) {
                              MethodInfo mi = new MethodInfo(ms[j].getDeclaringClass().getName(), ms[j].getName(), ms[j].getSignature());
                              // Skipped only when Rules shows level 1 and the bytecode also shows
                              // the hook; if either is missing, the method is hooked again.
                              if (Rules.hasInstrumentation(mi, 1) && ClassUtils.isIntercepted(ms[j])) continue;
                              long modifiers = ms[j].getModifiers();
                              if (ClassUtils.isAnnotatedRemote(cc, ms[j]))
                                   modifiers |= 0x10000L;
                              if (ClassUtils.isImplementor(cc, ms[j]))
                                   modifiers |= 0x8000L;
                              String realMethod = ms[j].getName();
                              String realSignature = SignatureUtils.javaToVM(ms[j].getParameterTypes(), ms[j].getReturnType());
                              String realBcBefore = bcBefore.replaceAll("\\*,\\*", Matcher.quoteReplacement(realMethod + "," + realSignature)).replaceAll("\\$m", String.valueOf(modifiers)).replaceAll("\\$s", Matcher.quoteReplacement(className));
                              String realBcAfter = bcAfter.replaceAll("\\*,\\*", Matcher.quoteReplacement(realMethod + "," + realSignature)).replaceAll("\\$m", String.valueOf(modifiers)).replaceAll("\\$s", Matcher.quoteReplacement(className));
                              instrumentMethod(ms[j], realBcBefore, realBcAfter);
                              Rules.addInstrumentation(mi, 1);
                              Log.getLogger().debug("Hot Intercepted " + cc.getName() + "." + ms[j].getName());
                              doHotSwap = true;
                         }
                         // Interception ---------------------------------------------
                    } else if ("*".equals(signature)) {
                         // Every overload with the given name is instrumented; each * in the hook
                         // text becomes that overload's own descriptor.
                         CtMethod[] ms = cc.getDeclaredMethods();
                         for (int j = 0; j < ms.length; j++) {
                              if (method.equals(ms[j].getName())) {
                                   MethodInfo mi = new MethodInfo(ms[j].getDeclaringClass().getName(), ms[j].getName(), ms[j].getSignature());
                                   if (Rules.hasInstrumentation(mi, 1) && ClassUtils.isIntercepted(ms[j])) continue;
                                   long modifiers = ms[j].getModifiers();
                                   if (ClassUtils.isAnnotatedRemote(cc, ms[j]))
                                        modifiers |= 0x10000L;
                                   if (ClassUtils.isImplementor(cc, ms[j]))
                                        modifiers |= 0x8000L;
                                   String realSignature = SignatureUtils.javaToVM(ms[j].getParameterTypes(), ms[j].getReturnType());
                                   String realBcBefore = bcBefore.replaceAll("\\*", Matcher.quoteReplacement(realSignature)).replaceAll("\\$m", String.valueOf(modifiers)).replaceAll("\\$s", Matcher.quoteReplacement(className));
                                   String realBcAfter = bcAfter.replaceAll("\\*", Matcher.quoteReplacement(realSignature)).replaceAll("\\$m", String.valueOf(modifiers)).replaceAll("\\$s", Matcher.quoteReplacement(className));
                                   instrumentMethod(ms[j], realBcBefore, realBcAfter);
                                   // Exit discovery hooks are inserted but not recorded, so the
                                   // skip check at the loop top does not treat the method as done.
                                   if (!isExitDiscovery) {
                                        Rules.addInstrumentation(mi, 1);
                                        Log.getLogger().debug("Hot Intercepted " + cc.getName() + "." + ms[j].getName());
                                   }
                                   doHotSwap = true;
                              }
                         }
                    } else {
                         // getMethod finds the method by name and descriptor; in this exact-method
                         // case an exit discovery hook is not inserted at all.
                         CtMethod m = cc.getMethod(method, signature);
                         MethodInfo mi = new MethodInfo(m.getDeclaringClass().getName(), m.getName(), m.getSignature());
                         if (!Rules.hasInstrumentation(mi, 1) || !ClassUtils.isIntercepted(m)) {
                              if (!isExitDiscovery) {
                                   long modifiers = m.getModifiers();
                                   String realBcBefore = bcBefore.replaceAll("\\$m", String.valueOf(modifiers)).replaceAll("\\$s", Matcher.quoteReplacement(className));
                                   // A null after text stays null, and instrumentMethod then skips
                                   // the exit side.
                                   String realBcAfter = bcAfter == null ? null : bcAfter.replaceAll("\\$m", String.valueOf(modifiers)).replaceAll("\\$s", Matcher.quoteReplacement(className));
                                   instrumentMethod(m, realBcBefore, realBcAfter);
                                   Rules.addInstrumentation(mi, 1);
                                   Log.getLogger().debug("Hot Intercepted " + cc.getName() + "." + m.getName());
                                   doHotSwap = true;
                              }
                         }
                    }
                    // The class is redefined once, after all edits, and only if something changed.
                    if (doHotSwap) s_agent.hotSwap(clazz, cc.toBytecode());
               }
               // The LEK put hook ends here: no implementors and no intercept rule.
               if (isLek) return;
               // The same target is now applied to loaded subclasses and implementations, skipping
               // the class itself, the agent's classes, the two socket stream classes, and any
               // type that does not declare the method itself.
               Class[] implementors = getImplementing(clazz);
               for (int j = 0; j < implementors.length; j++) {
                    doHotSwap = false;
                    Class ic = implementors[j];
                    if (ic.getName().equals(className) || ic.getName().startsWith("com.obvelor.lisa.remote.")) continue;
                    if ("java.net.SocketInputStream".equals(ic.getName()) || "java.net.SocketOutputStream".equals(ic.getName())) continue;
                    CtClass icc = ClassUtils.toCurrentCtClass(ic);
                    if (icc == null || icc.getName().equals(cc.getName())) continue;
                    if ("*".equals(signature)) {
                         try {
                              icc.getDeclaredMethod(method);
                         } catch (NotFoundException nfe) {
                              continue;
                         }
                    } else {
                         try {
                              icc.getDeclaredMethod(method, Descriptor.getParameterTypes(Descriptor.getParamDescriptor(signature), ClassPool.getDefault()));
                         } catch (NotFoundException nfe) {
                              continue;
                         }
                    }
                    icc.stopPruning(true);
                    icc.defrost();
                    // For a * signature, one declared method of that name is taken, so only that
                    // one overload is hooked in each implementor.
                    CtMethod m = "*".equals(signature) ? icc.getDeclaredMethod(method) : icc.getMethod(method, signature);
                    MethodInfo mi = new MethodInfo(m.getDeclaringClass().getName(), m.getName(), m.getSignature());
                    if (!Rules.hasInstrumentation(mi, 1) || !ClassUtils.isIntercepted(m)) {
                         // The hook text is passed as given, so * and $s are not replaced here;
                         // instrumentMethod still fills $m and, for static methods, $0.
                         instrumentMethod(m, bcBefore, bcAfter);
                         if (!isExitDiscovery) {
                              Rules.addInstrumentation(mi, 1);
                              Log.getLogger().debug("Hot Intercepted " + icc.getName() + "." + m.getName());
                         }
                         doHotSwap = true;
                    }
                    // Each implementor is redefined on its own, right after its edit.
                    if (doHotSwap) s_agent.hotSwap(ic, icc.toBytecode());
               }
               // Recorded as a non-delayed intercept rule for the requested class, method and
               // signature, once every swap above has succeeded.
               if (!isExitDiscovery && !isLek) Rules.addIntercept(dispatcher, className, method, signature, false);
          } catch (Exception e) {
               // A discovery failure turns discovery off in SocketDispatcher; any other failure is
               // only logged.
               if (isExitDiscovery) {
                    SocketDispatcher.enableDiscovery(false);
                    Log.getLogger().error("An error occurred while discovering exit point " + className + " " + method + " " + signature + ": " + e.toString() + ". Discovery will be disabled.");
               } else
                    Log.getLogger().error(className + " " + method + " " + signature, e);
          }
     }

     /**
      * Writes the given bytecode into each loaded class with that name; for an interface it is
      * written into every loaded implementing class instead.
      */
     public void hotSwap(String className, byte[] bytecode) {
          Class[] clazzes = s_agent.findClasses(className);
          for (int i = 0; i < clazzes.length; i++) {
               if (!clazzes[i].isInterface())
                    s_agent.hotSwap(clazzes[i], bytecode);
               else {
                    Class[] implementors = getImplementing(clazzes[i]);
                    for (int j = 0; j < implementors.length; j++)
                         s_agent.hotSwap(implementors[j], bytecode);
               }
          }
     }

     /**
      * Abstract and native methods have no body and are skipped. $0 becomes null for static
      * methods, the result text becomes null for void methods, and $m gets the modifiers with the
      * same extra bits as in safeHotSwap. A null before or after text skips that side, and the
      * after code goes in as a finally block.
      */
     private void instrumentMethod(CtMethod m, String bcBefore, String bcAfter) throws Exception {
          if (Modifier.isAbstract(m.getModifiers()) || Modifier.isNative(m.getModifiers())) return;
          long modifiers = m.getModifiers();
          if (ClassUtils.isAnnotatedRemote(m.getDeclaringClass(), m))
               modifiers |= 0x10000L;
          if (ClassUtils.isImplementor(m.getDeclaringClass(), m))
               modifiers |= 0x8000L;
          if (bcBefore != null) {
               if (Modifier.isStatic(m.getModifiers()))
                    bcBefore = bcBefore.replaceAll("\\$0", "null");
               bcBefore = bcBefore.replaceAll("\\$m", String.valueOf(modifiers));
               m.insertBefore(bcBefore);
          }
          if (bcAfter != null) {
               if (Modifier.isStatic(m.getModifiers()))
                    bcAfter = bcAfter.replaceAll("\\$0", "null");
               if (m.getReturnType().equals(CtClass.voidType))
                    bcAfter = bcAfter.replaceAll("\\(\\$w\\) \\$_", "null");
               bcAfter = bcAfter.replaceAll("\\$m", String.valueOf(modifiers));
               m.insertAfter(bcAfter, true);
          }
     }

     public void hotReset(String className) {
          Class[] cs = s_agent.findClasses(className);
          for (int i = 0; i < cs.length; i++)
               hotReset(cs[i]);
          // Rule entries for the name are cleared even if no class with that name is loaded.
          Rules.getTracks().remove(className);
          Rules.getIntercepts().remove(className);
          Rules.getVirtualizes().remove(className);
          Log.getLogger().debug("Fully reset " + className);
     }

     /**
      * Restores one class to the bytecode that toBaseCtClass supplies and forgets its
      * instrumentation records; for an interface the implementing classes are restored instead.
      */
     private void hotReset(Class c) {
          try {
               CtClass cc = ClassUtils.toBaseCtClass(c);
               if (cc == null) {
                    Log.getLogger().warn(c.getName() + " will not be reset because we can't find its bytecode!");
                    return;
               }
               if (cc.isInterface()) {
                    Class[] implementors = getImplementing(c);
                    for (int j = 0; j < implementors.length; j++) {
                         Class ic = implementors[j];
                         if (!ic.getName().equals(c.getName())) {
                              CtClass icc = ClassUtils.toBaseCtClass(ic);
                              icc.stopPruning(true);
                              // Bytes are written out before defrost, because toBytecode freezes
                              // the CtClass; stopPruning keeps its methods readable for the
                              // cleanup loop that follows.
                              s_agent.hotSwap(ic, icc.toBytecode());
                              icc.defrost();
                              CtMethod[] methods = icc.getDeclaredMethods();
                              // Clearing these entries lets later intercept or virtualize calls
                              // hook these methods again.
                              for (int i = 0; i < methods.length; i++)
                                   Rules.getInstrumented().remove(new MethodInfo(icc.getName(), methods[i].getName(), methods[i].getSignature()));
                              Rules.getVClasses().remove(ic.getName());
                         }
                    }
               } else {
                    cc.stopPruning(true);
                    s_agent.hotSwap(c, cc.toBytecode());
                    cc.defrost();
                    CtMethod[] methods = cc.getDeclaredMethods();
                    for (int i = 0; i < methods.length; i++)
                         Rules.getInstrumented().remove(new MethodInfo(cc.getName(), methods[i].getName(), methods[i].getSignature()));
                    Rules.getVClasses().remove(c.getName());
               }
          } catch (Exception e) {
               Log.getLogger().error("HotReset " + c.getName(), e);
          }
     }

     public void track(String className) {
          // A class already in the tracks set is not hooked again.
          if (Rules.getTracks().contains(className)) return;
          // Loaders are tried in order; loadClass throws ClassNotFoundException for loaders that
          // cannot see the class, and that case is passed over without logging.
          ClassLoader[] loaders = s_agent.getClassLoaders();
          for (int i = 0; i < loaders.length; i++) {
               try {
                    Class c = loaders[i].loadClass(className);
                    // The .class resource must also be readable through this loader, e.g. a.b.C
                    // becomes a/b/C.class; if it is not, the next loader is tried.
                    InputStream is = loaders[i].getResourceAsStream(className.replaceAll("\\.", "/") + ".class");
                    if (is == null) continue;
                    is.close();
                    CtClass cc = ClassUtils.toCurrentCtClass(c);
                    if (cc == null) {
                         Log.getLogger().warn(c.getName() + " will not be tracked because we can't find its bytecode!");
                         continue;
                    }
                    // For an interface, the hook goes into each loaded implementor whose class
                    // file this loader can see.
                    if (cc.isInterface()) {
                         Class[] implementors = getImplementing(c);
                         for (int j = 0; j < implementors.length; j++) {
                              Class ic = implementors[j];
                              InputStream js = loaders[i].getResourceAsStream(ic.getName().replaceAll("\\.", "/") + ".class");
                              if (js == null) continue;
                              js.close();
                              CtClass icc = ClassUtils.toCurrentCtClass(ic);
                              if (icc == null) {
                                   Log.getLogger().warn(ic.getName() + " will not be tracked because we can't find its bytecode!");
                                   continue;
                              }
                              icc.stopPruning(true);
                              CtConstructor[] ccc = icc.getDeclaredConstructors();
                              for (int k = 0; k < ccc.length; k++) {
                                   // Static initializers have no instance and no $0, so they are
                                   // skipped.
                                   if (ccc[k].isClassInitializer()) continue;
                                   StringBuffer bcBefore = new StringBuffer();
                                   bcBefore.append(InstanceTracker.class.getName());
                                   // The tracked name is the requested one, so instances of an
                                   // implementor are reported under the interface's name.
                                   bcBefore.append(".track(\"").append(className).append("\",$0);");
                                   ccc[k].insertBeforeBody(bcBefore.toString());
                              }
                              s_agent.hotSwap(ic, icc.toBytecode());
                              icc.defrost();
                         }
                    } else {
                         cc.stopPruning(true);
                         CtConstructor[] ccc = cc.getDeclaredConstructors();
                         for (int j = 0; j < ccc.length; j++) {
                              if (ccc[j].isClassInitializer()) continue;
                              StringBuffer bcBefore = new StringBuffer();
                              bcBefore.append(InstanceTracker.class.getName());
                              bcBefore.append(".track(\"").append(className).append("\",$0);");
                              ccc[j].insertBeforeBody(bcBefore.toString());
                         }
                         s_agent.hotSwap(c, cc.toBytecode());
                         cc.defrost();
                    }
                    // Stops after the first loader that worked; the remaining loaders are not
                    // tried.
                    return;
               } catch (ClassNotFoundException cnfe) {
                    // This is quite possible, it means this classloader was
                    // not responsible for loading above class.
               } catch (Exception e) {
                    Log.getLogger().error("track " + className, e);
               }
          }
     }

     /**
      * Hooks the no-argument constructor of java.lang.Object, which every constructor chain
      * reaches, so InstanceTracker.fastTrack sees each new object. It is synchronized with
      * fastReset, so the saved bytes and the flag change together.
      */
     public synchronized void fastTrack() {
          if (isFastTracking()) return; // Avoid repeated hotswaps
          try {
               ClassPool pool = ClassPool.getDefault();
               CtClass cc;
               try {
                    cc = pool.get("java.lang.Object");
               } catch (NotFoundException nfe) {
                    cc = pool.makeClass("java.lang.Object");
               }
               // Keep the original bytecode so fastReset can restore it
               s_obcode = cc.toBytecode();
               // Defrost after toBytecode, so the constructor can still be edited.
               cc.defrost();
               cc.stopPruning(true);
               CtConstructor ccc = cc.getConstructor("()V");
               StringBuffer bcBefore = new StringBuffer();
               bcBefore.append(InstanceTracker.class.getName());
               bcBefore.append(".fastTrack($0);");
               ccc.insertBeforeBody(bcBefore.toString());
               // Both tracking flags are set only after the swap succeeds; an exception before
               // this point leaves them unset.
               s_agent.hotSwap(Object.class, cc.toBytecode());
               cc.defrost();
               setFastTracking(true);
               AgentInfo2.setAllocationTracking(true);
          } catch (Exception e) {
               Log.getLogger().error("fastTrack", e);
          }
     }

     // To be called at end of fast-track
     public synchronized void fastReset() {
          if (!isFastTracking()) return; // Disabled, don't warn
          try {
               // Writes back the Object bytecode saved by fastTrack and clears both tracking
               // flags.
               s_agent.hotSwap(Object.class, s_obcode);
               setFastTracking(false);
               AgentInfo2.setAllocationTracking(false);
          } catch (Exception e) {
               Log.getLogger().error("fastReset", e);
          }
     }

     /**
      * Copies the intercepts map under its lock, and then each set of entries, because intercept
      * records new rules in the same structures while this loop runs. Only entries marked delay
      * are replayed, each with its stored dispatcher.
      */
     public void processRules() {
          Map clone;
          synchronized (Rules.getIntercepts()) {
               clone = new HashMap(Rules.getIntercepts());
          }
          Iterator i = clone.values().iterator();
          while (i.hasNext()) {
               Set mis = new HashSet((Set) i.next());
               Iterator j = mis.iterator();
               while (j.hasNext()) {
                    MethodInfo mi = (MethodInfo) j.next();
                    if (mi.isDelay())
                         intercept(mi.getDispatcher(), mi.getClassName(), mi.getMethod(), mi.getSignature());

               }
          }
     }

     /**
      * Adds an InstanceTracker.track call to each FileDescriptor constructor, registering each
      * instance under the FileDescriptor class name.
      */
     public void trackDescriptors() {
          String trackName = FileDescriptor.class.getName();
          CtClass cc = ClassUtils.toBaseCtClass(FileDescriptor.class);
          CtConstructor[] ccc = cc.getDeclaredConstructors();
          for (int i = 0; i < ccc.length; i++) {
               if (ccc[i].isClassInitializer()) continue;
               try {
                    // Resolving parameter types can fail when a type is not on the default pool's
                    // class path. The exception message is taken as the class name, its loaded
                    // Class is added as a class path, and resolution is tried once more; a second
                    // failure stops the method with a note on standard error.
                    ccc[i].getParameterTypes();
               } catch (NotFoundException nfe) {
                    Class c = Agent.getInstance().findClass(nfe.getMessage());
                    if (c != null)
                         ClassPool.getDefault().appendClassPath(new ClassClassPath(c));
                    try {
                         ccc[i].getParameterTypes();
                    } catch (NotFoundException nfe2) {
                         System.err.println("[WARN] LISA AGENT: could not find " + nfe.getMessage() + " when loading " + cc.getName());
                         return;
                    }
               }
               StringBuffer bcBefore = new StringBuffer();
               bcBefore.append(InstanceTracker.class.getName());
               bcBefore.append(".track(\"").append(trackName).append("\",$0);");
               try {
                    cc.defrost();
                    // insertAfter without the finally flag, so tracking only happens when the
                    // constructor returns normally. The class is redefined after each constructor
                    // edit, and each swap carries all edits so far.
                    ccc[i].insertAfter(bcBefore.toString());
                    s_agent.hotSwap(FileDescriptor.class, cc.toBytecode());
                    Log.getLogger().debug("Tracking " + cc.getName() + " as " + trackName);
               } catch (Exception e) {
                    Log.getLogger().error("Handle protection will not be available: ", e);
               }
          }
     }

     public void hijackReflection() {
          if (s_reflectionHijacked) return;
          CtClass cc = ClassUtils.toBaseCtClass(java.lang.reflect.Method.class);
          // Builds a before hook for Method.invoke: $0 is the Method, $1 the target and $2 the
          // argument array. If ReflectionInterceptor returns anything but NO_HIJACK, invoke
          // returns that value without running the real call.
          String hijackTemplate = "'{'Object __refRet = {0}.{1}($0, $1, $2); if (__refRet != {2}.{3}) return __refRet;'}'";
          String hijack = MessageFormat.format(hijackTemplate, new Object[] { ReflectionInterceptor.class.getName(), "methodHijack", Rules.class.getName(), "NO_HIJACK" });
          // Goes through the normal interception path, with no after code.
          hotSwap(cc.getName(), "invoke", "(Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;", hijack, null);
          s_reflectionHijacked = true;
     }

     public void processLEKRules() {
          // When LEKDispatcher.record returns true, put returns null without storing the entry; $0
          // is the Properties object, $1 the key and $2 the value.
          String lekTemplate = "if ({0}.{1}({2},{3},{4})) '{' return null; '}'";
          String lekHook = MessageFormat.format(lekTemplate, new Object[] { LEKDispatcher.class.getName(), "record", "$0", "$1", "$2" });
          try {
               // Properties is patched directly from its base bytecode, not through safeHotSwap.
               CtClass cc = ClassUtils.toBaseCtClass(Properties.class);
               cc.defrost();
               cc.stopPruning(true);
               CtMethod m = cc.getMethod("put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
               m.insertBefore(lekHook);
               s_agent.hotSwap(Properties.class, cc.toBytecode());
          } catch (Exception ex) {
               Log.getLogger().error("LEK unavailable", ex);
          }
          // The same hook is then applied to the LEK interceptor class through hotSwap;
          // safeHotSwap recognizes this target and does not spread it to implementors or record a
          // rule.
          hotSwap(Rules.LEK_CLASS_INTERCEPTOR.getName(), "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", lekHook, "");
          Log.getLogger().debug("Instrumented LEK");
     }

     /**
      * Scans every class the agent reports as loaded and keeps the non-interface ones assignable
      * to ifc; for a class this includes the class itself. The cost grows with the number of
      * loaded classes.
      */
     public Class[] getImplementing(Class ifc) {
          Class[] classes = s_agent.getClasses(true);
          ArrayList implementors = new ArrayList();
          for (int i = 0; i < classes.length; i++) {
               Class clazz = classes[i];
               if (clazz.isInterface()) continue;
               if (ifc.isAssignableFrom(clazz))
                    implementors.add(clazz);
          }
          return (Class[]) implementors.toArray(new Class[implementors.size()]);
     }

     // Returns an array of two ClassNodes: [0] is the tree of supertypes of the
     // class, [1] is the tree of its loaded subtypes.
     public ClassNode[] getHierarchy(String className) {
          // Both roots start empty, and that is what an unknown class name returns.
          ClassNode[] ret = new ClassNode[] { new ClassNode(), new ClassNode() };
          Class c = s_agent.findClass(className);
          if (c == null) return ret;
          ClassNode croot = new ClassNode(c.getName(), c.getModifiers());
          // Supertype tree: classToNode adds each interface and then the superclass as children,
          // recursively.
          classToNode(c, croot);
          ClassNode proot = new ClassNode(c.getName(), c.getModifiers());
          Class[] classes = s_agent.getClasses(true);
          Set implementors = new HashSet();
          // Every loaded type assignable to c, including c itself and any subinterfaces, is a
          // candidate for the subtype tree.
          for (int i = 0; i < classes.length; i++) {
               if (c.isAssignableFrom(classes[i])) {
                    implementors.add(classes[i]);
               }
          }
          Map nodes = new HashMap();
          nodes.put(proot.getName(), proot);
          Iterator i = implementors.iterator();
          while (i.hasNext()) {
               Class clazz = (Class) i.next();
               Class parent = clazz.getSuperclass();
               Class[] ifcs = clazz.getInterfaces();
               Set candidates = new HashSet();
               if (parent != null)
                    candidates.add(parent);
               candidates.addAll(Arrays.asList(ifcs));
               Iterator j = candidates.iterator();
               while (j.hasNext()) {
                    Class candidate = (Class) j.next();
                    // A link is made only from a direct superclass or interface that is itself a
                    // subtype of c, so the tree stays under c.
                    if (!implementors.contains(candidate)) continue;
                    ClassNode parentNode = (ClassNode) nodes.get(candidate.getName());
                    if (parentNode == null) {
                         nodes.put(candidate.getName(), parentNode = new ClassNode(candidate.getName(), candidate.getModifiers()));
                    }
                    // The map keeps the last node made for each name, and a type with two parents
                    // in the set is added under both.
                    nodes.put(clazz.getName(), parentNode.add(clazz.getName(), clazz.getModifiers()));
               }
          }
          ret[0] = croot;
          ret[1] = proot;
          return ret;
     }

     /**
      * Depth-first: a type reached by several paths, such as an interface implemented at two
      * levels, appears once per path. Recursion ends at types with no interfaces and no
      * superclass, such as java.lang.Object.
      */
     private void classToNode(Class c, ClassNode n) {
          List implementing = new ArrayList(Arrays.asList(c.getInterfaces()));
          if (c.getSuperclass() != null)
               implementing.add(c.getSuperclass());
          Iterator i = implementing.iterator();
          while (i.hasNext()) {
               Class p = (Class) i.next();
               classToNode(p, n.add(p.getName(), p.getModifiers()));
          }
     }

     /**
      * Standalone entry point that only prints 3; it uses no other member of this class.
      */
     public static void main(String[] args) throws Exception {
       System.out.println(3);
     }

}
