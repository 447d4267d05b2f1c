/*
 * Test step that reads a value from the test state under the key loadFromProperty, substitutes
 * state properties into its text, and turns it into a DOM element, an Axis MessageElement or
 * one-element MessageElement array, or an Axis bean deserialized through the named class's
 * getTypeDesc. The result is stored as the exec's last response. initialize reads the
 * configuration and writeSubXML writes it back using the same tag constants. When conversion
 * fails, the exception is stored as the last response and a node-failed event is raised, routed by
 * onError.
 */
package com.obvelor.lisa.xml;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.model.StepWithErrorHandler;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.PropertyUser;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.StrUtil;
import com.obvelor.util.TypeSafeEnum;
import com.obvelor.util.XMLUtils;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.Collection;

import javax.xml.parsers.SAXParser;

import org.apache.axis.description.TypeDesc;
import org.apache.axis.encoding.DeserializationContext;
import org.apache.axis.encoding.ser.BeanDeserializer;
import org.apache.axis.message.MessageElement;
import org.apache.axis.message.Text;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import com.obvelor.lisa.test.TestEvent;

/**
 * Node to convert an XML string from a given TestExec's state to an Object of the corresponding type.
 */
@Step(
        nameKey = "com.obvelor.lisa.xml.XML2ObjectNode.name",
        descriptionKey = "com.obvelor.lisa.xml.XML2ObjectNode.description",
        moduleKey = "com.obvelor.lisa.xml.ModuleXML",
        category = "utilNodes",
        controller = "com.obvelor.lisa.xml.XML2ObjectNodeController",
        editor = "com.obvelor.lisa.xml.XML2ObjectNodeEditor",
        iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.xml2objNode",
        iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.xml2objNode.lg"
)
public class XML2ObjectNode extends TestNode implements PropertyUser, StepWithErrorHandler {

    /**
     * These tag names are used both when reading in initialize and when writing in writeSubXML, so
     * a change here must be made for both directions at once or saved steps will no longer load
     * their settings.
     */
    public static final String TAG_LOAD_FROM_PROP = "loadFromProp";
    public static final String TAG_OBJECT_TYPE = "objectType";
    public static final String TAG_JUST_TEXT = "justText";
    public static final String TAG_CLASS_NAME = "className";
    public static final String ONERROR_TAG = "onerror";

    private String loadFromProperty = "";
    /**
     * This default is the same value that ObjectType.valueOf falls back to, so a fresh node and
     * one loaded from an unrecognised type string behave alike.
     */
    private ObjectType objectType = ObjectType.MESSAGE_ELEMENT_ARRAY;
    private boolean justText = false;
    private String className = "";

    /**
     * The name handed to raiseNodeFailedEvent when execute catches an exception; initialize puts
     * "abort" back whenever the saved value is empty.
     */
    private String onError = "abort";
    
    public String getOnError() {
        return onError;
    }

    public void setOnError(String node) {
        onError = node;
    }
    
    /**
     * Each constant pairs a display string taken from the resources with a fixed value string;
     * writeSubXML saves name() and initialize turns the saved text back into a constant through
     * valueOf.
     */
    public static class ObjectType extends TypeSafeEnum {
        public static final ObjectType DOM_ELEMENT = new ObjectType(ModuleXML.resources.get("autogen.xml.XML2ObjectNode.ObjectType.str.0"), "DOM Element");
        public static final ObjectType MESSAGE_ELEMENT = new ObjectType(ModuleXML.resources.get("autogen.xml.XML2ObjectNode.ObjectType.str.1"), "Message Element");
        public static final ObjectType MESSAGE_ELEMENT_ARRAY = new ObjectType(ModuleXML.resources.get("autogen.xml.XML2ObjectNode.ObjectType.str.2"), "Message Element[]");
        public static final ObjectType WS_AXIS_OBJECT = new ObjectType(ModuleXML.resources.get("autogen.xml.XML2ObjectNode.ObjectType.str.3"), "Deserialized WS Object");

        private ObjectType(String display, @NonNls String value) {
            super(display, value);
        }

