package com.obvelor.lisa.invoke.api.coordinator;

/**
 * Data Model for ErrorResponse element
 */
public class ErrorResponse extends CommonAttributes
{
   private int id;
   private String message;
   private String addInfo;

   /**
    * Creates a Error response object 
    */
   public ErrorResponse()
   {
      // Every constructor chains here, so each error response always carries the XSI namespace and
      // the Error.xsd location.
      setXmlBasicAttributes();
   }
   
   /**
    * Creates Error response object with ID, ErrorMessage and Error Type
    * @param id
    * @param message
    * @param type
    */
   public ErrorResponse(int id, String message, String type)
   {
      // Runs the default constructor first so that the namespace attributes are set before the
      // fields.
      this();
      setId(id);
      setMessage(message);
      // type is the inherited CommonAttributes attribute, not a separate field.
      setType(type);
   }
   
   /**
    * Creates Error response object with ID, ErrorMessage, Additional Info and Error Type
    * @param id
    * @param message
    * @param addInfo
    * @param type
    */
   public ErrorResponse(int id, String message, String addInfo, String type)
   {
      this(id, message, type);
      setAddInfo(addInfo);
   }
   
   /**
    * This Method creates the global attributes of error response
    */
   private void setXmlBasicAttributes()
   {
      this.setXmlnsxsi("http://www.w3.org/2001/XMLSchema-instance");
      this.setSchemaLocation("http://www.ca.com/lisa/invoke/v2.0 " + "Error.xsd");
   }

   /**
    * Get Error ID element
    * @return
    */
   public int getId()
   {
      return id;
   }

   /**
    * Set Error ID element
    * @param id
    */
   public void setId(int id)
   {
      this.id = id;
   }

   /**
    * Get Error Message element
    * @return
    */
   public String getMessage()
   {
      return message;
   }

   /**
    * Set Error Message element
    * @param message
    */
   public void setMessage(String message)
   {
      this.message = message;
   }

   /**
    * Get AddInfo Message element
    * @return
    */
   public String getAddInfo()
   {
      return addInfo;
   }

   /**
    * Set AddInfo Message element
    * @param addInfo
    */
   public void setAddInfo(String addInfo)
   {
      this.addInfo = addInfo;
   }

}
