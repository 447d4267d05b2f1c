/*
 * Registry entry for an operation class that also takes part in ordering through
 * GraphUtils.BeforeAfter. The constructor loads each named plugin type through the dependency
 * class loader and throws LisaException if a name cannot be found or the operation class is not
 * assignable to that type. With no names, the plugin set is just Operation. Before and after
 * constraints come from the info's name arrays, and the order name is the class's fully qualified
 * name, so constraints refer to other operations by class name.
 */
package com.obvelor.lisa.asset.operation;

import com.obvelor.lisa.asset.TypeModelClassEntry;
import com.obvelor.lisa.internal.api.annotations.processors.persistence.beans.asset.operation.OperationClassInfo;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.Dependencies;
import com.obvelor.util.GraphUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class OperationClassEntry extends TypeModelClassEntry<Operation<?>> implements GraphUtils.BeforeAfter {
    /**
     * One set shared by every entry that declares no plugin types.
     */
    private static final Set<Class<?>> DEFAULT_CLASS_SET = new HashSet<Class<?>>(1);

    static {
        DEFAULT_CLASS_SET.add(Operation.class);
    }

    private final Set<String> listThisAfter;
    private final Set<String> listThisBefore;
    private final Set<Class<?>> pluginTypes;

    @SuppressWarnings("unchecked")
    public OperationClassEntry(OperationClassInfo info) throws LisaException {
        super(info);

        if (info.getPluginTypes().length > 0) {
            this.pluginTypes = new HashSet<Class<?>>(info.getPluginTypes().length);
            for (String currTypeName : info.getPluginTypes()) {
                try {
                    // Passing true runs the plugin class's static initializers when it is loaded.
                    Class<?> pluginClass = Class.forName(currTypeName, true, Dependencies.getClassLoader());
                    this.pluginTypes.add(pluginClass);

                    //Verify class implements plugin
                    if (!pluginClass.isAssignableFrom(this.getTypeModelClass())) {
                        throw new LisaException("Class " + this.getTypeModelClass() + " does not implement annotated plugin interface " + pluginClass, null);
                    }
                } catch (ClassNotFoundException e) {
                    throw new LisaException(e.getMessage(), e);
                }
            }
        } else {
            this.pluginTypes = DEFAULT_CLASS_SET;
        }

        // A null array becomes an immutable empty set, and duplicate names collapse into one
        // entry.
        this.listThisAfter = info.getListThisAfter() == null ? Collections.<String>emptySet() : new HashSet<String>(Arrays.asList(info.getListThisAfter()));
        this.listThisBefore = info.getListThisBefore() == null ? Collections.<String>emptySet() : new HashSet<String>(Arrays.asList(info.getListThisBefore()));
    }

    public OperationClassEntry(OperationClassEntry base) {
        super(base);

        // Plugin types are copied into a new set, even when the base uses the shared default,
        // while the ordering sets are shared with the base.
        this.pluginTypes = new HashSet<Class<?>>(base.pluginTypes);
        this.listThisAfter = base.listThisAfter;
        this.listThisBefore = base.listThisBefore;
    }

    public Set<Class<?>> getPluginTypes() {
        return this.pluginTypes;
    }

    @Override
    public boolean isInternal() {
        return false;
    }

    @Override
    public String getOrderName() {
        return this.getTypeModelClass().getName();
    }

    @Override
    public Set<String> getOrderThisAfter() {
        return this.listThisAfter;
    }

    @Override
    public Set<String> getOrderThisBefore() {
        return this.listThisBefore;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash are left to TypeModelClassEntry, so plugin and ordering sets take no
        // part in them.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
