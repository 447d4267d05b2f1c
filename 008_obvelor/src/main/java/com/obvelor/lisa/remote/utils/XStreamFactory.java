/*
 * Builds and hands out XStream serializers for several payload kinds: virtualize serialization and
 * deserialization, transaction and full-transaction payloads, JDBC and SAP connection info, and
 * depth-limited partial dumps. Most kinds are cached per thread in a ThreadLocal, so each thread
 * reuses its own instance and its converters are registered only once. A global version counter,
 * bumped by resetStreams, makes the cached transaction and virtualize streams stale; each getter
 * compares its thread's recorded version and builds a fresh stream on mismatch. Serializing
 * streams write into a BoundedStringWriter capped by a Rules limit, and an overflow drops the
 * thread's cached stream and raises a size-exceeded exception.
 */
package com.obvelor.lisa.remote.utils;

import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.plumbing.JMSConnectionConstants;
import com.obvelor.lisa.remote.transactions.TransactionSizeExceededException;
import com.obvelor.lisa.remote.transactions.trackers.ConnectionInfo;
import com.obvelor.lisa.remote.transactions.trackers.DataSet;
import com.obvelor.lisa.remote.transactions.trackers.JCAInfo;
import com.obvelor.lisa.remote.transactions.trackers.JDBCDatum;
import com.obvelor.lisa.remote.transactions.trackers.MultiDataSet;
import com.obvelor.lisa.remote.transactions.trackers.ParamInfo;
import com.obvelor.lisa.remote.transactions.trackers.ResultSetColumn;
import com.obvelor.lisa.remote.transactions.trackers.SAPInfo;
import com.obvelor.lisa.remote.transactions.trackers.StatementInfo;
import com.obvelor.lisa.remote.transactions.trackers.StatementParameter;
import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;
import com.obvelor.lisa.remote.vse.IVSEInterceptor;
import com.obvelor.lisa.remote.vse.VSEConverter;
import com.obvelor.lisa.remote.vse.VSEDispatcher;
import com.obvelor.lisa.remote.vse.VSEException;
import com.obvelor.lisa.remote.vse.VSEFrame;
import com.obvelor.lisa.remote.vse.VSESizeExceededException;
import com.obvelor.lisa.xstream.XStream;
import com.obvelor.lisa.xstream.converters.Converter;
import com.obvelor.lisa.xstream.converters.MarshallingContext;
import com.obvelor.lisa.xstream.converters.UnmarshallingContext;
import com.obvelor.lisa.xstream.converters.collections.CollectionConverter;
import com.obvelor.lisa.xstream.core.DefaultConverterLookup;
import com.obvelor.lisa.xstream.core.util.ClassLoaderReference;
import com.obvelor.lisa.xstream.core.util.CompositeClassLoader;
import com.obvelor.lisa.xstream.io.HierarchicalStreamReader;
import com.obvelor.lisa.xstream.io.HierarchicalStreamWriter;
import com.obvelor.lisa.xstream.io.xml.QuirklessPrettyPrintWriter;
import com.obvelor.lisa.xstream.io.xml.QuirklessXppDriver;

import java.io.Writer;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 *  to ensure we have a common way of creating the streams required for serialization
 */
public class XStreamFactory {
	/**
	 * Single stream shared by all threads when Rules.transaction_use_global_xstream is on. It is
	 * built lazily inside the synchronized getGlobal and cleared by resetStreams.
	 */
	private static XStream s_global = null;
	/**
	 * Per-thread cache slots, one per stream kind. A slot is cleared when its stream overflows its
	 * size bound, so that thread's next call builds a new stream.
	 */
	private static final ThreadLocal s_txXs = new ThreadLocal(); // ref to XStream or null (not set)
	private static final ThreadLocal s_ftxXs = new ThreadLocal(); // ref to XStream or null (not set)
	private static final ThreadLocal s_vsesXs = new ThreadLocal(); // ref to XStream or null (not set)
    private static final ThreadLocal s_vsedsXs = new ThreadLocal(); // ref to XStream or null (not set)
	private static final ThreadLocal s_pfXs = new ThreadLocal(); // ref to XStream or null (not set)
    private static final ThreadLocal s_sapXs = new ThreadLocal(); // ref to XStream or null (not set)
    /**
     * Version of s_streamGlobalVersion that each thread last synced with, per versioned stream
     * kind. It is only updated when a cached stream is found stale and discarded.
     */
    private static IntThreadLocal s_txStreamLocalVersion = new IntThreadLocal();
    private static IntThreadLocal s_vseStreamLocalVersion = new IntThreadLocal();
    private static IntThreadLocal s_vsedsStreamLocalVersion = new IntThreadLocal();
    private static IntThreadLocal s_ftxStreamLocalVersion = new IntThreadLocal();
    /**
     * Incremented by resetStreams. Threads compare their own recorded version against it lazily on
     * their next getter call.
     */
    private static int s_streamGlobalVersion = 0;
	
