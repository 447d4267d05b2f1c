/*
 * Keeps JDBC parameter metadata in a growable array of SingleParameterMetaData entries, addressed
 * by 1-based positions. An instance is either built empty and flagged as an avatar, or copied from
 * a driver's ParameterMetaData, where any attribute that fails to read gets a fallback. Setters,
 * findParameter and ensureType grow the array through ensureSize, which pads it with VARCHAR
 * defaults and, when a Row is passed, resizes that row's value count to match. Getters never grow
 * it and return a shared default entry for positions past the end; clone copies each entry.
 */
package com.obvelor.lisa.vse.jdbc.driver;

import java.sql.SQLException;
import java.sql.Types;

public class ParameterMetaData implements java.sql.ParameterMetaData, Cloneable
{

	/**
	 * Getters return this shared entry for positive positions past the end. Setters never reach it
	 * because they grow the array first.
	 */
	private static final SingleParameterMetaData DEFAULT_PARAMETER_MD = new SingleParameterMetaData();

	private SingleParameterMetaData[] metaData;

	/**
	 * True only when built by the no-argument constructor rather than copied from a real
	 * statement.
	 */
	private boolean avatar;

	public ParameterMetaData() {
		metaData = new SingleParameterMetaData[0];
		avatar = true;
	}

	/*
	 * Copies the metadata of every parameter; throws a SQLException if the
	 * parameter count cannot be read.
	 */
	ParameterMetaData(java.sql.ParameterMetaData md) throws SQLException
	{
		int count = md.getParameterCount();
		metaData = new SingleParameterMetaData[count];
		for (int loop=1; loop<=count; loop++) {
			metaData[loop-1] = new SingleParameterMetaData(md, loop);
		}

		avatar = false;
	}

	boolean isAvatar()
	{
		return avatar;
	}

	/**
	 * A null name leaves the metadata unchanged; an unknown name is appended by findParameter
	 * before its type is set.
	 */
	void ensureType(String paramName, int paramType, Row r)
	{
		if (paramName==null) {
			return; // don't know this parameter
		}
		int paramNumber = findParameter(paramName, r);
		ensureType(paramNumber, paramType, r);
	}

	void ensureType(int paramNumber, int paramType, Row r)
	{
		ensureSize(paramNumber, r);
		metaData[paramNumber-1].parameterType = paramType;
	}


	// ParameterMetaData interface
	/////////////////////////////////////////////////////////////////////


	public int getParameterCount()
	{
		return metaData.length;
	}

	/**
	 * Keeps the first min(old, new) entries and pads the rest with defaults. For example, 3
	 * entries resized to 5 keeps 3 and adds 2, and resized to 1 keeps the first. No Row is resized
	 * here.
	 */
	public void setParameterCount(int newCount)
	{
		SingleParameterMetaData[] work = new SingleParameterMetaData[newCount];
		int count = StrictMath.min(metaData.length, newCount);
		System.arraycopy(metaData, 0, work, 0, count);
		metaData = work;
		for (int loop=count; loop<newCount; loop++) {
			metaData[loop] = new SingleParameterMetaData();
		}
	}

	public String getParameterName(int param)
	{
		return getPMD(param, false).parameterName;
	}

	public void setParameterName(int param, String name)
	{
		getPMD(param, true).parameterName = name;
	}

	int findParameter(String parameterName)
	{
		return findParameter(parameterName, null);
	}

	/**
	 * As findParameter(String); when the name is appended and a row is given, the row's value
	 * count grows with the array.
	 */
	int findParameter(String parameterName, Row r)
	{
		// Names compare without case. A null name matches nothing, so each null lookup appends
		// another unnamed entry.
		for (int loop=0; loop<metaData.length; loop++) {
			if (parameterName!=null && parameterName.equalsIgnoreCase(metaData[loop].parameterName))
			{
				return loop+1;  // found it
			}
		}

		// not found
		int index = metaData.length;
		// Example: with 2 entries and an unknown name "id", index is 2, the array grows to 3,
		// entry 3 takes the name, and 3 is returned.
		int params = index+1;
		ensureSize(params, r);
		metaData[index].parameterName = parameterName;

		return params;

	}


	public int isNullable(int param)
	{
		return getPMD(param, false).nullability;
	}

	public void setNullability(int param, int nullability)
	{
		getPMD(param, true).nullability = nullability;
	}

	public boolean isSigned(int param)
	{
		return getPMD(param, false).signed;
	}

	public void setSigned(int param, boolean signed)
	{
		getPMD(param, true).signed = signed;
	}

	public int getPrecision(int param)
	{
		return getPMD(param, false).precision;
	}

	public void setPrecision(int param, int precision)
	{
		getPMD(param, true).precision = precision;
	}

	public int getParameterType(int param)
	{
		return getPMD(param, false).parameterType;
	}

	public void setParameterType(int param, int type)
	{
		getPMD(param, true).parameterType = type;
	}

	public String getParameterTypeName(int param)
	{
		return getPMD(param, false).parameterTypeName;
	}

	public void setParameterTypeName(int param, String name)
	{
		getPMD(param, true).parameterTypeName = name;
	}

	public String getParameterClassName(int param)
	{
		return getPMD(param, false).parameterClassName;
	}

	public void setParameterClassName(int param, String name)
	{
		getPMD(param, true).parameterClassName = name;
	}

	public String getOriginalClassName(int param)
	{
		return getPMD(param, false).originalClassName;
	}

	public void setOriginalClassName(int param, String name)
	{
		getPMD(param, true).originalClassName = name;
	}

