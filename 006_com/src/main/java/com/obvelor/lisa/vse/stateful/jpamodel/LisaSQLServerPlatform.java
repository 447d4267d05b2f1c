package com.obvelor.lisa.vse.stateful.jpamodel;

import com.obvelor.lisa.annotations.NonNls;

import java.util.Hashtable;

import org.eclipse.persistence.internal.databaseaccess.FieldTypeDefinition;
import org.eclipse.persistence.platform.database.SQLServerPlatform;

/**
 * SQL Server platform that maps strings to NVARCHAR columns.
 */
@NonNls
public class LisaSQLServerPlatform extends SQLServerPlatform {

	/** @return field type mapping with strings as NVARCHAR */
	@SuppressWarnings("unchecked")
	@Override
	protected Hashtable buildFieldTypes() {
		Hashtable h = super.buildFieldTypes();
		// NVARCHAR stores Unicode text; 255 is the default length when a column declares none.
		h.put(String.class, new FieldTypeDefinition("NVARCHAR", 255));
		return h;
	}
}
