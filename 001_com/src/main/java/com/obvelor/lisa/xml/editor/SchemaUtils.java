package com.obvelor.lisa.xml.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.xml.ModuleXML;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.namespace.QName;

import org.apache.log4j.Logger;
import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaAll;
import org.apache.ws.commons.schema.XmlSchemaAny;
import org.apache.ws.commons.schema.XmlSchemaAnyAttribute;
import org.apache.ws.commons.schema.XmlSchemaAttribute;
import org.apache.ws.commons.schema.XmlSchemaAttributeGroup;
import org.apache.ws.commons.schema.XmlSchemaAttributeGroupRef;
import org.apache.ws.commons.schema.XmlSchemaChoice;
import org.apache.ws.commons.schema.XmlSchemaComplexContentExtension;
import org.apache.ws.commons.schema.XmlSchemaComplexContentRestriction;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaContent;
import org.apache.ws.commons.schema.XmlSchemaContentModel;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaGroup;
import org.apache.ws.commons.schema.XmlSchemaGroupRef;
import org.apache.ws.commons.schema.XmlSchemaObject;
import org.apache.ws.commons.schema.XmlSchemaObjectCollection;
import org.apache.ws.commons.schema.XmlSchemaObjectTable;
import org.apache.ws.commons.schema.XmlSchemaParticle;
import org.apache.ws.commons.schema.XmlSchemaSequence;
import org.apache.ws.commons.schema.XmlSchemaSimpleContent;
import org.apache.ws.commons.schema.XmlSchemaSimpleContentExtension;
import org.apache.ws.commons.schema.XmlSchemaSimpleContentRestriction;
import org.apache.ws.commons.schema.XmlSchemaSimpleType;
import org.apache.ws.commons.schema.XmlSchemaSimpleTypeContent;
import org.apache.ws.commons.schema.XmlSchemaSimpleTypeRestriction;
import org.apache.ws.commons.schema.XmlSchemaType;
import org.apache.ws.commons.schema.constants.Constants;

/**
 * Utility methods for schema.
 */
public final class SchemaUtils {

    private static final Logger logger = Logger.getLogger(SchemaUtils.class);

    /**
     * LinkedHashSet keeps the declaration order, so getPrimitiveDatatypes lists the types in this
     * order. The set is unmodifiable, so membership is fixed for the life of the class.
     */
    private static final Set<QName> xsdPrimitiveTypes = Collections.unmodifiableSet(new LinkedHashSet<QName>(
            Arrays.asList(Constants.XSD_STRING,
                    Constants.XSD_BOOLEAN,
                    Constants.XSD_DOUBLE,
                    Constants.XSD_FLOAT,
                    Constants.XSD_INT,
                    Constants.XSD_INTEGER,
                    Constants.XSD_LONG,
                    Constants.XSD_SHORT,
                    Constants.XSD_BYTE,
                    Constants.XSD_DECIMAL,
                    Constants.XSD_BASE64,
                    Constants.XSD_HEXBIN,
                    Constants.XSD_ANYSIMPLETYPE,
                    Constants.XSD_ANYTYPE,
                    Constants.XSD_ANY,
                    Constants.XSD_QNAME,
                    Constants.XSD_DATETIME,
                    Constants.XSD_DATE,
                    Constants.XSD_TIME,
                    Constants.XSD_YEARMONTH,
                    Constants.XSD_MONTHDAY,
                    Constants.XSD_YEAR,
                    Constants.XSD_MONTH,
                    Constants.XSD_DAY,
                    Constants.XSD_DURATION,
                    Constants.XSD_UNSIGNEDLONG,
                    Constants.XSD_UNSIGNEDINT,
                    Constants.XSD_UNSIGNEDSHORT,
                    Constants.XSD_UNSIGNEDBYTE,
                    Constants.XSD_POSITIVEINTEGER,
                    Constants.XSD_NEGATIVEINTEGER,
                    Constants.XSD_NONNEGATIVEINTEGER,
                    Constants.XSD_NONPOSITIVEINTEGER)));

    /** The name used for anonymous types. */
    private static final String XSD_ANONYMOUS_TYPE_NAME = ModuleXML.resources.get("autogen.xml.editor.SchemaUtils.str.0",
            new String[0]);

    @NonNls
    private static final String SCHEMA = "schema";

    public static List<QName> getPrimitiveDatatypes() {
        // Returns a fresh list on every call, so callers may sort or edit it without touching the
        // shared set.
        return new ArrayList<>(xsdPrimitiveTypes);
    }

    /**
     * Returns the <code>XmlSchemaType</code> for the specified
     * <code>QName</code>. Note that <code>typeName</code> may be
     * <code>null</code> in cases of anonymous types.
     * 
     * @param xmlSchemaList
     *            the list of existing schemas to check.
     * @param typeName
     *            the qualified name for the complex or simple type.
     * @return the matching <code>XmlSchemaType</code> for the specified
     *         <code>typeName</code>.
     */
    public static XmlSchemaType getSchemaType(List<XmlSchema> xmlSchemaList, QName typeName) {
        // Schemas are searched in list order and the first schema that defines the name wins. The
        // result is null when no schema defines it.
        if (typeName == null || xmlSchemaList == null)
            return null;
        XmlSchemaType xmlSchemaType = null;
        for (XmlSchema xmlSchema : xmlSchemaList) {
            xmlSchemaType = xmlSchema.getTypeByName(typeName);
            if (xmlSchemaType != null)
                break;
        }
        return xmlSchemaType;
    }

    public static XmlSchemaType getSchemaType(List<XmlSchema> xmlSchemaList, XmlSchemaElement xmlSchemaElement) {
        if (xmlSchemaElement == null || xmlSchemaList == null)
            return null;
        // first, resolve any reference elements
        XmlSchemaElement referencedElement = getReferencedElement(xmlSchemaList, xmlSchemaElement);
        // A reference that can't be resolved leaves the referring element in place, so its own
        // type or type name is used instead.
        if (referencedElement != null)
            xmlSchemaElement = referencedElement;
        // is there a schema type directly on the element?
        XmlSchemaType xmlSchemaType = xmlSchemaElement.getSchemaType();
        // An inline (anonymous) type takes precedence over a type name.
        if (xmlSchemaType == null) {
            // is there a schema type name on the element?
            if (xmlSchemaElement.getSchemaTypeName() != null) {
                xmlSchemaType = getSchemaType(xmlSchemaList, xmlSchemaElement.getSchemaTypeName());
            }
            else {
                // no type given, so just return "anyType"
                xmlSchemaType = getSchemaType(xmlSchemaList, Constants.XSD_ANYTYPE);
            }
        }
        return xmlSchemaType;
    }