	/** get the configured transaction limit */
	public static int getMaxTransactionSize() {
		// The same limit caps the BoundedStringWriter used by the transaction streams' toXML.
		return Rules.transaction_max_graph_size.get();
	}
	
	/** set the configured transaction limit */
	public static void setMaxTransactionSize(int sz) {
		// Takes effect on the next toXML call, because the bound is read each time a writer is
		// built.
		Rules.transaction_max_graph_size.set(sz);
	}
	
	/**
	 * Caps both the virtualize serialization writer and each partialXStream attempt.
	 */
	public static void setMaxVSESize(int sz) {
		Rules.virtualize_max_graph_size.set(sz);
	}
	
	/**
	 * When false, the VSE getters neither read nor save their ThreadLocal, so every call builds
	 * and configures a new stream.
	 */
	public static void setVirtualizeStreamReuse(boolean reuse) {
		Rules.virtualize_stream_reuse.set(reuse);
    }
    
    public static void resetStreams() {
        // Bumping the version marks every thread's cached transaction, full-transaction and
        // virtualize streams stale without touching other threads' ThreadLocals. JDBC and SAP
        // streams carry no version and are kept.
        s_streamGlobalVersion++;
        // Dropping the shared instance makes the next getGlobal call build and register converters
        // on a new one.
        s_global = null;
    }
	
