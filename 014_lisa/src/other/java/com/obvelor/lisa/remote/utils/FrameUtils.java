/*
 * Utilities over a tree of TransactionFrame objects. computeComplexity stores a packed depth,
 * category and size score on every frame of a subtree. The debug and display methods turn a
 * frame's category code, flags and text fields into short labels. collapse works on a clone: it
 * merges chains of same-category frames into their parent and drops frames treated as noise.
 * getThreadJumps lists the frames on the path to the root where the thread name changes.
 */
package com.obvelor.lisa.remote.utils;

import com.obvelor.lisa.remote.transactions.TransactionFrame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class FrameUtils
{
   /**
    * Method names consulted by collapseInternal to drop RMI (30) and EJB (40) frames.
    */
   private static final Set s_ignoreRMIMethods = new HashSet();
   private static final Set s_ignoreEJBMethods = new HashSet();

   static
   {
      s_ignoreRMIMethods.add("create");

      s_ignoreEJBMethods.add("create");
      s_ignoreEJBMethods.add("getEJBHome");
      s_ignoreEJBMethods.add("getEJBLocalHome");
      s_ignoreEJBMethods.add("getEJBObject");
      s_ignoreEJBMethods.add("getEJBLocalObject");
      s_ignoreEJBMethods.add("getHandle");
      s_ignoreEJBMethods.add("getPrimaryKey");
      s_ignoreEJBMethods.add("isIdentical");
      s_ignoreEJBMethods.add("remove");
      s_ignoreEJBMethods.add("setEntityContext");
      s_ignoreEJBMethods.add("unsetEntityContext");
      s_ignoreEJBMethods.add("setSessionContext");
      s_ignoreEJBMethods.add("setMessageDrivenContext");
   }

   public static void computeComplexity(TransactionFrame frame)
   {
      // Each frame receives its score through setComplexity, so the Complexity accumulator is
      // simply discarded afterwards.
      Complexity c = new Complexity();
      traverse(frame, c);
   }
   private static void traverse(TransactionFrame frame, Complexity c)
   {
      if (!frame.hasChildren())
      {
         c.depth = 1;
         c.total = 1;
         // A leaf counts a category change only when it has no parent or its category differs from
         // its parent's.
         c.categories = (frame.getParent() != null && frame.getParent().getCategory() == frame.getCategory()) ? 0 : 1;
         frame.setComplexity(c.toLong());
      }
      else
      {
         // An inner frame takes the maximum child depth plus one, the sum of child totals plus
         // one, and the sum of child category counts plus one only at the root. For example, a
         // root with two same-category leaves gives depth 2, total 3 and categories 1.
         for (Iterator i = frame.getChildren().iterator(); i.hasNext();)
         {
            TransactionFrame child = (TransactionFrame) i.next();
            Complexity cc = new Complexity();
            traverse(child, cc);
            c.depth = Math.max(c.depth, cc.depth);
            c.total += cc.total;
            c.categories += cc.categories;
         }
         c.categories += frame.getParent() == null ? 1 : 0;
         c.total++;
         c.depth++;
         frame.setComplexity(c.toLong());
      }
   }
   private static class Complexity
   {
      private int depth      = 0;
      private int total      = 0;
      private int categories = 0;
      public long toLong()
      {
         // Depth takes the low 8 bits, categories bits 8 to 15, and total the bits from 16 up, so
         // depth and categories each stay separable only below 256. With depth 2, categories 1 and
         // total 3, the result is 2 + 256 + 196608 = 196866.
         return depth + (categories << 8) + (total << 16);
      }
   }

   public static String getCategoryDebug(TransactionFrame frame)
   {
      // Several codes share a label: 30 to 32 give RMI, 20 and 21 give HTTP WEB, 22 and 23 give
      // HTTP WEB SERVICE. Any unlisted code gives UNKNOWN.
      switch (frame.getCategory())
      {
         case 7:
            return "GUI";
         case 0:
            return "DEFAULT";
         case 40:
            return "EJB";
         case 30:
         case 31:
         case 32:
            return "RMI";
         case 62:
            return "WM";
         case 61:
            return "MQ";
         case 60:
            return "JMS";
         case 50:
            return "JDBC";
         case 20:
         case 21:
            return "HTTP WEB";
         case 24:
            return "HTTP WEB REST";
         case 22:
         case 23:
            return "HTTP WEB SERVICE";
         case 1000:
            return "DOT NET";
         case 1010:
            return "DOT NET REMOTING";
         case 80:
            return "FRAMEWORK";
         case 10:
            return "THROWABLE";
         case 55:
            return "JCA";
         case 15:
            return "LOGGING";
         case 5:
            return "THREAD";
         case 64:
            return "TIBCO";
         case 90:
            return "CLIENT";
         case 120:
            return "WPS";
         default:
            return "UNKNOWN";
      }
   }

   public static String getTcpDebug(TransactionFrame frame)
   {
      StringBuffer debug = new StringBuffer();
      // SRC is the local address for outgoing frames and the remote address for incoming ones. A
      // frame with both flags gets both pairs, and one with neither gets an empty string.
      if (frame.isOutgoing())
         debug.append("[SRC: ").append(frame.getLocalAddress()).append("][TARGET: ").append(frame.getRemoteAddress()).append("]");
      if (frame.isIncoming())
         debug.append("[SRC: ").append(frame.getRemoteAddress()).append("][TARGET: ").append(frame.getLocalAddress()).append("]");
      return debug.toString();
   }

   public static String getFlagsDebug(TransactionFrame frame)
   {
      // Each set flag appends its name and a space, so a non-empty result ends with a space.
      StringBuffer sb = new StringBuffer();
      if (frame.isLightWeight())
         sb.append("LIGHTWEIGHT ");
      if (frame.isLocalRoot())
         sb.append("LOCALROOT ");
      if (frame.isGlobalRoot())
         sb.append("GLOBALROOT ");
      if (frame.isPinned())
         sb.append("PINNED ");
      if (frame.isArchived())
         sb.append("ARCHIVED ");
      if (frame.isIncoming())
         sb.append("INCOMING ");
      if (frame.isOutgoing())
         sb.append("OUTGOING ");
      if (frame.isExitPoint())
         sb.append("EXITPOINT ");
      if (frame.isInstrumented())
         sb.append("INSTRUMENTED ");
      if (frame.isAsynchronous())
         sb.append("ASYNCHRONOUS ");
      if (frame.isVSERecord())
         sb.append("VSERECORD ");
      if (frame.isVSEPlayback())
         sb.append("VSEPLAYBACK ");
      if (frame.isIncomplete())
         sb.append("INCOMPLETE ");
      if (frame.isForwarded())
         sb.append("FORWARDED ");
      if (frame.isAlwaysWait())
         sb.append("WAIT ");
      return sb.toString();
   }

   /**
    * Builds a short label per category. When a category branch produces nothing, it falls back to
    * the simple class name plus the method name.
    */
   public static String getDisplay(TransactionFrame frame)
   {
      String className = frame.getClassName();
      String method = frame.getMethod();
      String source = frame.getSource();
      String arguments = frame.getArgumentsString();

      // HTTP WEB (20) and HTTP WEB SERVICE (22)
      if (frame.getCategory() == 20 || frame.getCategory() == 22)
      {
         if ((arguments != null) && (arguments.startsWith("GET ") || arguments.startsWith("POST ")))
         {
            // The search starts at index 5, past "GET " and at the URL start after "POST ". With
            // "GET /a HTTP/1.1" the space found is at index 6, giving "GET /a". Without a later
            // space the code falls through to the default label.
            int idx = arguments.indexOf(" ", 5);
            if (idx > -1)
            {
               String ret = arguments.substring(0, idx);
               if (frame.getMethod().equals("include"))
                  ret = "INCLUDE " + ret;
               if (frame.getMethod().equals("forward"))
                  ret = "FORWARD " + ret;
               return ret;
            }
         }
      }
      else if (frame.getCategory() == 10)
      {
         // A throwable source of the form "[X] ..." is shown as X.
         if ((source != null) && source.startsWith("["))
         {
            int idx = source.indexOf("]");
            if (idx > -1)
               return source.substring(1, idx);
         }
      }
      else if (frame.getCategory() == 50)
      {
         if (arguments != null)
         {
            // Arguments containing select, insert, update or delete in any case are shown whole.
            // Otherwise the text between the first <Query> and the next </Query> in the request is
            // used, but only when it is non-empty.
            String args = arguments.toLowerCase();
            if (args.indexOf("select") != -1 || args.indexOf("insert") != -1 || args.indexOf("update") != -1 || args.indexOf("delete") != -1)
               return arguments;
         }
         String request = frame.getRequest();
         if (request != null)
         {
            int idx1 = request.indexOf("<Query>");
            int idx2 = request.indexOf("</Query>", idx1);
            if ((idx1 != -1) && (idx2 != -1) && (idx2 > idx1 + "<Query>".length()))
               return request.substring(idx1 + "<Query>".length(), idx2);
         }
      }
      else if (frame.getCategory() == 15)
      {
         // Shows the uppercased method in brackets before the arguments; a null argument string is
         // concatenated as "null".
         return "[" + method.toUpperCase() + "] " + arguments;
      }
      else if (frame.getCategory() == 5)
      {
         int idx = className.lastIndexOf(".");
         if (idx > -1)
            return className.substring(idx + 1);
      }
      else if (frame.getCategory() == 62)
      {
         if ((arguments != null) && (arguments.indexOf(",") != -1))
            return arguments.substring(0, arguments.indexOf(","));
      }
      else if (frame.getCategory() == 55)
      {
         // Each value is taken to start three characters after its key name. With "FunctionSetName
         // = a.b.Set, FunctionName = run", the set value up to the comma becomes "a.b.Set ", then
         // "Set ", and the function value runs to the next space or the end, giving "Set run".
         if ((arguments != null) && (arguments.indexOf("FunctionName") != -1))
         {
            String ret = "";
            int idx = arguments.indexOf("FunctionSetName");
            if (idx != -1)
            {
               int idx2 = arguments.indexOf(",", idx + 1);
               ret = arguments.substring(idx + "FunctionSetName".length() + 3, idx2) + " ";
               int idx3 = ret.lastIndexOf(".");
               if (idx3 > -1)
                  ret = ret.substring(idx3 + 1);
            }

            int idx2 = arguments.indexOf("FunctionName");
            int idx3 = arguments.indexOf(" ", idx2 + "FunctionName".length() + 3);
            if (idx3 == -1)
               idx3 = arguments.length();
            ret = ret + arguments.substring(idx2 + "FunctionName".length() + 3, idx3);
            return ret;
         }
      }
      else if (frame.getCategory() == 7)
      {
         // Arguments are read as bracketed fields [type][cmd][source][text], and only the text
         // field may be absent. For "[MOUSE_CLICKED][][javax.swing.JButton][OK]" on a frame of
         // class a.b.Main, the empty cmd falls back to "click", producing "click on Main's JButton
         // {OK}".
         int idx1 = arguments.indexOf("]");
         String type = arguments.substring(1, idx1);
         if ("MOUSE_RELEASED".equals(type) || "MOUSE_CLICKED".equals(type))
            type = "click";
         int idx2 = arguments.indexOf("[", idx1 + 1);
         idx1 = arguments.indexOf("]", idx2);
         String cmd = arguments.substring(idx2 + 1, idx1);
         if (cmd.length() == 0 || "null".equals(cmd))
            cmd = type;
         idx2 = arguments.indexOf("[", idx1 + 1);
         idx1 = arguments.indexOf("]", idx2);
         String src = arguments.substring(idx2 + 1, idx1);
         idx2 = arguments.indexOf("[", idx1 + 1);
         idx1 = arguments.indexOf("]", idx2);
         String text = (idx2 != -1 && idx1 != -1) ? arguments.substring(idx2 + 1, idx1) : "";
         String main = frame.getClassName();
         if (main.indexOf('.') != -1)
            main = main.substring(main.lastIndexOf('.') + 1);
         if (src.indexOf('.') != -1)
            src = src.substring(src.lastIndexOf('.') + 1);
         return cmd + " on " + main + "'s " + src + (text.length() > 0 && !"null".equals(text) ? " {" + text + "}" : "");
      }

      // For proxy classes, the class name is replaced by the first source token, split on
      // brackets, commas and whitespace, that is non-blank, not a $Proxy name and has no '@'. If
      // no token qualifies, the proxy name is kept.
      if (className.startsWith("$Proxy"))
      {
         String[] tokens = source.split("\\[|\\]|,|\\s");
         for (int i = 0; i < tokens.length; i++)
         {
            if (tokens[i].trim().length() > 0 && !tokens[i].startsWith("$Proxy") && (tokens[i].indexOf("@") == -1))
            {
               className = tokens[i];
               break;
            }
         }
      }

      int idx = className.lastIndexOf(".");
      if (idx > -1)
         return className.substring(idx + 1) + "." + method;
      else
         return frame.toString();
   }

   /**
    * If cloning fails, the original frame is returned uncollapsed.
    */
   public static TransactionFrame collapse(TransactionFrame frame)
   {
      try
      {
         TransactionFrame clone = (TransactionFrame) frame.clone();
         clone.setTransientState(frame);
         collapseInternal(clone);
         return clone;
      }
      catch (CloneNotSupportedException e)
      {
         e.printStackTrace();
      }
      return frame;
   }
   private static void collapseInternal(TransactionFrame frame)
   {
      // The children are copied first because the recursive call may remove a child from this
      // frame's list. A null thread name is inherited before recursing, so it propagates down the
      // tree. Children are handled before their parent, so merges work bottom-up.
      Iterator i = new ArrayList(frame.getChildren()).iterator();
      while (i.hasNext())
      {
         TransactionFrame child = (TransactionFrame) i.next();
         if (child.getThreadName() == null)
            child.setThreadName(frame.getThreadName());
         collapseInternal(child);
      }

      TransactionFrame parent = frame.getParent();

      // merge into the parent when all its children share its category
      if ((parent != null) && (parent.getCategory() == frame.getCategory()) && (parent.getAgentGuid() == frame.getAgentGuid()))
      {
         if (!frame.isLocalRoot())
         {
            // Merging requires every child of the parent, this frame included, to share the
            // parent's category.
            boolean collapse = true;
            Iterator i1 = parent.getChildren().iterator();
            while (i1.hasNext())
            {
               TransactionFrame sibling = (TransactionFrame) i1.next();
               collapse &= ((parent.getCategory() == sibling.getCategory()));
            }

            if (collapse)
            {
               // After copying fields up, the frame is removed and its children are re-parented.
               // The parent's children are then re-sorted so the promoted frames fall into time
               // order.
               merge(parent, frame);
               parent.getChildren().remove(frame);
               Iterator i2 = new ArrayList(frame.getChildren()).iterator();
               while (i2.hasNext())
               {
                  TransactionFrame child = (TransactionFrame) i2.next();
                  parent.getChildren().add(child);
                  child.setParent(parent);
               }

               Comparator fc = new Comparator()
               {
                  public int compare(Object o1, Object o2)
                  {
                     TransactionFrame f1 = (TransactionFrame) o1;
                     TransactionFrame f2 = (TransactionFrame) o2;
                     // Orders by time, then by ordinal when times tie. Both differences are cast
                     // to int.
                     int timeDiff = (int) (f1.getTime() - f2.getTime());
                     return (timeDiff != 0) ? timeDiff : (int) (f1.getOrdinal() - f2.getOrdinal());
                  }
               };
               Collections.sort(parent.getChildren(), fc);
            }
         }
      }

      // These filters also run after a merge. At that point the frame is already gone and remove
      // changes nothing. Removing a frame drops its whole remaining subtree.
      if (parent != null)
      {
         // remove short-lived frames from DEFAULT (0) and FRAMEWORK (80) categories
         if ((frame.getCategory() == 0 || frame.getCategory() == 80) && frame.getClockDuration() < 1000000l)
            parent.getChildren().remove(frame);

         // remove non-public, ejb* and ignored methods from EJB (40) and RMI (30) categories
         if (frame.getCategory() == 40 || frame.getCategory() == 30)
         {
            // Drops non-public methods, EJB methods starting with "ejb" or in the ignore set, and
            // RMI methods in the RMI ignore set.
            if (!frame.isPublic())
               parent.getChildren().remove(frame);
            if ((frame.getCategory() == 40 && (frame.getMethod().startsWith("ejb") || s_ignoreEJBMethods.contains(frame.getMethod()))))
               parent.getChildren().remove(frame);
            if (frame.getCategory() == 30 && s_ignoreRMIMethods.contains(frame.getMethod()))
               parent.getChildren().remove(frame);
         }
      }
   }

   private static void merge(TransactionFrame dest, TransactionFrame src)
   {
      // Source, arguments and result are always taken from src. State, request and response are
      // filled in only when dest has none.
      dest.setSource(src.getSource());
      dest.setArguments(src.getArguments());
      dest.setResult(src.getResult());
      if (dest.getState() == null)
         dest.setState(src.getState());
      if (dest.getRequest() == null)
         dest.setRequest(src.getRequest());
      if (dest.getResponse() == null)
         dest.setResponse(src.getResponse());
   }

   public static Map getThreadJumps(TransactionFrame frame)
   {
      Map s = new TreeMap();
      int i = 0;
      // Walks from the frame to the root. Each frame whose thread name differs from its parent's
      // is stored under keys 0, 1, 2 in walk order, so key 0 is the jump nearest the frame. A root
      // frame yields an empty map.
      for (TransactionFrame f = frame; f.getParent() != null; f = f.getParent())
      {
         if (!(StringUtils.safeEquals(f.getThreadName(), f.getParent().getThreadName())))
            s.put(new Integer(i++), f);
      }
      return s;
   }
}
