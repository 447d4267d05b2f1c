package com.obvelor.util.javadoc;

import com.obvelor.util.AutoRefreshObject;
import com.obvelor.util.Dependencies;
import com.obvelor.util.HotDeployClassLoader;
import com.obvelor.util.StreamHelp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Member;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.JComboBox;

import org.apache.bcel.classfile.ClassParser;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.LocalVariable;
import org.apache.bcel.classfile.LocalVariableTable;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.classfile.Utility;
import org.apache.bcel.generic.Type;
import org.apache.bcel.util.ClassPath;
import org.apache.log4j.Category;

/** 
 * This class obtains some human-like (readable) names/prints parts of method signatures from bytecodes    
 *    (The Apache BCEL is used).  It is no accident that these are the same names and meanings as many of the    
 *    reflect methods of Method/Constructor.
 */
public class MethodInfoFromByteCodes {
	protected static Category cat = Category.getInstance("com.obvelor.util.javadoc.MethodInfoFromByteCodes"); //$NON-NLS-1$

	// cache of JavaClass objects once they are loaded or created, so we doon't have to load same one more then needed
	private static Map classCache = new HashMap(512);
	private static Map niceNameCache = new HashMap(128);
	private static Map niceRealCache = new HashMap(128);
	
	//ALWAYS A METHOD OR CONSTRUCTOR
	Member m = null;

	Method bm = null; // may be null if the matching bytecode method could not be found

	private String fullSig = null; // as generated internally
	private String[] paramTypes = null;
	private String[] paramNames = null;

	// simple-minded name, without package (contract follows that of BCEL's)
	public static String getNiceClassName(Class c) {
		if (c == null)
			return ""; //$NON-NLS-1$

		String typeName = c.getName();
		if (niceNameCache.containsKey(typeName))
			return (String)niceNameCache.get(typeName);
		
		try {
			Type t = Type.getType(c.isArray() ? typeName : Utility.getSignature(typeName));
			String s = t.toString();
			// If BCEL fails to parse the name, the code falls back to the raw class name and
			// strips only a leading java.lang.
			s = Utility.compactClassName(s, true);
			s = stripJavaness(s);
			niceNameCache.put(typeName, s);
			return s;
		} catch (Throwable tw) {
		}

		String s = c.getName();
		s = stripJavaness(s);
		niceNameCache.put(typeName, s);
		return s;
	}

	//convert java-ized versions to actual class names not so easy.
	public static String niceNameToRealName(String nice) {
		if (niceRealCache.containsKey(nice))
			return (String)niceRealCache.get(nice);

		String key = nice;

		String cls = null;
		// A dotted name with no brackets is already a real name and is returned as is.
		if (nice.indexOf('.') > -1 && nice.indexOf('[') == -1) { //has a dot so it is not nice
			niceRealCache.put(key, nice);
			return nice;
		}

		// handle dotless java.lang
		if (nice.indexOf('.') == -1 && !isPrimitiveName(nice)) {
			//could still be a dotless class (on the hot deploy, for example)
			try {
				Dependencies.getClassLoader().loadClass(nice);
			} catch (ClassNotFoundException e) {
				nice = JAVA_DOT_LANG_DOT + nice;
			}
		}
		//handle arrays
		if (nice.indexOf('[') > -1) {
			try {
				cls = Utility.getSignature(nice);
			} catch (Throwable e) {
				cls = nice;
			}
			nice = cls.replace('/', '.');
		}
		niceRealCache.put(key, nice);
		return nice;
	}

