package com.obvelor.util;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Parameter is a modeling class for a parameter term, which is a simple Unicode String KeyValue Term representation I.E. a key or value,
 * or a key, a '=', and a value.
 * <p>
 * For example, priority=HIGH&color=green&ready
 */
public class Parameter implements CloneImplemented, Serializable {
    private static final long serialVersionUID = 1364162435857899419L;

    // XML Parameter tags
    static final String PARAMETER_TAG  = "Parameter";
    protected static final String ENC_SUFFIX = "_enc";
    protected static final String TYPE_MAP_TAG  = "Type";
    protected static final String KEY_TAG  = "key";
    protected static final String NAME_TAG  = "name";
    protected static final String VALUE_TAG  = "value";
    protected static final String ENC_VALUE_TAG  = "value_enc";
    protected static final String CLASS_TYPE_TAG = "class";
    protected static final String OTHER_TYPE_TAG = "other";

    /** true if this term is a single token without a separate value */
    private boolean single;
    /** base key, such as color or mode or NS:package or owner *
     */
    private String key;
    /**
     * value, such as green or RR or ITKXML::XML or QA *
     */
    private String value;
    /**
     * an associated name of a parameter, which is basically the key, but is sometimes set if required *
     */
    private String name;
    /**
     * an associated type of the value, such as a Class, a ParameterList or a Map
     */
    private Object type;
    /** encryption used on a parameter */
    private boolean encrypted = false;
    /** validation flag for the parameter */
    private boolean enableValidation = false;

    /**
     * construct a named term with its name, key, value and type
     *
     * @param paramName associated key identifier via paramName
     * @param keyname   associated key identifier string
     * @param valuename associated value identifier string
     * @param t         associated type class
     */
    public Parameter(String paramName, String keyname, String valuename, Object t) {
        this(keyname, valuename);
        setName(paramName);
        setType(t);
    }

    /**
     * construct a named term with its name, key, value and type, and validation function
     *
     * @param paramName associated key identifier via paramName
     * @param keyname   associated key identifier string
     * @param valuename associated value identifier string
     * @param t         associated type class
     * @param enableValidation validation flag
     */
    public Parameter(String paramName, String keyname, String valuename, Object t, boolean enableValidation) {
        this(keyname, valuename);
        setName(paramName);
        setType(t);
        setEnableValidation(enableValidation);
    }

    /**
     * construct a named term with its name,  and key and value
     *
     * @param paramName associated key identifier via paramName
     * @param keyname   associated key identifier string
     * @param valuename associated value identifier string
     */
    public Parameter(String paramName, String keyname, String valuename) {
        this(keyname, valuename);
        setName(paramName);
    }

    /**
     * construct a term with its key and value, and its type
     *
     * @param keyname   associated key identifier string
     * @param valuename associated value identifier string
     * @param t         associated type class
     */
    public Parameter(String keyname, String valuename, Object t) {
        this(keyname, valuename);
        setType(t);
    }

    /**
     * construct a term with its key and value
     *
     * @param keyname   associated key identifier string
     * @param valuename associated value identifier string
     */
    public Parameter(String keyname, String valuename) {
        setKey(keyname);
        setValue(valuename);
        // A null value is normalized to an empty string so non-single terms print as "key=" rather
        // than omitting the value.
        if (null == value) {
            setValue("");
        }
        single = false;
    }

    /**
     * construct a single token term with its key - in this mode value is always set to single token value
     *
     * @param singletoken associated key identifier string
     */
    public Parameter(String singletoken) {
        setKey(singletoken);
        setValue(singletoken);
        // Set after setValue, because setValue clears single whenever the value changes.
        single = true; // in this mode value is always the single token value
    }

    /**
     * Construct a Parameter by reading an XML Element (generally from
     * a parse of an XML parameter list definition)
     *
     * @param en	element containing parsed XML parameter list.
     */
    public Parameter(Element en) {
        // The type is read before key and value; a nested ParameterList under Type is built from
        // the Type element itself.
        readType(en); // read our type first
        setKey(StrUtil.safeString(XMLUtils.findChildGetItsText(en, KEY_TAG)));
        setName(XMLUtils.findChildGetItsText(en, NAME_TAG));
        setValue(StrUtil.safeString(XMLUtils.findEncryptedChildGetItsText(en,ENC_VALUE_TAG,VALUE_TAG)));
        // The encrypted flag is set only when the encrypted value tag is present, so writeXML
        // streams the same tag form back out.
        if(XMLUtils.findChildGetItsText(en, ENC_VALUE_TAG)!=null){
            setEncrypted(true);
        }
    }

    /**
     * set the name of the parameter.  typically the same as key
     *
     * @param paramName
     */
    public void setName(String paramName) {
        name = paramName;
    }

    /**
     * get the name of the parameter.  if not set, the key is returned
     *
     * @return name
     */
    public String getName() {
        // Falls back to the key, so a parameter built without a name reports its key; writeXML
        // still streams the name tag only when a name was explicitly set.
        return (null == name) ? key : name;
    }

