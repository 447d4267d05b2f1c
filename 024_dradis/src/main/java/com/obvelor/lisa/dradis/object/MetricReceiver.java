/*
 * MetricReceiver adapts row-map query callbacks into Metric objects, either filling one existing
 * object or handing a new one to a MetricObjectReceiver.
 */
package com.obvelor.lisa.dradis.object;

import com.obvelor.lisa.dradis.db.QueryReceiver;

import java.util.Map;

class MetricReceiver implements QueryReceiver
{
	/**
	 * Exactly one of obj and receiver is non-null, depending on which constructor was used.
	 */
	private Metric obj;
	private MetricObjectReceiver receiver;
	
	public MetricReceiver(Metric obj)
	{
		this.obj = obj;
		receiver = null;
	}
	
	public MetricReceiver(MetricObjectReceiver receiver)
	{
		obj = null;
		this.receiver = receiver;
	}
	
	public boolean receive(Map<String, Object> row)
	{
		Metric fobj;
		// Only the single-object mode has a null receiver. In that mode each row overwrites the
		// target's fields, and false is returned.
		if (receiver == null)
		{
			obj.fromMap(row);		
			return(false);
		}
		fobj = fromMap(row);
		// The caller's boolean answer is passed back to the query unchanged.
		return(receiver.receive(fobj));
	}
	
	private Metric fromMap(Map<String, Object> row)
	{
		Metric obj = new Metric();
		
		obj.fromMap(row);
		return(obj);
	}
	
}
