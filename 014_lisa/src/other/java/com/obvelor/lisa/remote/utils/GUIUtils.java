package com.obvelor.lisa.remote.utils;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.zip.Deflater;

import javax.swing.AbstractButton;
import javax.swing.JComponent;

public class GUIUtils
{

   /**
    * Checks if the text is usable in the context of an XPath expression.
    * 
    * @param text
    *           String value
    * @return true if the text is non-empty and contains no '/' or apostrophe
    */
   public static boolean isTextUsable(String text)
   {
      return text != null && !"".equals(text) && text.indexOf("/") == -1 && text.indexOf("'") == -1;
   }

   /**
    * Simple convenience method for a default component snapshot, with no sub region highlighting
    * 
    * @param component
    *           Swing Component object
    * @return String
    */
   public static String swingSnapshot(Component component)
   {
      return swingSnapshot(component, false, -1, -1);
   }

   /**
    * Obtain the component (XPath) path for a given Swing Component
    * 
    * @param component
    *           Swing Component object
    * @return String XPath
    */
   public static String buildComponentPath(Component component)
   {
      // Builds the path from the window downward. A component with no parent that is not a Window
      // gets "", and a parent above it then produces a path starting with '/'.
      String componentClass = component.getClass().getName();
      String path;
      Component[] ocomps;
      int count = 0;
      int index = 0;

      Container parent = component.getParent();
      if (parent == null)
      {
         // it is either a window or it needs to fail
         // as an invalid component path
         if (component instanceof Window)
         {
            path = '/' + componentClass;
         }
         else
         {
            return "";
         }
      }
      else
      {
         // default value for path
         path = buildComponentPath(parent) + '/' + componentClass;
         // try to add more details
         if ((component instanceof AbstractButton))
         {
            AbstractButton abuts = (AbstractButton) component;
            // A button with usable text is identified by that text and never by an index.
            if (isTextUsable(abuts.getText()))
            {
               path = buildComponentPath(parent) + '/' + componentClass + "[getText()='" + ((AbstractButton) component).getText() + "']";
               return path;
            }
         }
         // Counts showing siblings of the same class, plus owned windows when the parent is a
         // window. The component's position among them becomes a 1-based index, added only when
         // there is more than one match. A component that is not showing gets index 1 if
         // duplicates exist.
         Component[] comps = parent.getComponents();
         for (int i = 0; i < comps.length; i++)
         {
            if (componentClass.equals(comps[i].getClass().getName()))
            {
               if (comps[i].isShowing())
               {
                  if (component == comps[i])
                     index = count;
                  count++;
               }
            }
         }
         if (parent instanceof Window)
         {
            ocomps = ((Window) parent).getOwnedWindows();
            for (int i = 0; i < ocomps.length; i++)
            {
               if (ocomps[i].getClass().getName().equals(componentClass))
               {
                  if (ocomps[i].isShowing())
                  {
                     if (component == ocomps[i])
                        index = count;
                     count++;
                  }
               }
            }
         }
         // count greater than 1 indicates duplicate instances of the same component in the parent
         // need to append the index to the path
         if (count > 1)
            path += "[" + (index + 1) + "]";
      }
      return path;
   }

   /**
    * Builds an XML structure with the specific Swing Component hierarchy
    * 
    * @param origin
    *           the origin point the XML will be calculated to
    * @param c
    *           The Swing Component to get the hierarchy for
    * @return The XML
    */
   public static String buildHierarchy(Point origin, Component c)
   {
      // '$' in nested class names is replaced so the name can be used as an XML element name.
      String cname = c.getClass().getName();
      cname = cname.replace('$', '_');

      Point loc = c.getLocationOnScreen();
      StringBuffer sb = new StringBuffer();
      sb.append("<").append(cname).append(" ");
      sb.append("x='").append(c.getX()).append("' ");
      sb.append("y='").append(c.getY()).append("' ");
      // ax/ay are screen positions relative to origin, while x/y are relative to the parent.
      // Hidden children are left out.
      sb.append("ax='").append(loc.x - origin.x).append("' ");
      sb.append("ay='").append(loc.y - origin.y).append("' ");
      sb.append("w='").append(c.getWidth()).append("' ");
      sb.append("h='").append(c.getHeight()).append("' ");
      sb.append("t='").append(c instanceof AbstractButton ? StringUtils.toEscapedXMLString(((AbstractButton) c).getText()) : "").append("'>");
      if (c instanceof Container)
      {
         Container p = (Container) c;
         for (int i = 0; i < p.getComponentCount(); i++)
         {
            if (p.getComponent(i).isShowing())
               sb.append(buildHierarchy(origin, p.getComponent(i)));
         }
      }
      sb.append("</").append(cname).append(">");
      return sb.toString();
   }

