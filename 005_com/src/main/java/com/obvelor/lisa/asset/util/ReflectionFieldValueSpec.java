package com.obvelor.lisa.asset.util;

import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.test.LisaException;

import java.lang.reflect.Field;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A named value that is the value of a static field of a class loaded by reflection (a constant of a
 * vendor library that is not linked at compile time). While the class cannot be loaded, the value
 * given with the spec stands for it.
 *
 * @param <T> the type of the value.
 */
public class ReflectionFieldValueSpec<T> extends FieldValueSpecImpl<T> {

    private static final Log logger = LogFactory.getLog(ReflectionFieldValueSpec.class);

    private final ReflectionClassSpec classSpec;
    private final String fieldName;
    private volatile boolean resolved;
    private volatile T resolvedValue;

    public ReflectionFieldValueSpec(ReflectionClassSpec classSpec, String fieldName, String name, String description, T value) {
        this(classSpec, fieldName, name, description, Spec.CATEGORY_BASIC, value);
    }

    public ReflectionFieldValueSpec(ReflectionClassSpec classSpec, String fieldName, String name, String description, String category, T value) {
        super(name, description, category, value);
        this.classSpec = classSpec;
        this.fieldName = fieldName;
    }

    public ReflectionClassSpec getClassSpec() {
        return classSpec;
    }

    public String getFieldName() {
        return fieldName;
    }

    /**
     * @return the field's value; the given value while the class cannot be loaded. A given String
     *         value is a shown text and stays the value.
     */
    @Override
    @SuppressWarnings("unchecked")
    public T getValue() {
        T given = super.getValue();
        if (given instanceof String) {
            return given;
        }
        if (!resolved) {
            try {
                Field field = classSpec.loadClass().getField(fieldName);
                resolvedValue = (T) field.get(null);
                resolved = true;
            } catch (LisaException | ReflectiveOperationException | RuntimeException e) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Field " + fieldName + " of " + classSpec + " not read: " + e.getMessage());
                }
                return given;
            }
        }
        return resolvedValue;
    }
}
