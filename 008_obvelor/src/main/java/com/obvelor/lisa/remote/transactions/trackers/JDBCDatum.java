package com.obvelor.lisa.remote.transactions.trackers;

import java.io.Serializable;

/**
 * The type description shared by result set columns and statement parameters.
 */
public class JDBCDatum implements Serializable {

	private static final long serialVersionUID = 1L;

	private String className;
	private int type;
	private String typeName;
	private int precision;
	private int scale;
	private int nullable;
	private boolean signed;

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public int getPrecision() {
		return precision;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}

	public int getScale() {
		return scale;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}

	public int getNullable() {
		return nullable;
	}

	public void setNullable(int nullable) {
		this.nullable = nullable;
	}

	public boolean isSigned() {
		return signed;
	}

	public void setSigned(boolean signed) {
		this.signed = signed;
	}
}
