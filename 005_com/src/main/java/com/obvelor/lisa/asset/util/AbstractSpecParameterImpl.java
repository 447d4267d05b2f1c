package com.obvelor.lisa.asset.util;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ConversionCanceledException;
import com.obvelor.lisa.asset.Convertible;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPluginState;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecParameterValidator;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Base of the {@link SpecParameter}s: the metadata (tag, name, description, category, whether a
 * value is required, validators), its commit, and copying it. The metadata is shared by copies
 * made with {@link #cloneMetaData()}; once committed it cannot change.
 *
 * @param <S> the concrete parameter type.
 * @param <V> the type of the value held.
 */
public abstract class AbstractSpecParameterImpl<S extends AbstractSpecParameterImpl<?, ?>, V> extends AbstractSpecImpl implements SpecParameter<S, V>, Cloneable {

    private String tag;
    private boolean requiresValue;
    private List<SpecParameterValidator> validators = new ArrayList<SpecParameterValidator>(1);
    private boolean committed;

    /**
     * Used by reflection ({@link #cloneMetaData()}); the metadata is copied in afterwards.
     */
    protected AbstractSpecParameterImpl() {
    }

    protected AbstractSpecParameterImpl(String tag, String name, String description, String category) {
        super(name, description, category);
        this.tag = tag;
    }

    /**
     * A parameter with the metadata of the template.
     */
    protected AbstractSpecParameterImpl(AbstractSpecParameterImpl<?, ?> template) {
        template.copyBaseMetaDataTo(this);
    }

    public String getTag() {
        return tag;
    }

    /**
     * Sets the XML tag the value is stored under.
     */
    public void setTag(String tag) {
        checkCommitted();
        this.tag = tag;
    }

    public boolean isRequiresValue() {
        return requiresValue;
    }

    public void setRequiresValue(boolean requiresValue) {
        checkCommitted();
        this.requiresValue = requiresValue;
    }

    /**
     * Marks the metadata final.
     */
    public void commit() {
        if (!committed) {
            validators = Collections.unmodifiableList(validators);
            committed = true;
        }
    }

    public boolean isCommitted() {
        return committed;
    }

    /**
     * @throws IllegalStateException if the metadata is committed.
     */
    protected void checkCommitted() {
        if (committed) {
            throw new IllegalStateException("The metadata of parameter " + tag + " is committed and cannot change");
        }
    }

    /**
     * Makes a new parameter of this class (with its no-argument constructor) and copies the metadata
     * into it.
     */
    @SuppressWarnings("unchecked")
    public S cloneMetaData() {
        S copy;
        try {
            if (Arrays.stream(getClass().getDeclaredConstructors()).noneMatch(c -> c.getParameterCount() == 0)) {
                copy = (S) clone();
            } else {
                Constructor<?> constructor = getClass().getDeclaredConstructor();
                constructor.setAccessible(true);
                copy = (S) constructor.newInstance();
            }
        } catch (ReflectiveOperationException | CloneNotSupportedException | RuntimeException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            throw new IllegalStateException("Cannot copy parameter " + tag + " of " + getClass().getName() + ": " + cause.getMessage(), cause);
        }
        copyMetaDataTo(copy);
        return copy;
    }

    /**
     * Copies the metadata held here to the parameter (which must be an
     * {@link AbstractSpecParameterImpl}).
     */
    public void copyMetaDataTo(S spec) {
        copyBaseMetaDataTo((AbstractSpecParameterImpl<?, ?>) spec);
    }

    private void copyBaseMetaDataTo(AbstractSpecParameterImpl<?, ?> spec) {
        spec.setName(getName());
        spec.setDescription(getDescription());
        spec.setCategory(getCategory());
        spec.tag = tag;
        spec.requiresValue = requiresValue;
        // the copy starts uncommitted, so it can be set up further
        spec.validators = new ArrayList<SpecParameterValidator>(validators);
        spec.committed = false;
    }

    public void addValidator(SpecParameterValidator validator) {
        checkCommitted();
        validators.add(validator);
    }

    /**
     * @return the message of the first validator that refuses the value, or null.
     */
    public String isValueValid(PayloadEditorPluginState plugin, Object value) {
        for (SpecParameterValidator validator : validators) {
            String message = validator.isValueValid(this, plugin, value);
            if (message != null) {
                return message;
            }
        }
        return null;
    }

    /**
     * Copies the value into a parameter of the same class; other classes are not supported here.
     */
    public String copyParametersTo(AssetContext context, S newParameter, Convertible.ConvertibleCallback callback)
            throws ConversionCanceledException {
        if (newParameter == null || newParameter.getClass() != getClass()) {
            return Convertible.CONVERSION_NOT_SUPPORTED;
        }
        copyValueTo(newParameter);
        return null;
    }

    /**
     * Takes the value of a parameter of the same class; other classes are not supported here.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public String copyParametersFrom(AssetContext context, S originalParameter, Convertible.ConvertibleCallback callback)
            throws ConversionCanceledException {
        if (originalParameter == null || originalParameter.getClass() != getClass()) {
            return Convertible.CONVERSION_NOT_SUPPORTED;
        }
        ((SpecParameter) originalParameter).copyValueTo(this);
        return null;
    }

    @Override
    public String toString() {
        return getName() != null ? getName() : tag;
    }
}
