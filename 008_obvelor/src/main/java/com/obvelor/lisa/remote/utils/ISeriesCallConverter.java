/*
 * Converter that writes the placeholder value "__NULL" in place of certain connector objects and
 * reads every such value back as null. canConvert matches a class when Wrapper.is accepts it for
 * any name in a configurable semicolon-separated list or for one of four fixed class names.
 */
package com.obvelor.lisa.remote.utils;

import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.instrument.WiredString;
import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;
import com.obvelor.lisa.xstream.converters.Converter;
import com.obvelor.lisa.xstream.converters.MarshallingContext;
import com.obvelor.lisa.xstream.converters.UnmarshallingContext;
import com.obvelor.lisa.xstream.io.HierarchicalStreamReader;
import com.obvelor.lisa.xstream.io.HierarchicalStreamWriter;

public class ISeriesCallConverter implements Converter
{

    public static final String s_defaultIgnore = 
	       "com.ibm.j2ca.iseries.outbound.ISeriesManagedConnection;dummy.Class";
    
    public static final WiredString jca_xstream_ignore_list = Rules.wireString("lisa.pathfinder.jca.xstream.ignore.list", s_defaultIgnore, 3, "", "");

    String[] m_ignoreClasses = null;
    
    /**
     * The list is read once, at construction. If reading or splitting it throws, m_ignoreClasses
     * stays null and only the fixed names match.
     */
    public ISeriesCallConverter()
    {
	try
	{
	    if(jca_xstream_ignore_list.get() != null)
		m_ignoreClasses = jca_xstream_ignore_list.get().split(";");
	} catch (Throwable t)
	{
	    Log.getLogger().error("failed to parse xstream ignore list", t);	    
	}
    }
    
    @Override
    public void marshal(Object o, HierarchicalStreamWriter w, MarshallingContext c)
    {
	// Only the marker text is written and no state of o is recorded, which is why unmarshal
	// returns null.
	w.setValue("__NULL");
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader r, UnmarshallingContext c)
    {
	return null;
    }

    @Override
    public boolean canConvert(Class c)
    {
	
	if(m_ignoreClasses != null)
	{
	    for (int i = 0; i < m_ignoreClasses.length; i++)
	    {
		if (Wrapper.is(c, m_ignoreClasses[i]))
		    return true;
	    }
	    
	}
	return Wrapper.is(c, "com.ibm.connector2.iseries.pgmcall.ISeriesPgmCallConnection")
		|| Wrapper.is(c, "com.ibm.connector2.iseries.pgmcall.ProgramCallRecord")
		|| Wrapper.is(c, "com.ibm.ejs.j2c.ConnectionManager")
		|| Wrapper.is(c, "com.ibm.iseries.webint.WebIntProgramCall");
    }


}
