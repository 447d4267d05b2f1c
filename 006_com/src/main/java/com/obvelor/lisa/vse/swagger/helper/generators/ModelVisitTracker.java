/*
 * Tracks which non-primitive Swagger models and properties are being expanded at the moment, so
 * that recursive schemas stop after a bounded depth. Callers register a schema before descending
 * into it and unregister it afterwards. Models and properties each have their own deque, used as a
 * stack whose last element is the most recently opened schema. A register call counts the equal
 * entries already open and refuses once that count passes MAX_DEEP_GENERATION. Schemas classed as
 * primitive never enter either deque, so both register and unregister pass them straight through.
 */
package com.obvelor.lisa.vse.swagger.helper.generators;

import io.swagger.models.ArrayModel;
import io.swagger.models.ComposedModel;
import io.swagger.models.Model;
import io.swagger.models.ModelImpl;
import io.swagger.models.properties.ArrayProperty;
import io.swagger.models.properties.MapProperty;
import io.swagger.models.properties.ObjectProperty;
import io.swagger.models.properties.Property;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModelVisitTracker {

    private static final Logger log = LoggerFactory.getLogger(ModelVisitTracker.class);

    /**
     * Equal wrappers may appear here several times, and how many times is how deeply that schema
     * is nested in the current expansion; the deques are only searched with equals, so the
     * wrappers need no hashCode.
     */
    private ConcurrentLinkedDeque<PropertyWrapper> visitedProperties = new ConcurrentLinkedDeque<>();
    private ConcurrentLinkedDeque<ModelWrapper> visitedModels = new ConcurrentLinkedDeque<>();

    /**
     * The number of equal open entries tolerated: with 2, register refuses when three equal
     * entries are already present, so one schema can be open at most three times at once.
     */
    private static final int MAX_DEEP_GENERATION = 2;

    class ModelWrapper {
        Model schema;

        public ModelWrapper(Model schema) {
            this.schema = schema;
        }

        public Model getSchema() {
            return schema;
        }

        /**
         * Only ModelImpl, ComposedModel and ArrayModel count as non-primitive; every other Model
         * type, and a null schema (instanceof is false for null), is reported primitive and is
         * never tracked.
         */
        public boolean isPrimitive() {
            if (schema instanceof ModelImpl) {
                return false;
            }
            if (schema instanceof ComposedModel) {
                return false;
            }
            if (schema instanceof ArrayModel) {
                return false;
            }
            return true;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            Model other = ((ModelWrapper) obj).getSchema();

            // For the three tracked kinds, equality is the Model's own equals; the fallback true
            // is only reached for kinds that register and unregister filter out before any
            // comparison.
            if (schema instanceof ModelImpl || schema instanceof ComposedModel || schema instanceof ArrayModel) {
                return schema.equals(other);
            }
            return true;
        }
    }

    class PropertyWrapper {
        Property schema;

        public PropertyWrapper(Property schema) {
            this.schema = schema;
        }

        public Property getSchema() {
            return schema;
        }

        /**
         * ArrayProperty, MapProperty and ObjectProperty are the only kinds tracked; any other
         * property type, including null, is treated as primitive.
         */
        public boolean isPrimitive() {
            if (schema instanceof ArrayProperty) {
                return false;
            }
            if (schema instanceof MapProperty) {
                return false;
            }
            if (schema instanceof ObjectProperty) {
                return false;
            }
            return true;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            Property other = ((PropertyWrapper) obj).getSchema();

            // Array and map properties use their own equals, object properties are compared by
            // members only, and any other kind compares unequal.
            if (schema instanceof ArrayProperty || schema instanceof MapProperty) {
                return schema.equals(other);
            }
            if (schema instanceof ObjectProperty) {
                return equalsObjectProperty(other);
            }
            return false;
        }

        /**
         * Two ObjectProperty instances match when neither has a properties map, or when both maps
         * are equal and have the same keys; no other field is compared, so object properties with
         * identical members count as one schema for depth counting.
         */
        public boolean equalsObjectProperty(Object o) {
            if (schema == o) {
                return true;
            }
            if (o == null || schema.getClass() != o.getClass()) {
                return false;
            }
            ObjectProperty other = (ObjectProperty) o;
            ObjectProperty self = ((ObjectProperty) schema);
            if (self.getProperties() == null) {
                if (other.getProperties() != null) {
                    return false;
                }
            } else {
                if (!self.getProperties().equals(other.getProperties())) {
                    return false;
                }
                if (self.getProperties().size() != other.getProperties().size()) {
                    return false;
                }
                if (!self.getProperties().keySet().equals(other.getProperties().keySet())) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Returns true when the caller may descend, and then pushes the wrapper; returns false and
     * pushes nothing when too deep. Trace: the first three registers of an equal model see counts
     * 0, 1 and 2 and succeed; the fourth counts 3, which is above 2, and returns false.
     */
    public boolean register(Model schema) {
        ModelWrapper model = new ModelWrapper(schema);
        if (model.isPrimitive()) {
            return true;
        }
        if (visitedModels.contains(model)) {
            int deepCount = 0;
            for (Iterator<ModelWrapper> iter = visitedModels.iterator(); iter.hasNext(); ) {
                ModelWrapper wrapper = iter.next();
                if (wrapper.equals(model)) {
                    ++deepCount;
                }
            }
            if (deepCount > MAX_DEEP_GENERATION) {
                // This avoid generation of a Model down to some level
                return false;
            }
        }
        // The push also happens on a first visit, so that the matching unregister always finds an
        // entry to pop.
        visitedModels.add(model);
        return true;
    }

    /**
     * Calls must mirror successful registers in reverse order, because only the top of the deque
     * may be removed; a register that returned false pushed nothing and so needs no unregister.
     */
    public Model unregister(Model schema) {
        ModelWrapper model = new ModelWrapper(schema);
        if (model.isPrimitive()) {
            return schema;
        }
        if (!visitedModels.peekLast().equals(model)) {
            throw new IllegalArgumentException("Invalid unregister");
        }
        return visitedModels.removeLast().getSchema();
    }

    /**
     * Same depth rule as the Model overload, applied to the property deque.
     */
    public boolean register(Property schema) {
        PropertyWrapper model = new PropertyWrapper(schema);
        if (model.isPrimitive()) {
            return true;
        }
        if (visitedProperties.contains(model)) {
            int deepCount = 0;
            for (Iterator<PropertyWrapper> iter = visitedProperties.iterator(); iter.hasNext(); ) {
                PropertyWrapper wrapper = iter.next();
                if (wrapper.equals(model)) {
                    ++deepCount;
                }
            }
            if (deepCount > MAX_DEEP_GENERATION) {
                // This avoid generation of a Model down to some level
                return false;
            }
        }
        visitedProperties.add(model);
        return true;
    }

    /**
     * Pops the property deque; the top entry must equal the given property, otherwise the mismatch
     * is logged and IllegalArgumentException is thrown.
     */
    public Property unregister(Property schema) {
        PropertyWrapper model = new PropertyWrapper(schema);
        if (model.isPrimitive()) {
            return schema;
        }
        if (!visitedProperties.peekLast().equals(model)) {
            String msg = new StringBuilder("Invalid unregister: expecting:[")
                    .append(model)
                    .append("] but found:[")
                    .append(visitedProperties.peekLast())
                    .append("]")
                    .toString();
            log.error(msg);
            throw new IllegalArgumentException(msg);
        }
        return visitedProperties.removeLast().getSchema();
    }
}