    public static XmlSchemaType getSchemaType(List<XmlSchema> xmlSchemaList, XmlSchemaAttribute xmlSchemaAttribute) {
        if (xmlSchemaAttribute == null || xmlSchemaList == null)
            return null;
        // first, resolve any reference attributes
        XmlSchemaAttribute referencedAttribute = getReferencedAttribute(xmlSchemaList, xmlSchemaAttribute);
        if (referencedAttribute != null)
            xmlSchemaAttribute = referencedAttribute;
        // is there a schema type directly on the attribute?
        XmlSchemaType xmlSchemaType = xmlSchemaAttribute.getSchemaType();
        if (xmlSchemaType == null) {
            // is there a schema type name on the attribute?
            if (xmlSchemaAttribute.getSchemaTypeName() != null) {
                // Attributes follow the same order as elements: resolve the reference, then the
                // inline type, then the type name, then anyType.
                xmlSchemaType = getSchemaType(xmlSchemaList, xmlSchemaAttribute.getSchemaTypeName());
            }
            else {
                // no type given, so just return "anyType"
                xmlSchemaType = getSchemaType(xmlSchemaList, Constants.XSD_ANYTYPE);
            }
        }
        return xmlSchemaType;
    }

    /**
     * Returns the XSD Schema Type name for the specified type. Note that the
     * Xml Schema Type can sometimes be anonymous, in which case the value of
     * <code>XSD_ANONYMOUS_TYPE_NAME</code> is returned.
     * 
     * @param xmlSchemaType
     *            the Xml schema type.
     * @return the name of the specified Xml schema type.
     */
    public static String getSchemaTypeName(XmlSchemaType xmlSchemaType) {
        if (xmlSchemaType == null)
            return null;
        String typeName = xmlSchemaType.getName();
        // Anonymous types have no name, so the localized placeholder is returned in its place.
        // Callers can't tell it apart from a type with that literal name.
        if (typeName == null)
            typeName = XSD_ANONYMOUS_TYPE_NAME;
        return typeName;
    }

    /**
     * Returns all the schema types found in the specified list of XML schemas.
     * 
     * @param xmlSchemaList
     *            the list of xml schemas to search.
     * @param includeStandardSchemas
     *            true if standard schema should be included in the search
     *            result; false, otherwise.
     * @return the list of schema types found in the supplied xml schemas.
     */
    public static List<XmlSchemaType> getSchemaTypes(List<XmlSchema> xmlSchemaList, boolean includeStandardSchemas) {
        if (xmlSchemaList == null)
            return null;
        List<XmlSchemaType> typeList = new ArrayList<>();
        for (XmlSchema xmlSchema : xmlSchemaList) {
            // A schema is skipped only when its meta info holds Boolean.TRUE under
            // "itkoStandardSchema". A missing map, a missing key or FALSE all keep the schema.
            if (!includeStandardSchemas) {
                // there may be cases where we don't want all of the standard
                // schema types as results, so if specified, skip any standard
                // schema sources for the search
                Map metaInfoMap = xmlSchema.getMetaInfoMap();
                if (metaInfoMap != null) {
                    // The cast assumes the flag is stored as a Boolean. Any other value type fails
                    // here with a ClassCastException.
                    Boolean standardSchema = (Boolean) metaInfoMap.get("itkoStandardSchema");
                    if (standardSchema != null && standardSchema.booleanValue()) {
                        continue;
                    }
                }
            }
            XmlSchemaObjectTable objectTable = xmlSchema.getSchemaTypes();
            for (Iterator iterator = objectTable.getValues(); iterator.hasNext();) {
                typeList.add((XmlSchemaType) iterator.next());
            }
        }
        return typeList;
    }

    /**
     * Returns all of the <code>XmlSchemaType</code>s that are derived from the
     * specified <code>XmlSchemaType</code>. Note that this method traverses
     * the entire list of <code>XmlSchema</code>. This method
     * can be expensive if there are many of <code>XmlSchemaType</code>s to
     * be compared.
     * 
     * @param xmlSchemaList
     *            the list of all schemas to search.
     * @param baseXmlSchemaType
     *            the type from which all results must derive.
     * @return the list of types that derive from the specified base type.
     */
    public static List<XmlSchemaType> getDerivedSchemaTypes(List<XmlSchema> xmlSchemaList,
            XmlSchemaType baseXmlSchemaType) {
        if (xmlSchemaList == null || baseXmlSchemaType == null)
            return null;
        List<XmlSchemaType> derivedTypeList = new ArrayList<>();
        // Standard schemas are always searched here, whatever callers elsewhere choose, so derived
        // types inside them are found too.
        List<XmlSchemaType> allTypes = getSchemaTypes(xmlSchemaList, true);
        for (XmlSchemaType xmlSchemaType : allTypes) {
            // Comparison is by identity. The base type is never listed as derived from itself.
            if (xmlSchemaType == baseXmlSchemaType)
                continue;
            // is this a derived type?
            if (isTypeDerivedFrom(xmlSchemaList, xmlSchemaType, baseXmlSchemaType)) {
                derivedTypeList.add(xmlSchemaType);
            }
        }
        return derivedTypeList;
    }

    /**
     * Returns true if the specified derived <code>XmlSchemaType</code> is
     * derived from the specified base <code>XmlSchemaType</code>.
     * 
     * @param xmlSchemaList
     *            the list of all schemas to search.
     * @param derivedXmlSchemaType
     *            the potential derived type.
     * @param baseSchemaType
     *            the type from which the derived type might derive.
     * @return false if the derived type does not derive from the specified base
     *         type.
     */
    public static boolean isTypeDerivedFrom(List<XmlSchema> xmlSchemaList,
            XmlSchemaType derivedXmlSchemaType,
            XmlSchemaType baseSchemaType) {
        if (xmlSchemaList == null || derivedXmlSchemaType == null || baseSchemaType == null)
            return false;
        // Only one derivation step is resolved per call. The method then recurses on the resolved
        // base, walking up the chain one level at a time.
        XmlSchemaType tempBaseSchemaType = null;
        if (derivedXmlSchemaType instanceof XmlSchemaComplexType) {
            // complex type
            XmlSchemaComplexType xmlSchemaComplexType = (XmlSchemaComplexType) derivedXmlSchemaType;
            XmlSchemaContentModel xmlSchemaContentModel = xmlSchemaComplexType.getContentModel();
            if (xmlSchemaContentModel != null) {
                // Complex types without a content model have no base, so they are never reported
                // as derived.
                XmlSchemaContent xmlSchemaContent = xmlSchemaContentModel.getContent();
                if (xmlSchemaContent instanceof XmlSchemaComplexContentExtension) {
                    XmlSchemaComplexContentExtension xmlSchemaComplexContentExtension = (XmlSchemaComplexContentExtension) xmlSchemaContent;
                    QName baseTypeName = xmlSchemaComplexContentExtension.getBaseTypeName();
                    tempBaseSchemaType = getSchemaType(xmlSchemaList, baseTypeName);
                }
                else if (xmlSchemaContent instanceof XmlSchemaComplexContentRestriction) {
                    XmlSchemaComplexContentRestriction xmlSchemaComplexContentRestriction = (XmlSchemaComplexContentRestriction) xmlSchemaContent;
                    QName baseTypeName = xmlSchemaComplexContentRestriction.getBaseTypeName();
                    tempBaseSchemaType = getSchemaType(xmlSchemaList, baseTypeName);
                }
                else if (xmlSchemaContent instanceof XmlSchemaSimpleContentExtension) {
                    XmlSchemaSimpleContentExtension xmlSchemaSimpleContentExtension = (XmlSchemaSimpleContentExtension) xmlSchemaContent;
                    QName baseTypeName = xmlSchemaSimpleContentExtension.getBaseTypeName();
                    tempBaseSchemaType = getSchemaType(xmlSchemaList, baseTypeName);
                }
                else if (xmlSchemaContent instanceof XmlSchemaSimpleContentRestriction) {
                    XmlSchemaSimpleContentRestriction xmlSchemaSimpleContentRestriction = (XmlSchemaSimpleContentRestriction) xmlSchemaContent;
                    QName baseTypeName = xmlSchemaSimpleContentRestriction.getBaseTypeName();
                    tempBaseSchemaType = getSchemaType(xmlSchemaList, baseTypeName);
                }
            }
        }
        else if (derivedXmlSchemaType instanceof XmlSchemaSimpleType) {
            // simple type
            XmlSchemaSimpleType xmlSchemaSimpleType = (XmlSchemaSimpleType) derivedXmlSchemaType;
            XmlSchemaSimpleTypeContent xmlSchemaSimpleTypeContent = xmlSchemaSimpleType.getContent();
            if (xmlSchemaSimpleTypeContent instanceof XmlSchemaSimpleTypeRestriction) {
                XmlSchemaSimpleTypeRestriction xmlSchemaSimpleTypeRestriction = (XmlSchemaSimpleTypeRestriction) xmlSchemaSimpleTypeContent;
                QName baseTypeName = xmlSchemaSimpleTypeRestriction.getBaseTypeName();
                // since all simple types derive from anySimpleType, don't
                // check
                if (!Constants.XSD_ANYSIMPLETYPE.equals(baseTypeName)) {
                    tempBaseSchemaType = getSchemaType(xmlSchemaList, baseTypeName);
                }
            }
        }
        // A base name that resolves in none of the schemas ends the walk with false.
        if (tempBaseSchemaType != null) {
            // Identity, not name equality: the base must be the very instance returned by
            // getSchemaType for the same list.
            if (tempBaseSchemaType == baseSchemaType) {
                return true;
            }
            // check the parent's parents
            return isTypeDerivedFrom(xmlSchemaList, tempBaseSchemaType, baseSchemaType);
        }
        return false;
    }

