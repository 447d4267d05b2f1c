package com.obvelor.lisa.remote.vse.jit;

import com.obvelor.lisa.remote.utils.IdentityHashSet;
import com.obvelor.lisa.remote.vse.VSEConverter;
import com.obvelor.lisa.xstream.XStream;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.WeakHashMap;

import sun.reflect.ReflectionFactory;

/**
 * Reflection helpers that deep-copy, compare and search object graphs, stopping below MAX_DEPTH
 * and visiting each object only once.
 */
public class ObjectUtils {
		
	/**
	 * Depths 0 to 5 are processed; anything deeper is shared or ignored, not copied.
	 */
	private static int MAX_DEPTH = 5;
	private static final ReflectionFactory s_reflectionFactory = ReflectionFactory.getReflectionFactory();
	/**
	 * Weak keys let classes be unloaded; the constructor itself is also held weakly, so it can be
	 * rebuilt after collection.
	 */
	private static final Map s_constructorCache = Collections.synchronizedMap(new WeakHashMap());
	private static final Map s_fieldCache = Collections.synchronizedMap(new WeakHashMap());

	public static Object clone(Object src) {
		// Visited identity makes shared and cyclic references stop the recursion, but a second
		// reference gets the original, not its copy.
		Set visited = new IdentityHashSet();
		return clone(src,visited,0);
	}
	
	/**
	 * Collects the paths where target differs from template, each with a copy of the target value
	 * there.
	 */
	public static VSECompactObject diff(Object template, Object target) {
		VSECompactObject compact = new VSECompactObject(template);
		Set visited = new IdentityHashSet();
		diff(template,target,visited,compact,new Stack(),0);
		return compact;
	}
	
	/**
	 * Maps each path (field or array index steps) leading to an instance of exactly this class to
	 * a copy of that instance.
	 */
	public static Map findByType(Object src, Class type) {
		Map ret = new HashMap();
		Set visited = new IdentityHashSet();
		findByType(src,type,ret,visited,new Stack(),0);
		return ret;
	}

	private static Object clone(Object src, Set visited, int depth) {
		if (src == null) return null;
		
		Class clazz = src.getClass();
		
		// Immutables are not cloned
		if (clazz.isPrimitive() || clazz.isEnum() || clazz.equals(String.class) || clazz.equals(Boolean.class) ||
				clazz.equals(Character.class) || Number.class.isAssignableFrom(clazz) )
			return src;
		
		// ClassLoaders, Threads and Classes are not cloned
		if (ClassLoader.class.isAssignableFrom(clazz) || clazz.equals(Class.class) || Thread.class.isAssignableFrom(clazz)) 
			return src;
		
		// dont process object beyond the max depth
		if (depth > MAX_DEPTH) return src;
		
		// dont process previously visited objects
		if (visited.contains(src)) return src;
		
		// remember we've encountered this object
		visited.add(src);
		
		if (clazz.isArray()) {
			// cloned array
			int len = Array.getLength(src);
			// A new array of the same component type; primitive elements are boxed by Array.get
			// and unboxed again by Array.set.
			Object dst = Array.newInstance(clazz.getComponentType(),len);
			for(int i = 0; i < len; i++) {
				Array.set(dst, i, clone(Array.get(src,i),visited,depth + 1));
			}
			return dst;
		} else {
			// deep copy of fields
			Object dst = newInstance(clazz);
			Field[] fields = getAllFields(clazz);
			for (int i = 0; i < fields.length; i++) {
				try {
					// Copies reflectively without constructors or setters; a final field that
					// cannot be set is skipped through IllegalAccessException.
					fields[i].set(dst,clone(fields[i].get(src),visited,depth+1));
				} catch (IllegalAccessException ex) {
					// inaccessible fields are skipped
				}
			}
			return dst;
		}
	}
	
	private static void diff(Object template, Object target, Set visited, VSECompactObject compact, Stack path, int depth) {
		// both nulls, ignore
		if (template == null && target == null) return;
		
		// record the whole target when one side is null or the classes differ
		if (template == null || target == null || (!target.getClass().getName().equals(template.getClass().getName()))) {
			// Path is copied because the stack keeps changing as the recursion unwinds.
			compact.addDiff(new LinkedList(path),clone(target));
			return;
		}
		
		Class clazz = template.getClass();
		
		// ClassLoaders, Threads and Classes are not compared
		if (ClassLoader.class.isAssignableFrom(clazz) || clazz.equals(Class.class) || Thread.class.isAssignableFrom(clazz)) 
			return;
		
		// dont process object beyond the max depth
		if (depth > MAX_DEPTH) return;
		
		// differing immutables are recorded as a whole
		if ((clazz.isPrimitive() || clazz.isEnum() || clazz.equals(String.class) || clazz.equals(Boolean.class) ||
				clazz.equals(Character.class) || Number.class.isAssignableFrom(clazz)) && !template.equals(target)) {
			compact.addDiff(new LinkedList(path),clone(target));
			return;
		}
		
		// dont process previously visited objects
		if (visited.contains(template)) return;
		
		// remember we've encountered this object
		visited.add(template);
		
		// Only the template is marked visited, so a target sharing objects is still compared at
		// each place.
		if (clazz.isArray()) {
			// compare arrays
			int len = Array.getLength(template);
			int len2 = Array.getLength(target);
			if (len != len2) {
				compact.addDiff(new LinkedList(path),clone(target));
			} else {
				for(int i = 0; i < len; i++) {
					try {
						path.push(new Integer(i));
						diff(Array.get(template,i),Array.get(target,i),visited,compact,path,depth + 1);
					} finally { 
						path.pop();
					}
				}
			}
		} else if (Collection.class.isAssignableFrom(clazz)) {
			// compare collections
			Collection colTemplate = (Collection)template;
			Collection colTarget = (Collection)target;
			
			// Collections are compared by size and contains, not by order; any mismatch records
			// the whole target collection.
			if (colTemplate.size() != colTarget.size()) {
				compact.addDiff(new LinkedList(path),clone(target));
			} else {
				for(Iterator i=colTemplate.iterator(); i.hasNext();) {
					if (!colTarget.contains(i.next())) {
						compact.addDiff(new LinkedList(path),clone(target));
						break;
					}
				}
			}
				
		} else {
			Field[] fields = getAllFields(clazz);
			for (int i = 0; i < fields.length; i++) {
				try {
					// Every push is paired with a pop in finally so the path stays right even if a
					// field read throws.
					path.push(fields[i]);
					Object ctemplate = fields[i].get(template);
					Object ctarget = fields[i].get(target);
					diff(ctemplate,ctarget,visited,compact,path,depth+1);
				} catch (IllegalAccessException ex) {
					// inaccessible fields are skipped
				} finally {
					path.pop();
				}
			}
		}
	}
	