	/** get the xstream to use to serialize a framework payload */
	public static XStream newVSESerializationStream() {
		// With reuse off, xs starts null here, so the block below always runs and nothing is
		// cached.
		XStream xs = Rules.virtualize_stream_reuse.get() ? (XStream)s_vsesXs.get() : null;
        // Example: after one resetStreams the global version is 1 while this thread's version is
        // 0. The cached stream is discarded, the local version is set to 1, and a new stream is
        // built; the next call sees 1 == 1 and reuses it.
        if(xs != null && s_streamGlobalVersion != s_vseStreamLocalVersion.get()) {
            xs = null;
            s_vseStreamLocalVersion.set(s_streamGlobalVersion);
        }
		if (xs == null) {
			// create a stream
            xs = new XStream(new QuirklessXppDriver()){
                // Installs a VSEPathTracker as the writer listener for this call only. The finally
                // block clears it and unregisters it even when writing fails.
                public String toXML(Object obj) {
                    final VSEPathTracker tracker = new VSEPathTracker();
                    try {
                        QuirklessPrettyPrintWriter.addListener(tracker);
                        return (String) AccessController.doPrivileged(
                            new PrivilegedAction() { 
                                public Object run() {
                                    try {
                                        // The writer is bounded by virtualize_max_graph_size;
                                        // exceeding it surfaces as the IllegalStateException
                                        // caught below.
                                        Writer writer = new BoundedStringWriter(Rules.virtualize_max_graph_size.get());
                                        toXML(obj, writer);
                                        return writer.toString();
                                    } catch (IllegalStateException e) {
                                        // Forgets this thread's cached stream before throwing, so
                                        // the next call rebuilds it. The exception carries the
                                        // class name of the object that was too large.
                                        s_vsesXs.set(null);
                                        throw new VSESizeExceededException(obj.getClass().getName(), e);
                                    }
                                } 
                            }
                        );
                    } finally {
                        tracker.clear();
                        QuirklessPrettyPrintWriter.addListener(null);
                    }
                }
            };

			// register specific converters
			// we need an exception handling converter but the default reflection based one is ok for now
			VSEConverter vc = new VSEConverter();
			// At low priority, VSEConverter is only a fallback after the more specific converters
			// registered below.
			xs.registerConverter(vc, XStream.PRIORITY_LOW); // lowest priority

			// special tibco converter
			xs.registerConverter(new ContextConverter(xs.getMapper(), xs.getReflectionProvider()), XStream.PRIORITY_LOW); // same as VSEConverter, have to be over reflection
			TibcoConverter tc = new TibcoConverter();
			// The very high priority converters are consulted before XStream's defaults and the
			// low priority fallbacks above.
			xs.registerConverter(tc, XStream.PRIORITY_VERY_HIGH); // highest priority

			// servlet container hack to ignore servlet requests
			OmitServletObjectConverter osc = new OmitServletObjectConverter();
			xs.registerConverter(osc, XStream.PRIORITY_VERY_HIGH); // highest priority
			
			// sdo converter
			SDOConverter sdc = new SDOConverter();
			xs.registerConverter(sdc, XStream.PRIORITY_VERY_HIGH); // highest priority
			
			// for i5 converter
			ISeriesCallConverter icc = new ISeriesCallConverter();
			xs.registerConverter(icc, XStream.PRIORITY_VERY_HIGH); // highest priority

			// for secure cipher
			SecureConverter secc = new SecureConverter();
			xs.registerConverter(secc, XStream.PRIORITY_VERY_HIGH); // highest priority
			
			// Each custom interceptor receives the fresh stream once, after the built-in
			// converters are registered. Cached streams are not passed to them again.
			for (Iterator i = VSEDispatcher.getCustomInterceptors().iterator(); i.hasNext();) {
				IVSEInterceptor in = (IVSEInterceptor) i.next();
				in.onNewStream(xs);
			}
			
			// A stream is saved only when reuse is on, matching the read at the top of the method.
			if (Rules.virtualize_stream_reuse.get())
				s_vsesXs.set(xs); // save the stream for next run
		}

		return xs;
	}

	/** get the xstream to use to de-serialize a framework payload */
	public static XStream newVSEDeserializationStream() {
		// Same reuse and version handling as the serialization getter, but using the
		// deserialization slots.
		XStream xs = Rules.virtualize_stream_reuse.get() ? (XStream)s_vsedsXs.get() : null;
        if(xs != null && s_streamGlobalVersion != s_vsedsStreamLocalVersion.get()) {
            xs = null;
            s_vsedsStreamLocalVersion.set(s_streamGlobalVersion);
        }
		if (xs == null) {
			// create a stream
            xs = new XStream(null, new QuirklessXppDriver(), new MegaClassLoader(), null, new DefaultConverterLookup(), null) {
                // The XML declaration is stripped only for the root check. A document whose root
                // starts with IDataXMLCoder is passed unchanged to WMConverter.unmarshal instead
                // of XStream.
                public Object fromXML(String xml) {
                    String nxml = StringUtils.stripXMLInstruction(xml);
                    if(nxml != null && nxml.trim().startsWith("<IDataXMLCoder")) 
                        return WMConverter.unmarshal(xml);
                    // When nulls are not included, parse errors propagate unchanged. Otherwise
                    // they are wrapped in a VSEException whose message suggests the include.nulls
                    // setting.
                    if(!VSEFrame.isIncludeNulls()) 
                        return super.fromXML(xml);
                    try { 
                        return super.fromXML(xml);
                    } catch (Exception e) {
                        throw new VSEException(e.getMessage()+". You may try to re-record with lisa.agent.virtualize.include.nulls set to false.", e);
                    }
                }
            };

			// register specific converters

			// special tibco converter
			TibcoConverter tc = new TibcoConverter();
			// The reading side registers fewer converters than the writing side: no VSEConverter,
			// ContextConverter, servlet or iSeries converter.
			xs.registerConverter(tc, XStream.PRIORITY_VERY_HIGH); // highest priority

			// sdo converter
			SDOConverter sdc = new SDOConverter();
			xs.registerConverter(sdc, XStream.PRIORITY_VERY_HIGH); // highest priority
			
			// for secret cipher
			SecureConverter secc = new SecureConverter();
			xs.registerConverter(secc, XStream.PRIORITY_VERY_HIGH); // highest priority
			
			// Interceptors see deserialization streams too, once per new stream.
			for (Iterator i = VSEDispatcher.getCustomInterceptors().iterator(); i.hasNext();) {
				IVSEInterceptor in = (IVSEInterceptor) i.next();
				in.onNewStream(xs);
			}			

			if (Rules.virtualize_stream_reuse.get())
				s_vsedsXs.set(xs); // save the stream for next run
		}

		return xs;
	}

