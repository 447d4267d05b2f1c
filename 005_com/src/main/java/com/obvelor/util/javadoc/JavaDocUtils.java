package com.obvelor.util.javadoc;

import com.obvelor.util.Dependencies;
import com.obvelor.util.StrUtil;
import com.thoughtworks.qdox.model.Type;

import java.lang.reflect.Member;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.bcel.classfile.Utility;

/**
 * Static methods for working with classes when interacting with the qdox
 * engine.
 * 
 */
public class JavaDocUtils
{
  /**
   * Both caches are unsynchronized static maps and are never cleared; they grow by one entry for
   * each distinct name.
   */
  private static Map realNiceCache = new HashMap(128);
  private static Map niceRealCache = new HashMap(128);
  
  /**
   * return a nicer name for a class object, for example: java.util.Date[][]
   */
  @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"SBSC"},
  justification="it's a lot clearer with String vs StringBuffer")
  public static String getNiceClassName(Class c)
  {
    if (c == null) return "null";
    
    String key = c.getName();
    String nice = (String)realNiceCache.get(key);
    if(nice != null)
      return nice;
    
    nice = key;
    // The count of leading brackets is the array depth; for example [[Ljava.util.Date; gives 2.
    int arraydim = nice.lastIndexOf('[') + 1;
    if(arraydim > 0)
    {
      if (nice.endsWith(";"))
      {
        // Object arrays hold L before the name and ; at the end; for example [[Ljava.util.Date;
        // becomes java.util.Date[][].
        nice = nice.substring(arraydim+1, nice.length()-1);
      }
      else
      {
        nice = nice.substring(arraydim, nice.length());
      }
      for(int i=0;i<arraydim;i++) { nice += "[]"; }
    }
    
    //java.lang classes are shown w/o package name
    // java.lang.String[] becomes String[]; niceNameToRealName puts the package back.
    nice = MethodInfoFromByteCodes.stripJavaness(nice);
    
    realNiceCache.put(key,nice);
    return nice;
  }
  
  /**
   * convert java.util.Date[][][] into [[[Ljava.util.Date; type names via
   * BCEL
   */
  public static String niceNameToRealName(String nice)
  {
    // containsKey is used because a cached value may differ from its key.
    if(niceRealCache.containsKey(nice))
      return (String)niceRealCache.get(nice);
    
    String key = nice;
    
    //qualified non-array names are already real names
    if(nice.indexOf('.') > -1 && nice.indexOf('[') == -1)
    {
      niceRealCache.put(key,nice);
      return nice;
    }
    
    //could be in java.lang or anywhere for that mattah
    if(nice.indexOf('.') == -1 && !MethodInfoFromByteCodes.isPrimitiveName(nice))
    {
      try
      {
      // An unqualified name that the class loader cannot find is taken to be a java.lang class;
      // one it can load stays unqualified.
      Dependencies.getClassLoader().loadClass(nice);
      }
      catch(ClassNotFoundException cnfe)
      {
        nice = "java.lang."+nice;
      }
    }

    //arrays
    if(nice.indexOf('[') > -1)
    {
      try {
      // If BCEL cannot parse the name it stays unchanged and only its slashes are replaced below.
      nice = Utility.getSignature(nice);
      }catch(Throwable t){}
      
      nice = nice.replace('/','.');
    }
    
    niceRealCache.put(key,nice);
    return nice;
  }
  
  /**
   * take something like java.util.Date to Date(java.util) to make nicer
   * in certain UI's...
   */
  public static String makeEvenNicer(String type)
  {
    type = StrUtil.safeString(type);
    // Names shorter than 10 characters or with no package come back unchanged; java.util.Date
    // becomes Date(java.util).
    if(type.length() < 10 || type.indexOf('.') == -1)
      return type;
    
    String className = type.substring(type.lastIndexOf('.')+1);
    String packageName = type.substring(0,type.lastIndexOf('.'));
    return className + "(" + packageName + ")";
  }
  
  /**
   * undo Date(java.util) into java.util.Date, won't do arrays !!!
   */
  public static String unMakeEvenNicer(String type) 
  {
    type = StrUtil.safeString(type);
    if(type.indexOf('(') == -1 || type.indexOf(')') == -1)
      return type;
    
    // Expects the form Date(java.util); text after the closing parenthesis is dropped.
    String className = type.substring(0,type.indexOf('('));
    String packageName = type.substring(type.indexOf('(')+1);
    packageName = packageName.substring(0,packageName.indexOf(')'));
    
    return packageName + '.' + className;
  }
  
  //convert Class args passed in to Type here for now
  static Type[] convertClassesToTypes(Class[] classes)
  {
    if (classes == null || classes.length == 0) return new Type[0];
    Type[] types = new Type[classes.length];
    for (int i = 0; i < classes.length; i++)
    {
      Class cls = classes[i];
      String fullName = getTypeName(cls);
      // The element type's full name, its simple name and the array depth are passed; for Date[][]
      // that is java.util.Date, Date and 2.
      types[i] =
          new Type(fullName, getClassName(fullName), getDimension(cls), null);
    }
    return types;
  }
  
  static int getDimension(Class c)
  {
    // Zero for non-arrays.
    return c.getName().lastIndexOf('[')+1;
  }
  
  static String getTypeName(Class c)
  {
    // All array levels are removed, so a two-dimensional array yields the name of its element
    // type, like java.util.Date.
    while (c.getComponentType() != null) c = c.getComponentType();
    return c.getName();
  }
  
  static String getClassName(String fullClassName)
  {
    int lastDot = fullClassName.lastIndexOf('.');
    return lastDot == -1 ? fullClassName : fullClassName.substring(lastDot + 1);
  }
  
  //dynamic proxies... anonymous inner classes, acceptable names but not avail
  //to reflection
  public static Class translateGeneratedProxy(Class clazz)
  {
    return translateGeneratedProxy(clazz,null);
  }
  
  //hasMethod is used if you are working with a member or something else that was
  //gathered from a proxy so assuming the class is implementing 2 interfaces
  //you can use this method to find the right one
  public static Class translateGeneratedProxy(Class clazz, Member hasMethod)
  {
    // Only names starting with $ count as generated proxies; other classes pass through unchanged.
    if(clazz.getName().startsWith("$") == false)
      return clazz;
    
    //proxy class, try and choose best interface now
    Class[] interfaces = clazz.getInterfaces();
    
    if (interfaces.length == 0) return clazz;
    // With one interface there is nothing to choose.
    if (interfaces.length == 1) return interfaces[0];
    
    //pick 'first' known interface
    Class choose = interfaces[0];
    for (int i = 0; i < interfaces.length; i++)
    {
      Class face = interfaces[i];
      // The interface that declares the given member wins at once.
      if (hasMethod != null && hasMethod.getDeclaringClass().equals(face))
      {
        return face;
      }
      
      // Among non-java and non-javax interfaces the one with the most public methods is kept;
      // interfaces[0] stays the default otherwise.
      if (!face.getName().startsWith("java.")
          && !face.getName().startsWith("javax."))
      {
        if (face.getMethods().length > choose.getMethods().length)
        {
          choose = face;
        }
      }
    }
    
    // When a member was given and no interface declares it, Object is returned, not the chosen
    // interface.
    if (hasMethod != null)
    {
      // just use Object.class if we were configured with a Member object
      return Object.class;
    }
    return choose;
  }

 //main and testing methods
  public static void checkNiceClasses()
  {
    Class cls0 = new Date().getClass();
    Class cls1 = (new Date[0]).getClass();
    Class cls2 = (new Date[1][2]).getClass();
    Class cls3 = (new Date[1][2][3]).getClass();

    String date0 = JavaDocUtils.getNiceClassName(cls0);
    String date1 = JavaDocUtils.getNiceClassName(cls1);
    String date2 = JavaDocUtils.getNiceClassName(cls2);
    String date3 = JavaDocUtils.getNiceClassName(cls3);
    
    System.out.println("Date() is " + date0);
    System.out.println("Date[] is " + date1);
    System.out.println("Date[][] is " + date2);
    System.out.println("Date[][][] is " + date3);

    String rdate0 = JavaDocUtils.niceNameToRealName(date0);
    String rdate1 = JavaDocUtils.niceNameToRealName(date1);
    String rdate2 = JavaDocUtils.niceNameToRealName(date2);
    String rdate3 = JavaDocUtils.niceNameToRealName(date3);
    
    System.out.println("Real date0 is " + rdate0);
    System.out.println("Real date1 is " + rdate1);
    System.out.println("Real date2 is " + rdate2);
    System.out.println("Real date3 is " + rdate3);
  }
  
  public static void checkEvenNicerClasses()
  {
    Class cls0 = new Date().getClass();
    String nice = JavaDocUtils.getNiceClassName(cls0);
    String evenNicer = JavaDocUtils.makeEvenNicer(nice);
    
    System.out.println("Date() is " + nice);
    System.out.println("Even Nicer is " + evenNicer);

    String rnice = JavaDocUtils.unMakeEvenNicer(evenNicer);
    String rreal = JavaDocUtils.niceNameToRealName(rnice);
    
    System.out.println("Back to nice is " + rnice);
    System.out.println("Real date is " + rreal);
  }
  
  public static void main(String[] args)
  {
    checkNiceClasses();
    checkEvenNicerClasses();
  }
}
