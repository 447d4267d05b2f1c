/*
 * Plugs the JMX attribute reader into the metric UI by running a connection dialog, then the
 * attribute walker on that connection with a null domain match. Each attribute chosen there
 * becomes a StatsJMXCollector that carries the walker's value type. No default metrics are
 * offered.
 */
package com.obvelor.lisa.stats.jmx;

import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.stats.MetricCollector;
import com.obvelor.lisa.stats.MetricIntegration;
import com.obvelor.lisa.test.LisaException;

import java.awt.Component;
import java.util.LinkedList;
import java.util.List;

public class StatsJMXIntegration implements MetricIntegration
{
	public StatsJMXIntegration()
	{
	}

	public String getTypeName() throws Exception
	{
		return title;
	}
	
	public List getDefaultMetrics()
	{
		return new LinkedList();
	}

	public MetricCollector[] addNewCollectors(Component parent)
	{
		ConnectPanel cp = ConnectPanel.doDialog(parent);
		// A cancelled or failed connection dialog yields an empty array rather than null, and so
		// does a walker error below.
		if (cp == null)
			return new MetricCollector[0];
		
		try
		{
			List l = Walker.doDialog(parent, cp.getCachedJMXAccess(), null);
			MetricCollector[] mcs = new MetricCollector[l.size()];
			for (int i = 0; i < l.size(); i++)
			{
				ObjectAttributeInfo oai = (ObjectAttributeInfo) l.get(i);
				mcs[i] = new StatsJMXCollector(cp.getCachedJMXAccess(), oai.getObjName(), oai.getAttribName());
				mcs[i].setValueType(oai.getValueType());
			}
			return mcs;
		}
		catch (LisaException tw)
		{
			LisaGuiPanel.errorMsg(parent, title, tw.getMessage(), tw);
			return new MetricCollector[0];
		}
	}
	
	private static final String title = "JMX Attribute Reader";
}
