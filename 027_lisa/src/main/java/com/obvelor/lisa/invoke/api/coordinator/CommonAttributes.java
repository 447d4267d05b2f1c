package com.obvelor.lisa.invoke.api.coordinator;

/**
 * This is to set common element attributes for all Invoke coordinator REST calls
 * Inherit it if required to set coordinator common attributes
 */
public class CommonAttributes
{
   /**
    * Every field stays null until set. The subclasses fill xmlnsxsi and schemaLocation with their
    * own XSD.
    */
   protected String xmlnsxsi;
   protected String schemaLocation;
   protected String href;
   protected String type;
   
   public CommonAttributes()
   {
      this.xmlnsxsi = null;
      this.schemaLocation = null;
      this.href = null;
      this.type = null;
   }
   
   /**
    * Creates the common xml attributes for all kinds of Coordinator API responses
    * @param xmlnsxsi
    * @param schemaLocation
    * @param href
    * @param type
    */
   public CommonAttributes(String xmlnsxsi, String schemaLocation, String href, String type)
   {
      this.xmlnsxsi = xmlnsxsi;
      this.schemaLocation = schemaLocation;
      this.href = href;
      this.type = type;
   }
   
   /**
    * Setter for XMLNS Attribute in Response implementations
    * @param xmlnsxsi
    */
   public void setXmlnsxsi(String xmlnsxsi)
   {
      this.xmlnsxsi = xmlnsxsi;
   }

   /**
    * Setter for schemaLocation Attribute in Response implementations
    * The derived class should define the schema location of implementation
    * @param schemaLocation
    */
   public void setSchemaLocation(String schemaLocation)
   {
      this.schemaLocation = schemaLocation;
   }

   public void setHref(String href)
   {
      this.href = href;
   }

   public void setType(String type)
   {
      this.type = type;
   }

   /**
    * Copies only the four attribute references. A null argument throws NullPointerException.
    */
   public void copy(CommonAttributes attributes)
   {
      this.xmlnsxsi       = attributes.xmlnsxsi;
      this.schemaLocation = attributes.schemaLocation;
      this.href           = attributes.href;
      this.type           = attributes.type;
   }
   
}
