package com.obvelor.lisa.messaging.asset;

import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.AESCrypto;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Utility methods for generating the common parts of an Asset.
 */
public class AssetUtils {
    private static Log logger = LogFactory.getLog(AssetUtils.class);
    /** Encoding used for encrypted values in XML. */
    public static final String ENCODING_ENCRYPTED   = "encrypted";
    /** Tag used at the root element of an asset XML file. */
    public static final String TAG_ASSET        = "Asset";
    /** Attribute used to indicate the version of the asset XML format. */
    public static final String ATTR_VERSION     = "Version";
    /** Attribute used to indicate the type of asset. */
    public static final String ATTR_TYPE        = "Type";
    /** Current asset XML format version. */
    public static final String VERSION          = "1";
    /** Tag used for nesting the asset implementation within the generic asset. */
    public static final String TAG_ASSET_IMPL   = "AssetImpl";
    /** Attribute used to indicate concrete implementation class for asset. */
    public static final String ATTR_CLASS       = "Class";
    /** Tag used to record general asset description. */
    public static final String TAG_DESCRIPTION  = "Description";
    /** Tag used for individual properties. */
    public static final String TAG_PROP         = "Prop";
    /** Attribute used to name an individual property. */
    public static final String ATTR_NAME        = "Name";
    /** Attribute used to indicate the encoding of a value. */
    public static final String ATTR_ENCODING    = "itko_enc";

    private AssetUtils() {
    }

    /** Parses a value for a property of an object. If config is non-null, it stores the value there and returns a
     * property placeholder ({{propertyName}}) in its place. */
    public static String getPropertyOrValue(String value, String prefix, String property, ParameterList config) {
        if (config == null)
            return value;
        String name = prefix + property;
        config.put(name, value);
        return "{{" + name + "}}";
    }
    /** Evaluates a configuration value belonging to something that can have test parameters available. */
    public static String evaluateValue(TestExec testExec, String value) {
        return testExec == null ? value : testExec.parseInState(value);
    }
    /**
     * Returns an object of the desired class if it is an instance of that class, throws an exception otherwise.
     * @param obj the object in question
     * @param clazz the desired class
     * @return the same object, cast to the desired class, or null if the object is null.
     * @throws LisaException if obj is not an instance of clazz
     */
    public static <B, C extends B> C ensureClass(B obj, Class<C> clazz) throws LisaException {
        if (obj == null)
        {
            return null;
        }
        if (!clazz.isAssignableFrom(obj.getClass()))
        {
            throw new LisaException("Wrong object type, expected " + clazz + ", got: " + obj.getClass(), null);
        }
        return clazz.cast(obj);
    }
    /**
     * Returns an object of the desired class if it is an instance of that class
     * @param obj the object in question
     * @param clazz the desired class
     * @return the same object, cast to the desired class, or null if the object is null or not an instance of that class.
     */
    public static <B, C extends B> C checkClass(B obj, Class<C> clazz) {
        if (obj == null)
        {
            return null;
        }
        if (!clazz.isAssignableFrom(obj.getClass()))
        {
            return null;
        }
        return clazz.cast(obj);
    }
    /** Reads property XML and sets values in the specified parameter list. */
    @SuppressWarnings("unchecked")
    public static void readXmlProperties(Element element, ParameterList parms) {
        List<Element>        props = XMLUtils.getChildNodeList(element, TAG_PROP);
        for (Iterator<Element> iter = props.iterator(); iter.hasNext(); )
        {
            Element         prop = iter.next();
            String          name = prop.getAttribute(ATTR_NAME);
            String          type = prop.getAttribute(ATTR_TYPE);
            String          encoding = prop.getAttribute(ATTR_ENCODING);
            String          value = XMLUtils.getChildText(prop);
            // When decryption fails, the error is logged and the raw stored text becomes the
            // value.
            if (ENCODING_ENCRYPTED.equals(encoding))
            {
                try
                {
                    value = decrypt(value);
                }
                catch (Exception e)
                {
                    logger.error("Unable to decrypt value for property " + name + ": " + e.getMessage(), e);
                }
            }
            if (!StrUtil.isEmpty(type))
            {
                parms.addParameter(new Parameter(name, value, (Object)type));
            }
            else
            {
                parms.addParameter(new Parameter(name, value));
            }
        }
    }
    /** Reads setter XML and sets values in the specified parameter list. */
    @SuppressWarnings("unchecked")
    public static void readXmlSetters(Element element, ParameterList parms) {
        // Unlike readXmlProperties, every child element counts as a setter, and its tag name is
        // used as the name.
        List<Element>        props = XMLUtils.getChildNodeList(element, true);
        for (Iterator<Element> iter = props.iterator(); iter.hasNext(); )
        {
            Element         prop = iter.next();
            String          name = prop.getNodeName();
            String          type = prop.getAttribute(ATTR_TYPE);
            String          encoding = prop.getAttribute(ATTR_ENCODING);
            String          value = XMLUtils.getChildText(prop);
            if (ENCODING_ENCRYPTED.equals(encoding))
            {
                try
                {
                    value = decrypt(value);
                }
                catch (Exception e)
                {
                    logger.error("Unable to decrypt value for property " + name + ": " + e.getMessage(), e);
                }
            }
            if (!StrUtil.isEmpty(type))
            {
                parms.addParameter(new Parameter(name, value, (Object)type));
            }
            else
            {
                parms.addParameter(new Parameter(name, value));
            }
        }
    }
    /** Streams the parameters within a parameter list as an XML property list. */
    public static void streamXmlProperties(PrintWriter ps, ParameterList props) {
        for (Parameter prop : props)
        {
            // The cast assumes every parameter type is a String or null.
            streamXmlProp(ps, prop.getName(), prop.getValue(), (String)prop.getType());
        }
    }
    /** Streams a single property value as XML. */
    public static void streamXmlProp(PrintWriter ps, String name, String value) {
        streamXmlProp(ps, name, value, null, false);
    }
    /** Streams a single property value as XML. */
    public static void streamXmlProp(PrintWriter ps, String name, String value, String type) {
        streamXmlProp(ps, name, value, type, false);
    }
    /** Streams a single property value as XML. */
    public static void streamXmlProp(PrintWriter ps, String name, String value, String type, boolean encrypted) {
        // Insertion order fixes the attribute order: Name, then Type, then encoding.
        Map<String, String> attrs = new LinkedHashMap<String, String>(2);
        attrs.put(ATTR_NAME, name);
        if (!StrUtil.isEmpty(type))
        {
            attrs.put(ATTR_TYPE, type);
        }
        // When encryption fails, the error is logged and the plain value is written with no
        // encoding attribute, so readers take it as plain text.
        if (encrypted)
        {
            try
            {
                value = encrypt(value);
                attrs.put(ATTR_ENCODING, ENCODING_ENCRYPTED);
            }
            catch (Exception e)
            {
                logger.error("Unable to encrypt value for property " + name + ": " + e.getMessage(), e);
            }
        }
        XMLUtils.streamOpenTag(ps, TAG_PROP, attrs);
        ps.write(XMLUtils.encodeString(value));
        XMLUtils.streamCloseTag(ps, TAG_PROP);
    }

