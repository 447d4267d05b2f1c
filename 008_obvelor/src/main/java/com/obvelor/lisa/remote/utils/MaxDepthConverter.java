package com.obvelor.lisa.remote.utils;

import com.obvelor.lisa.xstream.converters.Converter;
import com.obvelor.lisa.xstream.converters.MarshallingContext;
import com.obvelor.lisa.xstream.converters.UnmarshallingContext;
import com.obvelor.lisa.xstream.io.HierarchicalStreamReader;
import com.obvelor.lisa.xstream.io.HierarchicalStreamWriter;

/**
 * This class will limit how deep a Converter can walk a VSE. To use this
 * converter, initialize it with the max depth desired.
 * If the marshalling context goes deeper than the max depth, instead a
 * value tag will be written with the value "__OMITTED". When un-marshalling,
 * null is returned.
 *
 */
public class MaxDepthConverter implements Converter {
	/**
	 * The default of Integer.MAX_VALUE means canConvert is never true, so nothing is omitted until
	 * setMaxDepth is called.
	 */
	private int m_maxDepth = Integer.MAX_VALUE;

	/**
	 * Set the max depth
	 *
	 * @param maxDepth
	 */
	public void setMaxDepth(int maxDepth) {
		m_maxDepth = maxDepth;
	}

	/**
	 * Marshal the omitted message
	 *
	 * @param o
	 * @param w
	 * @param marshallingContext
	 * @see Converter
	 */
	public void marshal(Object o, HierarchicalStreamWriter w, MarshallingContext marshallingContext) {
		w.setValue("__OMITTED");
	}

	/**
	 * Does nothing
	 *
	 * @param r
	 * @param unmarshallingContext
	 * @return null
	 * @see Converter
	 */
	public Object unmarshal(HierarchicalStreamReader r, UnmarshallingContext unmarshallingContext) {
		return null;
	}

	/**
	 * Returns if we can convert based on the current depth
	 *
	 * @param aClass
	 * @return can convert
	 * @see Converter
	 */
	public boolean canConvert(Class aClass) {
		// The decision ignores the class and depends only on the current thread's path depth, so
		// this converter claims every type once the path is deeper than the limit.
		return VSEPathTracker.getCurrentPath().size() > m_maxDepth;
	}
}
