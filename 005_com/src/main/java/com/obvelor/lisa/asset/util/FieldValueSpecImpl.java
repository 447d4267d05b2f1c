package com.obvelor.lisa.asset.util;

import com.obvelor.lisa.asset.spec.FieldValueSpec;
import com.obvelor.lisa.asset.spec.Spec;

/**
 * A named value, e.g. one choice of an enumeration or the default value of a parameter.
 *
 * @param <T> the type of the value.
 */
public class FieldValueSpecImpl<T> extends AbstractSpecImpl implements FieldValueSpec<T> {

    private final T value;

    /**
     * A value of the basic category.
     */
    public FieldValueSpecImpl(String name, String description, T value) {
        this(name, description, Spec.CATEGORY_BASIC, value);
    }

    public FieldValueSpecImpl(String name, String description, String category, T value) {
        super(name, description, category);
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FieldValueSpecImpl)) {
            return false;
        }
        FieldValueSpecImpl<?> that = (FieldValueSpecImpl<?>) o;
        Object thisValue = getValue();
        Object thatValue = that.getValue();
        return (thisValue == null ? thatValue == null : thisValue.equals(thatValue))
                && (getName() == null ? that.getName() == null : getName().equals(that.getName()));
    }

    @Override
    public int hashCode() {
        Object v = getValue();
        return v == null ? 0 : v.hashCode();
    }
}
