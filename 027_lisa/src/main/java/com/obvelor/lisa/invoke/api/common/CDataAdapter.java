package com.obvelor.lisa.invoke.api.common;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * This class adapter wraps data that looks like XML in a CData section and leaves any other data as it is 
 */
public class CDataAdapter extends XmlAdapter<String, String>
{

   /**
    * Only text with a '<' that comes before some '>' is treated as XML: its entities are turned
    * back into characters and it is wrapped in a CDATA section. Any other text is returned
    * unchanged.
    */
   @Override
   public String marshal(String data) throws Exception
   {
      boolean bXML = false;
      int start = (null == data) ? -1 : data.indexOf("<");
      int end = (null == data) ? -1 : data.indexOf(">");

      if (null != data && !data.isEmpty() && start >= 0 && end >= 0 && start < end)
      {
         // Entities are turned back into characters before wrapping, because text inside a CDATA
         // section is taken literally. For example, "&lt;a&gt;" is marshalled as
         // "<![CDATA[<a>]]>".
         data = UnEscapeSpecialChar(data);
         bXML = true;
      }
      
      return (bXML ? ("<![CDATA[" + data + "]]>") : data);
   }

   /**
    * Returns the text unchanged. A CDATA section is already read as plain text, so nothing has to
    * be reversed.
    */
   @Override
   public String unmarshal(String data) throws Exception
   {
      return data;
   }

   /**
    * This method is intended to unescape the XML entities in the data
    * 
    * @param data
    * @return Returns the data with all special chars replaced by it actual representation
    */
   private String UnEscapeSpecialChar(String data)
   {
      StringBuilder sb = new StringBuilder(data.length());
      String temp;
      
      for (int i = 0; i < data.length(); i++)
      {
         char ch = data.charAt(i);

         // Entities are matched by length, 4, 5 and then 6 characters. Each match moves i past the
         // rest of the entity, and the loop's own i++ covers the final character.
         if (ch == '&')
         {
            temp = data.substring(i, Math.min(i + 4, data.length()));
            if (temp.equals("&lt;"))
            {
               sb.append("<");
               i += 3;
            }
            else if (temp.equals("&gt;"))
            {
               sb.append(">");
               i += 3;
            }
            else
            {
               temp = data.substring(i, Math.min(i + 5, data.length()));
               if (temp.equals("&amp;"))
               {
                  sb.append("&");
                  i += 4;
               }
               else
               {
                  temp = data.substring(i, Math.min(i + 6, data.length()));
                  if (temp.equals("&quot;"))
                  {
                     sb.append("\"");
                     i += 5;
                  }
                  else if (temp.equals("&nbsp;"))
                  {
                     // "&nbsp;" becomes an ordinary space, not U+00A0.
                     sb.append(" ");
                     i += 5;
                  }
                  else if (temp.equals("&apos;"))
                  {
                     sb.append("'");
                     i += 5;
                  }
                  else
                  {
                     sb.append(ch);
                  }
               }
            }
         }
         else
         {
            sb.append(ch);
         }
      }
      
      return sb.toString();
   }
}
