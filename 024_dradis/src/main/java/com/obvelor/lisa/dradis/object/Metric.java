/*
 * Metric is a metric record that loads, adds, updates and deletes its own rows through a
 * database-specific MetricAPI, which is chosen once when the class loads. Row maps and beans are
 * converted to and from the object's fields by MetricMapper, and by MetricMapperEx for the
 * extended bean. Query results reach callers in one of two ways. The MetricObjectReceiver
 * overloads wrap the caller in a MetricReceiver, which builds a Metric for each row. The
 * QueryReceiver overloads hand the caller the raw row maps.
 */
package com.obvelor.lisa.dradis.object;

import com.obvelor.lisa.dradis.client.ComplexFilterBean;
import com.obvelor.lisa.dradis.client.ComponentTypeEnum;
import com.obvelor.lisa.dradis.client.DuplicateObjectException;
import com.obvelor.lisa.dradis.client.MetricBean;
import com.obvelor.lisa.dradis.client.MetricBeanEx;
import com.obvelor.lisa.dradis.client.SimpleFilterBean;
import com.obvelor.lisa.dradis.db.DbTransactionHandle;
import com.obvelor.lisa.dradis.db.DbUtility;
import com.obvelor.lisa.dradis.db.QueryReceiver;
import com.obvelor.lisa.dradis.object.api.MetricAPI;
import com.obvelor.lisa.dradis.object.api.MetricAPIDB2Impl;
import com.obvelor.lisa.dradis.object.api.MetricAPIDefaultImpl;
import com.obvelor.lisa.dradis.object.api.MetricAPIMySqlImpl;
import com.obvelor.lisa.dradis.object.api.MetricAPIOracleImpl;
import com.obvelor.lisa.dradis.object.api.MetricAPISqlImpl;
import com.obvelor.lisa.dradis.object.api.MetricMapper;
import com.obvelor.lisa.dradis.object.api.MetricMapperEx;
import com.obvelor.lisa.dradis.security.SecurityContext;
import com.obvelor.lisa.dradis.security.SecurityViolation;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class Metric extends MetricBean
{
	/**
	 * The checks run in a fixed order: SQL Server, then Oracle, then MySQL, then DB2. The first
	 * match wins, and the default implementation is used when none match. Because the field is
	 * static, every Metric shares this one choice for the life of the class.
	 */
	private static MetricAPI api = DbUtility.isSQLServer() ? new MetricAPISqlImpl() : (DbUtility.isOracle() ? new MetricAPIOracleImpl() : (DbUtility.isMySQL() ? new MetricAPIMySqlImpl() : (DbUtility.isDB2() ? new MetricAPIDB2Impl() : new MetricAPIDefaultImpl())));
	
	/**
	 * Holds the filter that loaded this object, so that update(ctx) writes back to the same rows.
	 * It is set only by the two filter constructors and stays null otherwise.
	 */
	private ComplexFilterBean filter = null;
	
	public Metric()
	{
		super();
	}
	
	/**
	 * The fields are copied from the bean through MetricMapper. The context is accepted but not
	 * used here.
	 */
	public Metric(SecurityContext ctx,MetricBean bean) throws SecurityViolation, SQLException
	{
		super();
		fromBean(bean);
	}

	public Metric(SecurityContext ctx,SimpleFilterBean filter) throws SecurityViolation, SQLException
	{
		super();
		// The MetricReceiver built with this object copies the returned row into this object's own
		// fields.
		api.select(ctx,filter,new MetricReceiver(this));
		// The simple filter is wrapped in a ComplexFilterBean, so the stored filter field always
		// has a single type for update(ctx).
		this.filter = new ComplexFilterBean(filter);
	}
	
	public Metric(SecurityContext ctx,ComplexFilterBean filter) throws SecurityViolation, SQLException
	{
		super();
		api.select(ctx,filter,new MetricReceiver(this));
		this.filter = filter;
	}

	
	public static void select(SecurityContext ctx,SimpleFilterBean filter,MetricObjectReceiver receiver) throws SecurityViolation, SQLException
	{
		// Each row is turned into a new Metric before it is passed to the caller's receiver.
		api.select(ctx,filter,new MetricReceiver(receiver));
	}

	public static void select(SecurityContext ctx,ComplexFilterBean filter,MetricObjectReceiver receiver) throws SecurityViolation, SQLException
	{
		api.select(ctx,filter,new MetricReceiver(receiver));
	}
		
	public static void select(SecurityContext ctx,SimpleFilterBean filter,QueryReceiver receiver) throws SecurityViolation, SQLException
	{
		// The raw row maps go straight to the caller, with no Metric built.
		api.select(ctx,filter,receiver);
	}

	public static void select(SecurityContext ctx,ComplexFilterBean filter,QueryReceiver receiver) throws SecurityViolation, SQLException
	{
		api.select(ctx,filter,receiver);
	}

	public static void select(SecurityContext ctx,DbTransactionHandle trans,SimpleFilterBean filter,MetricObjectReceiver receiver) throws SecurityViolation, SQLException
	{
		// The overloads that take a DbTransactionHandle pass it through to the api, so the work
		// runs inside the caller's transaction.
		api.select(ctx,trans,filter,new MetricReceiver(receiver));
	}

	public static void select(SecurityContext ctx,DbTransactionHandle trans,ComplexFilterBean filter,MetricObjectReceiver receiver) throws SecurityViolation, SQLException
	{
		api.select(ctx,trans,filter,new MetricReceiver(receiver));
	}
		
	public static void select(SecurityContext ctx,DbTransactionHandle trans,SimpleFilterBean filter,QueryReceiver receiver) throws SecurityViolation, SQLException
	{
		api.select(ctx,trans,filter,receiver);
	}

	public static void select(SecurityContext ctx,DbTransactionHandle trans,ComplexFilterBean filter,QueryReceiver receiver) throws SecurityViolation, SQLException
	{
		api.select(ctx,trans,filter,receiver);
	}

	public void add(SecurityContext ctx) throws SecurityViolation, DuplicateObjectException, SQLException
	{
		// The row map is built from this object's current fields at the moment of the call, so any
		// changes made before add are included.
		Map<String, Object> row = toMap();
		api.add(ctx,row);
	}

	public static void add(SecurityContext ctx,Map<String, Object> row) throws SecurityViolation, DuplicateObjectException, SQLException
	{
		api.add(ctx,row);
	}
	
	public void add(SecurityContext ctx,DbTransactionHandle trans) throws SecurityViolation, DuplicateObjectException, SQLException
	{
		Map<String, Object> row = toMap();
		api.add(ctx,trans,row);
	}
		
	/**
	 * Writes the given row map, not this object's fields, inside the given transaction.
	 */
	public void add(SecurityContext ctx,Map<String, Object> row,DbTransactionHandle trans) throws SecurityViolation, DuplicateObjectException, SQLException
	{
		api.add(ctx,trans,row);
	}

	public void update(SecurityContext ctx) throws SecurityViolation, SQLException
	{
		Map<String, Object> row = toMap();
		// Uses the stored filter from the loading constructor. For an object built with the
		// default or bean constructor, that filter is null.
		api.update(ctx,filter,row);
	}
	
	/**
	 * The filter passed in here takes the place of the stored one for this call only. The stored
	 * filter field is not changed.
	 */
	public void update(SecurityContext ctx,SimpleFilterBean filter) throws SecurityViolation, SQLException
	{
		Map<String, Object> row = toMap();
		api.update(ctx,filter,row);
	}

	public void update(SecurityContext ctx,ComplexFilterBean filter) throws SecurityViolation, SQLException
	{
		Map<String, Object> row = toMap();
		api.update(ctx,filter,row);
	}
	
	/**
	 * Writes the caller's row map, so this object's fields play no part in the update.
	 */
	public void update(SecurityContext ctx,SimpleFilterBean filter,Map<String, Object> row) throws SecurityViolation, SQLException
	{
		api.update(ctx,filter,row);
	}

	public void update(SecurityContext ctx,ComplexFilterBean filter,Map<String, Object> row) throws SecurityViolation, SQLException
	{
		api.update(ctx,filter,row);
	}
	
	public void update(SecurityContext ctx,DbTransactionHandle trans,SimpleFilterBean filter) throws SecurityViolation, SQLException
	{
		Map<String, Object> row = toMap();
		api.update(ctx,trans,filter,row);
	}
	
	public void update(SecurityContext ctx,DbTransactionHandle trans,SimpleFilterBean filter,Map<String, Object> row) throws SecurityViolation, SQLException
	{
		api.update(ctx,trans,filter,row);
	}

	public void update(SecurityContext ctx,DbTransactionHandle trans,ComplexFilterBean filter) throws SecurityViolation, SQLException
	{
		Map<String, Object> row = toMap();
		api.update(ctx,trans,filter,row);
	}
	
	public void update(SecurityContext ctx,DbTransactionHandle trans,ComplexFilterBean filter,Map<String, Object> row) throws SecurityViolation, SQLException
	{
		api.update(ctx,trans,filter,row);
	}

	public static int delete(SecurityContext ctx,SimpleFilterBean filter) throws SecurityViolation, SQLException
	{
		// Returns the int result of api.delete unchanged.
		return(api.delete(ctx,filter));
	}

	public static int delete(SecurityContext ctx,ComplexFilterBean filter) throws SecurityViolation, SQLException
	{
		return(api.delete(ctx,filter));
	}
	
	public static int delete(SecurityContext ctx,DbTransactionHandle trans,SimpleFilterBean filter) throws SecurityViolation, SQLException
	{
		return(api.delete(ctx,trans,filter));
	}

	public static int delete(SecurityContext ctx,DbTransactionHandle trans,ComplexFilterBean filter) throws SecurityViolation, SQLException
	{
		return(api.delete(ctx,trans,filter));
	}

	/**
	 * The field-to-map conversion is done entirely in MetricMapper. The resulting map is what add
	 * and update send to the api.
	 */
	public Map<String, Object> toMap()
	{
		return(MetricMapper.toMap(this));
	}
	
	public void fromBean(MetricBean bean)
	{
		MetricMapper.fromBean(bean,this);
	}
	
	public MetricBean toBean()
	{
		return(MetricMapper.toBean(this));
	}
	
	/**
	 * Produces the extended bean through MetricMapperEx rather than MetricMapper.
	 */
	public MetricBeanEx toBeanEx()
	{
		return(MetricMapperEx.toBeanEx(this));
	}
	
	public void fromMap(Map<String, Object> row)
	{
		MetricMapper.fromMap(row,this);
	}
	
	public static String getTableName()
	{
		// The table name comes from the database-specific api chosen at class load.
		return(api.getTableName());
	}

	public static List<MetricBeanEx> getComponentMetricsByRegistryUuid(SecurityContext ctx, String regUuid, ComponentTypeEnum compType, long beginTS, long endTS) throws SecurityViolation, SQLException
	{
		// Passes the registry uuid, component type and begin and end timestamps to the api, and
		// returns its list unchanged.
		return(api.getComponentMetricsByRegistryUuid(ctx, regUuid, compType, beginTS, endTS));
	}

	
	public static Metric getComponentMetricByName(SecurityContext ctx,String compUuid,String metric_class,String eventTime) throws SecurityViolation, SQLException{
		// Returns whatever single Metric the api finds for the component uuid, metric class and
		// event time.
		return api.getComponentMetricByName(ctx, compUuid, metric_class, eventTime);
	}
	
	
}
