/*
 * Reads and writes a single parameter element. On write, the key becomes the name attribute, an
 * ArgumentType or String type becomes a prefixed type attribute, and the encoded value becomes the
 * element text. On read, the constructor builds the Parameter from the attributes with a null
 * value, so a caller can take it through getParameter before the text arrives. setElementValue
 * then fills in the value, and any nested element is rejected.
 */
package com.obvelor.lisa.vse.stateful.model.xml;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.ArgumentType;
import com.obvelor.util.DocumentParser;
import com.obvelor.util.Parameter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;

import org.xml.sax.Attributes;

/**
 * Handle the different parameter tags.
 */
public final class ParameterContext extends DocumentParser.Context {
    private static final Tag PARAMETER_TAG = new Tag("parameter", "p");
    private static final Attr NAME_ATTR = new Attr("name", "n");
    private static final Attr TYPE_ATTR = new Attr("type", "t");
    /**
     * The parser accepts both the long and the compact prefixes, but writeXML only emits the long
     * ones, whatever the output mode.
     */
    @NonNls private static final String ARG_PREFIX = "arg:";
    @NonNls private static final String ARG_PREFIX_COMPACT = "a:";
    @NonNls private static final String ATTR_PREFIX = "attr:";
    @NonNls private static final String ATTR_PREFIX_COMPACT = "att:";

    /**
     * Tells whether we can process the given tag.
     * 
     * @param my_strTag the tag.
     * @return whether we can process it.
     */
    static boolean canProcess(final String my_strTag) {
        return PARAMETER_TAG.isUs(my_strTag);
    }

    /**
     * Writes out the parameter to the writer.
     * 
     * @param my_outWriter the writer.
     * @param my_parameter the parameter.
     * @param my_iLevel the indent level.
     * @param my_bStream whether to write verbose XML.
     */
    static final void writeXML(final PrintWriter my_outWriter, final Parameter my_parameter, final int my_iLevel, final boolean my_bStream) {
        final Attr.Set attrs = new Attr.Set();
        final Object type = my_parameter.getType();

        attrs.add(NAME_ATTR, my_parameter.getKey(), my_bStream);
        // A type that is neither an ArgumentType nor a String gets no type attribute, so it reads
        // back as null.
        if (type != null) {
            if (type instanceof ArgumentType) {
                attrs.add(TYPE_ATTR, ARG_PREFIX + type.toString(), my_bStream);
            } else if (type instanceof String) {
                attrs.add(TYPE_ATTR, ATTR_PREFIX + type.toString(), my_bStream);
            }
        }

        XMLUtils.streamIndent(my_outWriter, my_iLevel);
        XMLUtils.streamOpenTag(my_outWriter, PARAMETER_TAG.getText(my_bStream), attrs);

        my_outWriter.write(XMLUtils.encodeString(my_parameter.getValue()));

        XMLUtils.streamCloseTag(my_outWriter, PARAMETER_TAG.getText(my_bStream));
    }

    private Parameter parameter;

    /**
     * Begin parsing a parameter entity from the stream.
     * @param my_attr attributes
     */
    ParameterContext(final Attributes my_attr) {

        // Interning lets repeated keys across many parameters share one String instance.
        final String key = NAME_ATTR.getValue(my_attr, PARAMETER_TAG).intern();
        final String sType = TYPE_ATTR.getValue(my_attr);
        Object type = null;

        if (sType != null) {
            // Adding 1 makes p the prefix length including the colon, so "a:foo" gives p=2, prefix
            // "a:" and ArgumentType("foo"). With no colon, p is 0 and the type stays null; an
            // unknown prefix such as "x:foo" also leaves it null.
            final int p = sType.indexOf(':') + 1;
            if (p > 0) {
                final String pre = sType.substring(0, p);
                if (ARG_PREFIX.equals(pre) || ARG_PREFIX_COMPACT.equals(pre)) {
                    type = new ArgumentType(sType.substring(p));
                } else if (ATTR_PREFIX.equals(pre) || ATTR_PREFIX_COMPACT.equals(pre)) {
                    type = sType.substring(p);
                }
            }
        }
        // The value starts as null and is set only when setElementValue receives the element text.
        parameter = new Parameter(key, null, type);
    }

    /**
     * Get the parameter.
     * 
     * @return the parameter.
     */
    Parameter getParameter() {
        return parameter;
    }

    @Override
    protected DocumentParser.Context getNextContext(final String my_strTag, @SuppressWarnings("unused") final Attributes my_attrs) throws Exception {
        throw new IllegalArgumentException(ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.xml.BodyContext.str.0", my_strTag));
    }

    @Override
    protected void setElementValue(final String my_strContents) {
        // Content that StrUtil.isEmpty treats as empty is stored as "" rather than null.
        parameter.setValue(StrUtil.isEmpty(my_strContents) ? "" : my_strContents);
    }
}
