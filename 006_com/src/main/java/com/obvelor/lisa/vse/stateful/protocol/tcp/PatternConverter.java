/*
 * Lets XStream save and restore java.util.regex.Pattern values as two child nodes, the regex text
 * and its numeric flags, and rebuilds the pattern with Pattern.compile on load. For example, a
 * CASE_INSENSITIVE pattern a+ is written as pattern a+ and flags 2.
 */
package com.obvelor.lisa.vse.stateful.protocol.tcp;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.xstream.converters.Converter;
import com.obvelor.xstream.converters.MarshallingContext;
import com.obvelor.xstream.converters.UnmarshallingContext;
import com.obvelor.xstream.io.HierarchicalStreamReader;
import com.obvelor.xstream.io.HierarchicalStreamWriter;

import java.util.regex.Pattern;

/**
 * Takes care of saving and restoring of Pattern objects.
 * Patterns need a special XStream Converter because Pattern
 * doesn't implement Serializable.
 *
 */
class PatternConverter implements Converter {
  @NonNls
  private static final String PATTERN_TAG = "pattern";
  @NonNls
  private static final String FLAGS_TAG = "flags";

  public boolean canConvert(Class clazz) {
    return clazz == Pattern.class;
  }

  public void marshal(Object value, HierarchicalStreamWriter writer, MarshallingContext context) {
    Pattern pattern = (Pattern)value;

    writer.startNode(PATTERN_TAG);
    writer.setValue(pattern.pattern());
    writer.endNode();
    
    writer.startNode(FLAGS_TAG);
    writer.setValue(String.valueOf(pattern.flags()));
    writer.endNode();
  }

  public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    String regex = null;
    int flags = 0;
    
    while (reader.hasMoreChildren()) {
      reader.moveDown();
      // Children are read by name, so their order does not matter and unknown children are
      // skipped, while flags stays 0 when absent; moveUp after each moveDown returns the reader to
      // the parent level.
      if (PATTERN_TAG.equals(reader.getNodeName())) {
        regex = reader.getValue();
      } else if (FLAGS_TAG.equals(reader.getNodeName())) {
        flags = Integer.valueOf(reader.getValue());
      }
      reader.moveUp();
    }
    
    Pattern pattern = Pattern.compile(regex, flags);

    return pattern;
  }
}