    /** Streams the parameters within a parameter list as an XML list of state setters. */
    public static void streamXmlSetters(PrintWriter ps, ParameterList props) {
        for (Parameter prop : props)
        {
            streamXmlSetter(ps, prop.getName(), prop.getValue(), (String)prop.getType());
        }
    }
    /** Streams a single state setter value as XML. */
    public static void streamXmlSetter(PrintWriter ps, String name, String value) {
        streamXmlSetter(ps, name, value, null, false);
    }
    /** Streams a single state setter value as XML. */
    public static void streamXmlSetter(PrintWriter ps, String name, String value, String type) {
        streamXmlSetter(ps, name, value, type, false);
    }
    /** Streams a single state setter value as XML. */
    public static void streamXmlSetter(PrintWriter ps, String name, String value, String type, boolean encrypted) {
        // The setter name becomes the element name, so it has to be a valid XML element name.
        Map<String, String> attrs = new LinkedHashMap<String, String>(2);
        if (!StrUtil.isEmpty(type))
        {
            attrs.put(ATTR_TYPE, type);
        }
        if (encrypted)
        {
            try
            {
                value = encrypt(value);
                attrs.put(ATTR_ENCODING, ENCODING_ENCRYPTED);
            }
            catch (Exception e)
            {
                logger.error("Unable to encrypt value for setter " + name + ": " + e.getMessage(), e);
            }
        }
        XMLUtils.streamOpenTag(ps, name, attrs);
        ps.write(XMLUtils.encodeString(value));
        XMLUtils.streamCloseTag(ps, name);
    }

    /** Streams a open and close tag with encrypted child content. */
    public static void streamTagAndEncryptedChild(PrintWriter ps, String name, String value) {
        // The open tag is chosen after encrypting: the encoding attribute appears only when
        // encryption succeeded.
        try
        {
            value = encrypt(value);
            XMLUtils.streamOpenTag(ps, name, Collections.singletonMap(ATTR_ENCODING, ENCODING_ENCRYPTED));
        }
        catch (Exception e)
        {
            logger.error("Unable to encrypt value for tag " + name + ": " + e.getMessage(), e);
            XMLUtils.streamOpenTag(ps, name);
        }
        ps.write(XMLUtils.encodeString(value));
        XMLUtils.streamCloseTag(ps, name);
    }

