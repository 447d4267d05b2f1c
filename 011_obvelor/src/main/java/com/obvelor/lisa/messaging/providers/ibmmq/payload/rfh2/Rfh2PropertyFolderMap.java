package com.obvelor.lisa.messaging.providers.ibmmq.payload.rfh2;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.spec.SpecBytesPayload;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.spec.SpecPayloadMap;
import com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.vse.jdbc.driver.StrUtil;
import com.obvelor.util.BinaryUtil;
import com.obvelor.util.KeyValuePair;
import com.obvelor.util.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Payload parameter map class for RFH2 property folders.
 * The map keys are the set of the keys in the RFH2 property folder and the values are the content.
 * If the 'allow custom keys' property is false, the tags are not identified with an IBM MQ type. See {@link SpecPayloadMap}.
 * 
 */
public class Rfh2PropertyFolderMap 
    extends SpecPayloadMap<Rfh2PropertyFolderMap, Rfh2PropertyFolderMap.TemplateEntry>
{

    /**
     * Constructor
     * 
     * @param  tag          the folder
     * @param  displayTag   the folder tag to be used as the caption
     * @param  desc         the property description
     * @param  categoryKey  the property category key
     */
    public Rfh2PropertyFolderMap(
        @NonNls String tag,
        String displayTag, String desc, String categoryKey)
    {
        super(tag, displayTag, desc, categoryKey);
    }

    /**
     * Copy constructor.
     * 
     * @param  from   the map to copy
     */
    public Rfh2PropertyFolderMap(SpecPayloadMap<Rfh2PropertyFolderMap, Rfh2PropertyFolderMap.TemplateEntry> from) {
        super(from);
    }

    /**
     * Adds a template parameter for a property.
     * 
     * @param  spec  the property type specification.
     */
    public void addTemplate(SpecPayload<?> spec) {
        addTemplate(new TemplateEntry(spec));
    }
    
    /**
     * Reads the data from the given RFH2 property folder string into the parameters.
     * The parameter keys are the RFH2 keys, and their parameter values are the
     * values for those keys. Entries are added to the table as necessary.
     * 
     * @param  context  the asset context
     * @param  buffer   the RFH2 folder string
     * @return          an String error if the string doesn't match the tag,
     *                  else null if successfully added
     */
    public String readFromObject(AssetContext context, String buffer) {
        return readFromObject(context, getTag(), buffer);
    }
    
    /**
     * Reads the data from the given XML RFH2 property folder string into the parameters.
     * The parameter keys are the RFH2 keys, and their parameter values are the
     * values for those keys. Entries are added to the table as necessary.
     * 
     * @param  context  the asset context
     * @param  tag      the caller-specified folder tag
     * @param  buffer   the XML RFH2 folder string
     * @return          an String error if the string doesn't match the tag,
     *                  else null if successfully added
     */
    public String readFromObject(AssetContext context, String tag, String buffer) {
        if (buffer == null) {
            return ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2PropertyFolderMap.str.0");
        } else if (!buffer.startsWith("<" + tag + ">") && !buffer.endsWith("</" + tag + ">")) {
            return ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2PropertyFolderMap.str.0");
        } else {
            try {
                Document doc = XMLUtils.openXMLDocFromStrBuffer(buffer, false);
                return readFromElement(context, doc.getDocumentElement(), new StringBuilder());
            } catch (IOException | SAXException | LisaException exc) {
                return exc.getMessage();
            }
        }
    }
    
    /**
     * Recursively walks the element tree, building dotted keys in keyBuf from the folder's child
     * tags, e.g. <a><b>x</b></a> gives key "a.b" with value "x". keyBuf is restored to its entry
     * length after each child, so sibling keys never see each other's tags.
     */
    private String readFromElement(AssetContext context, Element el, StringBuilder keyBuf) throws LisaException {
        int keyBufLen = keyBuf.length();
        String text = XMLUtils.getChildText(el);
        String dt = el.getAttribute("dt");
        boolean childElem = false;
        boolean childText = false;
        // A dt attribute makes this element a property even with empty text, so a typed empty
        // value is stored rather than skipped.
        if (!StrUtil.isEmpty(text) || !StrUtil.isEmpty(dt)) {
            // Text or a dt directly on the folder root has no key to store it under, so it is
            // reported as an error.
            if (keyBuf.length() == 0) {
                return ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2PropertyFolderMap.str.1");
            } else {
                setProperty(context, keyBuf.toString(), text, dt);
                childText = true;
            }
        }
        for (Node childNode : XMLUtils.getChildNodeList(el, true)) {
            if (childNode instanceof Element) {
                Element childEl = (Element) childNode;
                // At the folder root keyBuf is empty, so the first key segment gets no leading
                // dot.
                if (keyBufLen > 0) {
                    keyBuf.append(".");
                }
                keyBuf.append(childEl.getTagName());
                String retStr = readFromElement(context, childEl, keyBuf);
                keyBuf.setLength(keyBufLen);
                childElem = true;
                // The first error from any depth stops the whole read; properties already set by
                // earlier siblings stay set.
                if (retStr != null) return retStr;
            } else if (childNode instanceof CharacterData) {
                String data = ((CharacterData) childNode).getData();
                if (data != null && data.trim().length() > 0) childText = true;
            }
        }
        // An element holding both child elements and non-blank text cannot be expressed as dotted
        // keys, so mixed content is an error.
        if (childElem && childText) {
            return ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2PropertyFolderMap.str.1");
        } else if (!childElem && !childText && keyBuf.length() > 0) {
            setProperty(context, keyBuf.toString(), null, null);
        }
        return null;
    }
    
    /**
     * Writes the content of this payload as a RFH2 property folder string.
     * The parameter keys are the RFH2 keys and their values are the values for
     * those keys. The order is as defined by the parameter list ordering.
     * 
     * @param  context  the asset context
     * @return  the RFH2 property folder string
     * @throws  LisaException  on error
     */
    public String writeToString(AssetContext context)
        throws LisaException
    {
        return writeToString(context, getTag());
    }

    /**
     * Writes the content of this payload as a RFH2 property folder string.
     * The parameter keys are the RFH2 keys and their values are the values for
     * those keys. The order is as defined by the parameter list ordering.
     * 
     * @param  context  the asset context
     * @param  folTag   the folder tag
     * @return  the RFH2 property folder string
     * @throws  LisaException  on error
     */
    public String writeToString(AssetContext context, String folTag)
        throws LisaException
    {
        StringWriter buf     = new StringWriter();
        PrintWriter  printer = new PrintWriter(buf);
        streamOpenTag(printer, folTag);
        // if there are no dots in the keys, the payload is already
        // guaranteed correct order
        List<KeyValuePair<TemplateEntry, SpecPayload<Object>>> entries = getMapList();
        // Stays null while no key contains a dot; then the map order is written unchanged.
        List<KeyValuePair<List<String>, SpecPayload<?>>> templates = null;
        for (KeyValuePair<TemplateEntry, SpecPayload<Object>> entryPair : entries) {
            String key = entryPair.getKey().getMapKey();
            if (!key.contains(".")) {
                if (templates != null) {
                    // Undotted keys seen before the first dotted key are never added to templates,
                    // so they would not be written in the reordered pass.
                    templates.add(new KeyValuePair<List<String>,SpecPayload<?>>(Collections.singletonList(key), entryPair.getValue()));
                }
                continue;
            }
            if (templates == null) {
                templates = new ArrayList<>(entries.size());
            }
            List<String> keyVal    = Arrays.asList(key.split("\\."));
            int          maxEqual  = 0;
            int          insertPos = templates.size();
            // Each dotted key goes after the last existing entry sharing the longest prefix, so
            // keys with a common parent stay together. Example: with [a.x, b.y], inserting a.z
            // lands between them, giving [a.x, a.z, b.y]. Ties use ">=", which picks the later
            // position and keeps insertion order among equal matches.
            for (int i = 0; i < templates.size(); ++i) {
                int numEquals = numEquals(keyVal, templates.get(i).getKey());
                if (numEquals >= maxEqual) {
                    maxEqual = numEquals;
                    insertPos = i + 1;
                }
            }
            templates.add(insertPos, new KeyValuePair<List<String>,SpecPayload<?>>(keyVal, entryPair.getValue()));
        }
        if (templates == null) {
            // if no dots, we know payloads are correct order
            for (KeyValuePair<TemplateEntry, SpecPayload<Object>> entryPair : entries) {
                writeProperty(context, printer, entryPair.getKey().getMapKey(), entryPair.getValue());
            }
        } else {
            // write out the payloads in the correct order
            LinkedList<String> ltags = new LinkedList<>();
            for (KeyValuePair<List<String>, SpecPayload<?>> entryPair : templates) {
                List<String> vtags = entryPair.getKey();
                // Close only the tags the next key does not share, then open its remaining parent
                // segments. Example: after a.b.x, writing a.c.y closes b and opens c, leaving a
                // open.
                int numEquals = numEquals(ltags, vtags);
                while (ltags.size() > numEquals) {
                    String vtag = ltags.remove(ltags.size() - 1);
                    streamCloseTag(printer, vtag);
                }
                for (int i = numEquals; i < vtags.size() - 1; ++i) {
                    streamOpenTag(printer, vtags.get(i));
                    ltags.add(vtags.get(i));
                }
                // Only the last key segment is written as the property element, because its
                // parents were opened above.
                writeProperty(context, printer, vtags.get(vtags.size() - 1), entryPair.getValue());
            }
            // Closes whatever nesting is still open before the folder's own closing tag.
            while (ltags.size() > 0) {
                    String vtag = ltags.remove(ltags.size() - 1);
                    streamCloseTag(printer, vtag);
            }
        }
        streamCloseTag(printer, folTag);
        printer.flush();
        return buf.toString();
    }

    private static void streamOpenTag(PrintWriter ps, String tag) {
        ps.print("<");
        ps.print(tag);
        ps.print(">");
    }

    private static void streamOpenTagWithDt(PrintWriter ps, String tag, String valType) {
        ps.print("<");
        ps.print(tag);
        // The type value is placed in single quotes without escaping; only fixed type names are
        // passed here.
        ps.print(" dt='");
        ps.print(valType); 
        ps.print("'>");
    }

    protected static void streamCloseTag(PrintWriter ps, String tag) {
        ps.print("</");
        ps.print(tag);
        ps.print(">");
    }

    private void setProperty(AssetContext context, String name, String valStr, String valType)
        throws LisaException
    {
        // A missing or empty dt means a string, matching writeProperty, which writes no dt for
        // strings.
        if (StrUtil.isEmpty(valType)) valType = "string";
        Object value;
        switch (valType) {
            case "string":
                // Only strings keep null; for numeric types a null valStr makes the parse throw a
                // NumberFormatException, which is reported as a value error.
                value = (valStr == null) ? null : decodeString(valStr);
                break;
            case "i4":
                try {
                    value = Integer.parseInt(valStr);
                } catch (NumberFormatException exc) {
                    throw new LisaException(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2PropertyFolderMap.str.2", valStr), exc);
                }
                break;
            case "boolean" :
                // Any boolean text other than "1", including "true", reads as false; writeProperty
                // writes only "1" or "0".
                value = "1".equals(valStr);
                break;
            case "bin.hex":
                if (!SpecBytesPayload.isHex(valStr)) {
                    throw new LisaException(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2PropertyFolderMap.str.3", valStr), null);
                }
                value = BinaryUtil.fromHex(valStr);
                break;
            case "i8":
                try {
                    value = Long.parseLong(valStr);
                } catch (NumberFormatException exc) {
                    throw new LisaException(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2PropertyFolderMap.str.2", valStr), exc);
                }
                break;
            case "i1":
                try {
                    value = Byte.parseByte(valStr);
                } catch (NumberFormatException exc) {
                    throw new LisaException(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2PropertyFolderMap.str.2", valStr), exc);
                }
                break;
            case "i2":
                try {
                    value = Short.parseShort(valStr);
                } catch (NumberFormatException exc) {
                    throw new LisaException(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2PropertyFolderMap.str.2", valStr), exc);
                }
                break;
            case "r4":
                try {
                    value = Float.parseFloat(valStr);
                } catch (NumberFormatException exc) {
                    throw new LisaException(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2PropertyFolderMap.str.4", valStr), exc);
                }
                break;
            case "r8":
                try {
                    value = Double.parseDouble(valStr);
                } catch (NumberFormatException exc) {
                    throw new LisaException(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2PropertyFolderMap.str.4", valStr), exc);
                }
                break;
            default:
                throw new LisaException(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2PropertyFolderMap.str.5", valType), null);
        }
        setValueInstance(context, name, value);
    }

    private void writeProperty(
        AssetContext ctx, PrintWriter ps, String key, SpecPayload<?> pp)
        throws LisaException
    {
        // Only the string and byte-array cases accept null; for the boxed number and Boolean types
        // a null value throws a NullPointerException when unboxed.
        Object value = pp.getValueInstance(ctx);
        String valStr;
        String valType;
        switch (pp.getType()) {
            case "java.lang.String":
                valStr = (value == null) ? null : encodeString((String) value);
                valType = null;
                break;
            case "java.lang.Integer":
                valStr = Integer.toString((Integer) value);
                valType = "i4";
                break;
            case "java.lang.Boolean":
                valStr = ((Boolean) value) ? "1" : "0";
                valType = "boolean";
                break;
            case "[B":
                valStr = (value == null) ? null : BinaryUtil.toHex((byte[]) value);
                valType = "bin.hex";
                break;
            case "java.lang.Long":
                valStr = Long.toString((Long) value);
                valType = "i8";
                break;
            case "java.lang.Byte":
                valStr = Byte.toString((Byte) value);
                valType = "i1";
                break;
            case "java.lang.Short":
                valStr = Short.toString((Short) value);
                valType = "i2";
                break;
            case "java.lang.Float":
                valStr = Float.toString((Float) value);
                valType = "r4";
                break;
            case "java.lang.Double":
                valStr = Double.toString((Double) value);
                valType = "r8";
                break;
            default:
                throw new LisaException(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.rfh2.Rfh2PropertyFolderMap.str.6", pp.getType()), null);
        }
        // The dt attribute is written only when custom keys are allowed. Otherwise every value is
        // written untyped and reads back as a string.
        if (isAllowCustomKeys() && valType != null) {
            streamOpenTagWithDt(ps, key, valType);
        } else {
            streamOpenTag(ps, key);
        }
        if (valStr != null) ps.write(valStr);
        streamCloseTag(ps, key);
    }

    /**
     * Replaces only the five predefined XML entities. Unknown entities and an '&' with no ';' are
     * copied unchanged. No buffer is made until the first replacement, so unchanged input returns
     * the same string.
     */
    private static String decodeString(String str) {
        StringBuilder buf       = null;
        for (int i = 0; i < str.length(); ++i) {
            char c = str.charAt(i);
            char replChar = '\0';
            if (c == '&') {
                int j = i + 1;
                for (; j < str.length() && str.charAt(j) != ';'; ++j);
                if (j < str.length()) {
                    String ent = str.substring(i + 1, j);
                    switch (ent) {
                        case "amp":  replChar = '&';  break;
                        case "lt":   replChar = '<';  break;
                        case "gt":   replChar = '>';  break;
                        case "quot": replChar = '"';  break;
                        case "apos": replChar = '\''; break;
                        default:                      break;
                    }
                    if (replChar > 0) i = j;
                }
            }
            if (replChar > 0) {
                if (buf == null) {
                    buf = new StringBuilder(str);
                    // The buffer is cut back to the unchanged prefix before position i, and the
                    // replacement is appended after it.
                    buf.setLength(i);
                }
                buf.append(replChar);
            } else if (buf != null) {
                buf.append(c);
            }
        }
        return (buf == null) ? str : buf.toString();
    }
    
    /**
     * Escapes only '&' and '<', which is enough for element text. '>' and quotes are left as they
     * are, and decodeString still reads them back correctly.
     */
    private static String encodeString(String str) {
        StringBuilder buf = null;
        for (int i = 0; i < str.length(); ++i) {
            char   c       = str.charAt(i);
            String replStr;
            switch (c) {
                case '&':  replStr = "&amp;"; break;
                case '<':  replStr = "&lt;";  break;
                default:   replStr = null;    break;
            }
            if (replStr != null) {
                if (buf == null) {
                    buf = new StringBuilder(str);
                    buf.setLength(i);
                }
                buf.append(replStr);
            } else if (buf != null) {
                buf.append(c);
            }
        }
        return (buf == null) ? str : buf.toString();
    }

    /**
     * Returns the length of the common leading run of equal elements, e.g. [a,b,c] and [a,b,d]
     * give 2. The result is 0 when either list is empty.
     */
    private static <T> int numEquals(List<T> vals1, List<T> vals2) {
        int i = 0;
        for (; i < vals1.size() && i < vals2.size() && vals1.get(i).equals(vals2.get(i)); ++i);
        return i;
    }
    
    /**
     * Map entry for the templates of an RFH2 property folder map.
     */
    public static class TemplateEntry
        extends SpecPayloadMap.TemplateEntry<TemplateEntry>
    {
        /** constructor */
        public TemplateEntry(SpecPayload<?> payload) {
            super(payload);
        }
        /** constructor */
        public TemplateEntry(String key, String templateKey, SpecPayload<?> payload) {
            super(key, templateKey, payload);
        }
    }
    
}
