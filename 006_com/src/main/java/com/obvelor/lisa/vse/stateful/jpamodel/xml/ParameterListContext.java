/*
 * Writes a ParameterList as XML and reads it back. There are two spellings: a verbose one
 * (parameter, name, type, prefixes arg: and attr:) written with indentation, and a compact one (p,
 * n, t, a:, att:) written without; the parser accepts both, even mixed in one list. A parameter's
 * type survives the round trip only when it is an ArgumentType or a String, which the prefix tells
 * apart, and the value travels as the element's text.
 */
package com.obvelor.lisa.vse.stateful.jpamodel.xml;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.ArgumentType;
import com.obvelor.util.DocumentParser;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xml.sax.Attributes;

/** 
 *  Processes the text within a state's parameter element.
 *
 */
public final class ParameterListContext extends DocumentParser.Context {
    @NonNls private static final String PARAMETER_TAG_VERBOSE = "parameter";
    @NonNls private static final String PARAMETER_TAG_COMPACT = "p";
    @NonNls private static final String NAME_ATTR_VERBOSE = "name";
    @NonNls private static final String NAME_ATTR_COMPACT = "n";
    @NonNls private static final String TYPE_ATTR_VERBOSE = "type";
    @NonNls private static final String TYPE_ATTR_COMPACT = "t";
    @NonNls private static final String ARG_PREFIX_VERBOSE = "arg:";
    @NonNls private static final String ARG_PREFIX_COMPACT = "a:";
    @NonNls private static final String ATTR_PREFIX_VERBOSE = "attr:";
    @NonNls private static final String ATTR_PREFIX_COMPACT = "att:";
    
    /**
     * List each parsed parameter is appended to, in document order.
     */
    private ParameterList parameterList;
    
    //----------------------------------------------------------------------
    //  Write XML methods:
    //----------------------------------------------------------------------
    public static final void writeVerboseXML(PrintWriter out, String tagName, ParameterList pl, int printLevel) {
        // A null or empty list writes nothing at all, not even the enclosing tag.
        if (pl != null && pl.size() > 0) {
            Map<String, String> argMap = new LinkedHashMap<String, String>();
            // Parameters sit two levels deeper than the enclosing tag, so printLevel 4 puts them
            // at 6.
            int printIndentLevel = printLevel + 2;
            XMLHelper.startTag(out, tagName, null, printLevel);
            for (Parameter parameter : pl) {
                String key = parameter.getKey();
                String val = parameter.getValue();
                Object type = parameter.getType();
                // Overwrites the name left by the previous parameter in the reused map.
                XMLHelper.setAttr(argMap, NAME_ATTR_VERBOSE, key);
                // the map is reused, so drop the previous parameter's type
                argMap.remove(TYPE_ATTR_VERBOSE);
                // An ArgumentType is written as arg: plus its toString and a String as attr: plus
                // itself; any other type is left out, so it reads back as null.
                if (type != null) {
                    if (type instanceof ArgumentType) {
                        XMLHelper.setAttr(argMap, TYPE_ATTR_VERBOSE, ARG_PREFIX_VERBOSE + type.toString());
                    } else if (type instanceof String) {
                        XMLHelper.setAttr(argMap, TYPE_ATTR_VERBOSE, ATTR_PREFIX_VERBOSE + type.toString());
                    }
                }
                XMLUtils.streamIndent(out, printIndentLevel);
                XMLUtils.streamOpenTag(out, PARAMETER_TAG_VERBOSE, argMap);
                out.write(XMLUtils.encodeString(val));
                XMLUtils.streamCloseTag(out, PARAMETER_TAG_VERBOSE);
            }              
            XMLHelper.endTag(out, tagName, printLevel);
        }
    }