    /** Returns the text contained with the specified tag beneath the parent tag, decrypted if necessary. */
    public static String findChildGetItsEncryptedText(Element parent, String tag) {
        Element child = XMLUtils.findChildElement(parent, tag);
        if (child == null)
        {
            return null;
        }
        String value = XMLUtils.getChildText(child);
        // Null or empty text is returned as-is, without attempting decryption.
        if (value == null || value.length() == 0)
        {
            return value;
        }
        String encoding = child.getAttribute(ATTR_ENCODING);
        if (ENCODING_ENCRYPTED.equals(encoding))
        {
            try
            {
                value = decrypt(value);
            }
            catch (Exception e)
            {
                logger.error("Unable to decrypt value for tag " + tag + ": " + e.getMessage(), e);
            }
        }
        return value;
    }

    /** Encryption of a block of data. */
    static String encrypt(String data) throws Exception {
        return AESCrypto.encrypt(SALT_HEADER + getSalt() + SALT_FOOTER + data);
    }
    /** Decryption of a block of data. */
    static String decrypt(String value) throws Exception {
        // Text without the salt frame is returned whole. Only the first footer is cut, so colons
        // inside the data survive.
        String  decoded = AESCrypto.decrypt(value);
        // charAt(0) throws on an empty decrypted string, and the caller treats that as a
        // decryption failure.
        if (decoded.charAt(0) == SALT_HEADER && decoded.indexOf(SALT_FOOTER) > 0)
        {
            decoded = decoded.substring(decoded.indexOf(SALT_FOOTER) + 1);
        }
        return decoded;
    }
    /**
     * One Random per thread, so threads do not share one generator.
     */
    final static ThreadLocal<Random> saltRandomThreadLocal = new ThreadLocal<Random>() {
        @Override
        protected Random initialValue() {
            return new Random();
        }
    };
    static private String getSalt() {
        Random              random = saltRandomThreadLocal.get();
        // Four random bytes hex-encoded make an eight-character salt, which contains no colon.
        byte[]              bytes = new byte[4];
        random.nextBytes(bytes);
        return new String(Hex.encodeHex(bytes));
    }
    /**
     * Decrypted text is only unwrapped when it starts with this header character.
     */
    static private final char SALT_HEADER = 9;
    static private final char SALT_FOOTER = ':';

    /** Writes out a standard asset open tag. */
    protected static void streamAssetOpenTag(PrintWriter ps, Asset<?> asset) {
        Map<String, String> attrs = new LinkedHashMap<String, String>(2);
        attrs.put(ATTR_VERSION, VERSION);
        attrs.put(ATTR_TYPE, asset.getAssetType().getName());
        XMLUtils.streamOpenTag(ps, TAG_ASSET, attrs);
    }
    /** Writes out a standard asset closing tag. */
    protected static void streamAssetCloseTag(PrintWriter ps) {
        XMLUtils.streamCloseTag(ps, TAG_ASSET);
    }
    /** Writes out an open asset implementation tag. */
    protected static void streamAssetImplOpenTag(PrintWriter ps, Asset<?> asset) {
        XMLUtils.streamOpenTag(ps, TAG_ASSET_IMPL, Collections.singletonMap(ATTR_CLASS, asset.getClass().getName()));
    }
    /** Writes out an asset implementation closing tag. */
    protected static void streamAssetImplCloseTag(PrintWriter ps) {
        XMLUtils.streamCloseTag(ps, TAG_ASSET_IMPL);
    }
    /** Reads the XML content of the asset file and returns the asset class. */
    protected static Class<?> readAssetElement(Element assetElement) throws SAXException, ClassNotFoundException {
        if (!TAG_ASSET.equals(assetElement.getNodeName()))
        {
            throw new SAXException("Unexpected root element, \"" + assetElement.getNodeName() + "\"");
        }
        String  version = assetElement.getAttribute(ATTR_VERSION);
        if (!VERSION.equals(version))
        {
            logger.warn("Unknown asset version: " + version);
        }
        String  type = assetElement.getAttribute(ATTR_TYPE);
        if (StrUtil.isEmpty(type))
        {
            throw new SAXException("Asset XML is missing Type attribute");
        }
        // The Type attribute must name a class loadable here, or ClassNotFoundException is thrown.
        return Class.forName(type);
    }
    /** Streams asset's general description element. */
    public static void streamDescription(PrintWriter ps, Asset<?> asset) {
        if (asset.getDescription() != null)
            XMLUtils.streamTagAndChild(ps, TAG_DESCRIPTION, asset.getDescription());
    }
    /** Reads the description into an asset. */
    public static void readDescription(Element parent, Asset<?> asset) {
        asset.setDescription(XMLUtils.findChildGetItsText(parent, TAG_DESCRIPTION));
    }
    /** Merges two asset descriptions into one. */
    public static String mergeDescriptions(String desc1, String desc2) {
        // Example: "a" and "ab" give "ab"; "a" and "b" give "a" and "b" on separate lines.
        if (desc1 == null || desc2 == null)
            return desc1 != null ? desc1 : desc2;
        if (desc1.contains(desc2))
            return desc1;
        if (desc2.contains(desc1)) // desc2 is the larger one, use it
            return desc2;
        return desc1 + '\n' + desc2;
    }
}
