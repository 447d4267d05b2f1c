/*
 * Holds the switches that decide what an XML comparison counts as a difference. It tells
 * registered PropertyChangeListeners whenever a setter actually changes a value, and it converts
 * itself to and from XML through one shared, restricted XStream instance. Each setter stores the
 * new value first and then calls firePropertyChanged, which walks the Swing EventListenerList. The
 * listener list is not part of the serialized form, so both clone and readResolve give the new
 * object an empty list of its own. fromXML returns a default instance instead of throwing when the
 * text can't be read.
 */
package com.obvelor.lisa.xml.xmldiff;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.List;

import javax.swing.event.EventListenerList;

import org.apache.log4j.Logger;

public final class XMLDiffOptions extends com.obvelor.lisa.xml.XMLDiffOptions
{
   /**
    * Used only by fromXML, at debug level, to record input that could not be deserialized.
    */
   private static final Logger logger = Logger.getLogger(XMLDiffOptions.class);
   /**
    * Shared by every call to fromXML, isSerializedForm and toXML; the static block below
    * configures it when the class is initialized, before any of those can run.
    */
   private static final XStream xStream = new XStream();

   /**
    * Transient, so XStream leaves it out of the XML; readResolve and clone each replace it with a
    * fresh empty list, which means listeners never carry over to a copy.
    */
   private transient EventListenerList eventListenerList = new EventListenerList();
   /**
    * Of these booleans, only ignoreNamespacePrefixes, caseSensitive, trimWhitespace and
    * ignoreAttributeOrdering start true; a default instance, such as the one fromXML returns on
    * failure, has exactly these values.
    */
   private boolean ignoreNamespaces = false;
   private boolean ignoreNamespacePrefixes = true;
   private boolean caseSensitive = true;
   private boolean trimWhitespace = true;
   private boolean normalizeWhitespace = false;
   private boolean collapseWhitespace = false;
   /**
    * When true, XMLDiffString removes all whitespace and does not consult the trim, normalize or
    * collapse settings at all.
    */
   private boolean ignoreWhitespace = false;
   private boolean ignoreAttributes = false;
   private boolean ignoreElementText = false;
   private boolean ignoreAttributeValues = false;
   private boolean ignoreElementOrdering = false;
   private boolean ignoreAttributeOrdering = true;
   /**
    * Null means no XPaths; setIgnoredNodeXPaths stores null instead of an empty array, and
    * getIgnoredNodeXPaths turns null back into a new empty array.
    */
   private String[] ignoredXPaths;

   /**
    * Denies every type first, then allows null, primitives and the three listed classes, so
    * XStream rejects input naming any other type. The alias makes toXML write the root element as
    * xmlDiffOptions and lets fromXML map that name back to this class.
    */
   static
   {
      xStream.aliasType("xmlDiffOptions", XMLDiffOptions.class);
      xStream.addPermission(NoTypePermission.NONE);
      xStream.addPermission(NullPermission.NULL);
      xStream.addPermission(PrimitiveTypePermission.PRIMITIVES);
      xStream.allowTypes(new Class[] { XMLDiffOptions.class, String.class, String[].class });
   }

   /**
    * XStream calls this after rebuilding an object; deserialization does not restore the transient
    * listener list, so it is created here to keep the add, remove and fire methods from meeting a
    * null list.
    */
   private Object readResolve()
   {
      this.eventListenerList = new EventListenerList();
      return this;
   }

   @Override
   public XMLDiffOptions clone()
   {
      try
      {
         XMLDiffOptions clone = (XMLDiffOptions) super.clone();
         if (ignoredXPaths != null)
         {
            // Copies the array so that later edits to the contents of either object's array don't
            // show through in the other; a null array stays null.
            clone.ignoredXPaths = new String[ignoredXPaths.length];
            System.arraycopy(ignoredXPaths, 0, clone.ignoredXPaths, 0, ignoredXPaths.length);
         }
         // The clone starts with no listeners, so its setters only notify listeners added to the
         // clone afterwards.
         clone.eventListenerList = new EventListenerList();
         return clone;
      }
      catch (CloneNotSupportedException e)
      {
         return null;
      }
   }

   /**
    * Like every setter here, it assigns before firing, so a listener that reads the getter during
    * the event sees the new value, and setting the current value again fires nothing. Event
    * property names are the setter name without "set", e.g. "CaseSensitive".
    */
   public void setCaseSensitive(boolean caseSensitive)
   {
      boolean oldValue = this.caseSensitive;
      this.caseSensitive = caseSensitive;
      if (oldValue != caseSensitive)
      {
         firePropertyChanged("CaseSensitive", oldValue, caseSensitive);
      }
   }

   public boolean isCaseSensitive()
   {
      return caseSensitive;
   }

   public void setIgnoreWhitespace(boolean ignoreWhitespace)
   {
      boolean oldValue = this.ignoreWhitespace;
      this.ignoreWhitespace = ignoreWhitespace;
      if (oldValue != ignoreWhitespace)
      {
         firePropertyChanged("IgnoreWhitespace", oldValue, ignoreWhitespace);
      }
   }

