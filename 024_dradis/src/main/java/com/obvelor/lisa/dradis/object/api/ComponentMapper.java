/*
 * Converts component records between the domain Component, the client ComponentBean and a
 * column-keyed map, using the database names from ComponentColumns as map keys. toMap turns either
 * object into a map with one entry per column, converting the three time fields with
 * DbTypeConverter.toDatabaseTimestamp, and fromMap walks a map back into either object, handing
 * those fields to DbTypeConverter.fromDatabaseTimestamp. fromBean and the toBean pair copy the
 * same eighteen fields directly between object and bean, with no conversion of the time values.
 * All methods are static and keep no state, so they can be called in any order; adding a column
 * means touching every method here.
 */
package com.obvelor.lisa.dradis.object.api;

import com.obvelor.lisa.dradis.client.ComponentBean;
import com.obvelor.lisa.dradis.client.ComponentColumns;
import com.obvelor.lisa.dradis.db.DbTypeConverter;
import com.obvelor.lisa.dradis.object.Component;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ComponentMapper {

	/**
	 * Builds a new map with exactly one entry per column, eighteen in all. A null field stays in
	 * the map as an entry with a null value, because HashMap accepts null values. The caller gets
	 * its own new HashMap to change as it likes. A null component throws NullPointerException at
	 * the first getter.
	 */
	public static Map<String, Object> toMap(Component component) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(ComponentColumns.COMPONENT_UUID.getDatabaseName(), component.getComponentUuid());
		map.put(ComponentColumns.REGISTRY_UUID.getDatabaseName(), component.getRegistryUuid());
		map.put(ComponentColumns.LAB_UUID.getDatabaseName(), component.getLabUuid());
		map.put(ComponentColumns.COMPONENT_TYPE.getDatabaseName(), component.getComponentType());
		map.put(ComponentColumns.COMPONENT_URL.getDatabaseName(), component.getComponentUrl());
		map.put(ComponentColumns.COMPONENT_NAME.getDatabaseName(), component.getComponentName());
		map.put(ComponentColumns.DISPLAY_NAME.getDatabaseName(), component.getDisplayName());
		map.put(ComponentColumns.IS_HIDDEN.getDatabaseName(), component.getIsHidden());
		map.put(ComponentColumns.LISA_VERSION.getDatabaseName(), component.getLisaVersion());
		map.put(ComponentColumns.HOST_NAME.getDatabaseName(), component.getHostName());
		map.put(ComponentColumns.OS_NAME.getDatabaseName(), component.getOsName());
		map.put(ComponentColumns.JAVA_VERSION.getDatabaseName(), component.getJavaVersion());
		map.put(ComponentColumns.IS_SECURITY_ENABLED.getDatabaseName(), component.getIsSecurityEnabled());
		map.put(ComponentColumns.CONSOLE_URL.getDatabaseName(), component.getConsoleUrl());
		// Only the three time columns pass through DbTypeConverter; every other field goes in as
		// its getter returns it, so the map holds the database form of the times but the object's
		// own form of everything else.
		map.put(ComponentColumns.LAST_START_TIME.getDatabaseName(), DbTypeConverter.toDatabaseTimestamp(component.getLastStartTime()));
		map.put(ComponentColumns.LAST_END_TIME.getDatabaseName(), DbTypeConverter.toDatabaseTimestamp(component.getLastEndTime()));
		map.put(ComponentColumns.LAST_UPDATE_TIME.getDatabaseName(), DbTypeConverter.toDatabaseTimestamp(component.getLastUpdateTime()));
		map.put(ComponentColumns.IS_DELETED.getDatabaseName(), component.getIsDeleted());

		return map;
	}

	/**
	 * Uses the same eighteen keys and conversions as the Component overload, read from the bean
	 * instead; both overloads must list the same columns in the same way, or maps built from a
	 * bean and from a Component stop matching.
	 */
	public static Map<String, Object> toMap(ComponentBean component) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(ComponentColumns.COMPONENT_UUID.getDatabaseName(), component.getComponentUuid());
		map.put(ComponentColumns.REGISTRY_UUID.getDatabaseName(), component.getRegistryUuid());
		map.put(ComponentColumns.LAB_UUID.getDatabaseName(), component.getLabUuid());
		map.put(ComponentColumns.COMPONENT_TYPE.getDatabaseName(), component.getComponentType());
		map.put(ComponentColumns.COMPONENT_URL.getDatabaseName(), component.getComponentUrl());
		map.put(ComponentColumns.COMPONENT_NAME.getDatabaseName(), component.getComponentName());
		map.put(ComponentColumns.DISPLAY_NAME.getDatabaseName(), component.getDisplayName());
		map.put(ComponentColumns.IS_HIDDEN.getDatabaseName(), component.getIsHidden());
		map.put(ComponentColumns.LISA_VERSION.getDatabaseName(), component.getLisaVersion());
		map.put(ComponentColumns.HOST_NAME.getDatabaseName(), component.getHostName());
		map.put(ComponentColumns.OS_NAME.getDatabaseName(), component.getOsName());
		map.put(ComponentColumns.JAVA_VERSION.getDatabaseName(), component.getJavaVersion());
		map.put(ComponentColumns.IS_SECURITY_ENABLED.getDatabaseName(), component.getIsSecurityEnabled());
		map.put(ComponentColumns.CONSOLE_URL.getDatabaseName(), component.getConsoleUrl());
		map.put(ComponentColumns.LAST_START_TIME.getDatabaseName(), DbTypeConverter.toDatabaseTimestamp(component.getLastStartTime()));
		map.put(ComponentColumns.LAST_END_TIME.getDatabaseName(), DbTypeConverter.toDatabaseTimestamp(component.getLastEndTime()));
		map.put(ComponentColumns.LAST_UPDATE_TIME.getDatabaseName(), DbTypeConverter.toDatabaseTimestamp(component.getLastUpdateTime()));
		map.put(ComponentColumns.IS_DELETED.getDatabaseName(), component.getIsDeleted());

		return map;
	}

	/**
	 * Copies all eighteen bean fields into an existing Component and overwrites each one, with
	 * null too when the bean field is null. Unlike fromMap, it passes the time values straight to
	 * the setters without DbTypeConverter. Nothing is returned; the caller's object is changed in
	 * place.
	 */
	public static void fromBean(ComponentBean component, Component newObject) {
		newObject.setComponentUuid(component.getComponentUuid());
		newObject.setRegistryUuid(component.getRegistryUuid());
		newObject.setLabUuid(component.getLabUuid());
		newObject.setComponentType(component.getComponentType());
		newObject.setComponentUrl(component.getComponentUrl());
		newObject.setComponentName(component.getComponentName());
		newObject.setDisplayName(component.getDisplayName());
		newObject.setIsHidden(component.getIsHidden());
		newObject.setLisaVersion(component.getLisaVersion());
		newObject.setHostName(component.getHostName());
		newObject.setOsName(component.getOsName());
		newObject.setJavaVersion(component.getJavaVersion());
		newObject.setIsSecurityEnabled(component.getIsSecurityEnabled());
		newObject.setConsoleUrl(component.getConsoleUrl());
		newObject.setLastStartTime(component.getLastStartTime());
		newObject.setLastEndTime(component.getLastEndTime());
		newObject.setLastUpdateTime(component.getLastUpdateTime());
		newObject.setIsDeleted(component.getIsDeleted());
		
	}

	/**
	 * Creates a new ComponentBean and fills it from the Component field by field, the opposite
	 * direction of fromBean; times are copied as they are, with no database conversion.
	 */
	public static ComponentBean toBean(Component component) {
		ComponentBean newObject = new ComponentBean();
		newObject.setComponentUuid(component.getComponentUuid());
		newObject.setRegistryUuid(component.getRegistryUuid());
		newObject.setLabUuid(component.getLabUuid());
		newObject.setComponentType(component.getComponentType());
		newObject.setComponentUrl(component.getComponentUrl());
		newObject.setComponentName(component.getComponentName());
		newObject.setDisplayName(component.getDisplayName());
		newObject.setIsHidden(component.getIsHidden());
		newObject.setLisaVersion(component.getLisaVersion());
		newObject.setHostName(component.getHostName());
		newObject.setOsName(component.getOsName());
		newObject.setJavaVersion(component.getJavaVersion());
		newObject.setIsSecurityEnabled(component.getIsSecurityEnabled());
		newObject.setConsoleUrl(component.getConsoleUrl());
		newObject.setLastStartTime(component.getLastStartTime());
		newObject.setLastEndTime(component.getLastEndTime());
		newObject.setLastUpdateTime(component.getLastUpdateTime());
		newObject.setIsDeleted(component.getIsDeleted());
		return newObject;
	}

	/**
	 * Fills a bean the caller already created and returns that same instance, so a caller can pass
	 * a subclass such as ComponentBeanEx and get all base fields set. Every one of the eighteen
	 * fields is overwritten, so values set on the bean beforehand are lost.
	 */
	public static ComponentBean toBean(ComponentBean newObject, Component component) {
		newObject.setComponentUuid(component.getComponentUuid());
		newObject.setRegistryUuid(component.getRegistryUuid());
		newObject.setLabUuid(component.getLabUuid());
		newObject.setComponentType(component.getComponentType());
		newObject.setComponentUrl(component.getComponentUrl());
		newObject.setComponentName(component.getComponentName());
		newObject.setDisplayName(component.getDisplayName());
		newObject.setIsHidden(component.getIsHidden());
		newObject.setLisaVersion(component.getLisaVersion());
		newObject.setHostName(component.getHostName());
		newObject.setOsName(component.getOsName());
		newObject.setJavaVersion(component.getJavaVersion());
		newObject.setIsSecurityEnabled(component.getIsSecurityEnabled());
		newObject.setConsoleUrl(component.getConsoleUrl());
		newObject.setLastStartTime(component.getLastStartTime());
		newObject.setLastEndTime(component.getLastEndTime());
		newObject.setLastUpdateTime(component.getLastUpdateTime());
		newObject.setIsDeleted(component.getIsDeleted());
		return newObject;
	}

	/**
	 * Applies a column-keyed map to an existing Component and sets only fields whose column
	 * appears in the map with a non-null value. Keys are matched with exact, case-sensitive
	 * String.equals against the ComponentColumns names. A key that matches none is ignored, and a
	 * column missing from the map leaves its field untouched. A map from toMap holds nulls for
	 * empty fields, so a round trip through toMap and fromMap never clears a field on the target.
	 */
	public static void fromMap(Map<String, Object> values, Component component) {
		Iterator<String> keys = values.keySet().iterator();
		// Runs until the iterator is exhausted, so an empty map returns at once and leaves the
		// Component unchanged. Each key sets its own field, so the unordered iteration of a
		// HashMap does not change the outcome.
		while (true) {
			if (!keys.hasNext()) {
				break;
			}
			String key = keys.next();
			// A null value is skipped rather than set, so it can never clear a field; the skip
			// also keeps value.toString() below from throwing NullPointerException.
			if (values.get(key) == null) {
				continue;
			}
			// String fields take value.toString(), so a non-string database value is stored as its
			// text form; for example, an Integer 1 becomes "1".
			Object value = values.get(key);
			if (key.equals(ComponentColumns.COMPONENT_UUID.getDatabaseName())) {
				component.setComponentUuid(value.toString());
			} else if (key.equals(ComponentColumns.REGISTRY_UUID.getDatabaseName())) {
				component.setRegistryUuid(value.toString());
			} else if (key.equals(ComponentColumns.LAB_UUID.getDatabaseName())) {
				component.setLabUuid(value.toString());
			} else if (key.equals(ComponentColumns.COMPONENT_TYPE.getDatabaseName())) {
				component.setComponentType(value.toString());
			} else if (key.equals(ComponentColumns.COMPONENT_URL.getDatabaseName())) {
				component.setComponentUrl(value.toString());
			} else if (key.equals(ComponentColumns.COMPONENT_NAME.getDatabaseName())) {
				component.setComponentName(value.toString());
			} else if (key.equals(ComponentColumns.DISPLAY_NAME.getDatabaseName())) {
				component.setDisplayName(value.toString());
			} else if (key.equals(ComponentColumns.IS_HIDDEN.getDatabaseName())) {
				component.setIsHidden(value.toString());
			} else if (key.equals(ComponentColumns.LISA_VERSION.getDatabaseName())) {
				component.setLisaVersion(value.toString());
			} else if (key.equals(ComponentColumns.HOST_NAME.getDatabaseName())) {
				component.setHostName(value.toString());
			} else if (key.equals(ComponentColumns.OS_NAME.getDatabaseName())) {
				component.setOsName(value.toString());
			} else if (key.equals(ComponentColumns.JAVA_VERSION.getDatabaseName())) {
				component.setJavaVersion(value.toString());
			} else if (key.equals(ComponentColumns.IS_SECURITY_ENABLED.getDatabaseName())) {
				component.setIsSecurityEnabled(value.toString());
			} else if (key.equals(ComponentColumns.CONSOLE_URL.getDatabaseName())) {
				component.setConsoleUrl(value.toString());
			} else if (key.equals(ComponentColumns.LAST_START_TIME.getDatabaseName())) {
				// Time columns hand the raw value to DbTypeConverter.fromDatabaseTimestamp instead
				// of calling toString.
				component.setLastStartTime(DbTypeConverter.fromDatabaseTimestamp(value));
			} else if (key.equals(ComponentColumns.LAST_END_TIME.getDatabaseName())) {
				component.setLastEndTime(DbTypeConverter.fromDatabaseTimestamp(value));
			} else if (key.equals(ComponentColumns.LAST_UPDATE_TIME.getDatabaseName())) {
				component.setLastUpdateTime(DbTypeConverter.fromDatabaseTimestamp(value));
			} else if (key.equals(ComponentColumns.IS_DELETED.getDatabaseName())) {
				component.setIsDeleted(value.toString());
			}
		}
	}

	/**
	 * Bean version of the Component fromMap, with the same key matching, null skipping and
	 * conversions; keep both branch lists in step when columns change.
	 */
	public static void fromMap(Map<String, Object> values, ComponentBean component) {
		Iterator<String> keys = values.keySet().iterator();
		while (true) {
			if (!keys.hasNext()) {
				break;
			}
			String key = keys.next();
			if (values.get(key) == null) {
				continue;
			}
			Object value = values.get(key);
			if (key.equals(ComponentColumns.COMPONENT_UUID.getDatabaseName())) {
				component.setComponentUuid(value.toString());
			} else if (key.equals(ComponentColumns.REGISTRY_UUID.getDatabaseName())) {
				component.setRegistryUuid(value.toString());
			} else if (key.equals(ComponentColumns.LAB_UUID.getDatabaseName())) {
				component.setLabUuid(value.toString());
			} else if (key.equals(ComponentColumns.COMPONENT_TYPE.getDatabaseName())) {
				component.setComponentType(value.toString());
			} else if (key.equals(ComponentColumns.COMPONENT_URL.getDatabaseName())) {
				component.setComponentUrl(value.toString());
			} else if (key.equals(ComponentColumns.COMPONENT_NAME.getDatabaseName())) {
				component.setComponentName(value.toString());
			} else if (key.equals(ComponentColumns.DISPLAY_NAME.getDatabaseName())) {
				component.setDisplayName(value.toString());
			} else if (key.equals(ComponentColumns.IS_HIDDEN.getDatabaseName())) {
				component.setIsHidden(value.toString());
			} else if (key.equals(ComponentColumns.LISA_VERSION.getDatabaseName())) {
				component.setLisaVersion(value.toString());
			} else if (key.equals(ComponentColumns.HOST_NAME.getDatabaseName())) {
				component.setHostName(value.toString());
			} else if (key.equals(ComponentColumns.OS_NAME.getDatabaseName())) {
				component.setOsName(value.toString());
			} else if (key.equals(ComponentColumns.JAVA_VERSION.getDatabaseName())) {
				component.setJavaVersion(value.toString());
			} else if (key.equals(ComponentColumns.IS_SECURITY_ENABLED.getDatabaseName())) {
				component.setIsSecurityEnabled(value.toString());
			} else if (key.equals(ComponentColumns.CONSOLE_URL.getDatabaseName())) {
				component.setConsoleUrl(value.toString());
			} else if (key.equals(ComponentColumns.LAST_START_TIME.getDatabaseName())) {
				component.setLastStartTime(DbTypeConverter.fromDatabaseTimestamp(value));
			} else if (key.equals(ComponentColumns.LAST_END_TIME.getDatabaseName())) {
				component.setLastEndTime(DbTypeConverter.fromDatabaseTimestamp(value));
			} else if (key.equals(ComponentColumns.LAST_UPDATE_TIME.getDatabaseName())) {
				component.setLastUpdateTime(DbTypeConverter.fromDatabaseTimestamp(value));
			} else if (key.equals(ComponentColumns.IS_DELETED.getDatabaseName())) {
				component.setIsDeleted(value.toString());
			}
		}
	}

}