	// primitive or array of primitive, such as int or int[]
	static boolean isPrimitiveName(String nice) {
		try {
			return !Utility.getSignature(nice).endsWith(";"); //$NON-NLS-1$
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * bm stays null when no bytecode method matches or the lookup throws. The public getters then
	 * fall back to reflection, except makeCallString, which dereferences bm.
	 */
	private MethodInfoFromByteCodes(Member m) {
		this.m = m;
		try {
			bm = method2Method(m);
		} catch (Throwable ex) {
			cat.debug("Error converting reflect method to BCEL method"); //$NON-NLS-1$
		} // This might fail, so bm is null
	}

	public MethodInfoFromByteCodes(java.lang.reflect.Method m) {
		this((Member) m);
	}

	public MethodInfoFromByteCodes(Constructor con) {
		this((Member) con);
	}

	/*
	 * Pretty print a full signature of method
	 */
	public String getFullSignature() {
		if (m == null)
			return ""; //$NON-NLS-1$

		if (fullSig != null)
			return fullSig;

		// This looks bm up again instead of reusing the field. A null result makes printFullSig
		// throw, and the reflection-based signature is returned instead.
		try {
			Method bm = method2Method(m);
			fullSig = printFullSig(bm);

			return fullSig;
		} catch (Throwable ex) {
			cat.debug("Error building nice full sig"); //$NON-NLS-1$
			return simpleFullSignature(m);
		}
	}

	/*
	 * Return types of all parameters as available
	 */
	public String[] getMethodParamTypes() {
		if (m == null)
			return new String[0];
		if (paramTypes != null)
			return paramTypes;

		if (bm == null) {
			paramTypes = getSimpleMethodTypes(m);
			return paramTypes;
		}
		try {
			paramTypes = getBMethodTypes(bm);
			return paramTypes;
		} catch (Throwable ex) {
			// fall back - for classes where we couldn't load correctly
			cat.debug("Error getting nice param types: " + ex.getMessage()); //$NON-NLS-1$
			paramTypes = getSimpleMethodTypes(m);
			return paramTypes;
		}
	}

	public String[] getMethodParamNames() {
		if (m == null)
			return new String[0];
		if (paramNames != null)
			return paramNames;

		// With bm null, getBMethodParamNames throws, so the names fall back to arg1, arg2 and so
		// on.
		try {
			paramNames = getBMethodParamNames(bm);
			return paramNames;
		} catch (Throwable ex) {
			// fall back - for classes where we couldn't load correctly
			if(cat.isDebugEnabled())
				cat.debug("Error getting nice param names: " + ex.getMessage()); //$NON-NLS-1$
			paramNames = simpleMethodParamNames(m);
			return paramNames;
		}
	}

	/*
	 * Return the type of this method's return value
	 */
	public String getReturnType() {
		if (m instanceof Constructor)
			return "void"; //$NON-NLS-1$

		if (m == null
				|| (m instanceof java.lang.reflect.Method && ((java.lang.reflect.Method) m).getReturnType() == null))
			return "void"; //$NON-NLS-1$

		// If bm is null, the NullPointerException is caught here and the return type comes from
		// reflection.
		try {
			return Utility.methodSignatureReturnType(bm.getSignature(), true);
		} catch (Exception ex) {
			cat.debug("Error getting nice return type"); //$NON-NLS-1$
			return getNiceClassName(m instanceof java.lang.reflect.Method ? ((java.lang.reflect.Method) m)
					.getReturnType() : null);
		}
	}

	private static String[] simpleMethodParamNames(Member m) {
		Class[] c = new Class[0];
		if (m instanceof java.lang.reflect.Method) {
			java.lang.reflect.Method method = (java.lang.reflect.Method) m;
			c = method.getParameterTypes();
		} else if (m instanceof Constructor) {
			Constructor method = (Constructor) m;
			c = method.getParameterTypes();
		} 
		String[] params = new String[c.length];
		for (int i = 0; i < c.length; i++)
			params[i] = "arg" + (i + 1); //$NON-NLS-1$
		return params;

	}

	// ok primitives have no package, so still will work ('byte', 'char') when not 'nice'
	private static String[] getSimpleMethodTypes(Member m) {
		Class[] c = new Class[0];
		if (m instanceof java.lang.reflect.Method) {
			java.lang.reflect.Method method = (java.lang.reflect.Method) m;
			c = method.getParameterTypes();
		} else if (m instanceof Constructor) {
			Constructor method = (Constructor) m;
			c = method.getParameterTypes();
		} 
		String[] types = new String[c.length];
		for (int i = 0; i < c.length; i++) {
			types[i] = c[i].getName();
			types[i] = stripJavaness(types[i]);
		}
		return types;
	}

	private static final String JAVA_DOT_LANG_DOT = "java.lang."; //$NON-NLS-1$

	static String stripJavaness(String cn) {
		if (cn != null && cn.startsWith(JAVA_DOT_LANG_DOT) && cn.indexOf('.', JAVA_DOT_LANG_DOT.length()) == -1) {
			cn = cn.substring(JAVA_DOT_LANG_DOT.length());
		}
		return cn;
	}

	private static String simpleFullSignature(Member m) {
		StringBuffer sb = new StringBuffer();
		sb.append(m.getName()).append("( "); //$NON-NLS-1$
		Class[] c = new Class[0];
		if (m instanceof java.lang.reflect.Method) {
			java.lang.reflect.Method method = (java.lang.reflect.Method) m;
			c = method.getParameterTypes();
		} else if (m instanceof Constructor) {
			Constructor method = (Constructor) m;
			c = method.getParameterTypes();
		} 

		for (int i = 0; i < c.length; i++) {
			if (i != 0)
				sb.append(", "); //$NON-NLS-1$
			sb.append(stripJavaness(c[i].getName())).append(" ").append( //$NON-NLS-1$
					"arg" + (i + 1)); //$NON-NLS-1$
		}
		sb.append(" )"); //$NON-NLS-1$
		return sb.toString();
	}

	private static String printFullSig(Method m) throws Exception {
		StringBuffer sb = new StringBuffer();

		String sig = m.getSignature();
		sb.append(Utility.methodSignatureReturnType(sig, true));
		sb.append(" "); //$NON-NLS-1$
		sb.append(m.getName());
		sb.append("("); //$NON-NLS-1$

		String[] a = getBMethodParamNames(m);

		Type[] typs = Type.getArgumentTypes(sig);

		// The loop runs over the names but indexes typs. If the local variable table yields more
		// names than there are arguments, the ArrayIndexOutOfBoundsException goes to the caller,
		// which falls back to the simple signature.
		for (int i = 0; i < a.length; i++) {
			String name = a[i];
			if (i > 0) {
				sb.append(", "); //$NON-NLS-1$
			} else {
				sb.append(" "); //$NON-NLS-1$
			}
			sb.append(Utility.compactClassName(typs[i].toString())).append(" "); //$NON-NLS-1$
			sb.append(name);
		}

		if (a.length > 0) {
			sb.append(" "); //$NON-NLS-1$
		}
		sb.append(")"); //$NON-NLS-1$
		return sb.toString();
	}

	/**
	 * values must have one entry per parameter type, or an empty string is returned. A null value
	 * is shown as "(null)".
	 */
	public String makeCallString(String[] values) {
		String[] types = getMethodParamTypes();

		if (values.length != types.length)
			return ""; //$NON-NLS-1$

		StringBuffer sb = new StringBuffer();

		String sig = bm.getSignature();
		sb.append(Utility.methodSignatureReturnType(sig, true));
		sb.append(" "); //$NON-NLS-1$
		sb.append(m.getName());
		sb.append("("); //$NON-NLS-1$

		//we might be using nice names when the method wants java-ized names
		for (int i = 0; i < types.length; i++) {
			String type = types[i];
			String value = values[i];
			if (value == null) {
				value = "(null)"; //$NON-NLS-1$
			}
			if (i > 0) {
				sb.append(", "); //$NON-NLS-1$
			} else {
				sb.append(" "); //$NON-NLS-1$
			}
			sb.append(type).append(" ").append(value); //$NON-NLS-1$

		}

		if (types.length > 0) {
			sb.append(" "); //$NON-NLS-1$
		}
		sb.append(")"); //$NON-NLS-1$
		return sb.toString();

	}

	/**
	 * Parameter names come from the local variable table: entries starting at pc 0 are taken in
	 * slot order, and slot 0 is skipped for instance methods because it holds this. A long or
	 * double parameter takes two slots but has one table entry, so names are read from the table
	 * rather than counted by slot.
	 */
	private static String[] getBMethodParamNames(Method bm) {
		LinkedList l = new LinkedList();
		LocalVariableTable lvt = bm.getLocalVariableTable();
		String access = Utility.accessToString(bm.getAccessFlags());

		// TODO: TBD: need to get truly correct names, but without debugging, not easy
		// for a static method, do not skip the first slot
		int i = 1;
		// A static method has no this in slot 0, so counting starts there.
		if (access != null && access.indexOf("static") > -1) { //$NON-NLS-1$
			i = 0;
		}

		if (lvt != null) {
			LocalVariable[] tbl = lvt.getLocalVariableTable();

			// The index i is both the table position and the fallback name suffix, so an unnamed
			// entry in a static method gets "arg0" while the no-table branch starts at "arg1".
			for (; i < tbl.length; i++) {
				LocalVariable lv = tbl[i];
				// Only variables live from the first instruction are parameters; locals declared
				// later in the body start at a higher pc and are skipped.
				if (lv.getStartPC() == 0) {
					String nm = lv.getName();
					if (nm == null || nm.length() == 0)
						nm = "arg" + i; //$NON-NLS-1$
					if (!nm.equals("this")) { //$NON-NLS-1$
						l.add(nm);
					}
				}
			}
		} else {
			// bare minimum
			Type[] typs = Type.getArgumentTypes(bm.getSignature());
			for (int j = 0; j < typs.length; j++) {
				l.add("arg" + (j + 1)); //$NON-NLS-1$
			}
		}

		String a[] = (String[]) l.toArray(new String[l.size()]);
		return a;
	}

	public static String[] getBMethodTypes(Method bm) {
		Type[] args = Type.getArgumentTypes(bm.getSignature());
		if (args == null)
			return new String[0];
		String s[] = new String[args.length];

		for (int i = 0; i < args.length; i++) {
			s[i] = args[i].toString();
			s[i] = stripJavaness(s[i]);
		}
		return s;
	}

	private static String[] getBMethodTypesUgly(Method bm) {
		Type[] args = Type.getArgumentTypes(bm.getSignature());
		if (args == null)
			return new String[0];
		String s[] = new String[args.length];

		for (int i = 0; i < args.length; i++) {
			s[i] = args[i].getSignature();
		}
		return s;
	}

	/**
	 * The parsed JavaClass is cached by declaring class for the life of the JVM. A class whose
	 * load failed is cached as null and is tried again on the next call, because get returns null
	 * for it too.
	 */
	private static Method method2Method(Member m) throws Exception {
		// does this cover everything? overloads with different param order and inheritance esp?
		// null results allowed, look for exceptions

		Class cls = m.getDeclaringClass();
		JavaClass jc = (JavaClass) classCache.get(cls);
		if (jc == null) {
			jc = getJavaClass(m.getDeclaringClass(), m);
			classCache.put(cls, jc);
		}
		Method methods[] = jc.getMethods();

		for (int i = 0; i < methods.length; i++) {
			if (compare(methods[i], m))
				return methods[i];
		}
		return null;
	}

	// match the 'loaded' methodd to our m
	private static boolean compare(Method bm, Member rm) {
		if (rm instanceof Constructor && !"<init>".equals(bm.getName())) //$NON-NLS-1$
			return false;
		if (rm instanceof java.lang.reflect.Method && !bm.getName().equals(rm.getName()))
			return false;

		String[] bmParams = getBMethodTypesUgly(bm);
		if (bmParams == null)
			bmParams = new String[0];
		for (int i = 0; i < bmParams.length; i++) {
			bmParams[i] = stripStuff(bmParams[i]);
		}

		String[] rmParams = getMParameterNames(rm);
		for (int i = 0; i < rmParams.length; i++) {
			rmParams[i] = stripStuff(rmParams[i]);
		}

		if (bmParams.length != rmParams.length)
			return false;
		for (int i = 0; i < bmParams.length; i++)
			if (!bmParams[i].equals(rmParams[i]))
				return false;
		return true;
	}

	/**
	 * Brings a bytecode signature and a reflection class name to one form so compare can test them
	 * as strings. Example: "Ljava/lang/String;" and "java.lang.String" both become
	 * "java/lang/String", and a one-character code such as "I" becomes "int".
	 */
	private static String stripStuff(String name) {
		name = name.replace('.', '/');
		if (name.length() == 1)
			name = Utility.signatureToString(name);

		if (name.startsWith("[L")) //$NON-NLS-1$
			name = name.substring(2);
		if (name.startsWith("L") && name.endsWith(";")) //$NON-NLS-1$ //$NON-NLS-2$
			name = name.substring(1);
		// A name starting with L and holding no slash is treated as a descriptor, so a
		// default-package class whose name starts with L also loses its first letter. The same
		// rule applies on both sides, so matching still works.
		if (name.startsWith("L") && name.indexOf('/') == -1) //$NON-NLS-1$
			name = name.substring(1);
		if (name.endsWith(";")) //$NON-NLS-1$
			name = name.substring(0, name.length() - 1);
		return name;
	}

	private static String[] getMParameterNames(Member rm) {
		Class[] c = null;
		if (rm instanceof java.lang.reflect.Method) {
			java.lang.reflect.Method method = (java.lang.reflect.Method) rm;
			c = method.getParameterTypes();
		} else if (rm instanceof Constructor) {
			Constructor method = (Constructor) rm;
			c = method.getParameterTypes();
		} else
			return new String[0];

		String[] s = new String[c.length];
		for (int i = 0; i < c.length; i++) {
			s[i] = c[i].getName();
		}
		return s;
	}

	/**
	 * The class path is rebuilt at most every 5000 ms, so hot-deployed entries added since the
	 * last build are seen by later lookups.
	 */
	private static AutoRefreshObject cpWrapper = new AutoRefreshObject(5000L, new AutoRefreshObject.Factory() {
		public Object makeObject() {
			ClassPath cp;

			// Under the hot-deploy loader its entries are added after the system class path, so a
			// class found on both is read from the system path first.
			if (Dependencies.getClassLoader() instanceof HotDeployClassLoader) {
				// setup custom classpath, including any currently loaded classes.
				HotDeployClassLoader hot = (HotDeployClassLoader) Dependencies
						.getClassLoader();
				StringBuffer sb = new StringBuffer(512);
				sb.append(System.getProperty("java.class.path")); //$NON-NLS-1$
				String extra[] = hot.getHotDeployEntities();
				for (int i = 0; i < extra.length; i++) {
					String entry = extra[i];
					sb.append(File.pathSeparator).append(entry);
				}
				String full = sb.toString();
				cp = new ClassPath(full);
			} else {
				cp = new ClassPath();
			}
			return cp;
		}
	});

	// find the class's Method, falling back to the interfaces that declare it
	private static JavaClass getJavaClass(Class c, Member m) {
		JavaClass cls = tryToLoad(c);
		if (cls == null) {
			Class[] classes = c.getInterfaces();
			for (int i = 0; i < classes.length; i++) {
				Class cl = classes[i];

				Class paramTypes[];
				if (m instanceof java.lang.reflect.Method) {
					java.lang.reflect.Method method = (java.lang.reflect.Method) m;
					paramTypes = method.getParameterTypes();
				} else if (m instanceof Constructor) {
					Constructor method = (Constructor) m;
					paramTypes = method.getParameterTypes();
				} else
					paramTypes = new Class[0];

				try {
					// getMethod throws instead of returning null when an interface lacks the
					// method, so any interface that does not declare m is skipped in the catch.
					if (cl.getMethod(m.getName(), paramTypes) == null)
						continue;
				} catch (NoSuchMethodException e) {
					continue;
				} 

				cls = tryToLoad(cl);
				if (cls == null)
					continue;
				return cls;
			}
		}
		return cls;
	}

	/**
	 * Returns null, and logs at debug level, only on IOException. Other failures from the class
	 * path or the parser reach the caller.
	 */
	private static JavaClass tryToLoad(Class c) {
		InputStream is = null;
		try {
			String cls = c.getName();
			ClassPath cp = (ClassPath)cpWrapper.getObject();
			ClassPath.ClassFile cf = cp.getClassFile(cls);
			is = cf.getInputStream();
			ClassParser cparse = new ClassParser(is, cls);
			JavaClass jc = cparse.parse();
			return jc;
		} catch (IOException e) {
			cat.debug(e);
		} finally {
			StreamHelp.close(is);
		}
		return null;
	}

	//
	// Test stuff
	//
	private static Class[] tryAll = new Class[0];

	private static Object[] niceThese = new Object[] {
		"", new String[] { "" }, new String[1][2], new Integer(50), new JComboBox(), new int[20][10] }; //$NON-NLS-1$ //$NON-NLS-2$

	public static void main(String args[]) {
		try {
			for (int j = 0; j < tryAll.length; j++) {
				Class cls = tryAll[j];

				System.out.println(getNiceClassName(cls));

				java.lang.reflect.Method[] ms = cls.getMethods();
				for (int i = 0; i < ms.length; i++) {
					java.lang.reflect.Method m = ms[i];

					MethodInfoFromByteCodes mi = new MethodInfoFromByteCodes(m);
					System.out.println(mi.getFullSignature());
					String[] types = mi.getMethodParamTypes();
					for (int k = 0; k < types.length; k++) {
						System.out.print(types[k]);
						System.out.print(" "); //$NON-NLS-1$
					}
					System.out.println();
					String[] params = mi.getMethodParamNames();
					for (int k = 0; k < params.length; k++) {
						System.out.print(params[k]);
						System.out.print(" "); //$NON-NLS-1$
					}
					System.out.println();
					System.out.println("Returns: " + mi.getReturnType()); //$NON-NLS-1$
					System.out.println();
					System.out.println();
				}
			}

			System.out.println();
			System.out.println();
			System.out.println();

			for (int i = 0; i < niceThese.length; i++) {
				Object o = niceThese[i];
				System.out.println(getNiceClassName(o.getClass()));
			}
			System.out.println();
			System.out.println();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			String nice[] = new String[] { "java.lang.String[]", "String[]", //$NON-NLS-1$ //$NON-NLS-2$
					"com.obvelor.util.cpdlg.MethodInfo", "java.lang.Object[][]", //$NON-NLS-1$ //$NON-NLS-2$
					"[Ljava.lang.Object;" }; //$NON-NLS-1$
			String test[] = new String[] { "[Ljava.lang.String;", //$NON-NLS-1$
					"[Ljava.lang.String;", //$NON-NLS-1$
					"com.obvelor.util.cpdlg.MethodInfo", "[[Ljava.lang.Object;", //$NON-NLS-1$ //$NON-NLS-2$
					"[Ljava.lang.Object;" }; //$NON-NLS-1$
			for (int i = 0; i < nice.length; i++) {
				String ugly = MethodInfoFromByteCodes.niceNameToRealName(nice[i]);
				System.out.println("This: " + nice[i] + " became:" + ugly //$NON-NLS-1$ //$NON-NLS-2$
						+ " should be: " + test[i]); //$NON-NLS-1$

				try {
					Dependencies.getClassLoader().loadClass(ugly);
				} catch (ClassNotFoundException cne) {
					System.out.println("YIKES, COULDN'T LOAD THAT ONE"); //$NON-NLS-1$
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			java.lang.reflect.Method[] refms = MethodInfoFromByteCodes.class.getMethods();
			for (int i = 0; i < refms.length; i++) {
				java.lang.reflect.Method refm = refms[i];
				MethodInfoFromByteCodes mi = new MethodInfoFromByteCodes(refm);
				System.out.println(mi.getFullSignature());
				String[] types = mi.getMethodParamTypes();
				String[] names = mi.getMethodParamNames();

				for (int j = 0; j < types.length; j++) {
					System.out.println(types[j] + " " + names[j]); //$NON-NLS-1$
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

}
