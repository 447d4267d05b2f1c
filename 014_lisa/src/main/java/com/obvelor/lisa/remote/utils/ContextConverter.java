/*
 * Serializes a javax.naming.InitialContext through the reflection converter while leaving out its
 * default context. Marshalling clears the context's defaultInitCtx and gotDefault fields for the
 * duration, lets the superclass write the rest, and puts both back in a finally block;
 * unmarshalling goes to the superclass unchanged.
 */
package com.obvelor.lisa.remote.utils;

import com.obvelor.lisa.xstream.converters.MarshallingContext;
import com.obvelor.lisa.xstream.converters.UnmarshallingContext;
import com.obvelor.lisa.xstream.converters.reflection.ReflectionConverter;
import com.obvelor.lisa.xstream.converters.reflection.ReflectionProvider;
import com.obvelor.lisa.xstream.io.HierarchicalStreamReader;
import com.obvelor.lisa.xstream.io.HierarchicalStreamWriter;
import com.obvelor.lisa.xstream.mapper.Mapper;

import java.lang.reflect.Field;

import javax.naming.InitialContext;

public class ContextConverter extends ReflectionConverter {

    public ContextConverter(Mapper mapper, ReflectionProvider reflectionProvider) {
        super(mapper, reflectionProvider);
    }

    @Override
    public void marshal(Object obj, HierarchicalStreamWriter hierarchicalStreamWriter, MarshallingContext marshallingContext) {
        // The cast holds because canConvert accepts exactly InitialContext, so getDeclaredField on
        // getClass() below looks at InitialContext's own fields.
        InitialContext ctx = (InitialContext)obj;
        Field defaultInitCtxField = null;
        Field gotDefaultField = null;
        Object defaultInitCtx = null;
		Object gotDefault = null;
        boolean marshalStarted = false;
        try {
            defaultInitCtxField = ctx.getClass().getDeclaredField("defaultInitCtx");
            gotDefaultField = ctx.getClass().getDeclaredField("gotDefault");
            
            defaultInitCtxField.setAccessible(true);
            gotDefaultField.setAccessible(true);
            
            defaultInitCtx = defaultInitCtxField.get(ctx);
			gotDefault = gotDefaultField.get(ctx);
            
            // set to null so we DONT serialize the default context
            // defaultInitCtx is the default NamingManager InitialContext so we don't want to
            // try and re-create that on the server-side
            defaultInitCtxField.set(ctx, null);
			gotDefaultField.set(ctx, Boolean.FALSE);
            marshalStarted = true;

            super.marshal(obj, hierarchicalStreamWriter, marshallingContext);
        } 
        catch (Exception e) {
            Log.getLogger().warn("Error marshalling InitialContext: " + e);
            // If reaching the fields fails, the context is still untouched and is marshalled as it
            // is. A failure after the fields were cleared came from the superclass marshal itself
            // and is rethrown instead of marshalling a second time.
            if (marshalStarted) {
                throw (RuntimeException) e;
            }
            super.marshal(obj, hierarchicalStreamWriter, marshallingContext);
        }
        finally {
            // The saved values are put back only when both fields were found and a default context
            // had been read, so the caller's context keeps its default after marshalling.
            if (defaultInitCtxField != null && gotDefaultField != null && defaultInitCtx != null) {
                try {
                    defaultInitCtxField.set(ctx, defaultInitCtx);
                    gotDefaultField.set(ctx, gotDefault);
                } catch (IllegalAccessException e) {}
            }
        }
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader hierarchicalStreamReader, UnmarshallingContext unmarshallingContext) {
        return super.unmarshal(hierarchicalStreamReader, unmarshallingContext);
    }
    
    @SuppressWarnings("unchecked")
    public boolean canConvert(Class aClass) {
        // Matches only InitialContext itself, so subclasses such as InitialDirContext are not
        // handled by this converter.
        return InitialContext.class.equals(aClass);
    }
}
