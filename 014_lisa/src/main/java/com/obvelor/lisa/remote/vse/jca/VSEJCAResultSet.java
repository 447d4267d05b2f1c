package com.obvelor.lisa.remote.vse.jca;

import com.obvelor.lisa.remote.vse.jdbc.VSEJDBCResultSet;

/**
 * Class representing the JCA ResultSet.
 * 
 *  
 */
public class VSEJCAResultSet extends VSEJDBCResultSet implements VSERecord {

	/**
	 * Instance variable containing the name of the record.
	 */
	private String m_recordName = null;

	/**
	 * Instance variable containing short description of the record.
	 */
	private String m_recordDescription = null;

	public VSEJCAResultSet() {
	}

	/**
	 * columns and source are handed to the JDBC result set; the record name and description stay
	 * null.
	 */
	public VSEJCAResultSet(String columns[], Object source[][]) {
		super(columns, source);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obvelor.lisa.remote.vse.jca.VSERecord#getRecordName()
	 */
	public String getRecordName() {
		return m_recordName;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obvelor.lisa.remote.vse.jca.VSERecord#setRecordName(java.lang.String)
	 */
	public void setRecordName(String name) {
		m_recordName = name;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obvelor.lisa.remote.vse.jca.VSERecord#setRecordShortDescription(java.lang.String)
	 */
	public void setRecordShortDescription(String description) {
		m_recordDescription = description;	
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obvelor.lisa.remote.vse.jca.VSERecord#getRecordShortDescription()
	 */
	public String getRecordShortDescription() {
		return m_recordDescription;
	}
	
	/**
	 * Widens clone to public; the two record fields are copied shallowly along with the rest.
	 */
	public Object clone() throws CloneNotSupportedException{
		return super.clone();
	}

}
