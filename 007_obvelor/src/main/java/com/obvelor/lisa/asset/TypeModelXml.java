package com.obvelor.lisa.asset;

import com.obvelor.util.XMLUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Shared helpers of the class registries: the child elements of a parent, and the type names an
 * object stands for.
 */
final class TypeModelXml {

    private TypeModelXml() {
    }

    /**
     * @return the element children of the parent, in order.
     */
    static List<Element> childElements(Element parent) {
        List<Element> list = new ArrayList<Element>();
        if (parent == null) {
            return list;
        }
        for (Node node : XMLUtils.getChildNodeList(parent, true)) {
            if (node instanceof Element) {
                list.add((Element) node);
            }
        }
        return list;
    }

    /**
     * @return the entry among the given ones whose tag is the element's name, or null.
     */
    static <E extends TypeModelClassEntry<?>> E findByTag(Collection<E> entries, String tag) {
        for (E entry : entries) {
            if (tag.equals(entry.getTag())) {
                return entry;
            }
        }
        return null;
    }

    /**
     * @return the names of the class of the object, its super classes and its interfaces, nearest
     *         first.
     */
    static Set<String> typeNames(Object object) {
        Set<String> names = new LinkedHashSet<String>();
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            names.add(c.getName());
        }
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            addInterfaces(c, names);
        }
        return names;
    }

    private static void addInterfaces(Class<?> c, Set<String> names) {
        for (Class<?> i : c.getInterfaces()) {
            if (names.add(i.getName())) {
                addInterfaces(i, names);
            }
        }
    }
}