    /**
     * Returns the <code>XmlSchemaElement</code> for the specified
     * <code>QName</code>.
     * 
     * @param xmlSchemaList
     *            the list of existing schemas to check.
     * @param elementName
     *            the qualified name for the element.
     * @return the matching <code>XmlSchemaElement</code> for the specified
     *         <code>elementName</code>.
     */
    public static XmlSchemaElement getSchemaElement(List<XmlSchema> xmlSchemaList, QName elementName) {
        if (elementName == null || xmlSchemaList == null)
            return null;
        // First schema in list order wins. The result is null when no schema defines the name.
        XmlSchemaElement xmlSchemaElement = null;
        for (XmlSchema xmlSchema : xmlSchemaList) {
            xmlSchemaElement = xmlSchema.getElementByName(elementName);
            if (xmlSchemaElement != null)
                break;
        }
        return xmlSchemaElement;
    }

    /**
     * Returns the <code>XmlSchemaAttribute</code> for the specified
     * <code>QName</code>.
     * 
     * @param xmlSchemaList
     *            the list of existing schemas to check.
     * @param attributeName
     *            the qualified name for the attribute.
     * @return the matching <code>XmlSchemaAttribute</code> for the specified
     *         <code>attributeName</code>.
     */
    public static XmlSchemaAttribute getSchemaAttribute(List<XmlSchema> xmlSchemaList, QName attributeName) {
        if (attributeName == null || xmlSchemaList == null)
            return null;
        // Same rule as for elements: first schema in list order wins.
        XmlSchemaAttribute xmlSchemaAttribute = null;
        for (XmlSchema xmlSchema : xmlSchemaList) {
            xmlSchemaAttribute = xmlSchema.getAttributeByName(attributeName);
            if (xmlSchemaAttribute != null)
                break;
        }
        return xmlSchemaAttribute;
    }

    /**
     * Returns the <code>XmlSchemaElement</code> referenced by the specified
     * <code>XmlSchemaElement</code>.
     * 
     * @param xmlSchemaList
     *            the list of all the XML schemas used when performing the
     *            lookup.
     * @param xmlSchemaElement
     *            the referring XML schema element.
     * @return the <code>XmlSchemaElement</code> referred to by the specified
     *         <code>XmlSchemaElement</code>.
     */
    public static XmlSchemaElement getReferencedElement(List<XmlSchema> xmlSchemaList,
            XmlSchemaElement xmlSchemaElement) {
        // Returns null both when the element is not a reference and when the referenced element
        // isn't found. Callers can't tell the two apart.
        if (xmlSchemaElement == null || xmlSchemaElement.getRefName() == null || xmlSchemaList == null)
            return null;
        return getSchemaElement(xmlSchemaList, xmlSchemaElement.getRefName());
    }

    /**
     * Returns the <code>XmlSchemaAttribute</code> referenced by the specified
     * <code>XmlSchemaAttribute</code>.
     * 
     * @param xmlSchemaList
     *            the list of all the XML schemas used when performing the
     *            lookup.
     * @param xmlSchemaAttribute
     *            the referring XML schema attribute.
     * @return the <code>XmlSchemaAttribute</code> referred to by the specified
     *         <code>XmlSchemaAttribute</code>.
     */
    public static XmlSchemaAttribute getReferencedAttribute(List<XmlSchema> xmlSchemaList,
            XmlSchemaAttribute xmlSchemaAttribute) {
        // As for elements: null for a non-reference and for an unresolved reference alike.
        if (xmlSchemaAttribute == null || xmlSchemaAttribute.getRefName() == null || xmlSchemaList == null)
            return null;
        return getSchemaAttribute(xmlSchemaList, xmlSchemaAttribute.getRefName());
    }

    public static QName getQName(XmlSchemaElement xmlSchemaElement) {
        if (xmlSchemaElement == null) {
            return null;
        }
        // A referring element carries no name of its own, so the referenced name stands for it.
        if (xmlSchemaElement.getRefName() != null) {
            return xmlSchemaElement.getRefName();
        }
        return xmlSchemaElement.getQName();
    }

    public static QName getQName(XmlSchemaAttribute xmlSchemaAttribute) {
        if (xmlSchemaAttribute == null) {
            return null;
        }
        // The referenced name stands for a referring attribute, the same way as for elements.
        if (xmlSchemaAttribute.getRefName() != null) {
            return xmlSchemaAttribute.getRefName();
        }
        return xmlSchemaAttribute.getQName();
    }

    /**
     * All top-level elements of all schemas, standard ones included.
     */
    public static List<XmlSchemaElement> getAvailableChildElements(List<XmlSchema> xmlSchemaList) {
        return getAvailableChildElements(xmlSchemaList, true);
    }

