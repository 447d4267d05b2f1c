package com.obvelor.lisa.remote.utils;

import com.obvelor.lisa.remote.Agent;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.plumbing.JMSAgentClient;
import com.obvelor.lisa.remote.vse.VSEDispatcher;
import com.obvelor.lisa.remote.vse.VSEFrame;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.Stack;

/**
 * Utility methods to generate datums.
 */
public class YStreamGen {
  /**
   * Read once at class load; generate accepts only "deterministic" or "random" and throws for any
   * other value.
   */
  private static String s_genStrategy = Rules.getString("GENERATION_STRATEGY", "deterministic");

  private static final Byte DEFAULT_BYTE = new Byte((byte) 0);
  private static final Short DEFAULT_SHORT = new Short((short) 0);
  private static final Integer DEFAULT_INT = new Integer(0);
  private static final Character DEFAULT_CHAR = new Character('0');
  private static final Long DEFAULT_LONG = new Long(0);
  private static final Float DEFAULT_FLOAT = new Float(0);
  private static final Double DEFAULT_DOUBLE = new Double(0);
  private static final Boolean DEFAULT_BOOL = Boolean.FALSE;
  private static final String DEFAULT_STRING = "__template";

  private static final Random s_random = new Random();

  /**
   * As {@link #query(String, String, Object[], Class, Object)}; an automatic responder never waits
   * for a manual response.
   */
  public static Object query(String clazz, String method, Object[] args, Class retType, Object template, boolean auto) {
    if (auto) {
      return template != null ? template : generate(retType, args);
    }
    return query(clazz, method, args, retType, template);
  }

  /**
   * Construit soit un objet suffisant pour utiliser avec l'agent standard, soit une demande d'un resultat d'un VSE.
   * 
   * @param clazz
   *            la classe originelle
   * @param method
   *            la methode
   * @param args
   *            les arguments originaux
   * @param retType
   *            le type de retour
   * @param template
   *            un template optionel
   * @return le resultat genere, ou celui renvoye par VSE en mode manuel
   */
  public static Object query(String clazz, String method, Object[] args, Class retType, Object template) {
    // A non-null template bypasses generation entirely, so the strategy setting is not consulted
    // at all.
    Object generated = template != null ? template : generate(retType, args);

    if (VSEDispatcher.isManualRecordingMode()) {
      VSEFrame manual = new VSEFrame();
      manual.setManualQuery(true);
      manual.setClassName(clazz);
      manual.setMethod(method);
      manual.setArguments(args);
      manual.setResult(generated);
      Log.getLogger().info("Waiting for VSE manual response on " + manual.toShortString());
      // Blocks the calling thread until a manual response arrives; the returned frame's result
      // replaces whatever was generated or templated.
      manual = JMSAgentClient.sendVSEFrame(manual, true, 0); // bloquante!!!
      Log.getLogger().info("Got VSE manual response. Proceeding...");
      generated = manual.getResult();
    }
    return generated;
  }

  /**
   * Construit selon la strategie definie pour l'agent le resultat attendu d'un VSE.
   * 
   * @param clazz
   *            la classe originelle
   * @param args
   *            les arguments originaux
   * @return un result
   */
  public static Object generate(Class clazz, Object[] args) {
    if (s_genStrategy.equals("deterministic")) {
      return generateFixed(clazz, args);
    } else if (s_genStrategy.equals("random")) {
      return generateRandom(clazz);
    } else {
      throw new IllegalArgumentException(s_genStrategy + " is not a valid generation strategy");
    }
  }

  /**
   * Genere un objet d'une classe de maniere aleatoire
   * 
   * @param clazz
   *            la classe
   * @return une instance
   */
  public static Object generateRandom(Class clazz) {
    // Random mode ignores the call arguments and seeds strings with DEFAULT_STRING, so two calls
    // with the same arguments give different results.
    return generateFixed(clazz, new Stack(), new HashMap(), true, DEFAULT_STRING);
  }

  /**
   * Genere un objet d'une classe de maniere fixe (deterministic)
   * 
   * @param clazz
   *            la classe
   * @return une instance
   */
  public static Object generateFixed(Class clazz) {
    return generateFixed(clazz, new Stack(), new HashMap(), false, DEFAULT_STRING);
  }

