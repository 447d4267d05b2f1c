/*
 * Rebuilds objects from XML shaped like YStream output: deserialize parses the text, treats each
 * element child of the root as one object, and sets that object's fields from its own element
 * children. decodeToObject turns one element into a value from its type attribute. It parses
 * primitives, primitive arrays, classes and enum constants from text, and creates other classes
 * through their no-argument constructor. Only one level of fields is restored, and collection
 * items are added without fields of their own. Types load through the calling thread's context
 * class loader, and failures from those steps are reported as IOException.
 */
package com.obvelor.lisa.remote.utils;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.LogRecord;

import javax.resource.cci.IndexedRecord;
import javax.resource.cci.MappedRecord;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class YStreamDeserializer
{
    /**
     * Only static methods are offered; the private constructor stops instantiation.
     */
    private YStreamDeserializer()
    {
    }

    public static Object[] deserialize(String xml) throws IOException
    {
        List<Object> list = new ArrayList<Object>();
        try
        {
            Document document = XMLUtils.openXMLDocFromStrBuffer(xml);
            Element element = document.getDocumentElement();
            // Captured once and used for every Class.forName call below, so each type must be
            // visible to the calling thread's loader.
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            NodeList objectNodeList = element.getChildNodes();
            int objLength = objectNodeList.getLength();
            for (int i = 0; i < objLength; i++)
            {
                Node node = objectNodeList.item(i);
                // Only element children count, so whitespace text between objects is skipped;
                // results keep document order.
                if (node != null && node.getNodeType() == Node.ELEMENT_NODE)
                {
                    Element el = (Element) node;
                    Object createdObject = decodeObject(classLoader, el);
                    NodeList attribNodeList = el.getChildNodes();
                    int attLength = attribNodeList.getLength();
                    for (int j = 0; j < attLength; j++)
                    {
                        Node attribNode = attribNodeList.item(j);
                        if (attribNode.getNodeType() == Node.ELEMENT_NODE)
                        {
                            // A collection's Implicit item elements, already added by
                            // decodeToObject, are looked up here as a field named Implicit and
                            // skipped when there is none.
                            decodeField(classLoader, createdObject, (Element) attribNode);
                        }
                    }                        
                    list.add(createdObject);
                }
            }
        }
        catch (SAXException e)
        {
            // Every listed failure, including NumberFormatException from bad numeric text since it
            // is an IllegalArgumentException, is rethrown as IOException with the cause kept.
            throw new IOException("Unable to deserialize xml.",e);
        }
        catch (ParserConfigurationException e)
        {
            throw new IOException("Unable to deserialize xml.",e);
        }
        catch (ClassNotFoundException e)
        {
            throw new IOException("Unable to deserialize xml.",e);
        }
        catch (InstantiationException e)
        {
            throw new IOException("Unable to deserialize xml.",e);
        }
        catch (IllegalAccessException e)
        {
            throw new IOException("Unable to deserialize xml.",e);
        }
        catch (SecurityException e)
        {
            throw new IOException("Unable to deserialize xml.",e);
        }
        catch (IllegalArgumentException e)
        {
            throw new IOException("Unable to deserialize xml.",e);
        }
        catch (NoSuchFieldException e)
        {
            throw new IOException("Unable to deserialize xml.",e);
        }
        return list.toArray(new Object[list.size()]);
    }

    private static Object decodeObject(ClassLoader classLoader, Element element) throws ClassNotFoundException, InstantiationException, IllegalAccessException
    {
        Object createdObject = null;
        // Under DOM a missing type attribute reads as an empty string, which decodeToObject turns
        // into null.
        String objectType = element.getAttribute("type");
        createdObject = decodeToObject(classLoader, element, objectType);
        return createdObject;
    }

    private static void decodeField(ClassLoader classLoader, Object obj, Element element) throws SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException, InstantiationException
    {
        String attributeName = element.getNodeName();
        String attributeType = element.getAttribute("type");
        Field theField = null;
        
        // The object is null when its type was empty, Object[] or a hibernate collection; any
        // child element of such an object makes the whole deserialize call fail.
        if (obj == null)
        {
            throw new IllegalArgumentException("Unable to decode field " + attributeName + " of an undecoded object.");
        }
        // Only fields declared directly by the runtime class are searched, so inherited fields are
        // never set.
        Field[] cfs = obj.getClass().getDeclaredFields();
        for (int i = 0; i < cfs.length; i++)
        {
            if(cfs[i].getName().equals(attributeName))
            {
                theField = cfs[i];
                break;
            }
        }
        if(theField==null)
        {
            // unknown fields are skipped
            return;
        }
        
        final Field field = theField;
        // Made accessible under privilege so private fields can be written.
        AccessController.doPrivileged(new PrivilegedAction() {
           public Object run()  {
              field.setAccessible(true);
              return null;
           }
        });
        // The value is built from the child element's own type attribute, not from the field's
        // declared type; if they disagree, Field.set throws IllegalArgumentException.
        field.set(obj, decodeToObject(classLoader, element, attributeType) );
    }

    private static Object decodeToObject(ClassLoader classLoader, Element element, String attributeType) throws IllegalArgumentException, IllegalAccessException, InstantiationException
    {
        Object obj= null;
        
        // Covers YStream's null elements, which carry no type attribute.
        if(attributeType==null || attributeType.equals(""))
        {
            return null;
        }
        else if(attributeType.equals("java.lang.String"))
        {
            obj = XMLUtils.getChildText(element);
        }
        else if (attributeType.equals("boolean"))
        {
            // Boolean.valueOf never fails: any text other than true, in any case, gives false.
            obj = Boolean.valueOf(XMLUtils.getChildText(element));
        }
        else  if (attributeType.equals("byte"))
        {
            // Numeric valueOf calls throw NumberFormatException on malformed or out-of-range text,
            // e.g. 300 for a byte.
            obj = Byte.valueOf(XMLUtils.getChildText(element));
        }
        else  if (attributeType.equals("char"))
        {
            // Only the first character of the text is used; empty text is rejected rather than
            // giving a char.
            String text = XMLUtils.getChildText(element);
            if (text == null || text.length() == 0)
            {
                throw new IllegalArgumentException("Empty char value.");
            }
            obj = text.charAt(0); 
        }
        else  if (attributeType.equals("short"))
        {
            obj = Short.valueOf(XMLUtils.getChildText(element));
        }
        else  if (attributeType.equals("int"))
        {
            obj = Integer.valueOf(XMLUtils.getChildText(element));
        }
        else  if (attributeType.equals("long"))
        {
            obj = Long.valueOf(XMLUtils.getChildText(element));
        }
        else  if (attributeType.equals("float"))
        {
            obj = Float.valueOf(XMLUtils.getChildText(element));
        }
        else  if (attributeType.equals("double"))
        {
            obj = Double.valueOf(XMLUtils.getChildText(element));
        }
        else if (attributeType.equals("boolean[]"))
        {
            // Array text is split on single spaces, matching the space-separated form YStream
            // writes.
            obj = asBooleanArray(XMLUtils.getChildText(element));
        }
        else if (attributeType.equals("byte[]"))
        {
            obj = asByteArray(XMLUtils.getChildText(element));
        }
        else if (attributeType.equals("char[]"))
        {
            // Every character is kept, unsplit.
            obj = asCharArray(XMLUtils.getChildText(element));
        }
        else if (attributeType.equals("short[]"))
        {
            obj = asShortArray(XMLUtils.getChildText(element));
        }
        else if (attributeType.equals("int[]"))
        {
            obj = asIntArray(XMLUtils.getChildText(element));
        }
        else if (attributeType.equals("long[]"))
        {
            obj = asLongArray(XMLUtils.getChildText(element));
        }
        else if (attributeType.equals("float[]"))
        {
            obj = asFloatArray(XMLUtils.getChildText(element));
        }
        else if (attributeType.equals("double[]"))
        {
            obj = asDoubleArray(XMLUtils.getChildText(element));
        }
        else if (attributeType.equals("Object[]"))
        {
            // Object[] is not decoded
        }        
        else if (attributeType.equals("java.lang.Class"))
        {
            try
            {
                // Passing true runs the loaded class's static initializers during decoding.
                obj = Class.forName(XMLUtils.getChildText(element), true, classLoader);
            }
            catch (ClassNotFoundException e)
            {
                throw new IllegalArgumentException("Unable to decode class value.", e);
            }
        }
        else
        {
            try
            {
                // The constant is picked by position in values(), read from an ordinal child with
                // 0 passed as the fallback; YStream's field walk reaches java.lang.Enum and writes
                // that ordinal, so ordinal 2 of an enum A, B, C gives C. An index outside values()
                // throws ArrayIndexOutOfBoundsException, which deserialize does not wrap.
                if(Class.forName(attributeType, true, classLoader).isEnum())
                {
                    Method m = Class.forName(attributeType, true, classLoader).getMethod("values");
                    Object[] o = (Object[])m.invoke(null);
                    String ordinal = XMLUtils.findChildGetItsText(element, "ordinal", "0");
                    obj = o[Integer.valueOf(ordinal)];
                }
                else if (attributeType.startsWith("org.hibernate.collection")) 
                {
                    // hibernate collections are not decoded
                }
                else
                {
                    Class clazz = Class.forName(attributeType, true, classLoader);
                    // Needs an accessible no-argument constructor; InstantiationException or
                    // IllegalAccessException passes up to deserialize and becomes IOException.
                    obj = clazz.newInstance();
                    if (obj instanceof Collection && !(obj instanceof IndexedRecord)) 
                    {
                        Collection c = (Collection) obj;
                        NodeList attribNodeList = element.getChildNodes();
                        int attLength = attribNodeList.getLength();
                        for (int j = 0; j < attLength; j++)
                        {
                            Node attribNode = attribNodeList.item(j);
                            if (attribNode.getNodeType() == Node.ELEMENT_NODE)
                            {
                                // Items are decoded by type only through decodeObject, so an item
                                // that is an object comes back as a fresh instance with no fields
                                // set.
                                c.add(decodeObject(classLoader, (Element) attribNode));
                            }
                        }
                    } 
                    else if ((obj instanceof Map && !(obj instanceof MappedRecord)) || 
                              obj instanceof Throwable || 
                              obj instanceof LogRecord || 
                              obj instanceof Calendar ||
                              obj instanceof Serializable || 
                              obj instanceof IndexedRecord || 
                              obj instanceof MappedRecord ) {
                        // the content of these types is not decoded here
                    }
                }
            }
            catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException e)
            {
                // A missing class, an enum without values() or a values() call that throws is
                // reported as IllegalArgumentException, which deserialize wraps in IOException.
                throw new IllegalArgumentException("Unable to decode type " + attributeType + ".", e);
            }
        }
        return obj;
    }
        
    private static double[] asDoubleArray(String str)
    {
        String[] items = StringUtils.split(str, ' ');
        double[] vals = new double[items.length];
        for (int i = 0; i < items.length; i++)
        {
            // The array length is the token count StringUtils.split returns, and a malformed token
            // throws NumberFormatException; NaN and Infinity, as written by toString, parse back.
            vals[i] = Double.valueOf(items[i]);
        }
        return vals;
    }

    private static float[] asFloatArray(String str)
    {
        String[] items = StringUtils.split(str, ' ');
        float[] vals = new float[items.length];
        for (int i = 0; i < items.length; i++)
        {
            vals[i] = Float.valueOf(items[i]);
        }
        return vals;
    }

    private static long[] asLongArray(String str)
    {
        String[] items = StringUtils.split(str, ' ');
        long[] vals = new long[items.length];
        for (int i = 0; i < items.length; i++)
        {
            vals[i] = Long.valueOf(items[i]);
        }
        return vals;
    }

    private static int[] asIntArray(String str)
    {
        String[] items = StringUtils.split(str, ' ');
        int[] vals = new int[items.length];
        for (int i = 0; i < items.length; i++)
        {
            vals[i] = Integer.valueOf(items[i]);
        }
        return vals;
    }

    private static short[] asShortArray(String str)
    {
        String[] items = StringUtils.split(str, ' ');
        short[] vals = new short[items.length];
        for (int i = 0; i < items.length; i++)
        {
            vals[i] = Short.valueOf(items[i]);
        }
        return vals;
    }

    private static char[] asCharArray(String str)
    {
        // The text is used as it arrives, so whitespace that YStream trimmed is not restored.
        return str.toCharArray();
    }

    private static byte[] asByteArray(String str)
    {
        String[] items = StringUtils.split(str, ' ');
        byte[] vals = new byte[items.length];
        for (int i = 0; i < items.length; i++)
        {
            vals[i] = Byte.valueOf(items[i]);
        }
        return vals;
    }
    private static boolean[] asBooleanArray(String str)
    {
        String[] items = StringUtils.split(str, ' ');
        boolean[] vals = new boolean[items.length];
        for (int i = 0; i < items.length; i++)
        {
            // As with single booleans, a token other than true in any case becomes false instead
            // of failing.
            vals[i] = Boolean.valueOf(items[i]);
        }
        return vals;
    }


}