    /**
     * Returns the top-level child elements defined in the specified list of
     * XML schemas.
     * 
     * @param xmlSchemaList
     *            the list of XML schemas.
     * @param includeStandardSchemas
     *            whether to include standard schemas in the search.
     * @return the top-level child elements defined in the specified list of XML
     *         schemas.
     */
    public static List<XmlSchemaElement> getAvailableChildElements(List<XmlSchema> xmlSchemaList,
            boolean includeStandardSchemas) {
        // Unlike getSchemaTypes, a null schema list yields an empty list here, not null.
        List<XmlSchemaElement> elementList = new ArrayList<>();
        if (xmlSchemaList == null)
            return elementList;
        for (XmlSchema xmlSchema : xmlSchemaList) {
            if (!includeStandardSchemas) {
                // there may be cases where we don't want all of the standard
                // schema types as results, so if specified, skip any standard
                // schema sources for the search
                Map metaInfoMap = xmlSchema.getMetaInfoMap();
                if (metaInfoMap != null) {
                    Boolean standardSchema = (Boolean) metaInfoMap.get("itkoStandardSchema");
                    if (standardSchema != null && standardSchema.booleanValue()) {
                        continue;
                    }
                }
            }
            // Only global element declarations are collected; local elements nested in types are
            // not.
            XmlSchemaObjectTable objectTable = xmlSchema.getElements();
            for (Iterator iterator = objectTable.getValues(); iterator.hasNext();) {
                elementList.add((XmlSchemaElement) iterator.next());
            }
        }
        return elementList;
    }

    public static List<XmlSchemaElement> getAvailableChildElements(List<XmlSchema> xmlSchemaList,
            XmlSchemaElement parentElement) {
        // Wildcards are not expanded by default and standard schemas are included.
        return getAvailableChildElements(xmlSchemaList, parentElement, false, true);
    }

    public static List<XmlSchemaElement> getAvailableChildElements(List<XmlSchema> xmlSchemaList,
            XmlSchemaElement parentElement,
            boolean expandAnyType) {
        return getAvailableChildElements(xmlSchemaList, parentElement, expandAnyType, true);
    }

    public static List<XmlSchemaElement> getAvailableChildElements(List<XmlSchema> xmlSchemaList,
            XmlSchemaElement parentElement,
            boolean expandAnyType,
            boolean includeStandardSchemas) {
        // A null parent element leaves parentType null, which widens the result to every top-level
        // element.
        XmlSchemaType parentType = null;
        if (parentElement != null) {
            // For a reference, only the inline type of the referenced element is read. A type
            // given by name on the referenced element leaves parentType null and so widens the
            // result to every top-level element.
            if (parentElement.getRefName() != null) {
                XmlSchemaElement referencedElement = getReferencedElement(xmlSchemaList, parentElement);
                if (referencedElement != null)
                    parentType = referencedElement.getSchemaType();
            }
            else {
                if (parentElement.getSchemaType() != null) {
                    parentType = parentElement.getSchemaType();
                }
                else {
                    parentType = getSchemaType(xmlSchemaList, parentElement.getSchemaTypeName());
                }
            }
        }
        return getAvailableChildElements(xmlSchemaList, parentType, expandAnyType, includeStandardSchemas);
    }

    public static List<XmlSchemaElement> getAvailableChildElements(List<XmlSchema> xmlSchemaList,
            XmlSchemaType parentType,
            boolean expandAnyType) {
        return getAvailableChildElements(xmlSchemaList, parentType, expandAnyType, true);
    }

    public static List<XmlSchemaElement> getAvailableChildElements(List<XmlSchema> xmlSchemaList,
            XmlSchemaType parentType,
            boolean expandAnyType,
            boolean includeStandardSchemas) {
        // With no parent type, every top-level element is offered.
        if (parentType == null) {
            return getAvailableChildElements(xmlSchemaList, includeStandardSchemas);
        }
        List<XmlSchemaElement> elementList = new ArrayList<>();
        if (parentType instanceof XmlSchemaComplexType) {
            XmlSchemaComplexType xmlSchemaComplexType = (XmlSchemaComplexType) parentType;
            XmlSchemaContentModel xmlSchemaContentModel = xmlSchemaComplexType.getContentModel();
            if (xmlSchemaContentModel != null) {
                XmlSchemaContent xmlSchemaContent = xmlSchemaContentModel.getContent();
                if (xmlSchemaContent instanceof XmlSchemaComplexContentExtension) {
                    XmlSchemaComplexContentExtension xmlSchemaComplexContentExtension =
                            (XmlSchemaComplexContentExtension) xmlSchemaContent;
                    QName baseTypeName = xmlSchemaComplexContentExtension.getBaseTypeName();
                    XmlSchemaType baseType = getSchemaType(xmlSchemaList, baseTypeName);
                    // Base-type children come first, then the extension's own particle, matching
                    // the order the content appears in an instance. If the base name resolves to
                    // nothing, baseType is null and this call yields every top-level element.
                    elementList.addAll(getAvailableChildElements(xmlSchemaList,
                            baseType,
                            expandAnyType,
                            includeStandardSchemas));
                    elementList.addAll(getAvailableChildElements(xmlSchemaList,
                            xmlSchemaComplexContentExtension.getParticle(),
                            expandAnyType,
                            includeStandardSchemas));
                }
                else if (xmlSchemaContent instanceof XmlSchemaComplexContentRestriction) {
                    XmlSchemaComplexContentRestriction xmlSchemaComplexContentRestriction =
                            (XmlSchemaComplexContentRestriction) xmlSchemaContent;
                    XmlSchemaParticle xmlSchemaParticle = xmlSchemaComplexContentRestriction.getParticle();
                    // A restriction restates the full content model, so only its own particle is
                    // used and the base's children are not merged in.
                    elementList.addAll(getAvailableChildElements(xmlSchemaList,
                            xmlSchemaParticle,
                            expandAnyType,
                            includeStandardSchemas));
                }
            }
            else { // no content model, use the type's own particle
                // A complex type declared without complexContent or simpleContent keeps its
                // particle on the type itself.
                XmlSchemaParticle xmlSchemaParticle = xmlSchemaComplexType.getParticle();
                elementList.addAll(getAvailableChildElements(xmlSchemaList,
                        xmlSchemaParticle,
                        expandAnyType,
                        includeStandardSchemas));
            }
        }
        // Simple types and simple-content complex types have no child elements, so they yield an
        // empty list.
        return elementList;
    }

