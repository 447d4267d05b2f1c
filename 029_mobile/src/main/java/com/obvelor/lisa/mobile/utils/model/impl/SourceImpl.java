/*
 * Base source that offers default list operations over elements a subclass provides: filtering by
 * predicate, picking a first or closest match, and sorting, each returning a read-only list. It
 * also has logging helpers bound to a logger for the concrete class. The cache and availability
 * methods report a source that is always available and never cached.
 */
package com.obvelor.lisa.mobile.utils.model.impl;

import com.obvelor.lisa.mobile.utils.AssertUtils;
import com.obvelor.lisa.mobile.utils.Distance;
import com.obvelor.lisa.mobile.utils.function.Predicate;
import com.obvelor.lisa.mobile.utils.model.Element;
import com.obvelor.lisa.mobile.utils.model.Source;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class SourceImpl<T extends Element> implements Source<T> {

    private final static boolean DEBUG = true;
    private Log logger;
    
    public void clearCache() {
        // Nothing to do here.
    }
    
    protected void debug(String message) {
        if (isDebugEnabled()) {
            getLogger().debug(message);
        }
    }
    
    protected void error(String message) {
        getLogger().error(message);
    }
    
    protected void error(String message, Throwable e) {
        getLogger().error(message, e);
    }

    /**
     * Keeps input order and returns a new unmodifiable list; a null predicate keeps every element,
     * while a null list fails in the loop.
     */
    public synchronized List<T> filter(List<T> available, Predicate<T> predicate) {
        debug("filter: begin");
        List<T> result = new ArrayList<T>();
        for (T t: available) {
            if (predicate == null || predicate.test(t)) {
                result.add(t);
            }
        }
        
        debug(String.format("filter: end, returing %d items", result.size()));
        return Collections.unmodifiableList(result);
    }
    
    /**
     * First element of the filtered list, or defaultValue when nothing matches.
     */
    public T find(List<T> available, Predicate<T> predicate, T defaultValue) {
        List<T> found = filter(available, predicate);
        return found.size() > 0 ? found.get(0) : defaultValue;
    }
    
    @Deprecated
    public T find(List<T> available, T template) {
        return find(available, new Equals<T>(template), null);
    }
    
    /**
     * An equal element wins first, in list order. Failing that, with a distance function and a
     * non-empty list, a copy is sorted by ascending distance to the template and its head is
     * returned, so distances 5, 2 and 9 pick the element at 2. Otherwise _default is returned.
     */
    @Deprecated
    public T find(final List<T> available, final T template, final Distance<T> bestMatch, T _default) {
        AssertUtils.assertArgument(available != null, "The available list cannot be null.");
        AssertUtils.assertArgument(template != null, "The template cannot be null.");
        
        for(T element : available) {
            if(template.equals(element)) {
                return element;
            }
        }

        if (bestMatch != null && available.size() > 0) {
            List<T> localCopy = new ArrayList<T>(available);
            Collections.sort(localCopy, new Comparator<T>() {
                public int compare(T o1, T o2) {
                    return bestMatch.distance(o1, template) - bestMatch.distance(o2, template);
                }
            });
            T result = localCopy.get(0);
            return result;
        }
        
        return _default;
    }

    protected Log getLogger() {
        // Created on first use for the runtime class, so subclasses log under their own name.
        if (logger == null) {
            logger = LogFactory.getLog(getClass());
        }
        
        return logger;
    }
    
    protected void info(String message) {
        getLogger().info(message);
    }
    
    public boolean isAvailable() {
        return true;
    }

    public boolean isCached() {
        return false;
    }

    protected boolean isDebugEnabled() {
        return DEBUG;
    }
    
    public List<T> sort(List<T> available, Comparator<T> comparator) {
        if (available == null) {
            return null;
        }
        
        // An empty list or a missing comparator returns a read-only view of the caller's list, not
        // a copy, so later changes to that list show through; otherwise a sorted copy is returned.
        if (available.size() == 0 || comparator == null) {
            return Collections.unmodifiableList(available);
        }

        List<T> list = new ArrayList<T>(available);
        Collections.sort(list, comparator);
        return Collections.unmodifiableList(list);
    }
    
    protected void warn(String message) {
        getLogger().warn(message);
    }
}
