package com.obvelor.lisa.vse.stateful.model.xml;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.resources.ResourceLoader;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.util.DocumentParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;

import org.xml.sax.Attributes;

/**
 * Attribute name XML token (2 alternate names)
 */
final class Attr extends Name
{
    /* date pattern used for date attribute values */
    private static final String DATE_FORMAT = ResourceLoader.undoPseudoL10N(ModuleVSE.resources.get(
            "autogen.vse.stateful.jpamodel.xml.ServiceImageContext.str.4", new String[0]));

    /* zero-length string as the value means 'true' */
    static final boolean asBoolean(String text)
    {
        // A present but empty attribute counts as true, while an absent attribute (null) is false.
        return text != null && (text.length() == 0 || "true".equalsIgnoreCase(text));
    }

    /* convert a string in the XML form to a long */
    static final long asLong(String text)
    {
        // A missing value gives 0, but non-numeric text throws NumberFormatException.
        return text == null ? 0 : Long.parseLong(text);
    }

    /* convert date in XML form to a Date object */
    static final Date asDate(String text)
    {
        if (text != null)
        {
            try
            {
                // A new formatter is built on each call because SimpleDateFormat is not
                // thread-safe. Non-lenient parsing rejects out-of-range fields instead of rolling
                // them over.
                SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
                sdf.setLenient(false);
                return sdf.parse(text);
            }
            catch (ParseException e)
            {
            }
        }
        // Both null input and unparseable text end up as null.
        return null;
    }

    /* convert an attribute value to string */
    static String toString(Object value)
    {
        String text = null;

        if (value != null)
        {
            // Boolean.FALSE maps to null, so false flags are left out of the output, not written
            // as "false".
            if (Boolean.FALSE.equals(value))
                text = null;
            else if (value instanceof Date)
            {
                SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
                sdf.setLenient(false);
                text = sdf.format((Date) value);
            }
            else if (value instanceof Enum)
                text = ((Enum<?>) value).name();
            else
                text = value.toString();
        }

        return text;
    }

    /**
     * Single attribute name format
     *
     * @param name the attribute name
     */
    Attr(@NonNls String name)
    {
        this(name, null);
    }

    /**
     * Dual attribute name format
     */
    Attr(@NonNls String theVerboseName, @NonNls String theCompactName,
            @NonNls String... theDeprecatedNames)
    {
        super(theVerboseName, theCompactName, theDeprecatedNames);
    }

    /* get the attribute's value; the verbose name is tried first */
    String getValue(Attributes attributes)
    {
        return getValue(attributes, null);
    }

    /**
     * Lookup order is verbose, then compact, then the deprecated names in declared order. Passing
     * a tag makes a missing attribute an error instead of a null.
     */
    String getValue(Attributes attributes, Tag tag)
    {
        // system default is verbose form
        String value = attributes.getValue(verboseName);
        if (value == null && compactName != null)
        {
            // try the compact form if verbose is missing
            value = attributes.getValue(compactName);
        }
        if (value == null && deprecatedNames != null)
        {
            // try the deprecated names if both other forms are missing
            for (String name : deprecatedNames)
            {
                value = attributes.getValue(name);
                if (value != null)
                    break;
            }
        }
        if (value == null && tag != null)
        {
            DocumentParser.Context.throwMissingAttr(tag.toString(), verboseName);
        }
        // ok to return null
        return value;
    }

    /**
     * LinkedHashMap of attribute names and values. The attribute name form, either verbose or
     * compact, is specified when added to this map.
     */
    static final class Set extends LinkedHashMap<String, String>
    {
        /**
         * Null values (including FALSE) are skipped, so the attribute is never written.
         */
        void add(Attr attr, Object value, boolean verbose)
        {
            String text = Attr.toString(value);
            if (text != null)
                put(attr.getText(verbose), text);
        }
    }
}