    private static List<XmlSchemaElement> getAvailableChildElements(List<XmlSchema> xmlSchemaList,
            XmlSchemaObject xmlSchemaObject,
            boolean expandAnyType,
            boolean includeStandardSchemas) {
        List<XmlSchemaElement> elementList = new ArrayList<>();
        // Nested groups, group references and wildcards inside a sequence fall through to the
        // recursive call. A wildcard therefore expands only when expandAnyType is true.
        if (xmlSchemaObject instanceof XmlSchemaSequence) {
            XmlSchemaSequence xmlSchemaSequence = (XmlSchemaSequence) xmlSchemaObject;
            XmlSchemaObjectCollection sequenceCollection = xmlSchemaSequence.getItems();
            for (int i = 0; i < sequenceCollection.getCount(); i++) {
                XmlSchemaObject sequenceObject = sequenceCollection.getItem(i);
                if (sequenceObject instanceof XmlSchemaElement) {
                    elementList.add((XmlSchemaElement) sequenceObject);
                }
                else {
                    elementList.addAll(getAvailableChildElements(xmlSchemaList,
                            sequenceObject,
                            expandAnyType,
                            includeStandardSchemas));
                }
            }
        }
        else if (xmlSchemaObject instanceof XmlSchemaChoice) {
            // elements from all branches of the choice are offered
            XmlSchemaChoice xmlSchemaChoice = (XmlSchemaChoice) xmlSchemaObject;
            XmlSchemaObjectCollection choiceCollection = xmlSchemaChoice.getItems();
            for (int i = 0; i < choiceCollection.getCount(); i++) {
                XmlSchemaObject choiceElement = choiceCollection.getItem(i);
                if (choiceElement instanceof XmlSchemaElement) {
                    elementList.add((XmlSchemaElement) choiceElement);
                }
                else if (choiceElement instanceof XmlSchemaAny) {
                    // a wildcard inside a choice contributes no elements
                    XmlSchemaAny any = (XmlSchemaAny) choiceElement;
                }
                else { // by default everything else is just an XmlSchemaObject
                    elementList.addAll(getAvailableChildElements(xmlSchemaList,
                            choiceElement,
                            expandAnyType,
                            includeStandardSchemas));
                }

            }
        }
        else if (xmlSchemaObject instanceof XmlSchemaAll) {
            XmlSchemaAll xmlSchemaAll = (XmlSchemaAll) xmlSchemaObject;
            XmlSchemaObjectCollection allCollection = xmlSchemaAll.getItems();
            for (int i = 0; i < allCollection.getCount(); i++) {
                XmlSchemaObject allObject = allCollection.getItem(i);
                if (allObject instanceof XmlSchemaElement) {
                    elementList.add((XmlSchemaElement) allObject);
                }
                else if (allObject instanceof XmlSchemaAny) {
                    // a wildcard inside an all group contributes no elements
                    XmlSchemaAny any = (XmlSchemaAny) allObject;
                }
                else {
                    elementList.addAll(getAvailableChildElements(xmlSchemaList,
                            allObject,
                            expandAnyType,
                            includeStandardSchemas));
                }
            }
        }
        else if (xmlSchemaObject instanceof XmlSchemaGroupRef) {
            XmlSchemaGroupRef xmlSchemaGroupRef = (XmlSchemaGroupRef) xmlSchemaObject;
            XmlSchemaGroup xmlSchemaGroup = null;
            // The first schema that defines the group wins. A null schema list is not checked on
            // this path.
            for (XmlSchema xmlSchema : xmlSchemaList) {
                xmlSchemaGroup = (XmlSchemaGroup) xmlSchema.getGroups().getItem(xmlSchemaGroupRef.getRefName());
                if (xmlSchemaGroup != null)
                    break;
            }
            // An unresolved group is logged and contributes nothing, so the search carries on with
            // the remaining items.
            if (xmlSchemaGroup == null) {
                logger.warn("Couldn't find referenced group by name: " + xmlSchemaGroupRef.getRefName());
            }
            else {
                // Recurses on the group's own particle, so nested groups are flattened in place.
                return getAvailableChildElements(xmlSchemaList,
                        xmlSchemaGroup.getParticle(),
                        expandAnyType,
                        includeStandardSchemas);
            }
        }
        else if (xmlSchemaObject instanceof XmlSchemaAny) {
            // TODO: handle namespace attribute of xs:any, e.g.
            // ##any|##other|list of anyURI|list of (##targetNamespace|
            // ##local)
            if (expandAnyType) {
                // The whole top-level element set replaces this list rather than being added to
                // it, since the list is still empty at this point.
                return getAvailableChildElements(xmlSchemaList, includeStandardSchemas);
            }

        }
        return elementList;
    }

    public static List<XmlSchemaAttribute> getAvailableAttributes(List<XmlSchema> xmlSchemaList,
            boolean includeStandardSchemas) {
        // A null schema list yields an empty list.
        List<XmlSchemaAttribute> xmlSchemaAttributeList = new ArrayList<>();
        if (xmlSchemaList == null)
            return xmlSchemaAttributeList;
        for (XmlSchema xmlSchema : xmlSchemaList) {
            if (!includeStandardSchemas) {
                // there may be cases where we don't want all of the standard
                // schema types as results, so if specified, skip any standard
                // schema sources for the search
                Map metaInfoMap = xmlSchema.getMetaInfoMap();
                if (metaInfoMap != null) {
                    Boolean standardSchema = (Boolean) metaInfoMap.get("itkoStandardSchema");
                    if (standardSchema != null && standardSchema.booleanValue()) {
                        continue;
                    }
                }
            }
            // Only global attribute declarations are collected.
            XmlSchemaObjectTable objectTable = xmlSchema.getAttributes();
            for (Iterator iterator = objectTable.getValues(); iterator.hasNext();) {
                xmlSchemaAttributeList.add((XmlSchemaAttribute) iterator.next());
            }
        }
        return xmlSchemaAttributeList;
    }

    public static List<XmlSchemaAttribute> getAvailableAttributes(List<XmlSchema> xmlSchemaList,
            XmlSchemaElement parentElement) {
        // Standard schemas are included by default.
        return getAvailableAttributes(xmlSchemaList, parentElement, true);
    }

    public static List<XmlSchemaAttribute> getAvailableAttributes(List<XmlSchema> xmlSchemaList,
            XmlSchemaElement parentElement,
            boolean includeStandardSchemas) {
        XmlSchemaType parentType = null;
        if (parentElement != null) {
            if (parentElement.getRefName() != null) {
                XmlSchemaElement referencedElement = getReferencedElement(xmlSchemaList, parentElement);
                // As for child elements, only the referenced element's inline type is read.
                if (referencedElement != null)
                    parentType = referencedElement.getSchemaType();
            }
            else {
                if (parentElement.getSchemaType() != null) {
                    parentType = parentElement.getSchemaType();
                }
                else {
                    parentType = getSchemaType(xmlSchemaList, parentElement.getSchemaTypeName());
                }
            }
        }
        return getAvailableAttributes(xmlSchemaList, parentType, includeStandardSchemas);
    }

    public static List<XmlSchemaAttribute> getAvailableAttributes(List<XmlSchema> xmlSchemaList,
            XmlSchemaType parentType) {
        return getAvailableAttributes(xmlSchemaList, parentType, true);
    }

    public static List<XmlSchemaAttribute> getAvailableAttributes(List<XmlSchema> xmlSchemaList,
            XmlSchemaType parentType,
            boolean includeStandardSchemas) {
        // Prohibited attributes are removed only once, after the full set is gathered. An
        // attribute a restriction marks prohibited therefore replaces the base's copy first and
        // then drops out entirely.
        List<XmlSchemaAttribute> attributeList = getAvailableAttributesAux(xmlSchemaList,
                parentType,
                includeStandardSchemas);
        // remove any attributes with "prohibited" use
        removeProhibitedAttributes(attributeList);
        return attributeList;
    }

