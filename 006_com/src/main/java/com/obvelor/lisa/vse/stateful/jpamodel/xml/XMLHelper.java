/*
 * Formats attribute values and writes open tags, close tags and single-value elements through
 * XMLUtils, indented by a given count.
 */
package com.obvelor.lisa.vse.stateful.jpamodel.xml;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Utility routines for writing tags, attributes and values as XML.
 */
final class XMLHelper {
  /**
   * Step per nesting level for the verbose writers; compact writers pass 0, which writes no
   * indent.
   */
  final static int INDENT = 2;
  /**
   * Null and Boolean.FALSE are skipped, so an absent attribute means false. Dates use
   * ServiceImageContext.DATE_FORMAT non-leniently, enums use name(), and anything else uses
   * toString(), so TRUE becomes true.
   */
  final static void setAttr(Map<String, String> map, String name, Object value) {
    if (value == null || Boolean.FALSE.equals(value))
      return;
    if (value instanceof Date) {
      SimpleDateFormat sdf = new SimpleDateFormat(ServiceImageContext.DATE_FORMAT);
      sdf.setLenient(false);
      value = sdf.format((Date)value);
    } else if (value instanceof Enum) {
      value = ((Enum)value).name();
    }
    map.put(name, value.toString());
  }
  final static void startTag(PrintWriter out, @NonNls String tag,
                             Map<String, String> attributes, int indent) {
    if (indent > 0)
      XMLUtils.streamIndent(out, indent);
    // A line break follows only a tag that has attributes.
    if (attributes == null || attributes.size() == 0)
      XMLUtils.streamOpenTag(out, tag);
    else {
      XMLUtils.streamOpenTag(out, tag, attributes);
      out.println();
    }
  }
  final static void endTag(PrintWriter out, @NonNls String tag, int indent) {
    if (indent > 0)
      XMLUtils.streamIndent(out, indent);
    XMLUtils.streamCloseTag(out, tag);
  }
  /**
   * A null value writes nothing, not even the tag.
   */
  final static void writeValue(PrintWriter out, @NonNls String tag, String value, int indent) {
    if (value != null) {
      if (indent > 0)
        XMLUtils.streamIndent(out, indent);
      XMLUtils.streamTagAndChild(out, tag, value);
    }
  }
}
