package com.obvelor.lisa.asset.spec;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.util.ReflectionClassSpec;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.Dependencies;
import com.obvelor.util.KeyValuePair;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;

/**
 * Map of specs that are copied into and out of a Java object by calling the setter and getter
 * named in each template entry.
 */
public class SpecObjectSetterMap extends SpecPayloadMap<SpecObjectSetterMap, SpecObjectSetterMap.ReflectionTemplateEntry> {

    private final ReflectionClassSpec classSpec;

    /** The class whose setters are called; the same as classSpec unless a builder class is given. */
    private final ReflectionClassSpec writeClassSpec;

    public SpecObjectSetterMap(@NonNls String tag,
                               String name, String description, String category,
                               ReflectionClassSpec classSpec) {
        this(tag, name, description, category, classSpec, classSpec);
    }

    /**
     * @param classSpec the class the values are read from (getters).
     * @param writeClassSpec the class the values are written to (setters), e.g. a builder.
     */
    public SpecObjectSetterMap(@NonNls String tag,
                               String name, String description, String category,
                               ReflectionClassSpec classSpec, ReflectionClassSpec writeClassSpec) {
        super(tag, name, description, category);
        this.classSpec = classSpec;
        this.writeClassSpec = writeClassSpec;
    }

    public SpecObjectSetterMap(@NonNls String tag,
                               ReflectionClassSpec classSpec) {
        this(tag, null, null, CATEGORY_BASIC, classSpec);
    }

    public SpecObjectSetterMap(@NonNls String tag,
                               ReflectionClassSpec classSpec,
                               SpecObjectSetterMap template) {
        // Builds fresh entries from the template's parameters and method names under a new class
        // spec. Entries share no cached Method objects.
        this(tag, null, null, CATEGORY_BASIC, classSpec);
        for (ReflectionTemplateEntry templateEntry : template.getTemplates().values()) {
            this.addTemplate((SpecPayload<?>) templateEntry.getTemplateParameter(),
                             templateEntry.getSetterName(), templateEntry.getGetterName());
        }
    }

    public SpecObjectSetterMap(SpecObjectSetterMap template) {
        super(template);
        this.classSpec = template.classSpec;
        this.writeClassSpec = template.writeClassSpec;
    }

    // ---------------------- Template Manipulation ---------------------------

    public ReflectionClassSpec getClassSpec() {
        return classSpec;
    }

    /**
     * @return the class whose setters are called.
     */
    public ReflectionClassSpec getWriteClassSpec() {
        return writeClassSpec;
    }

    public ReflectionTemplateEntry addTemplate(SpecPayload<?> specParameter) {
        // Method names default to "set" or "get" followed by the tag exactly as written, with no
        // change of case. For example, a tag of "Port" gives setPort and getPort.
        return addTemplate(specParameter, "set" + specParameter.getTag(), "get" + specParameter.getTag());
    }

    public ReflectionTemplateEntry addTemplate(SpecPayload<?> specParameter, String setterName, String getterName) {
        ReflectionTemplateEntry templateEntry = new ReflectionTemplateEntry(specParameter.cloneMetaData(),
                                                                            setterName, getterName);
        this.addTemplate(templateEntry);
        return templateEntry;
    }

    // ---------------------- External Methods --------------------------------

    public void writeToObject(AssetContext context, Object object) throws LisaException {
        writeToObject(context, object, null);
    }

    public void writeToObject(AssetContext context, Object object, Set<String> omitKeys) throws LisaException {
        // When mapList is null there are no entries, so the object is left unchanged.
        if (mapList == null) {
            return;
        }
        for (KeyValuePair<ReflectionTemplateEntry, SpecPayload<Object>> entry : mapList) {
            // omitKeys holds template keys. Entries with those keys are skipped. A null set skips
            // nothing.
            if ((omitKeys != null) && (omitKeys.contains(entry.getKey().getKey()))) {
                continue;
            }
            try {
                Object objParameter = entry.getValue().getValueInstance(context);
                entry.getKey().writeToObject(object, objParameter);
            } catch (LisaException e) {
                // Wraps the error with the failing parameter's name and stops at the first
                // failure. Setters called before it have already changed the object.
                throw new LisaException(ModuleAsset.resources.get("autogen.asset.spec.SpecObjectSetterMap.str.0",
                                new String[]{entry.getKey().getTemplateParameter().getName(), e.getMessage()}), e);
            }
        }
    }

    @Override
    public String readFromObject(AssetContext context, Object object) {
        try {
            for (Map.Entry<String, ReflectionTemplateEntry> entry : getTemplates().entrySet()) {
                Object objParameter = entry.getValue().readFromObject(object);
                // A null from a getter leaves the current value as it is instead of clearing it.
                if (objParameter != null) {
                    setValueInstance(context, entry.getKey(), objParameter);
                }
            }
            // Null means success. On failure, the first error message is returned and the values
            // already read are kept.
            return null;
        } catch (LisaException e) {
            return e.getMessage();
        }
    }

    // -----------------------------------------------------------------------

    public class ReflectionTemplateEntry extends SpecPayloadMap.TemplateEntry<ReflectionTemplateEntry> {

