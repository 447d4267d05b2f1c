/*
 * Adjusts the Derby field type table used by EclipseLink when it builds columns: large binary and
 * character types become BLOB or CLOB at the largest int size, and BigDecimal becomes DECIMAL with
 * size 30.
 */
package com.obvelor.lisa.vse.stateful.jpamodel;

import com.obvelor.lisa.annotations.NonNls;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.util.Hashtable;

import org.eclipse.persistence.internal.databaseaccess.FieldTypeDefinition;
import org.eclipse.persistence.platform.database.JavaDBPlatform;

/**
 * Derby platform that maps large object types to maximum-size BLOB and CLOB columns.
 */
@NonNls
public class LisaDerbyPlatform extends JavaDBPlatform {

	/**
	 * Maximum Derby CLOB size
	 */
	public static final int MAX_CLOB = 2147483647;
	
	/**
	 * Maximum Derby BLOB size
	 */
	public static final int MAX_BLOB = 2147483647;

	@Override
	protected Hashtable buildFieldTypes() {
		// Starting from the inherited table keeps every unlisted type's mapping, while each put
		// below replaces the entry for its key.
		Hashtable fieldTypeMapping = super.buildFieldTypes();
		
		fieldTypeMapping.put(BigDecimal.class,		new FieldTypeDefinition("DECIMAL", 30));
		// Keys are exact classes, so boxed and primitive arrays each need their own entry.
		fieldTypeMapping.put(Byte[].class,			new FieldTypeDefinition("BLOB", MAX_BLOB));
		fieldTypeMapping.put(Character[].class,		new FieldTypeDefinition("CLOB", MAX_CLOB));
		fieldTypeMapping.put(byte[].class,			new FieldTypeDefinition("BLOB", MAX_BLOB));
		fieldTypeMapping.put(char[].class,			new FieldTypeDefinition("CLOB", MAX_CLOB));
		fieldTypeMapping.put(Blob.class,			new FieldTypeDefinition("BLOB", MAX_BLOB));
		fieldTypeMapping.put(Clob.class,			new FieldTypeDefinition("CLOB", MAX_CLOB));
		
		return fieldTypeMapping;
	}

}