   public boolean isIgnoreWhitespace()
   {
      return ignoreWhitespace;
   }

   public boolean isNormalizeWhitespace()
   {
      return normalizeWhitespace;
   }

   public void setNormalizeWhitespace(boolean normalizeWhitespace)
   {
      boolean oldValue = this.normalizeWhitespace;
      this.normalizeWhitespace = normalizeWhitespace;
      if (oldValue != normalizeWhitespace)
      {
         firePropertyChanged("NormalizeWhitespace", oldValue, normalizeWhitespace);
      }
   }

   public boolean isTrimWhitespace()
   {
      return trimWhitespace;
   }

   public void setTrimWhitespace(boolean trimWhitespace)
   {
      boolean oldValue = this.trimWhitespace;
      this.trimWhitespace = trimWhitespace;
      if (oldValue != trimWhitespace)
      {
         firePropertyChanged("TrimWhitespace", oldValue, trimWhitespace);
      }
   }

   public boolean isCollapseWhitespace()
   {
      return collapseWhitespace;
   }

   public void setCollapseWhitespace(boolean collapseWhitespace)
   {
      boolean oldValue = this.collapseWhitespace;
      this.collapseWhitespace = collapseWhitespace;
      if (oldValue != collapseWhitespace)
      {
         firePropertyChanged("CollapseWhitespace", oldValue, collapseWhitespace);
      }
   }

   public boolean isIgnoreNamespaces()
   {
      return ignoreNamespaces;
   }

   public void setIgnoreNamespaces(boolean ignoreNamespaces)
   {
      boolean oldValue = this.ignoreNamespaces;
      this.ignoreNamespaces = ignoreNamespaces;
      if (oldValue != ignoreNamespaces)
      {
         firePropertyChanged("IgnoreNamespaces", oldValue, ignoreNamespaces);
      }
   }

   public boolean isIgnoreNamespacePrefixes()
   {
      return ignoreNamespacePrefixes;
   }

   public void setIgnoreNamespacePrefixes(boolean ignoreNamespacePrefixes)
   {
      boolean oldValue = this.ignoreNamespacePrefixes;
      this.ignoreNamespacePrefixes = ignoreNamespacePrefixes;
      if (oldValue != ignoreNamespacePrefixes)
      {
         firePropertyChanged("IgnoreNamespacePrefixes", oldValue, ignoreNamespacePrefixes);
      }
   }

   public void setIgnoreAttributes(boolean ignoreAttributes)
   {
      boolean oldValue = this.ignoreAttributes;
      this.ignoreAttributes = ignoreAttributes;
      if (oldValue != ignoreAttributes)
      {
         firePropertyChanged("IgnoreAttributes", oldValue, ignoreAttributes);
      }
   }

   public boolean isIgnoreAttributes()
   {
      return ignoreAttributes;
   }

   public void setIgnoreElementText(boolean ignoreElementText)
   {
      boolean oldValue = this.ignoreElementText;
      this.ignoreElementText = ignoreElementText;
      if (oldValue != ignoreElementText)
      {
         firePropertyChanged("IgnoreElementText", oldValue, ignoreElementText);
      }
   }

   public boolean isIgnoreElementText()
   {
      return ignoreElementText;
   }

   public boolean isIgnoreAttributeValues()
   {
      return ignoreAttributeValues;
   }

   public void setIgnoreAttributeValues(boolean ignoreAttributeValues)
   {
      boolean oldValue = this.ignoreAttributeValues;
      this.ignoreAttributeValues = ignoreAttributeValues;
      if (oldValue != ignoreAttributeValues)
      {
         firePropertyChanged("IgnoreAttributeValues", oldValue, ignoreAttributeValues);
      }
   }

   public boolean isIgnoreElementOrdering()
   {
      return ignoreElementOrdering;
   }

   public void setIgnoreElementOrdering(boolean ignoreElementOrdering)
   {
      boolean oldValue = this.ignoreElementOrdering;
      this.ignoreElementOrdering = ignoreElementOrdering;
      if (oldValue != ignoreElementOrdering)
      {
         firePropertyChanged("IgnoreElementOrdering", oldValue, ignoreElementOrdering);
      }
   }

   public boolean isIgnoreAttributeOrdering()
   {
      return ignoreAttributeOrdering;
   }

   public void setIgnoreAttributeOrdering(boolean ignoreAttributeOrdering)
   {
      boolean oldValue = this.ignoreAttributeOrdering;
      this.ignoreAttributeOrdering = ignoreAttributeOrdering;
      if (oldValue != ignoreAttributeOrdering)
      {
         firePropertyChanged("IgnoreAttributeOrdering", oldValue, ignoreAttributeOrdering);
      }
   }

   public String[] getIgnoredNodeXPaths()
   {
      // Returns the stored array instance itself when one is set.
      return ignoredXPaths == null ? new String[] {} : ignoredXPaths;
   }

