package com.obvelor.lisa.jms;

import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.test.LisaException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper class to provide utility methods for working with JNDI
 */
public class JndiUtils {
    private static final Log logger = LogFactory.getLog(JndiUtils.class);
    
    private JndiUtils() {
        // no instances please
    }
    
    /**
     * Do a lookup on the given context using the given name and attempting to cast the object to the given class 
     * @param ctx JNDI context to use for the lookup
     * @param name name to use for the lookup
     * @param expectedClass Expected class that the looked-up object should be an instance of
     * @return The looked-up object cast to the expected class
     * @throws NamingException If the naming lookup fails for any reason
     * @throws LisaException If the object that was looked up is not an instance of the expected class 
     */
    public static <C> C lookupWithExpectedType(Context ctx, String name, Class<C> expectedClass) throws NamingException, LisaException {
        // Log which context class loader is in effect, since it is used to resolve the looked-up classes
        if(logger.isDebugEnabled()) {
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            logger.debug(
                "Loading object " + name + 
                " using classloader: " + classLoader.getClass() + "@" + System.identityHashCode(classLoader) + ": " + classLoader.toString()
            );
        }
        Object object = ctx.lookup(name);
        
        // A null result and a result of the wrong type both go to throwJndiLookupException, which
        // always throws, so the cast below is reached only for a matching object.
        if(object == null || !expectedClass.isAssignableFrom(object.getClass())) {
            throwJndiLookupException(object, name);
        }
        
        @SuppressWarnings("unchecked")
        C result = (C)object;
        return result;
        
    }
    
    /**
     * Helper method to throw an exception after a JNDI lookup fails. This method will throw an exception describing 
     * the problem, so if it does not throw anything then there is a problem.
     * @param object the object that was returned by the jndi lookup
     * @param jndiPath The jndi path that was looked up (used for error messages)
     * @throws LisaException if the lookup was not successful
     */
    public static void throwJndiLookupException(Object object, String jndiPath) throws LisaException {
        if(object == null) {
            throw new LisaException(ModuleESB.resources.get("autogen.jms.JndiUtils.str.0", new String[] {jndiPath}), null);
        }
        
        // Collects every unresolvable class name found anywhere in the returned object, so one
        // message can list all of them; a HashSet drops repeats.
        Set<String> classNameSet = new HashSet<String>();
        searchForMissingClasses(object, classNameSet);
        
        if(!classNameSet.isEmpty()) {
            throw new LisaException(ModuleESB.resources.get("autogen.jms.JndiUtils.str.1", new Object[] {jndiPath, classNameSet}), null);
        }
        
        // Reached when nothing is missing: the object is simply of another type, so its class,
        // path and text are reported.
        throw new LisaException(ModuleESB.resources.get("autogen.jms.JndiUtils.str.2", new Object[] {object.getClass(), jndiPath, object.toString()}), null);
        
    }
    
    private static void searchForMissingClasses(Object object, Set<String> classNameSet) {
        // Walks a Reference, its RefAddr entries and any serialized byte[] content, recording
        // factory classes that the current class loader cannot load.
        if (object instanceof Reference) {
            Reference ref = (Reference) object;
            String className = ref.getFactoryClassName();
            
            try {
                // Only tests whether the factory class can be loaded; a missing one is recorded
                // and the walk continues rather than stopping.
                if (className != null) {
                    Class.forName(className);
                }
            } catch(ClassNotFoundException cnf) {
                classNameSet.add(className);
            }
            
            for(@SuppressWarnings("unchecked") Enumeration<RefAddr> all = ref.getAll(); all.hasMoreElements();) {
                Object object2 = all.nextElement();
                searchForMissingClasses(object2, classNameSet);
            }
            
            
        } else if (object instanceof RefAddr) {
            RefAddr addr = (RefAddr) object;
            searchForMissingClasses(addr.getContent(), classNameSet);
        } else if (object instanceof byte[]) {
            // Byte content is read only to find missing classes; unreadable data or a rejected
            // class ends this branch quietly, since the caller still throws a lookup exception.
            try {
                Object object2 = readForAnalysis((byte[])object, classNameSet);
                searchForMissingClasses(object2, classNameSet);
            } catch(IOException ioError) {
                // Not deserializable, do not try to analyze further
            } catch(ClassNotFoundException error) {
                // Missing classes have been recorded while reading the stream
            }
        }
    }
    
    /**
     * Reads serialized reference data, recording every class that cannot be found. Only the reference
     * structure itself is instantiated; other classes are resolved but their objects are not created.
     */
    private static Object readForAnalysis(byte[] data, final Set<String> classNameSet) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                Class<?> cl;
                try {
                    // A class that really cannot be found is recorded under its stream name before
                    // the failure is passed on.
                    cl = super.resolveClass(desc);
                } catch(ClassNotFoundException cnf) {
                    classNameSet.add(desc.getName());
                    throw cnf;
                }
                // Classes that resolve but are not part of a reference structure are refused, so
                // readObject never builds objects of arbitrary types from the bytes.
                if (!isReferenceStructure(cl)) {
                    throw new ClassNotFoundException(desc.getName());
                }
                return cl;
            }

            @Override
            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                // Proxy classes are always refused, so a proxy in the stream stops the read.
                throw new ClassNotFoundException("java.lang.reflect.Proxy");
            }
        };
        try {
            // The stream is closed in finally whether the read succeeds or throws.
            return in.readObject();
        } finally {
            in.close();
        }
    }
    
    private static boolean isReferenceStructure(Class<?> cl) {
        // Arrays pass only when their elements are primitive or plain Object, which covers the
        // backing arrays of a Vector.
        if (cl.isArray()) {
            Class<?> component = cl.getComponentType();
            return component.isPrimitive() || component == Object.class;
        }
        // Subclasses of Reference and RefAddr are accepted; Vector and String must match exactly.
        return Reference.class.isAssignableFrom(cl) || RefAddr.class.isAssignableFrom(cl)
            || cl == Vector.class || cl == String.class;
    }
    
}