	public int getParameterMode(int param)
	{
		return getPMD(param, false).parameterMode;
	}

	public void setParameterMode(int param, int mode)
	{
		getPMD(param, true).parameterMode = mode;
	}

	public int getScale(int param)
	{
		return getPMD(param, false).scale;
	}

	public void setScale(int param, int scale)
	{
		getPMD(param, true).scale = scale;
	}

	/**
	 * For position zero or below, a fresh default entry is returned that is not stored, so a
	 * setter's write there is not kept. With expand set, the array first grows to the position.
	 * Without it, the index test below falls back to the shared default.
	 */
	private SingleParameterMetaData getPMD(int param, boolean expand)
	{
		if (param>0) {
			int index = param-1;
			if (index>=metaData.length && expand) {
				ensureSize(param, null);
			}
			SingleParameterMetaData res = (index<metaData.length) ? metaData[index] : DEFAULT_PARAMETER_MD;
			return res;
		} else {
			return new SingleParameterMetaData();
		}
	}

	/**
	 * Only grows, never shrinks. Existing entries are kept and only the new null slots are filled.
	 * The Row's value count changes only when growth happens.
	 */
	void ensureSize(int minSize, Row r)
	{
		if (minSize>metaData.length) {
			SingleParameterMetaData[] work = new SingleParameterMetaData[minSize];
			System.arraycopy(metaData, 0, work, 0, metaData.length);
			metaData = work;
			for (int loop=0; loop<minSize; loop++) {
				if (metaData[loop]==null) {
					metaData[loop] = new SingleParameterMetaData();
				}
			}
			if (r!=null) {
				r.setValueCount(metaData.length);
			}
		}
	}

	/**
	 * super.clone alone would share the array, so a new array of cloned entries replaces it. Entry
	 * fields are primitives and Strings, so cloning each entry is enough. The class implements
	 * Cloneable, so the catch branch is not reached in practice.
	 */
	public Object clone()
	{
		ParameterMetaData c = null;
		try {
			c = (ParameterMetaData)super.clone();
			c.metaData = new SingleParameterMetaData[metaData.length];
			for (int loop=0; loop<metaData.length; loop++) {
				c.metaData[loop] = (SingleParameterMetaData)metaData[loop].clone();
			}
		} catch (CloneNotSupportedException cnse) {
			// ignore
		}
		return c;
	}




	public static final class SingleParameterMetaData implements Cloneable
	{
		private String parameterName = null;
		private int parameterType;
		private int parameterMode;
		private String parameterTypeName;
		private String parameterClassName;
		private String originalClassName;
		private int precision;
		private int scale;
		private int nullability;
		private boolean signed;

		/**
		 * Defaults describe a nullable IN VARCHAR parameter mapped to String with precision 255.
		 */
		SingleParameterMetaData()
		{
			parameterType = Types.VARCHAR;
			parameterMode = ParameterMetaData.parameterModeIn;
			parameterTypeName = "VARCHAR";
			parameterClassName = "java.lang.String";
			originalClassName = "java.lang.String";
			precision = 255;
			scale = 0;
			nullability = ParameterMetaData.parameterNullable;
			signed = false;
		}

		/**
		 * Each attribute is read in its own try so one failure falls back alone. These fallbacks
		 * differ from the no-argument defaults: precision 0, unknown mode and unknown nullability.
		 */
		SingleParameterMetaData(java.sql.ParameterMetaData md, int param) throws SQLException
		{
			try {
				parameterType = md.getParameterType(param);
			} catch (SQLException sqle) {
				parameterType = Types.VARCHAR;
			}
			try {
				parameterMode = md.getParameterMode(param);
			} catch (SQLException sqle) {
				parameterMode = ParameterMetaData.parameterModeUnknown;
			}
			try {
				parameterTypeName = md.getParameterTypeName(param);
			} catch (SQLException sqle) {
				parameterTypeName = "VARCHAR";
			}

			// Derived from the JDBC type through Row.getClassForType, while originalClassName
			// keeps what the source driver reported.
			parameterClassName = Row.getClassForType(parameterType).getName();

				try {
					originalClassName = md.getParameterClassName(param);
				} catch (SQLException sqle) {
					originalClassName = String.class.getName();
				}

			try {
				precision = md.getPrecision(param);
			} catch (SQLException sqle) {
				precision = 0;
			}

			try {
				scale = md.getScale(param);
			} catch (SQLException sqle) {
				scale = 0;
			}

			try {
				nullability = md.isNullable(param);
			} catch (SQLException sqle) {
				nullability = ParameterMetaData.parameterNullableUnknown;
			}

			try {
				signed = md.isSigned(param);
			} catch (SQLException sqle) {
				signed = false;
			}
		}

		public Object clone()
		{
			try {
				return super.clone();
			} catch (CloneNotSupportedException cnse) {
				return null;
			}
		}

	}


	//	 "Wrapper" interface;
	//
	/////////////////////////////////////////////////////////////////////////

	public boolean isWrapperFor(Class<?> wrappedClass) throws SQLException
	{
		// True when the requested class is this class or one of its supertypes or interfaces, such
		// as java.sql.ParameterMetaData.
		return (wrappedClass!=null)&&(wrappedClass.isAssignableFrom(getClass()));
	}

	public Object unwrap(Class wrappedClass) throws SQLException
	{
		if (isWrapperFor(wrappedClass)) {
			return (Object)this;
		} else {
			throw new SQLException(getClass().getCanonicalName()+" does not wrap "+wrappedClass.getCanonicalName());
		}
	}



}