  /**
   * Genere un objet d'une classe de maniere fixe (deterministic) en s'appuyant sur des arguments
   * 
   * @param clazz
   *            la classe
   * @param args
   *            des arguments
   * @return une instance
   */
  public static Object generateFixed(Class clazz, Object[] args) {
    // Deterministic mode with arguments makes every String inside the result equal to the key from
    // these arguments, so the same arguments always give the same strings.
    return generateFixed(clazz, new Stack(), new HashMap(), false, generateKey(args));
  }

  /**
   * Genere un objet d'une classe. Evite les cercles introspectifs.
   * 
   * @param clazz
   *            la classe
   * @param building
   *            l'avancement de construction, la pile des besoins
   * @param visited
   *            les deja visites
   * @param random
   *            si on doit generer de maniere aleatoire
   * @param key
   *            la cle, utilisee si random est false
   * @return une instancie ou null si pas possible
   */
  private static Object generateFixed(Class clazz, Stack building, Map visited, boolean random, String key) {

    // Must come before the primitive check because void.class also reports itself as primitive.
    if (clazz.equals(void.class)) {
      return null;
    }

    if (clazz.isPrimitive()) {
      if (clazz.equals(byte.class)) {
        return random ? new Byte((byte) randomInt()) : DEFAULT_BYTE;
      } else if (clazz.equals(short.class)) {
        return random ? new Short((short) randomInt()) : DEFAULT_SHORT;
      } else if (clazz.equals(int.class)) {
        return random ? new Integer(randomInt()) : DEFAULT_INT;
      } else if (clazz.equals(char.class)) {
        return random ? new Character((char) randomInt()) : DEFAULT_CHAR;
      } else if (clazz.equals(long.class)) {
        return random ? new Long(randomLong()) : DEFAULT_LONG;
      } else if (clazz.equals(float.class)) {
        return random ? new Float(randomFloat()) : DEFAULT_FLOAT;
      } else if (clazz.equals(double.class)) {
        return random ? new Double(randomDouble()) : DEFAULT_DOUBLE;
      } else if (clazz.equals(boolean.class)) {
        // Parity of a random int gives a roughly even true/false split.
        return random ? Boolean.valueOf(randomInt() % 2 == 0) : DEFAULT_BOOL;
      }
    }

    if (clazz.equals(Byte.class)) {
      return random ? new Byte((byte) randomInt()) : DEFAULT_BYTE;
    } else if (clazz.equals(Short.class)) {
      return random ? new Short((short) randomInt()) : DEFAULT_SHORT;
    } else if (clazz.equals(Integer.class)) {
      return random ? new Integer(randomInt()) : DEFAULT_INT;
    } else if (clazz.equals(Character.class)) {
      return random ? new Character((char) randomInt()) : DEFAULT_CHAR;
    } else if (clazz.equals(Long.class)) {
      return random ? new Long(randomLong()) : DEFAULT_LONG;
    } else if (clazz.equals(Float.class)) {
      return random ? new Float(randomFloat()) : DEFAULT_FLOAT;
    } else if (clazz.equals(Double.class)) {
      return random ? new Double(randomDouble()) : DEFAULT_DOUBLE;
    } else if (clazz.equals(Boolean.class)) {
      return random ? Boolean.valueOf(randomInt() % 2 == 0) : DEFAULT_BOOL;
    }

    if (clazz.isArray()) {
      // Random arrays may be empty (length 0 to 3); deterministic arrays always hold exactly one
      // element.
      int arrayLength = random ? randomInt(4) : 1;
      Object array = Array.newInstance(clazz.getComponentType(), arrayLength);
      for (int i = 0; i < arrayLength; i++) {
        Array.set(array, i, generateFixed(clazz.getComponentType(), building, visited, random, key));
      }
      return array;
    } else if (VersionUtils.getMinorVersion() > 4 && clazz.isEnum()) {
      return clazz.getEnumConstants()[random ? randomInt(clazz.getEnumConstants().length) : 0];
    }

    if (clazz.equals(String.class)) {
      // deterministic strings carry the key derived from the arguments
      return random ? randomTextualString(8) : key;
    }

    // Only these exact interface or class types get an empty container here; other collection
    // types fall through to reflective construction.
    if (clazz.equals(Set.class)) {
      return new HashSet();
    }
    if (clazz.equals(Map.class)) {
      return new HashMap();
    }
    if (clazz.equals(Hashtable.class)) {
      return new Hashtable();
    }
    if (clazz.equals(List.class)) {
      return new ArrayList();
    }
    if (clazz.equals(Queue.class)) {
      return new LinkedList();
    }
    if (clazz.equals(Stack.class)) {
      return new Stack();
    }

    if (clazz.equals(BigDecimal.class)) {
      return new BigDecimal(DEFAULT_INT.intValue());
    }
    if (clazz.equals(BigInteger.class)) {
      return new BigInteger(DEFAULT_INT.toString());
    }

    if (clazz.equals(Date.class)) {
      // Deterministic mode still returns the current time, so Date values differ between runs.
      // Math.abs keeps random dates at or after the epoch, except for Long.MIN_VALUE, which stays
      // negative.
      return random ? new Date(Math.abs(randomLong())) : new Date();
    }

    try {
      // Picks a concrete loaded class to instantiate; if none is found, the abstract type is kept
      // and construction below fails, giving null.
      if (clazz.isInterface() || Modifier.isAbstract(clazz.getModifiers())) {
        Class[] imps = getImplementing(clazz);
        if (imps.length > 0) {
          clazz = random ? imps[randomInt(imps.length)] : imps[0];
        }
      }

      // Pushed before the visited check so the finally block's pop always balances this push,
      // including on the early return.
      building.push(clazz);

      // evite de bouger dans les cycles
      if (visited.containsKey(clazz)) {
        // Returns the instance already built for this class, so cyclic graphs share one object
        // instead of recursing forever.
        return visited.get(clazz);
      }

      Object instance = null;

      // itere sur toutes les constructeurs
      Constructor[] cstrs = clazz.getDeclaredConstructors();
      for (int i = 0; i < cstrs.length; i++) {
        cstrs[i].setAccessible(true);
        Class[] paramClasses = cstrs[i].getParameterTypes();
        Object[] params = new Object[paramClasses.length];
        for (int j = 0; j < params.length; j++) {
          // remplir les besoins ne fait pas de cycle introspectif
          params[j] = building.contains(paramClasses[j]) ? null : generateFixed(paramClasses[j], building, visited, random, key);
        }

        // essaie de l'instancier avec ce constructeur
        try {
          instance = cstrs[i].newInstance(params);
          break;
        } catch (IllegalAccessException iae) {
          // ignore
        } catch (Exception e) {
          // ignore
        }
      }
      // No usable constructor means the whole object is null, and nothing is recorded in visited.
      if (instance == null) {
        return null;
      }

      // met pour le futur l'instance
      visited.put(clazz, instance);

      // Walks up to Object so inherited private fields are populated too; fields set by the
      // constructor are overwritten.
      for (Class c = clazz; c != null; c = c.getSuperclass()) {
        Field[] fs = c.getDeclaredFields();
        for (int i = 0; i < fs.length; i++) {
          if (Modifier.isStatic(fs[i].getModifiers())) {
            continue;
          }
          fs[i].setAccessible(true);
          Object val = null;
          // Generic collection fields are filled with 0 to 3 random or exactly 1 generated
          // elements; only plain Class type arguments are used this way, other fields are generated
          // from their raw type.
          if (VersionUtils.getMinorVersion() > 4 && fs[i].getGenericType() instanceof ParameterizedType
              && hasClassArguments(fs[i].getGenericType())) {
            ParameterizedType pt = (ParameterizedType) fs[i].getGenericType();
            int entries = random ? randomInt(4) : 1;
            if (Set.class.equals(pt.getRawType())) {
              val = new HashSet();
              for (int j = 0; j < entries; j++) {
                ((Set) val).add(generateFixed((Class) pt.getActualTypeArguments()[0], building, visited, random, key));
              }
            } else if (List.class.equals(pt.getRawType())) {
              val = new ArrayList();
              for (int j = 0; j < entries; j++) {
                ((List) val).add(generateFixed((Class) pt.getActualTypeArguments()[0], building, visited, random, key));
              }
            } else if (Queue.class.equals(pt.getRawType())) {
              val = new LinkedList();
              for (int j = 0; j < entries; j++) {
                ((Queue) val).add(generateFixed((Class) pt.getActualTypeArguments()[0], building, visited, random, key));
              }
            } else if (Stack.class.equals(pt.getRawType())) {
              val = new Stack();
              for (int j = 0; j < entries; j++) {
                ((Stack) val).add(generateFixed((Class) pt.getActualTypeArguments()[0], building, visited, random, key));
              }
            } else if (Collection.class.equals(pt.getRawType())) {
              val = new ArrayList();
              for (int j = 0; j < entries; j++) {
                ((List) val).add(generateFixed((Class) pt.getActualTypeArguments()[0], building, visited, random, key));
              }
            } else if (Map.class.equals(pt.getRawType())) {
              val = new HashMap();
              for (int j = 0; j < entries; j++) {
                ((Map) val).put(generateFixed((Class) pt.getActualTypeArguments()[0], building, visited, random, key),
                    generateFixed((Class) pt.getActualTypeArguments()[1], building, visited, random, key));
              }
            } else if (Hashtable.class.equals(pt.getRawType())) {
              val = new Hashtable();
              for (int j = 0; j < entries; j++) {
                ((Hashtable) val).put(generateFixed((Class) pt.getActualTypeArguments()[0], building, visited, random, key),
                    generateFixed((Class) pt.getActualTypeArguments()[1], building, visited, random, key));
              }
            } else {
              val = generateFixed(fs[i].getType(), building, visited, random, key);
            }
          } else {
            val = generateFixed(fs[i].getType(), building, visited, random, key);
          }
          try {
            // Final fields may reject the write; such failures are ignored and the constructor
            // value stays.
            fs[i].set(instance, val);
          } catch (IllegalAccessException iae) {
            // ignore
          }
        }
      }
      return instance;
    } finally {
      building.pop();
    }
  }