    /**
     * get the type of the parameter.
     *
     * @return type
     */
    public Object getType() {
        return type;
    }

    /**
     * set the type of the parameter.
     *
     * @param t
     */
    public void setType(Object t) {
        this.type = t;
    }


    public void setEnableValidation(boolean enableValidation) {
        this.enableValidation = enableValidation;
    }

    public boolean isEnableValidation() {
        return enableValidation;
    }

    /**
     * Return a clone of this parameter
     *
     * @return a new clone; the type is cloned too if it implements CloneImplemented
     */
    public Object clone() {
        try {
            // The shallow copy shares the type object unless it implements CloneImplemented, in
            // which case the clone gets its own copy.
            Parameter clone = (Parameter) super.clone();
            if (type instanceof CloneImplemented) {
                clone.setType(((CloneImplemented) type).clone());
            }
            return clone;
        } catch (CloneNotSupportedException ignore) {
        }
        // Reached only if the superclass refuses to clone; callers receive null in that case.
        return null;
    }

    /**
     * gets encrypted flag
     *
     * @return encrypted flag
     */
    public boolean isEncrypted() {
        return encrypted;
    }

    /**
     * sets encrypted flag
     *
     * @param value
     */
    public void setEncrypted(boolean value) {
        encrypted=value;
    }
    
    /**
     * set the key for the parameter
     *
     * @param keyname
     */
    public void setKey(String keyname) {
        key = keyname;
    }

    /**
     * get the key for the parameter
     *
     * @return key
     */
    public String getKey() {
        return key;
    }

    /**
     * set the value of the parameter; a changed value clears single mode
     *
     * @param valuename
     */
    public void setValue(String valuename) {
        // A value equal to the current one is ignored, so single mode survives setting the same
        // token again; any actual change, including to null, clears single.
        if ((null != valuename) && !valuename.equals(value)
                || (null == valuename) && (null != value)) {
            value = valuename;
            single = false;
        }
    }

    /**
     * get the value of the parameter
     *
     * @return value
     */
    public String getValue() {
        return value;
    }

    /**
     * is single mode set?
     *
     * @return single mode flag
     */
    public boolean isSingle() {
        return single;
    }

    /**
     * sets single mode. when cleared, a missing value becomes an empty string.
     *
     * @param b
     */
    public void setSingle(boolean b) {
        single = b;
        if (!single && (value == null)) {
            setValue("");
        }
    }

    /**
     * produces a Parameter representation such as key or key=value
     *
     * @return string representation of the term
     */
    public String toString() {
        return toString(false);
    }

    /**
     * produces a Parameter representation such as key or key=value,
     * where all terms are optionally decoded first, if the passed decoding flag
     * is true.
     *
     * @param decodeIt if true: special characters are HTML decoded
     */
    public String toString(boolean decodeIt) {
        // A single term prints only its key, e.g. "ready", even if a value is present.
        if (single) {
            try {
                // If decoding fails, the raw text is used instead so toString never throws.
                return decodeIt ? HtmlUtils.encodeDecodeString(key, 0) : key;
            } catch (Exception e) {
                return key;
            }
        }
        // Capacity covers key, the '=' separator and value, e.g. key "color" and value "green"
        // give 5 + 1 + 5 = 11.
        int len = 0;
        if (null != key) {
            len += (key.length() + 1);
        }
        if (null != value) {
            len += value.length();
        }
        StringBuffer b = new StringBuffer(len);
        if (null != key) {
            try {
                b.append(decodeIt ? HtmlUtils.encodeDecodeString(key, 0) : key);
            }
            catch (Exception ex) {
                b.append(key);
            }
            // The '=' is written only with a key, so a null key yields just the value.
            b.append("=");
        }
        if (null != value) {
            try {
                b.append(decodeIt ? HtmlUtils.encodeDecodeString(value, 0) : value);
            }
            catch (Exception ex) {
                b.append(value);
            }
        }
        return b.toString();
    }

    /**
     * a string used to distinguish between terms in multiple term parameter lists
     *
     * @return string used to distiguish between terms
     */
    public static String betweenTerms() {
        return "&";
    }

    /**
     * are two parameters equal?
     *
     * @param o
     * @return true if they are
     */
    public boolean equals(Object o) {
        if (!(o instanceof Parameter)) {
            return false;
        }
        Parameter t = (Parameter) o;
        // Keys must match, with two null keys counting as equal.
        if ((null != key) || (null != t.key)) {
            if (null == key) {
                return false;
            }
            if (!key.equals(t.key)) {
                return false;
            }
        }
        // values are not compared when both terms are single tokens
        if (single && t.single) {
            return true;
        }
        if ((null != value) || (null != t.value)) {
            if (null == value) {
                return false;
            }
            if (!value.equals(t.value)) {
                return false;
            }
        }
        return true;
    }

    /**
     * provide the hash code for a parameter
     *
     * @return hashcode derived from the key
     */
    public int hashCode() {
        // Only the key is hashed, because equals ignores values between single terms and treats
        // single and non-single terms with matching key and value as equal.
        return null != key ? key.hashCode() : 0;
    }

