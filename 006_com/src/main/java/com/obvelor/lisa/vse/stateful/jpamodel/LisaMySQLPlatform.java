package com.obvelor.lisa.vse.stateful.jpamodel;

import com.obvelor.lisa.annotations.NonNls;

import java.sql.Blob;
import java.sql.Clob;
import java.util.Hashtable;

import org.eclipse.persistence.internal.databaseaccess.FieldTypeDefinition;
import org.eclipse.persistence.platform.database.MySQLPlatform;

/**
 * MySQL platform that maps large object types to the LONGBLOB and LONGTEXT columns (up to 4 GB),
 * since MySQL's plain BLOB and TEXT hold only 64 KB.
 */
@NonNls
public class LisaMySQLPlatform extends MySQLPlatform {

	@SuppressWarnings("unchecked")
	@Override
	protected Hashtable buildFieldTypes() {
		Hashtable fieldTypeMapping = super.buildFieldTypes();
		fieldTypeMapping.put(Byte[].class,			new FieldTypeDefinition("LONGBLOB", false));
		fieldTypeMapping.put(Character[].class,		new FieldTypeDefinition("LONGTEXT", false));
		fieldTypeMapping.put(byte[].class,			new FieldTypeDefinition("LONGBLOB", false));
		fieldTypeMapping.put(char[].class,			new FieldTypeDefinition("LONGTEXT", false));
		fieldTypeMapping.put(Blob.class,			new FieldTypeDefinition("LONGBLOB", false));
		fieldTypeMapping.put(Clob.class,			new FieldTypeDefinition("LONGTEXT", false));
		return fieldTypeMapping;
	}

}