    /**
     * Same output as writeVerboseXML but with the compact names and prefixes, no parameter
     * indentation and print level 0.
     */
    public static final void writeXML(PrintWriter out, String tagName, ParameterList pl) {
        if (pl != null && pl.size() > 0) {
            Map<String, String> argMap = new LinkedHashMap<String, String>();
            XMLHelper.startTag(out, tagName, null, 0);
            for (Parameter parameter : pl) {
                String key = parameter.getKey();
                String val = parameter.getValue();
                Object type = parameter.getType();
                XMLHelper.setAttr(argMap, NAME_ATTR_COMPACT, key);
                // the map is reused, so drop the previous parameter's type
                argMap.remove(TYPE_ATTR_COMPACT);
                if (type != null) {
                    // With compact prefixes an ArgumentType named X gives a:X and a String S gives
                    // att:S.
                    if (type instanceof ArgumentType) {
                        XMLHelper.setAttr(argMap, TYPE_ATTR_COMPACT, ARG_PREFIX_COMPACT + type.toString());
                    } else if (type instanceof String) {
                        XMLHelper.setAttr(argMap, TYPE_ATTR_COMPACT, ATTR_PREFIX_COMPACT + type.toString());
                    }
                }
                XMLUtils.streamOpenTag(out, PARAMETER_TAG_COMPACT, argMap);
                out.write(XMLUtils.encodeString(val));
                XMLUtils.streamCloseTag(out, PARAMETER_TAG_COMPACT);
            }              
            XMLHelper.endTag(out, tagName, 0);
        }
    }


    public ParameterListContext(ParameterList parameterList) {
        this.parameterList = parameterList;
    }
    
    
    protected DocumentParser.Context getNextContext(String tag, Attributes attr) throws Exception {
        // The verbose and compact branches differ only in the attribute names and prefixes they
        // read.
        if (PARAMETER_TAG_VERBOSE.equals(tag)) {
            String name = attr.getValue(NAME_ATTR_VERBOSE);
            String typeStr = attr.getValue(TYPE_ATTR_VERBOSE);
            Object typeObj = null;
            // Strips the prefix to rebuild the type: arg:X becomes new ArgumentType("X") and
            // attr:color becomes "color"; a missing type or an unknown prefix leaves it null.
            if (!StrUtil.isEmpty(typeStr)) {
                if (typeStr.startsWith(ARG_PREFIX_VERBOSE)) {
                    typeObj = new ArgumentType(typeStr.substring(ARG_PREFIX_VERBOSE.length()));
                } else if (typeStr.startsWith(ATTR_PREFIX_VERBOSE)) {
                    typeObj = typeStr.substring(ATTR_PREFIX_VERBOSE.length());
                }
            }
            // The parameter is added with a null value before its text is read; ParameterContext
            // sets the value once the element's text arrives.
            Parameter parameter = new Parameter(name, null, typeObj);
            parameterList.addParameter(parameter);
            return new ParameterContext(parameter);
        } else if (PARAMETER_TAG_COMPACT.equals(tag)) {
            String name = attr.getValue(NAME_ATTR_COMPACT);
            String typeStr = attr.getValue(TYPE_ATTR_COMPACT);
            Object typeObj = null;
            if (!StrUtil.isEmpty(typeStr)) {
                // Here a:X and att:color give ArgumentType X and "color"; the verbose prefixes are
                // not recognised in compact elements, so arg:X in a t attribute yields a null
                // type.
                if (typeStr.startsWith(ARG_PREFIX_COMPACT)) {
                    typeObj = new ArgumentType(typeStr.substring(ARG_PREFIX_COMPACT.length()));
                } else if (typeStr.startsWith(ATTR_PREFIX_COMPACT)) {
                    typeObj = typeStr.substring(ATTR_PREFIX_COMPACT.length());
                }
            }
            Parameter parameter = new Parameter(name, null, typeObj);
            parameterList.addParameter(parameter);
            return new ParameterContext(parameter);
        } else {
            // Any tag other than parameter or p is rejected.
            throw new IllegalArgumentException(ModuleVSE.resources.get(
                    "autogen.vse.stateful.jpamodel.xml.ParameterListContext.str.8", 
                            new String[] {tag})); //$NON-NLS-1$
        }
    }
}
