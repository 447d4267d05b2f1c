package com.obvelor.lisa.history;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.w3c.dom.Element;

/**
 * A property given to the test when it was launched (its launch state), kept in the test run's history (type "L").
 */
@Entity
@DiscriminatorValue("L")
public class LaunchPropertyInfo extends PropertyInfo {
	private static final long serialVersionUID = 1L;

	public static final String TYPE = "L";

	public LaunchPropertyInfo() {
		super();
	}

	public LaunchPropertyInfo(String name, String value) {
		super(name, value);
	}

	public LaunchPropertyInfo(Element e) {
		super(e);
	}

	public LaunchPropertyInfo(ResultSet rs) throws SQLException {
		super(rs);
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public Object _persistence_new(PersistenceObject factory) {
		return new LaunchPropertyInfo();
	}
}