    private static List<XmlSchemaAttribute> getAvailableAttributesAux(List<XmlSchema> xmlSchemaList,
            XmlSchemaType parentType,
            boolean includeStandardSchemas) {
        // With no parent type, every top-level attribute is offered.
        if (parentType == null) {
            return getAvailableAttributes(xmlSchemaList, includeStandardSchemas);
        }
        List<XmlSchemaAttribute> attributeList = new ArrayList<>();
        if (parentType instanceof XmlSchemaComplexType) {
            XmlSchemaComplexType xmlSchemaComplexType = (XmlSchemaComplexType) parentType;
            XmlSchemaContentModel xmlSchemaContentModel = xmlSchemaComplexType.getContentModel();
            if (xmlSchemaContentModel != null) {
                XmlSchemaContent xmlSchemaContent = xmlSchemaContentModel.getContent();
                if (xmlSchemaContent instanceof XmlSchemaComplexContentExtension) {
                    XmlSchemaComplexContentExtension xmlSchemaComplexContentExtension =
                            (XmlSchemaComplexContentExtension) xmlSchemaContent;
                    QName baseTypeName = xmlSchemaComplexContentExtension.getBaseTypeName();
                    XmlSchemaType baseType = getSchemaType(xmlSchemaList, baseTypeName);
                    // Unlike the child-element walk, an unresolvable base adds nothing here
                    // instead of widening to every attribute.
                    if (baseType != null) {
                        // Base attributes come first, then those the extension adds.
                        attributeList.addAll(getAvailableAttributes(xmlSchemaList, baseType, includeStandardSchemas));
                    }
                    XmlSchemaObjectCollection xmlSchemaObjectCollection =
                            xmlSchemaComplexContentExtension.getAttributes();
                    attributeList.addAll(getAvailableAttributes(xmlSchemaList,
                            xmlSchemaObjectCollection,
                            includeStandardSchemas));
                }
                else if (xmlSchemaContent instanceof XmlSchemaComplexContentRestriction) {
                    XmlSchemaComplexContentRestriction xmlSchemaComplexContentRestriction =
                            (XmlSchemaComplexContentRestriction) xmlSchemaContent;
                    QName baseTypeName = xmlSchemaComplexContentRestriction.getBaseTypeName();
                    XmlSchemaType baseType = getSchemaType(xmlSchemaList, baseTypeName);
                    // For a restriction, the base attributes are gathered separately so that
                    // restated ones can be replaced by QName.
                    List<XmlSchemaAttribute> baseAttributeList = new ArrayList<>();
                    if (baseType != null) {
                        baseAttributeList.addAll(getAvailableAttributes(xmlSchemaList,
                                baseType,
                                includeStandardSchemas));
                    }
                    List<XmlSchemaAttribute> restrictedAttributeList = new ArrayList<>();
                    XmlSchemaObjectCollection xmlSchemaObjectCollection =
                            xmlSchemaComplexContentRestriction.getAttributes();
                    restrictedAttributeList.addAll(getAvailableAttributes(xmlSchemaList,
                            xmlSchemaObjectCollection,
                            includeStandardSchemas));
                    // Example: base attributes [a, b, c] restricted by [b'] give [a, c, b'].
                    attributeList.addAll(updateRestrictedAttributes(baseAttributeList, restrictedAttributeList));
                }
                else if (xmlSchemaContent instanceof XmlSchemaSimpleContentExtension) {
                    XmlSchemaSimpleContentExtension xmlSchemaSimpleContentExtension =
                            (XmlSchemaSimpleContentExtension) xmlSchemaContent;
                    QName baseTypeName = xmlSchemaSimpleContentExtension.getBaseTypeName();
                    XmlSchemaType baseType = getSchemaType(xmlSchemaList, baseTypeName);
                    if (baseType != null) {
                        attributeList.addAll(getAvailableAttributes(xmlSchemaList, baseType, includeStandardSchemas));
                    }
                    XmlSchemaObjectCollection xmlSchemaObjectCollection =
                            xmlSchemaSimpleContentExtension.getAttributes();
                    attributeList.addAll(getAvailableAttributes(xmlSchemaList,
                            xmlSchemaObjectCollection,
                            includeStandardSchemas));
                }
                else if (xmlSchemaContent instanceof XmlSchemaSimpleContentRestriction) {
                    XmlSchemaSimpleContentRestriction xmlSchemaSimpleContentRestriction =
                            (XmlSchemaSimpleContentRestriction) xmlSchemaContent;
                    QName baseTypeName = xmlSchemaSimpleContentRestriction.getBaseTypeName();
                    XmlSchemaType baseType = getSchemaType(xmlSchemaList, baseTypeName);
                    List<XmlSchemaAttribute> baseAttributeList = new ArrayList<>();
                    if (baseType != null) {
                        baseAttributeList.addAll(getAvailableAttributes(xmlSchemaList,
                                baseType,
                                includeStandardSchemas));
                    }
                    List<XmlSchemaAttribute> restrictedAttributeList = new ArrayList<>();
                    XmlSchemaObjectCollection xmlSchemaObjectCollection =
                            xmlSchemaSimpleContentRestriction.getAttributes();
                    restrictedAttributeList.addAll(getAvailableAttributes(xmlSchemaList,
                            xmlSchemaObjectCollection,
                            includeStandardSchemas));
                    attributeList.addAll(updateRestrictedAttributes(baseAttributeList, restrictedAttributeList));
                }
            }
            else { // no content model, use the type's own attributes
                // A complex type without a content model keeps its attributes on the type itself.
                XmlSchemaObjectCollection xmlSchemaObjectCollection = xmlSchemaComplexType.getAttributes();
                attributeList
                        .addAll(getAvailableAttributes(xmlSchemaList, xmlSchemaObjectCollection, includeStandardSchemas));
            }
        }
        return attributeList;
    }

    private static List<XmlSchemaAttribute> getAvailableAttributes(List<XmlSchema> xmlSchemaList,
            XmlSchemaObjectCollection xmlSchemaObjectCollection,
            boolean includeStandardSchemas) {
        List<XmlSchemaAttribute> attributeList = new ArrayList<>();
        // Attribute groups are flattened in place. Wildcards add every top-level attribute; any
        // other kind of item is ignored.
        for (int i = 0; i < xmlSchemaObjectCollection.getCount(); i++) {
            XmlSchemaObject xmlSchemaObject = xmlSchemaObjectCollection.getItem(i);
            if (xmlSchemaObject instanceof XmlSchemaAttribute) {
                attributeList.add((XmlSchemaAttribute) xmlSchemaObject);
            }
            else if (xmlSchemaObject instanceof XmlSchemaAttributeGroupRef) {
                XmlSchemaAttributeGroupRef xmlSchemaAttributeGroupRef =
                        (XmlSchemaAttributeGroupRef) xmlSchemaObject;
                XmlSchemaAttributeGroup xmlSchemaAttributeGroup = null;
                // The first schema that defines the attribute group wins.
                for (XmlSchema xmlSchema : xmlSchemaList) {
                    xmlSchemaAttributeGroup =
                            (XmlSchemaAttributeGroup) xmlSchema.getAttributeGroups()
                                    .getItem(xmlSchemaAttributeGroupRef.getRefName());
                    if (xmlSchemaAttributeGroup != null)
                        break;
                }
                // An unresolved group is logged and contributes nothing.
                if (xmlSchemaAttributeGroup == null) {
                    logger.warn("Couldn't find referenced attribute group by name: "
                            + xmlSchemaAttributeGroupRef.getRefName());
                }
                else {
                    attributeList
                            .addAll(getAvailableAttributes(xmlSchemaList,
                                    xmlSchemaAttributeGroup.getAttributes(),
                                    includeStandardSchemas));
                }
            }
            else if (xmlSchemaObject instanceof XmlSchemaAnyAttribute) {
                // an attribute wildcard offers all known top-level attributes
                attributeList.addAll(getAvailableAttributes(xmlSchemaList,
                        includeStandardSchemas));
            }
        }
        return attributeList;
    }

