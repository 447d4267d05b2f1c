package com.obvelor.lisa.stats.wperfmon;

import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.stats.MetricCollector;
import com.obvelor.lisa.stats.MetricIntegration;
import com.obvelor.util.StrUtil;
import com.obvelor.util.win32.wperfmon.CounterInfo;
import com.obvelor.util.win32.wperfmon.WPerfmon;

import java.awt.Component;
import java.util.LinkedList;
import java.util.List;

/**
 * Collects metrics from Windows Perfmon
 */
public class PerfmonIntegration implements MetricIntegration {
	
	final static String title = "Windows Perfmon Metrics";

	/**
	 * @return the name for this type of metrics
	 * @throws Exception
	 */
	public String getTypeName() throws Exception {
		return title;
	}

	/**
	 * @return a list of collectors that should be  outof the box for this type
	 * of metric.  The test def must be in the current coordinator.
	 */
	public List getDefaultMetrics() {
	    return new LinkedList();
	}

	/**
	 * Runs two dialogs in order: machine and credentials, then counter selection; cancelling
	 * either or lacking Perfmon returns an empty array, never null.
	 */
	public MetricCollector[] addNewCollectors(Component parent) {
        if (!WPerfmon.isAvailable()) {
            LisaGuiPanel.errorMsg(parent, title, "Windows Perfmon support is not available on this system.");
            return new MetricCollector[0];
        }
        
        SetupPanel mn = SetupPanel.doDialog(parent);
        if(mn == null) return new MetricCollector[0];
        List l = Walker.doDialog(parent,mn);
        if(l == null) return new MetricCollector[0];
        MetricCollector[] mcs = new MetricCollector[l.size()];

        for(int i=0;i<l.size();i++) {
        	CounterInfo ci = (CounterInfo)l.get(i);
        	// Every chosen counter gets the credentials typed in the setup dialog, which
        	// fetchMetricValue later uses to connect.
        	addUserCredentials(ci,mn);
        	mcs[i] = new PerfmonCollector(ci);
        }
    
        return mcs;
	}
	
	private void addUserCredentials(CounterInfo ci, SetupPanel setupPanel) {
		// Null credentials are stored as empty strings.
		if((ci == null) || (setupPanel == null)) return;
		
		ci.setDomain(StrUtil.safeString(setupPanel.getDomain()));
		ci.setPassword(StrUtil.safeString(setupPanel.getPassword()));
		ci.setUserName(StrUtil.safeString(setupPanel.getUserName()));
	}
}