	private static void findByType(Object src, Class type, Map ret, Set visited, Stack path, int depth) {
		if (src == null) return;
		
		Class clazz = src.getClass();
		
		// we've found the type, clone out
		if (clazz.equals(type)) {
			// A match is still traversed further, so nested instances of the same type are found
			// too.
			ret.put(new LinkedList(path),clone(src));
		}
		
		// Immutables are not traversed
		if (clazz.isPrimitive() || clazz.isEnum() || clazz.equals(String.class) || clazz.equals(Boolean.class) ||
				clazz.equals(Character.class) || Number.class.isAssignableFrom(clazz) )
			return;
		
		// ClassLoaders, Threads and Classes can't contain anything useful
		if (ClassLoader.class.isAssignableFrom(clazz) || clazz.equals(Class.class) || Thread.class.isAssignableFrom(clazz)) 
			return;
		
		// dont process object beyond the max depth
		if (depth > MAX_DEPTH) return;
		
		// dont process previously visited objects
		if (visited.contains(src)) return;
		
		// remember we've encountered this object
		visited.add(src);
		
		if (clazz.isArray()) {
			// search array elements
			int len = Array.getLength(src);
			for(int i = 0; i < len; i++) {
				try {
					path.push(new Integer(i));
					findByType(Array.get(src,i),type,ret,visited,path,depth + 1);
				} finally {
					path.pop();
				}
			}
		} else {
			// search fields
			Field[] fields = getAllFields(clazz);
			for (int i = 0; i < fields.length; i++) {
				try {
					path.push(fields[i]);
					findByType(fields[i].get(src),type,ret,visited,path,depth+1);
				} catch (IllegalAccessException ex) {
					// inaccessible fields are skipped
				} finally {
					path.pop();
				}
			}
		}
	}
	
	/**
	 * Builds an instance without running any constructor of the class, as Java serialization does,
	 * so classes lacking a no-arg constructor can be copied.
	 */
	private static Object newInstance(Class type) {
		try {
			WeakReference ref = (WeakReference)s_constructorCache.get(type);
			Constructor ctor = (Constructor)(ref == null ? null: ref.get());
			
			if (ctor == null) {
				ctor = s_reflectionFactory.newConstructorForSerialization(type, Object.class.getDeclaredConstructor());
				s_constructorCache.put(type,new WeakReference(ctor));
			}
	
			return ctor.newInstance();
		} catch (Exception ex) {
			throw new RuntimeException("Cannot construct " + type.getName(),ex);
		}
	}
	
	/**
	 * Collects non-static fields of the class and its superclasses but not Object itself, all made
	 * accessible; the result is cached per class.
	 */
	private static synchronized Field[] getAllFields(Class type) {
		Field[] fields = (Field[])s_fieldCache.get(type);
		if (fields == null) {
			List fieldsList = new LinkedList();
			for(Class c = type; c.getSuperclass() != null; c = c.getSuperclass()) {
				Field[] fs = c.getDeclaredFields();
				for(int i = 0; i < fs.length; i++) {
					Field f = fs[i];
					if (!Modifier.isStatic(f.getModifiers())) {
						f.setAccessible(true);
						fieldsList.add(f);
					}
				}
			}
			s_fieldCache.put(type,fields = (Field[])fieldsList.toArray(new Field[fieldsList.size()]));
		}
		return fields;		
	}
	
	/**
	 * Diffs two configured XStream instances, rebuilds from the diff and diffs again to print the
	 * differences left over.
	 */
	public static void main(String[] args) {
		XStream xs1 = new XStream();
		XStream xs2 = new XStream();
		xs2.addImmutableType(StringBuffer.class);
		xs2.registerConverter(new VSEConverter());
		VSECompactObject compact = diff(xs1, xs2);
		
		XStream xs3 = (XStream)compact.realize();
		VSECompactObject compact2 = diff(xs2, xs3);
		
		System.out.println(compact2);
	}
}
