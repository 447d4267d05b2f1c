package com.obvelor.lisa.remote.transactions.trackers;

import com.obvelor.lisa.remote.utils.StringUtils;

import java.io.Serializable;

/**
 * Used for passing a {@link java.util.Map} entry into LISA
 */
public class ParamInfo implements Serializable {

	private static final long	serialVersionUID	= 1L;

	private String				m_key;
	private String				m_keyType;

	private String				m_value;
	private String				m_valueType;

	private String				m_optional;

	/**
     * ctor
	 * 
	 * @param key
	 *            key
	 * @param value
	 *            value
	 */
	public ParamInfo(Object key, Object value) {
		this(key, key != null ? key.getClass().getName() : "", value,
				value != null ? value.getClass().getName() : "");
	}

	/**
     * ctor
	 * 
	 * @param key
	 *            key
	 * @param keyType
	 *            type of key
	 * @param value
	 *            value
	 * @param valueType
	 *            type of value
	 */
	public ParamInfo(Object key, String keyType, Object value, String valueType) {
		m_key = String.valueOf(key);
		m_keyType = keyType;
		m_value = value != null ? String.valueOf(value) : null;
		m_valueType = valueType;
	}

	/**
     * Gets key
	 * 
	 * @return key
	 */
	public Object getKey() {
		if (Integer.class.getName().equals(m_keyType)) {
			return Integer.valueOf(m_key);
		}
		return m_key;
	}

	/**
     * Get value
	 * 
	 * @return value
	 */
	public Object getValue() {
		if (Boolean.class.getName().equals(m_valueType)) {
			return Boolean.valueOf(m_value);
		}
		if (Byte.class.getName().equals(m_valueType)) {
			return Byte.valueOf(m_value);
		}
		if (Short.class.getName().equals(m_valueType)) {
			return Short.valueOf(m_value);
		}
		if (Character.class.getName().equals(m_valueType)) {
			return Character.valueOf(m_value.charAt(0));
		}
		if (Integer.class.getName().equals(m_valueType)) {
			return Integer.valueOf(m_value);
		}
		if (Float.class.getName().equals(m_valueType)) {
			return Float.valueOf(m_value);
		}
		if (Long.class.getName().equals(m_valueType)) {
			return Long.valueOf(m_value);
		}
		if (Double.class.getName().equals(m_valueType)) {
			return Double.valueOf(m_value);
		}
		return m_value;
	}

	/**
     * Get type of key
	 * 
	 * @return key type
	 */
	public String getKeyType() {
		return m_keyType;
	}

	/**
     * Get type of value
	 * 
	 * @return value type
	 */
	public String getValueType() {
		return m_valueType;
	}

	/** What the parameter stands for besides its value ("SQLNULL" for an SQL NULL), null for none. */
	public String getOptional() {
		return m_optional;
	}

	public String toXML() {
		StringBuffer sb = new StringBuffer();

		sb.append("<Param>");
		sb.append("<Key type='").append(m_keyType).append("'>").append(
				StringUtils.toEscapedXMLString(m_key)).append("</Key>");
		sb.append("<Value type='").append(m_valueType).append("'>").append(
				StringUtils.toEscapedXMLString(String.valueOf(m_value))).append("</Value>");
		sb.append("</Param>");

		return sb.toString();
	}
}
