package com.obvelor.lisa.vse.stateful.jpamodel;

import com.obvelor.lisa.annotations.NonNls;

import java.sql.Blob;
import java.sql.Clob;
import java.util.Hashtable;

import org.eclipse.persistence.internal.databaseaccess.FieldTypeDefinition;
import org.eclipse.persistence.platform.database.DB2Platform;

/**
 * DB2 platform that maps large object types to maximum-size BLOB and CLOB columns, as the Derby
 * platform does, so recorded bodies are not cut at the default LOB size.
 */
@NonNls
public class LisaDB2Platform extends DB2Platform {

	/**
	 * Maximum DB2 LOB size (2 GB - 1)
	 */
	public static final int MAX_LOB = 2147483647;

	@SuppressWarnings("unchecked")
	@Override
	protected Hashtable buildFieldTypes() {
		Hashtable fieldTypeMapping = super.buildFieldTypes();
		fieldTypeMapping.put(Byte[].class,			new FieldTypeDefinition("BLOB", MAX_LOB));
		fieldTypeMapping.put(Character[].class,		new FieldTypeDefinition("CLOB", MAX_LOB));
		fieldTypeMapping.put(byte[].class,			new FieldTypeDefinition("BLOB", MAX_LOB));
		fieldTypeMapping.put(char[].class,			new FieldTypeDefinition("CLOB", MAX_LOB));
		fieldTypeMapping.put(Blob.class,			new FieldTypeDefinition("BLOB", MAX_LOB));
		fieldTypeMapping.put(Clob.class,			new FieldTypeDefinition("CLOB", MAX_LOB));
		return fieldTypeMapping;
	}

}