   /**
    * Compression of a document
    * 
    * @param document
    *           - String document to be compressed
    * @return Base64 String of the deflated document
    */
   public static String compressDoc(String document)
   {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      Deflater compressor = new Deflater();
      // Uses the platform default charset only if UTF-8 is reported unsupported. The deflate loop
      // drains output in 4 KB chunks until the stream is finished.
      compressor.setLevel(Deflater.BEST_COMPRESSION);
      try
      {
         compressor.setInput(document.getBytes("UTF-8"));
      }
      catch (UnsupportedEncodingException e)
      {
         compressor.setInput(document.getBytes());
      }
      compressor.finish();

      byte[] buf = new byte[4096];
      while (!compressor.finished())
      {
         int count = compressor.deflate(buf);
         baos.write(buf, 0, count);
      }
      compressor.end();

      return Base64.encode(baos.toByteArray());
   }

   /**
    * Generates a JPEG image captured from the components graphics and returns the Base64 String
    * representation
    * 
    * @param component
    *           The Swing Component for which to generate the snapshot
    * @param highlight
    *           if true, the component will be highlighted in the resulting snapshot
    * @param x
    *           coordinate to focus on the target component
    * @param y
    *           coordinate to focus on the target component
    * @return Base64 String
    */
   public static String swingSnapshot(Component component, boolean highlight, int x, int y)
   {
      try
      {
         // The snapshot paints the parent, so the component's own x/y, which are relative to the
         // parent, land correctly in the image. A top-level component is painted itself. A zero
         // width or height makes image creation throw, and the method returns null.
         Container parent = component.getParent();
         if (parent == null)
            parent = (Container) component;

         BufferedImage img = new BufferedImage(parent.getWidth(), parent.getHeight(), BufferedImage.TYPE_INT_RGB);
         Graphics graphics = img.getGraphics();

         // fill with a white background before painting
         graphics.setColor(Color.WHITE);
         graphics.fillRect(0, 0, parent.getWidth(), parent.getHeight());

         parent.paintAll(graphics);
         if (parent == component)
            graphics.translate(-component.getX(), -component.getY());

         // highlight the desired component
         if (highlight)
         {
            Color c = graphics.getColor();
            graphics.setColor(Color.RED);
            graphics.drawRect(component.getX(), component.getY(), component.getWidth(), component.getHeight());
            // make the box line a little bit thicker
            graphics.drawRect(component.getX() - 1, component.getY() - 1, component.getWidth() + 2, component.getHeight() + 2);
            graphics.setColor(c);
         }

         // indicate the location the event was fired from.
         if (x > -1 && y > -1)
         {
            Color c = graphics.getColor();
            graphics.setColor(Color.GREEN);
            graphics.drawLine(component.getX() + x - 5, component.getY() + y, component.getX() + x + 5, component.getY() + y);
            graphics.drawLine(component.getX() + x, component.getY() + y - 5, component.getX() + x, component.getY() + y + 5);
            graphics.setColor(c);
         }

         ByteArrayOutputStream baos = new ByteArrayOutputStream();

         JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(baos);
         JPEGEncodeParam param = encoder.getDefaultJPEGEncodeParam(img);
         // Quality 1.0 is the highest JPEG quality. Any failure is logged and returns null.
         param.setQuality(1.0f, true);
         encoder.setJPEGEncodeParam(param);
         encoder.encode(img);

         return Base64.encode(baos.toByteArray());
      }
      catch (Exception e)
      {
         Log.getLogger().warn("swingSnapshot: " + e.getMessage());
         return null;
      }
   }

   /**
    * Gets the outer component of an inner or anonymous class instance by reflection
    * 
    * @param src
    *           the inner class instance
    * @return The outer component if it can find it, NULL if not.
    */
   public static JComponent getOuterComponent(Object src)
   {
      try
      {
         // "this$0" is the synthetic field javac gives inner classes for their enclosing instance.
         // Static nested and top-level classes lack it and return null, as does an outer object
         // that is not a JComponent.
         Field outerField = src.getClass().getDeclaredField("this$0");
         outerField.setAccessible(true);
         Object target = outerField.get(src);
         if (!(target instanceof JComponent))
         {
            return null;
         }
         else
         {
            return (JComponent) target;
         }
      }
      catch (NoSuchFieldException ex)
      {
         return null;
      }
      catch (IllegalAccessException ex)
      {
         return null;
      }
   }
}