    /**
     * If restricting a parent type, attributes that are redefined as part of
     * the restriction should show up as overridden attributes in lieu of the
     * same attributes in the supertype.
     * 
     * @param baseAttributeList
     * @param restrictedAttributeList
     */
    private static List<XmlSchemaAttribute> updateRestrictedAttributes(
            List<XmlSchemaAttribute> baseAttributeList,
            List<XmlSchemaAttribute> restrictedAttributeList) {
        // need to create a copy in order to be able to remove attributes and
        // add all when returning
        List<XmlSchemaAttribute> copyOfBaseAttributeList = new ArrayList<>(baseAttributeList);
        // Matching uses getQName, so an attribute declared by reference matches the attribute it
        // refers to.
        for (XmlSchemaAttribute restrictedAttribute : restrictedAttributeList) {
            QName restrictedAttributeQName = getQName(restrictedAttribute);
            // The loop walks backwards so that removing an entry doesn't shift the index of those
            // not yet visited. Every base entry with the same QName is removed, including
            // duplicates.
            for (int i = copyOfBaseAttributeList.size() - 1; i >= 0; i--) {
                XmlSchemaAttribute baseAttribute = copyOfBaseAttributeList.get(i);
                QName baseAttributeQName = getQName(baseAttribute);
                if (baseAttributeQName.equals(restrictedAttributeQName)) {
                    copyOfBaseAttributeList.remove(i);
                }
            }
        }
        List<XmlSchemaAttribute> updatedAttributeList =  new ArrayList<>(copyOfBaseAttributeList);
        // Restated attributes are appended after the surviving base ones, so base order is kept
        // and overrides come last.
        updatedAttributeList.addAll(restrictedAttributeList);
        return updatedAttributeList;
    }

    private static void removeProhibitedAttributes(List<XmlSchemaAttribute> attributeList) {
        // Walks backwards so that removal doesn't skip the next entry.
        for (int i = attributeList.size() - 1; i >= 0; i--) {
            XmlSchemaAttribute attribute = attributeList.get(i);
            // The use value is compared by its string form, "prohibited".
            if ("prohibited".equals(attribute.getUse().getValue())) {
                attributeList.remove(i);
            }
        }
    }

    public static XmlSchemaElement findSchemaElement(List<XmlSchema> xmlSchemaList, QName[] elementPath) {
        // Standard schemas are included by default.
        return findSchemaElement(xmlSchemaList, elementPath, true);
    }

    public static XmlSchemaElement findSchemaElement(List<XmlSchema> xmlSchemaList,
            QName[] elementPath,
            boolean includeStandardSchemas) {
        // An empty path never enters the loop and returns null.
        if (xmlSchemaList == null || elementPath == null)
            return null;
        XmlSchemaElement parentSchemaElement = null;
        // Example: for path {order, item}, order is looked up among the top-level elements and
        // item among the children of the order element found.
        for (int i = 0; i < elementPath.length; i++) {
            List<XmlSchemaElement> xmlSchemaElementList;
            if (i == 0) {
                // Only the first step honours includeStandardSchemas.
                xmlSchemaElementList = getAvailableChildElements(xmlSchemaList, includeStandardSchemas);
            }
            else {
                // Deeper steps always expand wildcards and always include standard schemas.
                xmlSchemaElementList = getAvailableChildElements(xmlSchemaList, parentSchemaElement, true);
            }
            parentSchemaElement = findSchemaElement(xmlSchemaList, xmlSchemaElementList, elementPath[i]);
            // The search stops at the first step with no match, so the result is null rather than
            // a partial match.
            if (parentSchemaElement == null) // can't find the element in the
                // parent
                break;
        }
        return parentSchemaElement;
    }

    /**
     * Returns the matching <code>XmlSchemaElement</code> in the list of
     * elements for the specified <code>QName</code>. An element matches by
     * its name, by its type name or through the element it references. If
     * not found, then <code>null</code> is returned.
     * 
     * @param xmlSchemaList
     *            the list of XML schemas to check for the specified
     *            <code>QName</code>.
     * @param xmlSchemaElementList
     *            the list of <code>XmlSchemaElement</code> to check for a
     *            match with the specified <code>QName</code>.
     * @param qName
     *            the name against which to check.
     * @return the matching <code>XmlSchemaElement</code> in the list of
     *         elements for the specified <code>QName</code>.
     */
    private static XmlSchemaElement findSchemaElement(List<XmlSchema> xmlSchemaList,
            List<XmlSchemaElement> xmlSchemaElementList,
            QName qName) {
        // The first match in list order wins, so the order of the child list decides between
        // elements that share a name.
        for (XmlSchemaElement xmlSchemaElement : xmlSchemaElementList) {
            if (xmlSchemaElement.getQName() != null && xmlSchemaElement.getQName().equals(qName))
                return xmlSchemaElement;
            // A match on the type name lets a path step name an element by its declared type.
            if (xmlSchemaElement.getSchemaTypeName() != null && xmlSchemaElement.getSchemaTypeName().equals(qName)) {
                return xmlSchemaElement;
            }
            if (xmlSchemaElement.getRefName() != null) {
                XmlSchemaElement referencedSchemaElement =
                        getSchemaElement(xmlSchemaList, xmlSchemaElement.getRefName());
                // The element that refers is returned, not the referenced one, so the caller keeps
                // this occurrence with its own occurs settings.
                if (referencedSchemaElement != null && referencedSchemaElement.getQName().equals(qName)) {
                    return xmlSchemaElement; // return calling element, not
                    // referenced element
                }
            }
        }
        return null;
    }