   public void setIgnoredNodeXPaths(String[] ignoredXPaths)
   {
      // Listeners are given an empty array, not null, as the old value when no XPaths were set.
      String[] oldValue = this.ignoredXPaths;
      if(oldValue == null)
         oldValue = new String[0];
      
      // A null argument and an empty array both store null; e.g. passing new String[0] leaves the
      // field null.
      this.ignoredXPaths = ignoredXPaths != null ?
            (ignoredXPaths.length == 0 ? null : ignoredXPaths) :
            null;

      // Compares against the argument as passed (a null argument counting as empty), not the stored
      // value, so changing from {"a"} to null fires an event whose new value is null, while changing
      // from nothing to an empty array or to null fires none.
      if (!Arrays.equals(oldValue, ignoredXPaths == null ? new String[0] : ignoredXPaths))
      {
         firePropertyChanged("IgnoredNodeXPaths", oldValue, ignoredXPaths);
      }
   }

   public void addPropertyChangeListener(PropertyChangeListener propertyChangeListener)
   {
      // EventListenerList appends each registration, so a listener added twice is notified twice
      // and needs two removals.
      eventListenerList.add(PropertyChangeListener.class, propertyChangeListener);
   }

   public void removePropertyChangeListener(PropertyChangeListener propertyChangeListener)
   {
      eventListenerList.remove(PropertyChangeListener.class, propertyChangeListener);
   }

   public List<PropertyChangeListener> getPropertyChangeListeners()
   {
      // Wraps a fresh array from EventListenerList in a fixed-size list, so changing the list
      // neither adds nor removes registrations.
      return Arrays.asList(eventListenerList.getListeners(PropertyChangeListener.class));
   }

   /**
    * Builds a single event and passes it to each listener synchronously on the caller's thread.
    */
   private void firePropertyChanged(String propertyName, Object oldValue, Object newValue)
   {
      PropertyChangeEvent propertyChangeEvent = new PropertyChangeEvent(this, propertyName, oldValue, newValue);
      // The array holds (listener class, listener) pairs, so the loop starts at the last pair and
      // steps by two; e.g. with two listeners the length is 4 and i takes 2 then 0, notifying the
      // most recently added listener first.
      Object[] eventListeners = eventListenerList.getListenerList();
      for (int i = eventListeners.length - 2; i >= 0; i -= 2)
      {
         // Only entries registered under PropertyChangeListener.class are cast and called.
         if (eventListeners[i] == PropertyChangeListener.class)
         {
            ((PropertyChangeListener) eventListeners[i + 1]).propertyChange(propertyChangeEvent);
         }
      }
   }

   @Override
   public String toString()
   {
      // Prints the XPaths as a list so their contents show, and prints null when none are set.
      return "XMLDiffOptions{" +
            "ignoreNamespaces=" + ignoreNamespaces +
            ", ignoreNamespacePrefixes=" + ignoreNamespacePrefixes +
            ", caseSensitive=" + caseSensitive +
            ", trimWhitespace=" + trimWhitespace +
            ", normalizeWhitespace=" + normalizeWhitespace +
            ", collapseWhitespace=" + collapseWhitespace +
            ", ignoreWhitespace=" + ignoreWhitespace +
            ", ignoreAttributes=" + ignoreAttributes +
            ", ignoreElementText=" + ignoreElementText +
            ", ignoreAttributeValues=" + ignoreAttributeValues +
            ", ignoreElementOrdering=" + ignoreElementOrdering +
            ", ignoreAttributeOrdering=" + ignoreAttributeOrdering +
            ", ignoredXPaths=" + (ignoredXPaths == null ? null : Arrays.asList(ignoredXPaths)) +
            '}';
   }

   /**
    * Deserializes an XMLDiffOptions from its XML form.
    * 
    * @param serializedXMLDiffOptions
    *           An XMLDiffOptions in its serialized form.
    * 
    * @return An instance of XMLDiffOptions if serializedXMLDiffOptions could be converted, or a
    *         default instance if conversion failed.
    * 
    * @see #isSerializedForm(String)
    */
   public static XMLDiffOptions fromXML(String serializedXMLDiffOptions)
   {
      // Any failure is logged and replaced by a new default instance. This includes a readable
      // document of another allowed type, such as a serialized String, which fails the cast.
      try
      {
         return (XMLDiffOptions) xStream.fromXML(serializedXMLDiffOptions);
      }
      catch (Exception e)
      {
         logger.debug("Couldn't deserialize XMLDiffOptions, XML=" + serializedXMLDiffOptions, e);
         return new XMLDiffOptions();
      }
   }

   /**
    * Returns true for any input the configured XStream can read, without checking that the result
    * is an XMLDiffOptions; e.g. a serialized String also returns true.
    */
   public static boolean isSerializedForm(String string)
   {
      try
      {
         xStream.fromXML(string);
         return true;
      }
      catch (Exception e)
      {
         return false;
      }
   }

   /**
    * Accepts the base type, but only this subclass is on the allow list, so only instances of this
    * subclass can be read back through fromXML.
    */
   public static String toXML(com.obvelor.lisa.xml.XMLDiffOptions xmlDiffOptions)
   {
      return xStream.toXML(xmlDiffOptions);
   }
}
