package com.obvelor.lisa.history;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.w3c.dom.Element;

/**
 * A property used (read) by a step, kept in the step's history (type "U").
 */
@Entity
@DiscriminatorValue("U")
public class UsePropertyInfo extends PropertyInfo {
	private static final long serialVersionUID = 1L;

	public static final String TYPE = "U";

	public UsePropertyInfo() {
		super();
	}

	public UsePropertyInfo(String name, String value) {
		super(name, value);
	}

	public UsePropertyInfo(Element e) {
		super(e);
	}

	public UsePropertyInfo(ResultSet rs) throws SQLException {
		super(rs);
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public Object _persistence_new(PersistenceObject factory) {
		return new UsePropertyInfo();
	}

	/**
	 * Reads the properties under the child element of the given tag into the collection and links
	 * each to the step. A missing element reads nothing.
	 */
	public static void readPropList(Element e, String tag, Collection<UsePropertyInfo> props, NodeExecHistory step) {
		readPropList(e, tag, props, step, UsePropertyInfo::new);
	}
}