	/**
	 * check if we have a framework transaction stream created
	 * note, this doesn't mean that we won't be making a new one first time thru
	 * @return true if it does exist
	 */
	public static boolean hasTransactionStream() {
        // True only when this thread has a cached stream built under the current global version.
        // When the global-stream rule is on, newTransactionStream never fills the slot, so the
        // result stays false.
        return s_txXs.get() != null && s_streamGlobalVersion == s_txStreamLocalVersion.get();
	}
	
	/** get the xstream to use to serialize a framework transaction payload */
	public static XStream newTransactionStream() {
		// Transaction streams ignore the reuse flag and are always cached per thread.
		XStream xs = (XStream)s_txXs.get();
        if(xs != null && s_streamGlobalVersion != s_txStreamLocalVersion.get()) {
            xs = null;
            s_txStreamLocalVersion.set(s_streamGlobalVersion);
        }
		if (xs == null) {
			// Returns before the registration below, because getGlobal has already registered the
			// converters on the shared instance.
			if (Rules.transaction_use_global_xstream.get())
				return getGlobal(); // converters are registered once when the global stream is created
			else
				s_txXs.set(xs = newXStream(s_txXs, false)); // save the stream for next run

			// Converters are registered after caching, on the same instance, and only on this
			// first build.
			registerTransactionConverters(xs);
		}

		return xs;
	}

	/** get the xstream to use to serialize a framework full transaction payload */
	public static XStream newFullTransactionStream() {
		XStream xs = (XStream)s_ftxXs.get();
        if(xs != null && s_streamGlobalVersion != s_ftxStreamLocalVersion.get()) {
            xs = null;
            s_ftxStreamLocalVersion.set(s_streamGlobalVersion);
        }
		if (xs == null) {
			if (Rules.transaction_use_global_xstream.get())
				return getGlobal(); // converters are registered once when the global stream is created
			else
				s_ftxXs.set(xs = newXStream(s_ftxXs, true)); // save the stream for next run

			registerTransactionConverters(xs);
		}

		return xs;
	}

