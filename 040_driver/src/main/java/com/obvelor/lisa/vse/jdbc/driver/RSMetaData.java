/*
 * Keeps result set column metadata in an array of ColumnMetaData entries addressed by 1-based
 * column numbers. An instance starts empty, is sized with setColumnCount and then filled through
 * setters, or is copied from another ResultSetMetaData. Unlike ParameterMetaData, accessors never
 * grow the array, so a column outside 1..getColumnCount() throws ArrayIndexOutOfBoundsException.
 * findColumn maps a label to its number, and clone copies each entry.
 */
package com.obvelor.lisa.vse.jdbc.driver;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class RSMetaData implements ResultSetMetaData, Cloneable
{

	private ColumnMetaData[] metaData;

	public RSMetaData() {
		metaData = new ColumnMetaData[0];
	}

	/*
	 * Copies the metadata of every column; a null source yields no columns.
	 */
	RSMetaData(ResultSetMetaData md) throws SQLException {
		// A null source gives zero columns instead of failing.
		int count = (md==null) ? 0 : md.getColumnCount();
		metaData = new ColumnMetaData[count];
		for (int loop=1; loop<=count; loop++) {
			metaData[loop-1] = new ColumnMetaData(md, loop);
		}
	}

	/**
	 * Searches labels linearly and ignores case, so the first of any duplicate labels wins. A null
	 * name matches only a null label. Example: with labels "ID" and "name", findColumn("NAME")
	 * returns 2. A miss throws SQLException rather than returning a sentinel.
	 */
	int findColumn(String colName) throws SQLException {
		for (int loop=0; loop<metaData.length; loop++) {
			if ((colName==null && metaData[loop].columnLabel==null) ||
			    (colName!=null && colName.equalsIgnoreCase(metaData[loop].columnLabel))) {
				return loop+1;  // found it
			}
		}

		throw new SQLException("No column labeled \""+colName+"\" found.");
	}



	// ResultSetMetaData interface
	/////////////////////////////////////////////////////////////////////

	public boolean isAutoIncrement(int column) {
		// Each accessor subtracts 1 to turn the JDBC column number into an array index, so column
		// 0 throws.
		return metaData[column-1].autoIncrement;
	}

	public void setAutoIncrement(int column, boolean autoIncrement) {
		metaData[column-1].autoIncrement = autoIncrement;
	}

	public boolean isCaseSensitive(int column) {
		return metaData[column-1].caseSensitive;
	}

	public void setCaseSensitive(int column, boolean caseSensitive) {
		metaData[column-1].caseSensitive = caseSensitive;
	}

	public boolean isSearchable(int column) {
		return metaData[column-1].searchable;
	}

	public void setSearchable(int column, boolean searchable) {
		metaData[column-1].searchable = searchable;
	}

	public boolean isCurrency(int column) {
		return metaData[column-1].currency;
	}

	public void setCurrency(int column, boolean currency) {
		metaData[column-1].currency = currency;
	}

	public int isNullable(int column) {
		return metaData[column-1].nullability;
	}

	public void setNullability(int column, int nullability) {
		metaData[column-1].nullability = nullability;
	}

	public boolean isSigned(int column) {
		return metaData[column-1].signed;
	}

	public void setSigned(int column, boolean signed) {
		metaData[column-1].signed = signed;
	}

	public int getColumnDisplaySize(int column) {
		return metaData[column-1].columnDisplaySize;
	}

	public void setColumnDisplaySize(int column, int size) {
		metaData[column-1].columnDisplaySize = size;
	}


	public String getColumnLabel(int column) {
		return metaData[column-1].columnLabel;
	}

	public void setColumnLabel(int column, String name) {
		metaData[column-1].columnLabel = name;
	}

	public String getSchemaName(int column) {
		return metaData[column-1].schemaName;
	}

	public void setSchemaName(int column, String name) {
		metaData[column-1].schemaName = name;
	}

	public int getPrecision(int column) {
		return metaData[column-1].precision;
	}

	public void setPrecision(int column, int precision) {
		metaData[column-1].precision = precision;
	}

	public String getTableName(int column) {
		return metaData[column-1].tableName;
	}

	public void setTableName(int column, String name) {
		metaData[column-1].tableName = name;
	}

	public String getCatalogName(int column) {
		return metaData[column-1].catalogName;
	}

	public void setCatalogName(int column, String name) {
		metaData[column-1].catalogName = name;
	}

	public int getColumnType(int column) {
		return metaData[column-1].columnType;
	}

	public void setColumnType(int column, int type) {
		metaData[column-1].columnType = type;
	}

	public String getColumnTypeName(int column) {
		return metaData[column-1].columnTypeName;
	}

	public void setColumnTypeName(int column, String name) {
		metaData[column-1].columnTypeName = name;
	}

	public boolean isWritable(int column) {
		return metaData[column-1].writable;
	}

	public void setWritable(int column, boolean writable) {
		metaData[column-1].writable = writable;
	}

	public boolean isDefinitelyWritable(int column) {
		return metaData[column-1].definitelyWritable;
	}

	public void setDefinitelyWritable(int column, boolean definitelyWritable) {
		metaData[column-1].definitelyWritable = definitelyWritable;
	}

	public String getColumnClassName(int column) {
		return metaData[column-1].columnClassName;
	}

	public void setColumnClassName(int column, String name) {
		metaData[column-1].columnClassName = name;
	}

	public String getOriginalClassName(int column) {
		return metaData[column-1].originalClassName;
	}

	public void setOriginalClassName(int column, String name) {
		metaData[column-1].originalClassName = name;
	}

	public boolean isReadOnly(int column) {
		return metaData[column-1].readOnly;
	}

	public void setReadOnly(int column, boolean readOnly) {
		metaData[column-1].readOnly = readOnly;
	}

	public int getColumnCount() {
		return metaData.length;
	}

	/**
	 * Discards every existing entry, unlike ParameterMetaData.setParameterCount, which keeps them.
	 * The new entries have null strings, zero numbers and false flags until their setters are
	 * called.
	 */
	public void setColumnCount(int newCount) {
		metaData = new ColumnMetaData[newCount];
		for (int loop=0; loop<newCount; loop++) {
			metaData[loop] = new ColumnMetaData();
		}
	}

	public String getColumnName(int column) {
		return metaData[column-1].columnName;
	}

	public void setColumnName(int column, String name) {
		metaData[column-1].columnName = name;
	}

	public int getScale(int column) {
		return metaData[column-1].scale;
	}

	public void setScale(int column, int scale) {
		metaData[column-1].scale = scale;
	}

	/**
	 * Replaces the array shared by super.clone with cloned entries so that setters on the copy
	 * leave the original untouched. The entries hold only primitives and Strings.
	 */
	public Object clone() {
		RSMetaData c = null;
		try {
			c = (RSMetaData)super.clone();
			c.metaData = new ColumnMetaData[metaData.length];
			for (int loop=0; loop<metaData.length; loop++) {
				c.metaData[loop] = (ColumnMetaData)metaData[loop].clone();
			}
		} catch (CloneNotSupportedException cnse) {
			// ignore
		}
		return c;
	}




	public static final class ColumnMetaData implements Cloneable
	{
		private String columnName;
		private String columnLabel;
		private String tableName;
		private String schemaName;
		private String catalogName;
		private int columnType;
		private String columnTypeName;
		private String columnClassName;
		private String originalClassName;
		private int precision;
		private int scale;
		private int columnDisplaySize;
		private int nullability;
		private boolean autoIncrement;
		private boolean caseSensitive;
		private boolean searchable;
		private boolean currency;
		private boolean signed;
		private boolean readOnly;
		private boolean writable;
		private boolean definitelyWritable;

		/**
		 * Leaves every field at its Java default: null, 0 or false.
		 */
		ColumnMetaData() {
		}

		/**
		 * Only table, schema and catalog names catch failures, any Throwable, and fall back to
		 * null. Every other read lets its SQLException end the copy.
		 */
		ColumnMetaData(ResultSetMetaData md, int column) throws SQLException {
			columnName = md.getColumnName(column);
			columnLabel = md.getColumnLabel(column);
			try {
				tableName = md.getTableName(column);
			} catch (Throwable th) {
				tableName = null;
			}
			try {
				schemaName = md.getSchemaName(column);
			} catch (Throwable th) {
				schemaName = null;
			}
			try {
				catalogName = md.getCatalogName(column);
			} catch (Throwable th) {
				catalogName = null;
			}
			columnType = md.getColumnType(column);
			columnTypeName = md.getColumnTypeName(column);
			// Derived from the JDBC type through Row.getClassForType; originalClassName keeps the
			// source driver's own class name.
			columnClassName = Row.getClassForType(columnType).getName();
			originalClassName = md.getColumnClassName(column);
			precision = md.getPrecision(column);
			scale = md.getScale(column);
			columnDisplaySize = md.getColumnDisplaySize(column);
			nullability = md.isNullable(column);
			autoIncrement = md.isAutoIncrement(column);
			caseSensitive = md.isCaseSensitive(column);
			searchable = md.isSearchable(column);
			currency = md.isCurrency(column);
			signed = md.isSigned(column);
			readOnly = md.isReadOnly(column);
			writable = md.isWritable(column);
			definitelyWritable = md.isDefinitelyWritable(column);

			// A missing label falls back to the column name, so findColumn can still find the
			// column by name.
			if (columnLabel==null) {
				columnLabel = columnName;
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
		// as ResultSetMetaData.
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