        private final String setterName;
        private final String getterName;

        private Method setter;
        private Method getter;

        public ReflectionTemplateEntry(SpecPayload<?> specTemplate, String setterName, String getterName) {
            super(specTemplate);
            this.setterName = setterName;
            this.getterName = getterName;
        }

        public String getSetterName() {
            return setterName;
        }

        public String getGetterName() {
            return getterName;
        }

        @Override
        public boolean isSupported() {
            // If the target class cannot be loaded, setters cannot be checked, so the entry is
            // kept.
            try {
                getWriteClassSpec().loadClass();
            } catch (LisaException e) {
                // The class can't be loaded, so the entry is kept
                return true;
            }
            try {
                // An entry with no setter name is read-only and is always supported.
                return ((setterName == null) || (getSetter() != null));
            } catch (LisaException e) {
                return false;
            }
        }

        public void writeToObject(Object object, Object objParameter) throws LisaException {
            // A read-only entry ignores writes.
            if (setterName == null) {
                return;
            }
            Method setter = getSetter();
            try {
                setter.invoke(object, objParameter);
            } catch (IllegalAccessException e) {
                throw new LisaException(ModuleAsset.resources.get("autogen.asset.util.ReflectionPayloadSpec.str.1",
                        new Object[]{SpecObjectSetterMap.this.getTag(), object.getClass(), e.getMessage()}), e);
            } catch (InvocationTargetException e) {
                throw new LisaException(ModuleAsset.resources.get("autogen.asset.util.ReflectionPayloadSpec.str.1",
                        new Object[]{SpecObjectSetterMap.this.getTag(), object.getClass(), e.getMessage()}), e);
            }
        }

        public Object readFromObject(Object object) throws LisaException {
            if (getterName == null) {
                return null;
            }
            Method getter = getGetter();
            // A missing getter reads as null and does not count as an error.
            if (getter == null) {
                return null;
            }
            try {
                return getter.invoke(object);
            } catch (IllegalAccessException e) {
                throw new LisaException(ModuleAsset.resources.get("autogen.asset.util.ReflectionPayloadSpec.str.1",
                        new Object[]{SpecObjectSetterMap.this.getTag(), object.getClass(), e.getMessage()}), e);
            } catch (InvocationTargetException e) {
                throw new LisaException(ModuleAsset.resources.get("autogen.asset.util.ReflectionPayloadSpec.str.1",
                        new Object[]{SpecObjectSetterMap.this.getTag(), object.getClass(), e.getMessage()}), e);
            }
        }

        private Method getSetter() throws LisaException {
            // The resolved Method is cached after the first success. A failed lookup is not cached
            // and is tried again on each call.
            Method setter = this.setter;
            if (setter == null) {
                Class<?> objClass = getWriteClassSpec().loadClass();
                String className = ((SpecPayload<?>) getTemplateParameter()).getType();
                Class<?> paramClass;
                try {
                    // The parameter type is loaded by name from the template's type string through
                    // the shared class loader.
                    paramClass = Dependencies.getClassLoader().loadClass(className);
                } catch (ClassNotFoundException e) {
                    throw new LisaException(ModuleAsset.resources.get("autogen.asset.util.ReflectionClassSpec.str.2",
                            new String[]{className}), null);
                }
                try {
                    setter = objClass.getMethod(setterName, paramClass);
                } catch (NoSuchMethodException e) {
                    // Retry with the primitive type of a wrapper class
                    try {
                        // Wrapper classes such as Integer expose a static TYPE field holding the
                        // primitive class. This lets a setter declared as setX(int) match an
                        // Integer-typed spec.
                        final Field typeField = paramClass.getField("TYPE");
                        if (typeField != null) {
                            setter = objClass.getMethod(setterName, (Class<?>) typeField.get(paramClass));
                        }
                    } catch (NoSuchFieldException e2) {
                        // Not a wrapper type...
                    } catch (NoSuchMethodException e2) {
                        // Not a primitive...
                    } catch (IllegalAccessException e2) {
                        // Not a primitive...
                    }
                }
                // Neither the exact type nor the primitive form matched, so the entry has no
                // usable setter.
                if (setter == null) {
                    throw new LisaException(ModuleAsset.resources.get("autogen.asset.util.ReflectionPayloadSpec.str.0",
                                    new Object[]{setterName, objClass}), null);
                }
                this.setter = setter;
            }
            return setter;
        }

        private Method getGetter() throws LisaException {
            Method getter = this.getter;
            if (getter == null) {
                Class<?> objClass = getClassSpec().loadClass();
                try {
                    // getMethod finds only public methods, including inherited ones. The same
                    // holds for the setter lookup.
                    getter = objClass.getMethod(getterName);
                } catch (NoSuchMethodException e) {
                    // Don't care at this point.
                }
                if (getter == null) {
                    return null;
                }
                this.getter = getter;
            }
            return getter;
        }

        @Override
        public boolean equals(Object obj) {
            return super.equals(obj);
        }

        @Override
        public int hashCode() {
            return super.hashCode();
        }
    }
}