	/** get the xstream to use to save pre and post framework JDBC payload info */
	public static XStream newJDBCStream() {
		// The JDBC stream is cached per thread with no version check, so resetStreams does not
		// replace it.
		XStream xs = (XStream)s_pfXs.get();
		if (xs == null) {
            xs = new XStream(new QuirklessXppDriver());
            // The aliases and attribute settings define the XML names written and read. Renaming
            // any of them changes the format on both sides.
            xs.alias("jdbc", ConnectionInfo.class);
            // ConnectionInfo
            xs.useAttributeFor(ConnectionInfo.class, "m_driverClass");
            xs.useAttributeFor(ConnectionInfo.class, "m_driverMethod");
            xs.useAttributeFor(ConnectionInfo.class, "m_connectionClass");
            xs.aliasField("driverClass", ConnectionInfo.class, "m_driverClass");
            xs.aliasField("driverMethod", ConnectionInfo.class, "m_driverMethod");
            xs.aliasField("connectionclass", ConnectionInfo.class, "m_connectionClass");
            xs.aliasField("url", ConnectionInfo.class, "m_url");
            xs.aliasField("properties", ConnectionInfo.class, "m_properties");
            xs.aliasField("extra", ConnectionInfo.class, "m_extra");

            // StatementInfo
            xs.alias("sql", StatementInfo.class);
            // ParamInfo
            xs.alias("param", ParamInfo.class);
            // StatmentInfo
            xs.aliasField("query", StatementInfo.class, "m_sql");
            xs.aliasField("procDef", StatementInfo.class, "m_procDef");
            xs.aliasField("batchSqls", StatementInfo.class, "m_batchSqls");
            xs.aliasField("batchParameterss", StatementInfo.class, "m_batchParams");
            xs.useAttributeFor(StatementInfo.class, "m_statementClass");
            xs.useAttributeFor(StatementInfo.class, "m_connectionClass");
            xs.useAttributeFor(StatementInfo.class, "m_connectionMethod");
            xs.aliasField("statementclass", StatementInfo.class,"m_statementClass");
            xs.aliasField("connectionclass", StatementInfo.class,"m_connectionClass");
            xs.aliasField("connectionmethod", StatementInfo.class,"m_connectionMethod");
            xs.aliasField("parametersMetaData", StatementInfo.class,"m_paramMetaData");
            xs.aliasField("specifiedParameters", StatementInfo.class,"m_params");
            // In legacy mode m_procDef is left out of the output entirely, even though it is
            // aliased above.
            if (Rules.LEGACY) xs.omitField(StatementInfo.class, "m_procDef");
            // ParamInfo
            xs.useAttributeFor(ParamInfo.class, "m_keyType");
            xs.useAttributeFor(ParamInfo.class, "m_valueType");
            xs.aliasField("key", ParamInfo.class, "m_key");
            xs.aliasField("value", ParamInfo.class, "m_value");
            xs.aliasField("keytype", ParamInfo.class, "m_keyType");
            xs.aliasField("valuetype", ParamInfo.class, "m_valueType");
            // ResultSetInfo
            xs.alias("multiset", MultiDataSet.class);
            xs.aliasField("datasets", MultiDataSet.class,"m_dataSets");
            xs.aliasField("updatecounts", MultiDataSet.class,"m_updateCounts");
            xs.aliasField("outparams", MultiDataSet.class,"m_outParams");
            xs.alias("dataset", DataSet.class);
            xs.aliasField("rsclass", DataSet.class,"m_rsClass");
            xs.aliasField("rsindex", DataSet.class,"m_rsIndex");
            xs.aliasField("columns", DataSet.class,"m_rsMetaData");
            xs.aliasField("rows", DataSet.class,"m_data");
            xs.useAttributeFor(DataSet.class, "m_rsClass");
            xs.useAttributeFor(DataSet.class, "m_rsIndex");
            xs.alias("column", ResultSetColumn.class);
            xs.useAttributeFor(ResultSetColumn.class, "name");
            xs.useAttributeFor(ResultSetColumn.class, "label");
            xs.useAttributeFor(ResultSetColumn.class, "displaySize");
            xs.useAttributeFor(JDBCDatum.class, "className");
            xs.useAttributeFor(JDBCDatum.class, "type");
            xs.useAttributeFor(JDBCDatum.class, "typeName");
            xs.useAttributeFor(JDBCDatum.class, "precision");
            xs.useAttributeFor(JDBCDatum.class, "scale");
            xs.useAttributeFor(JDBCDatum.class, "nullable");
            xs.useAttributeFor(ResultSetColumn.class, "autoIncrement");
            xs.useAttributeFor(ResultSetColumn.class, "caseSensitive");
            xs.useAttributeFor(ResultSetColumn.class, "currency");
            xs.useAttributeFor(JDBCDatum.class, "signed");
            xs.useAttributeFor(ResultSetColumn.class, "searchable");
            xs.useAttributeFor(ResultSetColumn.class, "readOnly");
            xs.useAttributeFor(ResultSetColumn.class, "writable");
            xs.useAttributeFor(ResultSetColumn.class, "definitelyWritable");
            xs.useAttributeFor(ResultSetColumn.class, "catalog");
            xs.useAttributeFor(ResultSetColumn.class, "schema");
            xs.useAttributeFor(ResultSetColumn.class, "table");
            xs.alias("parameterMetaData", StatementParameter.class);
            xs.useAttributeFor(StatementParameter.class, "mode");
            xs.useAttributeFor(JDBCDatum.class, "className");
            xs.useAttributeFor(JDBCDatum.class, "type");
            xs.useAttributeFor(JDBCDatum.class, "typeName");
            xs.useAttributeFor(JDBCDatum.class, "precision");
            xs.useAttributeFor(JDBCDatum.class, "scale");
            xs.useAttributeFor(JDBCDatum.class, "nullable");
            xs.useAttributeFor(JDBCDatum.class, "signed");
            
            // JCAInfo
            xs.aliasField("connectionFactoryClass", JCAInfo.class,"m_connectionFactoryClass");            
            xs.aliasField("connectionClass", JCAInfo.class,"m_connectionClass");            
            xs.aliasField("interactionClass", JCAInfo.class,"m_interactionClass");            
            xs.aliasField("recordClass", JCAInfo.class,"m_recordClass");            
            // These JCAInfo fields are written under dotted JNDI property names.
            xs.aliasField("java.naming.factory.initial", JCAInfo.class, "m_jndiFactory");
            xs.aliasField("java.naming.provider.url", JCAInfo.class, "m_jndiUrl");
            xs.aliasField("jndi.name", JCAInfo.class, "m_jndiName");
            xs.aliasField("connectionSpec", JCAInfo.class,"m_connectionSpec");            
            xs.aliasField("FunctionName", JCAInfo.class,"m_functionName");            
            xs.aliasField("FunctionSetName", JCAInfo.class,"m_functionSet");                        
            xs.aliasField("InteractionVerb", JCAInfo.class,"m_interactionVerb");                        
            xs.aliasField("ExecutionTimeout", JCAInfo.class,"m_executionTimeout");                       
            xs.aliasField("ProgramName", JCAInfo.class,"m_programName");

            // This converter handles IdentityHashMap, IdentityWeakReferenceMap and Unknown. It
            // writes only the map's values as a collection, so the keys are not stored.
            xs.registerConverter(new CollectionConverter(xs.getMapper()) {
                public boolean canConvert(Class c) {
                    return c.equals(IdentityHashMap.class) || c.equals(IdentityWeakReferenceMap.class) || c.equals(Unknown.class);
                }
                public void marshal(Object o, HierarchicalStreamWriter w, MarshallingContext c) {
                    super.marshal(((Map)o).values(), w, c); 
                }
                // Whichever of the three types was written, reading it back yields an
                // IdentityHashMap. Each child must be a DataSet. Example: writing {rs1 -> ds1}
                // stores only ds1; inside the agent process reading gives {ds1.generateResultSet()
                // -> ds1}, elsewhere {ds1 -> ds1}.
                public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext c) {
                    Map ds = new IdentityHashMap();
                    while (reader.hasMoreChildren()) {
                        reader.moveDown();
                        DataSet item = (DataSet) readItem(reader, c, ds);
                        ds.put(JMSConnectionConstants.isAgentProcess() ? item.generateResultSet() : item, item);
                        reader.moveUp();
                    }
                    return ds;
                }
                    
            });

            // Live JDBC objects, including connections, statements, result sets and LOBs, are
            // written as empty elements and read back as null. The JDBC 4 types are matched by
            // name through Wrapper.is rather than by class literal.
            xs.registerConverter(new Converter() {
                public boolean canConvert(Class aClass) {
                    return Connection.class.isAssignableFrom(aClass) || Statement.class.isAssignableFrom(aClass) || 
                            ResultSet.class.isAssignableFrom(aClass) || Clob.class.isAssignableFrom(aClass) ||
                            Blob.class.isAssignableFrom(aClass) || Wrapper.is(aClass, "java.sql.SQLXML") ||
                            Wrapper.is(aClass, "java.sql.NClob") || Wrapper.is(aClass, "java.sql.SQLInput") ||
                            Wrapper.is(aClass, "java.sql.SQLOutput");
                }
                public void marshal(Object o, HierarchicalStreamWriter hierarchicalStreamWriter, MarshallingContext marshallingContext) {
                }
                public Object unmarshal(HierarchicalStreamReader hierarchicalStreamReader, UnmarshallingContext unmarshallingContext) {
                    return null;
                }
            });
			// secure cipher, just in case
			SecureConverter secc = new SecureConverter();
			// Registered last, at very high priority, so it is consulted before the other
			// converters on this stream.
			xs.registerConverter(secc, XStream.PRIORITY_VERY_HIGH); // highest priority
			s_pfXs.set(xs);
		}
		return xs;
	}
    
    /** get the xstream to use to save pre and post framework SAP payload info */
    public static XStream newSAPStream() {
        // The SAP stream is cached per thread with no version check or reuse flag.
        XStream xs = (XStream)s_sapXs.get();
        if (xs == null) {
            xs = new XStream(new QuirklessXppDriver());
            // Only the destination class is written as an attribute; the other SAPInfo fields
            // become child elements under the aliases below.
            xs.useAttributeFor(SAPInfo.class, "m_destinationClass");
            xs.aliasField("destinationClass", SAPInfo.class, "m_destinationClass");
            xs.aliasField("destinationName", SAPInfo.class, "m_destinationName");
            xs.aliasField("destinationProperties", SAPInfo.class, "m_destinationProperties");
            xs.aliasField("destinationAttributesClass", SAPInfo.class, "m_destinationAttributesClass");
            xs.aliasField("destinationAttributes", SAPInfo.class, "m_destinationAttributes");
            xs.aliasField("connectionString", SAPInfo.class, "m_connectionString");
            xs.aliasField("host", SAPInfo.class, "m_host");
            xs.aliasField("systemNumber", SAPInfo.class, "m_systemNumber");
            xs.aliasField("userName", SAPInfo.class, "m_userName");
            xs.aliasField("password", SAPInfo.class, "m_password");
            xs.aliasField("language", SAPInfo.class, "m_language");
            xs.aliasField("client", SAPInfo.class, "m_client");
            xs.aliasField("sid", SAPInfo.class, "m_sid");
            s_sapXs.set(xs);
        }
        return xs;
    }
    
    /**
     * Builds the stream inside doPrivileged. tl is the slot cleared on overflow, and callers that
     * do not cache pass a throwaway ThreadLocal. mega selects MegaClassLoader over a
     * CompositeClassLoader.
     */
    private static XStream newXStream(final ThreadLocal tl, final boolean mega) {
        return (XStream) AccessController.doPrivileged(
            new PrivilegedAction() { 
                public Object run() {
                    ClassLoader cl; 
                    if (mega)
                        cl = new MegaClassLoader();
                    else
                        cl = new ClassLoaderReference(new CompositeClassLoader());
                    XStream xs = new XStream(null, new QuirklessXppDriver(), cl, null, new DefaultConverterLookup(), null) {
                        public String toXML(Object obj) {
                            // Objects that WMConverter accepts skip XStream and the size bound
                            // entirely.
                            if(obj != null && WMConverter.canConvert(obj.getClass())) {
                                return WMConverter.marshal(obj);
                            } else { 
                                return (String) AccessController.doPrivileged(
                                    new PrivilegedAction() { 
                                        public Object run() {
                                            try {
                                                // Bounded by transaction_max_graph_size, which is
                                                // read on each call.
                                                Writer writer = new BoundedStringWriter(Rules.transaction_max_graph_size.get());
                                                toXML(obj, writer);
                                                return writer.toString();
                                            } catch (IllegalStateException ise) {
                                                // Clears the caller's slot so that thread rebuilds
                                                // the stream next time, then reports the class of
                                                // the oversized object.
                                                tl.set(null);
                                                throw new TransactionSizeExceededException(obj.getClass().getName(), ise);
                                            }
                                        } 
                                    }
                                );
                            }
                        }
                    };
                    return xs;
                }
            }
        );
    }
	
	/**
	 * partial xstream save
	 * @param o object to save
	 * @param sb writer at (possibly truncated)
	 */
	public static int partialXStream(Object o, final StringBuffer sb, int startDepth) {
        // Tries depths from startDepth down to 1 on a new stream each time. The first attempt that
        // succeeds is appended and its depth returned. Example: with startDepth 3, if depth 3
        // overflows and depth 2 fits, the depth-2 XML is appended and 2 is returned. If every
        // depth fails, or startDepth is 0 or less, the result is 0 and sb is untouched.
        for(int i = startDepth; i > 0; i--) {
            // The two-argument toXML used below bypasses the overridden one-argument toXML, so
            // neither the WMConverter shortcut nor the transaction bound applies here.
            final XStream xs = newXStream(new ThreadLocal(), false);

            // register specific converters
            // we need an exception handling converter but the default reflection based one is ok for now
            VSEConverter vc = new VSEConverter();
            xs.registerConverter(vc, XStream.PRIORITY_LOW); // lowest priority

            // special tibco converter
            TibcoConverter tc = new TibcoConverter();
            xs.registerConverter(tc, XStream.PRIORITY_VERY_HIGH); // highest priority

            // sdo converter
            SDOConverter sdc = new SDOConverter();
            xs.registerConverter(sdc, XStream.PRIORITY_VERY_HIGH); // highest priority

            // for about secure cipher
            SecureConverter secc = new SecureConverter();
            xs.registerConverter(secc, XStream.PRIORITY_VERY_HIGH); // highest priority

            // Registered without a priority. Its depth limit is set to the current attempt's depth
            // before writing.
            MaxDepthConverter mdc = new MaxDepthConverter();
            xs.registerConverter(mdc);      
            final VSEPathTracker tracker = new VSEPathTracker();
            // The tracker is attached for this attempt only; finally removes it whether the
            // attempt succeeds or fails.
            QuirklessPrettyPrintWriter.addListener(tracker);
            mdc.setMaxDepth(i);
            try {
                final Object fo = o;
                String ostr = (String) AccessController.doPrivileged(
                    new PrivilegedAction() { 
                        public Object run() {
                            Writer writer = new BoundedStringWriter(Rules.virtualize_max_graph_size.get());
                            xs.toXML(fo, writer);
                            return writer.toString();
                        } 
                    }
                );
                // Output is appended only after a complete successful write, so a failed attempt
                // leaves nothing in sb.
                sb.append(ostr);
                return i;
            } catch (Exception e) {
                // retry with a smaller depth
            } finally {
                tracker.clear();
                QuirklessPrettyPrintWriter.addListener(null);
            }
        }
        // Reached when every depth failed.
        return 0;
	}
	
    /**
     * Synchronized so that threads racing on first use build and configure only one shared stream.
     */
    private synchronized static XStream getGlobal() {
        if (s_global == null) {
            s_global = newXStream(new ThreadLocal(), false);
            registerTransactionConverters(s_global);
        }
        return s_global;
    }

	/** register the converters shared by the transaction, full transaction and global streams */
	private static void registerTransactionConverters(XStream xs) {
		// register specific converters
		// we need an exception handling converter but the default reflection based one is ok for now
		VSEConverter vc = new VSEConverter();
		// These five converters are shared by the transaction, full-transaction and global
		// streams. VSEConverter is the low priority fallback; the rest take precedence over
		// XStream's defaults.
		xs.registerConverter(vc, XStream.PRIORITY_LOW); // lowest priority

		// special tibco converter
		TibcoConverter tc = new TibcoConverter();
		xs.registerConverter(tc, XStream.PRIORITY_VERY_HIGH); // highest priority

		// sdo converter
		SDOConverter sdc = new SDOConverter();
		xs.registerConverter(sdc, XStream.PRIORITY_VERY_HIGH); // highest priority
		
		// for i5 converter
		ISeriesCallConverter icc = new ISeriesCallConverter();
		// The iSeries converter is registered here and on the virtualize serialization stream, but
		// not in partialXStream or on the deserialization stream.
		xs.registerConverter(icc, XStream.PRIORITY_VERY_HIGH); // highest priority

		// for about secure cipher
		SecureConverter secc = new SecureConverter();
		xs.registerConverter(secc, XStream.PRIORITY_VERY_HIGH); // highest priority
	}
}