        public static ObjectType valueOf(@NonNls String value) {
            try {
                return (ObjectType) resolve(ObjectType.class, value);
            } catch (InvalidObjectException e) {
                // Any text that resolve rejects with InvalidObjectException becomes
                // MESSAGE_ELEMENT_ARRAY instead of an error, so a bad saved type loads silently as
                // the default.
                return MESSAGE_ELEMENT_ARRAY;
            }
        }
    } // end class ObjectType

    /*
     * (non-Javadoc)
     *
     * @see com.obvelor.lisa.test.PropertyUser#fillAllPropertiesReferenced(java.util.Collection)
     */
    @SuppressWarnings("unchecked")
    public void fillAllPropertiesReferenced(Collection c) {
        // Both fields may contain property references, so keys from each are collected for
        // whatever tracks property usage.
        TestExec.getKeysFromString(c, loadFromProperty);
        TestExec.getKeysFromString(c, className);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.obvelor.lisa.test.PropertyUser#fillAllPropertiesSet(java.util.Collection)
     */
    public void fillAllPropertiesSet(Collection l) {
        // nothing set
    }

    /*
     * (non-Javadoc)
     *
     * @see com.obvelor.lisa.test.TestNode#initialize(com.obvelor.lisa.test.TestCase, org.w3c.dom.Element)
     */
    public void initialize(TestCase test, Element node) throws TestDefException {
        setLoadFromProperty(XMLUtils.findChildGetItsText(node, TAG_LOAD_FROM_PROP));
        setObjectType(ObjectType.valueOf(XMLUtils.findChildGetItsText(node, TAG_OBJECT_TYPE)));
        setJustText(StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(node, TAG_JUST_TEXT), false));
        setOnError(XMLUtils.findChildGetItsText(node, ONERROR_TAG));
        setClassName(XMLUtils.findChildGetItsText(node, TAG_CLASS_NAME));
        // setOnError above stored whatever text the onerror tag held, possibly empty, so the
        // default has to be restored after the fact.
        if (StrUtil.isEmpty(getOnError())) {
            setOnError("abort");
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.obvelor.lisa.test.TestNode#writeSubXML(java.io.PrintWriter)
     */
    public void writeSubXML(PrintWriter pw) {
        XMLUtils.streamTagAndChild(pw, TAG_LOAD_FROM_PROP, getLoadFromProperty());
        XMLUtils.streamTagAndChild(pw, TAG_OBJECT_TYPE, getObjectType().name());
        XMLUtils.streamTagAndChild(pw, TAG_JUST_TEXT, Boolean.toString(isJustText()));
        XMLUtils.streamTagAndChild(pw, ONERROR_TAG, getOnError());
        XMLUtils.streamTagAndChild(pw, TAG_CLASS_NAME, getClassName());
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#clone()
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.obvelor.lisa.test.TestNode#prepare(com.obvelor.lisa.test.TestCase)
     */
    public void prepare(TestCase test) throws LisaException {
        super.prepare(test);
    }

    protected void execute(TestExec ts) throws TestRunException {
        try {
            // loadFromProperty is used directly as the state key; a missing value raises an
            // exception that the catch below turns into a node failure rather than letting it
            // escape the step.
            Object o = ts.getStateObject(loadFromProperty);
            if (o == null) {
                throw new Exception(ModuleXML.resources.get("autogen.xml.XML2ObjectNode.str.0", loadFromProperty));
            }
            // Any non-string object is first rendered with toString, then property references in
            // that text are substituted, so s is the final XML text used by every branch.
            String s = ts.parseInState(o.toString());
            // In justText mode the string is wrapped as a text node without being parsed, and only
            // the two MessageElement types are supported; DOM_ELEMENT and WS_AXIS_OBJECT are
            // rejected with an exception.
            if (justText) {
                if ((objectType == ObjectType.MESSAGE_ELEMENT) || (objectType == ObjectType.MESSAGE_ELEMENT_ARRAY)) {
                    MessageElement messageElement = new MessageElement(new Text(s));
                    if (objectType == ObjectType.MESSAGE_ELEMENT) {
                        ts.setLastResponse(messageElement);
                    } else {
                        ts.setLastResponse(new MessageElement[] { messageElement });
                    }
                } else {
                    throw new Exception(ModuleXML.resources.get("autogen.xml.XML2ObjectNode.str.1", objectType));
                }
            } else {
                if (objectType == ObjectType.WS_AXIS_OBJECT) {
                    // The class name may itself contain property references; the class is loaded
                    // through the environment's class loader with initialization deferred, and
                    // getTypeDesc is looked up as a public no-argument method.
                    Class<?> axisClass = Class.forName(ts.parseInState(className), false, Environment.getClassLoader());
                    Method getTypeDesc = axisClass.getMethod("getTypeDesc");
                    // getTypeDesc is called with the Class object as its target, which Java
                    // reflection ignores for a static method.
                    Object results = getTypeDesc.invoke(axisClass);
                    // If getTypeDesc returns anything other than a TypeDesc, no last response is
                    // set, yet the success event below is still raised.
                    if (results instanceof TypeDesc) {
                        TypeDesc typeDesc = (TypeDesc) results;
                        BeanDeserializer deserializer = new BeanDeserializer(axisClass, typeDesc.getXmlType(), typeDesc);
                        DeserializationContext dc = new DeserializationContext(null, deserializer);
                        SAXParser parser = org.apache.axis.utils.XMLUtils.getSAXParser();
                        try {
                            // The DeserializationContext serves as both the content handler and
                            // the lexical handler, so comment and CDATA events also reach the
                            // deserializer.
                            parser.setProperty("http://xml.org/sax/properties/lexical-handler", dc);
                            parser.parse(new InputSource(new StringReader(s)), dc);
                            // The parser is released only after a successful parse; an IOException
                            // is wrapped in a SAXException and ends in the outer catch with the
                            // parser not released.
                            org.apache.axis.utils.XMLUtils.releaseSAXParser(parser);
                        } catch (IOException e) {
                            throw new SAXException(e);
                        }
                        ts.setLastResponse(deserializer.getValue());
                    }
                } else {
                    // For the remaining types the text is parsed into a DOM document and only its
                    // root element is kept.
                    Element element = XMLUtils.openXMLDocFromStrBuffer(s, false).getDocumentElement();
                    if (objectType == ObjectType.DOM_ELEMENT) {
                        ts.setLastResponse(element);
                    } else {
                        if ((objectType == ObjectType.MESSAGE_ELEMENT) || (objectType == ObjectType.MESSAGE_ELEMENT_ARRAY)) {
                            // MESSAGE_ELEMENT stores the wrapper itself, while
                            // MESSAGE_ELEMENT_ARRAY stores it as the single entry of a one-element
                            // array.
                            MessageElement messageElement = new MessageElement(element);
                            if (objectType == ObjectType.MESSAGE_ELEMENT) {
                                ts.setLastResponse(messageElement);
                            } else {
                                ts.setLastResponse(new MessageElement[] { messageElement });
                            }
                        } else {
                            throw new Exception(ModuleXML.resources.get("autogen.xml.XML2ObjectNode.str.1", objectType));
                        }
                    }
                }
            }
            // event id 17: custom event
            ts.raiseEvent(TestEvent.EVENT_NODERESPONSE, ModuleXML.resources.get("autogen.xml.XML2ObjectNode.str.3", loadFromProperty), s);
        } catch (Exception ex) {
            // The exception object itself becomes the last response so later steps can inspect it,
            // and onError is passed on to decide how the failure is routed.
            ts.setLastResponse(ex);
            raiseNodeFailedEvent(ts, getOnError(), name, ex.getMessage(), ex);
        }
    }

    public String getTypeName() throws Exception {
        return ModuleLegacy.resources.get("xml2obj.node.typeNameMsg");
    }

    public String getLoadFromProperty() {
        return loadFromProperty;
    }

    public void setLoadFromProperty(String loadFromProperty) {
        this.loadFromProperty = loadFromProperty;
    }

    public ObjectType getObjectType() {
        return objectType;
    }

    public void setObjectType(ObjectType objectType) {
        this.objectType = objectType;
    }

    public boolean isJustText() {
        return justText;
    }

    public void setJustText(boolean justText) {
        this.justText = justText;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        // Unlike the other setters, this one passes the value through StrUtil.safeString before
        // storing it.
        this.className = StrUtil.safeString(className);
    }

} // end class XML2ObjectNode
