/*
 * Keeps two-way maps between attribute names and aliases for mappers that wrap another Mapper.
 * Only aliasToName is serialized, and readResolve rebuilds the reverse map from it.
 */
package com.obvelor.lisa.xstream.mapper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/*
 * Base class for mappers which map aliases in writing to and reading from attributes.
 */
public abstract class AbstractAttributeAliasingMapper extends MapperWrapper {

    protected final Map aliasToName = new HashMap();
    /**
     * Transient, so after deserialization it stays empty until readResolve refills it.
     */
    protected transient Map nameToAlias = new HashMap();

    public AbstractAttributeAliasingMapper(Mapper wrapped) {
        super(wrapped);
    }

    public void addAliasFor(String attributeName, String alias) {
        aliasToName.put(alias, attributeName);
        nameToAlias.put(attributeName, alias);
    }

    /**
     * Java serialization calls this after reading and keeps the instance it returns, here this
     * one.
     */
    private Object readResolve() {
        nameToAlias = new HashMap();
        for (Iterator iter = aliasToName.keySet().iterator(); iter.hasNext();) {
            Object alias = iter.next();
            nameToAlias.put(aliasToName.get(alias), alias);
        }
        return this;
    }
}
