package com.obvelor.lisa.history;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.w3c.dom.Element;

/**
 * A property set by a step, kept in the step's history (type "S").
 */
@Entity
@DiscriminatorValue("S")
public class SetPropertyInfo extends PropertyInfo {
	private static final long serialVersionUID = 1L;

	public static final String TYPE = "S";

	public SetPropertyInfo() {
		super();
	}

	public SetPropertyInfo(String name, String value) {
		super(name, value);
	}

	public SetPropertyInfo(Element e) {
		super(e);
	}

	public SetPropertyInfo(ResultSet rs) throws SQLException {
		super(rs);
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public Object _persistence_new(PersistenceObject factory) {
		return new SetPropertyInfo();
	}

	/**
	 * Reads the properties under the child element of the given tag into the collection and links
	 * each to the step. A missing element reads nothing.
	 */
	public static void readPropList(Element e, String tag, Collection<SetPropertyInfo> props, NodeExecHistory step) {
		readPropList(e, tag, props, step, SetPropertyInfo::new);
	}
}