    public static XmlSchemaAttribute findSchemaAttribute(List<XmlSchema> xmlSchemaList,
            QName[] elementQNamePath,
            QName attributeQName) {
        // The path always uses the default of including standard schemas.
        XmlSchemaElement xmlSchemaElement = findSchemaElement(xmlSchemaList, elementQNamePath);
        if (xmlSchemaElement != null) {
            List<XmlSchemaAttribute> xmlSchemaAttributeList =
                    getAvailableAttributes(xmlSchemaList, xmlSchemaElement, true);
            for (XmlSchemaAttribute xmlSchemaAttribute : xmlSchemaAttributeList) {
                if (xmlSchemaAttribute.getQName() != null && xmlSchemaAttribute.getQName().equals(attributeQName))
                    return xmlSchemaAttribute;
                if (xmlSchemaAttribute.getRefName() != null) {
                    XmlSchemaAttribute referencedAttribute =
                            getSchemaAttribute(xmlSchemaList, xmlSchemaAttribute.getRefName());
                    // The referring attribute is returned, not the global one, so its local use
                    // setting is kept.
                    if (referencedAttribute != null && referencedAttribute.getQName().equals(attributeQName)) {
                        return xmlSchemaAttribute;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns a lexically valid starting value for the type, or null when the type has no default
     * here.
     */
    public static String createDefaultValueForSchemaType(QName simpleTypeQName) throws DatatypeConfigurationException {
        if (simpleTypeQName == null)
            return null;

        if (Constants.XSD_DOUBLE.equals(simpleTypeQName))
            return "0";
        if (Constants.XSD_FLOAT.equals(simpleTypeQName))
            return "0";
        if (Constants.XSD_DECIMAL.equals(simpleTypeQName))
            return "0";
        if (Constants.XSD_SHORT.equals(simpleTypeQName))
            return "0";
        if (Constants.XSD_INTEGER.equals(simpleTypeQName))
            return "0";
        if (Constants.XSD_INT.equals(simpleTypeQName))
            return "0";
        if (Constants.XSD_LONG.equals(simpleTypeQName))
            return "0";
        if (Constants.XSD_UNSIGNEDBYTE.equals(simpleTypeQName))
            return "0";
        if (Constants.XSD_UNSIGNEDINT.equals(simpleTypeQName))
            return "0";
        if (Constants.XSD_UNSIGNEDLONG.equals(simpleTypeQName))
            return "0";
        if (Constants.XSD_UNSIGNEDSHORT.equals(simpleTypeQName))
            return "0";
        // The value space of positiveInteger starts at 1, so 0 would be invalid.
        if (Constants.XSD_POSITIVEINTEGER.equals(simpleTypeQName))
            return "1";
        // The value space of negativeInteger ends at -1.
        if (Constants.XSD_NEGATIVEINTEGER.equals(simpleTypeQName))
            return "-1";
        if (Constants.XSD_DATETIME.equals(simpleTypeQName)) {
            // A new DatatypeFactory is created on every call. It throws
            // DatatypeConfigurationException if no implementation is available.
            DatatypeFactory datatypeFactory = DatatypeFactory.newInstance();
            return datatypeFactory.newXMLGregorianCalendar(new GregorianCalendar()).toXMLFormat();
        }
        if (Constants.XSD_DATE.equals(simpleTypeQName)) {
            DatatypeFactory datatypeFactory = DatatypeFactory.newInstance();
            // java.util.Calendar month starts at 0, so need to add 1
            Calendar calendar = new GregorianCalendar();
            // Example: Calendar.MONTH is 0 for January, which becomes month 1. The timezone is
            // left undefined, so the text is year-month-day with no offset, taken from the default
            // clock and zone.
            return datatypeFactory.newXMLGregorianCalendarDate(calendar.get(Calendar.YEAR), calendar
                    .get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),
                    DatatypeConstants.FIELD_UNDEFINED).toXMLFormat();
        }
        // TODO: take care of Time, GYearMonth, GYear,
        // GMonthDay, GMonth, GDay, Duration
        // no default value for the other primitive types
        return null;
    }

    /**
     * Return the primitive data type of this <code>XmlSchemaType</code>. A
     * null will be returned if the <code>XmlSchemaType</code> doesn't reduce
     * to a primitive. Examples include xs:complexType with xs:complexContent
     * and other complex types having child elements. Note that the primitive
     * datatype may differ from the provided <code>XmlSchemaType</code>.
     * 
     * @param xmlSchemaList
     *            the list of all schemas.
     * @param xmlSchemaType
     *            the XmlSchemaType for which the primitive type is to be
     *            retrieved.
     * @return the primitive type of this <code>XmlSchemaType</code> or
     *         <code>null</code> if none found.
     */
    public static XmlSchemaType getPrimitiveDatatype(List<XmlSchema> xmlSchemaList, XmlSchemaType xmlSchemaType) {
        if (xmlSchemaType == null)
            return null;
        // The check is by name, so an anonymous type never counts as primitive itself but may
        // still reduce to one through its base.
        if (isPrimitiveDatatype(xmlSchemaType.getQName())) {
            return xmlSchemaType;
        }
        if (xmlSchemaType instanceof XmlSchemaSimpleType) {
            XmlSchemaSimpleType xmlSchemaSimpleType = (XmlSchemaSimpleType) xmlSchemaType;
            XmlSchemaSimpleTypeContent xmlSchemaSimpleTypeContent = xmlSchemaSimpleType.getContent();
            // List and union simple types do not reduce and fall through to null.
            if (xmlSchemaSimpleTypeContent instanceof XmlSchemaSimpleTypeRestriction) {
                XmlSchemaSimpleTypeRestriction xmlSchemaSimpleTypeRestriction =
                        (XmlSchemaSimpleTypeRestriction) xmlSchemaSimpleTypeContent;
                XmlSchemaType baseType =
                        getSchemaType(xmlSchemaList, xmlSchemaSimpleTypeRestriction.getBaseTypeName());
                // A base name found in no schema gives null here, which ends the walk with null.
                return getPrimitiveDatatype(xmlSchemaList, baseType);
            }
        }
        if (xmlSchemaType instanceof XmlSchemaComplexType) {
            XmlSchemaComplexType xmlSchemaComplexType = (XmlSchemaComplexType) xmlSchemaType;
            XmlSchemaContentModel xmlSchemaContentModel = xmlSchemaComplexType.getContentModel();
            // Only simple content reduces to a primitive; complex content yields null.
            if (xmlSchemaContentModel instanceof XmlSchemaSimpleContent) {
                XmlSchemaSimpleContent xmlSchemaSimpleContent = (XmlSchemaSimpleContent) xmlSchemaContentModel;
                XmlSchemaContent xmlSchemaContent = xmlSchemaSimpleContent.getContent();
                if (xmlSchemaContent instanceof XmlSchemaSimpleContentExtension) {
                    XmlSchemaSimpleContentExtension xmlSchemaSimpleContentExtension =
                            (XmlSchemaSimpleContentExtension) xmlSchemaContent;
                    XmlSchemaType baseType =
                            getSchemaType(xmlSchemaList, xmlSchemaSimpleContentExtension.getBaseTypeName());
                    return getPrimitiveDatatype(xmlSchemaList, baseType);
                }
                else if (xmlSchemaContent instanceof XmlSchemaSimpleContentRestriction) {
                    XmlSchemaSimpleContentRestriction xmlSchemaSimpleContentRestriction =
                            (XmlSchemaSimpleContentRestriction) xmlSchemaContent;
                    XmlSchemaType baseType =
                            getSchemaType(xmlSchemaList, xmlSchemaSimpleContentRestriction.getBaseTypeName());
                    return getPrimitiveDatatype(xmlSchemaList, baseType);
                }
            }
        }
        return null;
    }

    /**
     * Returns true if the specified type is a primitive datatype.
     * 
     * @param qName
     *            the qualified name of the type.
     * @return true if the specified type is a primitive datatype; false,
     *         otherwise.
     */
    public static boolean isPrimitiveDatatype(QName qName) {
        // Membership is by QName equality against the fixed set above.
        return xsdPrimitiveTypes.contains(qName);
    }

    /**
     * Returns the schema that owns the specified type by reading the
     * non-public <code>schema</code> field of <code>XmlSchemaType</code>
     * through reflection.
     * 
     * @param xmlSchemaType
     * @return the owning schema, or <code>null</code> if it can't be read.
     */
    public static XmlSchema getSchema(XmlSchemaType xmlSchemaType) {
        try {
            // The owning schema is held in a non-public field named "schema", read through
            // reflection.
            Field field = XmlSchemaType.class.getDeclaredField(SCHEMA);
            field.setAccessible(true);
            return (XmlSchema) field.get(xmlSchemaType);
        }
        catch (Exception e) {
            // Any failure, including a missing field or access being refused, is printed and ends
            // in a null result.
            e.printStackTrace();
        }
        return null;
    }

    // Prevent instantiation of this utility class
    private SchemaUtils() {
    }

}
