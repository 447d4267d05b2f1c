package com.obvelor.lisa.utils;

import com.obvelor.lisa.dynexec.DynExecEx;
import com.obvelor.lisa.dynexec.DynObject;
import com.obvelor.util.StrUtil;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ListUtils {
	private static final Logger log = Logger.getLogger("com.obvelor.lisa.utils.ListUtils");
	private static final boolean isDebugEnabled = log.isDebugEnabled();
	
	/**
	 * A null object gives an empty list here, whereas the two-argument form returns null.
	 */
	public static List<?> makeList(final Object anObject) {
		if (anObject != null) {
			return makeList(anObject, null);
		} else {
			return new LinkedList<Object>();
		}
	}

	/**
	 * Attempt a number of types of resolution of the object passed in to its component parts
	 * 
	 * @param anObject the object to resolve
	 * @param field optional
	 * @return the resulting list, or null if the object is null
	 */
	@Deprecated
	public static List<?> makeList(final Object anObject, final String field) {
		if (isDebugEnabled) {
			log.debug("(makeList) object="+anObject);
		}
		if (anObject == null) {
			return null;
		}

		// Process DynObjects and return underlying Collection/List/Array
		// If this cannot be done - then instantiate a new empty List and return it
		Object obj = anObject;
		// A DynObject is unwrapped first; if unwrapping fails, an empty list is returned rather
		// than the wrapper itself.
		if (obj instanceof DynObject) {
			if (isDebugEnabled) {
				log.debug("(makeList) object is instance of DynObject");
			}
			DynObject d = (DynObject)obj;
			try {
				obj = d.getValue();
			} catch (DynExecEx dee) {
				log.error(dee.toString(), dee);
				return new LinkedList<Object>();
			}
		}

		// return lists as they are, convert maps to arrays
		if (obj instanceof List)
		{
			if (isDebugEnabled) {
				log.debug("(makeList) object is instance of List");
			}
			// An existing List is returned as is, so changes made by the caller affect the
			// original.
			return (List<?>)obj;
		}
		if (obj instanceof Map)
		{
			if (isDebugEnabled) {
				log.debug("(makeList) object is instance of Map");
			}
			Map<?, ?> m = (Map<?, ?>)obj;
			// Only the map values are kept; keys are discarded and order follows the map's
			// iteration order.
			obj = m.values().toArray();
		}

		// Handle Object and primitive types of arrays
		Class<?> cls = obj.getClass();
		if (cls.isArray())
		{
			if (isDebugEnabled) {
				log.debug("(makeList) object is instance of Array of "+cls.getCanonicalName());
			}
			Class<?> assignTo = (new Object[0]).getClass();
			if (assignTo.isAssignableFrom(cls))
			{
				// Object arrays become a fixed-size view that writes through to the array;
				// primitive arrays are copied into boxed lists below.
				return Arrays.asList((Object[])obj);
			} else {
				String canonicalName = cls.getCanonicalName();
				if (canonicalName.startsWith("int[]")) {
					int[] data = (int[])obj;
					List<Integer> l = new LinkedList<Integer>();
					for (int i : data) {
						l.add(new Integer(i));
					}
					return l;
				} else
					if (canonicalName.startsWith("long[]")) {
						long[] data = (long[])obj;
						List<Long> l = new LinkedList<Long>();
						for (long i : data) {
							l.add(new Long(i));
						}
						return l;
					} else
						if (canonicalName.startsWith("boolean[]")) {
							boolean[] data = (boolean[])obj;
							List<Boolean> l = new LinkedList<Boolean>();
							for (boolean i : data) {
								l.add(new Boolean(i));
							}
							return l;
						} else
							if (canonicalName.startsWith("short[]")) {
								short[] data = (short[])obj;
								List<Short> l = new LinkedList<Short>();
								for (short i : data) {
									l.add(new Short(i));
								}
								return l;
							} else
								if (canonicalName.startsWith("float[]")) {
									float[] data = (float[])obj;
									List<Float> l = new LinkedList<Float>();
									for (float i : data) {
										l.add(new Float(i));
									}
									return l;
								} else
									if (canonicalName.startsWith("double[]")) {
										double[] data = (double[])obj;
										List<Double> l = new LinkedList<Double>();
										for (double i : data) {
											l.add(new Double(i));
										}
										return l;
									} else
										if (canonicalName.startsWith("char[]")) {
											char[] data = (char[])obj;
											List<Character> l = new LinkedList<Character>();
											for (char i : data) {
												l.add(new Character(i));
											}
											return l;
										} else
											if (canonicalName.startsWith("byte[]")) {
												byte[] data = (byte[])obj;
												List<Byte> l = new LinkedList<Byte>();
												for (byte i : data) {
													l.add(new Byte(i));
												}
												return l;
											}
			}

		}

		if (isDebugEnabled) {
			log.debug("(makeList) object is instance of " + obj.getClass().getName());
		}
		// Reflection is tried only for objects that were not a list, map or array. The getter
		// result is converted again, and any failure falls back to wrapping the object itself.
		if (!StrUtil.isEmpty(field) )
		{
			// Check if field is represented by a method of the object 
			String methodName = "get" + StrUtil.capFirstLetter(field) + "";
			if (isDebugEnabled) {
				log.debug("Checking object for a method named " + methodName);
			}
			try {
				Method method = obj.getClass().getMethod(methodName);
				Object result = method.invoke(obj);
				if (isDebugEnabled) {
					log.debug(methodName + " returned " + result);
				}
				return makeList(result, null);
			} catch (Exception e) {
				if (isDebugEnabled) {
					log.debug(e.toString(), e);
				}
				// Swallow exception and carry on regardless
			}
		}

		// Nothing can be done, so just stick this object into a list and return it
		List<Object> l = new LinkedList<Object>();
		l.add(obj);
		return l;
	}

	private static int gcd(final int i, final int j) {
		return j == 0 ? i : gcd(j, i % j);
	}

	// Rotates the elements in the range [a, b) of the list by shift positions
	private static void rotate(final List v, final int a, final int b, final int shift) {
		int size = b - a;
		int r = size - shift;
		int g = gcd(size,r);
		for (int i = 0; i < g; i++) {
			int to = i;
			Object tmp = v.get(a + to);
			for (int from = (to + r) % size; from != i; from = (to + r) % size) {
				v.set(a + to, v.get(a + from));
				to = from;
			}
			v.set(a + to, tmp);
		}
	}

	/**
	 * Moves the rows found in the list in the range <start, end> to the index to;
	 * rows that were in between are shifted accordingly.
	 * @param list the list to operate on
	 * @param start the start index 
	 * @param end the end index
	 * @param to the index to move these rows to
	 */
	public static void moveRow(List list, int start, int end, int to) {
		// Example: moving rows 1..2 to index 4 gives shift 3 and rotates [1, 6); rows 1..2 end up
		// at 4..5, and rows 3..5 move up to 1..3.
		int shift = to - start;
		int first;
		int last;
		if (shift < 0) {
			first = to;
			last = end;
		} else {
			first = start;
			// Here "to" is the new index of the first moved row, so the rotated range ends at the
			// last moved row's new position.
			last = to + end - start;
		}
		rotate(list, first, last + 1, shift);
	}

	public static void sortDefaultAuthPolicyScheme(List<String> schemeList) {

		if (schemeList == null || schemeList.isEmpty()) {
			return;
		}

		Comparator<String> defaultSchemeComparator = new Comparator<String>() {

			@Override
			public int compare(String scheme1, String scheme2) {
				// Sort order is negotiate, Kerberos, NTLM, Digest, Basic, case-insensitive.
				// Unknown schemes go last and keep their relative order because the sort is
				// stable.
				return (getScheme(scheme1) - getScheme(scheme2));
			}
			private int getScheme(String scheme){
				if("negotiate".equalsIgnoreCase(scheme)){
					return 0;
				}
				if("Kerberos".equalsIgnoreCase(scheme)){
					return 1;
				}
				if("NTLM".equalsIgnoreCase(scheme)){
					return 2;
				}
				if("Digest".equalsIgnoreCase(scheme)){
					return 3;
				}
				if("Basic".equalsIgnoreCase(scheme)){
					return 4;
				}				
				return 5;
			}
		};

		Collections.sort(schemeList, defaultSchemeComparator);

	}
}
