/*
 * Supplies a JSONSerializer to callers through a single accessor.
 */
package com.ca.lisa.core.json;

public interface JSONSerializerProvider {
	JSONSerializer getJSONSerializer();
}
