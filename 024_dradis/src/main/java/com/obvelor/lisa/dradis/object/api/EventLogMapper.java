/*
 * Copies event log data between three shapes: the EventLog object, the EventLogBean, and a map
 * keyed by database column names. The toMap methods produce a column map and the fromMap methods
 * read one back, both using the same EventLogColumns names as keys. The fromBean and toBean
 * methods copy the same seven fields straight across. On the map side the event time is the only
 * field passed through DbTypeConverter.
 */
package com.obvelor.lisa.dradis.object.api;

import com.obvelor.lisa.dradis.client.EventLogBean;
import com.obvelor.lisa.dradis.client.EventLogColumns;
import com.obvelor.lisa.dradis.db.DbTypeConverter;
import com.obvelor.lisa.dradis.object.EventLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class EventLogMapper
{
	/**
	 * Puts all seven fields under their column names, null ones included, since HashMap accepts
	 * null values; only the event time is converted, with DbTypeConverter.toDatabaseTimestamp.
	 */
	public static Map<String,Object> toMap(EventLog eventLog)
	{
		Map<String,Object> map = new HashMap<String,Object>();
		map.put(EventLogColumns.EVENT_UUID.getDatabaseName(), eventLog.getEventUuid());
		map.put(EventLogColumns.EVENT_TIME.getDatabaseName(), DbTypeConverter.toDatabaseTimestamp(eventLog.getEventTime()));
		map.put(EventLogColumns.EVENT_TYPE.getDatabaseName(), eventLog.getEventType());
		map.put(EventLogColumns.USER_UUID.getDatabaseName(), eventLog.getUserUuid());
		map.put(EventLogColumns.REGISTRY_UUID.getDatabaseName(), eventLog.getRegistryUuid());
		map.put(EventLogColumns.LAB_UUID.getDatabaseName(), eventLog.getLabUuid());
		map.put(EventLogColumns.COMPONENT_UUID.getDatabaseName(), eventLog.getComponentUuid());
		return map;
	}
	
	/**
	 * Same mapping as the EventLog version, reading from a bean instead.
	 */
	public static Map<String,Object> toMap(EventLogBean eventLog)
	{
		Map<String,Object> map = new HashMap<String,Object>();
		map.put(EventLogColumns.EVENT_UUID.getDatabaseName(), eventLog.getEventUuid());
		map.put(EventLogColumns.EVENT_TIME.getDatabaseName(), DbTypeConverter.toDatabaseTimestamp(eventLog.getEventTime()));
		map.put(EventLogColumns.EVENT_TYPE.getDatabaseName(), eventLog.getEventType());
		map.put(EventLogColumns.USER_UUID.getDatabaseName(), eventLog.getUserUuid());
		map.put(EventLogColumns.REGISTRY_UUID.getDatabaseName(), eventLog.getRegistryUuid());
		map.put(EventLogColumns.LAB_UUID.getDatabaseName(), eventLog.getLabUuid());
		map.put(EventLogColumns.COMPONENT_UUID.getDatabaseName(), eventLog.getComponentUuid());
		return map;
	}

	/**
	 * Overwrites every field of the given EventLog with the bean's values, nulls included, rather
	 * than building a new object.
	 */
	public static void fromBean(EventLogBean eventLogBean, EventLog eventLog)
	{
		eventLog.setEventUuid(eventLogBean.getEventUuid());
		eventLog.setEventTime(eventLogBean.getEventTime());
		eventLog.setEventType(eventLogBean.getEventType());
		eventLog.setUserUuid(eventLogBean.getUserUuid());
		eventLog.setRegistryUuid(eventLogBean.getRegistryUuid());
		eventLog.setLabUuid(eventLogBean.getLabUuid());
		eventLog.setComponentUuid(eventLogBean.getComponentUuid());
	}

	/**
	 * Builds a fresh bean from the EventLog's seven fields; the time is copied as is, not
	 * converted.
	 */
	public static EventLogBean toBean(EventLog eventLog)
	{
		EventLogBean eventLogBean = new EventLogBean();
		eventLogBean.setEventUuid(eventLog.getEventUuid());
		eventLogBean.setEventTime(eventLog.getEventTime());
		eventLogBean.setEventType(eventLog.getEventType());
		eventLogBean.setUserUuid(eventLog.getUserUuid());
		eventLogBean.setRegistryUuid(eventLog.getRegistryUuid());
		eventLogBean.setLabUuid(eventLog.getLabUuid());
		eventLogBean.setComponentUuid(eventLog.getComponentUuid());
		return eventLogBean;
	}

	/**
	 * Fills the caller's bean instead of a new one and returns that same instance, so the call can
	 * be chained.
	 */
	public static EventLogBean toBean(EventLogBean eventLogBean, EventLog eventLog)
	{
		eventLogBean.setEventUuid(eventLog.getEventUuid());
		eventLogBean.setEventTime(eventLog.getEventTime());
		eventLogBean.setEventType(eventLog.getEventType());
		eventLogBean.setUserUuid(eventLog.getUserUuid());
		eventLogBean.setRegistryUuid(eventLog.getRegistryUuid());
		eventLogBean.setLabUuid(eventLog.getLabUuid());
		eventLogBean.setComponentUuid(eventLog.getComponentUuid());
		return eventLogBean;
	}


	/**
	 * Applies only keys that match a known column name and hold a non-null value, so fields for
	 * missing or null columns keep their current value and unknown keys are ignored. Matching uses
	 * String.equals, so a key that differs only in letter case is skipped.
	 */
	public static void fromMap( Map<String,Object> map, EventLog eventLog )
	{
		Iterator<String> keys = map.keySet().iterator();
		while( keys.hasNext() )
		{
			String member = keys.next();
			// Skipping here also keeps toString below from being called on null.
			if( map.get( member ) == null )
			{
				continue;
			}
			else
			{
				Object value = map.get( member );
				if( member.equals( EventLogColumns.EVENT_UUID.getDatabaseName() ) )
				{
					eventLog.setEventUuid( value.toString() );
				}
				else if( member.equals( EventLogColumns.EVENT_TIME.getDatabaseName() ) )
				{
					// The time is the one value passed through a converter; the rest become text
					// by toString, so an Integer 4 in the event type column is stored as "4".
					eventLog.setEventTime( DbTypeConverter.fromDatabaseTimestamp( value ) );
				}
				else if( member.equals( EventLogColumns.EVENT_TYPE.getDatabaseName() ) )
				{
					eventLog.setEventType( value.toString() );
				}
				else if( member.equals( EventLogColumns.USER_UUID.getDatabaseName() ) )
				{
					eventLog.setUserUuid( value.toString() );
				}
				else if( member.equals( EventLogColumns.REGISTRY_UUID.getDatabaseName() ) )
				{
					eventLog.setRegistryUuid( value.toString() );
				}
				else if( member.equals( EventLogColumns.LAB_UUID.getDatabaseName() ) )
				{
					eventLog.setLabUuid( value.toString() );
				}
				else if( member.equals( EventLogColumns.COMPONENT_UUID.getDatabaseName() ) )
				{
					eventLog.setComponentUuid( value.toString() );
				}
			}
		}
	}

	/**
	 * Same rules as the EventLog version, writing into a bean.
	 */
	public static void fromMap( Map<String,Object> map, EventLogBean eventLog )
	{
		Iterator<String> keys = map.keySet().iterator();
		while( keys.hasNext() )
		{
			String member = keys.next();
			if( map.get( member ) == null )
			{
				continue;
			}
			else
			{
				Object value = map.get( member );
				if( member.equals( EventLogColumns.EVENT_UUID.getDatabaseName() ) )
				{
					eventLog.setEventUuid( value.toString() );
				}
				else if( member.equals( EventLogColumns.EVENT_TIME.getDatabaseName() ) )
				{
					eventLog.setEventTime( DbTypeConverter.fromDatabaseTimestamp( value ) );
				}
				else if( member.equals( EventLogColumns.EVENT_TYPE.getDatabaseName() ) )
				{
					eventLog.setEventType( value.toString() );
				}
				else if( member.equals( EventLogColumns.USER_UUID.getDatabaseName() ) )
				{
					eventLog.setUserUuid( value.toString() );
				}
				else if( member.equals( EventLogColumns.REGISTRY_UUID.getDatabaseName() ) )
				{
					eventLog.setRegistryUuid( value.toString() );
				}
				else if( member.equals( EventLogColumns.LAB_UUID.getDatabaseName() ) )
				{
					eventLog.setLabUuid( value.toString() );
				}
				else if( member.equals( EventLogColumns.COMPONENT_UUID.getDatabaseName() ) )
				{
					eventLog.setComponentUuid( value.toString() );
				}
			}
		}
	}

}