  /**
   * Indique si tous les arguments d'un type parametre sont des classes
   * 
   * @param type
   *            le type parametre
   * @return vrai si chaque argument est une Class
   */
  private static boolean hasClassArguments(Object type) {
    Type[] typeArgs = ((ParameterizedType) type).getActualTypeArguments();
    for (int i = 0; i < typeArgs.length; i++) {
      if (!(typeArgs[i] instanceof Class)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Genere une cle de 32 caracteres max
   * 
   * @param args
   *            les arguments
   * @return une chaine
   */
  private static String generateKey(Object[] args) {
    // Example: arguments concatenated to "ab" give the Base64 "YWI="; longer encodings are cut to
    // their first 32 characters.
    String key = Base64.encode(StringUtils.concat(args, "").getBytes());
    if (key.length() > 32) {
      key = key.substring(0, 32);
    }
    return key;
  }

  /**
   * Genere une chaine aleatoire
   * 
   * @param length
   *            la longueur voulue
   * @return une chaine de caracteres
   */
  public synchronized static String randomTextualString(int length) {
    byte[] rand = new byte[length];
    s_random.nextBytes(rand);
    String text = Base64.encode(rand);
    text = text.replaceAll("\r\n", "\n");
    // Base64 of n bytes is always at least n characters, so the substring cannot run past the end.
    return text.substring(0, length);
  }

  /**
   * Genere un entier. Idem que {@link Random} mais synchronise
   * 
   * @return un entier
   */
  public synchronized static int randomInt() {
    return s_random.nextInt();
  }

  /**
   * Genere un entier. Idem que {@link Random} mais synchronise
   * 
   * @param n
   *            la valeur max
   * @return un entier
   */
  public synchronized static int randomInt(int n) {
    // n must be positive, otherwise Random throws IllegalArgumentException; an empty implementor
    // or enum array would trigger this.
    return s_random.nextInt(n);
  }

  /**
   * Genere un long. Idem que {@link Random} mais synchronise
   * 
   * @return un long
   */
  public synchronized static long randomLong() {
    return s_random.nextLong();
  }

  /**
   * Genere un float. Idem que {@link Random} mais synchronise
   * 
   * @return un float
   */
  public synchronized static float randomFloat() {
    return s_random.nextFloat();
  }

  /**
   * Genere un double. Idem que {@link Random} mais synchronise
   * 
   * @return un double
   */
  public synchronized static double randomDouble() {
    return s_random.nextDouble();
  }

  /**
   * Cherche parmi les classes chargees les implementations concretes d'un type
   * 
   * @param ifc
   *            l'interface ou la classe abstraite
   * @return les classes implementantes
   */
  public static Class[] getImplementing(Class ifc) {
    // Only currently loaded classes are considered, so the result depends on what has been loaded
    // so far; proxies are excluded.
    Class[] classes = Agent.getInstance().getClasses(true);
    ArrayList implementors = new ArrayList();
    for (int i = 0; i < classes.length; i++) {
      Class clazz = classes[i];
      if (!clazz.isInterface() && !Modifier.isAbstract(clazz.getModifiers()) && ifc.isAssignableFrom(clazz) && !Proxy.isProxyClass(clazz)) {
        implementors.add(clazz);
      }
    }
    return (Class[]) implementors.toArray(new Class[implementors.size()]);
  }
}
