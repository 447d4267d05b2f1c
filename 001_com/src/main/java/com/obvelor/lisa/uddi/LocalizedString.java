/*
 * Pairs a text value with a Locale and exposes the text as a CharSequence, handing length, charAt
 * and subSequence to the held string. Ordering looks only at the text, so two strings with
 * different locales can compare as equal.
 */
package com.obvelor.lisa.uddi;

import com.obvelor.util.StrUtil;

import java.io.Serializable;
import java.util.Locale;

import org.uddi4j.datatype.Description;
import org.uddi4j.datatype.Name;

public class LocalizedString implements Serializable, Comparable<Object>, CharSequence {

    private String value;
    private Locale locale;
    private static final long serialVersionUID = 2669347712801161310L;

    public LocalizedString(String _value) {
        // Null text becomes an empty string, so the CharSequence methods below can call into value
        // directly.
        if (_value == null) {
            _value = "";
        }
        value = _value;
        locale = Locale.getDefault();
    }

    public LocalizedString(String _value, Locale _locale) {
        if (_value == null) {
            _value = "";
        }
        value = _value;
        locale = _locale;
    }

    public LocalizedString(Name _name) {
        // Unlike the String constructors, this one takes the text as given, with no null
        // replacement.
        value = _name.getText();
        String lang = StrUtil.safeString(_name.getLang());
        // A non-empty language tag such as "en" gives new Locale("en"); an empty one falls back to
        // the JVM default locale.
        if (lang.length() > 0) {
            locale = new Locale(lang);
        } else {
            locale = Locale.getDefault();
        }
    }

    public LocalizedString(Description _description) {
        value = _description.getText();
        String lang = StrUtil.safeString(_description.getLang());
        if (lang.length() > 0) {
            locale = new Locale(lang);
        } else {
            locale = Locale.getDefault();
        }
    }

    public String getValue() {
        return value;
    }

    public Locale getLocale() {
        return locale;
    }

    @Override
    public int length() {
        return value.length();
    }

    @Override
    public char charAt(int index) {
        return value.charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return value.subSequence(start, end);
    }

    @Override
    public String toString() {
        return getValue();
    }

    @Override
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "Eq", justification = "we don't need to implement equals()")
    public int compareTo(Object other) {
        // Accepts a plain String or another LocalizedString; for example, "apple" compared with
        // "banana" is negative. Anything else, including null, throws ClassCastException naming
        // the class or "null".
        if (other instanceof String) {
            return this.value.compareTo((String) other);
        } else if (other instanceof LocalizedString) {
            return this.value.compareTo(((LocalizedString) other).getValue());
        } else {
            throw new ClassCastException((other != null) ? other.getClass().getName() : "null");
        }
    }
}
