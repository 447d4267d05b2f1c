package com.obvelor.util;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.core.TreeMarshaller;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Category;

/**
 * Utility class to save objects to XML and read them back with XStream.
 * The reference mode is chosen by a system property, and objects such as
 * threads, sockets or RMI objects are excluded from the XML.
 */
public class XMLObjectSerialization
{
  private static Category log = Category.getInstance(XMLObjectSerialization.class.getName());
  private static HashMap aliases = new HashMap();
  private static String[] defaultOmitClasses = {
    "java.lang.Thread",
    "java.io.File",
    "java.net.Socket",
    "java.net.ServerSocket",
    "java.lang.Process",
    "java.rmi.server.UnicastRemoteObject"
  };
  public static String TOXML_MODE_NO_REFERENCES = "NOREFERENCES";
  public static String TOXML_MODE_XPATH_REFERENCES = "XPATHREFERENCES";

  private static synchronized XStream getStreamer()
  {
    // rebuild after the aliases have changed
    if (XMLObjectSerialization.XStreamInitializationOnDemandHolder.xstream == null) {
      XMLObjectSerialization.XStreamInitializationOnDemandHolder.xstream =
        XMLObjectSerialization.XStreamInitializationOnDemandHolder.build();
    }
    return XMLObjectSerialization.XStreamInitializationOnDemandHolder.xstream;
  }

  // a fresh streamer whose mode can be changed without touching the shared one
  private static synchronized XStream buildStreamer()
  {
    return XMLObjectSerialization.XStreamInitializationOnDemandHolder.build();
  }

  private static class XStreamInitializationOnDemandHolder
  {
    private static XStream xstream;

    static {
      xstream = build();
    }

    private static XStream build()
    {
      String mode = System.getProperty("lisa.toxml.serialize.mode", TOXML_MODE_NO_REFERENCES);

      XStream xstream = new XStream();

      if (mode.equalsIgnoreCase(TOXML_MODE_NO_REFERENCES)) {
        // no references
        xstream.setMode(1001);
      } else {
        // XPath references
        xstream.setMode(1003);
      }

      Iterator i = aliases.keySet().iterator();
      while (i.hasNext()) {

        String key = (String) i.next();
        Class cls = (Class) aliases.get(key);

        xstream.alias(key, cls);

      }

      Set<String> omitClasses = new HashSet<String>();
      omitClasses.addAll(Arrays.asList(defaultOmitClasses));
      String additionalOmitClasses = System.getProperty("lisa.toxml.serialize.omit.classes");
      if (additionalOmitClasses != null) {
        for (String omitClass : additionalOmitClasses.split(",")) {
          omitClasses.add(omitClass.trim());
        }
      }
      xstream.registerConverter(new XMLObjectSerialization.IgnoreConverter(omitClasses));
      return xstream;
    }
  }

  /**
   * Sets a class alias, mostly used for backwards compatibility.
   * Purge's existing xstream object and builds a new one
   */
  public static synchronized void setNiceClassName(String niceName, Class cls)
  {
    aliases.put(niceName, cls);
    // purge and rebuild the xstream object
    XStreamInitializationOnDemandHolder.xstream = null;
  }

  /**
   * Removes a class alias, mostly used for backwards compatibility.
   * Purge's existing xstream object and builds a new one
   */
  public static synchronized void removeNiceClassName(String niceName)
  {
    aliases.remove(niceName);
    XStreamInitializationOnDemandHolder.xstream = null;
  }

  /**
   * An absolute safe way to get an XML representation of object o.
   * Will not throw exceptions if a problem occurs but will send
   * back an empty string on exception.
   * <p/>
   *
   * @param o The object to serialize to xml.
   * @return The xml representation of the object.  Empty string on exception.
   */
  public static String safeObjectToXML(Object o)
  {
    try {
      XStream xstream = getStreamer();
      String xml = null;
      try {
        xml = xstream.toXML(o);
      } catch (TreeMarshaller.CircularReferenceException e) {
        if (log.isDebugEnabled()) {
          log.debug("LISA got circular refences so we changed to XPATH_REFERENCES mode to serialize to XML for this instance.");
        }
        XStream refStreamer = buildStreamer();
        refStreamer.setMode(1003);
        xml = refStreamer.toXML(o);
      }
      return xml;
    } catch (Throwable tw) {
      if (o != null) {
        log.debug("Could not build XML representation of the object " + o.getClass().getName(), tw);
      }
    }
    return "";
  }

  /**
   * Attempts to build an XML representation, retrying on failure.
   *
   * @param timesToTry Number of times to try and build the XML serialization.  Delays 10ms between each retry as well.
   * @param o          The object to build the XML from.
   * @return The XML String representation of the object.
   */
  public static String objectToXMLTryHard(Object o, int timesToTry) throws Throwable
  {
    try {
      XStream xstream = getStreamer();
      String xml = xstream.toXML(o);

      return xml;
    } catch (Throwable tw) {
      if (timesToTry == 0) {
        throw tw;
      }
      try {
        Thread.sleep(10);
      } catch (InterruptedException iex) {
        Thread.currentThread().interrupt();
        throw iex;
      }
      timesToTry--;

      return objectToXMLTryHard(o, timesToTry);
    }
  }

  public static Object xmlToObject(String xml)
  {
    if (StrUtil.isEmpty(xml)) {
      return null;
    }
    XStream xstream = getStreamer();
    Object o = null;
    try {
      o = xstream.fromXML(xml);
    } catch (Exception e) {
      String mode = System.getProperty("lisa.toxml.serialize.mode", TOXML_MODE_NO_REFERENCES);
      XStream retryStreamer = buildStreamer();
      if (mode.equalsIgnoreCase(TOXML_MODE_NO_REFERENCES)) {
        retryStreamer.setMode(1003);
      } else {
        retryStreamer.setMode(1001);
      }
      o = retryStreamer.fromXML(xml);
      if (log.isDebugEnabled()) {
        log.debug("Exception while deserializing from XML to object so we attempted a mode change and tried again.");
      }
    }
    return o;
  }

  private static class IgnoreConverter implements Converter
  {
    private Set<String> ignoreClasses;

    public IgnoreConverter(Set<String> ignoreClasses)
    {
      this.ignoreClasses = ignoreClasses;
    }

    public void marshal(Object object,
                        HierarchicalStreamWriter hierarchicalStreamWriter,
                        MarshallingContext marshallingContext)
    {
    }

    public Object unmarshal(HierarchicalStreamReader hierarchicalStreamReader,
                            UnmarshallingContext unmarshallingContext)
    {
      return null;
    }

    public boolean canConvert(Class aClass)
    {
      while (aClass != null) {
        if (ignoreClasses.contains(aClass.getName())) {
          return true;
        }
        aClass = aClass.getSuperclass();
      }
      return false;
    }
  }
}