    /**
     * streams the key value pair as XML
     *
     * @param pw
     */
    public void writeSimpleUnsafeXML(PrintWriter pw) {
        // Encrypted values are written under the key plus "_enc" as the tag name.
        if(encrypted){
              XMLUtils.streamTagAndEncryptedChild(pw, getKey()+ENC_SUFFIX, getKey(), getValue());
        }else{
              XMLUtils.streamTagAndChild(pw, getKey(), getValue());
        }
    }

    /**
     * streams the key value pair and type map as XML
     *
     * @param pw
     */
    public void writeXML(PrintWriter pw, int indent) {
        // A parameter with an empty or null key writes nothing at all.
        if (!StrUtil.isEmpty(getKey())) {
            XMLUtils.streamIndent(pw, indent);
            XMLUtils.streamOpenTag(pw, PARAMETER_TAG);
            streamType(pw, indent);
            XMLUtils.streamIndent(pw, indent);
            XMLUtils.streamTagAndChild(pw, KEY_TAG, getKey());
            XMLUtils.streamIndent(pw, indent);
            
            if(encrypted){
                XMLUtils.streamTagAndEncryptedChild(pw, ENC_VALUE_TAG, VALUE_TAG, getValue());
            }else{
                XMLUtils.streamTagAndChild(pw, VALUE_TAG, getValue());
            }
            
            // only stream name if it is set
            if (!StrUtil.isEmpty(name)) {
                XMLUtils.streamIndent(pw, indent);
                XMLUtils.streamTagAndChild(pw, NAME_TAG, name);
            }
            XMLUtils.streamIndent(pw, indent);
            XMLUtils.streamCloseTag(pw, PARAMETER_TAG);
        }
    }

    /**
     * writes out the type and type map in XML
     *
     * @param pw
     */
    protected void streamType(PrintWriter pw, int indent) {
        if (null == getType()) {
            return;
        }
        XMLUtils.streamIndent(pw, indent);
        XMLUtils.streamOpenTag(pw, TYPE_MAP_TAG);
        if (getType() instanceof ParameterList) {
            ParameterList pl = (ParameterList) getType();
            // Each nested term is written two columns deeper than the enclosing Type tag.
            Iterator i = pl.terms.iterator();
            while (i.hasNext()) {
                Parameter p = (Parameter) i.next();
                p.writeXML(pw, indent+2);
            }
        } else if (getType() instanceof Map) {
            Map map = (Map) getType();
            Iterator i = map.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry me = (Map.Entry) i.next();
                // Map entries are written as plain key=value parameters; a null map key or value
                // throws NullPointerException here.
                Parameter p = new Parameter(me.getKey().toString(), me.getValue().toString());
                p.writeXML(pw, indent+2);
            }
        } else if (getType() instanceof Class) {
            Class clazz = (Class) getType();
            // Class and other type tags are indented by a fixed 2, not relative to the indent
            // argument.
            XMLUtils.streamIndent(pw, 2);
            XMLUtils.streamTagAndChild(pw, CLASS_TYPE_TAG, clazz.getName());
        } else {
            try {
                XMLUtils.streamIndent(pw, 2);
                XMLUtils.streamTagAndChild(pw, OTHER_TYPE_TAG, getType().toString());
            }catch ( Exception ex){
                 // A failure while writing the other type is only logged, and the Type tag is
                 // still closed.
                 ParameterList.cat.debug("Error building type attribs: " + ex.getMessage(), ex);
            }
        }
        XMLUtils.streamIndent(pw, indent);
        XMLUtils.streamCloseTag(pw, TYPE_MAP_TAG);
    }

    private void readType( Element param){
        Element typeEl = XMLUtils.findChildElement(param, TYPE_MAP_TAG);
        if( null==typeEl ){
            return;
        }
        Element t;
        // Nested Parameter elements take precedence over class and other tags when choosing how
        // the type is read back.
        if( null !=(t=XMLUtils.findChildElement(typeEl, "Parameter"))){
            ParameterList pl = new ParameterList(typeEl);
            setType(pl);
        }else if( null !=(t=XMLUtils.findChildElement(typeEl, CLASS_TYPE_TAG))){
            // get string value for type class name
            String clazz=XMLUtils.getChildText(t);
            try {
                // Classes are resolved and initialized through the Dependencies class loader; if
                // loading fails, the type stays unset and only an info message is logged.
                setType(Class.forName(clazz, true, Dependencies.getClassLoader()));
            }catch (Exception ex){
                ParameterList.cat.info("Could not load class: " + clazz, ex);
            }
        }else if(null !=(t=XMLUtils.findChildElement(typeEl, OTHER_TYPE_TAG))){
            // Any other type is read back as its string form, not as the original object.
            setType(XMLUtils.getChildText(t));
        }
    }

    /*
    * Returns true if element is Parameter tag
    */
    public static boolean isParameterTag(Element e) {
      // Matches the node name exactly, so a namespace prefix would not match.
      boolean b= PARAMETER_TAG.equals(e.getNodeName());
      return b;
    }




}
